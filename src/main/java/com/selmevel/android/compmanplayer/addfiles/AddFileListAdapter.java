/*
 * Turns each AddFileItem into a list row showing either a folder name or a file's name, ver.sub
 * version and size, with a matching icon. Rows are recycled through a ViewHolder stored in the
 * row's tag. setListItems swaps in the loaded list and refreshes the view.
 */
package com.selmevel.android.compmanplayer.addfiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.common.Utils;
import com.selmevel.android.compmanplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class AddFileListAdapter extends BaseAdapter {
    private static final int ICON_FILE = R.drawable.icon_file_vcx;
    private static final int ICON_FOLDER = R.drawable.icon_folder;
 
    private LayoutInflater mInflater;
    /**
     * Starts empty, so getCount returns 0 before the first load arrives. add and clear change it
     * in place without notifying the list view.
     */
    private List<AddFileItem> mFileItems = new ArrayList<>();
 
    public AddFileListAdapter( Context context ) {
    	super();
        mInflater = LayoutInflater.from( context );
    }
    
    public ArrayList<AddFileItem> getListItems() {
        return (ArrayList<AddFileItem>) mFileItems;
    }
    
    public void setListItems( List<AddFileItem> fileItems ) {
        mFileItems = fileItems;
        notifyDataSetChanged();
    }
 
    @Override
    public int getCount() {
        return mFileItems.size();
    }
    
    public void add( final AddFileItem fileItem ) {
    	mFileItems.add( fileItem );
    }
    
    public void clear() {
    	mFileItems.clear();
    }
 
    @Override
    public Object getItem( int position ) {
        return mFileItems.get( position );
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
            row = mInflater.inflate( R.layout.addfilelist_adapter, parent, false );
            holder = new ViewHolder( row );
            row.setTag( holder );
        }
        else {
            holder = (ViewHolder) row.getTag();
        }
                
        // Get all the info on this file and stick it in the row...
    	final AddFileItem fileItem = (AddFileItem) getItem( position );
    	final File file = fileItem.file;
    	
    	// A recycled row may have shown the other kind of entry, so each branch clears or hides
    	// every field the other branch fills. A folder row hides both labels and shows only its
    	// name.
    	if( file.isDirectory() ) {
    		holder.filenameView.setText( "" );
    		holder.fileversionlView.setVisibility( View.GONE );
    		holder.fileversionView.setText( "" );
    		holder.filesizelView.setVisibility( View.GONE );
    		holder.filesizeView.setText( "" );
    		holder.dirnameView.setText( file.getName() );
    	}
    	else {
    		holder.filenameView.setText( file.getName() );
    		holder.fileversionlView.setVisibility( View.VISIBLE );
    		// Joins the two numbers with a dot, e.g. ver 2 and sub 5 give "2.5".
    		holder.fileversionView.setText( fileItem.ver + "." + fileItem.sub );
    		holder.filesizelView.setVisibility( View.VISIBLE );
    		// The size is File.length() in bytes, passed to the shared formatting helper.
    		holder.filesizeView.setText( Utils.humanReadableByteCount( file.length(), true ) );
    		holder.dirnameView.setText( "" );
    	}
    	
    	holder.iconView.setImageResource( file.isDirectory() ? ICON_FOLDER : ICON_FILE );
        
        return row;
    }

    /**
     * Static because it only caches view lookups and uses nothing from the adapter instance.
     */
    static class ViewHolder {
        TextView dirnameView;
        TextView filenameView;
        TextView fileversionlView;
        TextView fileversionView;
        TextView filesizelView;
        TextView filesizeView;
        ImageView iconView;
        
        ViewHolder( final View row ) {
        	dirnameView = (TextView) row.findViewById( R.id.addfile_adapter_dirname );
        	filenameView = (TextView) row.findViewById( R.id.addfile_adapter_filename );
        	fileversionlView = (TextView) row.findViewById( R.id.addfile_adapter_fileversionl );
        	fileversionView = (TextView) row.findViewById( R.id.addfile_adapter_fileversion );
        	filesizelView = (TextView) row.findViewById( R.id.addfile_adapter_filesizel );
        	filesizeView = (TextView) row.findViewById( R.id.addfile_adapter_filesize );
        	iconView = (ImageView) row.findViewById( R.id.addfile_adapter_fileicon );
        }
    };
}
