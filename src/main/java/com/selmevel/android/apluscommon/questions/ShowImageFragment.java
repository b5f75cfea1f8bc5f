/*
 * Shows one cached image, looked up by name, in a borderless dialog with pinch zoom and an OK
 * button placed over the bottom-right corner of the image area. setArguments(String) must set the
 * name before the dialog is shown. onSaveInstanceState saves the name and onCreateDialog restores
 * it on recreation, before onCreateView loads the bitmap from VCache and builds the views.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.VDisplay;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.selmevel.android.vcelibrary.VCache;

public class ShowImageFragment extends DialogFragment {
  private static final String NAME="backgroundImageName";
  private String backgroundImageName;
  /**
   * Only sets the field and writes no fragment arguments. The name survives recreation only
   * through onSaveInstanceState and onCreateDialog.
   */
  public void setArguments(String backgroundImageName) {
    this.backgroundImageName=backgroundImageName;
  }
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    if (savedInstanceState!=null) {
      this.backgroundImageName=savedInstanceState.getString(NAME);
    }
    return dialog;
  }
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    final Context context=getDialog().getContext();
    final Bitmap bm=VCache.getCachedImage(backgroundImageName);
    final View v=inflater.inflate(R.layout.showimagef, container, false);
    
    final Point displayPxSize=VDisplay.getPxSize(context);
    final int desiredW=(int)(0.9f*displayPxSize.x);
    // The area is 90% of the display width and 60% of its height, so a 1080x1920 px display gives
    // 972x1152 px.
    final int desiredH=(int)(0.6f*displayPxSize.y);
    
    FrameLayout bodyLayout=(FrameLayout)v.findViewById(R.id.showimagef_frame);
    // Ignores the parent's measure specs and always measures exactly desiredW x desiredH, so the
    // image area has a fixed size.
    LinearLayout imageLayout=new LinearLayout(context) {
      @Override
      protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
          widthMeasureSpec=MeasureSpec.makeMeasureSpec(desiredW, MeasureSpec.EXACTLY);
          heightMeasureSpec=MeasureSpec.makeMeasureSpec(desiredH, MeasureSpec.EXACTLY);
          setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    };
    imageLayout.setGravity(Gravity.CENTER);
    
    ImageViewTouch iv=new ImageViewTouch(context);
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                   LinearLayout.LayoutParams.FILL_PARENT);
    iv.setLayoutParams(params);
    iv.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    iv.setImageBitmap(bm);
    Button btn=new Button(context,null,android.R.style.Widget_ActionButton);
    Drawable btni=getResources().getDrawable(R.drawable.icon_ok);
    btn.setCompoundDrawablesWithIntrinsicBounds(null,null,btni,null);
    RelativeLayout.LayoutParams btnp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                     RelativeLayout.LayoutParams.WRAP_CONTENT);
    btn.setPadding(20,5,12,3);
    // Pushes the button toward the bottom-right corner of the fixed area by using margins in raw
    // pixels. With a 972x1152 area and a 48x48 icon, the left margin is 972-48-34=890 and the top
    // margin is 1152-48-10=1094.
    btnp.setMargins(desiredW-btni.getIntrinsicWidth()-34,
                    desiredH-btni.getIntrinsicHeight()-10,
                    0,
                    0);
    btn.setLayoutParams(btnp);
    btn.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v,MotionEvent event) {
        // Any touch recolours the button background. Returning false lets the event go on to
        // normal handling, so the click listener still fires.
        v.setBackgroundColor(Color.parseColor("#C0FAC801"));
        return false; //to prevent 'not performing click'
      }
    });
    btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ShowImageFragment.this.dismiss();
      }
    });

    // The RelativeLayout stacks the button on the image; the button is added second, so it is
    // drawn on top.
    RelativeLayout rl=new RelativeLayout(context);
    rl.addView(iv);
    rl.addView(btn);
    
    imageLayout.addView(rl);
    bodyLayout.addView(imageLayout);    
    return v;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(NAME,backgroundImageName);
  }
}
