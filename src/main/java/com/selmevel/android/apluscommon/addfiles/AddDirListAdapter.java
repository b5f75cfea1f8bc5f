/*
 * Feeds a list of folders to a list view, one row per folder showing its name, a summary of its
 * file and subfolder counts, and an add button. Rows reuse a ViewHolder stored in the row tag.
 * Tapping the add button looks up the row's folder by the position stored on the button and hands
 * its path to the owning AddDirActivity, which must be the adapter's context.
 */
package com.selmevel.android.apluscommon.addfiles;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class AddDirListAdapter extends BaseAdapter {

    private List<File> mDirs = new ArrayList<File>();

    private Context mContext;

    private LayoutInflater mInflater;

    public AddDirListAdapter(Context context) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The cast requires the list last given to setListItems to be an ArrayList.
     */
    public ArrayList<File> getListItems() {
        return (ArrayList<File>) mDirs;
    }

    public void setListItems(List<File> dirs) {
        mDirs = dirs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDirs.size();
    }

    /**
     * Unlike setListItems, add and clear do not notify observers, so the list view updates only on
     * a later notification.
     */
    public void add(File fileItem) {
        mDirs.add(fileItem);
    }

    public void clear() {
        mDirs.clear();
    }

    @Override
    public Object getItem(int position) {
        return mDirs.get(position);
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

            row = mInflater.inflate(R.layout.adddirlist_adapter, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {

            holder = (ViewHolder) row.getTag();
        }

        File file = (File) getItem(position);

        holder.dirnameView.setText(file.getName());

        int filesnr = AddFileUtils.getDirNrOfFiles(file.getAbsolutePath());
        int dirsnr = AddFileUtils.getDirNrOfDirs(file.getAbsolutePath());

        // "s" is appended for any count other than one, so zero is plural too; for example, 3
        // files and 1 subfolder give "3", the entries string and "s", then ", 1" and the folders
        // string.
        String text = Integer.toString(filesnr) + mContext.getText(R.string.exams_nrofentries);
        if (filesnr != 1) {
            text += "s";
        }

        // The folder part is left out when the folder has no subfolders.
        if (dirsnr > 0) {
            text += ", " + Integer.toString(dirsnr) + mContext.getText(R.string.exams_nroffolders);
            if (dirsnr != 1) {
                text += "s";
            }
        }

        holder.dirfiles.setText(text);

        // Folders without files hide the add button; INVISIBLE keeps its space so rows line up.
        // The position tag is refreshed only while the button is shown.
        if (filesnr > 0) {
            holder.addbtn.setTag(position);
            holder.addbtn.setVisibility(View.VISIBLE);
        } else {
            holder.addbtn.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    private class ViewHolder {

        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View v) {

                // Finds the holder through the button's parent, so the add button must be a direct
                // child of the row view that carries the holder tag.
                ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
                int pos = (Integer) holder.addbtn.getTag();
                File dir = (File) getItem(pos);

                // Throws ClassCastException unless the adapter was created with an AddDirActivity
                // as its context.
                AddDirActivity activity = (AddDirActivity) mContext;
                activity.onDirSelected(dir.getAbsolutePath());
            }
        };

        View.OnTouchListener onTouch = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
                ImageView btn = holder.addbtn;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        btn.setBackgroundColor(Color.parseColor("#E9AF0A"));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        btn.setBackgroundColor(Color.parseColor("#22FFFFFF"));
                        break;
                }
                // Returning false lets the click listener still receive the tap after the
                // highlight.
                return false;
            }
        };

        TextView dirnameView;

        TextView dirfiles;

        ImageView addbtn;

        ViewHolder(View row) {

            dirnameView = (TextView) row.findViewById(R.id.adddir_adapter_dirname);
            dirfiles = (TextView) row.findViewById(R.id.adddir_adapter_dirfiles);
            addbtn = (ImageView) row.findViewById(R.id.adddir_adapter_addbtn);
            addbtn.setOnClickListener(onClick);
            addbtn.setOnTouchListener(onTouch);
        }
    }
}
