/*
 * Shows one task as a list row. SetTask fills the name, executer and attendee texts and the status
 * icons. It also fills up to five colored tag chips from the task's tags sorted by name, and
 * records in numTags how many it showed. onLayout first lets RelativeLayout place every child,
 * then re-places the second line by hand: it stacks tag chips, priority and reminder icons
 * leftward from the favorite icon, and drops chips or ellipsizes the executer and attendee texts
 * when space runs short. The hasChild field is looked up only inside SetTask while onLayout reads
 * it, so SetTask has to run before the row's first layout pass.
 */
package com.velvivex.teampel.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvivex.teampel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeampelTaskCellView extends RelativeLayout
{
	/**
	 * Chip view IDs in left-to-right order; chip i shows the i-th tag after sorting, and the array
	 * length caps the chips at five.
	 */
	static final int tagViewIDs[] = {
		R.id.task_tag_0,
		R.id.task_tag_1,
		R.id.task_tag_2,
		R.id.task_tag_3,
		R.id.task_tag_4,
		};

    private TextView name;
    private TextView executer;
    private TextView attendee;
    private ImageView thirdparty;
    private ImageView hasChild;
    private ImageView percent;
    private ImageButton detail;
    
    private ImageView prio;
    private ImageView alarm;
    private ImageView fav;
    
    private TeampelColorView tag0;
    private TeampelColorView tag1;
    private TeampelColorView tag2;
    private TeampelColorView tag3;
    private TeampelColorView tag4;
    /**
     * Chips SetTask made visible, capped at the array length; onLayout reserves numTags times the
     * chip icon width for them before deciding how many actually fit.
     */
    private int numTags;
	/**
	 * Set true by SetTask and reset at the end of onLayout.
	 */
	private boolean needLayout;
    
	public TeampelTaskCellView(Context context) 
	{
		super(context);
	}
	
	public TeampelTaskCellView(Context context, AttributeSet attrs) 
	{
		super(context, attrs, 0);
	}
		
	public TeampelTaskCellView(
		Context context, 
		AttributeSet attrs, 
		int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Fills the row as the private overload does, then replaces that overload's child-count based
	 * visibility of the child indicator with the caller's hasChild flag.
	 */
	public void SetTask(TeampelTask data, boolean active, boolean hasChild)
	{
		SetTask(data, active);
		
		if(!hasChild)
        {
        	this.hasChild.setVisibility(View.GONE);
        }
        else
        {
        	this.hasChild.setVisibility(View.VISIBLE);
        }
		
	}

	
    /**
     * Binds every view in the row to the task's fields; it sets only texts, drawables and
     * visibility and leaves positions to onLayout.
     */
    private void SetTask(TeampelTask data, boolean active)
    {
    	needLayout = true;
    	// Provisional count that leaves out the favorite tag; it is overwritten further down once
    	// tags without a bridge entry are dropped.
    	numTags = data.getTaskTags().size();
    	if(TeampelTaskUtility.HasTagFav(data.getTaskTags())) {
    		numTags--;
    	}
        TextView textview = (TextView)findViewById(R.id.task_name);
        // Tasks counted as the user's own get a leading asterisk in the name.
        if(TeampelTaskUtility.IsMyTask(data))
        {
            textview.setText("*" + data.GetName());
        }
        else
        {
	        textview.setText(data.GetName());
        }
        
        thirdparty = (ImageView)findViewById(R.id.task_third_party);
        if( TeampelTaskBridge.isUserAdmin(data.GetCreator()) ) {
        	thirdparty.setVisibility(View.VISIBLE);
        }
        else {
        	thirdparty.setVisibility(View.GONE);
        }
        
        executer = (TextView)findViewById(R.id.task_executer); 
        // An executer ID of 0 means none is set, so the text is emptied. Otherwise two trailing
        // spaces stay in the text, and onLayout measures them as part of its width, which leaves a
        // gap before the attendee.
        if(data.GetExecuter() == 0)
        {
        	executer.setText("");
        }
        else
        {
        	String namefield = TeampelTaskUtility.getUserDisplayName(data.GetExecuter()) + "  ";
        	executer.setText(namefield);
        }
        
        attendee = (TextView)findViewById(R.id.task_attendee);
    	// A null or empty attendee string clears the field, so onLayout measures it as zero width.
    	if( data.GetAttendeeStr() == null ||
    		data.GetAttendeeStr().length() == 0 )
    	{
    		attendee.setText("");
    	}
    	else
    	{
    		attendee.setText(TeampelTaskUtility.getAttendeeDisplayStr(data));
    	}
  
        ImageButton imageview = (ImageButton)findViewById(R.id.task_detail);
        // Keeps the button from taking focus away from the row it sits in.
        imageview.setFocusable(false);
        // The up drawable marks the active row, the down drawable any other.
        if(active) imageview.setImageResource(R.drawable.task_actionbar_up_button);
        else  imageview.setImageResource(R.drawable.task_actionbar_down_button);
        
        ImageView percentImage = (ImageView)findViewById(R.id.task_cur_percent);
        percentImage.setImageResource(TeampelTaskUtility.getPercentImageID(data));
        
        prio = (ImageView)findViewById(R.id.task_prio);
        alarm = (ImageView)findViewById(R.id.task_reminder);
        // priority 2 is shown as high priority
        if(data.GetPriority() != 2)
        	prio.setVisibility(View.GONE);
        else
        	prio.setVisibility(View.VISIBLE);
        // A reminder value of -1 means no reminder, and the icon is removed.
        if(data.GetReminder() == -1) {
        	alarm.setVisibility(View.GONE);
        }
        else {
        	alarm.setVisibility(View.VISIBLE);
        }
        
        ArrayList<Integer> tagIDs = data.getTaskTags();
        boolean tagFav = TeampelTaskUtility.HasTagFav(tagIDs);
        fav = (ImageView)findViewById(R.id.task_tag_fav);
        // The favorite icon stays in the layout either way and only its drawable switches, because
        // onLayout anchors everything on the second line to its left edge.
        if(tagFav) {
        	fav.setImageResource(R.drawable.taskcell_tag_fav);
        }
        else {
        	fav.setImageResource(R.drawable.taskcell_tag_fav_disabled);
        }
        
        hasChild = (ImageView)findViewById(R.id.task_hasChild);
        // Decided here from the child count; the public overload then overrides it with its own
        // flag.
        if(data.getNumChildren() == 0) {
			hasChild.setVisibility(View.GONE);
		}
		else {
			hasChild.setVisibility(View.VISIBLE);
		}
        
		ArrayList<TeampelTaskFilter> tags = new ArrayList<TeampelTaskFilter>();
		// Collects the non-favorite tags the bridge knows, renaming each through updateName so the
		// sort below orders by the displayed text.
		for(int indx = 0; indx < tagIDs.size(); indx++)
		{
			// tag 1 is the favorite tag, shown separately
			if(tagIDs.get(indx) == 1) continue;
			// Tag IDs with no bridge entry are skipped and are not counted in numTags.
			TeampelTaskFilter t = TeampelTaskBridge.GetTagByID(tagIDs.get(indx));
			if(t != null) {
				t.updateName(getContext());
				tags.add(t);
			}
		}
		
		// Orders by String.compareTo, so sorting is case-sensitive; for example "Blue" sorts
		// before "green".
		class CompareTag implements Comparator<TeampelTaskFilter> {
			public int compare(TeampelTaskFilter o1, TeampelTaskFilter o2) {
				return o1.getName().compareTo(o2.getName());
			}		
		}
		Collections.sort(tags, new CompareTag());
		// For example, 7 known tags give 5 chips, and the last two sorted tags are not shown.
		numTags = Math.min(tags.size(), tagViewIDs.length);
		
		// Chips beyond the tag count are removed; a task with one tag leaves tag_1 to tag_4 GONE.
		for(int indx = 0; indx < 5; indx++) {
			if( indx < tags.size() ) {
				findViewById(tagViewIDs[indx]).setVisibility(View.VISIBLE);
				((TeampelColorView)findViewById(tagViewIDs[indx])).SetColor(tags.get(indx).getTagR(), tags.get(indx).getTagG(), tags.get(indx).getTagB());
			}
			else {
				findViewById(tagViewIDs[indx]).setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Places the first numTag chips side by side ending at the favorite icon's left edge, all
     * sized from tag0's measured width and height and centered on line2_vcenter. The remaining
     * chips collapse to zero width at that edge. Each branch runs from the rightmost chip down to
     * tag0, because a chip's right edge is its right neighbour's getLeft(). Example: numTag 2, fav
     * left 300 and tagW 20 give tag1 at 280–300 and tag0 at 260–280. tag0 ends up leftmost, or at
     * fav's left when no chip is placed, so onLayout starts the icons at tag0.getLeft().
     */
    protected void layoutTags(int line2_vcenter, int numTag) {
    	int tagW = tag0.getMeasuredWidth();
    	int tagH = tag0.getMeasuredHeight();
    	
    	// A zero or negative count, which onLayout produces when the texts need more than all the
    	// chip space, collapses every chip.
    	if( numTag<=0 ) {
    		tag4.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag3.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag2.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag1.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag0.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    	}
    	else if( numTag==1) {
    		tag4.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag3.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag2.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag1.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag0.layout(fav.getLeft() - tagW, line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    	}
    	else if( numTag==2) {
    		tag4.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag3.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag2.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag1.layout(fav.getLeft() - tagW, line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag0.layout(tag1.getLeft() - tagW, line2_vcenter - tagH/2, tag1.getLeft(), line2_vcenter + tagH/2 );
    	}
    	else if( numTag==3) {
    		tag4.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag3.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag2.layout(fav.getLeft() - tagW, line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag1.layout(tag2.getLeft() - tagW, line2_vcenter - tagH/2, tag2.getLeft(), line2_vcenter + tagH/2 );
    		tag0.layout(tag1.getLeft() - tagW, line2_vcenter - tagH/2, tag1.getLeft(), line2_vcenter + tagH/2 );
    	}
    	else if( numTag==4) {
    		tag4.layout(fav.getLeft(), line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag3.layout(fav.getLeft() - tagW, line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag2.layout(tag3.getLeft() - tagW, line2_vcenter - tagH/2, tag3.getLeft(), line2_vcenter + tagH/2 );
    		tag1.layout(tag2.getLeft() - tagW, line2_vcenter - tagH/2, tag2.getLeft(), line2_vcenter + tagH/2 );
    		tag0.layout(tag1.getLeft() - tagW, line2_vcenter - tagH/2, tag1.getLeft(), line2_vcenter + tagH/2 );
    	}
    	else if( numTag==5) {
    		tag4.layout(fav.getLeft()-tagW, line2_vcenter - tagH/2, fav.getLeft(), line2_vcenter + tagH/2 );
    		tag3.layout(tag4.getLeft()-tagW, line2_vcenter - tagH/2, tag4.getLeft(), line2_vcenter + tagH/2 );
    		tag2.layout(tag3.getLeft()-tagW, line2_vcenter - tagH/2, tag3.getLeft(), line2_vcenter + tagH/2 );
    		tag1.layout(tag2.getLeft()-tagW, line2_vcenter - tagH/2, tag2.getLeft(), line2_vcenter + tagH/2 );
    		tag0.layout(tag1.getLeft()-tagW, line2_vcenter - tagH/2, tag1.getLeft(), line2_vcenter + tagH/2 );
    	}
    }

    /**
     * Runs the RelativeLayout pass first so every child has positions from the XML, then overrides
     * the second line; the texts keep the top and bottom from that pass and only their horizontal
     * extents change here.
     */
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
   
		super.onLayout(changed, l, t, r, b);
		
		// View references are looked up on the first layout and reused on later passes.
		if(percent == null) {
			percent = (ImageView)findViewById(R.id.task_cur_percent);
		}
		if(detail == null) {
			detail = (ImageButton)findViewById(R.id.task_detail);
		}
		if(name == null) {
			name = (TextView)findViewById(R.id.task_name);
		}
		
		if(thirdparty == null) {
			thirdparty = (ImageView)findViewById(R.id.task_third_party); 
		}
		
		if(prio == null) {
			prio = (ImageView)findViewById(R.id.task_prio);
		}
		if(alarm == null) {
			alarm = (ImageView)findViewById(R.id.task_reminder);
		}
		
		if(fav == null) {
			fav = (ImageView)findViewById(R.id.task_tag_fav);
		}
		
		if(tag0 == null) {
	        tag0 = (TeampelColorView)findViewById(tagViewIDs[0]);
		}
		if(tag1 == null) {
	        tag1 = (TeampelColorView)findViewById(tagViewIDs[1]);
		}
		if(tag2 == null) {
	        tag2 = (TeampelColorView)findViewById(tagViewIDs[2]);
		}
		if(tag3 == null) {
	        tag3 = (TeampelColorView)findViewById(tagViewIDs[3]);
		}
		if(tag4 == null) {
	        tag4 = (TeampelColorView)findViewById(tagViewIDs[4]);
		}
		
		if(executer == null) {
			executer = (TextView)findViewById(R.id.task_executer);
		}
		if(attendee == null) {
			attendee = (TextView)findViewById(R.id.task_attendee);
		}
		
		// The space calculation takes the chip width from the tag drawable's intrinsic width,
		// while layoutTags uses tag0's measured width.
		int tagIconWidth = tag0.getContext().getResources().getDrawable(R.drawable.taskcell_tag_color).getIntrinsicWidth();

		int width_prio = 0;
		int width_alarm = 0;
		int width_child = 0;
		// numTags counts the chips actually shown.
		int width_tags = numTags * tagIconWidth;
		
		// Hidden icons take no width.
		if( prio.getVisibility() == View.VISIBLE ) width_prio = prio.getMeasuredWidth();
		if( alarm.getVisibility() == View.VISIBLE ) width_alarm = alarm.getMeasuredWidth();
		if( hasChild.getVisibility() == View.VISIBLE ) width_child = alarm.getMeasuredWidth();

		// Widths the texts need for their current content, including the executer's trailing
		// spaces.
		int maxRightLength_exe = TeampelTaskUtility.GetTextViewWidth(executer, executer.getText().toString());  
		int maxRightLength_att = TeampelTaskUtility.GetTextViewWidth(attendee, attendee.getText().toString()); 
		
		int remainNumTags = numTags;
		int remainLength_tags = width_tags;
		// Horizontal room left of the favorite icon once the icons and all shown chips are taken
		// away.
		int remainCells = fav.getLeft() - width_prio - width_alarm - width_tags;
		
		// shrink the number of visible tags when the texts need their space
		if( percent.getRight() + maxRightLength_exe + maxRightLength_att  > remainCells)
		{
			// The texts' overflow beyond that room is taken out of the chip space, and the chips
			// that still fit are counted by integer division. Example: tagIconWidth 20 and 4 chips
			// give 80; a diff of 30 leaves 50, so 2 chips. A diff above 80 gives zero or a
			// negative count, which collapses every chip.
			int diff = (executer.getLeft() + maxRightLength_exe + maxRightLength_att) - remainCells;
			remainLength_tags = remainLength_tags - diff;
			remainNumTags = remainLength_tags/tagIconWidth;
		}
		
    	// Vertical center of the favorite icon, shared by all items placed on the second line.
    	int line2_vcenter = (fav.getTop() + fav.getBottom()) / 2;
		layoutTags(line2_vcenter, remainNumTags);
		// Priority sits directly left of tag0 and the reminder directly left of priority; a hidden
		// icon gets zero width, so the next item abuts whatever lies to its right.
		prio.layout(tag0.getLeft() - width_prio, line2_vcenter - prio.getMeasuredHeight() / 2, tag0.getLeft(), line2_vcenter + prio.getMeasuredHeight() / 2 );
		alarm.layout(prio.getLeft() - width_alarm, line2_vcenter - alarm.getMeasuredHeight() / 2, prio.getLeft(), line2_vcenter + alarm.getMeasuredHeight() / 2 );

		
		// If the executer text alone would run past the reminder's left edge, the executer takes
		// the whole gap from the percent icon to the reminder, ellipsized if wider, and the
		// attendee gets zero width.
		if( percent.getRight() + maxRightLength_exe > alarm.getLeft() ) 
		{
			int executer_width =  (alarm.getLeft() - percent.getRight());  
			if (maxRightLength_exe > executer_width) {
		    	// The ellipsized string replaces the view's text, so a later layout pass measures
		    	// the shortened text until SetTask sets the full one again.
		    	executer.setText(TextUtils.ellipsize(executer.getText(), executer.getPaint(), executer_width, TextUtils.TruncateAt.END));
			}
			executer.layout(percent.getRight(), executer.getTop(), alarm.getLeft(), executer.getBottom()); // executer now fill the whole space
			attendee.layout(executer.getRight(), attendee.getTop(), alarm.getLeft(), attendee.getBottom()); // attendee now fill 0 space.
		}
		else {
	    	// Otherwise the executer keeps its natural width and the attendee gets the rest.
	    	// Example: percent right 100, reminder left 250, executer 120 and attendee 60 put the
	    	// executer at 100–220 and ellipsize the attendee to 30 pixels.
	    	executer.layout(percent.getRight(), executer.getTop(), percent.getRight() + maxRightLength_exe, executer.getBottom());
			int remain_length = (alarm.getLeft() - executer.getRight());  
			if( maxRightLength_att > remain_length ) {
		    	attendee.setText(TextUtils.ellipsize(attendee.getText(), attendee.getPaint(), remain_length, TextUtils.TruncateAt.END));
			}
			attendee.layout(executer.getRight(), attendee.getTop(), alarm.getLeft(), attendee.getBottom());
			
		}
		
		
		if( needLayout ) {
			needLayout = false;
		}

	}
}
