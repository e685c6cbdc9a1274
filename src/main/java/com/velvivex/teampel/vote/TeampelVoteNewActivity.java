/*
 * Builds and drives the screen for drafting a new vote held in a native vote object addressed by a
 * long handle. onCreate stacks rows into one LinearLayout: subject, description, option rows, an
 * add-option row, five setting rows that open sub-screens, and an include-self checkbox. Edits go
 * both into the JniParameter copy of the base info and, through TeampelVoteWrapper, into the
 * native vote. saveInfo flushes every field again before leaving or sending. Option rows are found
 * purely by child position, so the row order built in onCreate must hold for every index
 * computation. The server reply in onVoteOpResponse closes the screen and opens the created vote.
 */
package com.velvivex.teampel.vote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.picturepicker.PicturePickerFakeActivity;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class TeampelVoteNewActivity extends TeampelFakeActivity implements TeampelVoteWrapper.IVoteEventHandler {
	protected LinearLayout mListView = null;
	/**
	 * Native handle for the vote being drafted; passed to every TeampelVoteWrapper call.
	 */
	private long mVoteInfo = 0;
	/**
	 * Key/value copy of the vote's base fields (subject, desc, incself); edits land here first and
	 * are pushed back through setVoteBaseInfo.
	 */
	private JniParameter mBaseInfo;
	private boolean mInsert = false;
	private EditText edtSubject = null;
	private EditText edtDesc = null;
	private CheckBox chkSelf = null;
	private TeampelAlertDialog mErrAlert = null;
	/**
	 * Image view of the option whose picture is being picked; set on click and read when the
	 * picker returns.
	 */
	private TeampelImageView mSelectImage = null;
	/**
	 * Number of option rows currently in mListView; must equal the native option count, since
	 * children 5 to 4+optCount map one to one onto option indexes.
	 */
	private int optCount = 0;
	protected ProgressDialog mProgress = null;
	
	public TeampelVoteNewActivity(long info, boolean insert) {
		mVoteInfo = info;
		mInsert = insert;
		mBaseInfo = TeampelVoteWrapper.getVoteBaseInfo(info);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.votenew);
		enableTitleBar();
		showBackButton();
		showCustomButton(R.string.vote_initiate_poll);
		setTitleId(R.string.vote_title_new);

		// Options already stored in the native vote each get a row.
		optCount = TeampelVoteWrapper.getOptionCount(mVoteInfo);

		mListView = (LinearLayout) this.getView().findViewById(R.id.votenew_view);
		
		mListView.addView(getTitleView(R.string.vote_subject));
		mListView.addView(getSubjectView());
		
		mListView.addView(getTitleView(R.string.vote_desc));
		mListView.addView(getDescView());
		
		// option rows start at child index 5
		mListView.addView(getTitleView(R.string.vote_options));
		for (int i = 0; i < optCount; ++i) {
			mListView.addView(getOptionView(i));
		}
		mListView.addView(getAddOptView());

		// A title with resource id 0 keeps the layout's own text and acts as a section spacer.
		mListView.addView(getTitleView(0));
		// Setting rows of type 0 to 4: vote type, result type, end date, end time and
		// participants.
		for (int i = 0; i < 5; ++i) {
			mListView.addView(getArrowView(i));
		}

		mListView.addView(getTitleView(0));

		mListView.addView(getIncselfView());
		
		// Runs after all rows exist because it reaches option rows by child position.
		updateOptionDelete();
		
		// Registered last so vote events only arrive once the views they touch are built; undone
		// in onDestroy and onFakePreLogout.
		TeampelVoteWrapper.registerVoteEventHandler(this);	
	}

	protected void showProgress(int resId) {
		// Non-cancelable spinner that stays until hideProgress, which onVoteOpResponse calls on
		// the send reply.
		mProgress = ProgressDialog.show(getView().getContext(),
			null, getView().getContext().getString(resId), false, false, null);
	}

	protected void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@SuppressLint("InflateParams")
	public View createConvertView(Context context, int layoutID) {
		View convertView = null;
		if (context != null) {
			// Inflated with no parent, so the row gets its layout params only when it is added to
			// the list.
			convertView = LayoutInflater.from(context).inflate(layoutID, null);
		}
		return convertView;
	}
	
	/**
	 * Scans the option rows from child 5 onward and returns the row's current position, which
	 * shifts as earlier options are deleted; a view that is not found yields 0.
	 */
	public int getOptionIndex(View optview) {
		int idx = 0;
		
		for (int i = 0; i < optCount; ++i) {
			View view = mListView.getChildAt(i + 5);
			if (view == optview) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	public void updateOptionDelete() {
		for (int i = 0; i < optCount; ++i) {			
			View lv = mListView.getChildAt(i + 5);
		    ImageButton deleteOptBtn = (ImageButton) lv.findViewById(R.id.votenew_option_delete);
		    // With two options or fewer every delete button is hidden, so this screen never lets a
		    // vote drop below two options.
		    if (optCount <= 2) {
		    	deleteOptBtn.setVisibility(View.GONE);
		    } else {
		    	deleteOptBtn.setVisibility(View.VISIBLE);
		    }		    	
		}
	}

	public View getTitleView(int resid) {
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_title);
		VotenewViewHolder holder = new VotenewViewHolder(0, 0, null);
		convertView.setTag(holder);
		
		TextView txtTitle = (TextView) convertView.findViewById(R.id.id_votenew_title);
		// Only a positive id sets text.
		if (resid > 0) {
			txtTitle.setText(resid);
		}
		return convertView;
	}
	public View getSubjectView() {
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_subject);
		VotenewViewHolder holder = new VotenewViewHolder(0, 0, null);
		convertView.setTag(holder);
		
		edtSubject = (EditText) convertView.findViewById(R.id.id_votenew_subject);
		edtSubject.setHint(R.string.vote_subject_tip);
		// Prefilled from the stored subject, so a draft keeps its text when the screen is rebuilt.
		edtSubject.setText(mBaseInfo.getStringValue("subject"));
		
		edtSubject.addTextChangedListener(new ContainsEmojiTextWatcher(edtSubject) {
			@Override
			public void afterContainsEmojiTextChanged(Editable s) {
				// Each change goes into the local copy and straight into the native vote.
				mBaseInfo.setStringValue("subject", s.toString());
				TeampelVoteWrapper.setVoteSubject(mVoteInfo, s.toString());
			}
		});
		
		return convertView;
	}
	
	private class NameTextWatcher extends ContainsEmojiTextWatcher {

		public NameTextWatcher(EditText edit) {
			super(edit);
		}

		@Override
		public void afterContainsEmojiTextChanged(Editable s) {
		}
		
	};
	
	private View getDescView() {
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_desc);
		VotenewViewHolder holder = new VotenewViewHolder(0, 0, null);
		convertView.setTag(holder);
		
		edtDesc = (EditText) convertView.findViewById(R.id.id_votenew_desc);
		edtDesc.setSingleLine(false);
		edtDesc.setText(mBaseInfo.getStringValue("desc"));
		
		edtDesc.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				mBaseInfo.setStringValue("desc", s.toString());
				TeampelVoteWrapper.setVoteDesc(mVoteInfo, s.toString());
			}
		});		
		return convertView;
	}
	
	private View getOptionView(final int index) {
		// Reads the option's stored name and image handle.
		JniParameter info = TeampelVoteWrapper.getOptionInfo(mVoteInfo, index, true);
		
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_option);
		// Catalog 1 marks an option row; the index stored here goes stale after deletions, so the
		// click handlers ask getOptionIndex instead.
		VotenewViewHolder holder = new VotenewViewHolder(1, index, null);
		convertView.setTag(holder);

		EditText txtOpt = (EditText) convertView.findViewById(R.id.votenew_option_text);
		// Each child carries its row as tag so click handlers can find the row and its current
		// index.
		txtOpt.setTag(convertView);
		txtOpt.setSingleLine(false);
		txtOpt.setText(info.getStringValue("name"));

		TeampelImageView selectImage = (TeampelImageView) convertView.findViewById(R.id.votenew_option_icon);
		selectImage.setTag(convertView);
		selectImage.setScaleToFit(Matrix.ScaleToFit.CENTER);
		
		long imgPtr = info.getLongValue("img");
		if (imgPtr != 0) {
			selectImage.setGUIImage(imgPtr);
			// The handle from getOptionInfo is released right after it is shown.
			GUIImageWrapper.releaseGUIImage(imgPtr);				
		} else {
			selectImage.setImageResource(R.drawable.nopic);
		}
		
		selectImage.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {			
				// Remembered for VotePictureSelected, which only receives the option index.
				mSelectImage = (TeampelImageView) v;
				PicturePickerFakeActivity picker = new PicturePickerFakeActivity(false, 
						new VotePictureSelected(getOptionIndex((View) v.getTag())));
				getRealActivity().startFakeActivity(picker);
			}
		});

	    ImageButton deleteOptBtn = (ImageButton) convertView.findViewById(R.id.votenew_option_delete);
	    deleteOptBtn.setTag(convertView);
	    deleteOptBtn.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				if (optCount > 2) {
					// The option is removed from the native vote first, because getOptionIndex can
					// only find the row while it is still in the list.
					TeampelVoteWrapper.removeOption(mVoteInfo, getOptionIndex((View) v.getTag()));
					mListView.removeView((View) v.getTag());
					optCount--;
					
					updateOptionDelete();
				}
			}
		});
	    
		return convertView;
	}

	public class VotePictureSelected implements PicturePickerFakeActivity.PictureSelectResultListener {
		/**
		 * Option index taken when the picker was opened.
		 */
		private int mSelectOption = 0;
		
		public VotePictureSelected(int option) {
			mSelectOption = option;
		}
		
		public void OnPictureSelected(ArrayList<Uri> arr) {
			// Only the first chosen picture is used; a null or empty list does nothing.
			if (arr != null && arr.size() > 0) {
				Uri 	selectedImage = arr.get(0);
				String imgPath = selectedImage.getPath();
				if (imgPath == null) {
					return;
				}
				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so the sample size is chosen before
				// any pixels are loaded.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgPath, opt);
				
				// Example: a 4000x3000 photo gets sample size 4 and decodes at 1000x750, which is
				// then used unscaled.
				opt.inSampleSize = computeSampleSize(opt, 1024, 1600 * 1024);
				opt.inJustDecodeBounds = false;
				
				Utility.OutputDebug("Picture changeStatus boundsize=" + opt.inSampleSize);
				
				// decode the boundsize image 
				Bitmap srcPhoto = null;
				
				try {
					srcPhoto = BitmapFactory.decodeFile(imgPath, opt);
					if (srcPhoto == null) {
						return;
					}
				} catch (OutOfMemoryError e) {
					return;
				}
				
				Bitmap destPhoto = null;
				
				int width = srcPhoto.getWidth();
				int height = srcPhoto.getHeight();
				
				// Fits the decoded image inside a 1024 by 1024 box and keeps its aspect ratio by
				// taking the smaller factor; for 1200x900 the factors are 0.853 and 1.138, giving
				// 1024x768.
				if (width >= 1024 || height >= 1024) {
					float scaledWidth = 1024;
					float scaledHeight = 1024;
					float xScale = scaledWidth / width;
					float yScale = scaledHeight / height;
					
					float scale = (xScale < yScale) ? xScale : yScale;
					
					// Math.max keeps a very thin image from collapsing to zero width or height.
					width = Math.max(1, (int)(width * scale));
					height = Math.max(1, (int)(height * scale));
					
					try {
						destPhoto = Bitmap.createScaledBitmap(srcPhoto, width, height, true);
					} catch (Exception e) {

					}
					
					// The source is recycled only when scaling gave a different bitmap; if scaling
					// threw, destPhoto is null, the source is still recycled and nothing is
					// stored.
					if (destPhoto != srcPhoto) {
						srcPhoto.recycle();
					}
						
				} else {
					destPhoto = srcPhoto;
				}
				
				if (destPhoto != null) {	
					ByteArrayOutputStream stm = new ByteArrayOutputStream();
					// Re-encoded as full-quality JPEG so the native side receives a byte buffer.
					destPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stm);
					long imgPtr = GUIImageWrapper.createGUIImageByBuf(stm.toByteArray());
					
					if (imgPtr != 0) {
						// The native vote may hand back a thumbnail handle; on 0 the full image is
						// shown instead, and every handle created here is released afterwards.
						long thumb_image = TeampelVoteWrapper.setOptionImage(mVoteInfo, mSelectOption, imgPtr);
						if (thumb_image == 0) {
							mSelectImage.setGUIImage(imgPtr);
						} else {
							mSelectImage.setGUIImage(thumb_image);
							GUIImageWrapper.releaseGUIImage(thumb_image);
						}
						
						GUIImageWrapper.releaseGUIImage(imgPtr);	
					}		
				}
			}		
		}
	}
	
	private void onAddOption(View v) {
		int result = TeampelVoteWrapper.addOption(mVoteInfo);
		// A result of 1 means the option limit is reached; the toast shows 32 as that limit.
		if (result == 1) {
			String tip = v.getContext().getString(R.string.vote_options_limit, 32);
			Toast.makeText(v.getContext(), tip, Toast.LENGTH_LONG).show();	
		} else {
			// The new row goes at child optCount+5, just before the add-option row, and takes the
			// next option index; with 3 options it lands at child 8 as option 3.
			mListView.addView(getOptionView(optCount), optCount + 5);
			optCount++;
			updateOptionDelete();
		}
	}
	
	private View getAddOptView() {
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_addopt);
		VotenewViewHolder holder = new VotenewViewHolder(0, 0, null);
		convertView.setTag(holder);

		View addOptRow = convertView.findViewById(R.id.votenew_addopt_row);
		// Both the whole row and its icon add an option.
		addOptRow.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				onAddOption(v);
			}
		});
		
		ImageButton addOptBtn = (ImageButton) convertView.findViewById(R.id.votenew_addopt_icon);
		addOptBtn.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				onAddOption(v);
			}
		});

		return convertView;
	}
	
	private View getArrowView(final int type) {
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_arrow);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.votenew_title);
		TextView txtDetail = (TextView) convertView.findViewById(R.id.votenew_detail);
		// Catalog 2 marks a setting row; mDetail is handed to the opened sub-screen so it can
		// refresh the value shown here.
		VotenewViewHolder holder = new VotenewViewHolder(2, type, txtDetail);
		convertView.setTag(holder);

		switch (type) {
		case 0:
			txtTitle.setText(R.string.vote_type);
			txtDetail.setText(TeampelVoteNewTypeActivity.getTypeString(mVoteInfo, context));
			break;
		case 1:
			txtTitle.setText(R.string.vote_result_type);
			txtDetail.setText(TeampelVoteNewResultTypeActivity.getResultTypeString(mVoteInfo, context));
			break;
		case 2:
			txtTitle.setText(R.string.vote_endtime2);
			txtDetail.setText(TeampelVoteNewEnddateActivity.getEnddateString(mVoteInfo, context));
			break;
		case 3:
			// The end-time row has no title, so it reads as a continuation of the end-date row.
			txtTitle.setText("");
			txtDetail.setText(TeampelVoteNewEndtimeActivity.getEndtimeString(mVoteInfo, context));
			break;
		// Any type above 3 is the participants row; only 4 is created.
		default:
			txtTitle.setText(R.string.vote_actor);
			txtDetail.setText(TeampelVoteSelectRecpActivity.getActorsString(mVoteInfo, context));
			break;
		}
		
		convertView.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {				
				// The type is read back from the row's tag rather than from the captured argument.
				VotenewViewHolder holder = (VotenewViewHolder)v.getTag();
				if (holder.mType == 0)
				{
					getRealActivity().startFakeActivity(new TeampelVoteNewTypeActivity(mVoteInfo, holder.mDetail));	
				}
				else if (holder.mType == 1)
				{	
					getRealActivity().startFakeActivity(new TeampelVoteNewResultTypeActivity(mVoteInfo, holder.mDetail));	
				}
				else if (holder.mType == 2)
				{				
					getRealActivity().startFakeActivity(new TeampelVoteNewEnddateActivity(mVoteInfo, holder.mDetail));				
				}
				else if (holder.mType == 3)
				{				
					getRealActivity().startFakeActivity(new TeampelVoteNewEndtimeActivity(mVoteInfo, holder.mDetail));
				}					
				else
				{
					// Current participants are turned from peer ids into users and passed to the
					// recipient picker together with this screen.
					ArrayList<TeampelUser> users = new ArrayList<TeampelUser>();
					
					int count = TeampelVoteWrapper.getVoteUsers(mVoteInfo);
					for (int i = 0; i < count; ++i)
						users.add(TUserWrapper.userFromPeerID(TeampelVoteWrapper.getVoteUser(mVoteInfo, i)));
					
					// Started through this screen rather than through getRealActivity() like the
					// other setting rows.
					startFakeActivity(new TeampelVoteSelectRecpActivity(mVoteInfo, users, holder.mDetail, TeampelVoteNewActivity.this));
				}
			}
		});
		return convertView;
	}
	
	private View getIncselfView() {
		Context context = mListView.getContext();
		View convertView = createConvertView(context, R.layout.votenew_incself);
		VotenewViewHolder holder = new VotenewViewHolder(0, 0, null);
		convertView.setTag(holder);

		chkSelf = (CheckBox) convertView.findViewById(R.id.votenew_includeself);
		// Any nonzero incself counts as checked.
		chkSelf.setChecked(mBaseInfo.getIntValue("incself") != 0);
		chkSelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBaseInfo.setIntValue("incself", isChecked ? 1 : 0);
				// Pushes the whole base info, not just the flag.
				TeampelVoteWrapper.setVoteBaseInfo(mVoteInfo, mBaseInfo);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Server error code for missing rights to create a vote, handled in onVoteOpResponse.
	 */
	private static final int ERR_VOTESRV_NOPERMISSION = 31;
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		
		switch (id) {
		// 1031 is the dialog id that every error alert in checkInfo uses; the newest mErrAlert
		// builds the dialog.
		case 1031:
			dlg = mErrAlert.onCreateDialog(id, args);
			break;
		}
		
		return dlg;
	}

	/**
	 * Returns true only when the draft passes every check; each failure shows one alert for the
	 * first problem found and returns false.
	 */
	public boolean checkInfo() {
		boolean error = false;
		
		// do/while(false) lets each failed check break out to the single return.
		do {
			// The user's authority flag 16 is checked before the native validation runs.
			if (!TUserWrapper.checkUserAuthority(16)) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						R.string.vote_cannot_createvote, 1031);
				mErrAlert.showDialog();
				break;
			}
			
			// Codes 1 to 6 choose the alert: empty subject, no options, too many options, an empty
			// option, no participants, invalid end time; any other code passes.
			int result = TeampelVoteWrapper.checkVoteInfo(mVoteInfo);
			
			if (1 == result) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						R.string.vote_subject_cannotempty, 1031);
				mErrAlert.showDialog();
				break;
			} else if (2 == result) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						R.string.vote_options_cannotempty, 1031);
				mErrAlert.showDialog();
				break;
			} else if (3 == result) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						getResources().getString(R.string.vote_options_limit, 32), 1031);
				mErrAlert.showDialog();
				break;
			} else if (4 == result) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						R.string.vote_option_cannotempty, 1031);
				mErrAlert.showDialog();
				break;
			} else if (5 == result) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						R.string.vote_actors_cannotempty, 1031);
				mErrAlert.showDialog();
				break;
			} else if (6 == result) {
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
						R.string.vote_endtime_invalid, 1031);
				mErrAlert.showDialog();
				break;
			} else {
				error = true;
			}				
		} while (false);
		
		return error;
	}
	
	/**
	 * Writes trimmed field text into the base info and each option row's text into the native
	 * option at the same position, then pushes the base info; relies on row i+5 being option i.
	 */
	public void saveInfo() {
		if (edtSubject != null) {
			// Trimming stores a subject of only spaces as empty.
			String subject = edtSubject.getText().toString().trim();	
			mBaseInfo.setStringValue("subject", subject);
		}
		
		if (edtDesc != null) {
			String desc = edtDesc.getText().toString().trim();
			mBaseInfo.setStringValue("desc", desc);
		}
		
		if (chkSelf != null) {
			mBaseInfo.setIntValue("incself", chkSelf.isChecked() ? 1 : 0);
		}
		
		for (int i = 0; i < optCount; ++i) {
			View lv = mListView.getChildAt(i + 5);
		    EditText txtOpt = (EditText) lv.findViewById(R.id.votenew_option_text);
		    String optText = txtOpt.getText().toString().trim();
		    TeampelVoteWrapper.setOptionText(mVoteInfo, i, optText);
		}
		
		TeampelVoteWrapper.setVoteBaseInfo(mVoteInfo, mBaseInfo);
	}
	
	/**
	 * Reloads the base info from the native vote, replacing the local copy, and syncs the
	 * checkbox; does nothing before the checkbox row exists.
	 */
	public void updateIncludeSelf() {
		if (chkSelf != null) {
			mBaseInfo = TeampelVoteWrapper.getVoteBaseInfo(mVoteInfo);
			chkSelf.setChecked(mBaseInfo.getIntValue("incself") != 0);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Saves so the draft keeps its edits after leaving the screen.
		saveInfo();
		return super.onBackPressed();
	}
	
	@Override
	protected void onCustomClicked() {
		// Fields are saved before validation so checkInfo sees the current text; without a network
		// connection nothing is sent and no spinner is shown.
		saveInfo();
		if (checkInfo()) {
			if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
				TeampelVoteWrapper.sendVoteInfo(mVoteInfo);
				
				showProgress(R.string.prj_name_progressing);
			}
		}
	}
	
	@Override
	public void onDestroy() {	
		// Unregisters first so no reply reaches a screen being torn down.
		TeampelVoteWrapper.unregisterVoteEventHandler(this);
		
		hideProgress();
		
		if (mErrAlert != null) {
			mErrAlert.dismissDialog();
		}
		super.onDestroy();
	}
	
	@Override
	public void onFakePreLogout() {
		// Same cleanup as onDestroy, without ending the screen.
		TeampelVoteWrapper.unregisterVoteEventHandler(this);
		
		hideProgress();
		
		if (mErrAlert != null) {
			mErrAlert.dismissDialog();
		}
	}
	
	/**
	 * Picks a sample divisor from two bounds, where -1 disables a bound: the lower bound keeps the
	 * pixel count at or under maxNumOfPixels, the upper keeps both sides at least minSideLengh.
	 * When they conflict the pixel limit wins; 4000x3000 with 1024 and 1638400 gives lower 3 and
	 * upper 2, so 3.
	 */
	private int computeInitSampelSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		
		int lowerBround = (maxNumOfPixels == -1) ? 1 
				: (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBround = (minSideLengh == -1) ? 128 
				: (int)Math.min(Math.floor(w / minSideLengh), Math.floor(h / minSideLengh));
		
		if (upperBround < lowerBround) {
			return lowerBround;
		}
		
		if ((maxNumOfPixels == -1) && (minSideLengh == -1)) {
			return 1;
		} else if (minSideLengh == -1) {
			return lowerBround;
		} else {
			return upperBround;
		}
	}
	
	private int computeSampleSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels) {
		int initSize = computeInitSampelSize(options, minSideLengh, maxNumOfPixels); 
		int roundedSize = 1;
		// Rounds up to a power of two up to 8 (3 becomes 4), and above 8 to a multiple of 8 (10
		// becomes 16).
		if (initSize <= 8) {
			while (roundedSize < initSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initSize + 7) / 8 * 8;
		}
		return roundedSize;
	}
	
	/**
	 * Tag on every row: mCatalog is 0 for fixed rows, 1 for options and 2 for setting rows; mType
	 * holds the option index or the setting type.
	 */
	class VotenewViewHolder {
		VotenewViewHolder(int catalog, int type, TextView detail) {
			mCatalog = catalog;
			mType = type;
			mDetail = detail;
		}
		
		int mCatalog;
		int mType;
		TextView mDetail;
	}

	@Override
	public void onVoteListChanged(int cmd) {
	}

	@Override
	public void onVoteOptionsChanged(boolean changed) {
	}

	@Override
	public void onVoteOpResponse(int type, JniParameter para, int errcode) {
		// Only type 1 replies are handled, and each one ends the spinner.
		if (type == 1) {
			hideProgress();		
			if (errcode == 0) {
				long voteinfo = para.getLongValue("voteptr");
				if (voteinfo != 0) {
					// A reference is added to the returned vote handle before it is passed to the
					// next screen.
					TeampelVoteWrapper.addrefVoteInfo(voteinfo);
				}
				
				// The host is taken before finish() so the created vote can still be opened on it.
				ZRealActivity real_activity = getRealActivity();
				finish();

				real_activity.startFakeActivity(new TeampelVoteOpenActivity(para
						.getStringValue("subject"), para.getStringValue("desc"),
						para.getIntValue("result.type"), voteinfo, 0));
			} else if (errcode == ERR_VOTESRV_NOPERMISSION) {
				// Without permission the user gets a toast and the screen closes; any other error
				// code leaves the screen open for another try.
				Toast.makeText(getRealActivity(), R.string.vote_cannot_createvote,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	public void onVoteFileDownload(JniParameter para, int errCode) {
	}
}
