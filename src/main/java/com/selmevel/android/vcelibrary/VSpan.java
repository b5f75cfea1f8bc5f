/*
 * Decodes a rich-text span from a VBlock into a serializable list of slices that views can render.
 * read() takes a slice count and then switches on each kind byte to the TextSlice, ImageSlice or
 * TableSlice constructor. Each constructor takes its fields from the shared block in the fixed
 * order of the format. A table's cells may hold further spans, which are read recursively from
 * that same block position. Image bytes go to VCache while parsing, so a slice keeps only the
 * cache name. The class adds no slices after construction.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rich text: an ordered list of text, image and table slices.
 * All values are read from a block (already block-decoded):
 *   span  = readInt count, then count x slice
 *   slice = readByte kind: 0 text, 1 image, 2 table
 *   text  = readString text, readInt fontIx1, readInt fontIx2 (-1 = none), readBoolean x 9
 *           (bold, underline, fontLarge, monospaced, alignCenter, alignIndent30, bullets,
 *           numbered, numberedFirst), readString url ("" = none)
 *   image = readInt width, readInt height (0 = natural), readBoolean alignCenter, alignRight,
 *           readInt len, len image bytes (saved to the exam's cache)
 *   table = readInt rows, cols, padding, borderWidth, borderColor (ARGB), readInt n, n x cell
 *   cell  = readInt width, height, colSpan, readByte valign (0 centre, 1 top, 2 bottom),
 *           readInt color (ARGB), readBoolean left, top, right, bottom border,
 *           readBoolean hasSpan, then a span if it has one
 * A top-level span is such a span inside its own block.
 */
public final class VSpan implements Serializable {
	private static final long serialVersionUID = 5829364620417391204L;
	/**
	 * Filled only by read() during construction; slices() hands out this same list, not a copy.
	 */
	private final ArrayList<Slice> mSlices = new ArrayList<Slice>(0);

	public VSpan() {
	}

	// Reads one span at the block's position; the block stays open.
	VSpan(VBlock array) {
		// The caller keeps reading from this block after the span (a TCell is followed by the next
		// cell), so it must not be closed here.
		read(array);
	}

	// Reads one span wrapped in its own block.
	VSpan(VBytes bytes, boolean doXor) {
		// This span owns the whole block, so the block is opened here and closed once the slices
		// are read.
		VBlock array = new VBlock(bytes, doXor);
		read(array);
		array.close();
	}

	private void read(VBlock array) {
		// If n is zero or less, the span stays empty. Each constructor moves the block past
		// exactly its own fields, so the next readByte is always the next slice's kind.
		int n = array.readInt();
		for (int i = 0; i < n; ++i) {
			switch (array.readByte()) {
			case 0:
				mSlices.add(new TextSlice(array));
				break;
			case 1:
				mSlices.add(new ImageSlice(array));
				break;
			case 2:
				mSlices.add(new TableSlice(array));
				break;
			// Returning keeps the slices read so far, and the rest of the count n is not read.
			default:
				// Unknown slice kind: the rest of the block is not understood.
				return;
			}
		}
	}

	public final List<Slice> slices() {
		return mSlices;
	}

	public static abstract class Slice implements Serializable {
		private static final long serialVersionUID = -3390472781920135542L;

		/**
		 * Image and table slices report empty text and no link; TextSlice overrides both.
		 */
		public String text() {
			return "";
		}

		public String url() {
			return null;
		}
	}

	public static final class TextSlice extends Slice {
		private static final long serialVersionUID = 7163852036745120081L;
		private final String mText;
		private final int mFontIx1;
		private final int mFontIx2;
		private final boolean mBold;
		private final boolean mUnderline;
		private final boolean mFontLarge;
		private final boolean mMonospaced;
		private final boolean mAlignCenter;
		private final boolean mAlignIndent30;
		private final boolean mBullets;
		private final boolean mNumbered;
		private final boolean mNumberedFirst;
		private final String mUrl;

		/**
		 * The format has no field tags, so these reads must keep this exact order: moving one
		 * shifts every later value, including the slices after this one.
		 */
		TextSlice(VBlock array) {
			mText = array.readString();
			mFontIx1 = array.readInt();
			mFontIx2 = array.readInt();
			mBold = array.readBoolean();
			mUnderline = array.readBoolean();
			mFontLarge = array.readBoolean();
			mMonospaced = array.readBoolean();
			mAlignCenter = array.readBoolean();
			mAlignIndent30 = array.readBoolean();
			mBullets = array.readBoolean();
			mNumbered = array.readBoolean();
			mNumberedFirst = array.readBoolean();
			String url = array.readString();
			// An empty url becomes null, so callers test url() against null for every slice kind,
			// the same as the Slice default.
			mUrl = url.isEmpty() ? null : url;
		}

		@Override
		public final String text() {
			return mText;
		}

		@Override
		public final String url() {
			return mUrl;
		}

		public final int fontIx1() {
			return mFontIx1;
		}

		public final int fontIx2() {
			return mFontIx2;
		}

		public final boolean bold() {
			return mBold;
		}

		public final boolean underline() {
			return mUnderline;
		}

		public final boolean fontLarge() {
			return mFontLarge;
		}

		public final boolean monospaced() {
			return mMonospaced;
		}

		public final boolean alignCenter() {
			return mAlignCenter;
		}

		public final boolean alignIndent30() {
			return mAlignIndent30;
		}

		public final boolean bullets() {
			return mBullets;
		}

		public final boolean numbered() {
			return mNumbered;
		}

		public final boolean numberedFirst() {
			return mNumberedFirst;
		}
	}

	public static final class ImageSlice extends Slice {
		private static final long serialVersionUID = -1675240917325830716L;
		private final int mImgWidth;
		private final int mImgHeight;
		private final boolean mAlignCenter;
		private final boolean mAlignRight;
		private final String mImgCacheName;

		ImageSlice(VBlock array) {
			mImgWidth = array.readInt();
			mImgHeight = array.readInt();
			mAlignCenter = array.readBoolean();
			mAlignRight = array.readBoolean();
			// len counts the raw image bytes that follow; they are taken here so the block moves
			// on to the next slice.
			int len = array.readInt();
			String name = VCache.saveCachedImage(array.readByteArray(len));
			// A null cache name becomes an empty string, so imgCacheName() never returns null.
			mImgCacheName = (name != null) ? name : "";
		}

		public final String imgCacheName() {
			return mImgCacheName;
		}

		public final int imgWidth() {
			return mImgWidth;
		}

		public final int imgHeight() {
			return mImgHeight;
		}

		public final boolean alignCenter() {
			return mAlignCenter;
		}

		public final boolean alignRight() {
			return mAlignRight;
		}
	}

	public static final class TableSlice extends Slice {
		private static final long serialVersionUID = 2286120675384923035L;
		private final int mNrOfRows;
		private final int mNrOfCols;
		private final int mPadding;
		private final int mBorderWidth;
		private final int mBorderColor;
		private final ArrayList<TCell> mCells;

		TableSlice(VBlock array) {
			mNrOfRows = array.readInt();
			mNrOfCols = array.readInt();
			mPadding = array.readInt();
			mBorderWidth = array.readInt();
			mBorderColor = array.readInt();
			int n = array.readInt();
			// Math.max keeps the capacity non-negative: a negative n would make the ArrayList
			// constructor throw, while the loop below simply runs zero times.
			mCells = new ArrayList<TCell>(Math.max(n, 0));
			for (int i = 0; i < n; ++i) {
				mCells.add(new TCell(array));
			}
		}

		public final int nrOfRows() {
			return mNrOfRows;
		}

		public final int nrOfCols() {
			return mNrOfCols;
		}

		public final int padding() {
			return mPadding;
		}

		public final int borderWidth() {
			return mBorderWidth;
		}

		public final int borderColor() {
			return mBorderColor;
		}

		public final List<TCell> cells() {
			return mCells;
		}

		public static final class TCell implements Serializable {
			private static final long serialVersionUID = -6410339912845672307L;
			private final int mWidth;
			private final int mHeight;
			private final int mColSpan;
			private final int mValign;
			private final int mColor;
			private final boolean mBorderLeft;
			private final boolean mBorderTop;
			private final boolean mBorderRight;
			private final boolean mBorderBottom;
			private final VSpan mSpan;

			TCell(VBlock array) {
				mWidth = array.readInt();
				mHeight = array.readInt();
				mColSpan = array.readInt();
				// The byte read is widened to int for valign().
				mValign = array.readByte();
				mColor = array.readInt();
				mBorderLeft = array.readBoolean();
				mBorderTop = array.readBoolean();
				mBorderRight = array.readBoolean();
				mBorderBottom = array.readBoolean();
				// A nested span is read inline from the same block through the non-closing
				// constructor, before the next cell; without the flag span() returns null.
				mSpan = array.readBoolean() ? new VSpan(array) : null;
			}

			public final VSpan span() {
				return mSpan;
			}

			public final int width() {
				return mWidth;
			}

			public final int height() {
				return mHeight;
			}

			public final int colSpan() {
				return mColSpan;
			}

			public final int valign() {
				return mValign;
			}

			public final int color() {
				return mColor;
			}

			public final boolean borderLeft() {
				return mBorderLeft;
			}

			public final boolean borderTop() {
				return mBorderTop;
			}

			public final boolean borderRight() {
				return mBorderRight;
			}

			public final boolean borderBottom() {
				return mBorderBottom;
			}
		}
	}
}
