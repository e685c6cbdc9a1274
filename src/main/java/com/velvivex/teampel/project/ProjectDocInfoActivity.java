/*
 * Shows one project file's icon, name, size, sender and creation time, with buttons to download or
 * forward it. It watches both the parent folder and the file itself so that a delete of this file
 * closes the screen. The constructor subscribes to both, and onDestroy unsubscribes both. The
 * forward button opens a target chooser whose choice comes back through onForwardFile.
 */
package com.velvivex.teampel.project;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.filelist.FileListEvents;
import com.velvivex.teampel.filelist.FileListViewBase;
import com.velvivex.teampel.filelist.PrjFileListWrapper;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.utility.ZFile;

public class ProjectDocInfoActivity extends TeampelFakeActivity 
	implements ProjectFileData.ProjectFileChangeObserver, ProjectData.ProjectChangeObserver {
	ProjectData mProject;
	ProjectFileData mParentFolder;
	ProjectFileData mFile;
	/**
	 * Set once the delete notice has been handled; it guards against the same delete arriving
	 * through both observers.
	 */
	private boolean mDeleted;
	
	/**
	 * Subscribes in the constructor, before onCreate, so a delete that arrives before the view
	 * exists still closes the screen; parentFolder and file must be non-null.
	 */
	public ProjectDocInfoActivity(ProjectData project, ProjectFileData parentFolder, ProjectFileData file) 
	{
		mProject = project;
		mParentFolder = parentFolder;
		mFile = file;
		mDeleted = false;
		
		mParentFolder.addFileObserver(this);
		mFile.addFileObserver(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.project_doc_info);
		enableTitleBar();
		showBackButton();
		setTitle(getResources().getString(R.string.prj_doc_title));

		Context context = getView().getContext();
		
		ImageView icon = (ImageView)findViewById(R.id.icon);
		TextView filename = (TextView)findViewById(R.id.filename);
		TextView filesize = (TextView)findViewById(R.id.filesize);
		TextView sender = (TextView)findViewById(R.id.sender);
		TextView time = (TextView)findViewById(R.id.time);
		Button btnDownload = (Button)findViewById(R.id.btnDownload);
		Button btnForward = (Button)findViewById(R.id.btnForward);
		
		icon.setImageResource(ZFile.getFileIcon(mFile.getName()));
		filename.setText(mFile.getName());
		filesize.setText(mFile.getFileSizeString(context));
		sender.setText(mFile.getSenderName());
		time.setText(mFile.getCreateTimeString(context));
		
		btnDownload.setOnClickListener(new BtnOnClickListener());
		btnForward.setOnClickListener(new BtnOnClickListener());
	}
	
	@Override
	public void onDestroy() {
		mParentFolder.removeFileObserver(this);
		mFile.removeFileObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		mParentFolder.removeFileObserver(this);
	}

	/**
	 * A single listener class serves both buttons and also acts as the handler that receives the
	 * chosen forward target.
	 */
	private class BtnOnClickListener extends OnOneClickListener implements FileListEvents.IForwardFileEventHandler {
		public void onOneClick(View v) {
			switch(v.getId()){
				case R.id.btnDownload:
					mFile.download();
					// Starts the download, then opens the file list screen on top.
					getRealActivity().startFakeActivity(new TeampelFileListActivity());				
					break;
				case R.id.btnForward:
					// Passes this listener as the handler, so the chosen target is delivered to
					// onForwardFile below.
					FileListViewBase.sForwardFile(getRealActivity(), "", false, false, false, BtnOnClickListener.this);
					break;
				default:
					break;
			}
		}
		
		/**
		 * Refuses to forward into this file's own project chat: it shows an error toast and
		 * returns false. Any other target gets a forward of the file's native handle and a true
		 * result.
		 */
		public boolean onForwardFile(String to_ownertype, long to_ownerid, String unikey) {
			boolean ret = true;
			if (to_ownertype.equals("session.projectchat") &&
					to_ownerid == mFile.getProjectID()) {
				Toast.makeText(getRealActivity(), 
						R.string.chat_messagebox_err_forward_to_myself, 
						Toast.LENGTH_LONG).show();
				ret = false;
			}
			else {
				PrjFileListWrapper.ForwardFile(
						mFile.getZnFile(), to_ownertype, to_ownerid);
			}
			return ret;
		}
	}

	public void onFileChanged(int changeType, int errorCode, int realFileID, int tempFileID, boolean isInner) {
		// Reacts only to DeleteFile for this file's id; the error code, temp id and inner flag are
		// not examined.
		if (ProjectData.ProjectChange_DeleteFile == changeType && realFileID == mFile.getFileID()) {
			// Deletion of this file can arrive from both the folder and the file observer. The
			// flag makes sure the toast and finish happen only once.
			if (!mDeleted) {
				mDeleted = true;
				
				String msgFormat = getResources().getString(R.string.prj_error_file_deleted);
				String msg = String.format(msgFormat, mFile.getName());
				Toast.makeText(getRealActivity(), msg, Toast.LENGTH_SHORT).show();
				
				// Finishes this screen and clears any screens above it.
				getRealActivity().finishFakeActivityWithClearAbove(this, false);
			}
		}
	}

	@Override
	public void onProjectChanged(int type, int result, int id,
			int actiontype, int peerid) {
		
	}
}
