/*
 * Shows a borderless dialog that pages through the exhibits of one setlet or one question, with
 * one zoomable image per page. setArguments(int,int,int) stores the exam, setlet and question
 * numbers in fields and in the argument bundle, and onCreateDialog reloads them from that bundle
 * when the dialog is recreated. onCreateView looks the exhibits up in Vce.STATIC_IN_MEMORY and
 * feeds them to a ViewPager through ExhibitAdapter. A page listener keeps the title and the
 * "exhibit n of m" subtitle on the selected page. The adapter's image views share the isAtMinScale
 * flag, which decides whether a drag pans the image or swipes the pager.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.VDisplay;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.VExhibits;
import com.selmevel.android.vcelibrary.VQuestions;
import com.selmevel.android.vcelibrary.Vce;

public class ShowExhibitsFragment extends DialogFragment {
  private static final String NRS="nrs";
  private int examNr,setletNr;
  int questionNr;
  
  /**
   * Call before the dialog is shown. A questionNr of -1 selects the setlet's own exhibits instead
   * of a question's. The numbers are also kept in the arguments; onCreateDialog reads them back
   * when the dialog is recreated.
   */
  public void setArguments(int examNr,int setletNr,int questionNr) {
    this.examNr=examNr;
    this.setletNr=setletNr;
    this.questionNr=questionNr;
    Bundle args=new Bundle();
    args.putIntArray(NRS,new int[] {examNr,setletNr,questionNr});
    setArguments(args);
  }
  /**
   * Builds the caption from two string resources and the exhibit count. The page number is
   * zero-based, so nr 0 with 3 exhibits gives the exhibit text, " 1", the "of" text and "3". No
   * space is added around the "of" text, so any spacing must come from the resource.
   */
  private String subtitle(Context context,int nr,VExhibits exhibits) {
    CharSequence of=context.getResources().getText(R.string.show_exhibits_of);
    CharSequence exhibit=context.getResources().getText(R.string.show_exhibits_exhibit);
    return exhibit+" "+(nr+1)+of+exhibits.size();
  }
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Only a recreated dialog reloads the fields from the arguments; on first creation they still
    // hold what setArguments stored.
    if (savedInstanceState!=null) {
      int[] nrs=getArguments().getIntArray(NRS);
      examNr=nrs[0];
      setletNr=nrs[1];
      questionNr=nrs[2];
    }
    return dialog;
  }
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    final Context context=getDialog().getContext();
    final View v=inflater.inflate(R.layout.showexhibitsf, container, false);
    final Point displayPxSize=VDisplay.getPxSize(context);
    // The pager area is 90% of the display width and 80% of its height, so a 1080x1920 px display
    // gives 972x1536 px.
    final int desiredW=(int)(0.9f*displayPxSize.x);
    final int desiredH=(int)(0.8f*displayPxSize.y);
    final VExhibits exhibits;
    {
      Vce vce=Vce.STATIC_IN_MEMORY;
      boolean isStudy=vce.isCaseStudyBased();
      // A question number of -1 selects the setlet's own exhibits. Otherwise the question is
      // indexed within the setlet for case-study content, or within the whole exam for other
      // content.
      if (questionNr==-1) {
        exhibits=vce.exam(examNr).setlet(setletNr).exhibits();
      }
      else {
        VQuestions questions;
        if (isStudy) {
          questions=vce.exam(examNr).setlet(setletNr).questions();
        }
        else {
          questions=vce.exam(examNr).questions();
        }
        exhibits=questions.get(questionNr).exhibits();
      }      
    }
    ImageView icon=(ImageView)v.findViewById(R.id.showvce_icon); 
    icon.setBackgroundResource(R.drawable.icon_image);
    final TextView title=(TextView)v.findViewById(R.id.alertdialog_supertitle);
    // The header starts on the first exhibit, which matches setCurrentItem(0) below.
    title.setText(exhibits.get(0).name());
    title.setSelected(true);
    final TextView subtitle=(TextView)v.findViewById(R.id.alertdialog_subtitle);
    subtitle.setText(subtitle(context,0, exhibits));
    subtitle.setSelected(true); //Enables hscrolling
    FrameLayout bodylayout=(FrameLayout)v.findViewById(R.id.showexhibitsf_bodylayout);
    // Ignores the parent's measure specs and always takes exactly desiredW x desiredH, so the
    // pager gets a fixed size rather than wrapping its content.
    LinearLayout exhibitsLayout=new LinearLayout(context) {
      @Override
      protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
          widthMeasureSpec=MeasureSpec.makeMeasureSpec(desiredW, MeasureSpec.EXACTLY);
          heightMeasureSpec=MeasureSpec.makeMeasureSpec(desiredH, MeasureSpec.EXACTLY);
          setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    };
    exhibitsLayout.setGravity(Gravity.CENTER);
    exhibitsLayout.setBackgroundColor(Color.WHITE);
    ViewPager pager=new ViewPager(context);
    ExhibitAdapter adapter=new ExhibitAdapter(context,exhibits);
    pager.setAdapter(adapter);
    pager.setCurrentItem(0);
    exhibitsLayout.addView(pager);
    // Swiping changes the page, and the header then follows the newly selected position.
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrollStateChanged(int state) { }
      @Override public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {}
      @Override public void onPageSelected(int currPosition) {
        title.setText(exhibits.get(currPosition).name());
        subtitle.setText(subtitle(context,currPosition, exhibits));
      }
    });
    bodylayout.addView(exhibitsLayout);
    Button btnOk=(Button)v.findViewById(R.id.alertdialog_ok);
    btnOk.setOnClickListener(new Button.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
    
    return v;
  }
  /**
   * Creates an ImageViewTouch for each page on demand and removes it when the pager drops the
   * page. The page object is the view itself, so isViewFromObject compares by identity.
   */
  private class ExhibitAdapter extends PagerAdapter {
    private Context context;
    private VExhibits exhibits;
    ExhibitAdapter(Context context,VExhibits exhibits) {
      this.context=context;
      this.exhibits=exhibits;
    }
    /**
     * Shared by every page this adapter creates and written by each image's onZoom. It starts
     * false, so until the first zoom callback a drag on the image is kept from the pager.
     */
    private boolean isAtMinScale;
    @Override public Object instantiateItem(ViewGroup container,int position) {
      ImageViewTouch exhibitsImage=new ImageViewTouch(context) {
        @Override public boolean onTouchEvent (MotionEvent event) {
            // While an image is zoomed past its minimum, it asks the pager not to intercept, so
            // drags pan the image. At minimum scale the pager may take the drag and change the
            // page.
            getParent().requestDisallowInterceptTouchEvent(!isAtMinScale);
            return super.onTouchEvent(event);
        }
        @Override public void onZoom (float scale) {
          super.onZoom(scale);
          float minScale=getMinScale();
          // Allows a 1% tolerance around the minimum scale: with a minScale of 1.0, any scale
          // strictly between 0.99 and 1.01 counts as minimum.
          isAtMinScale=scale>0.99f*minScale&&scale<1.01f*minScale;
        }
      };
      exhibitsImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
      exhibitsImage.setImageBitmap(VCache.getCachedImage(exhibits.get(position).imageName()));
      container.addView(exhibitsImage,0);
      return exhibitsImage;
    }
    @Override public void destroyItem(ViewGroup container,int position,Object object) {
      ((ViewPager) container).removeView((View)object);
    }
    @Override public int getCount() { return exhibits.size(); }
    @Override public boolean isViewFromObject(View view,Object object) { return view==(View)object; }
  }
}
