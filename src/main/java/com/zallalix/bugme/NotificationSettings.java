/*
 * Shows the notification preference screen (LED colour, ringtone, nag time, snooze delay, default
 * background, Facebook logout) and offers static helpers that read and write related values in the
 * default SharedPreferences. onCreate stores the current Facebook session state, loads the
 * preference XML and wires the click listeners. onResume refreshes the summaries and starts
 * listening for changes, and onPause stops listening. Clicking the background preference opens a
 * managed dialog; onPrepareDialog selects the current default paper, and onDismiss stores the
 * chosen pack and paper ids. The static typeface and initial-value helpers need only a Context, so
 * other code can call them without this activity.
 */
package com.zallalix.bugme;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;

import com.zallalix.bugme2.pro.R;

import java.util.ArrayList;
import java.util.ListIterator;

public class NotificationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, OnDismissListener {

	/**
	 * Sentinel name meaning Typeface.DEFAULT instead of a font loaded from the assets folder.
	 */
	public static final String DEFAULT_TYPEFACE_NAME = "default";
	public static final float DEFAULT_TYPEFACE_SIZE = 20.0f;
	public static final float MIN_LEGIBLE_TYPEFACE_SIZE = 15.0f;

	
	public static final String DEFAULT_BACKGROUND_PREFERENCE = "defaultbackground";
	/**
	 * This key and the next hold the default background's pack id and paper id; onDismiss and
	 * setInitialPrefs write them, and updateLabels reads them.
	 */
	public static final String DEFAULT_BACKGROUND_PACK_NAME = "defaultBackgroundPackName";
	public static final String DEFAULT_BACKGROUND_PAPER_NAME = "defaultBackgroundPaperName";
	public static final String FACEBOOK_LOGOUT_PREFERENCE = "facebookLogout";
	public static final String TAG = "NotificationSettings";

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Set the preference for the Facebook login button
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Committed before the preference XML is loaded, so a preference bound to this key reads
		// the current session state.
		Editor editor = prefs.edit();
		editor.putBoolean("facebookLoggedIn", Utils.validFacebookSession(this));
		editor.commit();
		
		// ActionBar.setHomeButtonEnabled exists only from API 14, and the NewApi suppression on
		// onCreate depends on this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (getActionBar() != null) {
				getActionBar().setHomeButtonEnabled(true);
			}
		}

        addPreferencesFromResource(R.layout.notification_preferences);
        
        // The cast needs the XML to declare this key as a BackgroundPreference, or it throws
        // ClassCastException; the null check only covers an absent key.
        BackgroundPreference background = (BackgroundPreference) getPreferenceScreen().findPreference(DEFAULT_BACKGROUND_PREFERENCE);
        if (background != null) {
        	background.setOnPreferenceClickListener(defaultBackgroundClickListener);
        	background.setIcon(getResources().getDrawable(R.drawable.icon_to_cork));
        }
        
        FacebookLogoutPreferenceNoButton logout = (FacebookLogoutPreferenceNoButton) getPreferenceScreen().findPreference(FACEBOOK_LOGOUT_PREFERENCE);
        if (logout != null) {
        	logout.setOnPreferenceClickListener(facebooklogoutClickListener);
        }
    }
	
	/**
	 * Remembers the dialog built for BACKGROUNDS_DIALOG_ID so that onDismiss can recognise it by
	 * identity.
	 */
	private BackgroundsDialog mBackgroundsDialog = null;
	
	public static final int BACKGROUNDS_DIALOG_ID = 256;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case BACKGROUNDS_DIALOG_ID:
			mBackgroundsDialog = new BackgroundsDialog(this, this, false);
			dialog = mBackgroundsDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case BACKGROUNDS_DIALOG_ID:
			BackgroundsDialog bdialog = (BackgroundsDialog) dialog;
			// Resets the dialog to the stored default paper each time it is shown, so a choice
			// that was cancelled earlier does not carry over.
			bdialog.prepare(PaperPack.defaultPaper(this));
			break;
		default:
			break;
		}
	}

	public Preference.OnPreferenceClickListener defaultBackgroundClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(BACKGROUNDS_DIALOG_ID);
			// Returning false leaves the click unconsumed, so the preference's own click handling
			// still runs.
			return false;
		}
	};

	public Preference.OnPreferenceClickListener facebooklogoutClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// log out if logged in
			if (Utils.validFacebookSession(NotificationSettings.this)) {
				Utils.facebookLogout(NotificationSettings.this);
			}
			return false;
		}
	};

	public void onDismiss(DialogInterface dialog) {
		// Dismissals from other dialogs fail the identity check, and closing the background dialog
		// without picking anything writes nothing.
		if ((dialog == mBackgroundsDialog) && mBackgroundsDialog.backgroundClicked()) {
			// Only store the default background when one was actually picked.
			Paper p = mBackgroundsDialog.paperForSelection();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSettings.this);
			Editor editor = prefs.edit();

			editor.putString(NotificationSettings.DEFAULT_BACKGROUND_PACK_NAME, p.mPackId);
			editor.putString(NotificationSettings.DEFAULT_BACKGROUND_PAPER_NAME, p.mPaperId);

			editor.commit();
		}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // Summaries are rebuilt on each resume because the values may have changed while the
        // screen was hidden.
        updateLabels();

        // Registered only while the screen is in the foreground; the matching unregister is in
        // onPause.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Reads each setting with its default and writes it straight back, so every key exists and
     * existing values stay unchanged; facebookLoggedIn is the exception and is refreshed on every
     * call.
     */
    public static void setInitialPrefs(Context context)
    {
    	// Write the current or default values back so they're present in the preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colour = prefs.getString("ledcolour", "1");
        boolean popup = prefs.getBoolean("popup", true);
        boolean snaptogrid = prefs.getBoolean("snaptogrid", true);
        boolean snapPending = prefs.getBoolean("snapPending", false);
        String snoozedelay = prefs.getString("snoozedelay", "5");
        String nagtime = prefs.getString("nagtime", "0");
        ArrayList<String> background = PaperPack.initialBackground();
        ListIterator<String> it = background.listIterator();
        // PaperPack.initialBackground supplies the pack name and then the paper name; a list with
        // fewer than two entries makes next() throw NoSuchElementException.
        String packName = it.next();
        String paperName = it.next();
        packName = prefs.getString(DEFAULT_BACKGROUND_PACK_NAME, packName);
        paperName = prefs.getString(DEFAULT_BACKGROUND_PAPER_NAME, paperName);
        // When no ringtone is stored, the system's default notification sound URI is stored as a
        // string.
        String ringtone = prefs.getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()); 
        prefs.getBoolean("unlocked", false); 
        
        Editor editor = prefs.edit();
        editor.putString("ledcolour", colour);
        editor.putString("snoozedelay", snoozedelay);
        editor.putString("nagtime", nagtime);
        editor.putBoolean("popup", popup);
        editor.putBoolean("snaptogrid", snaptogrid);
        editor.putBoolean("snapPending", snapPending);
	    editor.putBoolean("facebookLoggedIn", Utils.validFacebookSession(context)); 
        editor.putString("ringtone", ringtone);
        editor.putString(DEFAULT_BACKGROUND_PACK_NAME, packName);
        editor.putString(DEFAULT_BACKGROUND_PAPER_NAME, paperName);
        
        editor.commit();
    }
    
	/**
	 * Every change refreshes the summaries first. Changing the ringtone plays a preview, and
	 * turning snaptogrid on sets snapPending. That write fires this listener again with key
	 * snapPending, which only refreshes the summaries again. Turning snaptogrid off leaves
	 * snapPending as it is.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.v("NotificationSettings::PreferenceChanged", key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        updateLabels();
        if (key.equals("ringtone")) {
		    // Play the sound
		    String ringtone = prefs.getString("ringtone", null);
		    Uri ru;

		    // Values shorter than two characters are neither parsed nor played.
		    if ( (ringtone != null) && (ringtone.length() > 1) ) {
			    ru = Uri.parse(ringtone);
		        Ringtone r = RingtoneManager.getRingtone(this, ru);
		        if (r != null) {
		        	r.play();
		        }
		    }
        }
        else if (key.equals("snaptogrid")) {	
			boolean bSnap = prefs.getBoolean("snaptogrid", false);
        	if (bSnap) {
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("snapPending", true);
        		editor.commit();
        	}
        }
	}

	public void onStop(SharedPreferences sharedPreferences, String key) {
		Log.v("NotificationSettings::onStop", key);
	}

    private void updateLabels()
    {
    	// Reads through the screen's SharedPreferences, while the static helpers use the default
    	// instance.
    	SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

        //show the current value in the settings screen
        ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference("ledcolour");
		if (listPref != null) {
            // The mono lists replace the entries. If the stored value is missing from the mono
            // values, getEntry returns null and the summary is blank.
            if (Utils.hasNoColourLedSupport()) {
            	// Devices without a colour LED only get the mono choices
            	listPref.setEntries(R.array.ledcolour_mono_items);
            	listPref.setEntryValues(R.array.ledcolour_mono_values);
            }
        	listPref.setSummary(listPref.getEntry());
		}
		
        RingtonePreference ringtonePref = (RingtonePreference) getPreferenceScreen().findPreference("ringtone");
		if (ringtonePref != null) {
		    // Set summary to be the name of the sound.
		    String ringtone = prefs.getString("ringtone", null);
		    Uri ru;
		    Ringtone r;
		    // Stays empty when no ringtone is stored or it cannot be resolved, which leaves a
		    // blank summary.
		    String name = "";
		    if ( (ringtone != null) && (ringtone.length() > 1) ) {
			    ru = Uri.parse(ringtone);
		        r = RingtoneManager.getRingtone(this, ru);
		        if (r != null) {
		        	name = r.getTitle(this);
		        }
		    }
		    ringtonePref.setSummary(name);
		}

        listPref = (ListPreference) getPreferenceScreen().findPreference("nagtime");
		if (listPref != null) {
        	listPref.setSummary(listPref.getEntry());
		}

        listPref = (ListPreference) getPreferenceScreen().findPreference("snoozedelay");
		if (listPref != null) {
        	listPref.setSummary(listPref.getEntry());
		}

		BackgroundPreference bp = (BackgroundPreference) getPreferenceScreen().findPreference("defaultbackground");
		if (bp != null) {
	        ArrayList<String> background = PaperPack.initialBackground();
	        ListIterator<String> it = background.listIterator();
	        String packName = it.next();
	        String paperName = it.next();
	        packName = prefs.getString(DEFAULT_BACKGROUND_PACK_NAME, packName);
	        paperName = prefs.getString(DEFAULT_BACKGROUND_PAPER_NAME, paperName);

			// Falls back to the initial background's pack and paper when nothing has been stored
			// yet.
			Paper paper = PaperPack.getPaper(this, packName, paperName);

			// Thumbnail is 75% of the list item height
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// For example, a 64dp item height at density 2.0 gives 128px, so the square thumbnail
			// is (int)(128 * 0.75) = 96px.
			int resolution = (int) (TypedValue.complexToDimensionPixelSize(tv.data,metrics) * 0.75f);
			Bitmap b = paper.getThumbImage(this, resolution, resolution);
			bp.setIcon(new BitmapDrawable(b));
		}

		FacebookLogoutPreferenceNoButton logoutPref = (FacebookLogoutPreferenceNoButton) getPreferenceScreen().findPreference(FACEBOOK_LOGOUT_PREFERENCE);
		if (logoutPref != null) {
			// Keeps the logout row in step with the session, which may have ended through its
			// click listener.
			logoutPref.setLoggedIn(Utils.validFacebookSession(this));
		}	
	}

	/**
	 * Handle pressing on the home button in the ActionBar, if it is present.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home opens the note board through a new intent instead of finishing this activity.
			Intent intent = NoteBoardActivity.makeNoteBoardIntent(this);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * An empty or "default" name returns Typeface.DEFAULT; any other name loads "fonts/<name>"
     * from assets. If loading throws, the stored name is reset to "default" and this call returns
     * null, so callers must handle null. Later calls then return Typeface.DEFAULT.
     */
    public static Typeface getDefaultTypeface(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceFont = prefs.getString("default_typeface", "");
        Typeface f = null;
        boolean success = true;
        if ( preferenceFont.length() > 0 && !preferenceFont.equals(DEFAULT_TYPEFACE_NAME) ) {
        	try {
        		f = Typeface.createFromAsset(context.getAssets(), "fonts/" + preferenceFont);
        	}
        	catch (Exception e) {
    			success = false;
    			EPLog.e(TAG, "Failed to make font " + preferenceFont);
        	}
        	if (!success ) {
        		// Reset to default settings
        		Editor editor = prefs.edit();
        		editor.putString("default_typeface", DEFAULT_TYPEFACE_NAME);		
        		editor.commit();
        		f = null;
        	}
        }
        else {
        	// Default font
        	f = Typeface.DEFAULT;
        }
       	return f;
    }
    
    /**
     * Returns the stored name, or "default" when none or an empty string is stored; it does not
     * check that the font loads.
     */
    public static String getDefaultTypefaceName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fontName = prefs.getString("default_typeface", "");
        if ( !(fontName.length() > 0) ) 
	        fontName = DEFAULT_TYPEFACE_NAME;
       	return fontName;
    }

    /**
     * The stored size is used only when a typeface name is stored. If the name is empty, the
     * result is 20 even when a size such as 24 was saved.
     */
    public static float getDefaultTypefaceSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceFont = prefs.getString("default_typeface", "");
        float size = DEFAULT_TYPEFACE_SIZE;
        if ( preferenceFont.length() > 0  ) {
        	size = prefs.getFloat("default_typeface_size", DEFAULT_TYPEFACE_SIZE);
        }
       	return size;
    }

    /**
     * Stores the name without validating it; getDefaultTypeface resets it to "default" only when
     * loading that asset fails.
     */
    public static void setDefaultTypefaceName(Context context, String typeface) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("default_typeface", typeface);		
		editor.commit();
    }

    public static void setDefaultTypefaceSize(Context context, float size) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putFloat("default_typeface_size", size);		
		editor.commit();
    }

}
