package com.selmevel.android.apluscommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Favorites live in the default preferences as favorites.nr plus favorites.url.N and
 * favorites.name.N for N from 0 to nr-1, with no gaps. urls and names mirror them in the same
 * order.
 */
public class FavoritesFragment extends DialogFragment {
    private Activity activity;
    private static final String NR_OF_FAVORITES = "favorites.nr";
    private static final String FAVORITES_FIRST_RUN = "favorites.firstrun";
    private static final String FAVORITE_URL = "favorites.url.";
    private static final String FAVORITE_NAME = "favorites.name.";
    private Adapter adapter;
    private ArrayList<String> urls, names;
    
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // super.onStart has already shown the dialog, so its buttons exist now. Replacing the
	    // positive button's handler keeps the list open when Add is tapped, instead of the
	    // auto-dismiss that a builder listener brings.
	    AlertDialog dialog = (AlertDialog)getDialog();
	    if (dialog != null) {
	    	Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
            	    LayoutInflater inflater = (LayoutInflater)dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	    final View addFavoriteLayout = inflater.inflate(R.layout.favorites_add_favorite, null);
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(dialog.getContext());
					builder.setTitle(R.string.aplus_favorite_add)
	    	        .setView(addFavoriteLayout)
	    	        .setNegativeButton(R.string.cancel, null)
	    	        .setPositiveButton(R.string.add, null);
					
					final AlertDialog addFavoriteDialog = builder.create(); 
					// The add dialog must be shown before getButton returns its button.
					addFavoriteDialog.show();
	                
		    	    // This is a separate handler so the dialog stays open when validation fails;
		    	    // addPlace dismisses it only after saving.
		    	    addFavoriteDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	addPlace(addFavoriteDialog, addFavoriteLayout);
		                }
	        	    });
	            }
	        });
	    }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    activity = getActivity();
        
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	    // The flag is cleared in the same commit that seeds the three entries, so they are written
	    // only once.
	    boolean firstrun = prefs.getBoolean(FAVORITES_FIRST_RUN, true);
	    
        // getText returns a CharSequence; the String casts below hold only while those resources
        // carry no styling.
        Resources r = getResources();	    
	    // the first run include 3 pre-defined URLs
	    if (firstrun)
	    	prefs.edit().putBoolean(FAVORITES_FIRST_RUN, false)
	    				.putString(FAVORITE_URL + "0", (String)r.getText(R.string.aplus_favorite0url))
	    				.putString(FAVORITE_URL + "1", (String)r.getText(R.string.aplus_favorite1url))
	    				.putString(FAVORITE_URL + "2", (String)r.getText(R.string.aplus_favorite2url))
	    				.putString(FAVORITE_NAME + "0", (String)r.getText(R.string.aplus_favorite0name))
	    				.putString(FAVORITE_NAME + "1", (String)r.getText(R.string.aplus_favorite1name))
	    				.putString(FAVORITE_NAME + "2", (String)r.getText(R.string.aplus_favorite2name))
	    				.putInt(NR_OF_FAVORITES, 3)
	    				.commit();

	    // read favorites to memory
		final int nrOfFavorites = prefs.getInt(NR_OF_FAVORITES, 0);
	    // Missing keys read as empty strings, which keeps both lists at the stored count.
	    urls = new ArrayList<String>(nrOfFavorites);
	    names = new ArrayList<String>(nrOfFavorites);
	    for (int i = 0; i < nrOfFavorites; i++) {
	    	urls.add(prefs.getString(FAVORITE_URL + i, ""));
	    	names.add(prefs.getString(FAVORITE_NAME + i, ""));
	    }

	    // this one is the favorites list
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Alert);
	    // builder.getContext() carries the dialog theme into the row views.
	    adapter = new Adapter(builder.getContext(), 0); 
		// There is no item listener because each row handles its own click through
		// openUrlListener.
		builder.setTitle(R.string.aplusmenu_favorites)
			.setIcon(R.drawable.ic_dialog_web)
		    .setAdapter(adapter, null)
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	        	    dialog.dismiss();
	    	    }
			 })
		    .setPositiveButton(R.string.aplus_favorite_addnew, new DialogInterface.OnClickListener() {
	            // This placeholder makes the button exist; onStart swaps in the real handler.
	            public void onClick(DialogInterface dialog, int id) {
	            }
	        });

	    return builder.create();
	}
	
	private void showAlert(Context context, int messageid) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_Alert);
	    builder.setTitle(messageid);
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		dialog.cancel();
	    	}
	    	});
	    builder.show();
	}
	
	private void addPlace(Dialog dialog, View layout) {
		Context context = dialog.getContext();
		EditText name = (EditText)layout.findViewById(R.id.favorites_addfavorite_name);
		EditText url = (EditText)layout.findViewById(R.id.favorites_addfavorite_url);
		String uname = name.getText().toString();
		String uurl = url.getText().toString();
		// Whitespace-only input counts as empty, and the add dialog stays open behind the alert.
		if (uname.trim().equals("")) {
			name.requestFocus();
			showAlert(context, R.string.favorites_addfavorite_nameempty);
		}
		else if (uurl.trim().equals("")) {
			url.requestFocus();
			showAlert(context, R.string.favorites_addfavorite_urlempty);
		}
		else {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	        // The new entry takes the current count as its index, and the count is raised in the
	        // same commit.
	        int nrOfFav = names.size();
	        prefs.edit().putString(FAVORITE_NAME + nrOfFav, uname).putString(FAVORITE_URL + nrOfFav, uurl).putInt(NR_OF_FAVORITES, ++nrOfFav).commit();
	        names.add(uname);
	        urls.add(uurl);
	        adapter.notifyDataSetChanged();
	        dialog.dismiss();
		}
	}
    
    private class Adapter extends ArrayAdapter<String> {
    	public Adapter(Context context, int textViewResourceId) {
    		super(context, textViewResourceId);
    	}

    	@Override
    	public int getCount() {
    		// names drives the row count, so urls must stay the same length.
    		return names.size(); 
    	}
 
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		if (row == null) {
    			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			row = inflater.inflate(R.layout.favorites_adapter, null);
        		row.setOnClickListener(openUrlListener);
    			ImageView delete = (ImageView)row.findViewById(R.id.favorites_adapter_delete);
    			delete.setOnClickListener(deletePlaceListener);
    			delete.setOnTouchListener(deleteTouchListener);
    		}
    		// recycled rows must point at their current position
    		row.setTag(position);
    		// The delete icon also needs the current position for deletePlaceListener.
    		row.findViewById(R.id.favorites_adapter_delete).setTag(position);
    		
    		TextView name = (TextView)row.findViewById(R.id.favorites_adapter_name);
    		name.setText(names.get(position));
    		
    		return row;
    	}
    }
    
    private View.OnClickListener openUrlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int which = (Integer)v.getTag();
			// Rows with an empty URL do nothing. Otherwise the list closes once the view intent
			// starts; it stays open when no app can show the URL.
			if (!urls.get(which).equals("")) {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(urls.get(which)));
				try {
					startActivity(i);
					dismiss();
				}
				catch (ActivityNotFoundException e) {}
			}
			
		}
	};
	
	private View.OnClickListener deletePlaceListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			new AlertDialog.Builder(v.getContext())
		    .setMessage(R.string.aplus_favorite_deletesure)
		    .setNegativeButton(R.string.no, null)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					// move values to the left
			        int nrOfFav = names.size() - 1;
			        // Removing the last keys before shifting works because the copies read from
			        // the in-memory lists, which still hold the old values.
			        prefs.edit().remove(FAVORITE_URL + nrOfFav).remove(FAVORITE_NAME + nrOfFav).commit();
					int todelete = (Integer)v.getTag();
					for (int i = todelete; i < nrOfFav; i++)
				        prefs.edit().putString(FAVORITE_URL + i, urls.get(i + 1))
				        			.putString(FAVORITE_NAME + i, names.get(i + 1))
				        			.commit();
			        prefs.edit().putInt(NR_OF_FAVORITES, nrOfFav).commit();
			        // read new values
			        urls.clear(); names.clear();
					for (int i = 0; i < nrOfFav; i++) {
				    	urls.add(prefs.getString(FAVORITE_URL + i, ""));
				    	names.add(prefs.getString(FAVORITE_NAME + i, ""));
				    }
			        adapter.notifyDataSetChanged();
				}
			}).show();

		}
	};
	
	/**
	 * Highlights the delete icon while pressed. Returning false lets the click still fire.
	 */
	private View.OnTouchListener deleteTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	v.setBackgroundColor(Color.parseColor("#E9AF0A"));
            	break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	v.setBackgroundColor(Color.parseColor("#00000000"));
            	break;
	        }
			return false;
		}};
}
