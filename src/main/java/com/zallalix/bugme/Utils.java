/*
 * Static helpers for an Android app: decoding images from content, file or web URIs into bitmaps
 * that are rotated upright and cropped to a requested aspect ratio, device and screen checks, and
 * a shared Facebook session. Photo loading runs from loadExternalImageIntoBitmap either to a local
 * file path or to getRemoteBitmap, which copies the stream to a temporary file with
 * copyStreamToFile. Both reach loadPhotoIntoBitmap, which reads the rotation through
 * rotationForImage and hands it to loadImageIntoBitmap; that method decodes with a sample size and
 * ends in cropToAspectRatio. The Facebook and AsyncFacebookRunner objects are lazily created
 * process-wide singletons, and facebookLogoutListener writes logout results to the default shared
 * preferences.
 */
package com.zallalix.bugme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zallalix.bugme2.pro.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class Utils
{
    final static private String TAG = "Utils";

    /**
     * App id passed to the Facebook constructor in getFacebook.
     */
    public static final String  FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Created on the first getFacebook call and kept for the life of the process;
     * validFacebookSession and mAsyncRunner both use this same instance.
     */
    private static Facebook             facebook = null;
    /**
     * Wraps the facebook singleton; created on the first getAsyncFacebookRunner call.
     */
    private static AsyncFacebookRunner  mAsyncRunner = null;

    /**
     * Vendor codes are not in numeric order as declared (0, 2, 4, 5, 1), so compare against the
     * constants by name rather than by position.
     */
    public static final int VENDOR_ANDROID_MARKET = 0;
    public static final int VENDOR_KINDLE_STORE = 2;
    public static final int VENDOR_NOOK_STORE = 4;
    public static final int VENDOR_SAMSUNG_STORE = 5;
    public static final int VENDOR_HANDMARK = 1;
    /**
     * Public and mutable; starts at 0, which equals VENDOR_ANDROID_MARKET.
     */
    public static int mVendor = 0;

    public static boolean mBuildForReview = false;

    /**
     * Reads FLAG_DEBUGGABLE from the app's own PackageInfo and logs the result at warn level on
     * every call.
     */
    public static boolean isDebugBuild(Context context)
    {
        PackageManager  pm = context.getPackageManager();
        try
        {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            Log.w(TAG, "DEBUG mode = " + ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // If the app cannot look up its own package, the build is reported as debug.
            return true;
        }
        return false;
    }

    /**
     * True only on an exact, case-sensitive match of Build.MODEL against five fixed model strings.
     */
    public static boolean hasNoColourLedSupport()
    {
        if (Build.MODEL.equals("MB200")  || Build.MODEL.equals("HTC Tattoo") || Build.MODEL.equals("HTC Hero") || Build.MODEL.equals("HERO200") || Build.MODEL.equals("T-Mobile G2 Touch"))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a boxed Boolean from an exact match on one model string.
     */
    public static Boolean isKindleFire()
    {
        if (Build.MODEL.equals("Kindle Fire"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Returns false unconditionally, so in-app purchase is reported as disabled.
     */
    public static boolean iapEnabled()
    {
        return false;
    }

    /**
     * Reads the orientation first so the decoded bitmap comes out upright, and passes allowScaleUp
     * as true, so the result is scaled to exactly maxX by maxY even when the source is smaller.
     */
    public static Bitmap loadPhotoIntoBitmap(Context context, Uri picUri, int maxX, int maxY)
    {
        float rotation = rotationForImage(context, picUri);
        return loadImageIntoBitmap(context, picUri, maxX, maxY, rotation, true);
    }

    public static Bitmap loadPhotoIntoBitmap(Context context, String fileUri, int maxX, int maxY)
    {
        // The scheme of the parsed URI decides how rotationForImage finds the orientation.
        return loadPhotoIntoBitmap(context, Uri.parse(fileUri), maxX, maxY);
    }

    /**
     * The name is used as a file path: BitmapDrawable(Resources, String) decodes the file at that
     * path, and the bounds are set to width by height at the origin.
     */
    public static BitmapDrawable drawableForPng(Context context, String name, int width, int height)
    {
        BitmapDrawable drawable;
        drawable = new BitmapDrawable(context.getResources(), name);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Deletes any existing target, then copies in 1000-byte chunks. The input stream is not closed
     * here; the caller owns it. The size checks after writing only log, so the result is true
     * whenever the copy and close finish without an exception, and false on any exception.
     */
    public static boolean copyStreamToFile(Context context, InputStream in, File to)
    {
        boolean bResult = false;

        if (to.exists())
            to.delete();
        FileOutputStream    out = null;
        try
        {
            out = new FileOutputStream(to);

            int nRead = 0;
            byte[] data = new byte[1000];
            nRead = in.read(data);
            // The loop stops when read returns -1 at end of stream, and also on a read of 0 bytes.
            while (nRead > 0)
            {
                out.write(data, 0, nRead);
                nRead = in.read(data);
            }

            out.close();
            if (!to.exists())
            {
                EPLog.e(TAG, "copyStreamToFile - File doesn't exist after write");
            }
            else if (to.length() == 0)
            {
                EPLog.e(TAG, "copyStreamToFile - File doesn't exist after write");
            }
            bResult = true;
        }
        catch (FileNotFoundException e1)
        {
            EPLog.e(TAG, "copyStreamToFile - File not found exception for " + to.getAbsolutePath(), e1);
        }
        catch (Exception e)
        {
            // Catch any exception.
            EPLog.e(TAG, "writeFile - File copy exception for " + to.getAbsolutePath(), e);
        }
        finally
        {
            // Closed on the error paths too; a second close does nothing.
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
            }
        }

        return bResult;
    }

    /**
     * The query asks for the file-path and display-name columns. A null cursor means the URI could
     * not be queried, so it is fetched as a URL; otherwise gallery-provider URIs are streamed
     * through the content resolver into a temporary file, and all other URIs are opened from the
     * file path in the cursor.
     */
    public static Bitmap loadExternalImageIntoBitmap(Context context, Uri selectedImage, int sizeX, int sizeY)
    {
        Bitmap bitmap = null;
        EPLog.i(TAG, "loadExternalImageIntoBitmap with " + selectedImage.toString());
        String [] filePathColumn = { MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };

        // The query runs on the URI as passed in; the rewrite below only affects the branch chosen
        // and the URI that gets fetched.
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

        // NOTE This is a very sloppy hack. Fix this with MediaStore BS
        if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
        {
            // After the rewrite the URI matches the prefix test below and in getRemoteBitmap, so
            // it is opened through the content resolver.
            selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            EPLog.i(TAG, "loadExternalImageIntoBitmap fixed URL to " + selectedImage.toString());
        }

        // Move to first row
        if (cursor != null)
        {
            boolean hasRow = cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            // HACK check for Galaxy S, etc.
            if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")
                || selectedImage.toString().startsWith("content://com.android.sec.gallery3d"))
            {
                // Only the presence of the display-name column is checked; its value is never
                // read, and the copy uses a fixed temporary file name.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                if (idx != -1)
                {
                    EPLog.i(TAG, "loadExternalImageIntoBitmap - 3.0 and up - fetching");
                    bitmap = getRemoteBitmap(context, "image_file_name.jpg", selectedImage, sizeX, sizeY);
                }
                // The cursor is closed in both branches before any bitmap is returned.
                cursor.close();
            }
            else
            {
                EPLog.i(TAG, "loadExternalImageIntoBitmap - it's local, opening it");
                // Without a row or a file path there is no file to open, and no bitmap.
                String filePath = hasRow && columnIndex != -1 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (filePath != null)
                    bitmap = loadPhotoIntoBitmap(context, Uri.fromFile(new File(filePath)), sizeX, sizeY);
            }
        }
        else
        {
            // Without a cursor, any non-empty URI is handed to getRemoteBitmap, which opens it
            // with java.net.URL, for example to download an http image.
            if (selectedImage != null && selectedImage.toString().length() > 0)
            {
                EPLog.i(TAG, "loadExternalImageIntoBitmap - < 3.0 - fetching");
                bitmap = getRemoteBitmap(context, "image_file_name.jpg", selectedImage, sizeX, sizeY);
            }
        }
        return bitmap;
    }

    /**
     * Copies the image into fileName in a hidden folder on external storage, or in the cache
     * directory when no card is mounted, decodes it with loadPhotoIntoBitmap, then deletes the
     * file. Because the copy is decoded from a file URI, its rotation comes from EXIF tags.
     */
    private static Bitmap getRemoteBitmap(Context context, String fileName, Uri imageSource, int sizeX, int sizeY)
    {
        Bitmap bitmap = null;

        /*
         * If we have an sd card mounted, create the destination file there.
         * Otherwise fall back to using the cache directory.
         *
         * By default the cache directory resides on the internal flash storage.
         */
        File destinationDirectory;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            destinationDirectory = new File(Environment.getExternalStorageDirectory(), ".BugMe");
        else
            destinationDirectory = context.getCacheDir();
        // If the directory cannot be created, opening the file in copyStreamToFile fails,
        // copyStreamToFile returns false and the result is null.
        if (!destinationDirectory.exists())
            destinationDirectory.mkdirs();

        File f = new File(destinationDirectory, fileName);
        try
        {
            // NOTE This is a very sloppy hack. Fix this with MediaStore BS
            InputStream inputStream;
            // Every URI other than the gallery providers goes through URL.openStream, which needs
            // a scheme java.net.URL understands; an unknown scheme throws MalformedURLException,
            // caught below, giving null.
            if (imageSource.toString().startsWith("content://com.google.android.gallery3d")
                || imageSource.toString().startsWith("content://com.android.sec.gallery3d"))
            {
                inputStream = context.getContentResolver().openInputStream(imageSource);
            }
            else
            {
                inputStream = new URL(imageSource.toString()).openStream();
            }

            boolean copied = copyStreamToFile(context, inputStream, f);
            // copyStreamToFile leaves the input open, so it is closed here.
            inputStream.close();
            if (!copied)
            {
                bitmap = null;
            }
            else
            {
                bitmap = Utils.loadPhotoIntoBitmap(context, Uri.fromFile(f), sizeX, sizeY);
                // The temporary file is deleted only after a successful copy and decode attempt;
                // after a failed copy it is left in place.
                f.delete();
            }
        }
        catch (Exception e)
        {
            EPLog.e(TAG, "Exception: ", e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Decodes in two passes: a bounds-only decode to choose inSampleSize, then the real decode,
     * then rotation and crop. The stream is opened twice because the first decode consumes it.
     * maxX and maxY must be positive, or the divisions below throw.
     */
    public static Bitmap loadImageIntoBitmap(Context context, Uri uri, int maxX, int maxY, float rotation, boolean allowScaleUp)
    {
        Bitmap              bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream         inputStream;

        // Find the scale
        try
        {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException e)
        {
            EPLog.e(TAG, "FileNotFoundException for " + uri.toString(), e);
            return null;
        }

        try
        {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        }
        catch (Exception e)
        {
            EPLog.e("Utils", "decodeStream for bounds error for " + uri.toString(), e);
        }

        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        // Example: a 3264x2448 photo with maxX 800 and maxY 600 gives 4 and 4, so sample 4 decodes
        // to 816x612. Taking the minimum keeps both sides at least the target size; BitmapFactory
        // may round the sample size down to a power of two. If the bounds decode failed, outWidth
        // is -1, the scale goes negative and is clamped to 1.
        int scaleWidth = actualWidth / maxX;
        int scaleHeight = actualHeight / maxY;
        int scale = Math.min(scaleWidth, scaleHeight);
        if (scale < 1)
            scale = 1;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Read the bitmap with the scale
        try
        {
            inputStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        }
        catch (Exception e)
        {
            EPLog.e("Utils", "decodeStream for bitmap error for " + uri.toString(), e);
        }
        if (bitmap == null)
        {
            EPLog.e("Utils", "null bitmap after decodeStream for " + uri.toString());
            return null;
        }
        if (bitmap != null)
        {
            /*
             * Rotate the bitmap into its upright orientation, replacing the
             * decoded bitmap with the rotated copy.
             */
            if (rotation != 0)
            {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                // A 90 or 270 degree rotation swaps width and height, so the crop that follows
                // works on upright dimensions.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The unrotated original is recycled as soon as the rotated copy exists, so only
                // one full-size bitmap is kept.
                bitmap.recycle();
                bitmap = newBitmap;
            }
        }
        else
        {
            EPLog.i("Utils.loadImageIntoBitmap", "Done");
        }

        if (bitmap == null)
        {
            EPLog.e("Utils", "null bitmap before crop for" + uri.toString());
            return null;
        }
        // Cropping comes after rotation so that the aspect ratio is matched against the upright
        // image.
        bitmap = cropToAspectRatio(bitmap, maxX, maxY, allowScaleUp);
        if (bitmap == null)
        {
            EPLog.e("Utils", "null bitmap after crop for" + uri.toString());
            return null;
        }
        return bitmap;
    }

    /**
     * Content URIs take degrees from the provider's ORIENTATION column; file URIs take them from
     * the EXIF orientation tag; any other scheme, an empty cursor or an EXIF read error gives 0.
     */
    public static float rotationForImage(Context context, Uri uri)
    {
        if (uri.getScheme().equals("content"))
        {
            String[] projection = { MediaStore.Images.Media.ORIENTATION };
            // Read the orientation column stored with the image by the content provider.
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        // The finally block still closes the cursor when this return runs.
                        return c.getInt(0);
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        else if (uri.getScheme().equals("file"))
        {
            try
            {
                ExifInterface exif = new ExifInterface(uri.getPath());
                return (int)exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }
            catch (IOException e)
            {
                EPLog.i("rotationForImage", "Error checking exif", e);
            }
        }
        return 0;
    }

    /**
     * Only the three plain rotation tags are mapped; normal, mirrored and transposed orientations
     * all give 0, so flips are not undone.
     */
    private static float exifOrientationToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }

    public static Bitmap cropToAspectRatio(Bitmap source, int desiredWidth, int desiredHeight)
    {
        return cropToAspectRatio(source, desiredWidth, desiredHeight, true);
    }

    /**
     * Crops the largest centred box with the target aspect ratio, then scales it to the exact
     * size. Whenever a new bitmap is made, the source is recycled, so callers must not use it
     * afterwards. A negative size returns null and leaves the source alone.
     */
    public static Bitmap cropToAspectRatio(Bitmap source, int desiredWidth, int desiredHeight, boolean allowScaleUp)
    {
        if (desiredWidth < 0 || desiredHeight < 0)
        {
            EPLog.w("Utils.cropToAspectRatio", "Asking for bad size: " + desiredWidth + ", " + desiredHeight);
            return null;
        }
        float unscaledWidth = source.getWidth();
        float unscaledHeight = source.getHeight();
        float targetWidth = desiredWidth;
        float targetHeight = desiredHeight;

        double delta = Math.abs(unscaledWidth - (double)desiredWidth) + Math.abs(unscaledHeight - (double)desiredHeight);
        // Sizes are integers, so a delta under 1 means an exact size match, and the source itself
        // is returned.
        if (delta < 1)
        {
            // If it's within a pixel, it doesn't matter
            return source;
        }

        float offsetWidth = 0;
        float offsetHeight = 0;
        float boxWidth = 0;
        float boxHeight = 0;
        // Example: an 800x600 source for 400x400 gives 800, which is more than 600, so the box is
        // 600x600 at x offset 100, then scaled to 400x400. A 600x800 source for 400x300 gives 450,
        // so the box is 600x450 at y offset 175.
        float heightForSourceWidth = (unscaledWidth * targetHeight) / targetWidth;
        try
        {
            if (heightForSourceWidth > unscaledHeight)
            {
                // Using all the height
                boxWidth = (unscaledHeight * targetWidth) / targetHeight;
                boxHeight = unscaledHeight;
                offsetWidth = (unscaledWidth - boxWidth) / 2;
            }
            else
            {
                // Using all the width
                heightForSourceWidth = (unscaledWidth * targetHeight) / targetWidth;
                boxHeight = heightForSourceWidth;
                boxWidth = unscaledWidth;
                offsetHeight = (unscaledHeight - boxHeight) / 2;
            }
            // Offsets and box sizes are truncated to whole pixels.
            Bitmap croppedBitmap = createSizedBitmap(source, (int)offsetWidth, (int)offsetHeight, (int)boxWidth, (int)boxHeight);
            // createBitmap can return the source itself when the box covers it, and that must not
            // be recycled. When the crop fails and is null, the source is recycled as well before
            // null is returned.
            if (source != croppedBitmap)
            {
                source.recycle();
            }
            if (croppedBitmap == null)
            {
                EPLog.e(TAG, "createSizedBitmap failed in cropToAspectRatio");
                return null;
            }

            // Only the width is compared; the crop is returned at its own smaller size, with the
            // right aspect ratio but not the requested size.
            if (!allowScaleUp && desiredWidth > croppedBitmap.getWidth())
            {
                // Since we're not scaling, this is good enough.
                return croppedBitmap;
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, desiredWidth, desiredHeight, true);
            // createScaledBitmap can return the same object when the size already matches, so only
            // a distinct crop is recycled.
            if (croppedBitmap != scaledBitmap)
            {
                croppedBitmap.recycle();
            }
            return scaledBitmap;
        }
        catch (Exception e)
        {
            EPLog.e(TAG, "Exception in cropToAspectRatio", e);
            return null;
        }
        catch (OutOfMemoryError o)
        {
            EPLog.e(TAG, "OutOfMemoryError in cropToAspectRatio", o);
            return null;
        }
    }

    /**
     * Returns null only on OutOfMemoryError; other failures, such as a box outside the bitmap,
     * propagate to the catch in cropToAspectRatio.
     */
    private static Bitmap createSizedBitmap(Bitmap bitmap, int offsetX, int offsetY, int width, int height)
    {
        Bitmap ret = null;
        try
        {
            ret = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
        }
        catch (OutOfMemoryError outOfMem)
        {
            // If we can't allocate the bitmap this big, we'll have to bail, but let's not crash.
        }
        return ret;
    }

    // Return true if in portrait mode
    public static boolean isPortrait(Context context)
    {
        DisplayMetrics metrics;

        metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // A square display counts as not portrait.
        if (metrics.heightPixels > metrics.widthPixels)
            return true;
        return false;
    }

    // Return true if we're on a large screen
    public static boolean isTablet(Context con)
    {
        // The value comes from a string resource, so resource qualifiers choose it per device
        // configuration; only an exact "tablet" matches.
        String tablet_type = con.getResources().getString(R.string.device_type);
        return tablet_type.equals("tablet");
    }

    public static boolean isCameraAvailable(Context context)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checks whether any activity handles the image-capture intent with the default category,
        // not whether camera hardware exists.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    // Screen diagonal in inches
    public static double getScreenDiagonal(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int den = dm.densityDpi;
        // Each side's pixels divided by that axis's physical dpi gives inches. Example: 480x800 at
        // 240 dpi gives 2 and 3.33 inches, for a diagonal of about 3.89.
        double wi = (double)dm.widthPixels/dm.xdpi;
        double hi = (double)dm.heightPixels/dm.ydpi;
        return Math.sqrt(Math.pow(wi,2)+Math.pow(hi,2));
    }

    /**
     * Utility method to determine if the Facebook app is installed.
     * @param context
     * @return true if the Facebook app is installed
     */
    public static boolean facebookAppInstalled(Context context)
    {
        boolean fbFound = false;
        PackageManager pm = context.getPackageManager();
        try
        {
            // The lookup is by package name; NameNotFoundException means the app is not installed
            // and is swallowed, leaving the result false.
            ApplicationInfo fbInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            fbFound = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return fbFound;
    }


    public static boolean validFacebookSession(Context context)
    {
        // Creates the shared Facebook instance if needed before asking it for session validity.
        return getFacebook(context).isSessionValid();
    }

    public static Facebook getFacebook(Context context)
    {
        if (facebook == null)
        {
            facebook = new Facebook(FACEBOOK_APP_ID);
        }
        return facebook;
    }

    public static AsyncFacebookRunner getAsyncFacebookRunner(Context context)
    {
        if (mAsyncRunner == null)
        {
            mAsyncRunner = new AsyncFacebookRunner(getFacebook(context));
        }
        return mAsyncRunner;
    }

    /**
     * Holds the context weakly so a pending logout request does not keep an activity alive. On
     * success it updates stored login state; every error callback only shows a toast.
     */
    public static class facebookLogoutListener implements AsyncFacebookRunner.RequestListener
    {
        WeakReference<Context> mContextReference = null;

        public facebookLogoutListener(Context context)
        {
            super();
            mContextReference = new WeakReference<Context>(context);
        }

        @Override
        public void onComplete(String response, Object state)
        {
            if (mContextReference.get() != null)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContextReference.get());
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the session validity as it is after logout instead of hard-coding false,
                // then removes the stored token and expiry keys.
                editor.putBoolean("facebookLoggedIn", Utils.validFacebookSession(mContextReference.get()));
                editor.remove("access_token");
                editor.remove("access_expires");
                editor.commit();
            }
        }

        @Override
        public void onIOException(IOException e, Object state)
        {
            // The cast expects the listener to have been built with an Activity; showToastOnUI
            // returns quietly when the weak reference has been cleared.
            showToastOnUI((Activity)mContextReference.get(), "Facebook session termination failed");
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state)
        {
            showToastOnUI((Activity)mContextReference.get(), "Facebook session termination failed");
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state)
        {
            showToastOnUI((Activity)mContextReference.get(), "Facebook session termination failed");
        }

        @Override
        public void onFacebookError(FacebookError e, Object state)
        {
            showToastOnUI((Activity)mContextReference.get(), "Facebook session termination failed");
        }
    }


    public static void facebookLogout(Context context)
    {

        // The logout runs asynchronously; its outcome reaches facebookLogoutListener, not the
        // caller.
        getAsyncFacebookRunner(context).logout(context, new facebookLogoutListener(context));
    }

    /**
     * Posts the toast through runOnUiThread, so it can be called from any thread, including
     * request callbacks; the parameters are copied into finals for the anonymous Runnable.
     */
    public static void showToastOnUI(Activity activity, String text)
    {
        // A listener's activity may be gone by the time its callback arrives.
        if (activity == null)
            return;
        final Activity myActivity = activity;
        final String   myText = text;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast myToast = Toast.makeText(myActivity, myText, Toast.LENGTH_SHORT);
                myToast.show();
            }
        });
    }


}
