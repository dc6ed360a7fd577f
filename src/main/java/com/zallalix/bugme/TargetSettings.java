package com.zallalix.bugme;

/**
 * Constant field that changes to reflect which version of the app is currently
 * running. EG: Pro, Lite, etc.
 */
public final class TargetSettings {

	/**
	 * These are compile-time constants, so code branching on them is fixed for each build.
	 */
	public static final boolean IS_LITE = false;
	public static final boolean IS_PRO = true;
	public static final String VARIANT = "Pro";
	public static final String AUTHORITY = "com.zallalix.bugme.NoteProviderPro";
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

}
