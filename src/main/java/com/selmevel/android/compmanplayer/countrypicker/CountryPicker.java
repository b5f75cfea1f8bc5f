/*
 * Dialog that lists every country by name with its flag and reports the chosen name and code to a
 * listener. newInstance puts the title in the arguments, and onCreateView builds the sorted list
 * and binds it. The search field refilters selectedCountries in place from allCountries. Since the
 * adapter is bound to selectedCountries itself, notifyDataSetChanged shows the result, and click
 * positions index the filtered list.
 */
package com.selmevel.android.compmanplayer.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevel.android.compmanplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Dialog listing the countries (name and flag) with a search field that narrows the list to the
 * names containing its text. The platform's ISO 3166 list gives the codes; a flag is the drawable
 * "flag_" plus the lowercase code.
 */
public class CountryPicker extends DialogFragment {

	/**
	 * The argument key under which newInstance stores the title.
	 */
	private static final String DIALOG_TITLE = "dialogTitle";

	/**
	 * May be null, and clicks are then ignored. It is set with setListener.
	 */
	private CountryPickerListener listener;
	/** {name, code} of every country, sorted by name. */
	private ArrayList<String[]> allCountries = new ArrayList<String[]>();
	/** The rows shown: allCountries narrowed by the search text. */
	private ArrayList<String[]> selectedCountries = new ArrayList<String[]>();
	private ArrayAdapter<String[]> adapter;

	public static CountryPicker newInstance(String dialogTitle) {
		CountryPicker picker = new CountryPicker();
		Bundle bundle = new Bundle();
		bundle.putString(DIALOG_TITLE, dialogTitle);
		picker.setArguments(bundle);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.country_picker, container, false);
		// Assumes the fragment is shown as a dialog, since getDialog is null otherwise.
		getDialog().setTitle(getArguments().getString(DIALOG_TITLE));

		for (String code : Locale.getISOCountries()) {
			// Names are in the default locale's language; the code is the two-letter ISO code.
			allCountries.add(new String[] { new Locale("", code).getDisplayCountry(), code });
		}
		Collections.sort(allCountries, new Comparator<String[]>() {
			public int compare(String[] lhs, String[] rhs) {
				return lhs[0].compareToIgnoreCase(rhs[0]);
			}
		});
		// A separate list, so filtering never loses entries from allCountries.
		selectedCountries.addAll(allCountries);

		// The adapter is given selectedCountries itself, not a copy, so changes made by search
		// show after notifyDataSetChanged.
		adapter = new ArrayAdapter<String[]>(getActivity(), R.layout.row, selectedCountries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// Reuses a recycled row when there is one and inflates only when none is offered.
				if (row == null) {
					row = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);
				}
				String[] country = getItem(position);
				((TextView) row.findViewById(R.id.row_title)).setText(country[0]);
				// getIdentifier returns 0 when no flag drawable exists for the code.
				int flagId = getResources().getIdentifier("flag_" + country[1].toLowerCase(Locale.US),
						"drawable", getActivity().getPackageName());
				((ImageView) row.findViewById(R.id.row_icon)).setImageResource(flagId);
				return row;
			}
		};
		ListView countryListView = (ListView) view.findViewById(R.id.country_picker_listview);
		countryListView.setAdapter(adapter);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (listener != null) {
					// The position indexes the filtered list, so a click after a search reports
					// the country that was shown.
					String[] country = selectedCountries.get(position);
					listener.onSelectCountry(country[0], country[1]);
				}
			}
		});

		EditText searchEditText = (EditText) view.findViewById(R.id.country_picker_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit filters again from the full list, so deleting letters widens the
				// result.
				search(s.toString());
			}
		});
		return view;
	}

	private void search(String text) {
		// Empty text matches every country, since contains("") is always true. With English names,
		// "ger" keeps Algeria, Germany, Niger and Nigeria.
		String query = text.toLowerCase(Locale.getDefault());
		selectedCountries.clear();
		for (String[] country : allCountries) {
			if (country[0].toLowerCase(Locale.getDefault()).contains(query)) {
				selectedCountries.add(country);
			}
		}
		adapter.notifyDataSetChanged();
	}
}
