/*
 * Parses one set of questions, which may be a testlet, from the shared byte stream and exposes it
 * read-only. The constructor reads fields in a fixed order: the testlet flag and the time limit
 * come first. Only testlets then carry a title, exhibits, a description span and tabs, and every
 * set ends with its questions. Tabs and TabItems are filled the same way, a count followed by that
 * many entries. Each nested constructor must read exactly its own bytes, or the next reader starts
 * at the wrong place.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;

public final class VSetLet implements Serializable {
	private static final long serialVersionUID = 3896891998646657575L;

	private int mSlNr;
	private final boolean mIsLet;
	private final int mSlTimeLimit;
	private String mSlTitle;
	private VExhibits mExhibits;
	private VSpan mSlSpan;
	private Tabs mTabs;
	final VQuestions mQuestions;

	VSetLet(Vce vce, VBytes bytes) {
		mIsLet = bytes.readBoolean();
		mSlTimeLimit = bytes.readInt();

		// Plain sets leave title, exhibits, description and tabs null, so title(), exhibits(),
		// description() and tabs() return null for them.
		if (mIsLet) {
			mSlTitle = bytes.readString();

			int nrOfExhibits = bytes.readInt();
			mExhibits = new VExhibits(bytes, nrOfExhibits, true);

			mSlSpan = new VSpan(bytes, true);
			
			mTabs = new Tabs(vce, bytes);
		}

		mQuestions = new VQuestions(vce, bytes);
	}

	public final int nr() {
		return mSlNr;
	}

	public final boolean isTestlet() {
		return mIsLet;
	}
	
	public final int timeLimit() {
		return mSlTimeLimit;
	}
	
	/**
	 * An inner rather than static class, so each item holds a reference to its enclosing VSetLet,
	 * and serializing an item serializes that set too.
	 */
	public final class TabItem implements Serializable {
		private static final long serialVersionUID = 1797649146003957065L;

		private final String mTabItemTitle;
		private final VSpan mTabItemSpan;
		
		private TabItem(Vce vce, VBytes bytes) {
			mTabItemTitle = bytes.readString();
			// skip an unused value
			bytes.readInt();
			mTabItemSpan = new VSpan(bytes, true);
		}
		
		public final String title() {
			return mTabItemTitle;
		}
		
		public final VSpan text() {
			return mTabItemSpan;
		}
	}
	
	public final class TabItems extends ArrayList<TabItem> implements Serializable {
		private static final long serialVersionUID = 8894621469856753338L;

		private TabItems(Vce vce, VBytes bytes) {
			super(0);
			int size = bytes.readInt();
			for (int i = 0; i < size; i++) {
				TabItem tabItem = new TabItem(vce, bytes);
				super.add(tabItem);
			}
		}
	}
	
	public final class Tab implements Serializable {
		private static final long serialVersionUID = -922510538104450817L;

		private final String mTabTitle;
		private VSpan mTabSpan;
		private final TabItems mTabItems;
		
		private Tab(Vce vce, VBytes bytes) {
			mTabTitle = bytes.readString();
			mTabItems = new TabItems(vce, bytes);
			// A tab carries either a list of items or its own text span. The span is present in
			// the stream only when the item count is zero, so text() is null for tabs that have
			// items.
			if (mTabItems.size() == 0) {
				mTabSpan = new VSpan(bytes, true);
			}
		}
		
		public final String title() {
			return mTabTitle;
		}
		
		public final VSpan text() {
			return mTabSpan;
		}
		
		public final int nrOfItems() {
			return mTabItems.size();
		}
		
		public final TabItems tabItems() {
			return mTabItems;
		}
		
		public final TabItem tabItem(int ix) {
			return mTabItems.get(ix);
		}
	}
	
	public final class Tabs extends ArrayList<Tab> implements Serializable {
		private static final long serialVersionUID = -1835077541884484845L;

		private Tabs(Vce vce, VBytes bytes) {
			super(0);

			int size = bytes.readInt();
			for (int i = 0; i < size; i++) {
				Tab tab = new Tab(vce, bytes);
				super.add(tab);
			}
		}
	}
	
	public final String title() {
		return mSlTitle;
	}

	public final VExhibits exhibits() {
		return mExhibits;
	}

	public final VExhibit exhibit(int ix) {
		return mExhibits.get(ix);
	}

	public final Tabs tabs() {
		return mTabs;
	}
	
	public final Tab tab(int i) {
		return mTabs.get(i);
	}
	
	public final VSpan description() {
		return mSlSpan;
	}

	public final VQuestions questions() {
		return mQuestions;
	}

	public final VQuestion question(int index) {
		return mQuestions.get(index);
	}

	/**
	 * Returns true for a set with no questions, since the loop then never runs.
	 */
	public final boolean allQuestionsAnswered() {
		for (VQuestion question : mQuestions) {
			if (!question.isAnswered())
				return false;
		}
		return true;
	}

	public final int nrOfQuestions() {
		return mQuestions.size();
	}

	/**
	 * Adds this set's counts into the caller's array, indexed by each question's section number.
	 * The array must therefore cover every section number, and totals from several sets accumulate
	 * in it.
	 */
	final void nrOfQuestionsPerSection(int[] nrOfQuestionsPerSection) {
		for (VQuestion question : mQuestions)
			nrOfQuestionsPerSection[question.sectionNr()]++;
	}

}
