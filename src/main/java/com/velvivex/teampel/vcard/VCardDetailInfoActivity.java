/*
 * Shows a user's card as a fixed four-row list: head icon, signature, name and account. The
 * adapter binds the icon row with DetailIconCell and the other rows with DetailInfoCell,
 * re-aligning the signature text after each layout. User data changes reach refreshList through
 * the base class and rebind every row. Clicks on the icon and signature rows go to hooks that
 * subclasses can override.
 */
package com.velvivex.teampel.vcard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.user.TeampelUser;

public class VCardDetailInfoActivity extends VCardBaseActivity
{
	public class VCardDetailInfoOnItemClick extends OnOneItemClickListenter {

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are identified only by position, matching the fixed order of the VCARD_ITEM_POS
			// constants.
			switch (position) {
			case VCARD_ITEM_POS_HEADICON:
				onChooseHeadIcon();
				break;
			case VCARD_ITEM_POS_SIGNATURE:
				onChooseSignature();
			default:
			}
		}
		
	}
	
	private class VCardDetailInfoAdapter extends BaseAdapter {

		private final View.OnLayoutChangeListener mSignatureLayoutListener = new View.OnLayoutChangeListener(){
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Each layout of the row follows a rebind, so the detail's line count is current.
				DetailInfoCell.reLayout(v);
			}
		};

		@Override
		public int getCount() {
			// Positions run from 0 through VCARD_ITEM_POS_ACCOUNT, so the list always has four
			// rows.
			return VCARD_ITEM_POS_ACCOUNT + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup container)
		{
	        View convertView = null;
	        
			// The icon row has its own view type, so the view passed in here was last used as an
			// icon row.
			if (position == VCARD_ITEM_POS_HEADICON) {
	        	convertView = DetailIconCell.createConvertView(getRealActivity(), view, container);
	        	DetailIconCell.setListItemInfo(getRealActivity().getString(R.string.me_item_headicon), getUser(),
	        			DetailIconCell.getViewHolder(convertView));
	        } else {
				switch (position) {
				case VCARD_ITEM_POS_SIGNATURE:
				case VCARD_ITEM_POS_NAME:
				case VCARD_ITEM_POS_ACCOUNT:
		        	convertView = DetailInfoCell.createConvertView(getRealActivity(), view, container);
		        	// The listener is removed before binding and added back only for the signature
		        	// row, so a recycled row never carries it twice and name or account rows do
		        	// not keep it.
		        	convertView.removeOnLayoutChangeListener(mSignatureLayoutListener);
		            switch (position) {
		            case VCARD_ITEM_POS_SIGNATURE:
		            	DetailInfoCell.setListItemInfo(getRealActivity().getString(R.string.me_item_signature), 
		            			getUser().getSignature(), getUser().isSelf(), false, DetailInfoCell.getViewHolder(convertView));
		            	convertView.addOnLayoutChangeListener(mSignatureLayoutListener);
		            	break;
		            case VCARD_ITEM_POS_NAME:
		            	DetailInfoCell.setListItemInfo(getRealActivity().getString(R.string.me_item_name), 
		            			getUser().getName(), false, false, DetailInfoCell.getViewHolder(convertView));
		            	break;
		            case VCARD_ITEM_POS_ACCOUNT:
		            	DetailInfoCell.setListItemInfo(getRealActivity().getString(R.string.me_item_account), 
		            			getUser().getAccount(), false, false, DetailInfoCell.getViewHolder(convertView));
		            	break;
		            }
		            break;
		        default:
		        	// Positions outside the four rows return whatever view was passed in, which
		        	// may be null.
		        	convertView = view;
		        	break;
	        	}
	        }
	        
	        return convertView;
		}

        @Override
        public int getItemViewType(int position)
        {
            // the head icon row uses its own layout
        	return (position == VCARD_ITEM_POS_HEADICON) ? VCARD_ITEM_LAYOUT_HEADICON : VCARD_ITEM_LAYOUT_DETAIL;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types, so ListView only hands an icon row to position 0 and only detail
            // rows to the others; the holder casts in getViewHolder rely on this.
            return VCARD_ITEM_LAYOUT_COUNT;
        }
	}

	private static final int VCARD_ITEM_LAYOUT_DETAIL = 0;
	private static final int VCARD_ITEM_LAYOUT_HEADICON = 1;
	private static final int VCARD_ITEM_LAYOUT_COUNT = 2;
	private static final int VCARD_ITEM_POS_HEADICON = 0;
	private static final int VCARD_ITEM_POS_SIGNATURE = 1;
	private static final int VCARD_ITEM_POS_NAME = 2;
	private static final int VCARD_ITEM_POS_ACCOUNT = 3;
	private VCardDetailInfoAdapter mAdapter;
	
	public VCardDetailInfoActivity(TeampelUser user)
	{
		super(user);
	}
	
	/**
	 * Hooks for click handling; both do nothing here and are meant to be overridden.
	 */
	protected void onChooseSignature(){
	}
	
	protected void onChooseHeadIcon(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdapter = new VCardDetailInfoAdapter();
		// The list exists by now because super.onCreate has already set the card layout.
		super.getList().setAdapter(mAdapter);
		super.getList().setOnItemClickListener(new VCardDetailInfoOnItemClick());
	}

	@Override
	public void refreshList(){
		// Rebinds all rows, so the current user data is read again for every row.
		mAdapter.notifyDataSetChanged();
	}
}
