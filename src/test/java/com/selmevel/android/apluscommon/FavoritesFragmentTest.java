/*
 * Drives the favorites dialog under Robolectric. Each step clicks a real button or row, drains the
 * main looper with idle, and then reads the newest dialog from ShadowAlertDialog. The first test
 * adds entries, checks that empty fields are refused, checks what is stored in default shared
 * preferences, and deletes a row. The second adds an address without a scheme and opens it while
 * unresolved activities are checked.
 */
package com.selmevel.android.apluscommon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

	/**
	 * Runs everything posted to the main looper, so the dialogs and list updates caused by a click
	 * exist before the next assertion reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a shown child, so any position
	 * can be read whether or not the ListView has laid it out.
	 */
	private static String name(ListView lv, int position) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.favorites_adapter_name))
				.getText().toString();
	}

	/** Fills the add dialog and taps Add; returns the title of the alert it raised, if any. */
	private static CharSequence add(AlertDialog addDialog, String name, String url) {
		((EditText) addDialog.findViewById(R.id.favorites_addfavorite_name)).setText(name);
		((EditText) addDialog.findViewById(R.id.favorites_addfavorite_url)).setText(url);
		// Keeps the dialog that was newest before the click. If the newest dialog is unchanged
		// afterwards, no alert appeared; the add dialog itself is not replaced either way.
		android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
		addDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return latest == before ? null : shadowOf(latest).getTitle();
	}

	@Test
	public void addsRefusingEmptyFieldsListsAndDeletes() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		new FavoritesFragment().show(a.getSupportFragmentManager(), "favorites");
		idle();
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView lv = list.getListView();
		assertEquals(3, lv.getAdapter().getCount()); // the first run's three
		assertEquals(a.getString(R.string.aplus_favorite0name), name(lv, 0));

		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog addDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A name of a single space counts as empty. Each refusal leaves the add dialog open, which
		// is why the same addDialog is reused for every try.
		assertEquals(a.getString(R.string.favorites_addfavorite_nameempty), add(addDialog, " ", "http://e.org/x").toString());
		assertEquals(a.getString(R.string.favorites_addfavorite_urlempty), add(addDialog, "Mine", "").toString());
		assertEquals(3, lv.getAdapter().getCount());
		assertNull(add(addDialog, "Mine", "http://e.org/x"));
		assertFalse(addDialog.isShowing());
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("Mine", name(lv, 3));
		// Favorites are stored by zero-based index, so the fourth entry sits under the key ending
		// in 3.
		assertEquals("http://e.org/x", PreferenceManager.getDefaultSharedPreferences(a).getString("favorites.url.3", ""));

		View row = lv.getAdapter().getView(1, null, lv);
		// Deleting asks first, and the confirmation is the newest dialog, whose positive button is
		// clicked next.
		row.findViewById(R.id.favorites_adapter_delete).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, lv.getAdapter().getCount());
		// Removing position 1 moves "Mine" from 3 to 2, and the stored count drops from 4 to 3.
		assertEquals("Mine", name(lv, 2));
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(a).getInt("favorites.nr", 0));
	}

	@Test
	public void aUrlNoAppCanShowLeavesTheListOpen() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// With this flag set, starting an activity that nothing resolves throws instead of being
		// recorded silently.
		shadowOf(a.getApplication()).checkActivities(true);
		new FavoritesFragment().show(a.getSupportFragmentManager(), "favorites");
		idle();
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(add((AlertDialog) ShadowAlertDialog.getLatestDialog(), "No scheme", "e.org/x"));
		ListView lv = list.getListView();
		lv.getAdapter().getView(3, null, lv).performClick();
		idle();
		// The address without a scheme was accepted as row 3, and opening it must leave the list
		// dialog showing.
		assertTrue(list.isShowing());
	}
}
