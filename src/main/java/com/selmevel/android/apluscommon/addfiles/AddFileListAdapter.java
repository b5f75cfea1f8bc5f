/*
 * Feeds AddFileItem entries to a list view, drawing folders and files in the same row layout.
 * getView reuses a ViewHolder kept in the row tag. Depending on whether the entry is a directory,
 * it fills either the folder name or the file's name, version and size, and clears the other
 * fields so a recycled row shows nothing stale.
 */
package com.selmevel.android.apluscommon.addfiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class AddFileListAdapter extends BaseAdapter {

    private static final int ICON_FOLDER = R.drawable.icon_folder;

    private static final int ICON_FILE = R.drawable.icon_file_vce;

    private List<AddFileItem> mFileItems = new ArrayList<AddFileItem>();

    private LayoutInflater mInflater;

    public AddFileListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The cast requires the list last passed to setListItems to be an ArrayList.
     */
    public ArrayList<AddFileItem> getListItems() {
        return (ArrayList<AddFileItem>) mFileItems;
    }

    public void setListItems(List<AddFileItem> fileItems) {
        mFileItems = fileItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileItems.size();
    }

    /**
     * add and clear do not notify observers, whereas setListItems does.
     */
    public void add(AddFileItem fileItem) {
        mFileItems.add(fileItem);
    }

    public void clear() {
        mFileItems.clear();
    }

    @Override
    public Object getItem(int position) {
        return mFileItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = mInflater.inflate(R.layout.addfilelist_adapter, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        AddFileItem fileItem = (AddFileItem) getItem(position);
        File file = fileItem.file;

        // Directories hide the version and size labels with GONE, so those labels take no space,
        // and blank the file fields.
        if (file.isDirectory()) {
            holder.filenameView.setText("");
            holder.fileversionlView.setVisibility(View.GONE);
            holder.fileversionView.setText("");
            holder.filesizelView.setVisibility(View.GONE);
            holder.filesizeView.setText("");
            holder.dirnameView.setText(file.getName());
        } else {
            holder.filenameView.setText(file.getName());
            holder.fileversionlView.setVisibility(View.VISIBLE);
            // Version reads as ver then sub; for example, ver 2 and sub 5 show "2.5".
            holder.fileversionView.setText(fileItem.ver + "." + fileItem.sub);
            holder.filesizelView.setVisibility(View.VISIBLE);
            // The size is the file length formatted by Utils.humanReadableByteCount.
            holder.filesizeView.setText(Utils.humanReadableByteCount(file.length(), true));
            // Cleared because a recycled row may still hold a folder name.
            holder.dirnameView.setText("");
        }

        // The icon follows the same directory test, so a row shows either the folder icon or the
        // file icon.
        holder.iconView.setImageResource(file.isDirectory() ? ICON_FOLDER : ICON_FILE);

        return row;
    }

    static class ViewHolder {

        TextView dirnameView;

        TextView filenameView;

        TextView fileversionlView;

        TextView fileversionView;

        TextView filesizelView;

        TextView filesizeView;

        ImageView iconView;

        ViewHolder(View row) {

            dirnameView = (TextView) row.findViewById(R.id.addfile_adapter_dirname);
            filenameView = (TextView) row.findViewById(R.id.addfile_adapter_filename);
            fileversionlView = (TextView) row.findViewById(R.id.addfile_adapter_fileversionl);
            fileversionView = (TextView) row.findViewById(R.id.addfile_adapter_fileversion);
            filesizelView = (TextView) row.findViewById(R.id.addfile_adapter_filesizel);
            filesizeView = (TextView) row.findViewById(R.id.addfile_adapter_filesize);
            iconView = (ImageView) row.findViewById(R.id.addfile_adapter_fileicon);
        }
    }
}
