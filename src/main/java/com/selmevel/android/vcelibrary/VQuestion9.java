/*
 * Models a question in which the user taps areas of a background image, and each area is marked as
 * one that should or should not be selected. The constructor reads the areas and the expected
 * flags from two blocks, then the exhibits, description and explanation, and stores the encoded
 * background image in VCache, keeping only its name. Each tap toggles per-area flags in
 * mUserAnswers, and the answer is correct only when every flag equals its expected value.
 */
package com.selmevel.android.vcelibrary;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class VQuestion9 extends VQuestion implements Serializable {
	private static final long serialVersionUID = 5561636012957604159L;
	
    /**
     * A rectangle whose corner x1, y1 counts as inside and whose corner x2, y2 counts as outside,
     * as setUserAnswer tests it.
     */
    public final class HotArea implements Serializable {
		private static final long serialVersionUID = -5798856027411677804L;
		
		private final int mX1, mY1, mX2, mY2;
        private HotArea(VBlock block){
            mX1 = block.readInt();
            mY1 = block.readInt();
            mX2 = block.readInt();
            mY2 = block.readInt();
        }
        public final int x1(){
            return mX1;
        }
        public final int y1(){
            return mY1;
        }
        public final int x2(){
            return mX2;
        }
        public final int y2(){
            return mY2;
        }
    }
    public final class HotAreas extends ArrayList<HotArea> implements Serializable {
		private static final long serialVersionUID = 8223743190947599374L;
		
		private HotAreas(VBytes bytes){
    		super(0);
    		VBlock block = new VBlock(bytes);
    		int n = block.readInt();
    		// The capacity reserved up front is capped by the bytes left in the block, while add
    		// still grows the list to n entries.
    		super.ensureCapacity((int) Math.min(n, block.length() - block.position()));
            for (int i = 0; i < n; ++ i){
                HotArea area = new HotArea(block);
                super.add(area);
            }
            block.close();
    	}
    }
    public final class HotAreaAnswers extends ArrayList<Boolean> implements Serializable {
    	private static final long serialVersionUID = 6715906281009819131L;
    	
    	private HotAreaAnswers(VBytes bytes){
    		super(0);
    		VBlock block = new VBlock(bytes);
    		int n = block.readInt();
    		super.ensureCapacity((int) Math.min(n, block.length() - block.position()));
            for (int i = 0; i < n; ++ i){
                boolean answer = block.readBoolean();
                super.add(answer);
            }
            block.close();
    	}
    }
    
    private final HotAreas mHotAreas;
    private final HotAreaAnswers mHotAreaAnswers;
    private String mBackgroundImageName;
    private boolean[] mUserAnswers;

	VQuestion9(Vce v, VBytes bytes, int nr){
		super(v, bytes, nr);
		mQuestionType = 9;
		mHotAreas = new HotAreas(bytes);
		mHotAreaAnswers = new HotAreaAnswers(bytes);
		mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);
		readDescAndExp(v, bytes);
		// Two bytes before the image length are skipped. Then the image of that length is written
		// to the cache, and the returned name is kept for background.
		bytes.skip(2);
		int len = bytes.readLen();
		mBackgroundImageName = VCache.saveCachedEncodedImage(bytes, len);
		// One flag per expected answer, all false until the user taps.
		mUserAnswers = new boolean[mHotAreaAnswers.size()];
	}
	@Override
	public final boolean isAnswerCorrect(){
		// Compares flag by flag, so selecting one extra area or missing one makes the answer
		// wrong.
		for (int i = 0; i < mHotAreaAnswers.size(); ++i)
			if (mHotAreaAnswers.get(i) != mUserAnswers[i]) return false;
		return true;
	}
	public final void setUserAnswer(int x, int y){
		mIsAnswered = false;
		for (int i = 0; i < mHotAreas.size(); ++i){
			HotArea area = mHotAreas.get(i);
			// Every area that contains the point toggles, so a second tap on the same spot
			// deselects it. With an area from 10,10 to 20,20, the point 10,15 hits and 20,15
			// misses. mIsAnswered ends true when any flag is set.
			if (x >= area.mX1 && x < area.mX2 && y >= area.mY1 && y < area.mY2){
				mUserAnswers[i] = !mUserAnswers[i];
			}
			if (mUserAnswers[i]) mIsAnswered = true;
		}
	}
	public final void removeAllUserAnswers(){
		mIsAnswered = false;
		for (int i = 0; i < mHotAreas.size(); ++i) mUserAnswers[i] = false;
	}
	public final int nrOfHotAreas(){
		return mHotAreas.size();
	}
	public final HotAreas hotAreas(){
		return mHotAreas;
	}
	public final int nrOfHotAreaAnswers(){
		return mHotAreaAnswers.size();
	}
	public final HotAreaAnswers hotAreaAnswers(){
		return mHotAreaAnswers;
	}
	public final Bitmap background(){
		return VCache.getCachedImage(mBackgroundImageName); 
	}
	public final boolean userAnswer(int i){
		return mUserAnswers[i];
	}
	@Override
	void saveState(ObjectOutputStream out) throws IOException {
		super.saveState(out);
		// The array length is written first so that restoreState can size the array from the
		// stream.
		out.writeInt(mUserAnswers.length);
		for (int i = 0; i < mUserAnswers.length; ++i) out.writeBoolean(mUserAnswers[i]);
	}
	@Override
	void restoreState(ObjectInputStream in) throws IOException {
		super.restoreState(in);
		int size = in.readInt();
		mUserAnswers = new boolean[size];
		for (int i = 0; i < size; ++i) mUserAnswers[i] = in.readBoolean();
	}
}
