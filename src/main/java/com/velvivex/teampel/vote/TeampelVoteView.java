/*
 * Shows the vote list in a ListView and reacts to taps on it. VoteCardsAdapter reads counts and
 * per-vote data from TeampelVoteWrapper on each getCount and getView. It lays out vote cards and,
 * for the processing list outside search, two category rows for drafts and ended votes; when there
 * is nothing else to show, it lays out a single no-poll placeholder instead. getCount sets
 * mVoteCount and mNoPoll, which getView and both click handlers read to map a position to a row
 * kind, so they rely on a count taken for the current data. Taps open fake activities through
 * ZRealActivity, and a long press opens a copy-or-delete menu. The view registers for vote events
 * when constructed, so it must be torn down with onDestroy or onFakePreLogout.
 */
package com.velvivex.teampel.vote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

public class TeampelVoteView implements TeampelVoteWrapper.IVoteEventHandler {
    /**
     * List type shown, Process by default; it is passed as the type argument to every native list
     * query, and only Process outside search gets the two category rows.
     */
    private int mVoteType = TeampelVoteWrapper.JTPVoteType_Process;
    /**
     * Number of vote rows, rewritten by each getCount call; getView and the click handlers treat
     * positions at or past it as category rows. It is 1 while the no-poll row is shown.
     */
    private int mVoteCount = 0;
    private boolean mIsSearch = false;
    /**
     * True while the list shows only the no-poll placeholder row; getCount sets it, so it stays
     * true until the first count.
     */
    private boolean mNoPoll = true;

    protected ZRealActivity mRealActivity = null;
    /**
     * Read only by getNoPollView, where empty text in search mode blanks the placeholder label.
     */
    protected String mSearchText = "";

    private VoteCardsAdapter mListAdapter = null;

    protected ListView mListView = null;
    /**
     * Menu opened by the latest long press, or null; both the menu's onDismiss and
     * dismissPopupMenu clear it.
     */
    protected VoteMenuDialogFragment mPopupMenu = null;

    public TeampelVoteView(Activity activity, ListView listView, boolean isSearch) {
        mIsSearch = isSearch;
        mListView = listView;
        mRealActivity = (ZRealActivity)activity;

        mListAdapter = new VoteCardsAdapter(activity);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new OnClickVoteCardProc());
        mListView.setOnItemLongClickListener(new OnLongClickVoteCardProc());

        mListView.setDividerHeight(0);

        // Adds this view to the wrapper's static handler list, which keeps it until onDestroy or
        // onFakePreLogout unregisters it.
        TeampelVoteWrapper.registerVoteEventHandler(this);
    }

    /**
     * Takes effect on the next getCount, for example after UpdateFileList, because the adapter
     * reads mVoteType on every count and row.
     */
    public void setVoteType(int vote_type) {
        mVoteType = vote_type;
    }

    public void setSearchText(String text) {
        mSearchText = text;
    }

    @SuppressLint("InflateParams")
    public View createConvertView(Context context, View convertView, int layoutID) {
        View view = null;
        if (context != null) {
            // A recycled view is reused only when its id equals the given layout id; otherwise a
            // new view is inflated with no parent, which the InflateParams suppression on the
            // method covers.
            if (convertView != null && convertView.getId() == layoutID) {
                view = convertView;
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(context);

                view = layoutInflater.inflate(layoutID, null);
            }
        }

        return view;
    }

    /**
     * Makes the list call getCount and getView again, and those re-read counts and rows from the
     * native side.
     */
    public void UpdateFileList() {
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Holds no items of its own, having been created with resource 0 and no objects; getCount and
     * getView read everything from TeampelVoteWrapper by position.
     */
    public class VoteCardsAdapter extends ArrayAdapter<Object> {
        /**
         * Keys into the JniParameter returned by getVoteInfo for one card; subject, description
         * and result type use the wrapper's shared keys instead.
         */
        private static final String VINFOKEY_REDDOT = "reddot";
        private static final String VINFOKEY_SENDER = "sender";
        private static final String VINFOKEY_ENDTIME = "endtime";
        private static final String VINFOKEY_OPTION1_TEXT = "opt1.text";
        private static final String VINFOKEY_OPTION1_PERCENT = "opt1.percent";
        private static final String VINFOKEY_OPTION1_PERCENTSTR = "opt1.percentstr";
        private static final String VINFOKEY_OPTION2_TEXT = "opt2.text";
        private static final String VINFOKEY_OPTION2_PERCENT = "opt2.percent";
        private static final String VINFOKEY_OPTION2_PERCENTSTR = "opt2.percentstr";
        private static final String VINFOKEY_HAS_MORE = "hasmore";

        public VoteCardsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // Category rows for drafts and ended votes follow only the processing list, and never
            // a search result.
            boolean addCategory = (mVoteType == TeampelVoteWrapper.JTPVoteType_Process && !mIsSearch);

            mVoteCount = TeampelVoteWrapper.getVoteCount(mVoteType, mIsSearch);

            // Example: a search with no results gives 0, so the count becomes 1 and that row is
            // the placeholder. With category rows, zero votes leaves mNoPoll false and yields just
            // the two category rows.
            if (0 == mVoteCount && !addCategory) {
                mVoteCount++;
                mNoPoll = true;
            } else {
                mNoPoll = false;
            }

            // Example: 3 processing votes outside search give 5 rows, with cards at positions 0 to
            // 2, the drafts row at 3 and the ended row at 4.
            int count = addCategory ? mVoteCount + 2 : mVoteCount;

            return count;
        }

        public View getNoPollView(View convertView, ViewGroup parent) {
            Context context = mListView.getContext();
            View view = createConvertView(context, convertView, R.layout.votecard_nopoll);

            TextView txtTitle = (TextView) view.findViewById(R.id.nopoll_text);

            // An empty search shows a blank placeholder rather than the no-poll message.
            if (mIsSearch && mSearchText.isEmpty()) {
                txtTitle.setText("");
            } else {
                txtTitle.setText(R.string.vote_nopoll);
            }

            return view;
        }

        /**
         * type is 1 or 2 as computed in getView, matching JTPVoteType_Draft and JTPVoteType_Ended,
         * and any value other than 2 gets the drafts row. Each label embeds a fresh count of its
         * vote type, taken outside search. The separator is hidden on the ended row, which is the
         * last row.
         */
        private View getCategoryView(int type, View convertView, ViewGroup parent) {
            Context context = mListView.getContext();
            View view = createConvertView(context, convertView, R.layout.votecard_category);

            TextView txtTitle = (TextView) view.findViewById(R.id.vote_category_text);
            View sep = (View)view.findViewById(R.id.vote_category_sep);

            if (type == 2) {
                // 已截止投票
                sep.setVisibility(View.GONE);
                txtTitle.setText(context.getString(R.string.vote_state_ended,
                        TeampelVoteWrapper.getVoteCount(TeampelVoteWrapper.JTPVoteType_Ended, false)));
            } else {
                // 草稿投票
                sep.setVisibility(View.VISIBLE);
                txtTitle.setText(context.getString(R.string.vote_state_draft,
                        TeampelVoteWrapper.getVoteCount(TeampelVoteWrapper.JTPVoteType_Draft, false)));
            }

            return view;
        }

        private View getCardView(int position, View convertView, ViewGroup parent) {
            // position indexes the same native list, by type and search flag, that getCount
            // counted.
            JniParameter info = TeampelVoteWrapper.getVoteInfo(mVoteType, mIsSearch, position);

            Context context = mListView.getContext();
            View view = createConvertView(context, convertView, R.layout.votecard_item);

            String strSubject = info.getStringValue(TeampelVoteWrapper.VINFOKEY_SUBJECT);
            // The holder carries subject, description and result type to the click and long-click
            // handlers, which read it back through the row's tag.
            view.setTag(new VotecardViewHolder(strSubject, info.getStringValue(TeampelVoteWrapper.VINFOKEY_DESC),
                    info.getIntValue(TeampelVoteWrapper.VINFOKEY_RESULT_TYPE)));

            TextView txtTitle = (TextView) view.findViewById(R.id.vote_subject);
            txtTitle.setText(strSubject);

            View vReddot = view.findViewById(R.id.vote_reddot);
            if (1 == info.getIntValue(VINFOKEY_REDDOT)) {
                vReddot.setVisibility(View.VISIBLE);
            } else {
                vReddot.setVisibility(View.GONE);
            }

            TextView txtSender = (TextView) view.findViewById(R.id.vote_sender);
            txtSender.setText(info.getStringValue(VINFOKEY_SENDER));

            TextView txtEndTime = (TextView) view.findViewById(R.id.vote_endtime);
            txtEndTime.setText(context.getString(R.string.vote_end_time, info.getStringValue(VINFOKEY_ENDTIME)));

            TextView txtOpt1 = (TextView) view.findViewById(R.id.vote_option1_text);
            String strOpt1 = info.getStringValue(VINFOKEY_OPTION1_TEXT);
            // An option text whose first character has code 8 is shown as the only-picture label
            // instead of its own text.
            if (strOpt1.length() > 0 && strOpt1.charAt(0) == 8) {
                strOpt1 = context.getString(R.string.vote_option_onlypic);
            }
            txtOpt1.setText(strOpt1);

            TextView txtOpt1Percent = (TextView) view.findViewById(R.id.vote_option1_percent);
            txtOpt1Percent.setText(info.getStringValue(VINFOKEY_OPTION1_PERCENTSTR));
            ProgressBar percent1 = (ProgressBar) view.findViewById(R.id.vote_option1_bar);
            // The bar runs from 0 to 100, so opt1.percent is read as a whole percentage; the text
            // beside it comes ready-formatted from opt1.percentstr.
            percent1.setMax(100);
            percent1.setProgress(info.getIntValue(VINFOKEY_OPTION1_PERCENT));

            TextView txtOpt2 = (TextView) view.findViewById(R.id.vote_option2_text);
            String strOpt2 = info.getStringValue(VINFOKEY_OPTION2_TEXT);
            if (strOpt2.length() > 0 && strOpt2.charAt(0) == 8) {
                strOpt2 = context.getString(R.string.vote_option_onlypic);
            }
            txtOpt2.setText(strOpt2);

            TextView txtOpt2Percent = (TextView) view.findViewById(R.id.vote_option2_percent);
            txtOpt2Percent.setText(info.getStringValue(VINFOKEY_OPTION2_PERCENTSTR));
            ProgressBar percent2 = (ProgressBar) view.findViewById(R.id.vote_option2_bar);

            percent2.setMax(100);
            percent2.setProgress(info.getIntValue(VINFOKEY_OPTION2_PERCENT));

            TextView txtMore = (TextView) view.findViewById(R.id.vote_more);
            // The more label is shown only when hasmore is exactly 1.
            if (1 == info.getIntValue(VINFOKEY_HAS_MORE)) {
                txtMore.setVisibility(View.VISIBLE);
            } else {
                txtMore.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // Relies on mVoteCount from the latest getCount. Example: with mVoteCount 3, position
            // 3 gives category type 1 and position 4 gives type 2. The placeholder never reaches
            // the first branch, because its only row is position 0 while mVoteCount is 1.
            if (position >= mVoteCount) {
                // category
                view = getCategoryView(position - mVoteCount + 1, convertView, parent);
            } else if (mNoPoll) {
                view = getNoPollView(convertView, parent);
            } else {
                view = getCardView(position, convertView, parent);
            }

            return view;
        }
    }

    protected class OnLongClickVoteCardProc implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean ret = false;

            // Category rows and the placeholder get no menu and return false, so the long press is
            // not consumed.
            if (position < mVoteCount && !mNoPoll) {
                VotecardViewHolder holder = (VotecardViewHolder)view.getTag();

                // The menu keeps the row position rather than a vote handle, so it acts on
                // whichever vote is at that index when an item is tapped.
                mPopupMenu = new VoteMenuDialogFragment(TeampelVoteView.this, holder.mSubject, position);

                // The list's context is cast to ZRealActivity to reach its fragment manager.
                ZRealActivity activity = (ZRealActivity)mListView.getContext();
                mPopupMenu.show(activity.getFragmentManager(), "votelist.menu");

                ret = true;
            }

            return ret;
        }
    }

    protected class OnClickVoteCardProc extends OnOneItemClickListenter {
        // constructor
        public OnClickVoteCardProc() {
            super();
        }

        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same row mapping as getView: the first row past the votes opens the drafts
            // list (type 1) and the second opens the ended list (type 2).
            if (position >= mVoteCount) {
                TeampelVoteActivity activity = new TeampelVoteActivity(position - mVoteCount + 1);
                mRealActivity.startFakeActivity(activity); // open vote list activity
            } else if (!mNoPoll) {
                // Handle for the tapped vote; a draft opens in the editor, and any other type
                // opens in the detail screen.
                long voteinfo = TeampelVoteWrapper.getVoteInfoPtr(mVoteType, mIsSearch, position);

                if (mVoteType == TeampelVoteWrapper.JTPVoteType_Draft) {
                    // Passes false here, whereas the menu's copy path passes true for a cloned
                    // vote.
                    TeampelVoteNewActivity activity = new TeampelVoteNewActivity(voteinfo, false);
                    // create new vote activity
                    mRealActivity.startFakeActivity(activity);
                } else {
                    VotecardViewHolder holder = (VotecardViewHolder)view.getTag();

                    // open vote detail activity
                    TeampelVoteOpenActivity activity = new TeampelVoteOpenActivity(holder.mSubject,
                                                            holder.mDesc, holder.mResultType, voteinfo, mVoteType);
                    mRealActivity.startFakeActivity(activity);

                    // The vote is acknowledged right after its detail screen starts; drafts are
                    // never acknowledged here.
                    TeampelVoteWrapper.ackVote(voteinfo);
                }
            }
        }
    }

    /**
     * Stays static with a public no-argument constructor so the framework can re-create it. A
     * re-created instance has no owner and closes itself in onCreate.
     */
    public static class VoteMenuDialogFragment extends DialogFragment {
        private TeampelVoteView mOwner;
        private String mName;
        private int mIndex = 0;

        public VoteMenuDialogFragment() {
        }

        VoteMenuDialogFragment(TeampelVoteView owner, String name, int index) {
            mOwner = owner;
            mName = name;
            mIndex = index;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A menu restored with a re-created activity has lost its list, so it closes.
            if (mOwner == null) {
                // With showsDialog off, the fragment does not build a dialog from onCreateDialog,
                // which needs mOwner.
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());

            builder.setTitle(mName);
            builder.setItems(R.array.votemenu_deleteitem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 copies the vote into a new draft, and any other item deletes it.
                    if (which == 0) {
                        // Copying needs user authority 16; without it, only a toast appears.
                        if (!TUserWrapper.checkUserAuthority(16)) {
                            Toast.makeText(mOwner.mListView.getContext(), R.string.vote_cannot_createvote,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String subject = mOwner.mListView.getContext().getResources().getString(R.string.vote_newpoll_subject);
                            // The copy gets the localized new-poll subject and opens in the editor
                            // with true.
                            long voteinfo = TeampelVoteWrapper.cloneVoteInfo(mOwner.mVoteType, mOwner.mIsSearch, mIndex, subject);
                            mOwner.mRealActivity.startFakeActivity(new TeampelVoteNewActivity(voteinfo, true));
                        }
                    } else {
                        // Without a network connection the delete tap does nothing and shows no
                        // message.
                        if (TeampelNetState.isNetConnectedEx(mOwner.mListView.getContext())) {
                            TeampelVoteWrapper.deleteVote(mOwner.mVoteType, mOwner.mIsSearch, mIndex);
                        }
                    }
                }

            });
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the owner's reference so that dismissPopupMenu does not act on a menu that
            // has already closed.
            mOwner.mPopupMenu = null;
            super.onDismiss(dialog);
        }
    }

    /**
     * Always returns false, whether or not a menu was open.
     */
    public boolean dismissPopupMenu() {
        if (mPopupMenu != null) {
            // A menu that the activity's teardown already removed has no manager to leave.
            if (mPopupMenu.getFragmentManager() != null)
                mPopupMenu.dismissAllowingStateLoss();
            mPopupMenu = null;
        }
        return false;
    }

    @Override
    public void onVoteListChanged(int voteType) {
        // The open menu holds a row index into the old list, so it is closed before the list
        // refreshes.
        dismissPopupMenu();
        UpdateFileList();
    }

    @Override
    public void onVoteOptionsChanged(boolean changeSubject) {
        UpdateFileList();
    }

    @Override
    public void onVoteOpResponse(int response, JniParameter info, int result) {
        // dummy
    }

    @Override
    public void onVoteFileDownload(JniParameter info, int result) {
        // dummy
    }

    /**
     * Unregisters and closes the menu. This or onDestroy must run before the view is dropped, or
     * the wrapper's static list keeps holding it and delivering events to it.
     */
    void onFakePreLogout() {
        TeampelVoteWrapper.unregisterVoteEventHandler(this);
        dismissPopupMenu();
    }

    /**
     * Does the same teardown as onFakePreLogout. A second unregister removes nothing, but with the
     * list empty it repeats the native registerVoteEventHandler(false) call.
     */
    public void onDestroy() {
        TeampelVoteWrapper.unregisterVoteEventHandler(this);
        dismissPopupMenu();
    }

    /**
     * Per-row data stored as the card view's tag; only getCardView sets it, so only card rows
     * carry one.
     */
    class VotecardViewHolder {
        String mSubject;
        String mDesc;
        int mResultType;

        VotecardViewHolder(String subject, String desc, int type) {
            mSubject = subject;
            mDesc = desc;
            mResultType = type;
        }
    }

}
