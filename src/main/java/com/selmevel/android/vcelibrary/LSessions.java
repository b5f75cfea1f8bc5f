/*
 * Saves, lists, restores and deletes exam sessions as files in the cache, doing the disk work in
 * AsyncTasks and reporting back to listeners on the main thread. A save serializes the session
 * settings and every question's state from Vce.STATIC_IN_MEMORY into bytes. It stores them under a
 * file name that itself carries the time, completion percent, auto-save flag, seed and question
 * counts. Listing parses those names back into SavedData objects, which restore and the removal
 * methods take as input. Restore reads the bytes in exactly the order SaveAsync wrote them, so the
 * in-memory question tree must have the same shape at both times.
 */
package com.selmevel.android.vcelibrary;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/** Handles sessions of exams according to the listener pattern
*/
public class LSessions
{
    // ------ restore state --------------------------------------------------

    public static class RestoreParams {
        public int examNr;
        public int setletNr;
        /**
         * Number of entries in showSectionNrs: 1 when the stored marker is non-negative, otherwise
         * minus the marker minus one.
         */
        public int nrOfSections;
        /**
         * Left null when nrOfSections is 0.
         */
        public int [] showSectionNrs;
        public int count;
        public int currentPosition;



        /**
         * Stored after all question states, so it is only read correctly if every question
         * consumed exactly its own bytes.
         */
        public int rangeStart;
        public int rangeNr;

        public boolean moveForwardOnly;
        public boolean allowShowAnswers;
        public boolean allowCalculator;
        public boolean allowReview;
        public boolean displayTimer;
        public boolean trainingMode;

        /**
         * Not part of the stored data; RestoreAsync always sets both to 0.
         */
        public int ret11;
        public int ret12;
        /**
         * RestoreAsync leaves this at its default; the restored sections are in showSectionNrs.
         */
        public int showSectionNr;
    }

    static public interface RestoreListener {
        /**
         * Called on the main thread; params is null when the stored bytes could not be read, and
         * removeSession is handed through unchanged from restore.
         */
        void onStateRestored(RestoreParams params, SavedData state, boolean removeSession);
    }

    /**
     * Reads a stored session back in the background, applies each question's saved state to the
     * in-memory Vce and hands the session settings to the listener.
     */
    private static class RestoreAsync extends AsyncTask<SavedData, Void, RestoreParams> {

        private final RestoreListener mListener;
        private SavedData mState;
        private boolean mRemove;

        public RestoreAsync(RestoreListener listener, boolean removeSession) {
            mListener = listener;
            mRemove = removeSession;
        }

        /**
         * Returns null on any read failure; otherwise a RestoreParams filled from the header, the
         * trailing range fields and the section list, with question states applied along the way.
         */
        protected RestoreParams doInBackground(SavedData... params) {
            Vce vce=Vce.STATIC_IN_MEMORY;
            RestoreParams p = null;
            mState = params[0];
            int examNr, setletNr, showSectionNr, nrOfSections;

            // Loads the bytes that SaveAsync stored under this same file name.
            byte[] array = VCache.getByteArray(mState.state);
            ByteArrayInputStream is = new ByteArrayInputStream(array);
            ObjectInputStream in;
            try
            {
                in = new ObjectInputStream(is);

                // Header order examNr, setletNr, section marker must stay in step with SaveAsync.
                examNr = in.readInt();
                setletNr = in.readInt();
                showSectionNr = in.readInt();
                // A negative value encodes the number of stored section numbers
                if (showSectionNr > -1) {
                    // A non-negative marker is itself the single section number; it is copied into
                    // showSectionNrs below without further reads.
                    nrOfSections = 1;
                } else {
                    // Example: SaveAsync writes -4 for three sections, giving 4 - 1 = 3; the -1
                    // written for a null array gives 0 sections.
                    nrOfSections = -showSectionNr - 1;
                }
                p= new RestoreParams();
            }
            catch (StreamCorruptedException e)
            {
                // p is still null here, so the listener receives null; auto saves are cleared on
                // this path too.
                clearAutoStates();
                return p;
            }
            catch (IOException e)
            {
                clearAutoStates();
                return p;
            }

            try {
                p.examNr            = examNr;
                p.setletNr          = setletNr;
                p.nrOfSections      = nrOfSections;

                // These reads follow the header in the order SaveAsync wrote them.
                p.count             = in.readInt();
                p.currentPosition   = in.readInt();

                p.moveForwardOnly   = in.readBoolean();
                p.allowShowAnswers  = in.readBoolean();
                p.allowCalculator   = in.readBoolean();
                p.allowReview       = in.readBoolean();
                p.displayTimer      = in.readBoolean();
                p.trainingMode      = in.readBoolean();

                // Each question reads its own bytes through restoreState, so exams, setlets and
                // questions must be visited in the same order and number as at save time or every
                // later field is misread.
                if (vce.isCaseStudyBased()) {
                    Iterator<VExam> examIter = vce.mExams.iterator();
                    while(examIter.hasNext()) {
                        VExam e = examIter.next();
                        Iterator<VSetLet> setletIter = e.setlets().iterator();
                        while(setletIter.hasNext()) {
                            VSetLet s = setletIter.next();
                            Iterator<VQuestion> questionIter = s.questions().iterator();
                            while(questionIter.hasNext()) {
                                VQuestion q = questionIter.next();
                                q.restoreState(in);
                            }
                        }
                    }
                } else {
                    Iterator<VExam> examIter = vce.mExams.iterator();
                    while(examIter.hasNext()) {
                        VExam e = examIter.next();
                        Iterator<VQuestion> iter = e.questions().iterator();
                        while(iter.hasNext()) {
                            VQuestion q = iter.next();
                            q.restoreState(in);
                        }
                    }
                }

                p.ret11 = 0;
                p.ret12 = 0;

                // Range fields come after all question states, matching SaveAsync.
                p.rangeStart = in.readInt();
                p.rangeNr = in.readInt();

                if (p.nrOfSections>0) {
                    p.showSectionNrs = new int[p.nrOfSections];
                    // Only a negative marker has a list of section numbers at the end of the
                    // stream.
                    if (showSectionNr > -1) {
                        p.showSectionNrs[0] = showSectionNr;
                    } else {
                        for (int i=0; i<p.nrOfSections; i++) {
                            p.showSectionNrs[i] = in.readInt();
                        }
                    }
                }
            }
            catch (StreamCorruptedException e)
            {
                // A failure after the header returns null even if some questions have already run
                // restoreState.
                p = null;
            }
            catch (IOException e)
            {
                p = null;
            }

            // Auto-save files are deleted after every restore attempt, including the one just read
            // when it was an auto save.
            clearAutoStates();

            return p;
        }

        @Override
        protected void onPostExecute(RestoreParams result) {
            super.onPostExecute(result);
            // Clears auto saves a second time, here on the main thread, before the listener is
            // told.
            clearAutoStates();
            if (mListener != null) {
                mListener.onStateRestored(result, mState, mRemove);
            }
        }
    }



    /**
     * Starts only for a non-null state with a non-empty file name; otherwise the listener is never
     * called.
     */
    public static void restore(RestoreListener listener, SavedData state, boolean removeSession) {
        if (state!=null && !"".equals(state.state) ) {
            RestoreAsync rstate = new RestoreAsync(listener,removeSession);
            rstate.execute(state);
        }
    }


    // ------ save state -----------------------------------------------------

    public static void save(    int examNr,
                                int setletNr,
                                int [] showSectionNrs,
                                int count,
                                int currentPosition,
                                boolean moveForwardOnly,
                                boolean allowShowAnswers,
                                boolean allowCalculator,
                                boolean allowReview,
                                boolean displayTimer,
                                boolean trainingMode,
                                long seed,
                                int nrOfQuestions,
                                int wrongCount,
                                int rangeStart,
                                int rangeNr,
                                boolean isAutoSave)
    {
        // Arguments reach the background task in a Bundle under the keys "1" to "17"; SaveAsync
        // reads them back by the same keys, so both lists must change together.
        Bundle bundle = new Bundle();
        bundle.putInt("1", examNr);
        bundle.putInt("2", setletNr);
        bundle.putIntArray("3", showSectionNrs);
        bundle.putInt("4", count);
        bundle.putInt("5", currentPosition);
        bundle.putBoolean("6", moveForwardOnly);
        bundle.putBoolean("7", allowShowAnswers);
        bundle.putBoolean("8", allowCalculator);
        bundle.putBoolean("9", allowReview);
        bundle.putBoolean("10", displayTimer);
        bundle.putBoolean("11", trainingMode);
        bundle.putLong("12", seed);
        bundle.putInt("13", nrOfQuestions);
        bundle.putInt("14", wrongCount);
        bundle.putInt("15", rangeStart);
        bundle.putInt("16", rangeNr);
        bundle.putBoolean("17", isAutoSave);

        // Question states are taken from Vce.STATIC_IN_MEMORY when the task runs, not at this
        // call, so answers changed in between end up in the file.
        new SaveAsync().execute(bundle);
    }

    /**
     * Serializes a session to bytes and stores them in the cache under a new file name that
     * encodes its summary for list().
     */
    private static class SaveAsync extends AsyncTask<Bundle, Void, Void> {

        protected Void doInBackground(Bundle... params) {

            Bundle bundle=params[0];

            int examNr = bundle.getInt("1");
            int setletNr = bundle.getInt("2");
            int[] showSectionNrs = bundle.getIntArray("3");
            int count = bundle.getInt("4");
            int currentPosition = bundle.getInt("5");
            boolean moveForwardOnly = bundle.getBoolean("6");
            boolean allowShowAnswers = bundle.getBoolean("7");
            boolean allowCalculator = bundle.getBoolean("8");
            boolean allowReview = bundle.getBoolean("9");
            boolean displayTimer = bundle.getBoolean("10");
            boolean trainingMode = bundle.getBoolean("11");
            long seed = bundle.getLong("12");
            int nrOfQuestions = bundle.getInt("13");
            int wrongCount = bundle.getInt("14");
            int rangeStart = bundle.getInt("15");
            int rangeNr = bundle.getInt("16");
            boolean isAutoSave = bundle.getBoolean("17");

            Vce vce = Vce.STATIC_IN_MEMORY;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream out = null;

            try
            {
                out = new ObjectOutputStream(os);

                out.writeInt(examNr);
                out.writeInt(setletNr);
                // Section marker: -1 for a null array, otherwise -(length + 1), so two sections
                // give -3; the section numbers themselves go at the very end.
                if (showSectionNrs==null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(-showSectionNrs.length -1);
                }

                out.writeInt(count);
                out.writeInt(currentPosition);
                out.writeBoolean(moveForwardOnly);
                out.writeBoolean(allowShowAnswers);
                out.writeBoolean(allowCalculator);
                out.writeBoolean(allowReview);
                out.writeBoolean(displayTimer);
                out.writeBoolean(trainingMode);

                // Question states are written in the same exam, setlet and question order that
                // RestoreAsync reads them.
                if (vce.isCaseStudyBased()) {
                    Iterator<VExam> examIter = vce.mExams.iterator();
                    while(examIter.hasNext()) {
                        VExam e = examIter.next();
                        Iterator<VSetLet> setletIter = e.setlets().iterator();
                        while(setletIter.hasNext()) {
                            VSetLet s = setletIter.next();
                            Iterator<VQuestion> questionIter = s.questions().iterator();
                            while(questionIter.hasNext()) {
                                VQuestion q = questionIter.next();
                                q.saveState(out);
                            }
                        }
                    }
                } else {
                    Iterator<VExam> examIter = vce.mExams.iterator();
                    while(examIter.hasNext()) {
                        VExam e = examIter.next();
                        Iterator<VQuestion> iter = e.questions().iterator();
                        while(iter.hasNext()) {
                            VQuestion q = iter.next();
                            q.saveState(out);
                        }
                    }
                }

                out.writeInt(rangeStart);
                out.writeInt(rangeNr);

                // A zero-length array writes marker -1 and no numbers, which restores as zero
                // sections.
                if (showSectionNrs != null) {                    
                    for (int i=0; i<showSectionNrs.length; i++) {
                        out.writeInt(   showSectionNrs[i]);
                    }
                }
            }
            catch (IOException e)
            {

            }
            finally
            {

                try
                {
                    if (out != null)
                    {
                        // Closing flushes the object stream's internal buffer into os, which
                        // toByteArray below needs to see every byte.
                        out.flush();
                        out.close();
                    }
                    if (os != null)
                    {
                        os.flush();
                        os.close();
                    }
                }
                catch (IOException e)
                {
                }
            }

            byte[] array = os.toByteArray();

            // Percent of answered questions for examNr, or for all exams when examNr is negative.
            int percent = completedPercent(vce, examNr);
            // Auto saves are marked by adding 200, so 60 becomes 260; getDetailsFromFileName
            // treats anything above 150 as an auto save and subtracts 200 again.
            percent = isAutoSave ? percent+200 : percent;

            // Name layout is STATE.millis.percent, optionally followed by .seed and then .count,
            // split on dots when listing.
            StringBuilder sb = new StringBuilder(VConst.STATE);
            sb.append(".");
            sb.append(System.currentTimeMillis());
            sb.append(".");
            sb.append(percent);

            // The seed is written when non-zero or when a question count follows, so a count
            // always lands in the fifth piece.
            if (seed != 0 || nrOfQuestions>0) {
                sb.append(".");
                sb.append(seed);
            }

            // A positive nrOfQuestions is stored as is, and wrongCount is then not stored at all.
            if (nrOfQuestions>0) {
                sb.append(".");
                sb.append(nrOfQuestions);
            } else {
                if (wrongCount>0) {
                    // A placeholder seed of 0 keeps the wrong count in the fifth piece.
                    if (seed == 0) {
                        sb.append(".0");
                    }
                    sb.append(".");
                    // Multiplying by 4096 lets one number carry both counts: wrongCount 3 gives
                    // 12288, decoded as nrOfQuestions 12288 % 4096 = 0 and wrongCount 12288 / 4096
                    // = 3.
                    sb.append(wrongCount * 4096);
                }
            }

            // Every save creates a new file because the name contains the current time; earlier
            // saves stay until removed.
            VCache.saveByteArray(sb.toString(),array);

            return null;
        }
    }

    // ------ list saved states ----------------------------------------------

    /** Callback for the asynchronous list(ListListener) method.
     */
    static public interface ListListener {
        /**
         * Called on the main thread with the states sorted oldest first.
         */
        void onListCompleted(ArrayList<SavedData> states);
    }

    /**
     * Summary of one saved session, built entirely from its file name and the name of the
     * directory holding it.
     */
    static public class SavedData
    {
        /**
         * The file name itself; restore and remove use it to locate the file.
         */
        public String state;
        /**
         * Save time in milliseconds from the name; list() sorts by it.
         */
        private long timeinms;
        public String date;
        public String time;
        /**
         * Display text such as "75%" or "75% (auto save)", not a number.
         */
        public String percent;
        /**
         * Name of the cache subdirectory the file was found in.
         */
        public String vcefile;
        /**
         * 0 when the name has no seed piece.
         */
        public long seed;
        /**
         * This and wrongCount are both decoded from the fifth piece of the name.
         */
        public int nrOfQuestions;
        public int wrongCount;
        public boolean isAutoSave;
    }

    /**
     * Runs list() off the main thread and delivers the result to the listener.
     */
    private static class ListAsync extends AsyncTask<Void, Void, ArrayList<SavedData>> {

        private ListListener mListener;

        ListAsync(ListListener listener) {
            mListener = listener;
        }

        @Override
        protected ArrayList<SavedData> doInBackground(Void... params) {
            return list();
        }

        @Override
        protected void onPostExecute(ArrayList<SavedData> result) {
            super.onPostExecute(result);
            if (mListener != null) {
                mListener.onListCompleted(result);
            }
        }
    }

    /** Asynchronous version of list() method.
     */
    public static void list(ListListener listener) {
        ListAsync listAsync = new ListAsync(listener);
        listAsync.execute();
    }

    /** Get a list of all saved user states. To do this, it iterates through all folders in the cache root and their state files.
     * @return a List with one entry for each saved state.
     */
    public static ArrayList<SavedData> list()
    {
        ArrayList<SavedData> ret = new ArrayList<SavedData>();
        // listFiles returns null when the root cannot be listed, hence the null check below.
        File[] vcedirs = new File(VCache.getRootDir()).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename)
            {
                return dir.isDirectory();
            }
        });

        // Accepts names whose first dot-separated piece equals VConst.STATE and that have at least
        // one more piece.
        FilenameFilter statesFilter = new FilenameFilter()
        {
            public boolean accept(File dir, String filename)
            {
                String[] pieces = filename.split("\\.");
                if (pieces.length>=2)
                    if (pieces[0].equals(VConst.STATE))
                        return true;
                return false;
            }
        };


        if (vcedirs!=null) {
            for(File vcedir : vcedirs) {
                File[] files = new File(vcedir.getAbsolutePath()).listFiles(statesFilter);
                if(files!=null) {
                    for(File file : files) {
                        // vcefile is the directory name, which remove needs to rebuild the file's
                        // path.
                        SavedData statedata = getDetailsFromFileName(file.getName());
                        statedata.vcefile = vcedir.getName();
                        ret.add(statedata);
                    }
                }
            }
        }


        class savedStatesComparator implements Comparator<SavedData>
        {
                public int compare(SavedData obj1, SavedData obj2)
                 {
                        // Orders ascending by save time, so the oldest state comes first.
                        if (obj2.timeinms > obj1.timeinms)
                             return -1;
                        else if (obj2.timeinms == obj1.timeinms)
                            return 0;
                        else
                            return 1;

                 }
        }

        Collections.sort(ret, new savedStatesComparator());
        return ret;
    }

    /**
     * Deletes every auto-saved state in all directories, but does nothing while
     * VceDownloadAsync.instances() is non-empty.
     */
    public static void clearAutoStates() {
        if (VceDownloadAsync.instances().isEmpty()) {
            ArrayList<SavedData> states = list();
            for (SavedData state : states) {
                if (state.isAutoSave) {
                    remove(state);
                }
            }
        }
    }

    /** Remove a saved user state.
     * @param state for this state, a file is removed.
     */
    public static void remove(SavedData state)
    {
        // Does nothing for null or an empty file name; the path is root/vcefile/state, so vcefile
        // must be set as list() does.
        if (state!=null && !"".equals(state.state) ) {
            File stateFile=new File(VCache.getRootDir()+File.separator+state.vcefile+File.separator+state.state);
            try {
                // The result of delete is not checked, so a file that is already gone causes no
                // error.
                stateFile.delete();
            } catch (Exception e) {}

        }
    }

    /**
     * Called on the main thread after RemoveAllAsync finishes.
     */
    public static interface RemoveAllListener {
        void onAllRemoved();
    }

    /**
     * Removes saved states in the background; the Boolean argument chooses between all states and
     * auto saves only.
     */
    private static class RemoveAllAsync extends AsyncTask<Boolean, Void, Void> {

        private RemoveAllListener mListener;

        RemoveAllAsync(RemoveAllListener listener) {
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Boolean... booleans) {

            boolean autoSaves = booleans[0];

            ArrayList<SavedData> states=list();

            for (SavedData state : states) {
                // With autoSaves false every state is removed; with true only auto saves.
                if (!autoSaves || state.isAutoSave) {
                    remove(state);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mListener != null) {
                mListener.onAllRemoved();
            }
        }
    }

    /** Remove all saved user states. Note that this means also the states for other exams besides the currently selected one.
     */
    public static void removeAll(RemoveAllListener listener) {
        // Passes false, so manual and auto saves of every exam are removed.
        new RemoveAllAsync(listener).execute(false);
    }

    public static interface RemoveAllForListener {
        void onAllForRemoved();
    }

    /**
     * Removes every state stored in the directory whose name equals the given string.
     */
    private static class RemoveAllForAsync extends AsyncTask<String, Void, Void> {

        private RemoveAllForListener mListener;

        RemoveAllForAsync(RemoveAllForListener listener) {
            mListener = listener;
        }

        @Override
        protected Void doInBackground(String... strings) {

            ArrayList<SavedData> states=list();
            for (int i=states.size()-1; i>=0; i--) {
                // Compared exactly and case-sensitively with SavedData.vcefile, the directory
                // name.
                if (states.get(i).vcefile.equals(strings[0])) {
                    remove(states.get(i));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mListener != null) {
                mListener.onAllForRemoved();
            }
        }
    }

    /** Remove all saved user states for the given exam.
     */
    public static void removeAllFor(String exam, RemoveAllForListener listener) {
        // exam is matched against cache directory names, not an exam index.
        new RemoveAllForAsync(listener).execute(exam);
    }


    /** Extract date, time and other details of a saved state from its file name.
     * @param fileName name of file containing a user state.
     * @return SavedData containing file name and timestamp.
     */
    private static SavedData getDetailsFromFileName(String fileName)
    {

        // Expects the layout SaveAsync writes: pieces[1] the time in milliseconds and pieces[2]
        // the percent, both numeric.
        SavedData state = new SavedData();
        state.state = fileName;

        String[] pieces = fileName.split("\\.");

        long timeinms = Long.parseLong(pieces[1]);
        state.timeinms = timeinms;
        java.text.DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // Formatted in the device's default time zone, which SimpleDateFormat uses unless told
        // otherwise.
        state.date = df.format(timeinms);
        df = new SimpleDateFormat("HH:mm", Locale.US);
        state.time = df.format(timeinms);

        state.isAutoSave = false;

        int percent = Integer.parseInt(pieces[2]);

        // 150 separates the ranges: plain percents are 0 to 100, auto saves 200 to 300. Example:
        // 275 becomes 75 with isAutoSave true.
        if (percent>150) {
            percent -= 200;
            state.isAutoSave = true;
            state.percent = percent + "% (auto save)";
        } else {
            state.percent = percent + "%";
        }

        if (pieces.length>4) {
            // Example: 20 gives nrOfQuestions 20 and wrongCount 0; 8192 gives nrOfQuestions 0 and
            // wrongCount 2.
            int val = Integer.parseInt(pieces[4]);
            state.nrOfQuestions = val % 4096;
            state.wrongCount = val / 4096;
        }

        // pieces[3] is the seed, or the placeholder 0 SaveAsync writes before a wrong count.
        if (pieces.length>3) {
            state.seed = Long.parseLong(pieces[3]);
        }
        return state;
    }

    // ------ compute completion ---------------------------------------------

    /** Used when saving a state to compute the completion percentage of an exam. It returns the percentage of completion.
     * @param examNr index of exam to return completion percentage for (<0 means all exams).
     */
    private static int completedPercent(Vce vce, int examNr)
    {
        // Counts all questions and the unanswered ones over the chosen exam or all exams, walking
        // setlets only for case-study files.
        int incompleteNr=0;
        int totalNr=0;
        if (vce.isCaseStudyBased()) {
            if (examNr<0) {

                Iterator<VExam> examIter = vce.exams().iterator();
                while(examIter.hasNext()) {
                    VExam e = examIter.next();
                    Iterator<VSetLet> setletIter = e.setlets().iterator();
                    while(setletIter.hasNext()) {
                        VSetLet s = setletIter.next();
                        Iterator<VQuestion> iter = s.questions().iterator();
                        while(iter.hasNext()) {
                            VQuestion q = iter.next();
                            totalNr++;
                            if (!q.isAnswered()) {
                                incompleteNr++;
                            }
                        }
                    }
                }
            } else {
                VExam e = vce.exam(examNr);
                Iterator<VSetLet> iter = e.setlets().iterator();
                while(iter.hasNext()) {
                    VSetLet s = iter.next();
                    Iterator<VQuestion> iter2 = s.questions().iterator();
                    while(iter2.hasNext()) {
                        VQuestion q = iter2.next();
                        totalNr++;
                        if (!q.isAnswered()) {
                            incompleteNr++;
                        }
                    }
                }

            }
        } else {
            if (examNr<0) {
                Iterator<VExam> iter = vce.exams().iterator();
                while(iter.hasNext()) {
                    VExam e = iter.next();
                    Iterator<VQuestion> iter2 = e.questions().iterator();
                    while(iter2.hasNext()) {
                        VQuestion q = iter2.next();
                        totalNr++;
                        if (!q.isAnswered()) {
                            incompleteNr++;
                        }
                    }
                }
            } else {
                VExam e = vce.exam(examNr);
                Iterator<VQuestion> iter2 = e.questions().iterator();
                while(iter2.hasNext()) {
                    VQuestion q = iter2.next();
                    totalNr++;
                    if (!q.isAnswered()) {
                        incompleteNr++;
                    }
                }
            }
        }

        // Integer division floors, so 7 of 9 answered gives 700 / 9 = 77; totalNr must be
        // positive.
        int ret = (totalNr - incompleteNr) * 100 / totalNr;
        return ret;
    }

}
