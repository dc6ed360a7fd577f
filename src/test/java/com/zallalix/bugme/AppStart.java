/*
 * Launches the app as a user would, prints the activity shown and the board's notes, and renders
 * the screen to target/app-start.png. It draws the activity's decor view into a bitmap and then
 * layers every showing dialog owned by that activity on top, each one over a half-transparent dark
 * wash. It makes no assertions, so it fails only when something throws.
 */
package com.zallalix.bugme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user opens it (see README): the launcher activity, then whatever the app
 * starts itself; prints what the board shows and saves the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = Host.launch();
		System.out.println("Showing: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		if (activity instanceof NoteBoardActivity) {
			NoteBoardView board = ((NoteBoardActivity) activity).mNoteBoardView;
			int notes = 0;
			for (int i = 0; i < board.getChildCount(); i++) {
				View child = board.getChildAt(i);
				// Only ViewGroup children are counted as notes; any other child view on the board
				// is skipped.
				if (child instanceof ViewGroup) {
					notes++;
					System.out.println("  note: " + text(child, com.zallalix.bugme2.pro.R.id.note_list_text)
							+ " | alert: " + text(child, com.zallalix.bugme2.pro.R.id.note_list_alert_time));
				}
			}
			System.out.println("  " + notes + " note(s) on the board");
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the picture matches the activity
		// window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs that were dismissed or belong to another activity stay out of the picture.
			if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
				if (dialog instanceof AlertDialog) {
					System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage());
				}
				View window = dialog.getWindow().getDecorView();
				// Paints 50% black over everything drawn so far, so each further dialog dims the
				// layers beneath it again.
				canvas.drawColor(Color.argb(128, 0, 0, 0));
				canvas.save();
				// Centres the dialog; with a 480 px bitmap and a 400 px dialog the x offset is 40.
				canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				// Restores the canvas so one dialog's translation never carries over to the next.
				canvas.restore();
			}
		}
		// A relative path, so the file lands under the working directory's target folder.
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	private static CharSequence text(View note, int id) {
		View v = note.findViewById(id);
		// A missing, hidden or non-text view prints as empty, so optional fields such as the alert
		// time don't break the listing.
		return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() : "";
	}
}
