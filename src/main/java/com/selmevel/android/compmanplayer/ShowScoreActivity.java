package com.selmevel.android.compmanplayer;

import android.content.Intent;

import com.selmevel.android.apluscommon.CShowScoreActivity;

/**
 * The app's score screen. Its review paths open the app's question screen.
 */
public class ShowScoreActivity extends CShowScoreActivity {

	@Override
	protected Intent ShowQuestionsActivityIntent() {
		return new Intent(this, ShowQuestionsActivity.class);
	}
}
