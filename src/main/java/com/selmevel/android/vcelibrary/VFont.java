/*
 * Parses one font style record from a VBlock into its style name, font name, indent, options and
 * alignment, weight, slant, underline, size and shift flags; the accessors only return these
 * fields, and the no-argument constructor leaves the names empty and every flag false.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;

public final class VFont implements Serializable {
	private static final long serialVersionUID = -3918000999517209091L;
	String mFontStyleName = "";
	String mFontName = "";
	int mIndent;
	boolean mAlignRight;
	boolean mAlignJustify;
	int mOptions;
	boolean mBold;
	boolean mItalic;
	boolean mUnderline;
	boolean mSizeLarge;
	boolean mSizeSmall;
	boolean mSuperscript;
	boolean mSubscript;

	public VFont() {
		super();
	}

	/**
	 * Parses a property list in which each entry starts with a byte passed to readField, and a
	 * zero byte or the end of the data ends the list. FontName opens a nested list, and when that
	 * list ends nextbyte is 0, so the outer loop stops too. FontName is therefore read as the last
	 * entry.
	 */
	VFont(VBlock array) {		
		// Fixed runs of header bytes around the style name are skipped unread.
		array.skip(15);
		mFontStyleName = array.readField();
		array.skip(10);
		int nextbyte = array.readByte();
		while (nextbyte > 0) {
			String field = array.readField(nextbyte);
			if (field.equals("LeftIndent")) {
				// The value takes len - 1 bytes: 2 gives a one-byte indent, 3 a two-byte indent,
				// and any other length is skipped, leaving mIndent at 0.
				int len = array.readByte();
				if (len == 2) {
					mIndent = array.readByte();
				} else if (len == 3) {
					mIndent = array.read2Bytes();
				} else {
					array.skip(len - 1);
				}
				nextbyte = array.readByte();
			} else if (field.equals("Alignment")) {
				// Only the names rvaRight and rvaJustify set a flag; any other alignment name
				// leaves both flags false.
				array.skip(1);
				field = array.readField();
				if (field.equals("rvaRight")) {
					mAlignRight = true;
				} else if (field.equals("rvaJustify")) {
					mAlignJustify = true;
				}
				nextbyte = array.readByte();
			} else if (field.equals("Options")) {
				mOptions = array.read2Bytes();
				nextbyte = array.readByte();
			} else if (field.equals("FontName")) {
				array.skip(1);
				mFontName = array.readField();
				int aux;
				nextbyte = array.readByte();
				// Sub-properties are read until a zero byte, and that zero stays in nextbyte, so
				// the outer loop stops as well.
				while (nextbyte > 0) {
					field = array.readField(nextbyte);
					if (field.equals("Style")) {
						array.skip(1);
						nextbyte = array.readByte();
						// Style holds its own zero-terminated list of flag names; after it ends,
						// the readByte that follows the branch chain fetches the next
						// sub-property.
						while (nextbyte > 0) {
							field = array.readField(nextbyte);
							if (field.equals("fsBold")) {
								mBold = true;
							} else if (field.equals("fsItalic")) {
								mItalic = true;
							} else if (field.equals("fsUnderline")) {
								mUnderline = true;
							}
							nextbyte = array.readByte();
						}
					} else if (field.equals("Size")) {
						array.skip(1);
						// Size is compared with 10: 12 sets only mSizeLarge, 8 only mSizeSmall,
						// and 10 sets neither.
						aux = array.readByte();
						mSizeLarge = aux > 10;
						mSizeSmall = aux < 10;
					} else if (field.equals("VShift")) {
						array.skip(1);
						// Values below 128 set mSuperscript, values above 128 set mSubscript, and
						// exactly 128 sets neither.
						aux = array.readByte();
						mSuperscript = aux < 128;
						mSubscript = aux > 128;
					} else if (field.equals("Unicode")) {
						// Unicode and Jump skip one byte and read no field, unlike Color,
						// BackColor and the default branch, which also read and discard a field.
						array.skip(1);
					} else if (field.equals("Jump")) {
						array.skip(1);
					} else if (field.equals("Color")) {
						array.skip(1);
						array.readField();
					} else if (field.equals("BackColor")) {
						array.skip(1);
						array.readField();
					} else {
						array.skip(1);
						array.readField();
					}
					nextbyte = array.readByte();
				}
			} else {
				// any other property is passed over as in the FontName list
				array.skip(1);
				array.readField();
				nextbyte = array.readByte();
			}
		}
	}
	
	public final String fontStyleName() {
		return mFontStyleName;
	}
	
	public final boolean bold() {
		return mBold;
	}
	
	public final boolean italic() {
		return mItalic;
	}

	public final boolean underline() {
		return mUnderline;
	}
	
	public final boolean alignRight() {
		return mAlignRight;
	}
	
	public final boolean alignJustify() {
		return mAlignJustify;
	}

	public final String fontName() {
		return mFontName;
	}

	public final int indent() {
		return mIndent;
	}
	
	public final boolean superscript() {
		return mSuperscript;
	}
	
	public final boolean subscript() {
		return mSubscript;
	}
	
	public final boolean sizeLarge() {
		return mSizeLarge;
	}
	
	public final boolean sizeSmall() {
		return mSizeSmall;
	}
	
	public final int options() {
		return mOptions;
	}
}
