package com.selmevel.android.compmanplayer;

import com.selmevel.android.apluscommon.CShowQuestionsActivity;

/**
 * The app's question screen; the common base does all the work.
 */
public class ShowQuestionsActivity extends CShowQuestionsActivity {
}
