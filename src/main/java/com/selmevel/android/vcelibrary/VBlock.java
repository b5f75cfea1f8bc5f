/*
 * Wraps a parent VBytes as a bounded sub-stream for one length-prefixed block, decoding each byte
 * as it is pulled from the parent. The constructor reads the block length from the parent and
 * copies its revision and XOR state; getbyte then replaces the parent's raw reads, so every
 * inherited VBytes read method returns decoded block bytes.
 */
package com.selmevel.android.vcelibrary;

import com.selmevel.android.common.Utils;

import java.util.ArrayList;

final class VBlock extends VBytes
{
    private final VBytes mParent;
    private long mLength;
    private final boolean mDoXor;
    /**
     * XOR chain state for revisions 31 to 39, seeded from the parent's prevByte and prevXor.
     */
    private int mPrevByte;
    private int mPrevXor;
    /**
     * Bytes pulled through getbyte so far; drives the position-dependent XOR.
     */
    private int mPos;

    /** Representation of a VCE file
     *  showing only Blocks (and subblocks).
     *  It behave like an input stream.
     *  A block has a length information that lets to
     *  recognize its boundaries.
     * @param bytes stream the block is read from.
     */
    VBlock(VBytes bytes)
    {
        this(bytes, true);
    }

    VBlock(VBytes bytes, boolean doXor)
    {
        mParent = bytes;
        mLength = bytes.readLen();
        mReadAhead = new ArrayList<Integer>(0);
        mRev = bytes.mRev;
        mSubRev = bytes.mSubRev;
        rev = mRev * 10 + mSubRev;
        mDoXor = doXor;
        mPosition = 0;
        mPrevByte = bytes.prevByte;
        mPrevXor = bytes.prevXor;

        mPos = 0;
        prevByte = 0;
        prevXor =0;
        prevPos = 0;

        // From revision 40 on, the first block byte is key material, not content, so it is taken
        // out of the length.
        if ( mDoXor && (rev >= 40))
        {
            Utils.v40UseKey1(mParent.readByte());
            mLength--;
        }
    }

    final void close()
    {
        // Skips the unread rest so the parent stands just after this block.
        int left = (int)mLength - mPosition;
        if (left > 0)
            this.skip(left);
    }

    final long length()
    {
        return mLength;
    }

    @Override
    final int getbyte()
    {
        int ret = mParent.readByte();
        if (mDoXor)
        {
            // XOR encoded file
            if (rev >= 40)
            {
                /* XORs with the key stream */
                ret ^= Utils.getxor40(mPos++);
            } else if (rev > 30) {
                /* The XORing is position-dependent. */
                mPrevXor = Utils.getxor(rev, mPrevByte, mPrevXor, ret, mPos++ + 5);
                mPrevByte = ret;
                ret ^= mPrevXor;
            }
            else
            {
                ret ^= ((mPos++) % 256);
            }
        }
        return ret;
    }

    // Skip over parent stream.
    @Override
    final void skip(int nr)
    {
        int readAheadSize = mReadAhead.size();

        // Remove any buffered bytes.
        for(int i = 0; i < readAheadSize && i < nr; i++)
            mReadAhead.remove(0);

        // Pulls bytes through getbyte rather than skipping them, so mPos and the XOR chain advance
        // as if the bytes had been read.
        for(int i = 0; i < nr - readAheadSize; i++)
        {
            getbyte();
        }
        mPosition += nr;
    }

    @Override
    protected final byte[] getArray(int len)
    {
        // An array cannot extend past the end of its block.
        long left = mLength - mPosition;
        // Example: mLength 10, mPosition 8 and len 5 read only 2 bytes.
        if (len < 0)
            len = 0;
        else if (len > left)
            len = (int)Math.max(left, 0);

        byte[] ret = new byte[len];

        for (int i = 0; i<len; i++)
        {
            ret[i] = (byte)this.readByte();
        }
        return ret;
    }
}
