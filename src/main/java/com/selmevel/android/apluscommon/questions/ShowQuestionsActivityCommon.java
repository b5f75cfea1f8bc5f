/*
 * Declares an empty FragmentActivity subclass that adds no behavior of its own.
 */
package com.selmevel.android.apluscommon.questions;

import android.support.v4.app.FragmentActivity;

public class ShowQuestionsActivityCommon extends FragmentActivity {}
