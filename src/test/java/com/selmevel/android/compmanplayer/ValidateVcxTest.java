/*
 * Tests ValidateVcx.isValid on the restrictions a vcx can carry: format, start and end dates,
 * device licence, file password and exam password. Each case loads the bytes into the library,
 * then asks isValid to open StartVceActivity from a bare host activity with request code 2345. An
 * unrestricted file returns true without starting anything. A refused file returns false and shows
 * an alert, and a file with passwords returns false and shows a password dialog. Entering the
 * right passwords in those dialogs starts the intent with that request code.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.vcelibrary.VceWriter.q0;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.selmevel.android.common.Utils;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ValidateVcxTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The intent isValid is given to start, and that the unrestricted case also builds directly.
	 */
	private final Intent start = new Intent(ctx, StartVceActivity.class);
	private Activity host;

	@Before
	public void setUp() {
		// A bare activity, so its shadow records only what the password dialogs start.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static VceWriter exam() {
		// Without a vcx(...) call the file is refused for its format, so callers add one.
		return new VceWriter(20).header("NR-5", "Licensed", 700, 60, "1.0")
				.exam("A", q0("Q?", 0, "x", "y").section(0));
	}

	/** yyyymmdd of today plus offset days */
	private static int day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Calendar months count from 0, hence the +1. The result is year * 10000 + month * 100 +
		// day.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	private boolean loadAndCheck(VceWriter file) {
		// The reset makes alert() return null when the check showed no dialog.
		ShadowAlertDialog.reset();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "exam.vcx", file.toBytes()));
		return ValidateVcx.isValid(host, start, 2345);
	}

	private AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unrestrictedVcxPassesAndItsStartScreenOpens() {
		assertTrue(loadAndCheck(exam().vcx(null, 0, 0, null)));
		assertNull(alert());
		StartVceActivity a = Robolectric.buildActivity(StartVceActivity.class, start).setup().get();
		assertFalse(a.isFinishing());
		assertEquals("Licensed", ((android.widget.TextView) a.findViewById(R.id.startvce_title)).getText().toString());
	}

	@Test
	public void refusesVceOutOfPeriodAndOtherDevice() {
		// Gives the device a known id that differs from "another-device".
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Object[][] refused = {
				{ exam(), R.string.vcxinvalid_format },
				{ exam().vcx(null, 0, day(-1), null), R.string.vcxinvalid_enddate },
				{ exam().vcx(null, day(1), 0, null), R.string.vcxinvalid_startdate },
				{ exam().vcx("another-device", 0, 0, null), R.string.vcxinvalid_license } };
		for (Object[] c : refused) {
			assertFalse(loadAndCheck((VceWriter) c[0]));
			assertEquals(ctx.getString((Integer) c[1]), shadowOf(alert()).getMessage().toString());
		}
		// this device's licence, from today to the end of today
		assertTrue(loadAndCheck(exam().vcx(Utils.getDeviceId(ctx), day(0), day(0), null)));
		assertNull(alert());
		// isValid returning true starts nothing itself; the caller uses the result.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	/** Types into the password dialog on screen, which has the given title, and presses OK. */
	private void type(int title, String password) {
		AlertDialog ask = alert();
		assertEquals(ctx.getString(title), shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText(password);
		click(ask, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void asksTheFileThenTheExamPasswordAndStartsOnTheRightOnes() {
		// A file password ("secret") and a different exam password ("exam-pw"), asked in that
		// order.
		assertFalse(loadAndCheck(exam().password("exam-pw").vcx(null, 0, 0, "secret")));
		AlertDialog ask = alert();
		type(R.string.vcx_enterpassword, "wrong");
		AlertDialog error = alert();
		assertEquals(ctx.getString(R.string.password_incorrect), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(host).getNextStartedActivity());

		// The negative button on the error retries with a fresh password dialog rather than the
		// first one.
		click(error, AlertDialog.BUTTON_NEGATIVE); // retry
		assertNotSame(ask, alert());
		type(R.string.vcx_enterpassword, "secret");
		// The file password is right, but it fails as the exam password, so the exam password is
		// asked on its own.
		type(R.string.enter_password, "secret");
		assertEquals(ctx.getString(R.string.password_incorrect), shadowOf(alert()).getMessage().toString());
		assertNull(shadowOf(host).getNextStartedActivity());
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		type(R.string.enter_password, "exam-pw");
		// Only after both passwords pass does the start intent open, with the request code given
		// to isValid.
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(StartVceActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2345, started.requestCode);

		// the exam's own password alone
		assertFalse(loadAndCheck(exam().password("exam-pw").vcx(null, 0, 0, null)));
		type(R.string.enter_password, "exam-pw");
		assertNotNull(shadowOf(host).getNextStartedActivity());
	}
}
