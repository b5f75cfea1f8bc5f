/*
 * Builds a tabbed study view for a setlet inside the question layout: one tab per setlet tab, plus
 * a last tab that gathers every tab's content into one text. A tab with items gets a radio group
 * of item titles above a text view, and checking an item puts that item's prepared text into the
 * view. A tab without items loads its own text into the view asynchronously. The touch and
 * checked-change listeners share the mPlaySoundEffect flag to limit click sounds. All the work
 * happens in the constructor, which adds its views to the layout passed in.
 */
package com.selmevel.android.apluscommon.questions;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VSetLet;

public class ShowSetletStudy {

	/**
	 * Set after each checked change and cleared once a click sound plays, so touches play at most
	 * one click until the next checked change.
	 */
	private boolean mPlaySoundEffect = true;

	ShowSetletStudy(View fLayout, VSetLet.Tabs tabs) {
		int nrOfTabs = tabs.size();

		RelativeLayout layout1;
		layout1 = (RelativeLayout) fLayout.findViewById(R.id.showquestions_layoutin);
		Context context = layout1.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout studyLayout = (LinearLayout) inflater.inflate(
		        R.layout.studylayout, null);
		layout1.addView(studyLayout);

		TabHost tabHost = (TabHost) studyLayout.findViewById(android.R.id.tabhost);
		FrameLayout tabContent = (FrameLayout) studyLayout.findViewById(android.R.id.tabcontent);

		tabHost.setup();
		
		// Each array has one slot more than there are tabs. The last slot, index nrOfTabs, holds
		// the all-content tab.
		LinearLayout tabLayout[] = new LinearLayout[nrOfTabs+1];
		TextView tabTv[] = new TextView[nrOfTabs+1];
		View tabSpacer[] = new View[nrOfTabs+1];
		String nl = "\n";
		// Uses the platform line separator, and keeps a plain newline if reading the property
		// throws.
		try {
			nl = System.getProperty("line.separator");
		} catch(Exception e) {

		}
		
		// Counts tabs as they are built. After the loop it equals nrOfTabs, the index of the
		// all-content tab, or 0 when there are no tabs.
		int tabId = 0;

		// Tab items (clickable menu)
		
		if (nrOfTabs > 0) {
			
			int tabItemId = 0;
			
			// Radio buttons of all tabs go into one flat array indexed by a running counter, so
			// its length is the total number of items. For example, tabs with 2 and 3 items give 5
			// slots, and the second tab uses slots 2 to 4.
			int totalNrOfTabItems = 0;
			for(VSetLet.Tab tab: tabs)
				totalNrOfTabItems += tab.tabItems().size();
			RadioButton tabItemRb[] = new RadioButton[totalNrOfTabItems];
			
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A gesture delivers several touch events; only the first plays the click.
					// Returning false lets the button handle the touch as usual.
					if (mPlaySoundEffect) {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						mPlaySoundEffect = false;
					}
					return false;
				}
				
			};
			
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						                           boolean isChecked) {
					// The button's tags say which tab's text view to fill and with what text. Any
					// change, checked or unchecked, re-arms the click sound.
					if (isChecked) {
						int i = (Integer) buttonView.getTag(R.id.TAG_STUDY_TABID);
						Spanned text = (Spanned) buttonView.getTag(R.id.TAG_STUDY_ITEM_TEXT);
						tabTv[i].setText(text);
					}
					mPlaySoundEffect = true;
				}
			};	           
			
			RelativeLayout tabItemsLayout[] = 
					new RelativeLayout[nrOfTabs];
			RadioGroup tabItemsRadioGroup[] = new RadioGroup[nrOfTabs];

			do {
	
				tabTv[tabId] = new TextView(context);
				tabTv[tabId].setMovementMethod(LinkMovementMethod.getInstance());
				tabTv[tabId].setPadding(0, 6, 0, 0);
	
				tabSpacer[tabId] = new View(context) ;
				// The spacer is as tall as the mqexit drawable, with a 14 dp top margin, leaving
				// blank room below the text.
				Drawable pic = context.getResources().getDrawable(R.drawable.mqexit);
				LinearLayout.LayoutParams spcparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pic.getIntrinsicHeight());
				spcparams.setMargins(0, VDisplay.getPixels(context, 14), 0, 0);
				tabSpacer[tabId].setLayoutParams(spcparams);
				
				final VSetLet.Tab thisTab = tabs.get(tabId);
				final int nrOfItemsInThisTab = thisTab.tabItems().size();
				
				if (nrOfItemsInThisTab !=0) {
					
			        tabItemsLayout[tabId] = (RelativeLayout) inflater.inflate(
			                R.layout.showstudyitems, null);
			        tabItemsRadioGroup[tabId] = (RadioGroup) tabItemsLayout[tabId].findViewById(R.id.study_tabitems_rg);
	
					// Remembered so the first item of this tab can be checked once all its buttons
					// are in the group.
					final int firstItemInThisTab = tabItemId;
					for (int j = 0; j < nrOfItemsInThisTab; j++) {
					
						tabItemRb[tabItemId] = new RadioButton(context);
						tabItemRb[tabItemId].setPadding(tabItemRb[tabItemId].getPaddingLeft(), tabItemRb[tabItemId].getPaddingTop(), 18, tabItemRb[tabItemId].getPaddingBottom());
						tabItemRb[tabItemId].setId(Utils.generateViewId());
	
						// Listeners are attached before the first item is checked, so that check
						// already runs onCheckedChanged and fills the tab's text view.
						tabItemRb[tabItemId].setOnCheckedChangeListener(onCheckedChangeListener);
						tabItemRb[tabItemId].setOnTouchListener(onTouchListener);
						tabItemRb[tabItemId].setTag(R.id.TAG_STUDY_TABID, tabId);
						// Each item's text is built once here, with a trailing line separator, and
						// stored on the button for the checked-change handler.
						SpannableStringBuilder aux = new SpannableStringBuilder();
						aux.append(VSpanned.span(thisTab.tabItem(j).text(),tabTv[tabId]));
						aux.append(nl);
						tabItemRb[tabItemId].setTag(R.id.TAG_STUDY_ITEM_TEXT, aux);
						tabItemRb[tabItemId].setText(thisTab.tabItem(j).title());
						// The counter advances as the button is added, so the next item, even one
						// in the next tab, takes the next slot.
						tabItemsRadioGroup[tabId]
						.addView(tabItemRb[tabItemId++]);
					}
					tabItemRb[firstItemInThisTab].setChecked(true);
				} else {
					// Without items there is no radio group; the tab shows its own text, loaded
					// into the view asynchronously.
					VSpanned.loadAsync(thisTab.text(), tabTv[tabId]);
					tabItemsLayout[tabId] = null;
				}
				
				int tabLayoutId = Utils.generateViewId();
				tabLayout[tabId] = new LinearLayout(context);
				tabLayout[tabId].setId(tabLayoutId);
				tabLayout[tabId].setOrientation(LinearLayout.VERTICAL);
				if (tabItemsLayout[tabId] != null)
					tabLayout[tabId].addView(tabItemsLayout[tabId], new LinearLayout.LayoutParams(
		  					  LinearLayout.LayoutParams.MATCH_PARENT,
		  					  LinearLayout.LayoutParams.WRAP_CONTENT));
				tabLayout[tabId].addView(tabTv[tabId], new LinearLayout.LayoutParams(
					  					  LinearLayout.LayoutParams.MATCH_PARENT,
					  					  LinearLayout.LayoutParams.MATCH_PARENT));
				tabLayout[tabId].addView(tabSpacer[tabId]);
				tabContent.addView(tabLayout[tabId], new LinearLayout.LayoutParams(
  					  LinearLayout.LayoutParams.MATCH_PARENT,
  					  LinearLayout.LayoutParams.MATCH_PARENT));
	
				TabHost.TabSpec tabChild = tabHost.newTabSpec(thisTab.title());
				tabChild.setIndicator(thisTab.title());
				// setContent looks up the content by this id inside tabContent, so the layout is
				// added there before addTab.
				tabChild.setContent(tabLayoutId);
				tabHost.addTab(tabChild);
				
				tabId++;
			} while (tabId < nrOfTabs);
		}

		// Assembly tab (without tab items)
		
		tabTv[tabId] = new TextView(context);
		// The last tab uses slot nrOfTabs and has no items or radio group.
		tabTv[tabId].setMovementMethod(LinkMovementMethod.getInstance());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				  LinearLayout.LayoutParams.MATCH_PARENT,
				  LinearLayout.LayoutParams.MATCH_PARENT);
		tabTv[tabId].setLayoutParams(lp);
			tabTv[tabId].setPadding(0, 6, 0, 0);
	
		// Collects every tab: a bold medium-size title and a blank line, then either the tab's own
		// text or, for each item, an indented, bulleted, bold title followed by its indented text.
		// Each part ends in a blank line.
		SpannableStringBuilder aux = new SpannableStringBuilder();
		for(VSetLet.Tab t: tabs) {
			int pos = aux.length();
			aux.append(t.title());
			aux.setSpan(new StyleSpan(Typeface.BOLD),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			aux.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(),true),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			aux.append(nl);
			aux.append(nl);
			if (t.tabItems().size() == 0) {
				aux.append(VSpanned.span(t.text(),tabTv[tabId]));
				aux.append(nl);
				aux.append(nl);
			} else {
				for(VSetLet.TabItem ti: t.tabItems()) {
					pos = aux.length();
					aux.append(ti.title());
					aux.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(),true),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aux.setSpan(new LeadingMarginSpan.Standard(20),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aux.setSpan(new StyleSpan(Typeface.BOLD),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aux.setSpan(new BulletSpan(),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aux.append(nl);
					aux.append(nl);
					pos = aux.length();
					aux.append(VSpanned.span(ti.text(),tabTv[tabId]));
					aux.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(),true),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aux.setSpan(new LeadingMarginSpan.Standard(20),  pos, aux.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aux.append(nl);
					aux.append(nl);
				}
			}
			aux.append(nl);
			// With no tabs this line is never reached and the last tab's view stays empty.
			// Otherwise the final pass sets the whole collected text.
			tabTv[tabId].setText(aux);
		}
		
		int tabLayoutId = Utils.generateViewId();
		tabLayout[tabId] = new LinearLayout(context);
		tabLayout[tabId].setId(tabLayoutId);
		tabLayout[tabId].addView(tabTv[tabId], new LinearLayout.LayoutParams(
		    					  LinearLayout.LayoutParams.MATCH_PARENT,
		    					  LinearLayout.LayoutParams.MATCH_PARENT));
		tabContent.addView(tabLayout[tabId], new LinearLayout.LayoutParams(
					  LinearLayout.LayoutParams.MATCH_PARENT,
					  LinearLayout.LayoutParams.MATCH_PARENT));
	
		// The all-content tab is added after all others, so it is the last tab.
		TabHost.TabSpec tabChild = tabHost.newTabSpec((String) context.getText(R.string.study_all));
		tabChild.setIndicator(context.getText(R.string.study_all));
		tabChild.setContent(tabLayoutId);
		tabHost.addTab(tabChild);
	}
}
