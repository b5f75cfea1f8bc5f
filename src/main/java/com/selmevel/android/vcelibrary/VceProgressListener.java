/*
 * Callback through which file loading reports primary and secondary progress percentages.
 */
package com.selmevel.android.vcelibrary;

public interface VceProgressListener {
    void onVceProgressUpdate(int percentage);
    void onVceSecondaryProgressUpdate(int percentage);
}
