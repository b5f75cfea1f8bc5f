package com.selmevel.android.vcelibrary;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Single choice, selectable areas on image, 'hotspot' type of question.
 */
public final class VQuestion3 extends VQuestion implements Serializable {
	private static final long serialVersionUID = -8739321687171410282L;

	private final String mBackgroundImageName; 
	private final ShootArea mShootArea;
    protected int mUserAnswerX;
    protected int mUserAnswerY;

	VQuestion3(Vce v, VBytes bytes, int questionNr) {
		super(v, bytes, questionNr);
        mQuestionType = 3;
        // skip over second Visual tag
        bytes.skip(bytes.readLen());

        // Body - correct answer area
        mShootArea = new ShootArea(bytes);
        
        // question exhibits
        mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);

        readDescAndExp(v, bytes);

        // skip over Visual tag and pixel size
        bytes.skip(2);
        
        // Visual - background WINF image
		int len = bytes.readLen();
		 
		mBackgroundImageName = VCache.saveCachedEncodedImage(bytes, len);
	}

    /**
     * @return Shoot area: a shot targeted on any point inside it gets this answer correct.
     */
    public final ShootArea shootArea() {
        return mShootArea;
    }

    /**
     * @return File name of the image, file stored in a private internal cache.
     */
    public final String backgroundImageName() {
    	return mBackgroundImageName;
    }

    /**
     * @return Image (decoded from VCE | VCJ file) representing this question background
     */
    public final Bitmap background() {
    	return VCache.getCachedImage(mBackgroundImageName);
    }

    /**
     * @return User answer pixel (X) on "hotspot" area. It is in source bitmap coordinate system.
     */
    public final int getUserAnswerX() {
    	return mUserAnswerX;
    }

    /**
     * @return User answer pixel (Y) on "hotspot" area. It is in source bitmap coordinate system.
     */
    public final int getUserAnswerY() {
    	return mUserAnswerY;
    }

    /**
     * @return true if answer is correct (i.e. in desired range)
     */
    @Override
    public final boolean isAnswerCorrect() {
    	 // The area is half-open: X1 and Y1 are inclusive, X2 and Y2 are exclusive. Example: X1 =
    	 // 10, X2 = 20 accepts x = 10 but not x = 20.
    	 return (mUserAnswerX >= mShootArea.mX1 && mUserAnswerX < mShootArea.mX2
    			 && mUserAnswerY >= mShootArea.mY1 && mUserAnswerY < mShootArea.mY2);
    }

    /**
     * Set answer coordinates. This sets Answered state.
     * @param x X pixel of user answer
     * @param y Y pixel of user answer
     */
    public final void setUserAnswer(int x, int y) {
        mUserAnswerX = x;
        mUserAnswerY = y;

        // IMPORTANT
        mIsAnswered = (mUserAnswerX != 0 || mUserAnswerY != 0);	
    }
    
    @Override
    void saveState(ObjectOutputStream out) throws IOException {
    	// save common state
    	super.saveState(out);
    	
    	// store user answers
		out.writeInt(mUserAnswerX);
		// X is written before Y, and restoreState must read them in the same order.
		out.writeInt(mUserAnswerY);
    }
    
    @Override
    void restoreState(ObjectInputStream in) throws IOException {
       	// call common restore
    	super.restoreState(in);
    	   	
    	// restore user answer    	
   		mUserAnswerX = in.readInt();
   		// mIsAnswered is not recomputed here; the common restore handles the shared state.
   		mUserAnswerY = in.readInt();
    }

    /**
     * Shoot hotspot area, or question which requires user to select a pixel on an image as an answer.
     */
    public final class ShootArea implements Serializable {
		private static final long serialVersionUID = 4708500946900969796L;

        private final int mX1, mY1, mX2, mY2;   // correct answer area

        private ShootArea(VBytes bytes) {
            VBlock block = new VBlock(bytes);
            // The block holds four ints in order: X1, Y1, X2, Y2.
            mX1 = block.readInt();
            mY1 = block.readInt();
            mX2 = block.readInt();
            mY2 = block.readInt();

            block.close();
        }
        /**
         *
         * @return X1 (left top X)
         */
        public final int x1() {
            return mX1;
        }
        /**
         *
         * @return Y1 (left top Y)
         */
        public final int y1() {
            return mY1;
        }
        /**
         *
         * @return X2 (right bottom X)
         */
        public final int x2() {
            return mX2;
        }
        /**
         *
         * @return Y2 (right bottom Y)
         */
        public final int y2() {
            return mY2;
        }
    }
}
