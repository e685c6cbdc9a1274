/*
 * A page inside the single-activity host that shows one folder's contents. It sets the title to
 * the folder name and hands the list to GOpenFolderView. The size TextView it is given belongs to
 * the parent row, so deletions here update that row's count.
 */
package com.velvivex.teampel;

import android.os.Bundle;
import android.widget.TextView;

public class GOpenFolderActivity extends TeampelFakeActivity {
	private String mFolder;
	private String mFolderName;
	private TextView mSizeView = null;
	private GOpenFolderView mListView;
	
	public GOpenFolderActivity(String folder, String fname, TextView txtSize){
		
		this.mFolder = folder;
		this.mFolderName = fname;
		this.mSizeView = txtSize;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.openfolder);
        enableTitleBar();
		setTitle(mFolderName);
		showBackButton();
		
		mListView = new GOpenFolderView(getRealActivity(), mSizeView, findViewById(R.id.openfolder_linearLayout), mFolder);
	}

    @Override
    public boolean onBackPressed(){
    	
		// The list gets the back press first; today it never consumes it.
		if(mListView.onBackPressed()){
		
			return true;
		}
		
		return super.onBackPressed();
    }

	@Override
	public void onFakePreLogout() {
		
		mListView.onPreLogout();
	}
    
    @Override
    public void onDestroy() {
    	
    	// Closes any open delete menu before the page is torn down.
    	mListView.onDestroy();
    	super.onDestroy();
    }
}
