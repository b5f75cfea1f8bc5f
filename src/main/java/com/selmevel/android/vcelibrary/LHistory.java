/*
 * Keeps a history of finished exam attempts in a private SharedPreferences file, and saves and
 * restores in-progress exam state as byte arrays in VCache. Each history entry is stored as flat
 * keys, each field prefix followed by the entry index, plus one count key: add appends at the
 * count, get and getAll read indices below it, and remove rewrites the whole file. save packs the
 * seed and counters into the returned state name and serializes the settings and every question's
 * state on a background AsyncTask. restore parses that name back and reads the stream in the same
 * order, writing into the questions of Vce.STATIC_IN_MEMORY, so the write order in SaveAsync and
 * the read order in RestoreAsync must stay matched field for field.
 */
package com.selmevel.android.vcelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class LHistory {

    /**
     * The first constant names the preferences file and NROFHISTORYENTRIES keys the entry count;
     * the other entry constants are key prefixes with the index appended, so entry 3's score is
     * stored under "SCOREHISTORYENTRY3".
     */
    public static final String SETTINGS_HISTORY = "SETTINGS_HISTORY";
    public static final String SETTINGS_HISTORYSTATE = "SETTINGS_HISTORYSTATE";
    public static final String SETTINGS_NROFHISTORYENTRIES = "NROFHISTORYENTRIES";
    public static final String SETTINGS_VCENRHISTORYENTRY = "VCENRHISTORYENTRY";
    public static final String SETTINGS_VCETITLEHISTORYENTRY = "VCETITLEHISTORYENTRY";
    public static final String SETTINGS_FILENAMEHISTORYENTRY = "FILENAMEHISTORYENTRY";
    public static final String SETTINGS_DATEHISTORYENTRY = "DATEHISTORYENTRY";
    public static final String SETTINGS_TIMEHISTORYENTRY = "TIMEHISTORYENTRY";
    public static final String SETTINGS_ELAPSEDHISTORYENTRY = "ELAPSEDHISTORYENTRY";
    public static final String SETTINGS_EXAMNRHISTORYENTRY = "EXAMNRHISTORYENTRY";
    public static final String SETTINGS_SCOREHISTORYENTRY = "SCOREHISTORYENTRY";
    public static final String SETTINGS_GRADEHISTORYENTRY = "GRADEHISTORYENTRY";

    /**
     * Instance fields hold one history entry as read from or written to preferences; state is the
     * save name that RemoveAllFor uses to locate the entry's state file.
     */
    private String state;
    private String vceNr;
    private String vceTitle;
    private String vceSourceUri;
    private String date;
    private String time;
    private String elapsed;
    private int examNr;
    private int score;
    private String grade;

    public LHistory(String state, String vceNr, String vceTitle,
                    String vceSourceUri, String date, String time,
                    String elapsed, int examNr, int score, String grade) {
        super();
        this.state = state;
        this.vceNr = vceNr;
        this.vceTitle = vceTitle;
        this.vceSourceUri = vceSourceUri;
        this.date = date;
        this.time = time;
        this.elapsed = elapsed;
        this.examNr = examNr;
        this.score = score;
        this.grade = grade;
    }

    /**
     * Values decoded from a state name by getDetailsFromFileName and handed to RestoreListener
     * next to the RestoreParams read from the stream.
     */
    public static class SavedData
    {
        public int nrOfQuestions;
        public int wrongCount;
        public String state;
        public String vcefile;
        public long seed;
    }

    /**
     * Reverses the name built by save, whose form is HSTATE[.seed[.packed]]; the packed value
     * holds either nrOfQuestions alone or wrongCount times 4096. For example "HSTATE.777.12288"
     * gives seed 777, nrOfQuestions 0 and wrongCount 3, while "HSTATE.0.20" gives seed 0 and
     * nrOfQuestions 20. A name without dots leaves seed and both counts at 0.
     */
    private static SavedData getDetailsFromFileName(String fileName)
    {
        SavedData state = new SavedData();
        state.state = fileName;
        // split takes a regular expression, so the dot must be escaped or every character would
        // count as a separator.
        String[] parts = fileName.split("\\.");
        if (parts.length > 2)
        {
            int val = Integer.parseInt(parts[2]);
            state.nrOfQuestions = val % 4096;
            state.wrongCount = val / 4096;
        }
        if (parts.length > 1)
        {
            state.seed = Long.parseLong(parts[1]);
        }
        return state;
    }


    /**
     * Called on the main thread once restoring ends: both arguments are null when no name was
     * given, and RestoreParams is null with SavedData set when the cache has no bytes or reading
     * failed.
     */
    public interface RestoreListener
    {
        void onStateRestored(RestoreParams state, SavedData data);
    }

    /**
     * Restores a previous state from a save file
     * @param listener listener to call when state has been restored
     * @param state filename for state
     */
    public static void restore(final RestoreListener listener, final String state)
    {
        // A null or empty name skips the background task and calls the listener at once, on the
        // caller's thread.
        if (state != null && !state.isEmpty())
        {
            RestoreAsync rstate = new RestoreAsync(listener);
            rstate.execute(state);
        }
        else if (listener != null)
        {
            listener.onStateRestored(null, null);
        }
    }

    /**
     * mState is set in doInBackground and read in onPostExecute; AsyncTask runs these in that
     * order, so the listener sees the decoded name.
     */
    private static class RestoreAsync extends AsyncTask<String, Void, RestoreParams>
    {
        private final RestoreListener mListener;
        private SavedData mState;

        public RestoreAsync(RestoreListener listener)
        {
            mListener = listener;
        }

        @Override
        protected RestoreParams doInBackground(String... params)
        {
            // Restoring writes into the questions of the shared in-memory exam, so it must already
            // hold the same exams, setlets and questions that were present when the state was
            // saved.
            Vce vce = Vce.STATIC_IN_MEMORY;

            RestoreParams ret = null;
            mState = getDetailsFromFileName(params[0]);

            // The cache key is the full state name, the same key SaveAsync writes under.
            byte[] array = VCache.getByteArray(mState.state);
            if (array == null) return ret;
            ByteArrayInputStream is = new ByteArrayInputStream(array);
            try
            {
                ObjectInputStream in = new ObjectInputStream(is);
                int examNr = in.readInt();
                int setletNr = in.readInt();
                int showSectionNr = in.readInt();
                // SaveAsync writes -1 for no section array and -length-1 otherwise, so -1 decodes
                // to 0 sections and -4 decodes to 3; a non-negative value is treated as a single
                // section number stored inline.
                int nrOfSections = showSectionNr > -1 ? 1 : -showSectionNr - 1;

                ret = new RestoreParams();
                ret.examNr = examNr;
                ret.setletNr = setletNr;
                ret.nrOfSections = nrOfSections;

                ret.count = in.readInt();
                ret.moveForwardOnly = in.readBoolean();
                ret.allowShowAnswers = in.readBoolean();
                ret.allowCalculator = in.readBoolean();
                ret.allowReview = in.readBoolean();
                ret.displayTimer = in.readBoolean();
                ret.trainingMode = in.readBoolean();

                // The traversal must match SaveAsync exactly: by setlet for case-study exams,
                // otherwise directly by exam, or each question would read another question's
                // bytes.
                if (vce.isCaseStudyBased())
                {
                    for (VExam e : vce.mExams)
                    {
                        for (VSetLet s : e.setlets())
                        {
                            for (VQuestion q : s.questions())
                            {
                                q.restoreState(in);
                            }
                        }
                    }
                }
                else
                {
                    for (VExam e : vce.mExams)
                    {
                        for (VQuestion q : e.questions())
                        {
                            q.restoreState(in);
                        }
                    }
                }

                // These two fields are not in the stream and always come back as 0.
                ret.ret11 = 0;
                ret.ret12 = 0;

                // The range values follow the question states because that is where SaveAsync
                // writes them.
                ret.rangeStart = in.readInt();
                ret.rangeNr = in.readInt();

                // The section numbers are last in the stream; with no sections saved, nrOfSections
                // is 0 and showSectionNrs stays null.
                if (nrOfSections > 0)
                {
                    ret.showSectionNrs = new int[nrOfSections];
                    if (showSectionNr > -1)
                    {
                        ret.showSectionNrs[0] = showSectionNr;
                    }
                    else
                    {
                        for (int i = 0; i < nrOfSections; i++)
                        {
                            ret.showSectionNrs[i] = in.readInt();
                        }
                    }
                }
            }
            catch (StreamCorruptedException e)
            {
                // StreamCorruptedException is an IOException, so both handlers give the same null
                // result.
                ret = null;
            }
            catch (IOException e)
            {
                ret = null;
            }

            // This is null when reading fails, so a state read only in part is not reported as
            // restored.
            return ret;
        }

        @Override
        protected void onPostExecute(RestoreParams result)
        {
            super.onPostExecute(result);

            if (mListener != null)
            {
                mListener.onStateRestored(result, mState);
            }
        }
    }

    /**
     * Settings read back by RestoreAsync, in the shape save received them.
     */
    public static class RestoreParams
    {
        public int examNr;
        public int setletNr;
        public int showSectionNr;
        public int nrOfSections;
        public int[] showSectionNrs;
        public int count;
        public boolean moveForwardOnly;
        public boolean allowShowAnswers;
        public boolean allowCalculator;
        public boolean allowReview;
        public boolean displayTimer;
        public boolean trainingMode;
        public int ret11;
        public int ret12;
        public int rangeStart;
        public int rangeNr;
    }

    /**
     * Saves the current exam state to the cache.
     *
     * @return the name of the saved state.
     */
    public static String save(final int examNr, final int setletNr,
                              final int[] showSectionNrs, final int count, final boolean moveForwardOnly,
                              final boolean allowShowAnswers, final boolean allowCalculator,
                              final boolean allowReview, final boolean displayTimer,
                              final boolean trainingMode, final long seed, final int nrOfQuestions, final int wrongCount,
                              final int rangeStart, final int rangeNr)
    {
        // AsyncTask takes a single parameter type, so every argument travels to SaveAsync in one
        // Bundle.
        Bundle bundle = new Bundle();

        // The seed is appended whenever a count must follow it, so the packed value always lands
        // third. Seed 777 with wrongCount 3 gives HSTATE.777.12288, and seed 0 with only
        // wrongCount 3 gives HSTATE.0.12288 through the ".0" branch. With seed 0 and both counts 0
        // the name is just HSTATE, so such saves share one cache entry.
        StringBuilder stateName = new StringBuilder(VConst.HSTATE);
        if (seed != 0 || nrOfQuestions > 0)
        {
            stateName.append(".");
            stateName.append(seed);
        }
        if (nrOfQuestions > 0)
        {
            stateName.append(".");
            stateName.append(nrOfQuestions);
        }
        else if (wrongCount > 0)
        {
            if (seed == 0)
            {
                stateName.append(".0");
            }
            stateName.append(".");
            stateName.append(wrongCount * 4096);
        }


        // The keys "0" to "16" skip 5 and 12 to 14; SaveAsync must read the same keys.
        bundle.putString("0", stateName.toString());
        bundle.putInt("1", examNr);
        bundle.putInt("2", setletNr);
        bundle.putIntArray("3", showSectionNrs);
        bundle.putInt("4", count);
        bundle.putBoolean("6", moveForwardOnly);
        bundle.putBoolean("7", allowShowAnswers);
        bundle.putBoolean("8", allowCalculator);
        bundle.putBoolean("9", allowReview);
        bundle.putBoolean("10", displayTimer);
        bundle.putBoolean("11", trainingMode);
        bundle.putInt("15", rangeStart);
        bundle.putInt("16", rangeNr);

        // The bytes are written later on a background thread, so the returned name exists before
        // its cache entry does.
        SaveAsync save = new SaveAsync();
        save.execute(bundle);

        return stateName.toString();
    }

    /**
     * Serializes the header, every question's state and the trailing fields into a byte array and
     * stores it in VCache under the state name.
     */
    private static class SaveAsync extends AsyncTask<Bundle, Void, Void>
    {
        @Override
        protected Void doInBackground(Bundle... params)
        {
            Bundle bundle = params[0];
            String stateName = bundle.getString("0");
            final int examNr = bundle.getInt("1");
            final int setletNr = bundle.getInt("2");
            final int[] showSectionNrs = bundle.getIntArray("3");
            final int count = bundle.getInt("4");
            final boolean moveForwardOnly = bundle.getBoolean("6");
            final boolean allowShowAnswers = bundle.getBoolean("7");
            final boolean allowCalculator = bundle.getBoolean("8");
            final boolean allowReview = bundle.getBoolean("9");
            final boolean displayTimer = bundle.getBoolean("10");
            final boolean trainingMode = bundle.getBoolean("11");
            final int rangeStart = bundle.getInt("15");
            final int rangeNr = bundle.getInt("16");

            Vce vce = Vce.STATIC_IN_MEMORY;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try
            {
                out = new ObjectOutputStream(os);
                out.writeInt(examNr);
                out.writeInt(setletNr);
                // The length is stored as a negative number so that RestoreAsync can tell "no
                // array" (-1) from an array of n entries (-n-1) before reading the questions.
                if (showSectionNrs == null)
                {
                    out.writeInt(-1);
                }
                else
                {
                    out.writeInt(-showSectionNrs.length - 1);
                }
                out.writeInt(count);
                out.writeBoolean(moveForwardOnly);
                out.writeBoolean(allowShowAnswers);
                out.writeBoolean(allowCalculator);
                out.writeBoolean(allowReview);
                out.writeBoolean(displayTimer);
                out.writeBoolean(trainingMode);
                // Same nesting as RestoreAsync: by setlet for case-study exams, otherwise directly
                // by exam.
                if (vce.isCaseStudyBased())
                {
                    for (VExam e : vce.mExams)
                    {
                        for (VSetLet s : e.setlets())
                        {
                            for (VQuestion q : s.questions())
                            {
                                q.saveState(out);
                            }
                        }
                    }
                }
                else
                {
                    for (VExam e : vce.mExams)
                    {
                        for (VQuestion q : e.questions())
                        {
                            q.saveState(out);
                        }
                    }
                }

                out.writeInt(rangeStart);
                out.writeInt(rangeNr);

                // The section numbers go last, and only their count is in the header, so
                // RestoreAsync reads them after the range values.
                if (showSectionNrs != null)
                    for (int i = 0; i < showSectionNrs.length; i++)
                    {
                        out.writeInt(showSectionNrs[i]);
                    }

            }
            catch (IOException e)
            {
            }
            finally
            {
                // Closing the ObjectOutputStream flushes its internal block buffer into os;
                // toByteArray is taken only afterwards, so all written data is included.
                try
                {
                    if (out != null)
                    {
                        out.flush();
                        out.close();
                    }
                    if (os != null)
                    {
                        os.flush();
                        os.close();
                    }
                }
                catch (IOException e1)
                {
                }
            }

            byte[] array = os.toByteArray();
            VCache.saveByteArray(stateName, array);

            return null;
        }
    }

    /**
     * Adds the current exam to a history.
     */
    public static void add(final Context c, final String state,
                           final String vceNr, final String vceTitle, final String vceSourceUri,
                           final String date, final String time, final String elapsed, final int examNr,
                           final int score, final String grade)
    {
        // Appends at the index equal to the current count and raises the count in the same commit;
        // with 2 entries the new keys end in "2" and the count becomes 3. commit writes
        // synchronously, so this blocks the calling thread.
        SharedPreferences settings = c.getSharedPreferences(SETTINGS_HISTORY, Activity.MODE_PRIVATE);

        int nrOfHistoryEntries = settings.getInt(SETTINGS_NROFHISTORYENTRIES, 0);
        settings.edit()
                .putString(SETTINGS_HISTORYSTATE + nrOfHistoryEntries, state)
                .putString(SETTINGS_VCENRHISTORYENTRY + nrOfHistoryEntries, vceNr)
                .putString(SETTINGS_VCETITLEHISTORYENTRY + nrOfHistoryEntries,
                        vceTitle).putString(SETTINGS_FILENAMEHISTORYENTRY + nrOfHistoryEntries,
                        vceSourceUri)
                .putString(SETTINGS_DATEHISTORYENTRY + nrOfHistoryEntries, date)
                .putString(SETTINGS_TIMEHISTORYENTRY + nrOfHistoryEntries, time)
                .putString(SETTINGS_ELAPSEDHISTORYENTRY + nrOfHistoryEntries,
                        elapsed)
                .putInt(SETTINGS_EXAMNRHISTORYENTRY + nrOfHistoryEntries, examNr)
                .putInt(SETTINGS_SCOREHISTORYENTRY + nrOfHistoryEntries, score)
                .putString(SETTINGS_GRADEHISTORYENTRY + nrOfHistoryEntries,
                        grade).putInt(SETTINGS_NROFHISTORYENTRIES,
                ++nrOfHistoryEntries).commit();
    }


    /**
     * Gets the specified history entry
     *
     * @param c the context for the SharedPreferences file
     * @param index the index of the entry to retrieve
     * @return the history entry if the index is valid or null otherwise
     */
    public static LHistory get(Context c, int index)
    {
        // Only the upper bound is checked against the stored count; any key missing from the file
        // reads as "" or 0.
        SharedPreferences settings = c.getSharedPreferences(LHistory.SETTINGS_HISTORY, Activity.MODE_PRIVATE);

        LHistory ret = null;

        int nrOfEntries = settings.getInt(SETTINGS_NROFHISTORYENTRIES, 0);
        if (index < nrOfEntries)
        {
            ret = new LHistory(
                    settings.getString(SETTINGS_HISTORYSTATE + index, ""),
                    settings.getString(SETTINGS_VCENRHISTORYENTRY + index, ""),
                    settings.getString(SETTINGS_VCETITLEHISTORYENTRY + index, ""),
                    settings.getString(SETTINGS_FILENAMEHISTORYENTRY + index, ""),
                    settings.getString(SETTINGS_DATEHISTORYENTRY + index, ""),
                    settings.getString(SETTINGS_TIMEHISTORYENTRY + index, ""),
                    settings.getString(SETTINGS_ELAPSEDHISTORYENTRY + index, ""),
                    settings.getInt(SETTINGS_EXAMNRHISTORYENTRY + index, 0),
                    settings.getInt(SETTINGS_SCOREHISTORYENTRY + index, 0),
                    settings.getString(SETTINGS_GRADEHISTORYENTRY + index, ""));
        }

        return ret;
    }

    /**
     * Called on the main thread with the entries in index order.
     */
    public interface GetAllListener
    {
        void onGetAllCompleted(ArrayList<LHistory> entries);
    }

    /**
     * Runs the private getAll off the main thread and hands the list to the listener in
     * onPostExecute.
     */
    private static class GetAll extends AsyncTask<Context, Void, ArrayList<LHistory>>
    {
        private GetAllListener mListener;

        GetAll(GetAllListener listener)
        {
            mListener = listener;
        }

        @Override
        protected ArrayList<LHistory> doInBackground(Context... params)
        {
            Context c =  params[0];

            return LHistory.getAll(c);
        }

        @Override
        protected void onPostExecute(ArrayList<LHistory> result)
        {
            super.onPostExecute(result);

            if (mListener != null)
            {
                mListener.onGetAllCompleted(result);
            }
        }
    }

    /**
     * Gets all history entries
     *
     * @param listener the listener to call when the call is complete
     */
    public static void getAll(final Context c, final GetAllListener listener)
    {
        // The context is passed as the task parameter and kept only for the duration of the task.
        GetAll getAll = new GetAll(listener);
        getAll.execute(c);
    }

    /**
     * Builds one LHistory per index from 0 to count-1; with a count of 0 the list is empty, never
     * null.
     */
    private static ArrayList<LHistory> getAll(Context c)
    {
        SharedPreferences settings = c.getSharedPreferences(LHistory.SETTINGS_HISTORY, Activity.MODE_PRIVATE);

        ArrayList<LHistory> ret = null;

        int nrOfEntries = settings.getInt(SETTINGS_NROFHISTORYENTRIES, 0);
        ret = new ArrayList<LHistory>(nrOfEntries);

        for (int i = 0; i < nrOfEntries; i++)
        {
            LHistory entry = new LHistory(
                    settings.getString(SETTINGS_HISTORYSTATE + i, ""),
                    settings.getString(SETTINGS_VCENRHISTORYENTRY + i, ""),
                    settings.getString(SETTINGS_VCETITLEHISTORYENTRY + i, ""),
                    settings.getString(SETTINGS_FILENAMEHISTORYENTRY + i, ""),
                    settings.getString(SETTINGS_DATEHISTORYENTRY + i, ""),
                    settings.getString(SETTINGS_TIMEHISTORYENTRY + i, ""),
                    settings.getString(SETTINGS_ELAPSEDHISTORYENTRY + i, ""),
                    settings.getInt(SETTINGS_EXAMNRHISTORYENTRY + i, 0),
                    settings.getInt(SETTINGS_SCOREHISTORYENTRY + i, 0),
                    settings.getString(SETTINGS_GRADEHISTORYENTRY + i, ""));

            ret.add(entry);
        }

        return ret;
    }

    /**
     * Rewrites the whole file, because keys are positional and a gap would hide later entries.
     * With 4 entries, removing index 1 moves old entries 2 and 3 down to 1 and 2 and stores a
     * count of 3. An index outside the list makes ArrayList.remove throw before anything is
     * written.
     */
    private static void remove(Context c, final int index)
    {
        ArrayList<LHistory> entries = getAll(c);
        // index is an int, so this calls remove(int) by position and not remove(Object).
        entries.remove(index);

        SharedPreferences settings = c.getSharedPreferences(LHistory.SETTINGS_HISTORY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Editor.clear runs first at commit time no matter where it is called, so the puts below
        // survive; every other key in this file is dropped.
        editor.clear();
        editor.putInt(LHistory.SETTINGS_NROFHISTORYENTRIES, entries.size());

        for (int i = 0; i < entries.size(); i++)
        {
            LHistory entry = entries.get(i);

            editor
                    .putString(SETTINGS_HISTORYSTATE+i, entry.state)
                    .putString(SETTINGS_VCENRHISTORYENTRY+i, entry.vceNr)
                    .putString(SETTINGS_VCETITLEHISTORYENTRY+i, entry.vceTitle)
                    .putString(SETTINGS_FILENAMEHISTORYENTRY+i, entry.vceSourceUri)
                    .putString(SETTINGS_DATEHISTORYENTRY+i, entry.date)
                    .putString(SETTINGS_TIMEHISTORYENTRY+i, entry.time)
                    .putString(SETTINGS_ELAPSEDHISTORYENTRY+i, entry.elapsed)
                    .putInt(SETTINGS_EXAMNRHISTORYENTRY+i, entry.examNr)
                    .putInt(SETTINGS_SCOREHISTORYENTRY+i, entry.score)
                    .putString(SETTINGS_GRADEHISTORYENTRY+i, entry.grade)
            ;
        }

        editor.commit();
    }

    public interface RemoveListener
    {
        void onRemoveCompleted();
    }

    /**
     * Runs the private remove off the main thread; the Integer parameter is unboxed to the index.
     */
    private static class Remove extends AsyncTask<Integer, Void, Void>
    {
        private RemoveListener mListener;
        private Context c;

        Remove(Context c, RemoveListener listener)
        {
            mListener = listener;
            this.c = c;
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            int index = params[0];

            LHistory.remove(c, index);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (mListener != null)
            {
                mListener.onRemoveCompleted();
            }
        }
    }

    /**
     * Removes a history element from the history file
     *
     * @param index the index of the element
     */
    public static void remove(final Context c, final int index, final RemoveListener listener)
    {
        // The index refers to the order returned by getAll.
        Remove remove = new Remove(c, listener);
        remove.execute(index);
    }

    /**
     * Removes all elements
     */
    public static void removeAll(final Context c, final RemoveAllListener listener)
    {
        // An empty exam name makes RemoveAllFor match every entry.
        RemoveAllFor removeAllFor = new RemoveAllFor(c, listener);
        removeAllFor.execute("");
    }

    /**
     * Removes all elements for the specified exam
     */
    public static void removeAllFor(final Context c, final String examName, final RemoveAllListener listener)
    {
        RemoveAllFor removeAllFor = new RemoveAllFor(c, listener);
        removeAllFor.execute(examName);
    }

    public interface RemoveAllListener
    {
        void onRemoveAllCompleted();
    }

    /**
     * Deletes matching history entries together with their state files, one entry at a time.
     */
    private static class RemoveAllFor extends AsyncTask<String, Void, Void>
    {
        private RemoveAllListener mListener;
        private Context c;

        RemoveAllFor(Context c, RemoveAllListener listener)
        {
            mListener = listener;
            this.c = c;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String examName = params[0];

            ArrayList<LHistory> entries = LHistory.getAll(c);
            // The loop walks backwards because each remove shifts later entries down; removing
            // index 3 and then 1 leaves indices 0 to 2 of the cached list still valid.
            for (int i = entries.size()-1; i >= 0 ; i--)
            {
                    // Entries match when the last path segment of their source URI equals the
                    // given name.
                    if (examName.equals("") ||
                            entries.get(i).getVceCacheName().equals(examName))
                    {
                        LHistory entry = entries.get(i);

                        if (entry.state != null && !entry.state.isEmpty()) {
                            // State files are looked up as root/cache name/state name under the
                            // VCache root directory.
                            File stateFile = new File(VCache.getRootDir() +
                                    File.separator + entry.getVceCacheName() +
                                    File.separator + entry.state);
                            try {
                                stateFile.delete();
                            } catch (Exception ex) {
                            }
                        }

                        // Each removal reloads and rewrites the whole preferences file, so k
                        // matches cost k full rewrites.
                        LHistory.remove(c, i);
                    }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (mListener != null)
            {
                mListener.onRemoveAllCompleted();
            }
        }
    }

    public String getState() {
        return state;
    }

    public String getVceNr() {
        return vceNr;
    }

    public String getVceTitle() {
        return vceTitle;
    }

    public String getVceSourceUri() {
        return vceSourceUri;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getElapsed() {
        return elapsed;
    }

    public int getExamNr() {
        return examNr;
    }

    public int getScore() {
        return score;
    }

    public String getGrade() {
        return grade;
    }

    /**
     * Takes the last path segment of the stored source URI, so a source path ending in exam.vce
     * yields exam.vce; Uri.getLastPathSegment returns null when there is no path segment, as with
     * the empty default string.
     */
    public String getVceCacheName()
    {
        Uri sourceUri = Uri.parse(this.vceSourceUri);
        String cacheFileName = sourceUri.getLastPathSegment();
        return cacheFileName;
    }

};
