/*
 * Tests the home-screen widgets through Robolectric's AppWidgetManager shadow. Creating a widget
 * sends its first update, and the resulting view is inspected for the shown thumbnail, the alert
 * label, the scroll buttons' images and the slide animation. Taps go through Host.click, and
 * whatever opens is checked with Host.top. The app package is instrumented, and native graphics
 * let the widget's bitmap be compared pixel by pixel with the note's thumbnail.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.zallalix.bugme")
public class WidgetTest {

	static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** A small widget put on the home screen: the manager shows it and sends its first update. */
	static View addSmallWidget() {
		return widgets().getViewFor(widgets().createWidget(BugMeAppWidgetProvider.class, R.layout.appwidget_provider_layout));
	}

	static Bitmap shown(View widget) {
		// row_1_image holds the shown note as a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.row_1_image)).getDrawable()).getBitmap();
	}

	/** Taps the note on the widget; returns the text of the editor that opens, then leaves it. */
	static String tapNote(View widget) {
		Host.click(widget.findViewById(R.id.row_1_image));
		String text = ((NoteEditor) Host.top()).getNoteEditText().getText().toString();
		Host.back();
		return text;
	}

	/** Where the shown note starts its slide: > 0 from the right, < 0 from the left, 0 still. */
	static float slide(View widget) {
		ViewGroup holder = widget.findViewById(R.id.noteHolder);
		assertEquals(1, holder.getChildCount());
		// The animation sits on the holder's only child. No controller means the note was shown
		// without a slide.
		LayoutAnimationController controller = ((ViewGroup) holder.getChildAt(0)).getLayoutAnimation();
		if (controller == null) {
			return 0;
		}
		Animation a = controller.getAnimation();
		// Initializing with a 100-pixel size and parent, then sampling at time 0, gives the
		// slide's start offset. A slide from one full width to the right would start at 100.
		a.initialize(100, 100, 100, 100);
		Transformation t = new Transformation();
		a.getTransformation(0, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// The x translation of the start matrix gives the side the note comes from.
		return m[Matrix.MTRANS_X];
	}

	/** Colours apart by more than the widget's 4-bit channels round off. */
	static boolean far(int a, int b) {
		for (int shift = 0; shift < 32; shift += 8) {
			// Each byte is masked after the shift, so the sign extension of >> does not matter.
			// For example, 0xff444444 and 0xff484848 differ by 4 per channel and are not far.
			if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 16) {
				return true;
			}
		}
		return false;
	}

	static int imageResource(View widget, int id) {
		// ImageView keeps the id given to setImageResource in mResource, which shows which
		// drawable the widget update set.
		return (Integer) ReflectionHelpers.getField(widget.findViewById(id), "mResource");
	}

	@Test
	public void updateShowsTheFirstNoteWithItsTextPaintedAndAlertLabelAndATapOpensIt() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		NoteEditor soon = NoteEditorTest.writeNewNote("Soon");
		Host.click(soon.findViewById(R.id.buttonAlarm));
		// A quick ten-minute alert sets an alert time, so the widget shows a label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BugMe.QUICK_TEN_MINUTES);
		Host.settle();
		Uri uri = soon.getIntent().getData();
		Host.back();
		NoteEditorTest.writeNewNote("Later");
		Host.back();

		View small = addSmallWidget();
		View large = widgets().getViewFor(widgets().createWidget(BugMeAppWidgetProviderLarge.class, R.layout.appwidget_provider_layout_large));
		Cursor c = board.getContentResolver().query(uri, BugMe.Notes.PROJECTION, null, null, null);
		c.moveToFirst();
		// The expected image is the note's own thumbnail. The widget's bitmap is this thumbnail
		// with the text painted on.
		Bitmap thumb = Note.getThumbnail(board, c);
		long alert = c.getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME);
		c.close();
		for (View w : new View[] { small, large }) {
			Bitmap b = shown(w);
			assertEquals(thumb.getWidth(), b.getWidth());
			assertEquals(thumb.getHeight(), b.getHeight());
			int painted = 0;
			for (int y = 0; y < b.getHeight(); y++) {
				for (int x = 0; x < b.getWidth(); x++) {
					painted += far(b.getPixel(x, y), thumb.getPixel(x, y)) ? 1 : 0;
				}
			}
			// Text must change more than 20 pixels but under a tenth of the area, so the paper
			// still shows. A 100×100 image allows 21 to 999 changed pixels.
			assertTrue(painted > 20 && painted < b.getWidth() * b.getHeight() / 10);
			TextView label = w.findViewById(R.id.note_list_alert_time);
			assertEquals(View.VISIBLE, label.getVisibility());
			assertEquals(Note.formatShortDateTime(alert), label.getText().toString());
			// A pending alert's label is grey.
			assertEquals(0xff444444, label.getCurrentTextColor());
		}

		// The alarm comes: the note awaits acknowledgement and the widget shows its label in red.
		AlarmTest.fire();
		assertEquals(0xffff0000, ((TextView) small.findViewById(R.id.note_list_alert_time)).getCurrentTextColor());

		assertEquals("Soon", tapNote(small));
	}

	@Test
	public void scrollButtonsSlideToTheNextNoteAndBackAndTheHeaderOpensTheBoardAndANewNote() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		NoteEditorTest.writeNewNote("Older");
		Host.back();
		NoteEditorTest.writeNewNote("Newer");
		Host.back();
		View w = addSmallWidget();
		// The first update shows the newest note with no slide.
		assertEquals(0, slide(w), 0);
		assertEquals("Newer", tapNote(w));

		Host.click(w.findViewById(R.id.scroll_down_button));
		// Scrolling down brings the older note in from the right, and scrolling up brings the
		// newer one in from the left.
		assertTrue(slide(w) > 0);
		assertEquals("Older", tapNote(w));
		Host.click(w.findViewById(R.id.scroll_up_button));
		assertTrue(slide(w) < 0);
		assertEquals("Newer", tapNote(w));

		Host.click(w.findViewById(R.id.new_note_button));
		NoteEditor fresh = (NoteEditor) Host.top();
		// The new-note button opens an empty editor.
		assertEquals("", fresh.getNoteEditText().getText().toString());
		Host.click(w.findViewById(R.id.view_list_button));
		assertSame(board, Host.top());
	}

	@Test
	public void scrollPositionStopsAtTheFirstAndLastNotes() {
		Host.launch();
		NoteEditorTest.writeNewNote("Older");
		Host.back();
		NoteEditorTest.writeNewNote("Newer");
		Host.back();
		View w = addSmallWidget();
		Bitmap first = shown(w);

		Host.click(w.findViewById(R.id.scroll_up_button));
		// At the first note, scrolling up changes nothing and the up button shows its disabled
		// image.
		assertTrue(first.sameAs(shown(w)));
		assertEquals(R.drawable.ep_right_btn_disabled, imageResource(w, R.id.scroll_up_button));
		assertEquals(R.drawable.ep_left_btn, imageResource(w, R.id.scroll_down_button));
		Host.click(w.findViewById(R.id.scroll_down_button));
		Bitmap last = shown(w);
		assertFalse(first.sameAs(last));

		Host.click(w.findViewById(R.id.scroll_down_button));
		// At the last note, scrolling down keeps the same image and the down button is disabled
		// instead.
		assertTrue(last.sameAs(shown(w)));
		assertEquals(R.drawable.ep_right_btn, imageResource(w, R.id.scroll_up_button));
		assertEquals(R.drawable.ep_left_btn_disabled, imageResource(w, R.id.scroll_down_button));
		Host.click(w.findViewById(R.id.scroll_up_button));
		assertTrue(first.sameAs(shown(w)));
	}
}
