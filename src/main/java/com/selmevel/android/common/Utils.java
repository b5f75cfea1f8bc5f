package com.selmevel.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * Shared keys, global flags and static helpers. Every field and method is static, so all callers
 * share one state.
 */
public class Utils {

	public static boolean INVALID = false;
	public static boolean SHOULD_SHOW_MESSAGE = false;
    public static String SHOW_MESSAGE = "";

	public static boolean FREE_VERSION = true;
	public static boolean DEMO_PERIOD = false;

	public static final String ELAPSED = "elapsedTime";
	public static final String NROFQUESTIONS = "nrOfQuestions";
	public static final String POSITION = "position";
	public static final String CURPOSITION = "curPosition";
	public static final String QUESTIONNR = "questionNr";
	public static final String COUNT = "count";
	public static final String SIZE = "size";
	public static final String ISTESTLET = "isTestlet";
	public static final String EXAMNR = "examNr";
	public static final String SETLETNR = "setletNr";

	public static final String SHOWANSWER = "showAnswer";

	public static final String SHOWMARKED = "showMarked";
	public static final String SHOWINCOMP = "showIncomplete";
	public static final String SHOWINCORR = "showIncorrect";

    public static final String DISPLAYTIMER = "options_showtimer";
    public static final String ALLOWREVIEW = "options_allowreview";
    public static final String AUTOSHOWSOLUTION = "options_withsolution";
    public static final String ALWAYSSHOWSOLUTION = "options_alwayswithsolution";
	public static final String ALLOWSHOWANSWERS = "options_allowsolution";

	public static final String ALLOWCALCULATOR = "options_allowcalculator";
	public static final String ALLOWBACKWARDS = "options_allowbackwards";

	public static final String TEXTSIZE = "text_size";

	// random exam values (v40) specification
	public static final String SEED = "seed";
	public static final String SECTIONNR = "sectionNr";
	public static final String RANGENR = "rangeNumber";
	public static final String RANGESTART = "rangeStart";

	//remember retakes specification
	public static final String RETAKEHISTORY = "RetakeHistory";
	public static final String WRONGCOUNT = "wrongCount";

	//saved reference time specification
	public static final String NTPSAVEDREF = "ntpSavedReference";
	public static final String NTPSAVEDASLONG = "ntpSavedAsLong";

	// installer package name of the Play Store
	private static final String PLAY_STORE_APP_ID = "com.android.vending";

	// Base64 encoded SHA digests of the accepted signing certificates
	private static final String SIGNATURE_DEV = "o64magI45gtauK72s8CkZbMLVbA=";
	private static final String SIGNATURE_PRD = "6bBHpzLYqJ4TDWCZ4XeH4bUrpQg=";

	public static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static Boolean zoomableImages = true;

    /**
     * Formats a byte count with one decimal. si selects 1000-based units (kB) or 1024-based ones
     * (KiB). For example, 1536 with si=false gives "1.5 KiB", and 999 gives "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        String longString;
        if (bytes < unit) {
            longString = Long.toString(bytes) + " B";
        } else {
            // exp is the largest power of unit not above bytes, so the shown value lies in [1,
            // unit). The prefix string is indexed at exp - 1, so 1 maps to k/K.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            longString = String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return longString;
    }

    // Devices reporting the known shared android_id fall back to the id stored by createDeviceId()
    public static String getDeviceId(Context c) {
        String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equalsIgnoreCase(android_id)) {
            // Returns "" until createDeviceId() has stored a value.
            return PreferenceManager.getDefaultSharedPreferences(c).getString(DEVICEID, "");
        } else {
            try {
                // A name-based UUID of the android_id, so the same android_id always yields the
                // same string.
                return UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e) {
                return PreferenceManager.getDefaultSharedPreferences(c).getString(DEVICEID, "");
            }
        }
    }

    private static final String DEVICEID = "deviceId";
    /**
     * Stores the id that getDeviceId() falls back to. For the shared android_id it is a random
     * UUID, otherwise the same name-based UUID that getDeviceId() derives. commit() writes
     * synchronously, so a following read sees the value.
     */
    public static void createDeviceId(Context c) {
        String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        if ("9774d56d682e549c".equalsIgnoreCase(android_id)) {
            // A new random UUID is made on every call, so calling this again replaces the stored
            // id.
            prefs.edit().putString(DEVICEID, UUID.randomUUID().toString()).commit();
        } else {
            try {
                prefs.edit().putString(DEVICEID, UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString()).commit();
            } catch (UnsupportedEncodingException e) {
                prefs.edit().putString(DEVICEID, UUID.randomUUID().toString()).commit();
            }
        }
    }

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Hands out view ids without locking. If another thread advanced the counter first,
	 * compareAndSet fails and the loop retries with the fresh value.
	 */
	public static int generateViewId() {
		for (;;) {
			// Returns the current value and advances the counter, so ids run from 1 to 0x00FFFFFF
			// and then wrap.
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

    private static int combineXorOr(int n, int x) {
        // ^ binds tighter than |, so this is (n ^ x) | 1, which is always odd.
        return (n ^ x | 1);
    }

    private static int combineSumXor(int n, int x) {
        // + binds tighter than ^, so this is (n + x) ^ 1, the sum with its lowest bit flipped.
        return (n + x ^ 1);
    }

    // Computes the next xor value for the given file revision from the previous byte and xor value
    public static int getxor(int rev, int encbyte, int xor_val, int count, long pos) {
        int decbyte = 0;
        int res;
        long Z;
        if (pos % 61440L == 0L) {
            res = 128;
        } else {
            // Z is the position's offset in a 61440 cycle minus one, so 0..61438 for non-negative
            // positions. For rev 32, position 5 and xor_val 3 give 4 ^ 9 = 13.
            Z = pos % 61440L - 1L;
            switch (rev) {
                case 31: {
                    // The & 255 applies after the product, which keeps n a valid 0..255 table
                    // index.
                    int n = combineXorOr(encbyte, encbyte ^ xor_val) * combineSumXor(encbyte, encbyte ^ xor_val) & 255;
                    decbyte = (int) (Z ^ (long) Math.round(xor_val * Const.v31table[n]));
                    break;
                }
                case 34: {
                    // | binds looser than ^, so this is encbyte | (encbyte ^ xor_val).
                    int n = encbyte | encbyte ^ xor_val;
                    decbyte = (int) (Z & (long) (xor_val + n));
                    break;
                }
                case 33: {
                    int n = (encbyte + (encbyte ^ xor_val) ^ 1);
                    decbyte = (int) (Z | (long) (n ^ xor_val));
                    break;
                }
                case 32: {
                    decbyte = (int) (Z ^ (long) (xor_val * xor_val));
                    break;
                }
                case 40: {
                    decbyte = (int) (Z | (long) (xor_val + xor_val));
                    break;
                }
                default: {
                    decbyte = 0;
                    break;
                }
            }
            res = decbyte & 0xFF;
        }
        return res;
    }

    private static byte[] v40key1;
    private static byte[] v40key2;

    private static boolean v40UseKey1;
    /**
     * Key1 is chosen for tables shorter than 128, key2 otherwise. Call this before getxor40().
     */
    public static void v40UseKey1(int tablength) {
        v40UseKey1 = (tablength < 128);
    }

    /**
     * Returns one key byte as 0..255. The index wraps at the key length, or at 61440 for longer
     * keys. For example, a 100-byte key with position 250 reads index 50.
     */
    public static int getxor40( long pos) {
        byte[] v40key = v40key2;
        if (v40UseKey1) {
            v40key = v40key1;
        }
        return (int) v40key[(int) (v40key.length > 61440? pos % 61440L : pos % v40key.length)] & 255;
    }

    public static void setV40key1(byte[] vx) {
        v40key1 = vx;
    }

    // Decrypts the given key blocks with the built-in RSA private key
    public static void setV40key2(byte[] vx) {
        try {
            PKCS8EncodedKeySpec pkcs8ks = new PKCS8EncodedKeySpec(Const.v40table);
            KeyFactory generator = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = generator.generatePrivate(pkcs8ks);
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Each 256-byte block of vx is decrypted on its own, and the plain outputs are
            // appended in order. If any step throws, v40key2 keeps its previous value.
            int blocksize = 256;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int i = 0;

            while(i < vx.length) {
                byte[] cipherchunk = cipher.doFinal(vx, i, blocksize);
                o.write(cipherchunk);
                i += blocksize;
            }

            if(i < vx.length) {
                byte[] cipherchunk = cipher.doFinal(vx, i, vx.length - i);
                o.write(cipherchunk);
            }

            v40key2 = o.toByteArray();
        } catch (Exception e) {
        }
    }

    /**
     * Builds "a=1&b=2" from the pairs in list order, with no leading "&". Names and values are
     * UTF-8 form-encoded, so ("q","a b") gives "q=a+b". An empty list gives "".
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * True when any signing certificate's SHA-1 digest, Base64-encoded, equals one of the two
     * accepted values. Any lookup or digest failure gives false.
     */
    public static boolean IsAppSignatureValid(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatureBytes);
                // trim() drops the line break that Base64.DEFAULT appends, which would otherwise
                // make the comparison fail.
                String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (SIGNATURE_PRD.equals(currentSignature) || SIGNATURE_DEV.equals(currentSignature)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean InstalledByPlayStore(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer means none was recorded and gives false. startsWith also accepts names
        // that extend the Play Store id.
        return installer != null && installer.startsWith(PLAY_STORE_APP_ID);
    }

    /**
     * Raw installer package name, or null when none is recorded or the lookup throws.
     */
    public static String InstalledByPlayStoreString(Context c) {
        String playStoreString = null;
        try {
            playStoreString = c.getPackageManager().getInstallerPackageName(c.getPackageName());
        } catch (Exception e) {
        }
        return playStoreString;
    }

    public static boolean IsDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
