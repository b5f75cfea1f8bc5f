/*
 * Loads a vcx file in the background while showing a progress dialog, either from a source uri
 * (content, asset, driveid or a URL) or from the cache. doInBackground works out a file name,
 * checks its extension and the cache, then hands a buffered stream to Vce.initStaticFromFile with
 * this task as the progress listener. The progress callbacks store the last percentages so that
 * attach can rebuild the dialog on a new activity. Static lists of running tasks and of update
 * listeners are shared by every task: onPreExecute adds the task, and onPostExecute or onCancelled
 * removes it. When a non-cache load ends, every registered update listener is told, then the
 * task's own Listener or RestoreListener gets the result code.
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

public class VcxDownloadAsync  extends AsyncTask<String, Integer, Integer> implements VceProgressListener {
	
	public static final int RESULT_ERROR = 0;
	public static final int RESULT_OK = 1;
	/**
	 * Returned when the resolved file name is already cached and overwrite() was not called.
	 */
	public static final int RESULT_EXISTS = -1;
	public static final int UNSUPPORTED_ERROR = 2;
	public static final int INVALID_EXTENSION = 3;
	public static final int INVALID_URL = 4;
	
	/**
	 * Shared by all instances; the Listener constructors add through registerUpdateListener, so
	 * each listener is held once.
	 */
	private static ArrayList<Listener> mUpdateListeners = new ArrayList<Listener>();
	/**
	 * Running tasks, reachable through instances() so a caller can detach and attach them when its
	 * activity is recreated.
	 */
	private static ArrayList<VcxDownloadAsync> mInstances = new ArrayList<VcxDownloadAsync>();
	
    private ProgressDialog mProgressDialog;
    private Activity mActivity;
    private Listener mListener;
	private final RestoreListener mRestoreListener;
    /**
     * Set only by the restore constructor and handed back unchanged to the RestoreListener when
     * the task ends.
     */
    private final LSessions.SavedData mCurrState;
	private final boolean mRemoveSession;
	/**
	 * Last reported percentages, kept so a dialog rebuilt by attach resumes where the old one
	 * stopped.
	 */
	private int mCurrProgress;
	private int mCurrSecProgress;
	private int mStyle;
    /**
     * Set on the cache path; it stops onPostExecute from notifying the update listeners.
     */
    private boolean mIsCached;
    private boolean mOverwrite;
    /**
     * Read only for the driveid scheme, and only the InputStream constructor sets it.
     */
    private InputStream mDriveInputStream;
	
	public VcxDownloadAsync(Activity activity){
		this(activity, ProgressDialog.STYLE_HORIZONTAL);
		
	}
	
	public VcxDownloadAsync(Activity activity, int style){
		// The cast throws ClassCastException if the activity does not implement Listener.
		this((Listener) activity, activity, style);
		
	}
	
	public VcxDownloadAsync(Listener listener, Activity activity){
		this(listener, activity, ProgressDialog.STYLE_HORIZONTAL);
		
	}

	public VcxDownloadAsync(Listener listener, Activity activity, int style){
		this.mStyle = style;
		this.mListener = listener;
		registerUpdateListener(mListener);
		this.mActivity = activity;
		this.mRestoreListener = null;
		this.mCurrState = null;
		this.mRemoveSession = false;
	}
	
	/**
	 * Uses a spinner style and registers no update listener; mListener stays null, so
	 * onPostExecute reports only to the RestoreListener.
	 */
	public VcxDownloadAsync(RestoreListener listener, Activity activity, LSessions.SavedData currState, boolean removeSession){
		this.mStyle = ProgressDialog.STYLE_SPINNER;
		this.mActivity = activity;
		this.mRestoreListener = listener;
		this.mCurrState = currState;
		this.mRemoveSession = removeSession;
		
	}
	
	public VcxDownloadAsync(Activity activity, InputStream inputStream) {
		this.mDriveInputStream = inputStream;
		this.mStyle = ProgressDialog.STYLE_HORIZONTAL;
		this.mListener = (Listener) activity;
		registerUpdateListener(mListener);
		this.mActivity = activity;
		this.mRestoreListener = null;
		this.mCurrState = null;
		this.mRemoveSession = false;
	}

	public static ArrayList<VcxDownloadAsync> instances () {
		return mInstances;
	}
	
	/**
	 * contains() uses equals, so a listener already present is not added twice; entries stay until
	 * clearUpdateListeners, since nothing in this class removes single ones.
	 */
	public static void registerUpdateListener(Listener listener){
		if(! mUpdateListeners.contains(listener)){
			mUpdateListeners.add(listener);
		}
	}
	
	public static void clearUpdateListeners(){
		mUpdateListeners.clear();
	}
	
	/**
	 * Takes effect only if set before doInBackground reaches the cache check.
	 */
	public void overwrite(){
		mOverwrite = true;
	}
	
	private void showProgressDialog(){
	    mProgressDialog = new ProgressDialog(mActivity, R.style.Dialog_Alert);
	    mProgressDialog.setMessage(mActivity.getText(R.string.processing_file));
	    mProgressDialog.setIndeterminate(false);
	    mProgressDialog.setMax(100);
	    mProgressDialog.setProgressStyle(mStyle);
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.setProgress(mCurrProgress);
	    mProgressDialog.setSecondaryProgress(mCurrSecProgress);
	    
	    if(this.mProgressDialog != null){
	    	this.mProgressDialog.show();
	    }
	}
	
	/**
	 * Only the dialog goes away; the task keeps running, and the progress callbacks keep updating
	 * the stored percentages for a later attach. Errors from dismiss are ignored.
	 */
	public void detach(){
	    if(this.mProgressDialog != null){
	    	try{
	    		this.mProgressDialog.dismiss();
	    		this.mProgressDialog = null;
	    	}catch(Exception e){}
	    }
	}
	
	/**
	 * Swaps the dialog onto the new activity, which also takes the result when it was the
	 * listener; progress is applied after show() so the new dialog starts at the saved values.
	 */
	public void attach(Activity activity){
		detach();
		if (mListener == mActivity) mListener = (Listener) activity;
		mActivity = activity;
	    mProgressDialog = new ProgressDialog(activity, R.style.Dialog_Alert);
	    mProgressDialog.setMessage(activity.getText(R.string.processing_file));
	    mProgressDialog.setIndeterminate(false);
	    mProgressDialog.setMax(100);
	    mProgressDialog.setProgressStyle(mStyle);
	    mProgressDialog.setCancelable(false);
	    
	    if(this.mProgressDialog != null){
	    	this.mProgressDialog.show();
	    	this.mProgressDialog.setProgress(mCurrProgress);
	    	this.mProgressDialog.setSecondaryProgress(mCurrSecProgress);
	    }
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mInstances.add(this);
		showProgressDialog();
	}
	
	/**
     * Loads a vcx file in background, either from a uri or from the cache.
     * */
	@SuppressLint("DefaultLocale")
	@Override
	protected Integer doInBackground(String... params) {
		
		BufferedInputStream bis = null;
	    Integer result = RESULT_OK;
	    ContentResolver cr = null;
	    InputStream stream = null;
		
		// An empty first parameter selects the cache path, which then reads the cache uri from
		// params[1].
		String fileUri = params[0];
		
		if(fileUri.length() > 0){
			//load from uri
			Uri uri = Uri.parse(fileUri);
			
			SystemClock.sleep(500);
			
		    String fileName = null;
		    int lengthOfFile = 0;
			
	        String scheme = uri.getScheme();
	        
	        // A string parsed without a scheme, such as a bare file name, ends the task with
	        // INVALID_URL.
	        if(scheme == null){
	        	result = INVALID_URL;
	        	return result;
	        }
	
	        // For content uris the display name and size come from the provider's metadata. If the
	        // query fails or finds no row, fileName stays null and the result becomes RESULT_ERROR
	        // below.
	        if (scheme.equals("content")) {
	            cr = this.mActivity.getApplicationContext().getContentResolver();
	            Cursor metaCursor = null;
	
	            try {
	                metaCursor = cr.query(uri, new String[]{
	                        MediaStore.MediaColumns.DISPLAY_NAME,
	                        MediaStore.MediaColumns.SIZE
	                }, null, null, null);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            if (metaCursor != null) {
	                try {
	                    if (metaCursor.moveToFirst()) {
	                        fileName = metaCursor.getString(0);
	                        lengthOfFile = metaCursor.getInt(1);
	                    }
	                } finally {
	                    metaCursor.close();
	                }
	            }
	        } else {
	        	// For other schemes the last path segment is used, so a path ending in
	        	// /dir/deck.vcx gives deck.vcx.
	        	fileName = uri.getLastPathSegment(); 
	        }
	        
	        // Strips any directory part left in a provider-supplied name, whether it uses forward
	        // slashes or backslashes.
	        fileName = baseName(fileName);
	        
	        if(fileName != null && !fileName.isEmpty()){
	        	
		        int extensionpos = fileName.lastIndexOf(".");
		        
		        // Values below 1 reject both a name with no dot (-1) and a name whose only dot
		        // comes first, such as .vcx (0).
		        if(extensionpos < 1){
		        	//no vcx extension
		        	result = INVALID_EXTENSION;
		        	
		        }else{
			        String extension = fileName.substring(extensionpos);
			        
			        // The check is case-insensitive, so .VCX passes. Any other extension is not
			        // rejected; the name is replaced by a timestamp in yyyyMMdd.HHmmss form
			        // followed by .vcx.
			        if(!extension.toLowerCase().equals(".vcx")){
		                Calendar calendar = Calendar.getInstance();
		    	        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US);
		    	        fileName = df.format(calendar.getTime()) + ".vcx";
			        }
			        
			        // The cache check uses the final name, so a renamed file is checked under its
			        // timestamp name.
			        if(VCache.isCached(fileName) && ! this.mOverwrite){
			        	result = RESULT_EXISTS;
			        }else{
		
				        try {
				        	// Only the content and URL branches set a length: content uses the
				        	// size from the metadata, and a URL uses the content length, which is
				        	// -1 when the server gives none. The driveid and asset branches pass
				        	// 0.
				        	if(scheme.equals("driveid")){
				        		stream = mDriveInputStream;
				        	} else if (scheme.equals("content")) {
				                stream = cr.openInputStream(uri);
				        	} else if (scheme.equals("asset")) {
				            	stream = mActivity.getAssets().open(baseName(uri.getLastPathSegment()));
				        	} else {
				        		  URL url = new URL(fileUri);
						          URLConnection connection = url.openConnection();
						          lengthOfFile = connection.getContentLength();
						          stream = connection.getInputStream();
				        	}
				        	bis = new BufferedInputStream(stream);
				
				        	// Vce reads the stream and reports progress through this task's
				        	// callbacks. Any return value other than VCE_INVALID or
				        	// VCE_UNSUPPORTED counts as success.
				        	int ret = Vce.initStaticFromFile(mActivity.getApplicationContext(), this, fileName, bis, lengthOfFile);
				        	
				        	switch (ret) {
								case Vce.VCE_INVALID:
									result = INVALID_EXTENSION;
									break;
								
								case Vce.VCE_UNSUPPORTED:
									result = UNSUPPORTED_ERROR;
									break;
	
								default:
									result = RESULT_OK;
									break;
							}
				        	
				        } catch (Exception e) {
				        	e.printStackTrace();
				        	result = RESULT_ERROR;
				        } finally{
				        	// a failed close only turns a successful load into an error
					        if (bis != null) {
					            try {
					                bis.close();
					            } catch (IOException e) {
					                e.printStackTrace();
					                if (result == RESULT_OK) {
					                	result = RESULT_ERROR;
					                }
					            }
					        }
					        // The raw stream is closed as well; here too, only a successful result
					        // is turned into RESULT_ERROR when closing fails.
					        if (stream != null) {
					            try {
	
					            	stream.close();
					            } catch (IOException e) {
					            	e.printStackTrace();
					            	if (result == RESULT_OK) {
					            		result = RESULT_ERROR;
					            	}
					            }
					        }
				        }
			        }
		        }
	        }else{
	        	//no filename to save to...
	        	result = RESULT_ERROR;
	        }
			
		}else{
			//from cache
			this.mIsCached = true;
			// Only the last path segment is checked for being non-empty; the whole cache uri is
			// passed to Vce.
			String cacheUri = params[1];
			
			Uri uri = Uri.parse(cacheUri);
			
		    String fileName = uri.getLastPathSegment();
		        
	        if(fileName != null && !fileName.isEmpty()){
				
	        	try {
	        	    Vce.initStaticFromCache(mActivity.getApplicationContext(), cacheUri);
	        	    // Success is judged by whether Vce.STATIC_IN_MEMORY is non-null after the
	        	    // load.
	        	    if (Vce.STATIC_IN_MEMORY == null) result = RESULT_ERROR;
	        	} catch (Exception e) {
	        	    e.printStackTrace();
	        	    result = RESULT_ERROR;
	        	}

	        }else{
	        	//no filename to save to...
	        	result = RESULT_ERROR;
	        }
		}
		
	    return result;
	}
	
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// The later of the two separators wins, so a/b\c.vcx gives c.vcx, and a name with neither
		// separator is returned unchanged.
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return sep >= 0 ? name.substring(sep + 1) : name;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	
	    if(mProgressDialog != null){
	    	try{
	    		mProgressDialog.dismiss();
	    	}catch(Exception e){}
	        mProgressDialog = null;
	    }
		
		// An exception thrown by one listener is ignored, so the others are still notified.
		if(! this.mIsCached && ! mUpdateListeners.isEmpty()){
			for(Listener listener : mUpdateListeners){
				try{
					listener.onVceDownloadUpdate();
				}catch(Exception e){}
			}
			
		}
		
		if(mListener != null){
			// A listener registered as an update listener is also told here, after the broadcast,
			// so it can receive both calls.
			this.mListener.onVceDownloadEnded(result);
		}

		if(mRestoreListener != null){
			this.mRestoreListener.onVceDownloadEnded(result, mCurrState, mRemoveSession);
		}
		
		try{
			mInstances.remove(this);
		}catch(Exception e){}
		
	}
	
	@Override
	public void onVceProgressUpdate(int percentage) {
		this.mCurrProgress = percentage;
	    if(mProgressDialog != null){
	    	mProgressDialog.setProgress(percentage);
	    }
	}

	@Override
	public void onVceSecondaryProgressUpdate(int percentage) {
		this.mCurrSecProgress = percentage;
	    if(mProgressDialog != null){
	    	mProgressDialog.setSecondaryProgress(percentage);
	    }
		
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	    if(mProgressDialog != null){
	    	mProgressDialog.dismiss();
	        mProgressDialog = null;
	    }
		
		try{
			mInstances.remove(this);
		}catch(Exception e){}

	}
	
	public interface Listener {
		public void onVceDownloadEnded(int result);
		public void onVceDownloadUpdate();
	}

	/**
	 * Receives the result together with the saved state and the removeSession flag passed to the
	 * restore constructor.
	 */
	public interface RestoreListener {
		public void onVceDownloadEnded(int result, LSessions.SavedData savedCurrState, boolean removeSession);
	}
	
	
}
