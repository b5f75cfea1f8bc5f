/*
 * Exercises the main activity end to end under Robolectric, using the device, launch, settle,
 * confirm and row helpers from Screens. Each test opens the activity and triggers a menu item or
 * an incoming intent. It then hands back the result that a picker, dialog or other app would
 * return, and checks the exam list, the StartVceActivity request and the stored preferences. Loads
 * run as paused AsyncTasks, and one test swaps their executor, so tearDown resets it.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.compmanplayer.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.drive.OpenFileActivity;
import com.selmevel.android.compmanplayer.addfiles.AddDirActivity;
import com.selmevel.android.compmanplayer.addfiles.AddFileActivity;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CompManActivityTest {
	/**
	 * Folder under the app's cache directory for the files the tests create. As a field
	 * initializer it is evaluated when the test instance is built, before setUp runs.
	 */
	private final File dir = new File(ctx().getCacheDir(), "in");

	@Before
	public void setUp() {
		device();
	}

	@After
	public void tearDown() {
		// Restores the default AsyncTask executor after a test swapped it for a list, so later
		// tests run their loads again.
		ShadowPausedAsyncTask.reset();
	}

	private static ListView exams(CompManActivity a) {
		return list(fragment(a, ExamsFragment.class), R.id.examsf_lv);
	}

	private static void startedExam(CompManActivity a) {
		// Takes the next started-for-result intent off the shadow's queue, so a second call checks
		// a later start. An exam must be started with the update-layout request code.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(StartVceActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CompManActivity.UPDATELAYOUT_REQUESTCODE, started.requestCode);
	}

	@Test
	public void firstRunLoadsTheSampleExamsAndAsksForRegistration() {
		// Launched with the flag set, the activity lists the two sample files, shows the
		// registration form and starts nothing else.
		CompManActivity a = launch(null, true);
		assertEquals(Arrays.asList("Sample1.vcx", "Sample2.vcx"), rows(exams(a), R.id.examfile_filename));
		assertEquals("2 exam files", text(fragment(a, ExamsFragment.class), R.id.examsf_subtitle));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.registration_form_student_name));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aFileOpenedByAnotherAppIsLoadedListedAndStarted() throws Exception {
		File f = file(dir, "Other.vcx");
		// The file arrives as a file URI in an ACTION_VIEW intent, as another app would send it,
		// and is listed and started at once.
		CompManActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)), false);
		assertEquals(Arrays.asList("Other.vcx"), rows(exams(a), R.id.examfile_filename));
		startedExam(a);
		// Coming back from the exam returns to the other app.
		shadowOf(a).receiveResult(new Intent(a, StartVceActivity.class), Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aLoadEndingAfterTheScreenIsRecreatedReachesTheNewScreen() throws Exception {
		File f = file(dir, "Turned.vcx");
		// The same name is loaded first under another URI, so the incoming file is already present
		// when its load finishes.
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx(), "file:///x/Turned.vcx", exam("Turned.vcx")));
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are queued here instead of being run, so the load can finish after the
		// activity has been rebuilt.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putInt("last.run.version", 1).commit();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)).setClass(ctx(), CompManActivity.class);
		// get after recreate returns the new instance, which is the screen the finished load has
		// to reach.
		CompManActivity a = Robolectric.buildActivity(CompManActivity.class, view).setup().recreate().get();
		background.get(0).run(); // the file's load, started first; the lists' loads are left out
		settle();
		// the file is there already: the screen shown asks, and No returns to the other app
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void localFilesAndFoldersAreAddedFromThePickersResults() throws Exception {
		CompManActivity a = launch(null, false);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_addlocal));
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddFileActivity.class.getName(), picker.getComponent().getClassName());
		File f = file(dir, "Local.vcx");
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file", "file://" + f.getPath()));
		settle();
		startedExam(a);

		a.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_addlocaldir));
		picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddDirActivity.class.getName(), picker.getComponent().getClassName());
		File folder = new File(dir, "course");
		file(folder, "Part1.vcx");
		file(folder, "Part2.vcx");
		// a damaged file is skipped and the batch goes on
		Files.write(new File(folder, "Broken.vcx").toPath(), new byte[] { (byte) 0xB9, 1, 2, 0, 'n', 'o', 't' });
		// Unlike the file picker, the folder picker answers with a plain path in the "dir" extra.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("dir", folder.getPath()));
		settle();
		// The folder's good files form a group, listed as one row beside the single file.
		List<String> listed = rows(exams(a), R.id.examfile_filename, R.id.exam_folder);
		// File names and folder names come from two different row views and their order is not
		// fixed, so the list is sorted before it is compared.
		Collections.sort(listed);
		assertEquals(Arrays.asList("Local.vcx", "course"), listed);
		// Each good file is tagged with the folder's name as its group.
		assertEquals("course", VCache.getVceDetails("Part1.vcx").vceGroup);
		assertEquals("course", VCache.getVceDetails("Part2.vcx").vceGroup);
		// Adding a folder starts no exam.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void remoteFileNeedsAnAddressAndLoadsAUrl() throws Exception {
		CompManActivity a = launch(null, false);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_addRemote));
		settle();
		DialogFragment remote = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ADD_REMOTE");
		AlertDialog dialog = (AlertDialog) remote.getDialog();
		// The address field must take plain text, and only the class bits of its input type are
		// compared.
		assertEquals(InputType.TYPE_CLASS_TEXT,
				((EditText) shadowOf(dialog).getView()).getInputType() & InputType.TYPE_MASK_CLASS);
		// An empty address raises an alert titled remoteempty and leaves the remote dialog open,
		// so the same dialog is filled in next.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(a.getString(R.string.aplus_remoteempty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		File f = file(dir, "Remote.vcx");
		((EditText) shadowOf(dialog).getView()).setText(Uri.fromFile(f).toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Remote.vcx"), rows(exams(a), R.id.examfile_filename));
		startedExam(a);
	}

	@Test
	public void registrationSavesTheFormWithThePickedCountry() {
		CompManActivity a = launch(null, false);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_registration));
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.registration_form_student_name)).setText("Ann Lee");
		((CheckBox) form.findViewById(R.id.registration_form_course2)).setChecked(true);

		form.findViewById(R.id.registration_form_student_country_more).performClick();
		settle();
		DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
		((EditText) picker.getView().findViewById(R.id.country_picker_search)).setText("germ");
		ListView countries = (ListView) picker.getView().findViewById(R.id.country_picker_listview);
		assertEquals(1, countries.getAdapter().getCount());
		countries.performItemClick(null, 0, 0);
		settle();
		// The picked country is written back into the form, which is still open.
		assertEquals("Germany", ((TextView) form.findViewById(R.id.registration_form_student_country)).getText().toString());

		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("Ann Lee", prefs.getString("student_name", ""));
		assertEquals("Germany", prefs.getString("student_country", ""));
		assertEquals("flag_de", prefs.getString("student_country_flag", ""));
		assertTrue(prefs.getBoolean("student_course2", false));
		// course1 is read with a default of true, so it must have been stored as false. Saving the
		// form also starts a chooser.
		assertFalse(prefs.getBoolean("student_course1", true));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void driveNeedsItsFolderAndAddsTheFileChosenInItsPicker() throws Exception {
		CompManActivity a = launch(null, false);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_addDrive));
		settle();
		// Without a drive folder, adding from Drive ends in an alert and starts no intent sender.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(a).getLastIntentSenderRequest());

		File drive = new File(dir, "drive");
		file(drive, "A.vcx");
		file(drive, "B.vcx");
		// The system property points the Drive picker at a local folder. It is cleared in finally
		// so that no other test sees it.
		System.setProperty("drive.folder", drive.getPath());
		try {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_addDrive));
			settle();
			// The intent the activity started is used to build OpenFileActivity, whose list holds
			// A.vcx and B.vcx in that order.
			OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class,
					shadowOf(a).getNextStartedActivity()).setup().get();
			assertEquals(2, picker.getListAdapter().getCount());
			assertEquals("B.vcx", picker.getListAdapter().getItem(1));
			picker.getListView().performItemClick(null, 1, 1);
			// The picker's result is handed to onActivityResult under the request code of the
			// activity's last intent sender request.
			a.onActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
					shadowOf(picker).getResultIntent());
			settle();
		} finally {
			System.clearProperty("drive.folder");
		}
		assertEquals(Arrays.asList("B.vcx"), rows(exams(a), R.id.examfile_filename));
		startedExam(a);
	}

	@Test
	public void dropboxAddsALinkToAVcxAndRefusesOtherFiles() throws Exception {
		CompManActivity a = launch(null, false);
		// The .vce file goes first and the .vcx second, and both come back through an
		// ACTION_GET_CONTENT request.
		for (String name : new String[] { "Box.vce", "Box.vcx" }) {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_addDropbox));
			Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
			shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(dir, name))));
			settle();
		}
		// The latest toast is still the refusal, so accepting the .vcx raised no toast of its own.
		assertEquals(a.getString(R.string.dropbox_not_vcx_file), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Box.vcx"), rows(exams(a), R.id.examfile_filename));
		startedExam(a);
	}

	@Test
	public void menuSendsFeedbackWithTheDeviceIdShowsAboutAndAsksBeforeExit() {
		CompManActivity a = launch(null, false);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
		// Feedback starts a chooser, and the mail intent is wrapped inside it; its scheme and body
		// are read from that inner intent.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must contain, after "Device Id: ", the name-based UUID built from this fixed
		// string.
		assertTrue(body.contains("Device Id: " + UUID.nameUUIDFromBytes("5a1e0c3b9d2f4e67".getBytes())));
		assertTrue(body.contains("Comments:"));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_appversion)).getText().toString());

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
		// Answering the exit question with the negative button keeps the activity running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(a.isFinishing());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
		confirm();
		assertTrue(a.isFinishing());
	}
}
