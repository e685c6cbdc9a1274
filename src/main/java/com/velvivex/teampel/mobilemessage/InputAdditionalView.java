/*
 * Builds the extra-actions panel under the chat input box and turns each of its buttons into a way
 * of sending: pictures from the picker, camera photos, arbitrary files, polls, map locations and
 * voice calls. Results of activities started here come back through onActivityResult, which the
 * constructor registers with the chat activity, while the picker and map results arrive through
 * the inner PictureSelected listener and OnPickLocation. Non-GIF images are decoded with a reduced
 * sample size from computeSampleSize, then scaled to fit 1024 pixels before going to the chat
 * activity; GIFs are sent through a native image handle instead.
 */
package com.velvivex.teampel.mobilemessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.map.TeampelMapLocation;
import com.velvivex.teampel.map.TeampelMapService;
import com.velvivex.teampel.picturepicker.PicturePickerFakeActivity;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.setting.SettingWrapper;
import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.io.File;
import java.util.ArrayList;

public class InputAdditionalView implements TeampelChatActivity.OnActivityResultListener, TeampelMapService.PickLocationCallBack {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult and
	 * onDestroy.
	 */
	public static final int NONE = 0;
	public static final int PHOTO_CAPTURE = 1;
	public static final int PHOTO_GALLERY = 2;
	public static final int SELECT_FILE = 3;

	/**
	 * Used as the MIME type of the file chooser, so content of any type is offered.
	 */
	public static final String IMAGE_UNSPECIFIED = "*/*";
	
	private InputBoxView mInputBoxView;
	private LinearLayout mView;
	private Button mBtnPicture;
	private Button mBtnTakePhoto;
	private Button mBtnSendFile;
	private Button mBtnSendPoll;
	private Button mPickMapLocation;
	private Button mBtnSendAudio;
	
	
	private TeampelChatActivity mActivity;
	
	/**
	 * Handed to the camera as EXTRA_OUTPUT and read back on PHOTO_CAPTURE, so every capture
	 * overwrites the same temp.jpg.
	 */
	private String mCaptureImagePath;
	
	/**
	 * Lower bound keeps the decoded pixel count under maxNumOfPixels, upper bound keeps both sides
	 * at least minSideLengh; e.g. 4000x3000 with 1024 and 1280*1280 gives lower
	 * ceil(sqrt(12000000/1638400)) = 3 and upper min(3, 2) = 2.
	 */
	private int computeInitSampelSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels){
		double w = options.outWidth;
		double h = options.outHeight;
		
		int lowerBround = (maxNumOfPixels == -1) ? 1: (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		
		int upperBround = (minSideLengh == -1)? 128: 
										(int)Math.min(Math.floor(w / minSideLengh), Math.floor(h / minSideLengh));
		
		// An image smaller than minSideLengh makes the upper bound 0, e.g. 800x600 gives lower 1
		// and upper 0, so 1 is returned and the image is decoded at full size.
		if (upperBround < lowerBround) {
        // return the larger one when there is no overlapping zone.
        return lowerBround;
		}
		
		// When both limits are given and the bounds overlap, the upper bound wins; e.g. 2048x2048
		// gives lower 2 and upper 2, so 2.
		if ((maxNumOfPixels == -1) && 
								(minSideLengh == -1)) {
								return 1;
		} else if (minSideLengh == -1) {
								return lowerBround;
		} else {
								return upperBround;
		}
	}
	
	private int computeSampleSize(BitmapFactory.Options options, 
                int minSideLength, int maxNumOfPixels) 
	{
		
		int initialSize = computeInitSampelSize(options, minSideLength, maxNumOfPixels);
		
		int roundedSize;
		// Small sizes round up to a power of two (3 becomes 4), larger ones round up to a multiple
		// of eight (9 or 10 becomes 16).
		if (initialSize <= 8) {
		roundedSize = 1;
		while (roundedSize < initialSize) {
			roundedSize <<= 1;
		}
		} else {
		roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public InputAdditionalView GetSelf()
	{
		return this;
	}
	
	/**
	 * Registering as the result listener here means camera and file chooser results started by the
	 * buttons below reach onActivityResult.
	 */
	public InputAdditionalView(TeampelChatActivity activity, InputBoxView inputBox){
		mActivity = activity;
		mInputBoxView = inputBox;
		mActivity.setOnActivityResultListener(this);

		mCaptureImagePath = SettingWrapper.GetLocalDocumentsEntry() + "/temp.jpg";

		LinearLayout parent = mInputBoxView.getAnimateView();
		mView = (LinearLayout) LinearLayout.inflate(parent.getContext(), R.layout.chat_input_additional, null);
		
		mBtnPicture = (Button)mView.findViewById(R.id.picture);
		mBtnTakePhoto = (Button)mView.findViewById(R.id.takephoto);
		mBtnSendFile  = (Button)mView.findViewById(R.id.sendfile);
		mBtnSendPoll  = (Button)mView.findViewById(R.id.button_sendpoll);
		mPickMapLocation = (Button)mView.findViewById(R.id.button_pick_maplocation);
		mBtnSendAudio = (Button)mView.findViewById(R.id.send_audio);
		long sessionNative = mActivity.mSessionNativeInterface;
		String sessionType = SessionListWrapper.getSessionType(sessionNative);
		// The audio button stays visible only in a personal chat where both this side and the peer
		// support the SIP phone.
		if(!sessionType.equals("session.personalchat")){
			mBtnSendAudio.setVisibility(View.INVISIBLE);
		}else{
			int peerid = SessionListWrapper.getSessionPeerID(sessionNative);
			TeampelUser sUser = TUserWrapper.userFromPeerIDNoCreate(peerid);
			if(!SipPhoneBridge.SelfSupportSipPhone() || !SipPhoneBridge.UserSupportSipPhone(sUser)){
				mBtnSendAudio.setVisibility(View.INVISIBLE);
			}
		}
		
		mBtnPicture.setOnClickListener(new OnOneClickListener() {		
			@Override
			public void onOneClick(View v) {
				PicturePickerFakeActivity picPickerActivity = new PicturePickerFakeActivity(true, new PictureSelected());
				mActivity.startFakeActivity(picPickerActivity);
			}
		});
		
		mBtnTakePhoto.setOnClickListener(new OnOneClickListener() {		
			@Override
			public void onOneClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCaptureImagePath)));
				mActivity.startActivityForResult(intent, PHOTO_CAPTURE);
			}
		});
		
		mPickMapLocation.setOnClickListener(new OnOneClickListener(){
			
			@Override
			public void onOneClick(View v){
				// GetSelf is used because inside the anonymous listener this would be the
				// listener, not the callback that receives OnPickLocation.
				TeampelMapService.PickMapLocation(mActivity, GetSelf(), -1);
			}
		});
		
		mBtnSendFile.setOnClickListener(new OnOneClickListener() {			
			@Override
			public void onOneClick(View v) {
				// The chooser opens only after the chat activity agrees to send a file and the
				// network check passes.
				if(!mActivity.preSendFile()){
					return;
				}
				ZRealActivity realActivity = mActivity.getRealActivity();
				if(!TeampelNetState.isNetConnectedEx(realActivity)){
					return;
				}
				Intent target = new Intent(Intent.ACTION_GET_CONTENT);
				target.setType(IMAGE_UNSPECIFIED);
				target.addCategory(Intent.CATEGORY_OPENABLE);				
				try{
					String stringTitle = realActivity.getString(R.string.filelist_selectfile_title);
					Intent selectFileIntent = Intent.createChooser(target, stringTitle);
					mActivity.startActivityForResult(selectFileIntent, SELECT_FILE);
				} catch(ActivityNotFoundException ex){
					String stringTip = realActivity.getString(R.string.filelist_selectfile_tip);
					Toast.makeText(realActivity, stringTip, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		mBtnSendPoll.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v) {
				ZRealActivity realActivity = mActivity.getRealActivity();
				// Without authority 16 the poll is not created and a long toast explains why.
				if(!TUserWrapper.checkUserAuthority(16)){
					Toast.makeText(realActivity, R.string.vote_cannot_createvote, Toast.LENGTH_LONG).show();
					return;
				}
				mActivity.sendPoll();
			}
		});
		mBtnSendAudio.setOnClickListener(new OnOneClickListener(){
			@Override
			public void onOneClick(View v) {
				ZRealActivity realActivity = mActivity.getRealActivity();
				if(!TeampelNetState.isNetConnectedEx(realActivity)){
					return;
				}
				// The session type is checked again at click time, so a call is placed only for a
				// personal chat.
				long sessionNative = mActivity.mSessionNativeInterface;
				String sessionType = SessionListWrapper.getSessionType(sessionNative);
				if(!sessionType.equals("session.personalchat")){
					return;
				}
				int peerid = SessionListWrapper.getSessionPeerID(sessionNative);
				TeampelUser sUser = TUserWrapper.userFromPeerIDNoCreate(peerid);
				SipPhoneBridge.CallTo(mActivity, sUser);
			}
		});
		
	}
	
	public LinearLayout getView(){
		return mView;
	}
	protected boolean sendImage(String imgPath)
	{
		if(imgPath != null){
			// GIFs skip bitmap decoding and scaling; the native handle is released right after
			// sending.
			if (imgPath.toLowerCase().endsWith(".gif")) {
			long imageNative = GUIImageWrapper.createGUIImage(imgPath);
			if (imageNative != 0) {
			    mActivity.sendImage(imageNative);
			    GUIImageWrapper.releaseGUIImage(imageNative);
			}
			} else {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// First pass reads only the dimensions so the sample size can be chosen before the
			// full decode allocates pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, opt);
			opt.inSampleSize = computeSampleSize(opt, 1024, 1280 * 1280);
			opt.inJustDecodeBounds = false;
			Bitmap srcPhoto;
			try {
				srcPhoto = BitmapFactory.decodeFile(imgPath, opt);
			} catch (OutOfMemoryError omm) {
				srcPhoto = null;
			}
			if (srcPhoto != null) {
				Bitmap destPhoto = null;
				
				int srcWidth = srcPhoto.getWidth();
				int srcHeight = srcPhoto.getHeight();
				final int IMAGEMAXWIDTH = 1024;
				final int IMAGEMAXHEIGHT = 1024;
				
				// Scales by the smaller ratio to keep the aspect; e.g. 2048x1536 gives ratios 0.5
				// and 0.667, so 1024x768. A failed scale leaves destPhoto null and nothing is
				// sent.
				if ((srcWidth >= IMAGEMAXWIDTH) || (srcHeight >= IMAGEMAXHEIGHT)) {
				float widthScale = ((float)IMAGEMAXWIDTH) / srcWidth;
				float heightScale = ((float)IMAGEMAXHEIGHT) / srcHeight;
				float scale;
				if (widthScale < heightScale) {
				    scale = widthScale;
				} else {
				    scale = heightScale;
				}
				int destWidth = Math.max(1, (int)(srcWidth * scale));
				int destHeight = Math.max(1, (int)(srcHeight * scale));
				try {
				    destPhoto = Bitmap.createScaledBitmap(srcPhoto, 
				            destWidth, destHeight, true);
				} catch (Exception ex) {
				}
				} else {
				destPhoto = srcPhoto;
				}
				if (destPhoto != null) {
				mActivity.sendPlatformImage(destPhoto);
				}
			}
			}
		}
        return false;		
	}
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled camera, gallery or chooser sends nothing and reports the result as
		// unhandled.
		if(resultCode == Activity.RESULT_CANCELED){
			return false;
		}
		
		String imgPath = null;
		
		switch(requestCode){
		case PHOTO_CAPTURE :					
			// The camera wrote to the fixed capture path, so no data from the intent is needed.
			return sendImage(mCaptureImagePath);
		case PHOTO_GALLERY:
			if(data == null){
				break;
			}
			Uri grabbedUri = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Activity activity = mActivity.getRealActivity();
			Cursor cursor = activity.getContentResolver().query(grabbedUri,
			filePathColumn, null, null, null);
			// The query result is read from its first row to get the file path column.
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			imgPath = cursor.getString(columnIndex);
			cursor.close();
			sendImage(imgPath);
			// falls through: the picked item is also sent as a file
		case SELECT_FILE:
			// Returns true only when a selected URI was passed to sendFile.
			if(data != null){
				Uri selectedUri = data.getData();
				mActivity.sendFile(selectedUri);
				return true;
			}
		default:
		}
		return false;
	}

	public void onDestroy()
	{
		if(mActivity != null)
		{
			// Closes any still-running activity started with these request codes so it does not
			// return a result later.
			mActivity.getRealActivity().finishActivity(PHOTO_GALLERY);
			mActivity.getRealActivity().finishActivity(PHOTO_CAPTURE);
		}
	}

	@Override
	public void OnPickLocation(TeampelMapLocation location, Bitmap snap) {
		// The serialized bytes are sent together with the place name and the map snapshot.
		byte locdata[] = TeampelMapLocation.Serialize(location);
		String result = new String(locdata);
		mActivity.sendMapLocation(locdata, location.getmName(), snap);
	}
	
	public class PictureSelected implements PicturePickerFakeActivity.PictureSelectResultListener{
		public PictureSelected() {
			super();
		}

		@Override
		public void OnPictureSelected(ArrayList<Uri> arr) {
			if(arr == null){
				return;
			}
			if(arr.size() <= 0){
				return;
			}
			ZRealActivity activity = mActivity.getRealActivity();
			if(!TeampelNetState.isNetConnectedEx(activity)){
				return;
			}
			// A null path, a GIF that fails to load or a failed decode returns at once, so the
			// remaining URIs in the list are not sent.
			for(int i = 0; i < arr.size(); i++){
				Uri grabbedUri = arr.get(i);				
				String imgPath = grabbedUri.getPath();
				if(imgPath == null){
					return;
				}
				
				if (imgPath.toLowerCase().endsWith(".gif")) {
					long imageNative = GUIImageWrapper.createGUIImage(imgPath);
					if (imageNative == 0) {
						return;
					} 
					mActivity.sendImage(imageNative);
					GUIImageWrapper.releaseGUIImage(imageNative);
				} else {
					Bitmap srcPhoto;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgPath, opt);
					opt.inSampleSize = computeSampleSize(opt, 1024, 1280 * 1280);
					opt.inJustDecodeBounds = false;
					Utility.OutputDebug("Picture changeStatus boundsize=" + opt.inSampleSize);
					try {
						srcPhoto = BitmapFactory.decodeFile(imgPath, opt);
						if(srcPhoto == null) {
							return;
						}
					} catch (OutOfMemoryError omm) {
						return;
					}
					
					if (srcPhoto != null) {
						Bitmap destPhoto = null;
						int srcWidth = srcPhoto.getWidth();
						int srcHeight = srcPhoto.getHeight();
						final int IMAGEMAXWIDTH = 1024;
						final int IMAGEMAXHEIGHT = 1024;
						if ((srcWidth >= IMAGEMAXWIDTH) || (srcHeight >= IMAGEMAXHEIGHT)) {
							float widthScale = ((float)IMAGEMAXWIDTH) / srcWidth;
							float heightScale = ((float)IMAGEMAXHEIGHT) / srcHeight;
							float scale;
							if (widthScale < heightScale) {
								scale = widthScale;
							} else {
								scale = heightScale;
							}
							int destWidth = Math.max(1, (int)(srcWidth * scale));
							int destHeight = Math.max(1, (int)(srcHeight * scale));
							try {
								destPhoto = Bitmap.createScaledBitmap(srcPhoto, 
									destWidth, destHeight, true);
							} catch (Exception ex) {
							}
							// The full-size decode is released once a separate scaled copy exists;
							// if scaling failed or returned the same bitmap it is kept.
							if (destPhoto != srcPhoto) {
								srcPhoto.recycle();
							}
						} else {
							destPhoto = srcPhoto;
						}
						if (destPhoto == null) {
							return;
						}
						mActivity.sendPlatformImage(destPhoto);
					}
				}
			}
		}	
	}
}
