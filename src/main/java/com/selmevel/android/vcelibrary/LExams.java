/*
 * Keeps an ordered list of cached exam directories under the VCache root. Each directory holds a
 * package file whose dot-separated name carries a sort order in its fifth part and an optional
 * group in its sixth. getAll scans the root, skips directories without a package file, orders the
 * rest and renumbers their package files from 1. The move, group and filter methods work on that
 * fresh list and rename package files through update. Deletion goes through VCache's shared
 * current directory, so delete(Context, String) must set it before delete() runs.
 */
package com.selmevel.android.vcelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

public class LExams {

	/**
	 * Turns spaces in the name into dots to get the directory name and makes it VCache's current
	 * directory; delete() then acts on whatever that shared setting holds.
	 */
	public static boolean delete(Context context, String vceCacheName) {
		VCache.setVceDirectory(context, vceCacheName.replace(" ", "."));	
		return delete();
	}
	
	/**
	 * A directory that is already gone counts as success; otherwise the result is whatever
	 * VCache.deleteFileOrDirectory reports.
	 */
	public static boolean delete() {
		File vceDir = new File(VCache.getDir());		
		if (!vceDir.exists()) {
			return true;
		}else{
			return VCache.deleteFileOrDirectory(vceDir);
		}
	}
	
	/**
	 * Returns at once; the scan and deletions run on a background thread, and the listener is told
	 * once every deletion has been attempted.
	 */
	public static void deleteAll(Context context, DeleteAllListener listener){
		new DeleteAllAsync(context, listener).execute();
	}
	
	public interface DeleteAllListener {
        void onDeleteAllCompleted();
    }
	
	private static class DeleteAllAsync extends AsyncTask<Void, Void, Void> {
		
		private final DeleteAllListener mListener;		
		private Context context;
		
		public DeleteAllAsync(Context context, DeleteAllListener listener) {
			this.mListener = listener;			
			this.context = context;
			
		}
		
		
		@Override
		protected Void doInBackground(Void... param) {
			// Scanning with clean_dirs true also removes directories lacking a package file; the
			// result of each named delete is ignored.
			ArrayList<String> vceCacheNames = LExams.getAll(context, true);
			for(String vceCacheName : vceCacheNames){										
				LExams.delete(context,vceCacheName);
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The listener is optional; AsyncTask calls onPostExecute on the main thread.
            if (mListener != null) {
                mListener.onDeleteAllCompleted();
            }
        }
		
	}
	
	public static void getAllFor(Context context, String listgroup, boolean clean_dirs, GetAllForListener listener){
		// clean_dirs travels as the task's single execute argument and is read back as param[0] in
		// doInBackground.
		new GetAllForAsync(context, listgroup, listener).execute(clean_dirs);
	}
	
	public interface GetAllForListener {
        void onGetAllForCompleted(ArrayList<String> vceList);
    }
	
	private static class GetAllForAsync extends AsyncTask<Boolean, Void, ArrayList<String>> {
		
		private final GetAllForListener mListener;		
		private Context context;
		private String listgroup;
		
		public GetAllForAsync(Context context, String listgroup, GetAllForListener listener) {
			this.mListener = listener;			
			this.context = context;
			this.listgroup = listgroup;
			
		}
		
		
		@Override
		protected ArrayList<String> doInBackground(Boolean... param) {
			  boolean clean_dirs = param[0];
			  
			  return LExams.getAllFor(context, listgroup, clean_dirs);
		}
		
		@Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            if (mListener != null) {
                mListener.onGetAllForCompleted(result);
            }
        }
		
	}
	
	/**
	 * Filters the scanned list by group, case-insensitively. With an empty listgroup each group
	 * shrinks to its earliest entry and every ungrouped entry stays, so [A:x, B, C:X, D:x] leaves
	 * A and B. Otherwise only entries whose group matches listgroup remain. Any exception stops
	 * the filtering and returns the list as filtered so far.
	 */
	@SuppressLint("DefaultLocale")
	private static ArrayList<String> getAllFor(Context context, String listgroup, boolean clean_dirs) {
		
		ArrayList<String> vceList = getAll(context, clean_dirs); 
		
		try { 
			if(listgroup.length()==0){
				// No group requested: keep only the first entry of each group
				for (int i = 0; i < vceList.size(); i++) {
					VCache.vceDetails vd = VCache.getVceDetails(vceList.get(i));
					if(vd.vceGroup.length()>0){
						String group = vd.vceGroup.toLowerCase(); 
						// Walking j down from the end means a removal never shifts the entry at i
						// or an index still to be visited.
						for (int j = vceList.size()-1; j > i; j--) {
							VCache.vceDetails vd2 = VCache.getVceDetails(vceList.get(j));							
							if(vd2.vceGroup.length()>0){
								String group2 = vd2.vceGroup.toLowerCase();
								if (group.equals(group2)) {
									vceList.remove(j);
								}
							}
							
						}
					}
					
				}
				return vceList;
			}else{
				String group = listgroup.toLowerCase();
				// Going backwards lets index i be removed without moving the lower indexes not yet
				// checked.
				for (int i = vceList.size()-1; i >= 0; i--) {
					VCache.vceDetails vd = VCache.getVceDetails(vceList.get(i));
					if(!(vd.vceGroup.length()>0) || !(vd.vceGroup.toLowerCase().equals(group))){
						vceList.remove(i);
					}
				}
			}
		
		} catch (Exception e) { 
		}		
		return vceList;
	}
	
	/**
	 * A directory whose details give a positive order not yet taken keeps that key; any other goes
	 * one past the highest key so far. Orders 2, 2 and 0 become keys 2, 3 and 4, then are
	 * renumbered 1, 2 and 3. listFiles has no guaranteed order, so which of two equal orders keeps
	 * its key depends on the listing. A null listing gives an empty list.
	 */
	private static ArrayList<String> getAll(Context context, boolean clean_dirs) {
		File vceRootDir = new File(VCache.getRootDir());
		File[] vceList_ = vceRootDir.listFiles();
		ArrayList<String> vceList;
		SortedMap<Integer, String> vceList_tmp;
		if (vceList_ != null) {
			
			ArrayList<File> vceFiles = new ArrayList<File>(Arrays.asList(vceList_));
			vceList_tmp = new TreeMap<Integer, String>();
			int thisFileOrder;
			for (File f : vceFiles) {
				if (f.isDirectory()) {
					if(VCache.getPackageFileName(f.getAbsolutePath())==null){
						if (clean_dirs){
							VCache.deleteFileOrDirectory(f);
						}
						continue;
					}		
					VCache.vceDetails vd=VCache.getVceDetails(f.getName());
					if(vd.order>0 && !vceList_tmp.containsKey(vd.order)){
						thisFileOrder = vd.order;						
					}else{
						thisFileOrder = 0;
						try {
							// lastKey throws on an empty map; thisFileOrder then stays 0, so the
							// first such entry gets key 1.
							thisFileOrder = vceList_tmp.lastKey();
						} catch (NoSuchElementException e) {					
			
						}
						thisFileOrder+=1;
					}
					vceList_tmp.put(thisFileOrder, f.getName());
				}
			}
			if (vceList_tmp.size()==0){
				vceList = new ArrayList<String>();
				return vceList;
			}
			// TreeMap values come out in ascending key order. After the renumbering, the entry at
			// index i has order i+1, which move relies on.
			vceList = new ArrayList<String>(vceList_tmp.values());
			int i = 0;
			for (String vceName : vceList) {
				i++;				
				update(context, vceName, i);
			}
		} else {
			vceList = new ArrayList<String>();
		}
		return vceList;
	}
	
	/**
	 * Keeps the first five parts and puts groupName in the sixth, then moves the entry to the top.
	 * parts[4] is the 1-based order, so subtracting 1 gives its list index. The rename's result is
	 * ignored.
	 */
	public static void changeGroup(Context context, String vceCacheName, String groupName) {
		String vceDir = VCache.getRootDir() + File.separator + vceCacheName.replace(" ", ".");
		String from_name = VCache.getPackageFileName(vceDir);		
		File from = new File(vceDir + File.separator + from_name);		
		String[] parts = from_name.split("\\.");
		String to_name = parts[0]+"."+parts[1]+"."+parts[2]+"."+parts[3]+"."+parts[4]+"."+ groupName;		
		File to = new File(vceDir + File.separator + to_name);
		from.renameTo(to);
		
		int currentPosition = Integer.parseInt(parts[4]);
		moveVceToTop(context, currentPosition-1);
		
	}
	
	/**
	 * Drops the sixth (group) part and moves the entry to the bottom, finding its list index the
	 * same way as changeGroup.
	 */
	public static void removeGroup(Context context, String vceCacheName) {
		String vceDir = VCache.getRootDir() + File.separator + vceCacheName.replace(" ", ".");
		String from_name = VCache.getPackageFileName(vceDir);		
		File from = new File(vceDir + File.separator + from_name);		
		String[] parts = from_name.split("\\.");
		String to_name = parts[0]+"."+parts[1]+"."+parts[2]+"."+parts[3]+"."+parts[4];		
		File to = new File(vceDir + File.separator + to_name);
		from.renameTo(to);
		
		int currentPosition = Integer.parseInt(parts[4]);
		moveVceToBottom(context, currentPosition-1);
		
	}
	
	
	// Renames the package file so that its fifth dot-separated part holds the sort order,
	// keeping an optional sixth part (the group)
	private static void update(Context context, String vceCacheName, int sortOrder) {
		String vceDir = VCache.getRootDir() + File.separator + vceCacheName.replace(" ", ".");
		String from_name = VCache.getPackageFileName(vceDir);
		String[] parts = from_name.split("\\.");		
		// Renames only when the order is missing or differs; for example, p.q.r.s.7.math with
		// sortOrder 3 becomes p.q.r.s.3.math.
		if(parts.length<5 || Integer.parseInt(parts[4])!=sortOrder) {
			String to_name = parts[0]+"."+parts[1]+"."+parts[2]+"."+parts[3]+"."+sortOrder;
			if (parts.length>5) {
				to_name += "."+parts[5];
			}
			File from = new File(vceDir + File.separator + from_name);
			File to = new File(vceDir + File.separator + to_name);
			from.renameTo(to);
		}
	}

	public static void moveVceToTop(Context context, int vceIdFrom) {
		
		move(context, vceIdFrom, 0);
	}

	public static void moveVceToBottom(Context context, int vceIdFrom) {
		
		// -1 is resolved to the last index inside move.
		move(context, vceIdFrom, -1);
	}

	/**
	 * Indexes are 0-based positions in the freshly renumbered list. Entries between the two
	 * positions shift by one, and the moved entry takes order vceIdTo+1.
	 */
	public static void move(Context context, int vceIdFrom, int vceIdTo) {		
		ArrayList<String> vceList = getAll(context, true);
		try {
			if(vceIdTo<0){
				vceIdTo = vceList.size()-1;
			}
			// With [A,B,C,D], move(3,0) gives A, B and C orders 2, 3 and 4 and gives D order 1, so
			// the list reads D,A,B,C. move(0,-1) gives B, C and D orders 1, 2 and 3 and gives A
			// order 4. An out-of-range index throws, and the exception is swallowed.
			if (vceIdFrom<vceIdTo) {
				for (int i = vceIdFrom+1; i<=vceIdTo; i++){
					update(context, vceList.get(i), i);
				}
			} else if (vceIdFrom>vceIdTo) {
				for (int i = vceIdTo; i<vceIdFrom; i++){
					update(context, vceList.get(i), i+2);
				}
			}
			update(context, vceList.get(vceIdFrom), vceIdTo+1);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Swaps the entry's order with the one before it, using the orders read from their details.
	 * Nothing changes when the entry is first or not found.
	 */
	public static void moveUp(Context context, String vceCacheName) {		
		ArrayList<String> vceList = getAll(context, true);
		try {
			for (int i = 0;i<vceList.size(); i++){
				String vceName = vceList.get(i);
				if(vceName.equals(vceCacheName.replace(" ","."))){
					if(i>0){
						String tmp_vceName = vceList.get(i-1);
						VCache.vceDetails vd = VCache.getVceDetails(vceName);
						VCache.vceDetails tmp_vd = VCache.getVceDetails(tmp_vceName);
						update(context, tmp_vceName, vd.order);
						update(context, vceName, tmp_vd.order);
					}
					break;
				}
			}			
		} catch (Exception e) {
		}	
		
	}
	
	public static void moveDown(Context context, String vceCacheName) {		
		ArrayList<String> vceList = getAll(context, true);
		try {
			// The loop stops before the last entry, so asking to move the last one down does
			// nothing.
			for (int i = 0;i<vceList.size()-1; i++){
				String vceName = vceList.get(i);
				if(vceName.equals(vceCacheName.replace(" ","."))){
					String tmp_vceName = vceList.get(i+1);
					VCache.vceDetails vd = VCache.getVceDetails(vceName);
					VCache.vceDetails tmp_vd = VCache.getVceDetails(tmp_vceName);
					update(context, tmp_vceName, vd.order);
					update(context, vceName, tmp_vd.order);
					break;
				}
			}			
		} catch (Exception e) {
		}	
		
	}
	
}
