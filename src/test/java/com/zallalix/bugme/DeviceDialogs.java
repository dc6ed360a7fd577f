/*
 * Replaces ShadowActivity's managed-dialog methods with the real Activity code. Each override
 * forwards through a Robolectric reflector to the Activity method bodies, so showDialog,
 * dismissDialog and removeDialog run the platform's create-then-prepare sequence.
 */
package com.zallalix.bugme;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part for managed dialogs (Activity.showDialog, dismissDialog, removeDialog):
 * Robolectric's own version prepares a dialog before the dialog's onCreate has run, and only on
 * its first showing; the platform's code, run here as it is, creates the dialog, then prepares it
 * on every showing.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {

	@Implementation
	protected void showDialog(int id) {
		// direct = true calls the Activity body itself rather than the shadowed method, which
		// would otherwise lead straight back into this override.
		reflector(Platform.class, realActivity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Platform.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Platform.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Platform.class, realActivity).removeDialog(id);
	}

	/**
	 * Declares the four Activity signatures the reflector reaches; each must match an Activity
	 * method exactly.
	 */
	@ForType(value = Activity.class, direct = true)
	interface Platform {
		void showDialog(int id);

		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);

		void removeDialog(int id);
	}
}
