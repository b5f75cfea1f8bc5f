/*
 * Backs the folder list: each row shows a folder's name, counts of the files and subfolders inside
 * it, and an add button. Rows are recycled through a ViewHolder kept in the row's tag. The
 * button's position tag and listeners lead from a tap back to the File in mDirs and then to
 * AddDirActivity.onDirSelected.
 */
package com.selmevel.android.compmanplayer.addfiles;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.compmanplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class AddDirListAdapter extends BaseAdapter {
	
	private Context mContext;
    private LayoutInflater mInflater;
    /**
     * setListItems replaces this list as a whole and notifies the view. add and clear change it in
     * place without notifying.
     */
    private List<File> mDirs;
 
    public AddDirListAdapter( Context context ) {
    	super();
    	mDirs = new ArrayList<File>();
        mContext = context;
        mInflater = LayoutInflater.from( context );
    }
    
    public ArrayList<File> getListItems() {
        return (ArrayList<File>) mDirs;
    }
    
    public void setListItems( List<File> dirs ) {
        mDirs = dirs;
        notifyDataSetChanged();
    }
 
    @Override
    public int getCount() {
        return mDirs.size();
    }
    
    public void add( final File dir ) {
    	mDirs.add( dir );
    }
    
    public void clear() {
    	mDirs.clear();
    }
 
    @Override
    public Object getItem( int position ) {
        return mDirs.get( position );
    }
 
    @Override
    public long getItemId( int position ) {
        return position;
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        ViewHolder holder;
        View row = convertView;
        if ( row == null ) {
            row = mInflater.inflate( R.layout.adddirlist_adapter, parent, false );
            holder = new ViewHolder( row );
            row.setTag( holder );
        }
        else {
            holder = (ViewHolder) row.getTag();
        }
                
        // Get all the info on this directory and stick it in the row...
    	final File file = (File) getItem( position );

    	holder.dirnameView.setText( file.getName() );
    	
    	// Get number of objects inside this directory
    	final int filesnr = AddFileUtils.getDirNrOfFiles( file.getAbsolutePath() );
    	final int dirsnr = AddFileUtils.getDirNrOfDirs( file.getAbsolutePath() );
    	
    	// With 3 files and 2 subfolders this builds "3" + entries text + "s" + ", 2" + folders
    	// text + "s". A count of exactly 1 gets no "s", and the folder part is dropped when there
    	// are no subfolders.
    	String text = Integer.toString( filesnr ) + mContext.getText( R.string.exams_nrofentries );
    	if( filesnr != 1 ) {
    		text += "s";
    	}
    	if( dirsnr > 0 ) {
    		text += ", " + Integer.toString( dirsnr ) + mContext.getText( R.string.exams_nroffolders );
    		if( dirsnr != 1 ) {
    			text += "s";
    		}
    	}
    	holder.dirfiles.setText( text );
    	
    	// The position tag is refreshed on every bind because rows are recycled. The button is
    	// hidden when the folder holds no files, so such a folder cannot be chosen from its row.
    	if( filesnr > 0 ) {
    		holder.addbtn.setTag( position );
    		holder.addbtn.setVisibility( View.VISIBLE );
    	}
    	else {
    		holder.addbtn.setVisibility( View.INVISIBLE );
    	}
        return row;
    }

    /**
     * This is an inner class, so its listeners can reach the adapter's getItem and mContext. Each
     * holder creates its own pair of listeners.
     */
    private class ViewHolder {
        TextView dirnameView;
        TextView dirfiles;
        ImageView addbtn;
        
        ViewHolder( final View row ) {
        	dirnameView = (TextView) row.findViewById( R.id.adddir_adapter_dirname );
        	dirfiles = (TextView) row.findViewById( R.id.adddir_adapter_dirfiles );
        	addbtn = (ImageView) row.findViewById( R.id.adddir_adapter_addbtn );
        	addbtn.setOnClickListener( onClick );
        	addbtn.setOnTouchListener( onTouch );
        }
        
        View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				// Reaches the holder through the button's parent, which must be the row view
				// carrying the tag. The adapter's context must be an AddDirActivity, or the cast
				// fails.
				final ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
				
				final int pos = (Integer) holder.addbtn.getTag();
				final File dir = (File) getItem( pos );
				AddDirActivity activity = (AddDirActivity) mContext;
				
				activity.onDirSelected( dir.getAbsolutePath() );
			}
    	};
        
        View.OnTouchListener onTouch = new View.OnTouchListener() {
        	@Override
        	public boolean onTouch( final View v, final MotionEvent event ) {
        		final ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
        		final ImageView btn = holder.addbtn;
        		
        		// ACTION_MASK strips pointer-index bits so multi-touch variants still match. The
        		// button gets a pressed background on down and goes back to the default on up or
        		// cancel.
        		switch( event.getAction() & MotionEvent.ACTION_MASK ) {
        			case MotionEvent.ACTION_DOWN:
        				btn.setBackgroundColor( Color.parseColor( "#E9AF0A" ) ); // Invert background
        				break;
        				
        			case MotionEvent.ACTION_UP:
        			case MotionEvent.ACTION_CANCEL:
        				btn.setBackgroundColor( Color.parseColor( "#22FFFFFF" ) ); // Default background
        				break;
        		}
        		// Returning false leaves the event unconsumed, so the click listener still fires.
        		return false;
        	}
        };
    };
}
