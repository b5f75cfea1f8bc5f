/*
 * Loads a VCE file on a background thread while a progress dialog is shown, then reports an
 * integer result code to listeners. doInBackground either works out a file name from a URI
 * (content, driveid, asset or any other URL) and streams the data into Vce.initStaticFromFile, or,
 * when the first argument is empty, loads from the cache through the second argument. This task is
 * passed to Vce as the progress listener, and the values it receives are cached so the dialog can
 * be rebuilt. A static instance list and a static update-listener list are shared by all tasks.
 * attach and detach let a new Activity take over the dialog and, in some cases, the result
 * callback.
 */
package com.selmevel.android.vcelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class VceDownloadAsync extends AsyncTask<String,Integer,Integer> implements VceProgressListener {

    /**
     * Result codes returned by doInBackground and passed to onVceDownloadEnded; RESULT_EXISTS is
     * the only negative one.
     */
    public final static int RESULT_OK = 1;
    public final static int RESULT_ERROR = 0;
    public final static int INVALID_URL = 4;
    public final static int INVALID_EXTENSION=3;
    public final static int RESULT_EXISTS=-1;
    public final static int UNSUPPORTED_ERROR = 2;
    private final RestoreListener mRestoreListener;
    private ProgressDialog mProgressDialog;
    private Listener mListener;
    private Activity mActivity;
    /**
     * Last values received from the progress callbacks, kept so a dialog created later by attach
     * resumes at the same position.
     */
    private int mCurrProgress;
    private int mCurrSecProgress;
    /**
     * Set only in cache mode; onPostExecute then skips the update listeners.
     */
    private boolean mIsCached;
    /**
     * Read only when the URI scheme is "driveid"; otherwise the stream is opened in
     * doInBackground.
     */
    private InputStream mDriveInputStream;
    private int mStyle;
    /**
     * Restore-mode data, handed back unchanged to the RestoreListener together with
     * mRemoveSession.
     */
    private final LSessions.SavedData mCurrState;
    private boolean mOverwrite;
    private final boolean mRemoveSession;

    /**
     * Shared by all tasks; a task is in this list from onPreExecute until onPostExecute or
     * onCancelled removes it.
     */
    private static ArrayList<VceDownloadAsync> mInstances = new ArrayList<VceDownloadAsync>();
    public static ArrayList<VceDownloadAsync> instances() {return mInstances;}

    /**
     * The contains check keeps duplicates out; entries stay until clearUpdateListeners is called.
     */
    private static ArrayList<Listener> mUpdateListeners = new ArrayList<Listener>();
    public static void registerUpdateListener(Listener activity) {
        if (!mUpdateListeners.contains(activity)) mUpdateListeners.add(activity);
    }
    public static void clearUpdateListeners() {
        mUpdateListeners.clear();
    }

    public VceDownloadAsync(Activity parentActivity) {
        this(parentActivity,ProgressDialog.STYLE_HORIZONTAL);
    }
    public VceDownloadAsync(Activity parentActivity, int style) {
        // The Activity must implement Listener, or this cast throws ClassCastException.
        this((Listener)parentActivity,parentActivity,style);
    }
    public VceDownloadAsync(Listener listener,Activity parentActivity) {
        this(listener,parentActivity,ProgressDialog.STYLE_HORIZONTAL);
    }
    public VceDownloadAsync(Listener listener,Activity parentActivity,int style) {
        mStyle = style;
        mListener = listener;
        registerUpdateListener(mListener);
        mActivity = parentActivity;
        mRestoreListener=null;
        mCurrState=null;
        mRemoveSession=false;
    }
    /**
     * Restore mode registers no Listener, so only the RestoreListener receives the result, and the
     * dialog uses the spinner style.
     */
    public VceDownloadAsync(RestoreListener restoreListener,Activity parentActivity,LSessions.SavedData currState,boolean removeSession) {
        mStyle = ProgressDialog.STYLE_SPINNER;
        mActivity = parentActivity;
        mRestoreListener=restoreListener;
        mCurrState=currState;
        mRemoveSession=removeSession;
    }
    /**
     * The Activity must implement Listener; the stream is consumed when the path passed to execute
     * has the "driveid" scheme.
     */
    public VceDownloadAsync(Activity parentActivity,InputStream driveInputStream) {
        mDriveInputStream = driveInputStream;
        mStyle=ProgressDialog.STYLE_HORIZONTAL;
        mListener = (Listener)parentActivity;
        registerUpdateListener(mListener);
        mActivity = parentActivity;
        mRestoreListener=null;
        mCurrState=null;
        mRemoveSession=false;
    }
    /**
     * Must be called before execute, so that doInBackground reloads a cached file instead of
     * returning RESULT_EXISTS.
     */
    public void overwrite() {
        mOverwrite=true;
    }
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(mActivity,R.style.Dialog_Alert);
        mProgressDialog.setMessage(mActivity.getText(R.string.processing_file));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(mStyle);
        mProgressDialog.setCancelable(false);
        // Seeds the dialog with cached progress, which stays 0 for a fresh task.
        mProgressDialog.setProgress(mCurrProgress);
        mProgressDialog.setSecondaryProgress(mCurrSecProgress);
        if (mProgressDialog!=null) mProgressDialog.show();
    }
    public void detach() {
        if (mProgressDialog!=null) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
            }
        }
    }
    /**
     * Replaces the dialog with one owned by the new Activity, which also takes the result when it
     * was the Listener, and restores the last known progress values.
     */
    public void attach(Activity currActivity) {
        detach();
        // The callback moves to the new Activity only when the old Activity was itself the
        // Listener; a separate Listener object is kept.
        if (mListener == mActivity) mListener = (Listener) currActivity;
        mActivity = currActivity;
        mProgressDialog = new ProgressDialog(currActivity,R.style.Dialog_Alert);
        mProgressDialog.setMessage(currActivity.getText(R.string.processing_file));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(mStyle);
        mProgressDialog.setCancelable(false);
        if (mProgressDialog!=null) {
            mProgressDialog.show();
            mProgressDialog.setProgress(mCurrProgress);
            mProgressDialog.setSecondaryProgress(mCurrSecProgress);
        }
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mInstances.add(this);
        showProgressDialog();
    }
    @SuppressLint("DefaultLocale")
    @Override
    protected Integer doInBackground(String... s) {
        // s[0] is the source path; when it is empty, s[1] must hold the cache path, or indexing
        // throws.
        String vpath = s[0];
        InputStream stream = null;
        BufferedInputStream bis= null;
        Integer result=RESULT_OK;
        ContentResolver cr=null;
        String filename=null;
        int filesize=0;
        if (vpath.length()>0) {
            Uri uri = Uri.parse(vpath);
            int res = 0;
            SystemClock.sleep(500);
            String urischeme = uri.getScheme();
            // A string without a scheme, such as a bare file name, ends the task with INVALID_URL.
            if (urischeme==null) return INVALID_URL;
            if (urischeme.equals("content")) {
                cr = mActivity.getApplicationContext().getContentResolver();
                Cursor c = null;
                try {
                    // If the query throws or finds no row, filename stays null and the task ends
                    // with RESULT_ERROR.
                    c = cr.query(uri,new String[] { MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.SIZE}, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            filename = c.getString(0);
                            filesize = c.getInt(1);
                        }
                    } finally {
                        c.close();
                    }
                }
            } else {
                filename = uri.getLastPathSegment();
            }
            if (filename!=null && !filename.isEmpty()) {
                int extensionpos = filename.lastIndexOf(".");
                // Rejects names with no dot (-1) or with a dot only at the start: ".vce" gives 0,
                // so it returns INVALID_EXTENSION.
                if (extensionpos<1) return INVALID_EXTENSION;
                String extension = filename.substring(extensionpos);
                // The comparison is case-insensitive, so "exam.VCE" keeps its name, while
                // "exam.pdf" gets the timestamp name.
                if (!extension.toLowerCase().equals(".vce")) {
                    // wrong extension: use a timestamp as file name
                    Calendar c= Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US);
                    filename = df.format(c.getTime())+".vce";
                }
                // The check uses the final name, so a renamed file is looked up under its
                // timestamp name.
                if (VCache.isCached(filename) && !mOverwrite) return RESULT_EXISTS;
                try {
                    if (urischeme.equals("driveid")) {
                        stream=mDriveInputStream;
                    } else if (urischeme.equals("content")) {
                        stream = cr.openInputStream(uri);
                    } else if (urischeme.equals("asset")) {
                        stream = mActivity.getAssets().open(uri.getLastPathSegment());
                    } else {
                        URL url = new URL(vpath);
                        URLConnection connection = url.openConnection();
                        // For URLs, the size comes from the Content-Length header, which is -1
                        // when the server does not send it.
                        filesize = connection.getContentLength();
                        stream = connection.getInputStream();
                    }
                    bis = new BufferedInputStream(stream);
                    // Vce reports progress through this task's onVceProgressUpdate and
                    // onVceSecondaryProgressUpdate; its return code is mapped by the switch below.
                    res = Vce.initStaticFromFile(mActivity.getApplicationContext(),this, filename, bis,filesize);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = RESULT_ERROR;
                } finally {
                    // Both the buffered wrapper and the underlying stream are closed; a close
                    // failure sets RESULT_ERROR even when the load succeeded.
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = RESULT_ERROR;
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = RESULT_ERROR;
                        }
                    }
                }
                // This runs after the error handling, so VCE_INVALID or VCE_UNSUPPORTED overrides
                // RESULT_ERROR; res keeps its initial 0 when an exception came before the load
                // returned.
                switch (res) {
                    case Vce.VCE_INVALID:
                        result = INVALID_EXTENSION;
                        break;
                    case Vce.VCE_UNSUPPORTED:
                        result = UNSUPPORTED_ERROR;
                }
            } else {
                result = RESULT_ERROR;
            }
        } else {
            mIsCached=true;
            vpath = s[1];
            // The name is used only to check that the cache path has a last segment; the full path
            // goes to Vce.
            filename = Uri.parse(vpath).getLastPathSegment();
            if (filename!=null && !filename.isEmpty())
            {
                try {
                    Vce.initStaticFromCache(mActivity.getApplicationContext(),vpath);
                    // Success is judged by Vce.STATIC_IN_MEMORY being non-null after the call, not
                    // by a return value.
                    if (Vce.STATIC_IN_MEMORY == null) result = RESULT_ERROR;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = RESULT_ERROR;
                }
            } else {
                result=RESULT_ERROR;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Exceptions from dismiss are ignored so that the listener callbacks below still run.
        if (mProgressDialog!=null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }
            mProgressDialog = null;
        }
        // Update listeners are notified before the result listener; an exception in one does not
        // stop the others.
        if (!mIsCached && !mUpdateListeners.isEmpty()) {
            for (Listener listener : mUpdateListeners) {
                try {
                    listener.onVceDownloadUpdate();
                } catch (Exception e) {
                    // just in case...
                }
            }
        }
        // mListener is null in restore mode, so normally only one of these two calls happens.
        if (mListener != null) mListener.onVceDownloadEnded(result);
        if (mRestoreListener != null) mRestoreListener.onVceDownloadEnded(result, mCurrState, mRemoveSession);
        try {
            mInstances.remove(this);
        } catch (Exception e) {
        }
    }
    @Override
    public void onVceProgressUpdate(int progress) {
        // The value is stored before the dialog is touched, so attach can restore it when no
        // dialog exists.
        mCurrProgress = progress;
        if (mProgressDialog !=null) mProgressDialog.setProgress(progress);
    }

    @Override
    public void onVceSecondaryProgressUpdate(int secondaryProgress) {
        mCurrSecProgress = secondaryProgress;
        if (mProgressDialog !=null) mProgressDialog.setSecondaryProgress(secondaryProgress);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task notifies no listener; it only removes its dialog and leaves the
        // instance list.
        if (mProgressDialog !=null) {
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
        try {
            mInstances.remove(this);
        } catch (Exception e) {
        }
    }

    /**
     * onVceDownloadEnded receives one of the result codes above; onVceDownloadUpdate reaches every
     * registered listener after each load that is not from the cache.
     */
    public interface Listener {
        void onVceDownloadEnded(int result);
        void onVceDownloadUpdate();
    }
    /**
     * Receives the result together with the saved state and flag given to the restore constructor.
     */
    public interface RestoreListener {
        void onVceDownloadEnded(int result,LSessions.SavedData paramsData, boolean removeSession);
    }

}
