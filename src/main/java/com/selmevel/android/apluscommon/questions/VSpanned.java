/*
 * Turns a VSpan, a list of text, image and table slices, into one Android Spanned string for a
 * TextView. Text slices are appended with style spans chosen from the slice's flags and from two
 * fonts looked up by index. Images come from VCache and are scaled to the available width. Tables
 * are built offscreen as a TableLayout whose cells recurse into span, drawn to a bitmap and
 * embedded like an image. LoadAsync runs the conversion on an AsyncTask and either appends the
 * result to the view or passes it to a listener.
 */
package com.selmevel.android.apluscommon.questions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.VFont;
import com.selmevel.android.vcelibrary.VSpan;
import com.selmevel.android.vcelibrary.Vce;

public class VSpanned {
	/**
	 * Converts a table size unit to pixels as size*1.4*density+0.5, truncated; 0 stays 0. Example:
	 * size 10 at density 2 gives 28+0.5, truncated to 28.
	 */
	private static int tAdjSize(Context c, int size) {
		int ret = 0;
		if (size == 0) {
			ret = 0;
		} else {
			float scale = c.getResources().getDisplayMetrics().density;
			float fsize = size*1.4f*scale + 0.5f;
			ret = (int)fsize;
		}
		return ret;
	}
	
	/**
	 * Passing 0 for the width makes span derive the image width limit from the screen and the
	 * view.
	 */
	public final static Spanned span(VSpan vspan, View v) {
		return span(vspan, v, 0, 0);
	}
	
	/**
	 * Walks the slices in order, tracking start and end as offsets into ret for the spans of the
	 * current slice. maxW of 0 means derive the limit from the display.
	 */
	public final static Spanned span(VSpan vspan, View v, final int maxW, final int maxHeight) {
		SpannableStringBuilder ret = new SpannableStringBuilder("");
		final Context context = v.getContext();
		
		// Falls back to "\n" if the line separator property cannot be read; its length is added to
		// end after each image.
		String nl = "\n";
		try {
			nl = System.getProperty("line.separator");
		} catch(Exception e) {}
		
		int start = 0;
		int end;
		int number = 0;
		int totalImgWidth = 0;
		int maxWidth = 0;
		
		if (vspan != null && vspan.slices() != null) {
			for (final VSpan.Slice slice : vspan.slices()) {
				end = start+slice.text().length();
				
				Bitmap image = null;
				
				if (slice instanceof VSpan.ImageSlice || slice instanceof VSpan.TableSlice) {
					// With no fixed width, the limit is computed once and reused for later images.
					// It is the screen width, narrowed to the view's width when that lies between
					// 50 and the screen width, minus a 38-unit margin. Example: screen 1080, view
					// 900 gives 900 minus that margin. A view not yet laid out reports 0, so the
					// screen width is used.
					if (maxW == 0) {
						if (maxWidth == 0) {
							maxWidth = VDisplay.getPxSize(context).x;
							int vWidth = v.getWidth();
							if (vWidth > 50 && vWidth < maxWidth )
								maxWidth = vWidth;
							maxWidth -= VDisplay.getPixels(context,38);
						}
					} else {
						// A caller-supplied width is reapplied for every image or table, minus a
						// 14-unit margin.
						maxWidth = maxW;
						maxWidth -= VDisplay.getPixels(context,14);
					}
				}
				
				if (slice instanceof VSpan.TableSlice) {
					VSpan.TableSlice tslice = (VSpan.TableSlice)slice;
					int nrOfRows = tslice.nrOfRows();
					int nrOfCols = tslice.nrOfCols();
					
					// A table with no rows or columns builds nothing and ends up with the
					// placeholder bitmap below.
					if (nrOfRows > 0 && nrOfCols > 0) {
						int padding = tAdjSize(context, tslice.padding());
						int border = tAdjSize(context, tslice.borderWidth());
						
						TableLayout tl = new TableLayout(context);
						// The table background and padding use the border colour and width, so the
						// gaps left by cell margins show as border lines.
						tl.setBackgroundColor(tslice.borderColor());
						if (border > 0)
							tl.setPadding(border, border, border, border);
						
						TableRow[] tr = new TableRow[nrOfRows];
						// Arrays are sized by the cell count, not rows*cols. Cells fill the grid
						// row by row, and grid slots beyond the last cell stay empty.
						TextView[] tv = new TextView[tslice.cells().size()];
						SpannableStringBuilder[] ctext = new SpannableStringBuilder[tslice.cells().size()];
						
						int cellNr = 0;
						
						for (int rowNr = 0 ; rowNr < nrOfRows ; rowNr++) {
							tr[rowNr] = new TableRow(context);
							tr[rowNr].setBackgroundColor(tslice.borderColor());
							tl.addView(tr[rowNr]);
							
							for (int colNr = 0 ; colNr < nrOfCols ; colNr++) {
								if (cellNr < tslice.cells().size()) {
									VSpan.TableSlice.TCell cell = tslice.cells().get(cellNr);
									tv[cellNr] = new TextView(context);
									tr[rowNr].addView(tv[cellNr]);
									
									if (cell.span() == null) {
										ctext[cellNr] = new SpannableStringBuilder("");
									} else {
										// The nested call gets a fresh, unmeasured TextView, so
										// any image inside the cell is limited by the screen
										// width.
										ctext[cellNr] = new SpannableStringBuilder(VSpanned.span(cell.span(), tv[cellNr]));
										// If the styled text cannot be set, the cell is retried
										// without spans; if that also fails, the cell stays blank.
										try {
											tv[cellNr].setText(ctext[cellNr]);
										} catch (Exception e) {
											try {
												ctext[cellNr].clearSpans();
												tv[cellNr].setText(ctext[cellNr]);
											} catch (Exception e2) {}
										}
									}
									
									TableRow.LayoutParams tvLP =
											new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
									
									// Only the flagged sides get a margin, which reveals the
									// border-coloured background on those sides.
									tvLP.setMargins(
											cell.borderLeft() ? border : 0,
											cell.borderTop() ? border : 0,
											cell.borderRight() ? border : 0,
											cell.borderBottom() ? border : 0
											);
									
									// Skips the columns a spanning cell covers. Example: colSpan 3
									// at column 0 sets colNr to 2, and the loop increment moves on
									// to column 3. A colSpan of 1 changes nothing.
									if (cell.colSpan() > 0) {
										colNr += cell.colSpan()-1;
										tvLP.span = cell.colSpan();
									}
									
									tv[cellNr].setLayoutParams(tvLP);

									// The pixel width includes padding on both sides. A cell width
									// of 0 still yields padding*2, but that width is only applied
									// when the cell width is positive.
									int width = tAdjSize(context, cell.width()) + padding*2;
									// In a single-column table, a cell wider than the limit is
									// capped with setMaxWidth so its text wraps. The fixed width
									// and minimum height are then not applied.
									if (nrOfCols == 1 && width > maxWidth) {
										tv[cellNr].setMaxWidth(maxWidth);
									} else {
										if (cell.width() > 0)
											tv[cellNr].setWidth(width);
										if (cell.height() > 0)
											tv[cellNr].setMinHeight(tAdjSize(context, cell.height()) + padding*2);
									}
									
									// 0 = center, 1 = top, 2 = bottom
									switch (cell.valign()) {
										case 0:
											tv[cellNr].setGravity(Gravity.CENTER_VERTICAL);
											break;
										case 1:
											tv[cellNr].setGravity(Gravity.TOP);
											break;
										case 2:
											tv[cellNr].setGravity(Gravity.BOTTOM);
											break;
									}
									
									tv[cellNr].setBackgroundColor(cell.color());
									tv[cellNr].setPadding(padding, padding, padding, padding);
									
									cellNr++;
								}
							}
						}
						
						// The drawing cache must be on for getDrawingCache to return the laid-out
						// table; it is switched off again once the bitmap is taken.
						tl.setDrawingCacheEnabled(true);
						
						// Render the table to a bitmap, retrying with smaller text sizes on failure
						try {
							// Measuring with UNSPECIFIED lets the table take its natural size,
							// which may exceed the limit; oversized tables are shrunk later.
							tl.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
									MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
							tl.layout(0, 0, tl.getMeasuredWidth(), tl.getMeasuredHeight());
							image = Bitmap.createBitmap(tl.getDrawingCache());
						} catch (Exception e1) {
							try {
								// The per-cell AbsoluteSizeSpans are removed first, since they
								// would override setTextSize. Each later attempt lowers the size
								// by 2 more. If all four attempts fail, image stays null.
								for (int i = 0 ; i < tv.length ; i++) {
									AbsoluteSizeSpan[] spans =
											ctext[i].getSpans(0, ctext[i].length(), AbsoluteSizeSpan.class);
									for (int j = 0 ; j < spans.length ; j++) {
										ctext[i].removeSpan(spans[j]);
									}
									tv[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, VDisplay.textSizeSmall()-2);
									tv[i].setText(ctext[i]);
								}
								tl.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
										MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
								tl.layout(0, 0, tl.getMeasuredWidth(), tl.getMeasuredHeight());
								image = Bitmap.createBitmap(tl.getDrawingCache());
							} catch (Exception e2) {
								try {
									for (int i = 0 ; i < tv.length ; i++) {
										tv[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, VDisplay.textSizeSmall()-4);
									}
									tl.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
											MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
									tl.layout(0, 0, tl.getMeasuredWidth(), tl.getMeasuredHeight());
									image = Bitmap.createBitmap(tl.getDrawingCache());
								} catch (Exception e3) {
									try {
										for (int i = 0 ; i < tv.length ; i++) {
											tv[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, VDisplay.textSizeSmall()-6);
										}
										tl.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
												MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
										tl.layout(0, 0, tl.getMeasuredWidth(), tl.getMeasuredHeight());
										image = Bitmap.createBitmap(tl.getDrawingCache());
									} catch (Exception e4) {}
								}
							}
						}
						
						tl.setDrawingCacheEnabled(false);
					}
					
					if (image == null) {
						// A table that could not be drawn, or had no cells, is shown as a
						// placeholder bitmap of the limit width and 50 high.
						image = VCache.createDummyBitmap(maxWidth, 50, "- - -");
					}
				} else if (slice instanceof VSpan.ImageSlice) {
					VSpan.ImageSlice s = (VSpan.ImageSlice)slice;
					image = VCache.getCachedImage(s.imgCacheName());
					
					int imgWidth = image.getWidth();
					int imgHeight = image.getHeight();
					
					float density = context.getResources().getDisplayMetrics().density;
					
					// The target size is the bitmap's pixel size times density, replaced by the
					// slice's own size only when both of its dimensions are positive. Example:
					// 200x100 at density 2 gives 400x200. With a limit of 300, the scale is 0.75,
					// giving 300x150.
					int width = (int)(imgWidth*density);
					int height = (int)(imgHeight*density);
					
					if (s.imgWidth() > 0 && s.imgHeight() > 0) {
						width = (int)(s.imgWidth()*density);
						height = (int)(s.imgHeight()*density);
					}
					
					if (maxWidth > 0 && width > maxWidth) {
						float scale = maxWidth / ((float)width);
						width = (int)(width*scale);
						height = (int)(height*scale);
					}
					
					// Scaling happens only when the size changes. If scaling fails, the source is
					// recycled and a placeholder of the target size is used.
					if (width != imgWidth || height != imgHeight) {
						try {
							image = Bitmap.createScaledBitmap(image, width, height, true);
						} catch (Exception | OutOfMemoryError e) {
							image.recycle();
							image = VCache.createDummyBitmap(width, height, "OUT OF MEMORY!");
						}
					}
				}
				
				// Tables wider than the limit are shrunk, keeping the aspect ratio. Example:
				// 1200x400 with a limit of 600 becomes 600x200.
				if (slice instanceof VSpan.TableSlice && maxWidth > 0 && image.getWidth() > maxWidth) {
					float scale = maxWidth / ((float)image.getWidth());
					try {
						image = Bitmap.createScaledBitmap(image, maxWidth, (int)(image.getHeight()*scale), true);
					} catch (Exception | OutOfMemoryError e) {
						image = VCache.createDummyBitmap(maxWidth, (int)(image.getHeight()*scale), "OUT OF MEMORY!");
					}
				}
				
				if (slice instanceof VSpan.ImageSlice || slice instanceof VSpan.TableSlice) {
					// totalImgWidth sums the widths of consecutive images and tables. When the sum
					// passes the limit, a separator is inserted before this one, and start and end
					// shift past it. Text slices with content reset the sum.
					totalImgWidth += image.getWidth();
					
					if (totalImgWidth > maxWidth) {
						ret.append(nl);
						start++;
						end++;
						totalImgWidth = 0;
					}
					
					// The space is the character the ImageSpan draws over; end grows to cover it.
					ret.append(" ");
					end++;
					
					ret.append(nl);
					
					// ALIGN_BOTTOM aligns the image with the bottom of the line.
					ret.setSpan(new ImageSpan(context, image, ImageSpan.ALIGN_BOTTOM), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					// Tapping to zoom applies only to image slices, not tables, and only when the
					// global flag is on. The dialog opens only if the context is a
					// FragmentActivity.
					if (Utils.zoomableImages && slice instanceof VSpan.ImageSlice) {
						ret.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View v) {
								if (context instanceof FragmentActivity) {
									FragmentActivity activity = (FragmentActivity)context;
									FragmentManager fm = activity.getSupportFragmentManager();
									ShowImageFragment d = new ShowImageFragment();
									d.setArguments(((VSpan.ImageSlice)slice).imgCacheName());
									d.show(fm.beginTransaction(), "dialog");
								}
							}
						}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// The separator belongs to this slice, so the next slice starts after it.
					end += nl.length();
				} else if (slice instanceof VSpan.TextSlice) {
					StringBuilder auxStr = new StringBuilder("");
					
					VSpan.TextSlice s = (VSpan.TextSlice)slice;
					VFont f1 = null;
					VFont f2 = null;
					
					// A negative index means a default VFont. The two fonts come from tables 0 and
					// 1, and either one can switch on a style.
					if (s.fontIx1() > -1)
						f1 = Vce.STATIC_IN_MEMORY.font(0, s.fontIx1());
					else
						f1 = new VFont();
					
					if (s.fontIx2() > -1)
						f2 = Vce.STATIC_IN_MEMORY.font(1, s.fontIx2());
					else
						f2 = new VFont();
					
					// number lasts across slices within one call. A slice marked as first restarts
					// at 1. Example: three numbered slices, the first marked first, get "1. ", "2.
					// " and "3. ".
					if (s.numberedFirst())
						number = 0;
					
					if (s.numbered()) {
						number++;
						auxStr.append(number);
						auxStr.append(". ");
					}
					
					// Bulleted slices get a leading space, and BulletSpan draws the bullet itself.
					if (s.bullets())
						auxStr.append(" ");
					
					ret.append(auxStr);
					ret.append(slice.text());
					end += auxStr.length();
					
					// An empty slice without a prefix gets no spans and does not reset
					// totalImgWidth.
					if (start < end) {
						// Several LeadingMarginSpans on the same text add their margins together.
						if (s.alignIndent30()) {
							ret.setSpan(new LeadingMarginSpan.Standard(30), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						if (f1.indent() > 0) {
							ret.setSpan(new LeadingMarginSpan.Standard(f1.indent()), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						if (f2.indent() > 0) {
							ret.setSpan(new LeadingMarginSpan.Standard(f2.indent()), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						if (s.bullets()) {
							ret.setSpan(new BulletSpan(), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						if (s.bold() || f1.bold() || f2.bold()) {
							ret.setSpan(new StyleSpan(Typeface.BOLD), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						if (f1.italic() || f2.italic()) {
							ret.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						if (s.underline() || f1.underline() || f2.underline()) {
							ret.setSpan(new UnderlineSpan(), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						// Superscript wins when both superscript and subscript are set.
						if (f1.superscript() || f2.superscript()) {
							ret.setSpan(new SuperscriptSpan(), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (f1.subscript() || f2.subscript()) {
							ret.setSpan(new SubscriptSpan(), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						// Centering from the slice wins over the font settings. Right maps to
						// ALIGN_OPPOSITE, and justify maps to ALIGN_NORMAL.
						if (s.alignCenter()) {
							ret.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (f1.alignRight() || f2.alignRight()) {
							ret.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (f1.alignJustify() || f2.alignJustify()) {
							ret.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						// Exactly one size span is always set, in dip, with priority small, then
						// large, then medium.
						if (f1.sizeSmall() || f2.sizeSmall()) {
							ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeSmall(), true), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (s.fontLarge() || f1.sizeLarge() || f2.sizeLarge()) {
							ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeLarge(), true), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						// Only the first font's name is checked for Courier.
						if (s.monospaced() || f1.fontName().contains("Courier")) {
							ret.setSpan(new TypefaceSpan("monospace"), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						// The link opens through ACTION_VIEW using the context that was captured
						// when the span was built.
						if (slice.url() != null) {
							ret.setSpan(new ClickableSpan() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(slice.url().toString()));
									context.startActivity(i);
								}
							}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						totalImgWidth = 0;
					}
				}
				
				// By this point end includes the trailing separator, so the alignment covers the
				// image's whole paragraph.
				if (slice instanceof VSpan.ImageSlice) {
					VSpan.ImageSlice s = (VSpan.ImageSlice)slice;
					
					if (s.alignCenter()) {
						ret.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (s.alignRight()) {
						ret.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				
				// The next slice starts where this one ended, including any separator counted into
				// end.
				start = end;
			}
		}
		
		return ret;
	}
	
	/**
	 * v is set in the background step and read in onPostExecute. width and height go to span as
	 * its size limits. dontCallSuper is passed to the listener unchanged.
	 */
	private static class LoadAsync extends AsyncTask<View, Void, Spanned> {
		private View v;
		private VSpan vspan;
		private VSpanLoadAsyncListener listener;
		private int width;
		private int height;
		private boolean dontCallSuper;
		
		LoadAsync(VSpan vspan, VSpanLoadAsyncListener listener, int width, int height, boolean dontCallSuper) {
			this.vspan = vspan;
			this.listener = listener;
			this.width = width;
			this.height = height;
			this.dontCallSuper = dontCallSuper;
		}
		
		@Override
        protected Spanned doInBackground(View... params) {
			v = params[0];
			return v != null && vspan != null ? VSpanned.span(vspan, v, width, height) : null;
        }
        
        @Override
        protected void onPostExecute(Spanned text) {
        	super.onPostExecute(text);
        	if (v != null && text != null) {
        		if (listener == null) {
		        	TextView tv = (TextView)v;
		        	SpannableStringBuilder ctext = new SpannableStringBuilder(text);
					try {
						tv.append(ctext);
					} catch (Exception e) {
						ctext.clearSpans();
						tv.append(ctext);
					}
					tv.invalidate();
        		} else {
        			listener.onVSpanLoaded(v, text, dontCallSuper);
        		}
        	}
    	}
	}
	
	/**
	 * The listener receives the result, with dontCallSuper false and the width limit derived from
	 * the screen and view.
	 */
	public static void loadAsync(VSpan span, VSpanLoadAsyncListener listener, View v) {
		new LoadAsync(span, listener, 0, 0, false).execute(v);
	}
	
	/**
	 * Appends straight into the TextView, with images and tables capped by the given width.
	 */
	public static void loadAsync(VSpan span, View v, int width, int height) {
		new LoadAsync(span, null, width, height, false).execute(v);
	}
	
	public static void loadAsync(VSpan span, View v) {
		new LoadAsync(span, null, 0, 0, false).execute(v);
	}
	
	/**
	 * All options are exposed; any width or height of 0 falls back to the default limit.
	 */
	public static void loadAsync(VSpan span, VSpanLoadAsyncListener listener, View v, int width, int height, boolean dontCallSuper) {
		new LoadAsync(span, listener, width, height, dontCallSuper).execute(v);
	}
}
