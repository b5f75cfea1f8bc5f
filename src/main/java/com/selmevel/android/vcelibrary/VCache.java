/*
 * Keeps an on-disk cache for one Vce at a time. `initialize` picks a root under app storage, and a
 * per-Vce directory beneath it holds the serialized Vce package, per-question counters and images.
 * Every byte the save methods write is XOR-masked with its position modulo 256, and `getByteArray`
 * removes that mask on read, so cache files must be written and read through these methods. The
 * directory state is static and shared by every method. `setVceDirectory` or `initialize` must run
 * first, since all file paths are built from `mDirectory` or `mRootDirectory`. Most failures come
 * back as null or as nothing written, not as exceptions.
 */
package com.selmevel.android.vcelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VCache {
	
	/**
	 * Working directory for the current Vce; reads and writes resolve file names against it.
	 */
	private static String mDirectory;
	 /**
	  * Root under app storage that holds one subdirectory per cached Vce.
	  */
	 private static String mRootDirectory;
	/**
	 * Cache name with spaces turned into dots; when it is null or empty, `mDirectory` equals the
	 * root.
	 */
	private static String mVceCacheName;
	
	private final static String CACHED_IMAGE_PREFIX = "IMG-";
	/**
	 * Counter for generated image names; it starts at 0 in every process, so IMG-0 and later names
	 * recur across runs, and saving replaces any existing file with the same name.
	 */
	private static int CACHED_IMAGE_NBR = 0;
	
	private final static String SEED = "SEED_PLACEHOLDER";
	
	static String getDir() {
		return(mDirectory);
	}

	/**
	 * Returns `mDirectory` after creating it if needed, or null when it is unset, empty or cannot
	 * be made a directory; the save and read methods stop on this null.
	 */
	private static String getDirectory() {
	       if ((mDirectory == null) || mDirectory.isEmpty()) {
	            return(null);
	        } else {
	            File f = new File(mDirectory);
	            f.mkdirs();
	            if (f.isDirectory()) {
	            	return mDirectory;
	            } else {
	            	return null;
	            }
	        }
	}

	static String getRootDir() {
		return(mRootDirectory);
	}

     /**
      * Display details parsed from a package file name; "?" and 0 remain when a part is absent or
      * fails to parse.
      */
     public static class vceDetails {
        public String vceNumber = "?";
        public String vceTitle = "?";
        public String size = "?";
        public int order = 0;
        public String vceGroup = "";
    }

    public static void initialize(Context context) {
        String internalDirectory = context.getFilesDir().getAbsolutePath();
        String externalDirectory = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File f = context.getExternalFilesDir(null);
            externalDirectory = f.getAbsolutePath();
        }
        // Prefers the app-specific external directory when storage is mounted, otherwise the
        // internal files directory.
        mRootDirectory = (externalDirectory != null) ? externalDirectory : internalDirectory;
        if (mRootDirectory == null) mRootDirectory = internalDirectory;

        mDirectory = mRootDirectory;

        if (mVceCacheName != null) { // Vce name provided
            if (mVceCacheName.length() > 0) { // we have some real Vce
                // Spaces become dots, e.g. "My Exam" maps to root/My.Exam; `isCached` and
                // `getVceDetails` use the same mapping.
                mDirectory = mRootDirectory + File.separator + mVceCacheName.replace(" ", ".");
            }
        }
    }
	
    /**
     * Takes the last path segment of the given path or URI as the cache name, e.g. "/x/My Exam"
     * gives "My.Exam", and falls back to the raw string when there is no segment. It then
     * recomputes both directories.
     */
    static void setVceDirectory(Context context, String directory) {
    	String segment = Uri.parse(directory).getLastPathSegment();
    	mVceCacheName = (segment != null) ? segment.replace(" ", ".") : null;
    	if (mVceCacheName  == null) {
    		mVceCacheName = directory;
    	}
        initialize(context);
    }

	/**
	 * Deletes recursively by emptying a directory before deleting it; returns true when nothing
	 * existed, otherwise the result of the final delete.
	 */
	static boolean deleteFileOrDirectory(File fileOrDirectory) {
		boolean ret = true;
        if (fileOrDirectory.exists()) {
          	if (fileOrDirectory.isDirectory()) {
           		clearDirectory(fileOrDirectory);
           	}
        	ret = fileOrDirectory.delete();
        }
        return ret;
	}
	
	static void clearDirectory() {
		File d = new File(mDirectory);
		clearDirectory(d);
	}
	
	/**
	 * For a directory, deletes its contents but keeps the directory itself, and returns false if
	 * any entry failed to delete. For a plain file or a missing path, it removes that and creates
	 * a directory in its place.
	 */
	private static boolean clearDirectory(File dir) {
		boolean ret = true;
		if (dir.isDirectory()) {
			File[] fl = dir.listFiles();
			if (fl != null) {
				for (File f : fl) {
					if (!deleteFileOrDirectory(f)) ret = false;
				}
			}
		} else {
			deleteFileOrDirectory(dir);
			dir.mkdirs();
		}
		return ret;
	}
	
	/**
	 * Only checks that the Vce's directory exists under the root, not that it holds a package
	 * file.
	 */
	public static boolean isCached(String vceName) {
		File f = new File(mRootDirectory + File.separator + vceName.replace(" ", "."));
		return(f.isDirectory());
	}

	private static String genFileName() {
		return CACHED_IMAGE_PREFIX + CACHED_IMAGE_NBR++;
	}

	/**
	 * Names an image by its content. SHA-1 yields 20 bytes, so the format becomes %040X and the
	 * name is 40 uppercase hex digits, zero-padded when the digest starts with zero bits.
	 * Identical images map to the same file name.
	 */
	private static String genFileName(byte[] image) {
		String digest;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Falls back to a counter name if SHA-1 is unavailable.
			return CACHED_IMAGE_PREFIX + CACHED_IMAGE_NBR++;
		}
		md.reset();
		byte[] bytes = md.digest(image);
		// Signum 1 keeps the value non-negative, so the hex text never has a minus sign.
		BigInteger bi = new BigInteger(1,bytes);
		String s = "%0" + (bytes.length << 1) + "X";
		digest = String.format(s, bi);
		return(digest);
	}

	/**
	 * Writes `len` bytes taken from `vbytes.decodeArrayByte`, masked as in `saveByteArray`,
	 * replacing any existing file.
	 */
	static String saveEncodedByteArray(String fileName, VBytes vbytes, int len) {
		String dir = getDirectory();
		if ((dir == null) || (vbytes == null) || (fileName == null) || fileName.isEmpty()) return(null);
		File file = new File(dir + File.separator + fileName);
		deleteFileOrDirectory(file);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
            // From rev 40 on, one fewer byte is decoded; when `len` is 1, a single byte is read
            // with `readByte` and discarded.
            if (vbytes.rev >= 40) {
                if (len == 1) {
                    vbytes.readByte();
                }
                --len;
            }
			for (int i = 0; i < len; ++i) {
				bos.write(vbytes.decodeArrayByte() ^ (i % 256));
			}
		} catch (Exception e) {
		} finally {
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return(fileName);
	}

	/**
	 * Copies `len` bytes from `vbytes` into the file, XOR-masking byte i with i % 256; returns
	 * null if writing throws.
	 */
	static String saveByteArray(String fileName, VBytes vbytes, int len) {
		String dir = getDirectory();
		if ((dir == null) || (vbytes == null) || (fileName == null) || fileName.isEmpty()) return(null);
		File file = new File(dir + File.separator + fileName);
		deleteFileOrDirectory(file);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			for (int i = 0; i < len; ++i) {
				bos.write(vbytes.readByte() ^ (i % 256));
			}
		} catch (Exception e) {
			fileName = null;
		} finally {
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return(fileName);
	}

	/**
	 * Applies the same mask to an in-memory array, e.g. byte 300 is stored XORed with 44; returns
	 * null if writing throws.
	 */
	static String saveByteArray(String fileName, byte[] image) {
		String dir = getDirectory();
		if ((dir == null) || (image == null) || (fileName == null) || fileName.isEmpty()) return(null);
		File file = new File(dir + File.separator + fileName);
		deleteFileOrDirectory(file);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			for (int i = 0; i < image.length; ++i) {
				bos.write(image[i] ^ (i % 256));
			}
		} catch (Exception e) {
			fileName = null;
		} finally {
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return(fileName);
	}

	/**
	 * Reads the whole file and removes the position mask; XOR is its own inverse, so byte i is
	 * XORed with i % 256 again. Returns null for a missing path, a non-file or an I/O error.
	 */
	static byte[] getByteArray(String fileName) {
		String dir = getDirectory();
		if ((dir == null) || (fileName == null) || fileName.isEmpty()) return(null);
		File file = new File(dir + File.separator + fileName);
		if (!file.exists() || !file.isFile()) return(null);
		byte[] array = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			while ((len = bis.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
			baos.flush();
			baos.close();
			array = baos.toByteArray();
			for (int i = 0; i < array.length; ++i) array[i] ^= (i % 256);
		} catch (IOException e) {
			array = null;
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
				if (bis != null) bis.close();
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
		return(array);
	}

	/**
	 * Stores under the next counter name and returns that name, or null if saving failed.
	 */
	static String saveCachedImage(VBytes vbytes, int len) {
		String filename = genFileName();
		return saveByteArray(filename, vbytes, len);
	}

	static String saveCachedEncodedImage(VBytes vbytes, int len) {
		String filename = genFileName();
		return saveEncodedByteArray(filename, vbytes, len);
	}

	/**
	 * Uses the content hash as the name, so saving the same image twice rewrites one file.
	 */
	static String saveCachedImage(byte[] image) {
		String filename = genFileName(image);
		return saveByteArray(filename, image);
	}

	/**
	 * E.g. 90 MB used of a 100 MB maximum heap gives 90.
	 */
	private static int getUsedHeapPercent() {
		Runtime runtime = Runtime.getRuntime();
		long usedMem = (runtime.totalMemory() - runtime.freeMemory());
		long maxHeapSize = runtime.maxMemory();
		return((int) (100.0f * usedMem / maxHeapSize));
	}
	
	public static Bitmap getCachedImage(String filename) {
		if (filename.isEmpty()) return(null);
		byte[] image = getByteArray(filename);
		if (image == null) return(null);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		int heapUsedPercent = getUsedHeapPercent();
		// Above 85% heap use, decodes as RGB_565, which takes 2 bytes per pixel instead of 4.
		if (heapUsedPercent > 85) options.inPreferredConfig = Bitmap.Config.RGB_565;
        return(BitmapFactory.decodeByteArray(image, 0, image.length, options));
	}

	 /**
	  * Draws a placeholder: a white area inside a one-pixel black border, with the text bold and
	  * centred. If anything throws, for instance on a zero or negative size, it retries at
	  * 100x100, and it returns null if that also fails.
	  */
	 public static Bitmap createDummyBitmap(int w, int h, String text) {
			Bitmap bm = null;
			Canvas canvas = null;
			try {
				bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bm);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawRect(1, 1, w - 2, h - 2, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				canvas.drawRect(0, 0, w - 1, h - 1, paint);
				paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				paint.setShadowLayer(1.0f, 1.0f, 2.0f, Color.LTGRAY);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				paint.setTextAlign(Paint.Align.CENTER);
				// Ascent is negative, so the baseline lands near the middle; e.g. h = 100 and
				// ascent -12 give (100 + 12) / 2 - 2 = 54.
				canvas.drawText(text, w / 2, (h - paint.ascent()) / 2 - 2, paint);
			} catch (Exception e) {
				try {
					bm = null;
					System.gc();
					int dim = 100;
					w = h = dim;
					bm = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bm);
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setColor(Color.WHITE);
					canvas.drawRect(1, 1, w - 2, h - 2, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, w - 1, h - 1, paint);
					paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					paint.setShadowLayer(1.0f, 1.0f, 2.0f, Color.LTGRAY);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(text, w / 2, (h - paint.ascent()) / 2 - 2, paint);
				} catch (Exception e2) {
					bm = null;
				}
			}
			return bm;
		}

	 /**
	  * Parses the package file name written by `saveVce`: package.<number>.<title>.<size>.<order>,
	  * with an optional .<group>, where number and title are encrypted with `SEED`. Returns null
	  * for an empty name, and an all-default object when no package file exists.
	  */
	 public static vceDetails getVceDetails(String vceName) {
		 vceDetails ret = null;
        if (!vceName.isEmpty()) {
            ret = new vceDetails();
            String fName = null;
            String dir = mRootDirectory + File.separator + vceName.replace(" ", ".");
            fName = getPackageFileName(dir);
            if (fName != null) {
            	// The split only lines up if the encrypted parts contain no dots.
            	String[] param = fName.split("\\.");
                if (param.length > 1) {
                	// A failure here leaves the later fields at "?"; fields already set keep their
                	// values.
                	try {
    	         		ret.vceNumber = com.selmevel.android.common.SimpleCrypto.decrypt(SEED, param[1]);
    	         		ret.vceTitle = com.selmevel.android.common.SimpleCrypto.decrypt(SEED, param[2]);
                        ret.size = com.selmevel.android.common.Utils.humanReadableByteCount(Long.parseLong(param[3]), true);
                	} catch (Exception e) {
                	}
                }
                if (param.length > 4) {
                	try {
                         // A non-numeric order falls back to 0.
                         ret.order = Integer.parseInt(param[4]);
	                } catch (Exception e) {
	                	 ret.order = 0;
	                }
                }
                if (param.length > 5) {
                    ret.vceGroup = param[5];
                }
            }
        }
        return(ret);
     }

     static String getPackageFileName() {
        return(getPackageFileName(mDirectory));
     }

     /**
      * Returns the name of the first entry whose text before the first dot equals
      * `VConst.PACKAGE`, or null. `listFiles` gives no fixed order, so with several matches the
      * choice is arbitrary.
      */
     static String getPackageFileName(String path) {
         String fName = null;
 		if (!path.isEmpty()) {
 	        FilenameFilter filter = new FilenameFilter() {
 				public boolean accept(File dir, String name) {
 		             String[] param = name.split("\\.");
 		             return param[0].equals(VConst.PACKAGE);
 		         }
 		     };
 	         File d = new File(path);
 	         if (d.isDirectory()) {
 	             File[] vces = d.listFiles(filter);
 	             if ((vces != null) && (vces.length > 0)) {
 	                 fName = vces[0].getName();
 	             }
 	         }
 	    }
         return(fName);
     }

     /**
      * Loads the package from the current directory: it unmasks the file, deserializes a Vce and
      * then applies the saved question counters. Returns null if the file is absent or any step
      * fails.
      */
     static Vce getVce() {
         Vce t = null;

         byte[] array = getByteArray(getPackageFileName());
         if (array == null) return(t);
         ByteArrayInputStream bais = new ByteArrayInputStream(array);
         try {
             ObjectInputStream ins = new ObjectInputStream(bais);
             t = (Vce) ins.readObject();
         } catch (Exception e) {
         }
         if (t != null) {
        	 restoreQuestionsCounters(t);
         	}
         return(t);
     }

     /**
      * Serializes the Vce and stores it under a package name holding the encrypted number and
      * title, the size and order 0, which `getVceDetails` later parses. Nothing is written for a
      * null Vce, a size of 0 or any failure.
      */
     static void saveVce(Vce vce, long signedFileSize) {
         if ((vce == null) || (signedFileSize == 0)) return;

         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream out = null;
         try {
             out = new ObjectOutputStream(bos);
             out.writeObject(vce);
         } catch (IOException e) {
         	return;
         } finally {
             try {
                 if (out != null) {
                     out.flush();
                     out.close();
                 }
                 if (bos != null) {
                     bos.flush();
                     bos.close();
                 }
             } catch (IOException e) {
            	 return;
            }
         }
         // Taken only after the streams are closed, so the serialized bytes are complete.
         byte[] array = bos.toByteArray();
         try {
        	 String pNum = com.selmevel.android.common.SimpleCrypto.encrypt(SEED, vce.number());
        	 String pTit = com.selmevel.android.common.SimpleCrypto.encrypt(SEED, vce.title());
        	 StringBuilder sb = new StringBuilder(VConst.PACKAGE);
        	 sb.append(".");
        	 sb.append(pNum);
        	 sb.append(".");
        	 sb.append(pTit);
        	 sb.append(".");
        	 sb.append(signedFileSize);
        	 sb.append(".");
        	 sb.append(0);
             saveByteArray(sb.toString(), array);
         } catch (Exception e) {
         }
     }

     /**
      * Reads counters back in exactly the order `saveQuestionsCounters` wrote them: through
      * setlets for case-study Vces, and directly through exam questions otherwise. The two
      * traversals must stay in step. An error stops the restore, and questions read before it keep
      * their new values.
      */
     private static void restoreQuestionsCounters(Vce vce) {
    	 if (vce == null) return;
         byte[] array = getByteArray(VConst.QCOUNTERS);
         if (array == null) return;
         
         ByteArrayInputStream bais = new ByteArrayInputStream(array);
         try {
             ObjectInputStream ins = new ObjectInputStream(bais);
         	if (vce.isCaseStudyBased()) {
 	           	for (VExam exam : vce.mExams) {
        	       	for (VSetLet setlet : exam.setlets()) {
        	            for (VQuestion question : setlet.questions()) {
         		          question.restoreCounters(ins);
	          	        }
				    }
			     }
             } else {
            	for (VExam exam : vce.mExams) {
            	 	for (VQuestion question : exam.questions()) {
            		    question.restoreCounters(ins);
            	    }
                }
             }
         } catch (Exception e) {
     	 }
     }

     /**
      * Writes each question's counters to one stream in the traversal order
      * `restoreQuestionsCounters` expects. It then stores the masked bytes under
      * `VConst.QCOUNTERS` in the current directory.
      */
     static void saveQuestionsCounters(Vce vce) {
         if (vce == null) return;
 		ByteArrayOutputStream bos = new ByteArrayOutputStream();
 		ObjectOutputStream out = null;
 		try {
 			out = new ObjectOutputStream(bos);
            if (vce.isCaseStudyBased()) {
            	for (VExam exam : vce.mExams) {
            	 	for (VSetLet setlet : exam.setlets()) {
            		    for (VQuestion question : setlet.questions()) {
            		    	question.saveCounters(out);
            	    	}
                	}
                }
            } else {
   		        for (VExam exam : vce.mExams) {
         		    for (VQuestion question : exam.questions()) {
   		    	        question.saveCounters(out);
   		            }
                }
            }
         } catch (IOException e) {
        	 return;
         } finally {
                 try {
                     if (out != null) {
                         out.flush();
                         out.close();
                     }
                     if (bos != null) {
                         bos.flush();
                         bos.close();
                     }
                 } catch (IOException e) {

                }
            }
            byte[] array = bos.toByteArray();
            saveByteArray(VConst.QCOUNTERS, array);
        }

     /**
      * Writes the bitmap as a JPEG at quality 90 to a fixed name in the current directory,
      * replacing the previous file. Returns the file, or null if the directory or bitmap is
      * missing or writing fails.
      */
     public static File createShareImage(Bitmap b) {
		String dir = getDirectory();
		if ((dir == null) || (b == null)) return(null);

		String scoreFileName = "sharedscore.jpg";
		File scoreFile = new File(dir, scoreFileName);

		deleteFileOrDirectory(scoreFile);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(scoreFile);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            scoreFile = null;
            try {
                if (out != null) out.close();
            } catch (IOException e2) {
            }
        }
        return(scoreFile);
    }
}
