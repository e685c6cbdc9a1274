/*
 * A search screen for note catalogs that works through an existing NoteCatalogListItems: it hands
 * itself to that object once its own creation is done, sets the search hint, and detaches before
 * its own teardown.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

public class NoteCatalogListSearchActivity extends TeampelFakeSearchActivity {
    
    private NoteCatalogListItems mItems;
    
    public NoteCatalogListSearchActivity(NoteCatalogListItems items){
        super();
        mItems=items;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mItems.onSearchActivityCreate(this);
        getSearchBar().getSearchView().setHint(R.string.note_search_catalog_placeholder);
    }
    
    @Override
    public void onDestroy(){
        // Detaches from the shared items before the base class tears the screen down.
        mItems.onSearchActivityDestroy(this);
        super.onDestroy();
    }
    
}
