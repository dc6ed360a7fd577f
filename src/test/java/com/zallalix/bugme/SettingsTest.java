/*
 * Drives the settings, About, Learn-about-Pro and paper store screens with simulated taps under
 * Robolectric. Each test checks what a choice stores in the default shared preferences and how the
 * board, the next note or the outgoing intents respond. The static helpers build on one another.
 * openSettings goes through the board's menu. tap finds a preference row by key, clicks it and
 * settles. choose taps a list row and then picks an entry in the dialog that opens. Native
 * graphics mode is on so that row icons and pack bitmaps hold real pixels.
 */
package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.iap.IAPManager;
import com.urbanairship.iap.Product;
import com.zallalix.bugme.IAP.BugMeIAPEventListener;
import com.zallalix.bugme.IAP.InventoryListActivity;
import com.zallalix.bugme2.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/** The board's menu, then Settings. */
	static NotificationSettings openSettings() {
		Host.menu(R.id.menu_settings);
		return (NotificationSettings) Host.top();
	}

	/** A tap on the settings row with this key. */
	static Preference tap(PreferenceActivity settings, String key) {
		// Rows are matched by preference key, not by title, so a change of wording does not break
		// the lookup.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// getChildAt counts only the views on screen, so the adapter index is offset by
				// the first visible position. The click then goes through the list's own
				// item-click path.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
				Host.settle();
				return (Preference) item;
			}
		}
		// fail throws an AssertionError, so the null return is there only for the compiler.
		fail("no row " + key);
		return null;
	}

	/** Picks an entry of a list setting as a user does. */
	static void choose(PreferenceActivity settings, String key, int entry) {
		tap(settings, key);
		// Tapping a list setting opens a dialog, and entry is a zero-based position among its
		// items.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Host.settle();
	}

	static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	@Test
	public void paperPickedAsDefaultIsTheRowsIconAndTheNextNotesPaper() {
		Host.launch();
		NotificationSettings settings = openSettings();
		Preference row = tap(settings, "defaultbackground");
		// The paper picker's choices carry Integer tags, and tag 1 is the choice that stores
		// "green", as the next assertion checks.
		Host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(Integer.valueOf(1)));
		assertEquals("green", prefs(settings).getString(NotificationSettings.DEFAULT_BACKGROUND_PAPER_NAME, null));
		Bitmap icon = ((BitmapDrawable) row.getIcon()).getBitmap();
		// The row's icon is drawn from the chosen paper and is sampled at its centre.
		assertEquals(0xffb8e6a1, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

		Host.back();
		NoteEditor editor = NoteEditorTest.writeNewNote("On green");
		// A note created after the choice takes the stored default paper.
		assertEquals("green", NoteEditorToolsTest.note(editor).getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));
	}

	@Test
	public void summariesFollowTheStoredValuesAndTheFacebookRowHasNoSession() {
		Host.launch();
		NotificationSettings settings = openSettings();
		// Entry 2 stores the string "10", and the summary is built from the stored value as "10
		// minutes".
		choose(settings, "snoozedelay", 2);
		assertEquals("10", prefs(settings).getString("snoozedelay", null));
		assertEquals("10 minutes", settings.findPreference("snoozedelay").getSummary().toString());
		choose(settings, "nagtime", 5);
		assertEquals("Every hour", settings.findPreference("nagtime").getSummary().toString());

		ListView list = settings.getListView();
		// Selecting the last row scrolls it into view so that its child view exists. The child
		// index is again offset by the first visible position.
		list.setSelection(list.getCount() - 1);
		Host.settle();
		TextView facebook = (TextView) list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition()).findViewById(R.id.logout_text);
		// The Facebook runner never has a session, so the row reads "No Session".
		assertEquals("No Session", facebook.getText().toString());
	}

	@Test
	public void snapToGridTurnedOnIsHonouredByTheBoard() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		NotificationSettings settings = openSettings();
		// The first tap turns snapping off, and on returning the board reads it as off.
		tap(settings, "snaptogrid");
		assertFalse(prefs(settings).getBoolean("snaptogrid", true));
		Host.back();
		assertFalse(board.mNoteBoardView.mSnapToGrid);

		settings = openSettings();
		tap(settings, "snaptogrid");
		// Turning snapping back on also sets snapPending. Returning to the board applies the snap
		// and clears the flag.
		assertTrue(prefs(settings).getBoolean("snapPending", false));
		Host.back();
		assertTrue(board.mNoteBoardView.mSnapToGrid);
		assertFalse(prefs(board).getBoolean("snapPending", true));
	}

	@Test
	public void homeGoesToTheBoard() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		openSettings();
		// The home item in the action bar returns to the board rather than leaving the app.
		Host.menu(android.R.id.home);
		assertEquals(board, Host.top());
	}

	@Test
	public void aboutShowsTheManifestVersionMailsSupportAndCloses() {
		NoteBoardActivity board = (NoteBoardActivity) Host.launch();
		Host.menu(R.id.menu_about);
		Activity about = Host.top();
		assertEquals("Version 1.0 Pro (build 1)", ((TextView) about.findViewById(R.id.VersionTextView)).getText().toString());

		Host.click(about.findViewById(R.id.ContactSupportButton));
		// Host.sOutside records intents that leave the app. The last one carries the mail intent
		// in EXTRA_INTENT, as a chooser does.
		Intent mail = Host.sOutside.get(Host.sOutside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app-help.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("message/rfc822", mail.getType());

		// OK finishes About, which leaves the board on top.
		Host.click(about.findViewById(R.id.AboutOKButton));
		assertEquals(board, Host.top());
	}

	@Test
	public void learnAboutProOpensFromAboutSendsTheStoreIntentAndCloses() {
		Host.launch();
		Host.menu(R.id.menu_about);
		Activity about = Host.top();
		// Tapping the app name on About opens LearnAboutPro over it.
		Host.click(about.findViewById(R.id.AppNameTextView));
		Activity pro = Host.top();
		assertTrue(pro instanceof LearnAboutPro);

		Host.click(pro.findViewById(R.id.BugMeInMarketButton));
		// The store is searched by the Pro package name.
		assertEquals("market://search?q=pname:com.zallalix.bugme2.pro", Host.sOutside.get(Host.sOutside.size() - 1).getDataString());
		Host.click(pro.findViewById(R.id.SilentOkButton));
		// Closing LearnAboutPro returns to About, not to the board.
		assertEquals(about, Host.top());
	}

	@Test
	public void paperStoreListsTheInventorysProducts() {
		Host.launch();
		// The IAP inventory is shared across tests, so it is cleared before the test and again
		// after it.
		IAPManager.shared().getInventory().getProducts().clear();
		IAPManager.shared().getInventory().getProducts().add(new Product("autumn", "Autumn papers", "0.99", "Leaves"));
		Host.start(new Intent(Host.top(), InventoryListActivity.class));
		ListView list = ((InventoryListActivity) Host.top()).getListView();
		assertEquals(1, list.getCount());
		assertEquals("Autumn papers", ((TextView) list.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
		IAPManager.shared().getInventory().getProducts().clear();
	}

	@Test
	public void downloadedAddOnPackIsInstalledAndItsPapersOffered() throws Exception {
		Activity board = Host.launch();
		// A download lands under external storage, at IAPManager's download path plus the product
		// id.
		File download = new File(Environment.getExternalStorageDirectory(), IAPManager.shared().getDownloadPath() + "/autumn");
		download.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(download, "papers.xml"))) {
			// The pack's papers.xml declares one paper, leaf. Its two images are named from that
			// id with _paper and _thumb suffixes.
			out.write("<paper_packs><paper_pack pack_id=\"autumn\" name=\"Autumn\"><paper paper_id=\"leaf\" name=\"Leaf\" /></paper_pack></paper_packs>".getBytes());
		}
		Bitmap paper = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (String name : new String[] {"leaf_paper.png", "leaf_thumb.png"}) {
			try (FileOutputStream out = new FileOutputStream(new File(download, name))) {
				paper.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}

		// A successful download with the matching product id installs the pack. Settling lets the
		// install finish before the checks.
		new BugMeIAPEventListener(board).downloadSuccessful(new Product("autumn", "Autumn", "0.99", ""));
		Host.settle();

		assertTrue(new File(PaperPack.getPackDir(board, "autumn"), "leaf_paper.png").isFile());
		// Installing moves the files into the pack directory and removes the download folder.
		assertFalse(download.exists());
		boolean offered = false;
		// The new pack's paper must appear in the flat list the board offers.
		for (Paper p : PaperPack.readFlatList(board, false)) {
			offered |= p.mPackId.equals("autumn") && p.mPaperId.equals("leaf");
		}
		assertTrue(offered);
	}
}
