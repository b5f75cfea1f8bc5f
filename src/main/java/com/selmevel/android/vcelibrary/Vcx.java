/*
 * Reads and holds the licence part of a .vcx file, decided by the two signature bytes the caller
 * already read. For a .vcx it reads one block that is not XORed from the stream at that point. It
 * keeps the licence and the password as null when empty, turns the two dates into Dates and
 * records whether the block was well formed. Any other signature reads nothing and counts as
 * valid.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Licence data of a .vcx file (signature B9 01), read right after the revision bytes.
 * It is one block that is not XORed (from revision 40 on the keys are only read after it):
 *   readString licence, readInt start date, readInt end date, readString password
 * Dates are yyyymmdd, 0 = none; an empty string = none. The part is malformed when its fields
 * do not fill the block exactly, a date is no calendar day or the file ends in it.
 * A plain .vce (signature 85 A8) has no licence part.
 * No decision on dates or licences is taken here.
 */
final class Vcx implements Serializable {
	private static final long serialVersionUID = 3198046275510372968L;
	private final boolean mIsVcx;
	private boolean mIsValid;
	private String mLicense;
	private Date mStartDate;
	private Date mEndDate;
	private String mPassword;

	Vcx(VBytes bytes, int byte0, int byte1) {
		mIsVcx = (byte0 == 0xB9) && (byte1 == 0x01);
		// Valid by default only for non-.vcx input, so a .vcx block with a negative length stays
		// invalid.
		mIsValid = !mIsVcx;
		if (mIsVcx) {
			VBlock array = new VBlock(bytes, false);
			if (array.length() >= 0) {
				mLicense = absentIfEmpty(array.readString());
				int start = array.readInt();
				int end = array.readInt();
				mPassword = absentIfEmpty(array.readString());
				try {
					mStartDate = toDate(start);
					mEndDate = toDate(end);
					// the fields fill the block, and the file goes on after it
					mIsValid = (array.position() == array.length()) && (bytes.inspectByte() >= 0);
				} catch (IllegalArgumentException e) {
					mIsValid = false;
				}
			}
		}
	}

	private static String absentIfEmpty(String s) {
		return s.isEmpty() ? null : s;
	}

	// yyyymmdd to the start of that day; 0 is no date
	private static Date toDate(int yyyymmdd) {
		if (yyyymmdd == 0)
			return null;
		// Negative values throw, so the constructor's catch marks them invalid.
		if (yyyymmdd < 0)
			throw new IllegalArgumentException();
		// Months are zero-based, hence the -1. The calendar is set non-lenient before getTime, so
		// a month of 13 or a day of 32 throws instead of rolling over.
		Calendar c = new GregorianCalendar(yyyymmdd / 10000, yyyymmdd / 100 % 100 - 1, yyyymmdd % 100);
		c.setLenient(false);
		return c.getTime();
	}

	final boolean isValid() {
		return mIsValid;
	}

	final boolean isVcx() {
		return mIsVcx;
	}

	final String license() {
		return mLicense;
	}

	final Date startDate() {
		return mStartDate;
	}

	final Date endDate() {
		return mEndDate;
	}

	final String password() {
		return mPassword;
	}
}
