/*
 * Shows a spinner whose only visible entry summarizes the ticked sections, and replaces the usual
 * drop-down with a dialog that lists each section with its question count and a checkbox. setItems
 * must run before performClick or any getter, because it sets _sections, _c and _vce. The dialog's
 * adapter wraps the same _sections list, so ticking a box writes straight into the selected flags
 * the getters read. Dismissing the dialog rebuilds the summary.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.vcelibrary.Vce;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VSectionSpinner extends Spinner {

	Context 					_c;
	Vce 			_vce;
	ArrayList<ASection> 		_sections;
	ArrayAdapter<String>		simple_adapter;
	
	public VSectionSpinner(Context context) {
		super(context);
		// The spinner's own adapter only ever holds one string, the selection summary.
		// super.setAdapter is called here because the overridden setAdapter throws.
		simple_adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
    	super.setAdapter(simple_adapter);
	}

	public VSectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
      	simple_adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
    	super.setAdapter(simple_adapter);
	}

	@Override
	public boolean performClick() {
		// No item click listener is passed, so tapping a row does not close the dialog; rows
		// toggle their own checkbox, and only OK or dismissal ends it.
		AlertDialog dialog = new AlertDialog.Builder(getContext())
		.setAdapter(new TwolineAdapter(_c,_sections), null)
				.setPositiveButton(R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				simple_adapter.clear();
				simple_adapter.add(getSelectedSectionNames(false));				
			}
		});
		dialog.show();
		// Returning true without calling super keeps the Spinner's built-in drop-down from
		// opening.
		return true;
		
		
	}

	
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException(
			"setAdapter is not supported by VSpinnerMultiselect.");
	}
	
	public void setItems(Context c, Vce vce, ArrayList<Integer> items) {
		int nrOfItems = items.size();

		_vce = vce;
		_c = c;
		_sections = new ArrayList<ASection>(nrOfItems);
		
		for (int i=0; i<nrOfItems; i++) {
			int sectionNr = items.get(i);
			// Each item is a section number that indexes vce.nrOfQuestionsPerSection(); numbers of
			// 0 or below get the localized no-section label instead of vce.section.
			int nrOfQuestions = vce.nrOfQuestionsPerSection()[sectionNr];
			String name;

			if (sectionNr > 0) {
				name = vce.section(sectionNr);
			} else {
				name = _c.getText(R.string.startvce_no_section).toString();
			}
			ASection newSection = new ASection();
			newSection.name = name;
			newSection.sectionNr = sectionNr;
			newSection.nrOfQuestions = nrOfQuestions;
			// Every section starts unticked, so the summary shown right after setItems is the
			// startvce_none text.
			newSection.selected = false;
			
			_sections.add(newSection);
		}
		simple_adapter.clear();
		simple_adapter.add(getSelectedSectionNames(false));				
	}
	
	public int[] getSelectedSectionNrs() {
		List<Integer> selection = new LinkedList<Integer>();
		for (ASection section: _sections) {
			if (section.selected) {
				int sectionNr = section.sectionNr;
				selection.add(sectionNr);
			}
		}
		int[] ret = new int[selection.size()];
		// Numbers come out in list order: with sections [1, 3, 4] and 3 and 4 ticked, the result
		// is {3, 4}. With nothing ticked the array is empty.
		for (int i=0; i<selection.size(); i++) {
			ret[i] = selection.get(i);
		}
		return ret;
	}
	
	public String getSelectedSectionNames(boolean nl) {
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;
		
		for(ASection section: _sections) {
			if (section.selected) {
				String text;
				// A separator goes before every name but the first, so ticked sections named A and
				// B give A, B, or A and B on two lines when nl is true. With nothing ticked the
				// method returns the startvce_none text instead of an empty string.
				if (foundOne) {
					if (nl) {
						sb.append("\n");
					} else {
						sb.append(", ");
					}
				}
				foundOne = true;
				
				if (section.sectionNr > 0) {
					text = _vce.section(section.sectionNr);
				} else {
					text = _c.getText(R.string.startvce_no_section).toString();
				}
				sb.append(text);
			}
		}
		return foundOne ? sb.toString() : _c.getString(R.string.startvce_none);
	}
	
	public int getTotalNrOfQuestions() {
		int ret = 0; 
		for(ASection section: _sections) {
			if (section.selected) {
				// Only ticked sections count: ticked sections with 12 and 8 questions give 20, and
				// none ticked gives 0.
				ret = ret + section.nrOfQuestions;
			}
		}
		return ret;
	}
	
	
	
	private class ASection { 
		public String name;
		public int sectionNr;
		public int nrOfQuestions;
		public boolean selected;
	}
	
	private class TwolineAdapter extends ArrayAdapter<ASection> {
		private ArrayList<ASection> objects;
		private Context c;
		
		public TwolineAdapter(Context context, ArrayList<ASection> objects) {
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, objects);
			this.objects = objects;
			this.c = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vsectionspinner_adapter, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) v.findViewById(R.id.vsectionspinner_adapter_text1);
				holder.text2 = (TextView) v.findViewById(R.id.vsectionspinner_adapter_text2);
				holder.check = (CheckBox) v.findViewById(R.id.vsectionspinner_adapter_check);
				v.setTag(holder);
				// The whole row forwards taps to its checkbox, so tapping the text also toggles
				// the section.
				v.setOnClickListener(clickListener);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			holder.text1.setText(objects.get(position).name);
			holder.text2.setText(objects.get(position).nrOfQuestions + " " + _c.getString(R.string.startvcequestions));
			// The listener is detached before setChecked because a recycled row's checkbox still
			// carries the previous position in its tag. Setting the state with the listener
			// attached would write this row's value into that other section. The tag is updated
			// before the listener is reattached.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked(objects.get(position).selected);
			holder.check.setTag(position);
			holder.check.setOnCheckedChangeListener(changeListener);
			
			return v;
		}
		
		class ViewHolder {
			public TextView text1;
			public TextView text2;
			public CheckBox check;
		}
		
		private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int position = ((Integer) buttonView.getTag()).intValue();
				objects.get(position).selected = isChecked;
			}
		};
		
		private View.OnClickListener clickListener = new View.OnClickListener() {

			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.check.performClick();
			}
						
		};
	}

}
