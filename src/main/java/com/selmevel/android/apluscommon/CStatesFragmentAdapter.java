package com.selmevel.android.apluscommon;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.LSessions;

import java.util.ArrayList;

/**
 * Shows saved sessions from the list given to notify. The 0 resource id is unused because getView
 * inflates its own rows.
 */
public class CStatesFragmentAdapter extends ArrayAdapter<LSessions.SavedData> {
	public interface Listener {
		void onClickedRestoreState(int nr);
	}

	private Context context;
	private ArrayList<LSessions.SavedData> states;
	private Listener listener;
	
	public CStatesFragmentAdapter(Context context, Listener listener) {
		super(context, 0);
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Keeps the caller's list and redraws. Call this again whenever its contents change.
	 */
	public void notify(ArrayList<LSessions.SavedData> states) {
		this.states = states;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Shows zero rows before notify, so getView never reads a null list.
		return states != null ? states.size() : 0;
	}
	
    View.OnTouchListener reviewBtnOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        // Masking drops the pointer index. Returning false lets the click listener still fire
	        // after the highlight.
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

    View.OnClickListener reviewBtnOnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			// The tag is the row position, refreshed in every getView.
			listener.onClickedRestoreState((Integer)v.getTag());
		}
    };    
    
    View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv = (TextView)v.findViewById(R.id.savedstatesfile);
			// Toggling selected re-applies the state to the file name on each touch. Returning
			// false leaves the event to normal handling.
			tv.setSelected(false); tv.setSelected(true);
			return false;
		}
    };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Layout and listeners are set only at inflation. A reused view keeps its width-based
		// layout.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (VDisplay.isWidthLessThan400dp(context))
				v = inflater.inflate(R.layout.states_adapter_portrait, null);
			else
				v = inflater.inflate(R.layout.states_adapter, null);
			v.setOnTouchListener(itemTouchListener);
            ImageView reviewBtn = (ImageView)v.findViewById(R.id.savedstates_review);
            reviewBtn.setOnClickListener(reviewBtnOnClickListener);
            reviewBtn.setOnTouchListener(reviewBtnOnTouchListener);
		}
		
		LSessions.SavedData entry = states.get(position);
		
		TextView fileView = (TextView)v.findViewById(R.id.savedstatesfile);
		fileView.setText(entry.vcefile);
				
		TextView dateView = (TextView)v.findViewById(R.id.savedstatesdate);
		dateView.setText(entry.date);
		
		TextView timeView = (TextView)v.findViewById(R.id.savedstatestime);
		timeView.setText(entry.time);
		
		TextView percentView = (TextView)v.findViewById(R.id.savedstatespercent);
		percentView.setText(entry.percent);
		
        ImageView reviewBtn = (ImageView)v.findViewById(R.id.savedstates_review);
        // Recycled rows must carry their current position for the restore callback.
        reviewBtn.setTag(position);
		
		return v;
	}
}
