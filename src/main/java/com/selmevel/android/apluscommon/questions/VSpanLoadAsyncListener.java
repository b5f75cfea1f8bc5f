/*
 * Callback that receives loaded spanned text together with its target view.
 */
package com.selmevel.android.apluscommon.questions;

import android.text.Spanned;
import android.view.View;

public interface VSpanLoadAsyncListener {
	public void onVSpanLoaded(View v, Spanned s, boolean dontCallSuper);
}
