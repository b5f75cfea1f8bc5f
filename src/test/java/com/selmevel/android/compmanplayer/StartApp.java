/*
 * Acts as a runner rather than a check: it asserts nothing and writes only to stdout and a PNG.
 * The launcher start comes first, so the optional VIEW start meets an app that has already run
 * once. Every activity the app starts in turn is built from its recorded intent, until none is
 * left or one has no component. The last activity's visible texts are printed depth first, and its
 * window and its own showing dialogs are drawn into one bitmap.
 */
package com.selmevel.android.compmanplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start (README): launches CompManActivity from the launcher intent and, with
 * -Dvcx, then with the .vcx file it names as the data of a VIEW intent (another app opening it on
 * an app run before), lets the app settle, prints the texts on screen and saves the window as
 * target/compman.png. Not part of the
 * normal test run (its name is no test name); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// AsyncTask bodies run on the calling thread; their main-thread parts run in settle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A device has an id; the sandbox has none until one is set.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5a1e0c3b9d2f4e67");
		// The empty default skips the second, VIEW start.
		String vcx = System.getProperty("vcx", "");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), CompManActivity.class);
		Activity activity = Robolectric.buildActivity(CompManActivity.class, intent).setup().get();
		settle();
		if (!vcx.isEmpty()) {
			// An absolute path, so a relative -Dvcx still gives a complete file Uri.
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(vcx).getAbsoluteFile()));
			intent.setClass(RuntimeEnvironment.getApplication(), CompManActivity.class);
			activity = Robolectric.buildActivity(CompManActivity.class, intent).setup().get();
			settle();
		}
		// An activity the app starts comes to the front, as the host would show it.
		Intent next;
		// Stops at an implicit intent, since without a component there is no class to build.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			settle();
		}

		// The window, with the dialogs it shows drawn centred over it.
		System.out.println("== " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Sized by the decor view after setup's layout, in the pixels the w480dp-h800dp qualifiers
		// give.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing and owned by the final activity are drawn; those left by
			// earlier activities in the chain are not.
			if (d.isShowing() && ownerOf(d) == activity) {
				View dialog = d.getWindow().getDecorView();
				System.out.println("== dialog");
				printTexts(dialog);
				canvas.save();
				// Centres the dialog: a 1000 px root and an 800 px dialog give an offset of 100.
				canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
				dialog.draw(canvas);
				canvas.restore();
			}
		}
		// Falls back to the working directory when basedir is not set.
		File png = new File(System.getProperty("basedir", "."), "target/compman.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void settle() {
		// Twenty rounds, twice as many as the tests use, because a whole start chain runs here.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Activity ownerOf(Dialog d) {
		Context c = d.getContext();
		// Unwraps wrappers such as a dialog's themed context until an Activity is found; returns
		// null if the chain ends in something else.
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	private static void printTexts(View v) {
		// A hidden view hides its whole subtree, so texts under an invisible parent are never
		// printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
