/*
 * Decides whether the exam loaded in memory may start, checking in order the format, the licence
 * against the device id, the start and end dates, and then the passwords. The first failing check
 * shows its alert and returns false. Passwords are asked in dialogs, and the last correct one
 * starts the intent with the caller's request code, so the caller starts the activity itself only
 * when true is returned.
 */
package com.selmevel.android.compmanplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.selmevel.android.common.Utils;
import com.selmevel.android.vcelibrary.Vce;

import java.util.Calendar;
import java.util.Date;

/**
 * The exam-start check of the loaded .vcx file (Vce.STATIC_IN_MEMORY): format, licence, validity
 * period and passwords (the .vcx one, then the exam's own).
 */
public class ValidateVcx {

	/**
	 * Returns true when the exam may start now. Every refusal shows its alert and returns false.
	 * A password-protected file also returns false: the exam is then started from the password
	 * dialog, with activity.startActivityForResult(intent, requestCode), once the right password
	 * is typed.
	 */
	public static boolean isValid(final Activity activity, final Intent intent, final int requestCode) {
		// StatesFragment calls this after VcxDownloadAsync has loaded the exam.
		Vce vce = Vce.STATIC_IN_MEMORY;

		// Only .vcx files are taken
		if (vce == null || !vce.isVcx()) {
			showAlert(activity, R.string.vcxinvalid_format);
			return false;
		}

		// An empty licence is for any device; otherwise it names the device id that the
		// registration e-mail sends to the vendor.
		String license = vce.vcxLicense();
		// A null or empty licence always passes. Otherwise it must equal the device id, ignoring
		// case.
		if (license != null && license.length() > 0
				&& !license.equalsIgnoreCase(Utils.getDeviceId(activity))) {
			showAlert(activity, R.string.vcxinvalid_license);
			return false;
		}

		// Validity period, against this device's clock. The dates are days (their first moment),
		// and the end day itself is still valid. An absent date sets no limit.
		Date now = new Date();
		Date startDate = vce.vcxStartDate();
		// before is strict, so a clock exactly at the start moment passes.
		if (startDate != null && now.before(startDate)) {
			showAlert(activity, R.string.vcxinvalid_startdate);
			return false;
		}
		Date endDate = vce.vcxEndDate();
		if (endDate != null) {
			// End day D at 00:00 becomes D+1 at 00:00, in the default time zone. At 23:59 on D the
			// check passes, and from 00:00 on D+1 it fails.
			Calendar dayAfter = Calendar.getInstance();
			dayAfter.setTime(endDate);
			dayAfter.add(Calendar.DAY_OF_MONTH, 1);
			if (!now.before(dayAfter.getTime())) {
				showAlert(activity, R.string.vcxinvalid_enddate);
				return false;
			}
		}

		// The exam's own password counts only when the exam is marked as protected.
		String examPassword = vce.passwordProtected() ? vce.password() : null;
		String password = vce.vcxPassword();
		// The file password is asked first, with the exam password passed on as the next one, so
		// both are asked in turn.
		if (password != null && password.length() > 0) {
			showPasswordDialog(activity, intent, requestCode, R.string.vcx_enterpassword, password, examPassword);
			return false;
		}
		if (examPassword != null) {
			showPasswordDialog(activity, intent, requestCode, R.string.enter_password, examPassword, null);
			return false;
		}

		return true;
	}

	/**
	 * An alert whose only button closes it.
	 */
	private static void showAlert(Activity activity, int msgid) {
		new AlertDialog.Builder(activity, R.style.Dialog_Alert)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.vcxinvalid_title)
			.setMessage(msgid)
			.setNeutralButton(R.string.ok, null)
			.show();
	}

	/**
	 * Asks for the password. The right one asks for the next password, if any, or starts the
	 * intent; a wrong one says so and offers a retry, which opens a new, empty dialog.
	 */
	private static void showPasswordDialog(final Activity activity, final Intent intent,
			final int requestCode, final int titleId, final String password, final String next) {
		// A new field on every call, so a retry starts empty.
		final EditText input = new EditText(activity);
		input.setHint(R.string.type_password_here);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Cannot be dismissed by back or by a touch outside. Cancel only closes the dialog, and
		// the exam does not start.
		new AlertDialog.Builder(activity, R.style.Dialog_Alert)
			.setIcon(android.R.drawable.ic_lock_idle_lock)
			.setTitle(titleId)
			.setCancelable(false)
			.setView(input)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Exact, case-sensitive match
					if (input.getText().toString().equals(password)) {
						if (next != null) {
							// The next dialog gets null as its own next, so the chain ends after
							// two passwords.
							showPasswordDialog(activity, intent, requestCode, R.string.enter_password, next, null);
						} else {
							activity.startActivityForResult(intent, requestCode);
						}
					} else {
						new AlertDialog.Builder(activity, R.style.Dialog_Alert)
							.setIcon(R.drawable.ic_dialog_alert)
							.setTitle(R.string.error)
							.setMessage(R.string.password_incorrect)
							.setPositiveButton(R.string.cancel, null)
							.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Reopens with the same title, password and next, so the chain
									// goes on where it failed.
									showPasswordDialog(activity, intent, requestCode, titleId, password, next);
								}
							})
							.show();
					}
				}
			})
			.show();
	}
}
