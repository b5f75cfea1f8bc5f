/*
 * Replaces a Spinner's own drop-down with a dialog of exam choices, each row showing a name, a
 * question count and a radio button. setItems must run first: it builds the AExam entries from a
 * Vce and a list of names, then puts the selected name into the one-entry adapter that the closed
 * spinner shows. performClick opens the dialog over the same AExam objects, and the radio listener
 * keeps at most one of them selected. Dismissing the dialog refreshes the shown name, and the
 * getters read the selection from those shared objects.
 */
package com.selmevel.android.apluscommon.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.vcelibrary.Vce;

import java.util.ArrayList;

public class VExamSpinner extends Spinner {

	Vce _vce;
	Context _c;
	ArrayList<AExam> _exams;
	/**
	 * Holds just one string, the selected name, and is the adapter the spinner itself displays.
	 */
	ArrayAdapter<String> simple_adapter;
	
	public VExamSpinner(Context context) {
		super(context);		

		simple_adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		// Calls the superclass directly because this class's setAdapter always throws.
		super.setAdapter(simple_adapter);
	}
	

	public VExamSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		simple_adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		super.setAdapter(simple_adapter);
		
	}	
	
	
	
	@Override
	public boolean performClick() {

		// The dialog's item listener is null; TwolineAdapter rows handle clicks themselves. Relies
		// on _c and _exams from setItems.
		AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(
				new TwolineAdapter(_c, _exams), null)
				.setPositiveButton(R.string.ok,null).create();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The spinner shows whatever its single entry holds, so the entry is replaced
				// rather than added to.
				simple_adapter.clear();
				simple_adapter.add(getSelectedExamName());
				
			}

		});
		
		dialog.show();
		
		return true;

	}
	
		
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException(
				"setAdapter is not supported by VSpinnerMultiselect.");
	}
	
	/**
	 * With more than one item, the first becomes the all-exams entry (examNr -1, the Vce's total
	 * question count, selected by default), and item i maps to exam i-1. For ["All","A","B"] the
	 * exam numbers are -1, 0, 1. A single item maps to exam 0 and is selected.
	 */
	public void setItems(Context c, Vce vce, ArrayList<String> items){
		int nrOfItems = items.size();
		
		_vce = vce;
		_c =c;
		
		_exams = new ArrayList<AExam>(nrOfItems );
		
		for(int i=0;i< nrOfItems; i++){
			AExam newExam = new AExam();
			int examNr = i;
			
			if(nrOfItems > 1)
				examNr --;
			
			if(examNr == -1 ){ // The first item and is several items
				
				newExam.nrOfQuestions = vce.totalNrOfQuestions();
				newExam.selected = true; // Default
			
			} else {
				
				if(nrOfItems == 1 &&  examNr==0 ) newExam.selected = true;
				newExam.nrOfQuestions = vce.exam(examNr).nrOfQuestions();
				
			}
			
			newExam.name = items.get(i);
			newExam.examNr = examNr;
			
			_exams.add(newExam);
		}
		
		simple_adapter.clear();
		simple_adapter.add(getSelectedExamName());
			
	}
	
	
	
	/* 
	 * Return the selected examNr
	 * 
	 * @return int
	 * 
	 * Will return the exam number if only one exam is selected or
	 * returns -1 all exams are selected
	 * 
	 * */
	
	public int getSelectedExamNr(){
		
		// The all-exams entry gives -1, and -1 is also the result when nothing is selected.
		int ret = -1;
		
		for (AExam exam : _exams) {
		
			if(exam.selected){
				
				ret = exam.examNr;
				
				break;
			}
		}
		
		return ret;
	}
	
	public String getSelectedExamName(){
		
		// Empty string when no entry is selected.
		String ret = "";
		
		for (AExam exam : _exams) {
		
			if(exam.selected){
				ret = exam.name;
				
				break;
			}
		
		}
	
		return ret;
	}
	
	
	
	
	/**
	 * Sums the selected entries. The listener leaves at most one selected, so this is that entry's
	 * count, and the Vce total for the all-exams entry.
	 */
	public int getTotalNrOfQuestions(){
		
		int ret = 0;
		
		for (AExam exam : _exams) {
		
			if(exam.selected){
				
				ret += exam.nrOfQuestions;
			}
		}
		
		return ret;
	}
	
	
	private class TwolineAdapter extends ArrayAdapter<AExam> implements TwolineAdapter_SelectedListener {

		private ArrayList<AExam> objects;
		private Context c;
		/**
		 * The adapter is its own listener, so a selection change calls notifyDataSetChanged on
		 * itself.
		 */
		private TwolineAdapter_SelectedListener selectedListener = this;
		
		public TwolineAdapter(Context context, ArrayList<AExam> items){
	        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);  
	          this.objects= items;
	          c = context;
	          
	          	          
		}
		
		
		private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	        	// The tag is the row position stored in getView.
	        	final int position = (Integer) buttonView.getTag();
	        	
	        	// Select only this one
	        	for (AExam exam : objects) {
					// Clearing every entry first makes the choices exclusive even though each
					// radio button sits in its own row.
					exam.selected = false;
				}
	        	
	        	objects.get(position).selected = isChecked;
	        	
	        	// Redrawing lets the other rows' radio buttons show their cleared state.
	        	selectedListener.OnSelected();
	        	    	
	        }
	    };
		
		 private View.OnClickListener clickListener = new View.OnClickListener() {
		        public void onClick(View v) {
		            // the tag is the viewholder
		            final ViewHolder holder = (ViewHolder) v.getTag();
		             // A click anywhere in the row goes to its radio button, which in turn fires
		             // changeListener.
		             holder.radio.performClick();
			
		        }
		    };

		public View getView(final int position, View convertView, ViewGroup parent) {
				final ViewHolder holder;
				
				if (convertView == null) {
				   LayoutInflater vi = 
			        (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				   convertView = vi.inflate(R.layout.vexamspinner_adapter, null);
				   
				   holder = new ViewHolder();
				   holder.text1 = (TextView) convertView.findViewById(R.id.vexamspinner_adapter_text1);
				   holder.text2 = (TextView) convertView.findViewById(R.id.vexamspinner_adapter_text2);
				    holder.radio = (RadioButton)convertView.findViewById(R.id.vexamspinner_adapter_radio);
				   
				   convertView.setTag(holder);
				   convertView.setOnClickListener(clickListener); // Catch clicks

				} else{
					holder = (ViewHolder) convertView.getTag();
				}
				
				holder.text1.setText(objects.get(position).name);
				holder.text2.setText(objects.get(position).nrOfQuestions +" "+ _c.getString(R.string.startvcequestions));
				
				// Detach the listener so restoring the checked state doesn't trigger it
				holder.radio.setOnCheckedChangeListener(null);
				holder.radio.setChecked(objects.get(position).selected);
				// The position is set on every bind because recycled rows move to new positions.
				holder.radio.setTag(position);
				
				   // This will overwrite the setOnCheckChangeListener in the convertView
				   holder.radio.setOnCheckedChangeListener(changeListener);
				
				
								
				return convertView; 
		}

		@Override
		public void OnSelected() {
			
			this.notifyDataSetChanged();
		}

		class ViewHolder {
		    TextView text1;
		    TextView text2;
		    RadioButton radio;
			  
			  
	    }
		

		
	}

	private interface TwolineAdapter_SelectedListener {		 
		public void OnSelected();

	}

		
	private class AExam { 
	
		String name; 
		boolean selected; 
		int examNr; //  examNr == -1 then all exams are selected
		int nrOfQuestions;
		
	}
}
