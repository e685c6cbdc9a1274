/*
 * Builds the top settings screen: a seven-row list whose positions map to sub-screens, a help page
 * and a feedback mail, plus a logout button guarded by a confirmation dialog. Row taps go through
 * SettingOnItemClickListener, which starts another fake activity for five rows and fires an
 * Android intent for help and feedback. The adapter reads the font size from SettingWrapper
 * whenever rows are rebuilt, and onResume rebuilds them so a change made on a sub-screen shows
 * when the user returns. The confirmation dialog is created in onCreate, supplied through
 * onCreateDialog and dismissed by onFakePreLogout.
 */
package com.velvivex.teampel.setting;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;

public class SettingFakeActivity extends TeampelFakeActivity
{

	/**
	 * Row positions shared by the click switch and getView, so reordering rows only means changing
	 * these values; NUM_SETTING must stay one past the last.
	 */
	private static final int SETTING_MESSAGE = 0;
	private static final int SETTING_PASSWORD = 1;
	private static final int SETTING_FONT_SIZE = 2;
	private static final int SETTING_DEFAULT_REMINDER = 3;
	private static final int SETTING_ABOUT_TP = 4;
	private static final int SETTING_HELP = 5;
	private static final int SETTING_FEED = 6;
	private static final int NUM_SETTING = 7;

	private ListView mListView;
	private SettingListAdapter mListAdapter;

	private TeampelAlertDialog mQuestionLogoutDlg = null;
	/**
	 * Set on the first layout change so the height adjustment below runs only once.
	 */
	private boolean mDraw = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		enableTitleBar();
		showBackButton();
		setTitleId(R.string.setting_item_title);
		mListView = (ListView) findViewById(R.id.settinglistview);
		mListAdapter = new SettingListAdapter();
		mListView.setAdapter(mListAdapter);

		SettingOnItemClickListener onitemclick = new SettingOnItemClickListener();
		mListView.setOnItemClickListener(onitemclick);
		
		// After the first layout, grow the list height slightly once
		mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Without the flag, the requestLayout in the posted task would cause another
				// layout change and grow the list by 3 pixels again each time.
				if (!mDraw) {
					mDraw = true;
					// Posted so it runs after the current layout pass, when getHeight returns the
					// measured height; for example, a height of 600 becomes a fixed 603.
					mListView.post(new Runnable() {
						
						@Override
						public void run() {
							int height = mListView.getHeight() ;
							ViewGroup.LayoutParams layout = mListView.getLayoutParams();
							if (layout != null) {
								layout.height = height + 3;
								mListView.requestLayout();
							}
						}
					});
				}
			}
		});

		TestOnClickListener listener = new TestOnClickListener();
		Button btnme = (Button) findViewById(R.id.logout);
		// The logout button is optional in the layout; when it is absent, no listener is attached.
		if (btnme != null)
			btnme.setOnClickListener(listener);
	
		// Built once so the logout button, onCreateDialog and onFakePreLogout share the same
		// dialog; confirming calls doLogout on the main activity instance.
		mQuestionLogoutDlg = new TeampelAlertDialog(getRealActivity(), R.string.setting_logout_confirm, GDialogIds.DIALOG_ID_QUESTIONLOGOUT, 
				TeampelAlertDialog.TADIALOG_BTN_OKCancel, new TeampelAlertDialog.OnAlertBtnClickListener()
		{
			@Override
			public void onClickOKBtn(int dialogid) 
			{
				MainActivity.mInstance.doLogout();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mListAdapter.notifyDataSetChanged();	
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;
		if (mQuestionLogoutDlg != null)
		{
			// Every dialog id is passed to the logout confirmation, which decides what to create
			// for it; with no confirmation object the result is null.
			dialog = mQuestionLogoutDlg.onCreateDialog(id, args);
		}		
		return dialog;
	}
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		// Returns false for every id, so no dialog is prepared here.
		return false;
	}

	private class SettingOnItemClickListener extends OnOneItemClickListenter
	{

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int pos,
				long id)
		{
			switch (pos)
			{
			case SETTING_MESSAGE:
				startFakeActivity(new NewMessageFakeActivity());
				break;
			case SETTING_PASSWORD:
				startFakeActivity(new ChangePwdFakeActivity());
				break;
			case SETTING_FONT_SIZE:
				{
					startFakeActivity(new FontSizeFakeActivity());
				}
				break;
			case SETTING_DEFAULT_REMINDER:
				{
					startFakeActivity(new SettingDefaultTask());
				}
				break;
			case SETTING_ABOUT_TP:
				{
					startFakeActivity(new AboutFakeActivity());
				}
				break;
			case SETTING_HELP:
				{
					// The help page address comes from a string resource and is opened by whatever
					// app handles ACTION_VIEW for that URI.
					String url = getRealActivity().getResources().getString(R.string.setting_help_web);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getRealActivity().startActivity(intent);	
				}
				break;
			case SETTING_FEED:
				{
					Intent it= new Intent(Intent.ACTION_SENDTO);
					// The body text is appended as a query on the mailto URI, built by
					// GetFeedbackBody.
					it.setData(Uri.parse("mailto:support@company.example" + GetFeedbackBody()));
					getRealActivity().startActivity(it);
				}
				break;
			default:
				break;
			
			}		
		}
		
	}
	
	
    /**
     * Builds the ?body= query for the feedback mail: the app version line, then the server version
     * line when one is known, then the company from ApplicationWrapper. The lines are joined by
     * %0a%0d, the percent-encoded line feed and carriage return. With a server version, the result
     * has the shape ?body=version%0a%0dserver%0a%0dcompany.
     */
    private String GetFeedbackBody()
    {
       	String strMailto = "?body=";
       	strMailto = strMailto + AboutFakeActivity.getFormatedVersionName(R.string.setting_about_version, getRealActivity());
        String serverversion = ApplicationWrapper.GetServerVersion();
        if (serverversion != null && serverversion.length() > 0)
        {
	        try
	    	{
	    		// If formatting throws, both the separator and the server line are skipped,
	    		// because the separator is appended only after the format succeeds.
	    		String versionText = String.format(getRealActivity().getResources().getString(R.string.setting_about_serverversion), serverversion) ;	
	    		strMailto = strMailto + "%0a%0d";
	    		strMailto = strMailto + versionText;
	    	}
	        catch (Exception e) 
	    	{
			}	    	
        }
        String companyStr = ApplicationWrapper.GetAuthCompany();
		strMailto = strMailto + "%0a%0d";
		strMailto = strMailto + companyStr;
		return strMailto;
    }
	class SettingListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return NUM_SETTING;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Positions past the last row are never clickable; real rows keep BaseAdapter's
			// default.
			if (position >= NUM_SETTING) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout item = null;
			LayoutInflater li = getLayoutInflater();
			if (position < NUM_SETTING)
			{
				switch (position)
				{
				case SETTING_MESSAGE:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						title.setText(R.string.setting_item_newmessage);
					}
					break;
				case SETTING_PASSWORD:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						title.setText(R.string.setting_item_changepwd);
					}
					break;
				case SETTING_FONT_SIZE:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						TextView detail = (TextView) item.findViewById(R.id.setting_item_value);
						title.setText(R.string.setting_item_fontsize);
						// The system-font flag wins over the stored size. Otherwise the size maps
						// to one of four labels, and any other value leaves the detail text as
						// inflated.
						if (SettingWrapper.GetMessageFontSizeBySystem())
						{
							detail.setText(R.string.setting_fontsize_system);
						}
						else
						{
							int nSize = SettingWrapper.GetMessageFontSize();
							switch (nSize)
							{
							case SettingWrapper.ChatFontSize_Small:
								detail.setText(R.string.setting_fontsize_small);
								break;
							case SettingWrapper.ChatFontSize_Normal:
								detail.setText(R.string.setting_fontsize_normal);
								break;
							case SettingWrapper.ChatFontSize_Big:
								detail.setText(R.string.setting_fontsize_big);
								break;
							case SettingWrapper.ChatFontSize_Super:
								detail.setText(R.string.setting_fontsize_super);
								break;
							default:
								break;
							}	
						}
					}
					break;
				case SETTING_DEFAULT_REMINDER:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						title.setText(R.string.setting_default_task);
					}
					break;
				case SETTING_ABOUT_TP:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						title.setText(R.string.setting_item_about);
					}
					break;
				case SETTING_HELP:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						title.setText(R.string.setting_item_help);
					}
					break;
				case SETTING_FEED:
					{
						item = (LinearLayout) li.inflate(R.layout.setting_listitem_normal, null, true);					
						TextView title = (TextView) item.findViewById(R.id.setting_item_title);
						title.setText(R.string.setting_item_feedback);
					}
					break;
				default:
					break;
				}
			}
			return item;
		}
	}
	private class TestOnClickListener extends OnOneClickListener
	{
		public void onOneClick(View v)
		{
			// Only the logout id is handled; taps on other views using this listener do nothing.
			switch (v.getId())
			{
			case R.id.logout:
				{
					mQuestionLogoutDlg.showDialog();
				}
				break;
			}
		}
	}
	
	@Override
	public void onFakePreLogout()
	{
		// Closes the confirmation dialog, if it was created, before logout proceeds.
		if (mQuestionLogoutDlg != null)
		{
			mQuestionLogoutDlg.dismissDialog();
		}
	}
}
