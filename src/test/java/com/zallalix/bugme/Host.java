/*
 * Stands in for the Android system around the app under Robolectric, so tests can drive the app
 * the way a user and the device would. `launch` resets process state, resolves the launcher
 * activity and opens it. Every input helper (`menu`, `back`, `drag`, `click`) ends with `settle`.
 * `settle` keeps advancing the main looper, opens each intent the app started through `open`, and
 * closes each finishing activity through `close`. It returns only when several passes in a row
 * find nothing to do and no background task running. `sStack` is the state these methods share:
 * its last element is the front activity. Intents that resolve to no activity of the app's own
 * package are kept in `sOutside` and not opened.
 */
package com.zallalix.bugme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device's part for the start and the tests, and no more: a fresh process, the launcher
 * intent, an activity stack that follows the activities the app starts and finishes, and
 * background tasks run on their own threads.
 */
public final class Host {

	/** Intents the app sent to other apps (store, mail, share...), in order. */
	public static final List<Intent> sOutside = new ArrayList<Intent>();

	/**
	 * Activity controllers in start order; the last is the front. Only `open` adds to it and only
	 * `close` removes from it, so each controller's lifecycle follows its place here.
	 */
	private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Background tasks handed to the `AsyncTask` executor and not yet finished; `settle` counts
	 * any value above zero as busy.
	 */
	private static final AtomicInteger sRunning = new AtomicInteger();
	/**
	 * Gives each background task a thread of its own, created on demand, so tasks run alongside
	 * the main looper.
	 */
	private static final ExecutorService sPool = Executors.newCachedThreadPool();
	/**
	 * Null until the first `freshProcess`; after that, maps every non-final static field of the
	 * app's classes to the value it held when recorded.
	 */
	private static Map<Field, Object> sInitialStatics;

	private Host() {}

	/** Starts the app as the launcher does, and follows what it starts until it is quiet. */
	public static Activity launch() {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first match; with no launcher activity the list is empty and `get(0)` throws
		// `IndexOutOfBoundsException`.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// With the component set explicitly, `open` takes the class name straight from the intent
		// instead of resolving it again.
		main.setClassName(app, launcher.activityInfo.name);
		start(main);
		return top();
	}

	/** The activity in front. */
	public static Activity top() {
		// Null when nothing is open.
		return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
	}

	/** Delivers an intent as the system would, then settles. */
	public static void start(Intent intent) {
		open(intent);
		settle();
	}

	/**
	 * Runs the main thread and the background tasks until nothing is left to do; opens the
	 * activities the app started and closes the ones it finished.
	 */
	public static void settle() {
		// Ends only after three passes in a row are quiet, and any busy pass resets the count. For
		// example: busy, quiet, busy, quiet, quiet, quiet exits after six passes, having run at
		// least 300 ms of looper time.
		for (int quiet = 0; quiet < 3; ) {
			// Time goes on as on a device, so frames are drawn and delayed work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean busy = sRunning.get() > 0;
			// One started intent is taken per pass; opening it marks the pass busy, so any further
			// intents are taken on later passes.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				open(next);
				busy = true;
			}
			// Walks from the top down so that removing index i does not shift the indexes still to
			// be visited.
			for (int i = sStack.size() - 1; i >= 0; i--) {
				if (sStack.get(i).get().isFinishing()) {
					close(i);
					busy = true;
				}
			}
			if (busy) {
				quiet = 0;
				// Gives the pool threads a moment to finish before the looper runs again.
				sleep();
			} else {
				quiet++;
			}
		}
	}

	/** Picks an item of the front activity's options menu. */
	public static void menu(int itemId) {
		shadowOf(top()).clickMenuItem(itemId);
		settle();
	}

	/** The back key on the front activity. */
	public static void back() {
		top().onBackPressed();
		settle();
	}

	/**
	 * A finger put down at (x0, y0) of the view, moved to (x1, y1) in steps and lifted: the window
	 * hands the touches to whatever lies on top there.
	 */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		int[] at = new int[2];
		// Positions are given relative to the view and turned into window coordinates, because the
		// root view does its own hit-testing.
		view.getLocationInWindow(at);
		View window = view.getRootView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
		// Ten moves, 20 ms apart. From x0 = 20 to x1 = 80, move 5 lands at 20 + 60 * 5 / 10 = 50,
		// and the lift comes 20 ms after the last move.
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					at[0] + x0 + (x1 - x0) * i / 10, at[1] + y0 + (y1 - y0) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
		settle();
	}

	/** A tap in the middle of a view that handles clicks. */
	public static void click(View view) {
		// Calls the click handling directly, with no touch events.
		view.performClick();
		settle();
	}

	private static void open(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Resolution runs on a copy, so filling in the type does not change the intent that is
		// delivered.
		Intent probe = new Intent(intent);
		// When only data is set, `resolveType` supplies its MIME type, so activities that filter
		// on type can still match.
		if (intent.getType() == null && intent.getData() != null) {
			probe.setDataAndType(intent.getData(), intent.resolveType(app));
		}
		ResolveInfo info = intent.getComponent() == null ? app.getPackageManager().resolveActivity(probe, 0) : null;
		// An explicit component always counts as the app's own. A resolved intent counts only if
		// its activity is in the app's package; anything else goes to `sOutside`.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo.name : null;
		if (name == null) {
			sOutside.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			// `asSubclass` throws `ClassCastException` when the class is not an `Activity`.
			cls = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!sStack.isEmpty()) {
				close(sStack.size() - 1);
			}
		}
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// Only the topmost instance of the class is used: everything above it is closed. With
			// `SINGLE_TOP` that instance receives the intent and is resumed; otherwise it is
			// closed too and a new one is built.
			for (int i = sStack.size() - 1; i >= 0; i--) {
				if (sStack.get(i).get().getClass() == cls) {
					while (sStack.size() > i + 1) {
						close(sStack.size() - 1);
					}
					if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						sStack.get(i).newIntent(intent).resume();
						return;
					}
					close(i);
					break;
				}
			}
		}
		if (!sStack.isEmpty()) {
			// The current front is paused before the new activity is set up, so the two never run
			// resumed at the same time.
			sStack.get(sStack.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		sStack.add(controller);
		controller.setup();
	}

	private static void close(int index) {
		ActivityController<? extends Activity> controller = sStack.remove(index);
		// Worked out after removal: with three controllers, `close(2)` leaves a size of 2, so
		// `wasTop` is true.
		boolean wasTop = index == sStack.size();
		// The ones below the front were paused when they were covered.
		(wasTop ? controller.pause() : controller).stop().destroy();
		if (wasTop && !sStack.isEmpty()) {
			sStack.get(sStack.size() - 1).restart().resume();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A new process on a phone with its storage mounted and its clock at today's date (the app's
	 * classes read it where a test instruments them): the app's static fields get back the values
	 * they had when first loaded, and background tasks run on threads of their own.
	 */
	private static void freshProcess() {
		sStack.clear();
		sOutside.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets the shadow clock's wall time to the real current time.
		SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
		ShadowPausedAsyncTask.overrideExecutor(runnable -> {
			// Counted before the task is submitted, so `settle` sees it as busy even before its
			// thread starts. The `finally` lowers the count even when the task throws.
			sRunning.incrementAndGet();
			sPool.execute(() -> {
				try {
					runnable.run();
				} finally {
					sRunning.decrementAndGet();
				}
			});
		});
		try {
			if (sInitialStatics == null) {
				sInitialStatics = new HashMap<Field, Object>();
				// Finds the compiled package directory through `Note`'s class file. `new
				// File(URI)` accepts only `file:` URIs, so this needs the classes in a directory,
				// not in a jar.
				File root = new File(Host.class.getClassLoader().getResource("com/zallalix/bugme/Note.class").toURI()).getParentFile();
				recordStatics(root, "com.zallalix.bugme");
			} else {
				for (Map.Entry<Field, Object> e : sInitialStatics.entrySet()) {
					// A null target is allowed because every recorded field is static; the fields
					// were made accessible when they were recorded.
					e.getKey().set(null, e.getValue());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Walks the class directory recursively, building each class name from the path and dropping
	 * the 6-character ".class" suffix. `Class.forName` also initializes each class, running its
	 * static initializers. Final fields are skipped because `Field.set` cannot reset them.
	 */
	private static void recordStatics(File dir, String pkg) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				recordStatics(f, pkg + "." + name);
			} else if (name.endsWith(".class")) {
				Class<?> cls = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
				for (Field field : cls.getDeclaredFields()) {
					int m = field.getModifiers();
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.isSynthetic()) {
						field.setAccessible(true);
						sInitialStatics.put(field, field.get(null));
					}
				}
			}
		}
	}
}
