/*
 * An ArrayAdapter that renders the fragment's name list directly and not the adapter's own
 * storage: super gets no items, and getCount is overridden. Inside a folder, an extra ".." row
 * comes first, so every row's tag holds its list position minus one, with -1 for "..". At the top
 * level, names with a group show as folder rows; all others show as file rows with a start button.
 * Taps, long-press drags and drops report back through ExamsFragmentAdapterListener. The data
 * arrives only through notify.
 */
package com.selmevel.android.compmanplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.LExams;
import com.selmevel.android.vcelibrary.VCache;

import java.util.ArrayList;

public class ExamsFragmentAdapter extends ArrayAdapter<String> {
  
  /**
   * Implemented by ExamsFragment.
   */
  public interface ExamsFragmentAdapterListener {
    void onUpdateLayout(String folder);
    void onStartVce(String vceName);
    void onShowFileOptionsMenu(int pos);
  }

  private Context context;
  private ExamsFragmentAdapterListener listener;
  
  private String currentVceFolder = "";
  /**
   * The same list object the fragment holds, set by notify; null until the first notify.
   */
  private ArrayList<String> vceCacheNames;
  
  /**
   * Index of the dragged entry. As an int field it starts at 0 and is set to -1 after a drop;
   * onDrag ignores events while it is negative.
   */
  private int vceIdBeingDragged;
  
  public ExamsFragmentAdapter(Context context, ExamsFragmentAdapterListener listener) {
    super(context, 0);
    this.context = context; 
    this.listener = listener;
  }

  public void notify(String folder, ArrayList<String> names) {
    currentVceFolder = folder;
    vceCacheNames = names;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // one extra row for the ".." entry when inside a folder
    return vceCacheNames != null ? currentVceFolder.length() == 0 ? vceCacheNames.size() : vceCacheNames.size() + 1 : 0;
  }

  private View.OnClickListener startBtnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // The tag is the entry's index in vceCacheNames, set in getView.
      listener.onStartVce(vceCacheNames.get((Integer) v.getTag()));
    }
  };

  private View.OnTouchListener startBtnTouchListener = new View.OnTouchListener() {
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        v.setBackgroundColor(Color.parseColor("#E9AF0A"));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        v.setBackgroundColor(Color.parseColor("#CCCCCC"));
        break;
      }
      // Returning false lets the click listener still receive the tap after the color change.
      return false; // event not consumed
    }
  };

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    boolean listingFolder = this.currentVceFolder.length() > 0 ? true : false;

    if (listingFolder) {
      // Shifts the position to an index into vceCacheNames: list row 0 (the ".." row) becomes -1,
      // and row 3 becomes 2.
      position--;
    }
    View v = convertView;
    if (v == null) {
      // The layout is chosen only when a row is inflated; recycled rows keep whichever layout they
      // were made with. The listeners are attached once because they read the tag set on every
      // bind.
      if (VDisplay.isWidthLessThan400dp(context)) {
        v = View.inflate(context, R.layout.exams_adapter_portrait, null);
      } else {
        v = View.inflate(context, R.layout.exams_adapter, null);
      }
      
      v.setOnTouchListener(itemOnTouchListener);
      v.setOnClickListener(itemOnClickListener);
      v.setOnLongClickListener(itemOnLongClickListener);
    }

    // drag&drop
    if (position < 0) {
      // The ".." row is never a drop target.
      v.setOnDragListener(null); // ".." folder
    } else {
      v.setOnDragListener(itemDragListener);
    }
    
    if (position < 0) { // ".." folder
      ((TextView) v.findViewById(R.id.examfile_vceNr)).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.examfile_vceTitle)).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.examfile_sizel)).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.examfile_size)).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.examfile_filenamel)).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.examfile_filename)).setVisibility(View.GONE);
      TextView tv = ((TextView) v.findViewById(R.id.exam_folder));
      tv.setVisibility(View.VISIBLE);
      tv.setText("..");
      ImageView image = ((ImageView) v.findViewById(R.id.examfile_startbtn));
      image.setVisibility(View.GONE);
      image.setOnClickListener(null);
      image.setOnTouchListener(null);
      ((ImageView) v.findViewById(R.id.examfile_icon)).setImageResource(R.drawable.adapter_folder_up);
    } else { // file or folder
      String vceFileName = vceCacheNames.get(position);
      VCache.vceDetails details = VCache.getVceDetails(vceFileName);
      // Grouped names become folder rows only at the top level; inside a folder the same names
      // show as files.
      if (details.vceGroup.length() > 0 && this.currentVceFolder.length() == 0) {
        
        // folder
        ((TextView) v.findViewById(R.id.examfile_vceNr)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.examfile_vceTitle)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.examfile_sizel)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.examfile_size)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.examfile_filenamel)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.examfile_filename)).setVisibility(View.GONE);
        TextView tv = ((TextView) v.findViewById(R.id.exam_folder));
        tv.setVisibility(View.VISIBLE);
        tv.setText(details.vceGroup);
        ImageView image = ((ImageView) v.findViewById(R.id.examfile_startbtn));
        image.setVisibility(View.GONE);
        image.setOnClickListener(null);
        image.setOnTouchListener(null);
        ((ImageView) v.findViewById(R.id.examfile_icon)).setImageResource(R.drawable.adapter_folder);
        
      } else {
        
        // file
        TextView tv = ((TextView) v.findViewById(R.id.examfile_vceNr));
        tv.setVisibility(View.VISIBLE);
        tv.setText(details.vceNumber);
        tv.setVisibility(View.VISIBLE);
        tv = ((TextView) v.findViewById(R.id.examfile_vceTitle));
        tv.setText(details.vceTitle);
        tv.setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.examfile_sizel)).setVisibility(View.VISIBLE);
        tv = ((TextView) v.findViewById(R.id.examfile_size));
        tv.setText(details.size);
        tv.setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.examfile_filenamel)).setVisibility(View.VISIBLE);
        tv = ((TextView) v.findViewById(R.id.examfile_filename));
        tv.setText(vceFileName);
        tv.setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.exam_folder)).setVisibility(View.GONE);
        ImageView image = ((ImageView) v.findViewById(R.id.examfile_startbtn));
        image.setVisibility(View.VISIBLE);
        // The start button's tag carries the shifted index used by startBtnClickListener.
        image.setTag(position);
        image.setOnClickListener(startBtnClickListener);
        image.setOnTouchListener(startBtnTouchListener);
        ((ImageView) v.findViewById(R.id.examfile_icon)).setImageResource(R.drawable.adapter_file_vcx);
        
      }
    }
    // The shifted index, read by the click, long-click and drag listeners.
    v.setTag(position);
    
    return v;
  }

  View.OnClickListener itemOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      int pos = (Integer) v.getTag();
      // Tapping "..", tag -1, returns to the top level. Tapping a folder row enters that group.
      // Tapping any other row opens the options menu.
      if (pos < 0) { // ".." folder
        listener.onUpdateLayout("");
      } else {
        String vceFileName = vceCacheNames.get(pos);
        VCache.vceDetails details = VCache.getVceDetails(vceFileName);
        if (details.vceGroup.length() > 0 && ExamsFragmentAdapter.this.currentVceFolder.length() == 0) {
          listener.onUpdateLayout(details.vceGroup);
        } else {
          listener.onShowFileOptionsMenu(pos);
        }
      }
    }
  };

  View.OnLongClickListener itemOnLongClickListener = new View.OnLongClickListener() {
    public boolean onLongClick(View v) {
      // Only entry rows, with a tag of 0 or more, start a drag; the long click is consumed either
      // way.
      if((Integer) v.getTag() >= 0) {
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
        v.setBackgroundColor(Color.WHITE);
        v.startDrag(null, shadowBuilder, null, 0);
        vceIdBeingDragged = (Integer) v.getTag();
      }
      return true;
    }
  };

  @SuppressLint("ClickableViewAccessibility")
  View.OnTouchListener itemOnTouchListener = new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent event) {
      // toggle selection to restart the marquee of the long texts
      TextView tv = ((TextView) v.findViewById(R.id.examfile_vceTitle));
      tv.setSelected(false);
      tv.setSelected(true);
      tv = ((TextView) v.findViewById(R.id.examfile_filename));
      tv.setSelected(false);
      tv.setSelected(true);
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // An ARGB value with alpha 0x88, so the pressed highlight is translucent.
        v.setBackgroundColor(0x8833B5E5);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        v.setBackgroundColor(Color.TRANSPARENT);
        break;
      }
      // Not consumed, so the click and long-click listeners still fire.
      return false;
    }
  };

  private View.OnDragListener itemDragListener = new View.OnDragListener() {
    public boolean onDrag(View v, DragEvent event) {
      boolean ret = false;
      
      // Drag events are handled only while a dragged index is set.
      if (vceIdBeingDragged >= 0) {
        switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:

          ret = true;
          break;
        case DragEvent.ACTION_DRAG_ENTERED:
          v.setAlpha(0.3f);
  
          // scroll if possible
          // The tag is shifted by one from the list position by the ".." row inside a folder.
          int pos = (Integer) v.getTag() + (currentVceFolder.length() > 0 ? 1 : 0);
          ListView list = (ListView) v.getParent();
          if (pos - 2 < list.getFirstVisiblePosition()) {
            // Example inside a folder: tag 4 gives list position 5. If the first visible row is 4,
            // then 5 - 2 = 3 is less than 4, so the list scrolls to 3 to keep two rows of margin.
            list.smoothScrollToPosition(pos - 2);
          } else if (pos + 2 > list.getLastVisiblePosition()) {
            list.smoothScrollToPosition(pos + 2);
          }

          ret = true;
          break;
        case DragEvent.ACTION_DRAG_EXITED:
          v.setAlpha(1.0f);
  
          ret = true;
          break;
        case DragEvent.ACTION_DROP:
          v.setAlpha(1.0f);
  
          // save position change
          int vceIdDraggedTo = (Integer) v.getTag();
          // Both indexes are into vceCacheNames. Dropping on the same row changes nothing;
          // otherwise the stored order is changed and the same folder is reloaded.
          if (vceIdBeingDragged != vceIdDraggedTo) {
            LExams.move(context, vceIdBeingDragged, vceIdDraggedTo);
            listener.onUpdateLayout(currentVceFolder);
          }
  
          // Cleared after every drop, so later drag events are ignored until the next long press.
          vceIdBeingDragged = -1;
  
          ret = true;
          break;
        }
      }
      
      return ret;
    }
  };
  
}
