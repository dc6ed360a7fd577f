/*
 * Shows the user's notes on a board view backed by a content-provider cursor, and routes taps,
 * long presses, menus and dialogs to editing, deleting or setting alarms on those notes. onCreate
 * points the intent at the notes URI when none is given and precomputes a font scale and an alert
 * line height into static fields. It then builds the cursor and NoteBoardAdapter, whose bindView
 * reads those statics and the board view's snap grid to place, style and size each note. A
 * ContentObserver and the mIsResumed flag decide whether a content change requeries at once or
 * waits until onResume. onPause records usable screen sizes in the default shared preferences,
 * which textSizingPrecalculations reads on the next create, and license checks started in onCreate
 * report back through callbacks that open dialogs with showDialog.
 */
package com.zallalix.bugme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalix.bugme.DateSlider.CustomTimeSlider;
import com.zallalix.bugme.DateSlider.DateSlider;
import com.zallalix.bugme.DateSlider.labeler.TimeLabeler;
import com.zallalix.bugme.IAP.InventoryListActivity;
import com.zallalix.bugme2.pro.R;
import com.example.android.actionbarcompat.ActionBarActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.iap.IAPManager;

import java.util.Calendar;

/**
 * The activity is its own listener for item clicks on the board, for dismissal of the alarm
 * picker, and for the time the user picks in that picker.
 */
public class NoteBoardActivity extends ActionBarActivity 
implements
DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, DateSlider.OnDateSetListener {
	private static final String TAG = "NoteBoardActivity";

	NoteBoardView mNoteBoardView;
	/**
	 * Owned by this activity: created in setUpCursorAndAdapter, requeried when content changes,
	 * and closed in onDestroy.
	 */
	Cursor mCursor;
	NoteBoardAdapter mAdapter;	
	CustomTimeSlider	mAlarmDialog;
	AlertDialog		mTimeInPastDialog;
	/**
	 * The note the alarm picker is editing. It is set before the picker dialog is shown, survives
	 * recreation through onSaveInstanceState and onCreate so onCreateDialog can rebuild the
	 * picker, and is cleared in onDateSet once the alarm is saved.
	 */
	Uri				mUriOfNoteToBeAlarmed;

	/**
	 * Ratio of the board's note size to the editor's scribble width, set by
	 * textSizingPrecalculations. setTextTypefaceAndSize multiplies each stored text size by it so
	 * board text keeps the proportions it has in the editor.
	 */
	public static float	sFontScale;
	/**
	 * Pixel height of one alert-time line at note_board_note_text_size, measured as ascent plus
	 * descent. bindView reserves this strip at the bottom of a note that shows a time.
	 */
	public static float	sAlertLineHeight;

	/**
	 * Created in zirconiaOnCreate on the thread that runs onCreate, so the check listener can post
	 * its UI work back to that thread.
	 */
	protected Handler zirconiaHandler;

	private static final String URI_OF_NOTE_TO_BE_ALARMED	= "uriOfNoteToBeAlarmed";

			private boolean resumeAfterCreate = false;

			/**
			 * True only between onResume and onPause. While it is false, content changes just set
			 * mContentChangedWhilePaused, and the requery is done once in onResume.
			 */
			private boolean mIsResumed = false;
			private boolean mContentChangedWhilePaused = false;

			/**
			 * The Handler is built while the activity is constructed, so onChange is delivered on
			 * that thread. While the activity is resumed, a change requeries the cursor unless the
			 * board view is freezing or set to snap instantly; both flags live on the board view.
			 */
			private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					if (!mIsResumed) {
						mContentChangedWhilePaused = true;
					} else {
						if (mNoteBoardView != null && !mNoteBoardView.mFreezing && !mNoteBoardView.getSnapInstantly()) {
							EPLog.i(TAG, "onChange handling it");
							if (mCursor != null) {
								EPLog.i(TAG, "onChange requerying");
								mCursor.requery();
							}		        		
						}	        		
					}
					super.onChange(selfChange);
				}
			};

			View.OnClickListener mOKListener = new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			};

			View.OnClickListener mNewNoteListener = new View.OnClickListener() {
				public void onClick(View v) {
					editNewNote();
				}
			};

			/**
			 * Built in onCreate, attached in onResume and detached in onPause, together with the
			 * item click listener.
			 */
			private AdapterView.OnItemLongClickListener mLongClickListener; 

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session with uncaught-exception capture turned off. onStop closes the
		// session.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Order matters here. The intent data must be set before setUpCursorAndAdapter, because
	 * makeCursor queries it. textSizingPrecalculations must run before the adapter binds, because
	 * bindView reads sFontScale and sAlertLineHeight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String model = android.os.Build.MODEL;
		// Read with the board's size category and display metrics only for the diagnostic log line
		// below.
		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);

		int sizecat = (int) getResources().getDimension(R.dimen.sizecat);
		float density = getResources().getDisplayMetrics().density;
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		
		EPLog.d(TAG, String.format("into onCreate Model = %s sdkVersion = %d sizecat is %d, w = %d h = %d dens = %f dpi = %d ",
				model, sdkVersion, sizecat, width, height, density, densityDpi));
		
		super.onCreate(savedInstanceState);

		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        TapjoyConnect.getTapjoyConnectInstance().enablePaidAppWithActionID("YOUR_TAPJOY_ACTION_ID");
        
		// If the paper packs are out of date, the update screen is launched with an intent that
		// later returns to this board. Creation goes on either way, and the edit paths check the
		// packs again before opening the editor.
		if (!PaperPack.packsAreUpToDate(this))
		{
			Intent clientIntent = makeNoteBoardIntent(this);
			UpdateActivity.launchUpdateActivity(this, clientIntent);
		}

		// lvlOnCreate runs its check only when Utils.mVendor is 0, and zirconiaOnCreate only when
		// it is 5, so at most one of the two license checks starts.
		lvlOnCreate();
		
		zirconiaOnCreate();

		resumeAfterCreate = true;

		// Restores the note whose alarm picker was open, so the picker can be rebuilt after
		// recreation.
		if (savedInstanceState != null) {
			Object o = savedInstanceState.get(URI_OF_NOTE_TO_BE_ALARMED);
			if (o != null) {
				mUriOfNoteToBeAlarmed = (Uri)o;
			}
		}

		setContentView(R.layout.note_board_activity);

		BugMe.getInstance(this);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Without data the board defaults to the whole notes collection, and every note URI built
		// later in this activity is this URI with a row id appended.
		if (uri == null) {
			intent.setData(BugMe.Notes.CONTENT_URI);
		}
		mNoteBoardView = (NoteBoardView)findViewById(R.id.note_board_view);

		textSizingPrecalculations(this);
		
		setUpCursorAndAdapter();

		// Registering the activity makes onCreateContextMenu run for the board's children. The
		// long-press listener below opens that menu.
		mNoteBoardView.setOnCreateContextMenuListener(this);

		// Shows the context menu for the pressed note and returns true, so the long press is
		// consumed. A null view opens nothing but still consumes the press.
		mLongClickListener = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (view != null) {
					mNoteBoardView.showContextMenuForChild(view);
				}
				return true;
			}
		};
	}

	public void setUpCursorAndAdapter() {
		// The observer is registered on this cursor, so changes to the queried notes reach
		// mContentObserver.
		mCursor = makeCursor();

		mCursor.registerContentObserver(mContentObserver);

		// The from/to arrays map the text and alert_time columns to views, but the bindView
		// override below fills those views itself from the cursor.
		mAdapter = new NoteBoardAdapter(
				this,
				R.layout.note_board_item, 
				mCursor,
				new String[] { "text", "alert_time" },
				new int[] { R.id.note_list_text, R.id.note_list_alert_time });

		mNoteBoardView.setAdapter(mAdapter);	
		
		// Each update adds 0.9 of the distance to the limit to the velocity, then keeps 70% of the
		// velocity as friction.
		mNoteBoardView.setDynamics(new SimpleDynamics(0.7f, 0.9f));
	}

	/**
	 * The sort order also fixes each note's grid cell, because bindView uses the cursor position
	 * as the snap index. For example, two notes with top_offset 0 and left_offsets 50 and 10 put
	 * the note at 10 in index 0. Ties then go by earliest alert time, then newest created.
	 */
	public Cursor makeCursor() {
		return getContentResolver().query(getIntent().getData(), BugMe.Notes.PROJECTION,
				null, null, "top_offset ASC, left_offset ASC, alert_time ASC, created DESC");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The stored value may be null. onCreate only assigns it when it reads back a non-null
		// value.
		outState.putParcelable(URI_OF_NOTE_TO_BE_ALARMED, mUriOfNoteToBeAlarmed);
	}

	@Override
	protected void onResume() {
		// Turns snap-instantly off again, since editNewNote sets it before leaving. While it is
		// on, mContentObserver ignores changes.
		mNoteBoardView.setSnapInstantly(false);

		mNoteBoardView.setOnItemClickListener(this);
		mNoteBoardView.setOnItemLongClickListener(mLongClickListener);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on every resume, so a snap-to-grid change made in settings takes effect when the
		// user comes back.
		mNoteBoardView.setSnapToGrid(prefs.getBoolean("snaptogrid", false));
		boolean snapPending = prefs.getBoolean("snapPending", false);
		// A pending snap request is cleared and committed before the requery below, so each
		// request causes one requery on resume.
		if (snapPending) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("snapPending", false);
			edit.commit();
		}
		// Requeries once for any changes missed while paused or for a pending snap, then goes back
		// to handling changes as they come.
		if (mContentChangedWhilePaused || snapPending) {
			if (mCursor != null) {
				EPLog.i(TAG, "onResume requerying");
				mCursor.requery();
			}	        			            		
		}	        	
		mContentChangedWhilePaused = false;
		mIsResumed = true;
		mNoteBoardView.mIsResumed = true;

		super.onResume();
	}

	/**
	 * Stores the note editor's largest usable size for the current orientation in the default
	 * shared preferences, in pixels. textSizingPrecalculations reads these values on the next
	 * create. On the first run both orientations are filled in, and the one not in use is
	 * estimated by swapping the display dimensions.
	 */
	private void recordUsableScreenSizes() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int[] loc = new int[2];
		mNoteBoardView.getLocationOnScreen(loc);
		int actionBarHeight = 0;
		// On the platform action bar this reads its height; otherwise it reads the height of the
		// compat action bar view in the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
			actionBarHeight = getActionBar().getHeight();
		} else {
			LinearLayout actionbar = (LinearLayout) findViewById(R.id.actionbar_compat);
			actionBarHeight = actionbar.getHeight();
		}
		int usableScreenHeight = mNoteBoardView.getHeight();
		// On tablets the action bar height is added back to the board view's height.
		if (Utils.isTablet(this))
			usableScreenHeight += actionBarHeight;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		int editorMaxHeightLandscape = prefs.getInt("note_editor_max_height_landscape", 0);
		int editorMaxHeightPortrait = prefs.getInt("note_editor_max_height_portrait", 0);
		int editorMaxWidthLandscape = prefs.getInt("note_editor_max_width_landscape", 0);
		int editorMaxWidthPortrait = prefs.getInt("note_editor_max_width_portrait", 0);

		// A zero height means the board view has not been laid out, and nothing is stored.
		if (usableScreenHeight > 0) {
			boolean save = false;
			// A landscape height of 0 means nothing has been recorded yet.
			if (editorMaxHeightLandscape == 0) {
				save = true;
				if (metrics.heightPixels > metrics.widthPixels) {
					// portrait mode
					edit.putInt("note_editor_max_height_portrait", usableScreenHeight);
					edit.putInt("note_editor_max_width_portrait", metrics.widthPixels);
					// Example: a 480x800 portrait display with a 700 px board stores portrait
					// 480x700 and landscape 800 wide by 480 - (800 - 700) = 380 high, on the
					// assumption that the same 100 px of bars are lost in the other orientation.
					edit.putInt("note_editor_max_height_landscape", metrics.widthPixels - (metrics.heightPixels - usableScreenHeight));
					edit.putInt("note_editor_max_width_landscape", metrics.heightPixels);
				} else {
					// landscape mode
					edit.putInt("note_editor_max_height_landscape", usableScreenHeight);
					edit.putInt("note_editor_max_width_landscape", metrics.widthPixels);
					edit.putInt("note_editor_max_height_portrait", metrics.widthPixels - (metrics.heightPixels - usableScreenHeight));
					edit.putInt("note_editor_max_width_portrait", metrics.heightPixels);
				}
			} else {
				// Once values exist, only the current orientation is refreshed with measured
				// sizes.
				if (metrics.heightPixels > metrics.widthPixels) {
					save = true;
					edit.putInt("note_editor_max_height_portrait", usableScreenHeight);
					edit.putInt("note_editor_max_width_portrait", metrics.widthPixels);

				} else {
					// landscape mode
					save = true;
					edit.putInt("note_editor_max_height_landscape", usableScreenHeight);
					edit.putInt("note_editor_max_width_landscape", metrics.widthPixels);
				}
			}
			if (save) {
				edit.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		// The flags are cleared first, so changes that arrive from now on are held until onResume.
		// Click listeners are removed so a paused board ignores taps.
		super.onPause();
		mIsResumed = false;
		mNoteBoardView.mIsResumed = false;
		mNoteBoardView.setOnItemClickListener(null);
		mNoteBoardView.setOnItemLongClickListener(null);

		// Runs while the board view still has its laid-out size.
		recordUsableScreenSizes();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed here, before super.onDestroy.
		if (mCursor != null) {
			mCursor.close();
		}		
		super.onDestroy();        
		// mChecker is only set when lvlOnCreate ran a check.
		if (mChecker != null) {
			mChecker.onDestroy();
		}
	}

	/**
	 * A negative id is taken as a request for a new note. Any other id is a row id appended to the
	 * board's URI.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (id < 0) {
			editNewNote();
		} else {
			Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

			String action = getIntent().getAction(); 
			// For pick and get-content launches, the chosen note's URI is set as the activity
			// result instead of opening the editor.
			if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
				// The caller is waiting for us to return a note selected by
				// the user. The have clicked on one, so return it now.
				setResult(RESULT_OK, new Intent().setData(uri));
			} else {
				// Launch activity to view/edit the currently selected item
				if (!PaperPack.packsAreUpToDate(this)) {
					showInstallingPacksAlert();
				} else {
					editNote(uri);
				}			
			}
		}
	}

	private void editNote(Uri uri) {
		FlurryAgent.onEvent("NoteBoardActivity - edit note", null);

		// Existing notes are edited with snap-instantly off, so board changes still requery
		// through the observer. editNewNote turns it on.
		mNoteBoardView.setSnapInstantly(false);

		startActivity(new Intent(Intent.ACTION_EDIT, uri));
	}

	/**
	 * Inserts through the board's URI with ACTION_INSERT. It is guarded by the same paper-pack
	 * check as editing, and it sets snap-instantly before the editor opens.
	 */
	private void editNewNote() {
		FlurryAgent.onEvent("NoteBoardActivity - new note", null);

		if (!PaperPack.packsAreUpToDate(this)) {
			showInstallingPacksAlert();
		} else {
			mNoteBoardView.setSnapInstantly(true);

			startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
		}
	}

	void showInstallingPacksAlert() {
		// The OK handler does nothing, and the button simply dismisses the dialog.
		new AlertDialog.Builder(this)
		.setTitle("Paper Packs Being Installed")
		.setMessage("BugMe! Is currently installing your paper packs. Please wait a moment and retry")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {             
			public void onClick(DialogInterface dlg, int s) {
			}
		})
		.show();
	}

	/**
	 * Builds one of three messages about the note limit, stated as 5 in the text. With in-app
	 * purchase the dialog offers the paper store. When Utils.mVendor is 0 it offers the pro
	 * listing, and otherwise it only shows OK.
	 */
	void showNoteLimitAlert() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Too many notes!");
		if (Utils.iapEnabled()) {
			b.setMessage("BugMe! is limited to " + String.valueOf(5) + " notes.\n\nYou can remove this limit by visiting our paper store and buying a custom paper pack.")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {             
				public void onClick(DialogInterface dlg, int s) {
				}
			});
			b.setPositiveButton("Visit Paper Store", new DialogInterface.OnClickListener() {             
				public void onClick(DialogInterface dlg, int s) {
					// The inventory is loaded before the store list opens, the same way as from
					// the purchase menu item.
					IAPManager.shared().getInventory().load();
					Intent aIntent = new Intent(getBaseContext(), InventoryListActivity.class);
					startActivity(aIntent);
				}
			});
		} else if (Utils.mVendor == 0) {
			b.setMessage("BugMe! Sticky Notes is limited to " + String.valueOf(5) + " notes.\n\nYou can remove this limit by purchasing BugMe! Stickies Pro from the Google Play Store. With BugMe! Stickies Pro you will also receive a rich set of note templates.")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {             
				public void onClick(DialogInterface dlg, int s) {
				}
			})
			.setPositiveButton("Buy BugMe! Stickies Pro", new DialogInterface.OnClickListener() {             
				public void onClick(DialogInterface dlg, int s) {
					buyPro();
				}
			});
		}
		else {
			b.setMessage("BugMe! is limited to " + String.valueOf(5) + " notes.\n\n")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {             
				public void onClick(DialogInterface dlg, int s) {
				}
			});
		}
		b.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu resource depends on whether in-app purchase is on. Returning true always shows
		// the menu.
		if (Utils.iapEnabled()) {
			inflater.inflate(R.menu.note_board_menu, menu);
		} else {
			inflater.inflate(R.menu.note_board_menu_no_iap, menu);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_new_note) {
			editNewNote();
			handled = true;
		} else
			if (item.getItemId() == R.id.menu_settings) {
				startActivity(new Intent(this, NotificationSettings.class));
				handled = true;

			} else {
				if (item.getItemId() == R.id.menu_about) {

					startActivity(new Intent(this, About.class));
					handled = true;
				} else {
					if (item.getItemId() == R.id.menu_purchase) {
						if (Utils.iapEnabled()) {
							IAPManager.shared().getInventory().load();
							Intent aIntent = new Intent(getBaseContext(), InventoryListActivity.class);
							startActivity(aIntent);
						} else {
							buyPro();
						}
						handled = true;
					} else if (super.onOptionsItemSelected(item)) {
						handled = true;
					}
				}
			}
		
		return handled;
	}


	protected void buyPro() {
		// Opens the pro edition's store listing with an ACTION_VIEW intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zallalix.bugme2.pro"));
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		} catch (ClassCastException e) {
			Log.e("NoteBoardActivity", "bad menuInfo", e);
			return;
		}

		Cursor cursor = (Cursor) mAdapter.getItem(info.position);
		if (cursor == null) {
			return;
		}

		String title = "BugMe! Note";
		menu.setHeaderTitle(title);

		menu.add(0, MENU_ITEM_EDIT, 0, "Edit");
		menu.add(0, MENU_ITEM_PICK_TIME, 0, "Alarm time");
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("NoteBoardActivity", "bad menuInfo", e);
			return handled;
		}

		switch (item.getItemId()) {
		case MENU_ITEM_EDIT: {
			Uri uri = ContentUris.withAppendedId(getIntent().getData(), info.id);
			editNote(uri);
			handled = true;
			break;
		}

		case MENU_ITEM_DELETE: {

			final NoteBoardActivity activity = this;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The confirmation cannot be cancelled with Back, so only Yes or No closes it. Yes
			// deletes the note through Note.deleteNote.
			builder.setMessage("Are you sure you want to delete this note?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Uri uri = ContentUris.withAppendedId(getIntent().getData(), info.id);
					Note.deleteNote(activity, uri);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();	  

			handled = true;
			break;
		}

		case MENU_ITEM_PICK_TIME: {
			Uri uri = ContentUris.withAppendedId(getIntent().getData(), info.id);
			// The Note is only needed for its URI here. Its managed cursor is released right after
			// the picker is requested.
			Note note = new Note(this, uri);
			showAlarmPicker(note);
			note.releaseManagedCursor();
			handled = true;
			break;
		}
		}

		return handled;
	}

	/**
	 * Context menu ids start at Menu.FIRST. The dialog ids 512 and 2056 differ from the license
	 * dialog ids 200 to 202, which onCreateDialog hands to licenseOnCreateDialog through its
	 * default case.
	 */
	public static final int	MENU_ITEM_DELETE			= Menu.FIRST;		
	public static final int	MENU_ITEM_INSERT			= Menu.FIRST + 1;		
	public static final int	MENU_ITEM_SETTINGS			= Menu.FIRST + 2;
	public static final int	MENU_ITEM_ABOUT				= Menu.FIRST + 3;
	public static final int	MENU_ITEM_PICK_TIME			= Menu.FIRST + 4;
	public static final int	MENU_ITEM_EDIT				= Menu.FIRST + 5;
	public static final int ALARM_DIALOG_ID				= 512;
	public static final int ALARM_TIME_IN_PAST_DIALOG_ID	= 2056;

	private void showAlarmPicker(Note note) {
		// The URI must be set before showDialog, because onCreateDialog reads it to build the
		// picker.
		mUriOfNoteToBeAlarmed = note.getUri();
		showDialog(ALARM_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;

		switch (id) {
		case ALARM_DIALOG_ID:
			if (mUriOfNoteToBeAlarmed != null) {
				Calendar initTime = Calendar.getInstance();

				int initialRepeatFrequency = BugMe.REPEAT_NEVER;

				Note noteToBeAlarmed = new Note(this, mUriOfNoteToBeAlarmed);
				if (noteToBeAlarmed.getAlertTime() != Long.MAX_VALUE) {
					initTime.setTimeInMillis(noteToBeAlarmed.getAlertTime());
					initialRepeatFrequency = noteToBeAlarmed.getRepeatFrequency();
				} else {
					initTime.add(Calendar.MINUTE, 5); // default set to 5 minutes from now.
				}

				mAlarmDialog = new CustomTimeSlider(this, this, initTime, initialRepeatFrequency, TimeLabeler.MINUTEINTERVAL);
				mAlarmDialog.setOnDismissListener(this);
				noteToBeAlarmed.releaseManagedCursor();
				d = mAlarmDialog;
			}
			break;

		case ALARM_TIME_IN_PAST_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The second setMessage replaces the first, so the dialog shows the past-time message.
			builder.setMessage("Look at this dialog!")
			.setCancelable(false)
			.setTitle("BugMe!")
			.setMessage("Cannot set alarm to time in past")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			mTimeInPastDialog = builder.create();

			d = mTimeInPastDialog;
			break;
			
		default:
			// Ids not handled above go to the license dialogs. Any other id gives null.
			d = licenseOnCreateDialog(id);
			if (d != null) {
				break;
			}
			d = null;
			break;
		}

		return d;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Removing the picker makes the next showDialog build a new one from the note's current
		// values instead of reusing the cached dialog.
		if (dialog == mAlarmDialog) {
			removeDialog(ALARM_DIALOG_ID);
		}
	}

	@Override
	public void onDateSet(DateSlider view, boolean hasAlert, Calendar selectedDate, int repeatFrequency) {
		Calendar cal = Calendar.getInstance();
		if ((selectedDate.getTimeInMillis() <= cal.getTimeInMillis()) && hasAlert) {
			showDialog(ALARM_TIME_IN_PAST_DIALOG_ID);
		} else {
			mAlarmDialog.dismiss();

			Note	noteToBeAlarmed = new Note(this, mUriOfNoteToBeAlarmed);
			mUriOfNoteToBeAlarmed = null;

			if (hasAlert) {          	
				noteToBeAlarmed.setAlertTime(selectedDate.getTimeInMillis(), repeatFrequency, true);
			} else {
				noteToBeAlarmed.setAlertTime(Long.MAX_VALUE, repeatFrequency, true);
			}

			noteToBeAlarmed.commit();
			noteToBeAlarmed.releaseManagedCursor();
			BugMe.updateNextNotificationAlarm(this);
		}
	}

	void deleteNote() {
	}

	/**
	 * Keeps a ViewHolder in each view's tag. bindView writes the note's position, snap and offset
	 * data into the holder, where the board view can read them alongside the text and time fields.
	 */
	class NoteBoardAdapter extends SimpleCursorAdapter {
		class ViewHolder {
			TextView   	alertTime;
			LinearLayout alertTimeLayout;
			TextView	text;
			ImageView	thumbnail;

			/**
			 * Cursor position of the bound note, -1 while unbound. bindView also uses it as the
			 * snap index.
			 */
			int			mNoteIndex = -1;
			long		noteId = -1;

			StringBuilder	alertTimeBuilder = new StringBuilder();
			CharArrayBuffer	textBuffer = new CharArrayBuffer(128);

			Paint	mPaint = new Paint();

			int		mLeftSnapDestination;
			int		mTopSnapDestination;
			int		mLeftOffset;
			int		mTopOffset;
			float	mJauntyAngle;
			boolean mIsSnapping;
		};


		private Bitmap mIcon;
		private LayoutInflater mInflater;

		public NoteBoardAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);

			mInflater = LayoutInflater.from(context);	        

			mIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.thumbnail_icon);

		}

		public long getSelectedItemId() {
			return 0;
		}

		/**
		 * Creates the holder only when the view has none, so calling it again keeps the existing
		 * holder and its state.
		 */
		void addTag(View convertView) {
			ViewHolder	vh = (ViewHolder) convertView.getTag();

			if (vh == null) {
				vh = new ViewHolder();
				vh.alertTimeLayout = (LinearLayout)convertView.findViewById(R.id.note_list_alert_time_layout);
				vh.alertTime = (TextView)convertView.findViewById(R.id.note_list_alert_time);
				vh.text = (TextView)convertView.findViewById(R.id.note_list_text);
				vh.thumbnail = (ImageView)convertView.findViewById(R.id.note_list_thumbnail);
				convertView.setTag(vh);
			}
		}

		private void clearTag(View convertView) {
			// Expects addTag to have run first, since it reads the tag without a null check. It
			// resets the holder to the unbound state.
			ViewHolder vh = (ViewHolder)convertView.getTag();
			vh.mNoteIndex = -1;
			vh.noteId = -1;
			vh.mLeftOffset = 0;
			vh.mTopOffset = 0;
			vh.mIsSnapping = false;
			vh.mLeftSnapDestination = 0;
			vh.mTopSnapDestination = 0;
			vh.mJauntyAngle = 0.0f;

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// super.newView inflates the item layout. A holder is then attached and reset before
			// bindView fills it.
			View convertView = super.newView(context, cursor, parent);

			addTag(convertView);
			clearTag(convertView);
			
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Ensures every view handed to the board carries a holder, including a convertView
			// that arrived without one.
			View view = super.getView(position, convertView, parent);

			addTag(view);

			return view;
		}

		/**
		 * The typeface is loaded from assets under fonts/. It falls back to the default when the
		 * name is empty, is "default", or fails to load. The size falls back to 15 when it is 0 or
		 * unreadable, is scaled by sFontScale, and is raised to MIN_LEGIBLE_TYPEFACE_SIZE if
		 * smaller. For example, a stored 30 with scale 0.4 gives 12, unless that minimum is
		 * larger. setTextSize(float) takes sp units.
		 */
		private void setTextTypefaceAndSize(ViewHolder vh, Context context, Cursor cursor) {
			Typeface	tf = null;

			try {
				String typefaceName = cursor.getString(BugMe.Notes.COLUMN_INDEX_TYPEFACE_NAME);
				if (typefaceName.length() > 0 && !typefaceName.equals("default")) {
					tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
				}
			} catch (Exception e) {}

			if (tf == null) {
				tf = Typeface.DEFAULT;
			}

			vh.text.setTypeface(tf);


			float textSize = 0;
			
			try {
				textSize = cursor.getFloat(BugMe.Notes.COLUMN_INDEX_TYPEFACE_SIZE);
			} catch (Exception e) {}
			
			if (textSize == 0) {
				textSize = 15;
			}

			textSize *= sFontScale;
			if (textSize < NotificationSettings.MIN_LEGIBLE_TYPEFACE_SIZE) {
				textSize = NotificationSettings.MIN_LEGIBLE_TYPEFACE_SIZE;
			}

			vh.text.setTextSize(textSize);
		}

		private void logViewHolder(ViewHolder vh, String comment) {
			EPLog.d(TAG, String.format("%s - tag with note id %d & index %d has snapDestination %d / %d", comment, vh.noteId, vh.mNoteIndex, vh.mLeftSnapDestination, vh.mTopSnapDestination));
		}

		/**
		 * The cursor has the columns of BugMe.Notes.PROJECTION. The cursor position doubles as the
		 * snap index, so the sort order in makeCursor decides each note's grid cell.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			boolean	timeVisible = false;
			ViewHolder	vh = (ViewHolder)view.getTag();

			if (vh == null) {
				EPLog.e(TAG, "Null tag in bindView!");
			} else {
				// Snapping is cleared first, so a view rebound to a note already in place stops
				// animating.
				vh.mIsSnapping = false;
				vh.mNoteIndex = cursor.getPosition();
				vh.noteId = cursor.getLong(BugMe.Notes.COLUMN_INDEX_ID);

				vh.mLeftOffset = cursor.getInt(BugMe.Notes.COLUMN_INDEX_LEFT_OFFSET);
				vh.mTopOffset = cursor.getInt(BugMe.Notes.COLUMN_INDEX_TOP_OFFSET);
				// Snap targets are computed only when the grid has columns. A note is marked as
				// snapping when snap-to-grid is on, the note is not the one being dragged, and its
				// stored offsets differ from its grid cell.
				if (mNoteBoardView.mSnapCols > 0) {
					vh.mLeftSnapDestination = mNoteBoardView.leftOffsetForSnapIndex(vh.mNoteIndex);
					vh.mTopSnapDestination = mNoteBoardView.topOffsetForSnapIndex(vh.mNoteIndex);	
					if (vh.mNoteIndex != mNoteBoardView.mDraggingChildNoteIndex
							&& mNoteBoardView.mSnapToGrid 
							&& (vh.mLeftSnapDestination != vh.mLeftOffset || vh.mTopSnapDestination != vh.mTopOffset)) {
						vh.mIsSnapping = true;
					}
				}
				vh.mJauntyAngle = cursor.getInt(BugMe.Notes.COLUMN_INDEX_JAUNTY_ANGLE);

				mNoteBoardView.testSnap(mCursor);

				// The time label shows when the note has an alert set or is still awaiting
				// acknowledgement.
				if (cursor.getLong(BugMe.Notes.COLUMN_INDEX_ALERT_TIME) != Long.MAX_VALUE
						|| cursor.getInt(BugMe.Notes.COLUMN_INDEX_AWAITING_ACKNOWLEDGEMENT) != 0) {
					timeVisible = true;
					vh.alertTime.setVisibility(View.VISIBLE);
					Note	note = new Note(context, cursor);
					note.getPreviewTimeDateLabel(vh.alertTimeBuilder);
					vh.alertTime.setText(vh.alertTimeBuilder);
					vh.alertTime.setMaxLines(1);
				} else {
					vh.alertTime.setVisibility(View.GONE);
				}

				// Without a matching paper, only the position fields above are updated, and the
				// text, padding and thumbnail keep whatever the view already had.
				Paper	thePaper = PaperPack.getPaper(context,
						cursor.getString(BugMe.Notes.COLUMN_INDEX_PAPER_PACK_ID),
						cursor.getString(BugMe.Notes.COLUMN_INDEX_PAPER_ID));

				if (thePaper != null) {
					setTextTypefaceAndSize(vh, context, cursor);
					
					float fontSize = vh.text.getTextSize();
					vh.mPaint.setTextSize(fontSize);
					Paint.FontMetrics fm = vh.mPaint.getFontMetrics();
					float fontHeight = Math.abs(fm.ascent) + fm.descent;

					// mTextRect holds fractions of the text view's layout size. For example, a
					// width of 200 and a left of 0.1 give a 20 px left margin, and a right of 0.85
					// gives 30 px on the right.
					int lineMarginLeft = (int)(thePaper.mTextRect.left * vh.text.getLayoutParams().width);
					int lineMarginRight = (int)((1.0 - thePaper.mTextRect.right) * (float)vh.text.getLayoutParams().width);
					int lineMarginTop = (int)(thePaper.mTextRect.top * vh.text.getLayoutParams().height);

					int lineMarginBottom;
					if (!timeVisible) {
						lineMarginBottom = (int)((1.0 - thePaper.mTextRect.bottom) * (float)vh.text.getLayoutParams().height);
					} else {
						// With a time label, the text's bottom margin grows by one alert line, and
						// the label's layout is padded down into that strip. For example, height
						// 200 and bottom 0.9 give a 20 px bottom margin. With sAlertLineHeight 18,
						// the text bottom margin becomes 38 and the label's top padding is 200 -
						// 20 - 18 = 162.
						lineMarginBottom = (int)((1.0 - thePaper.mTextRect.bottom) * (float)vh.text.getLayoutParams().height + sAlertLineHeight);
						int lineMarginBottomForTime = (int)((1.0 - thePaper.mTextRect.bottom) * (float)vh.text.getLayoutParams().height);
						int lineMarginTopForTime = (int)(vh.text.getLayoutParams().height - lineMarginBottomForTime - sAlertLineHeight);					
						vh.alertTimeLayout.setPadding(lineMarginLeft, lineMarginTopForTime, lineMarginRight, lineMarginBottomForTime);
					}						
					vh.text.setPadding(lineMarginLeft, lineMarginTop, lineMarginRight, lineMarginBottom);

					// Lines allowed are the height left after margins divided by one line height.
					// For example, height 200, margins 20 and 38, and a font height of 18 give
					// (200 - 58) / 18 = 7 lines after truncation.
					final float kPadding = 1.0f;
					
					int textAreaPixels = vh.text.getLayoutParams().height;
					int textLineMarginPixels = lineMarginTop + lineMarginBottom;
					int textLinesAllowed = (int) ((textAreaPixels - textLineMarginPixels) / (fontHeight * kPadding));

					vh.text.setMaxLines(textLinesAllowed);

					vh.text.setTextColor(thePaper.mTextColorNumber);
					vh.alertTime.setTextColor(thePaper.mTextColorNumber);

					// Copies the note text into the holder's reused buffer instead of reading a
					// new String on each bind. Empty text hides the text view.
					cursor.copyStringToBuffer(BugMe.Notes.COLUMN_INDEX_NOTE, vh.textBuffer);
					if (vh.textBuffer.sizeCopied > 0) {
						vh.text.setText(vh.textBuffer.data, 0, vh.textBuffer.sizeCopied);
						vh.text.setVisibility(View.VISIBLE);
					} else {
						vh.text.setText("");
						vh.text.setVisibility(View.GONE);
					}

					Bitmap thumbnail = Note.getThumbnail(NoteBoardActivity.this, cursor);
					vh.thumbnail.setImageBitmap(thumbnail);			
				}
			}
		}
	}

	/**
	 * Moves the board toward its limits like a damped spring. Example: at 100 px from the limit
	 * with no velocity, one 16 ms update adds 90 px/s, moves 90 * 16 / 1000 = 1.44 px, and leaves
	 * 63 px/s. Friction is applied once per update, whatever dt is.
	 */
	class SimpleDynamics extends Dynamics {
		private float mFrictionFactor;
		private float	mSnapToFactor;

		public SimpleDynamics(float frictionFactor, float snapToFactor) {
			mFrictionFactor = frictionFactor;
			mSnapToFactor = snapToFactor;
		}
		
		@Override
		protected void onUpdate(int dt) {
			mXVelocity += getDistanceToXLimit() * mSnapToFactor;
			mYVelocity += getDistanceToYLimit() * mSnapToFactor;

			mXPosition += mXVelocity * dt / 1000.0f;
			mYPosition += mYVelocity * dt / 1000.0f;

			mXVelocity *= mFrictionFactor;
			mYVelocity *= mFrictionFactor;
		}
	}

	/**
	 * Editor scribble size in pixels, set by textSizingPrecalculations. The board's note size is
	 * divided by the width to get sFontScale.
	 */
	public static int sScribbleViewHeight;
	public static int sScribbleViewWidth;

	/**
	 * Works out the editor's scribble size from the usable sizes that recordUsableScreenSizes
	 * stored, which are 0 before the first onPause. On tablets the height comes from the landscape
	 * usable height minus frame, tool bar and scroll margins. The width follows from the aspect
	 * ratio, and both are reduced if the width would pass the portrait width less padding and
	 * margins. On phones the height is the smaller of the portrait height less margins and the
	 * portrait width.
	 */
	public void textSizingPrecalculations(Context context) {
		int scrollViewSideMargin = (int) context.getResources().getDimension(R.dimen.scroll_view_side_margin);
		int corkFramePadding = (int) context.getResources().getDimension(R.dimen.cork_frame_padding);
		int toolBarMarginTop = (int) context.getResources().getDimension(R.dimen.tool_bar_margin_top);
		int toolBarButtonHeight = (int) context.getResources().getDimension(R.dimen.tool_bar_button_height);
		int noteSize = (int) context.getResources().getDimension(R.dimen.note_board_note_size);

		int usableScreenHeightLandscape;
		int usableScreenHeightPortrait;
		int usableScreenWidthLandscape;
		int usableScreenWidthPortrait;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		usableScreenHeightLandscape = prefs.getInt("note_editor_max_height_landscape", 0);
		usableScreenHeightPortrait = prefs.getInt("note_editor_max_height_portrait", 0);
		usableScreenWidthLandscape = prefs.getInt("note_editor_max_width_landscape", 0);
		usableScreenWidthPortrait = prefs.getInt("note_editor_max_width_portrait", 0);

		if (Utils.isTablet(context)) {
			int noteEditorSideMargin = (int) context.getResources().getDimension(R.dimen.note_editor_side_margin);
			int maxWidth = usableScreenWidthPortrait - corkFramePadding - corkFramePadding - noteEditorSideMargin - noteEditorSideMargin;

			// after landscape rotation the view's width stays the same, and the height shrinks. 
			int scrollViewTopMargin = (int) context.getResources().getDimension(R.dimen.scroll_view_top_margin);
			int scrollViewBottomMargin = (int) context.getResources().getDimension(R.dimen.scroll_view_top_margin);

			// The height is the landscape usable height minus the scroll, frame and tool bar
			// margins.
			sScribbleViewHeight = usableScreenHeightLandscape - (scrollViewTopMargin + corkFramePadding + corkFramePadding + toolBarMarginTop + toolBarButtonHeight + scrollViewBottomMargin);

			sScribbleViewWidth = (int) (sScribbleViewHeight * ScribbleView.SCRIBBLE_ASPECT_RATIO);

			if (sScribbleViewWidth >= maxWidth - (scrollViewSideMargin * 2)) {
				sScribbleViewWidth = maxWidth - (scrollViewSideMargin * 2);
				sScribbleViewHeight = (int) (sScribbleViewWidth / ScribbleView.SCRIBBLE_ASPECT_RATIO);
			}

		} else {

			int noteEditorTopMargin = (int) context.getResources().getDimension(R.dimen.note_editor_top_margin);
			// The height is the smaller of the portrait height less its margins and the portrait
			// width.
			sScribbleViewHeight = Math.min(usableScreenHeightPortrait - (noteEditorTopMargin + toolBarMarginTop + toolBarButtonHeight), usableScreenWidthPortrait);
			sScribbleViewWidth = (int) (sScribbleViewHeight * ScribbleView.SCRIBBLE_ASPECT_RATIO);
		}

		// Example: a 150 px board note and a 600 px scribble width give 0.25, so text stored at
		// size 40 shows at 10 on the board before the minimum-size clamp.
		sFontScale = (float)noteSize / sScribbleViewWidth;
		
		Paint	p = new Paint();
		float alertFontSize = context.getResources().getDimension(R.dimen.note_board_note_text_size);
		p.setTextSize(alertFontSize);
		Paint.FontMetrics fm = p.getFontMetrics();
		// Measured once here, so bindView can reserve the same strip for every note with a time
		// label.
		sAlertLineHeight = Math.abs(fm.ascent) + fm.descent;	

	}


	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing board back to the front instead of stacking a
	 * second one.
	 */
	public static Intent makeNoteBoardIntent(Context context) {
		Intent i = new Intent(context, NoteBoardActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}

	// license verification

	static final int DIALOG_LVL_NOT_LICENSED = 200; 
	/**
	 * Dialog ids used by the license checks. onCreateDialog passes them through its default case
	 * to licenseOnCreateDialog.
	 */
	static final int DIALOG_LVL_LICENSE_PROBLEM = 201;
	static final int DIALOG_SAMSUNG_NOT_LICENSED = 202;

	/**
	 * Both fields are set only by lvlOnCreate and stay null when no check runs.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;

	// Base64-encoded public key used to verify the license responses.
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.                                     
    private static final byte[] SALT = new byte[] {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

	/**
	 * The allowed result is only logged. A denial shows the retry or not-licensed dialog unless
	 * the activity is finishing, and other policy reasons show nothing. Application errors show
	 * the code in a short toast.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int policyReason) {
			FlurryAgent.onEvent("NoteBoardActivity - allow in licensing");

			EPLog.i("MyLicenseCheckerCallback", "allowed");
		}

		public void dontAllow(int policyReason) {
			EPLog.i("MyLicenseCheckerCallback", "not allowed");
			if (isFinishing()) {
				// Don't update UI if Activity is finished.
				return;
			}
			if (policyReason == Policy.RETRY) {
				FlurryAgent.onEvent("NoteBoardActivity - dontAllow, RETRY in licensing");

				// If the reason received from the policy is RETRY, it was probably
				// due to a loss of connection with the service, so we should give the
				// user a chance to retry. So show a dialog to retry.
				showDialog(DIALOG_LVL_LICENSE_PROBLEM);
			} else if (policyReason == Policy.NOT_LICENSED) {
				// If the reason received from the policy is NOT_LICENSED, 
				// the application is not licensed for the user.
				FlurryAgent.onEvent("NoteBoardActivity - dontAllow, NOT_LICENSED in licensing");
				showDialog(DIALOG_LVL_NOT_LICENSED);
			}
		}

		public void applicationError(int errorCode) {
			// This is a polite way of saying the developer made a mistake in development.
			// Display the error code that was returned.
			String result = String.format("LVL Application error: %d", errorCode);

			FlurryAgent.onEvent("NoteBoardActivity - applicationError in licensing");
			EPLog.e("applicationError in license check", result);

			if (isFinishing()) {
				// Don't update UI if Activity is finished.
				return;
			}
			Toast myToast= Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
			// display toast
			myToast.show();
		}
	}

	private void doCheck()
	{
		// Requires lvlOnCreate to have set mChecker and mLicenseCheckerCallback.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	public void lvlOnCreate()
	{
		// No check is made in debug builds, for any vendor other than 0, or in review builds.
		if (Utils.isDebugBuild(this)){
			return;
		}

		if (Utils.mVendor != 0 || Utils.mBuildForReview) {
			return;
		}

		// Try to use more data here. ANDROID_ID is a single point of attack.
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// Library calls this when it's done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
	            new AESObfuscator(SALT, getPackageName(), deviceId)),
				BASE64_PUBLIC_KEY);

		doCheck();
	}

	/**
	 * Both dialogs finish the activity from either button. The first button opens the app's store
	 * listing before finishing. Other ids return null.
	 */
	protected Dialog licenseOnCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_LVL_NOT_LICENSED:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Application not licensed")
			.setMessage("This application is not licensed. Please purchase it from Google Play.")
			.setPositiveButton("Buy app", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+getPackageName()));
					startActivity(marketIntent);
					finish();
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			break;
		case DIALOG_LVL_LICENSE_PROBLEM:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Cannot contact Google Play")
			.setMessage("Cannot contact Google Play to check license. Please try again later.")
			.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+getPackageName()));
					startActivity(marketIntent);
					finish();
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			break;
		}
		return dialog;
	}

	// Zirconia
	
	public void zirconiaOnCreate()
	{		
		// The check runs only when Utils.mVendor is 5 and this is not a debug build.
		if (Utils.mVendor == 5) {
			if (Utils.isDebugBuild(this)){
				EPLog.i(TAG, "zirconiaOnCreate - in DEBUG, not checking");
				return;
			}
			
			EPLog.i(TAG, "zirconiaOnCreate - checking");

			// The handler belongs to the thread running onCreate, and the listener posts its
			// results there.
			zirconiaHandler = new Handler();
	    	Zirconia	zirconia = new Zirconia(this);
	    	ZirconiaCheckListener zirconiaListener = new ZirconiaCheckListener();
	    	zirconiaListener.ownerHandler = zirconiaHandler;
	    	zirconia.setLicenseCheckListener(zirconiaListener);
	    	zirconia.checkLicense(false, false);
		}
	}

	    /**
	     * Each result is reposted to ownerHandler, so logging and any dialog run on the thread
	     * that started the check. An invalid result shows the not-licensed dialog unless the
	     * activity is already finishing.
	     */
	    private class ZirconiaCheckListener implements LicenseCheckListener
	    {
	    	Handler ownerHandler;
	    	
	            @Override
	                    public void licenseCheckedAsValid()
	            {
	                    Log.d("ZirconiaTest", "License is valid");
	                    
	                    ownerHandler.post( new Runnable() {
	                    	public void run() {
	                    		FlurryAgent.onEvent("BugMe! Pro - zirconia allow in licensing");

	                    		EPLog.i(TAG, "ZirconiaCheckListener - allowed");
	                    	}
	                    } );
	            }
	            
	            @Override
	                    public void licenseCheckedAsInvalid()
	            {
	                    Log.d("ZirconiaTest", "License is invalid");
	                    
	                    ownerHandler.post( new Runnable() {
	                    	public void run() {
	            				if (isFinishing()) {
	            					// Don't update UI if Activity is finished.
	            					return;
	            				}
								FlurryAgent.onEvent("ringopro - zirconia dontAllow, NOT_LICENSED in licensing");

	            				showDialog(DIALOG_SAMSUNG_NOT_LICENSED);
	                    	}
	                    } );
	            }
	    }

}
