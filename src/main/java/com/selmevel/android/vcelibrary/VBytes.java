/*
 * Reads a VCE file byte by byte from a buffered stream, with a read-ahead list that lets bytes be
 * inspected without consuming them. The revision taken from bytes 2 and 3 selects how lengths,
 * strings and arrays are XOR-decoded. prevByte, prevXor and prevPos carry the decoding state from
 * one call to the next. VBlock overrides getbyte so the same read methods work on decoded block
 * contents.
 */
package com.selmevel.android.vcelibrary;

import com.selmevel.android.common.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Representation of a VCE file.
 * Provides file reading functionality, including
 * the decoding of the XOR encoding.
 */
class VBytes
{
	private final BufferedInputStream mBis;
    /**
     * Bytes already taken from the stream by inspectByte but not yet consumed; readByte and skip
     * drain it first.
     */
    ArrayList<Integer> mReadAhead;
    byte mRev;
    byte mSubRev;
 	int rev;
 	/**
 	 * Counts consumed and skipped bytes, but not inspected ones.
 	 */
 	int mPosition;

 	int prevByte;
 	int prevXor;
 	int prevPos;

 	VBytes()
 	{
 		mBis = null;
 		mReadAhead = null;
 	}

 	// Reads from the given stream
 	VBytes(BufferedInputStream bis)
 	{
 		mBis = bis;
 		mReadAhead = new ArrayList<Integer>(0);

 		// Set revision first. The revision is stored
 		// in the third and fourth bytes.

 		mRev = (byte)inspectByte(2);
 		mSubRev = (byte)inspectByte(3);
 		// Combined revision, so 3 and 1 give 31; inspecting bytes 2 and 3 leaves bytes 0 to 3
 		// buffered, so the position is still 0.
 		rev = mRev * 10 + mSubRev;
 		mPosition = 0;

 		prevByte = 0;
 		prevXor =0;
 		prevPos = 0;
 	}

 	/**
 	 * Returns -1 at end of stream as InputStream.read does, and 0 after an IOException.
 	 */
 	int getbyte()
 	{
 		int ret = 0;

        try
        {
            ret = mBis.read();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return ret;
 	}

 	final int position()
 	{
 		return mPosition;
 	}


 	void skip(int nr)
 	{
 		int readAheadSize = mReadAhead.size();

 		// Remove any buffered bytes.
 		for(int i = 0; i < readAheadSize && i < nr; i++)
 			mReadAhead.remove(0);

        try			
 		{
 		  // skip may stop short, e.g. at the end of the stream's buffer
 		  long left = nr - readAheadSize, skipped;
 		  // Loops because skip may stop short, and stops once skip returns 0.
 		  while (left > 0 && (skipped = mBis.skip(left)) > 0)
 			  left -= skipped;
 		}
        catch (IOException e)
        {
            e.printStackTrace();
        }
 		// Advances by nr even if fewer bytes could be skipped.
 		mPosition += nr;
 	}

 	final int readByte()
 	{
 		int ret;
	    if (mReadAhead.size() > 0)
 		{
 			ret = mReadAhead.get(0);
 			mReadAhead.remove(0);
 		}
 		else
	    {
	    	ret = getbyte();
	    }
  	    mPosition++;
 		return ret;
 	}

    final boolean readBoolean()
    {
       	return readByte() != 0;
    }

    final char readChar()
    {
       	return (char)readByte();
    }


    // inspectByte and inspect2Bytes
    // do not advance position,
    // so they can be used to check file version!
    final int inspectByte()
    {
    	return inspectByte(0);
    }
    final int inspectByte(int offset)
    {
    	int ret = 0;
    	if(mReadAhead.size() > offset)

    		ret = mReadAhead.get(offset);
    	else
    	{
    		// Example: with an empty buffer, offset 3 reads four bytes and returns the last one.
    		for (int i = mReadAhead.size(); i <= offset; i++)
    		{
	    		ret = getbyte();
	    		mReadAhead.add(ret);
    		}
    	}
    	return ret;

    }

    final int read2Bytes()
    {
    	int ret = readByte();
        ret |= (readByte() << 8);
        return ret;
    }

    final int inspect2Bytes()
    {
    	int ret = inspectByte();
    	ret |= (inspectByte(1) << 8);
        return ret;
    }

    /** readLen is used within readString and getBlock.
     *  It is very special.
     *  It is *not* the readInt()!!
     */
    int readLen()
    {
    	int ret;
	    // Each length field starts decoding at position 0.
	    prevPos = 0;
	    switch(mRev)
	    {
	    	case 3:
	    	case 4:
	    	{
	    		// Revision-3 and -4 lengths are five encoded bytes; the first is decoded only to
	    		// advance the XOR state, the other four form a little-endian int.
	    		decodeByte();
		    	ret = decodeByte();
		    	ret |= (decodeByte() << 8);
		    	ret |= decodeByte() << 16;
		    	ret |= decodeByte() << 24;
		    }
	    	break;
	    default:
	    	ret = readInt();
	   	}
	    return ret;
    }


    /**
     * Little-endian, so bytes 01 02 00 00 give 513.
     */
    final int readInt()
    {
        int ret = readByte();
        ret |= (readByte() << 8);
        ret |= (readByte() << 16);
        ret |= (readByte() << 24);
        return ret;
    }

    final String readField()
    {
    	// A one-byte length followed by that many raw, undecoded characters.
    	int len = readByte();
        return readField(len);
    }

    final String readField(int len)
    {
    	if(len <= 0)
    		return "";

        StringBuilder ret = new StringBuilder(len);
        for (int i = 0; i < len; i++)
        {
        	ret.append((char)readByte());
        }
        return ret.toString();
    }

    final String readString()
    {
    	int len = readLen();
        return readString(len);
    }


   final String readString(int len)
    {
        if (len <= 0) return "";

        if (mRev == 2 && len >= 2 && (inspect2Bytes() == 0xffff))
        {
           // FF FF may precede the string and is skipped
           skip(2);
           len = len - 2; // Read length - 2
        }

        byte[] aux = getArray(len);

        // The bytes are turned into text with the platform default charset.
        return new String(aux);
    }

    /** From revision 40 on, one byte of the given length is not
     *  part of the array: for a length of 1 that byte is skipped,
     *  otherwise one byte less is decoded.
     */
    protected byte[] getArray(int len)
    {
        if (this.rev >= 40)
        {
            if (len == 1)
                this.readByte();
            len --;
        }
        if (len < 0)
            len = 0;

       	byte[] ret = new byte[len];

        for (int i = 0; i<len; i++)
        {
            ret[i] = (byte)this.decodeArrayByte();
        }
        return ret;
    }

    int decodeArrayByte()
    {
	    int ret;

    	if(rev < 40)
	    	ret = this.decodeByte();
	    else {
			ret = this.readByte();
			// After readLen on a revision-4 file its five decodeByte calls leave prevPos at 5, so
			// the first byte here becomes key material and the next one is XORed with getxor40(0).
			if (prevPos==5)
			{
				/* This byte is used as key material */
				Utils.v40UseKey1(ret);
				/* The previous byte, which we have just used for
				 * setting the keys, is not part of the actual string, so read on */
				ret = this.readByte();
				prevPos ++;
			}
			ret ^= Utils.getxor40(prevPos - 6);
			prevPos ++;
	    }
        return ret;
    }

    /**
	 * decodeByte reads and *returns* the next XORed byte.
	 *
	 * Note: XORing here is dependent on position
	 * and the file revision.
	 * For revisions >30 it also depends on the previous byte,
	 * otherwise the byte is XORed with its position.
	 *
	 * @return decoded byte value
	**/
 	int decodeByte()
 	{
 		int ret = this.readByte();
	    if(rev > 30)
	    {
	      // According to byte before and position.

	      this.prevXor = Utils.getxor(rev, this.prevByte, this.prevXor, ret, prevPos );
	      this.prevByte = ret;
	      ret ^= this.prevXor;
	    }
	    else
	    {
	      // XOR encoded using position only.
	      ret ^=  (this.prevPos % 256);
	    }
    	// prevPos counts every decoded byte, so bytes must be decoded strictly in order.
    	prevPos ++;
	    return ret;
    }

	byte[] readByteArray(int len)
	{
        // Raw bytes with no decoding at this level; a negative len gives an empty array.
        byte[] ret = new byte[Math.max(len, 0)];
 		for(int i=0; i<ret.length; i++){
			ret[i] = (byte)readByte();
 		}
		return ret;
	}
}
