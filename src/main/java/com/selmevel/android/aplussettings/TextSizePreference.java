/*
 * A preference row with a seek bar for choosing a text size from 10 to 26, stored as an int under
 * the preference key. onSetInitialValue loads or seeds the stored size into oldValue, and
 * onCreateView builds the row and sets the bar to oldValue minus 10. While dragging,
 * onProgressChanged updates the number beside the summary. When the drag ends, onStopTrackingTouch
 * offers the value to change listeners, then either saves it or snaps the bar back.
 */
package com.selmevel.android.aplussettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The TextSizePreference class provides a preference for setting user's
 * preferred text size
 */

public class TextSizePreference extends Preference implements
    SeekBar.OnSeekBarChangeListener {

  /**
   * Created in onCreateView; onProgressChanged writes to it, so the view must exist before the bar
   * reports any changes.
   */
  private TextView progressLabel;
  /**
   * Sizes map onto bar positions by subtracting 10: the bar runs from 0 to 16 for sizes 10 to 26,
   * and the default size 18 sits at position 8.
   */
  private static final int MAX_VALUE = 26, DEFAULT_VALUE = 18;
  /**
   * Holds the last accepted size, in text-size units rather than bar positions.
   */
  private int oldValue = DEFAULT_VALUE;

  public TextSizePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextSizePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TextSizePreference(Context context) {
    super(context);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    /* Initialize the main LinearLayout */

    Context c = parent.getContext();
    TextView title = new TextView(c);
    title.setText(getTitle());
    title.setTextAppearance(c, android.R.style.TextAppearance_Medium);
    LinearLayout.LayoutParams titlep = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    titlep.weight = 1;
    title.setLayoutParams(titlep);

    /* Initialize the SeekBar */

    SeekBar bar = new SeekBar(c);
    bar.setMax(MAX_VALUE - 10);
    // The progress is set before the listener is attached, so this call does not reach
    // onProgressChanged while progressLabel is not yet created.
    bar.setProgress(oldValue - 10);
    bar.setOnSeekBarChangeListener(this);
    RelativeLayout.LayoutParams barp = new RelativeLayout.LayoutParams(250,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    bar.setLayoutParams(barp);

    /* Initialize the ImageView */

    ImageView middle = new ImageView(c);
    middle.setImageResource(R.drawable.textsize_normal);
    RelativeLayout.LayoutParams middlep = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    middlep.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    middlep.addRule(RelativeLayout.CENTER_HORIZONTAL);
    middle.setLayoutParams(middlep);

    /* Create RelativeLayout for the SeekBar and ImageView */

    RelativeLayout barLayout = new RelativeLayout(c);
    barLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    barLayout.addView(middle);
    barLayout.addView(bar);

    /* Create a LinearLayout for the title and barLayout */

    LinearLayout titlelayout = new LinearLayout(c);
    titlelayout.setOrientation(LinearLayout.HORIZONTAL);
    titlelayout.addView(title);
    titlelayout.addView(barLayout);

    /* Initialize other TextViews */

    TextView summary = new TextView(c);
    summary.setText(getSummary());

    progressLabel = new TextView(c);

    progressLabel.setPadding(2, 0, 0, 0);
    // The label shows the raw bar position, for example 8 when the size is 18.
    progressLabel.setText(Integer.toString(bar.getProgress()));
    LinearLayout.LayoutParams ssizep = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    ssizep.weight = 1;
    progressLabel.setLayoutParams(ssizep);

    LinearLayout summarylayout = new LinearLayout(c);
    summarylayout.setOrientation(LinearLayout.HORIZONTAL);
    summarylayout.addView(summary);
    summarylayout.addView(progressLabel);

    /** Create a final LinearLayout for the title and summary */

    LinearLayout layout = new LinearLayout(c);
    layout.setPadding(10, 10, 10, 10);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(titlelayout);
    layout.addView(summarylayout);

    layout.setId(android.R.id.widget_frame);

    return layout;

  }

  public void onProgressChanged(SeekBar seekBar, int progress,
      boolean fromUser) {
    progressLabel.setText(Integer.toString(progress));
  }

  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  public void onStopTrackingTouch(SeekBar seekBar) {

    int progress = seekBar.getProgress();

    // Listeners receive the bar position, not the size; when one refuses it, the bar returns to
    // the position of the last accepted size.
    if (!this.callChangeListener(progress)) {
      seekBar.setProgress(oldValue - 10);
    } else {
      seekBar.setProgress(progress);
      // Converts the position back to a size before saving it under getKey(); for example,
      // position 5 becomes 15.
      oldValue = progress + 10;

      SharedPreferences.Editor editor = getEditor();
      editor.putInt(getKey(), oldValue);
      editor.commit();

      // notifyChanged tells the preference list that this row changed so it can redraw.
      notifyChanged();
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray ta, int index) {

    // Without a default attribute the value is 50, which the clamp turns into 26; a value of -3
    // would become 0.
    int dValue = ta.getInt(index, 50);

    if (dValue > MAX_VALUE) {
      dValue = MAX_VALUE;
    } else if (dValue < 0) {
      dValue = 0;
    }

    return dValue;

  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore, the stored size is read, falling back to 18 if none is stored; otherwise, the
    // default from onGetDefaultValue is used and saved immediately.
    int size = restoreValue ? getPersistedInt(DEFAULT_VALUE)
        : (Integer) defaultValue;

    if (!restoreValue)
      persistInt(size);

    oldValue = size;
  }
}
