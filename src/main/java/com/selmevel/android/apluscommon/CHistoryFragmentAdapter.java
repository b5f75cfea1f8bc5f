package com.selmevel.android.apluscommon;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.LHistory;

import java.util.ArrayList;

/**
 * Shows history entries from the list handed to notify rather than from ArrayAdapter's own
 * storage. The 0 resource id is unused because getView inflates its own rows.
 */
public class CHistoryFragmentAdapter extends ArrayAdapter<LHistory> {
	public interface Listener {
		void onClickedRetakeEntry(int nr);
	}

	private Context context;
	private ArrayList<LHistory> entries;
	private Listener listener;
	
	public CHistoryFragmentAdapter(Context context, Listener listener) {
		super(context, 0);
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Keeps the caller's list itself and redraws. Call this again whenever the list's contents
	 * change.
	 */
	public void notify(ArrayList<LHistory> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Shows zero rows until notify has supplied a list, so getView never reads a null list.
		return entries != null ? entries.size() : 0;
	}
	
    View.OnTouchListener retakeBtnOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        // Masking drops the pointer index so multi-touch actions still match. Returning false
	        // lets the click listener fire after the highlight.
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	v.setBackgroundColor(Color.parseColor("#CCE9AF0A"));
            	break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	v.setBackgroundColor(Color.TRANSPARENT);
            	break;
	        }
			return false;
		}
	};

    View.OnClickListener retakeBtnOnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			// The tag holds the row position, which is refreshed in every getView.
			listener.onClickedRetakeEntry((Integer)v.getTag());
		}
    };
    
    View.OnTouchListener itemOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv = (TextView)v.findViewById(R.id.historyentry_vceTitle);
			// Clearing and then setting selected re-applies the title's selected state on each
			// touch. Returning false leaves the event to normal row handling.
			tv.setSelected(false); tv.setSelected(true);
			return false;
		}
    };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Layout and listeners are fixed at inflation. A recycled view keeps the layout chosen for
		// the width at that time.
		if (v == null) {
			if (VDisplay.isWidthLessThan400dp(context))
				v = View.inflate(context, R.layout.history_adapter_portrait, null);
			else
				v = View.inflate(context, R.layout.history_adapter, null);
			v.setOnTouchListener(itemOnTouchListener);
            ImageView retakeBtn = (ImageView)v.findViewById(R.id.historyentry_retakeBtn);
            retakeBtn.setOnClickListener(retakeBtnOnClickListener);
            retakeBtn.setOnTouchListener(retakeBtnOnTouchListener);
		}
		
		LHistory entry = entries.get(position);
		
		TextView vceNrView = (TextView)v.findViewById(R.id.historyentry_vceNr);
		vceNrView.setText(entry.getVceNr());
		
		TextView vceTitleView = (TextView)v.findViewById(R.id.historyentry_vceTitle);
		vceTitleView.setText(entry.getVceTitle());	
		
		TextView dateView = (TextView)v.findViewById(R.id.historyentry_date);
		dateView.setText(entry.getDate());
		
		TextView timeView = (TextView)v.findViewById(R.id.historyentry_time);
		timeView.setText(entry.getTime());
		
		TextView elapsedView = (TextView)v.findViewById(R.id.historyentry_elapsed);
		elapsedView.setText(entry.getElapsed());
		
		TextView percentView = (TextView)v.findViewById(R.id.historyentry_percent);
		// The score is divided by ten before the percent sign. An integer score of 875 shows as
		// 87%.
		percentView.setText((entry.getScore() / 10) + "%");
		
		TextView gradeView = (TextView)v.findViewById(R.id.historyentry_grade);
		gradeView.setText(entry.getGrade());
		// getGrade must not be null here. Only Fail and Pass change the text colour; any other
		// grade keeps the colour the view already has.
		if (entry.getGrade().equals("Fail"))
			gradeView.setTextColor(Color.parseColor("#800000"));
		else if (entry.getGrade().equals("Pass"))
			gradeView.setTextColor(Color.parseColor("#008000"));
		
        ImageView retakeBtn = (ImageView)v.findViewById(R.id.historyentry_retakeBtn);
        // Recycled rows must carry their current position for the retake callback.
        retakeBtn.setTag(position);
		
		return v;
	}
}
