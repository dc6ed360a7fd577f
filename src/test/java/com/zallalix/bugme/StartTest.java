package com.zallalix.bugme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunInstallsThePacksThenShowsTheEmptyBoardUnderTheLicenceRefusal() {
		Activity board = Host.launch();

		assertTrue(board instanceof NoteBoardActivity);
		File builtIn = new File(board.getDir(PaperPack.ASSET_PATH, Context.MODE_PRIVATE), "built_in");
		assertTrue(new File(builtIn, "papers.xml").isFile());
		assertTrue(new File(builtIn, "yellow_paper.png").isFile());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(board).getInt("paperInstallVersion", 0));
		assertEquals(0, ((NoteBoardActivity) board).mAdapter.getCount());

		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		assertEquals(board, licence.getOwnerActivity());
		assertEquals("Application not licensed", shadowOf(licence).getTitle().toString());
	}
}
