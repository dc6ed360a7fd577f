/*
 * Builds the contents of the note home-screen widget as RemoteViews. For each widget id, onUpdate
 * compares the saved scroll position with the previous one to choose a sliding or static sublayout
 * when view admin is available. It then attaches click intents to the optional header buttons and
 * to the scroll buttons, and calls loadRecords to fill the note row before pushing the update.
 * loadRecords queries notes ordered by alert time and then newest created, clamps and saves the
 * scroll position, and renders each note's thumbnail, its text, or both. When a note has text,
 * paintNoteTextToBitmap draws it onto a bitmap, scaled by how the widget bitmap's width compares
 * with the width of the editor's scribble area. The layout and animation id fields start at 0, and
 * a subclass constructor assigns them.
 */
package com.zallalix.bugme;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.zallalix.bugme2.pro.R;

public class BugMeAppWidgetProviderBase extends AppWidgetProvider {
	
	static final String TAG = "BugMeAppWidgetProvider";
	
	/**
	 * Main widget layout inflated for every update. It is also compared against the large layout
	 * id to pick the note bitmap size.
	 */
	int mLayoutId = 0;
	/**
	 * Sublayout added into noteHolder when the position grew (delta 1). Going-right is used when
	 * it shrank, and the note holder when it is unchanged or unknown.
	 */
	int mWidgetGoingLeftId = 0;
	int mWidgetGoingRightId = 0;
	int mWidgetNoteHolderId = 0;
	/**
	 * When false, the list and new-note buttons get no click intents, because their wiring is
	 * skipped entirely.
	 */
	boolean mHasHeader;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		int delta;
		// A negative oldPos means no earlier position is known, so delta stays 0 and no slide is
		// chosen. For example, oldPos 2 and pos 3 give delta 1, which selects the going-left
		// sublayout.
		int pos = Prefs.getWidgetScrollPos(context);
		int oldPos = Prefs.getWidgetOldPos(context);
		if (oldPos < 0) {
			delta = 0;
		} else if (oldPos < pos) {
			delta = 1;
		} else if (oldPos > pos) {
			delta = -1;
		} else {
			delta = 0;
		}		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// set up a common widget in most cases this is just what will be used
			RemoteViews views = new RemoteViews(context.getPackageName(), mLayoutId);

			// If view admin is available we can use it to add animation

			VersionedRemoteViews versionedRemoteViews = VersionedRemoteViews.newInstance(context);

			// Animation is added only when the versioned wrapper reports view admin support;
			// otherwise the main layout is sent as inflated.
			if (versionedRemoteViews.hasViewAdmin()) {
				// What should we show in the last frame of animation?
				int animationId = 0; 
				// default sits above case 0 and falls into it, so any delta other than 1 or -1
				// shows the static note holder.
				switch (delta) {
				case 1:
					animationId = mWidgetGoingLeftId;
					break;
				default:
				case 0:
					animationId = mWidgetNoteHolderId;
					break;
				case -1:
					animationId = mWidgetGoingRightId;
					break;
				}
				
				// First clear out old animations
				versionedRemoteViews.removeAllViews(views, R.id.noteHolder);

				// Now add the animation
				RemoteViews myNewAppWidgetLayoutSubView = new RemoteViews(
						context.getPackageName(),
						animationId);

				versionedRemoteViews.addView(views, R.id.noteHolder, myNewAppWidgetLayoutSubView);

			}

			if (mHasHeader) {
			Intent listIntent = NoteBoardActivity.makeNoteBoardIntent(context);
			
			// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its extras
			// with those of listIntent.
			PendingIntent listPendingIntent = PendingIntent.getActivity(context,
						0 /* no requestCode */, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Get the layout for the App Widget and attach an on-click listener
					// to the button
					views.setOnClickPendingIntent(R.id.view_list_button, listPendingIntent);

					Intent newIntent = new Intent(Intent.ACTION_INSERT,
							BugMe.Notes.CONTENT_URI);

					// FLAG_ONE_SHOT lets this PendingIntent be sent once; the next widget update
					// builds a fresh one.
					PendingIntent newPendingIntent = PendingIntent.getActivity(context,
							0 /* no requestCode */, newIntent, PendingIntent.FLAG_ONE_SHOT);

					// Get the layout for the App Widget and attach an on-click listener
					// to the button
					views.setOnClickPendingIntent(R.id.new_note_button, newPendingIntent);

			}
			
			// The scroll intents share a component and request code 0 and differ only in their
			// data URI. That URI makes them unequal under Intent.filterEquals, so up and down get
			// separate PendingIntents.
			Intent scrollDownIntent = new Intent();
			scrollDownIntent.setComponent(new ComponentName(context,
					WidgetButtonHandler.class));
			scrollDownIntent.setData(WidgetButtonHandler.DOWN_URI);

			PendingIntent scrollDownPendingIntent = PendingIntent.getBroadcast(context,
					0 /* no requestCode */, scrollDownIntent, PendingIntent.FLAG_ONE_SHOT);

			views.setOnClickPendingIntent(R.id.scroll_down_button, scrollDownPendingIntent);

			Intent scrollUpIntent = new Intent();
			scrollUpIntent.setComponent(new ComponentName(context,
					WidgetButtonHandler.class));
			scrollUpIntent.setData(WidgetButtonHandler.UP_URI);

			PendingIntent scrollUpPendingIntent = PendingIntent.getBroadcast(context,
					0 /* no requestCode */, scrollUpIntent, PendingIntent.FLAG_ONE_SHOT);

			views.setOnClickPendingIntent(R.id.scroll_up_button, scrollUpPendingIntent);

			// Rows and scroll-button images are set on the same views object before
			// updateAppWidget, so they reach the widget in one update.
			loadRecords(context, views);

			// Tell the widget manager
			appWidgetManager.updateAppWidget(appWidgetId, views);
			
		}
	}
	
	/**
	 * Fills the widget row from the notes provider starting at the saved scroll position. It sets
	 * the enabled look of both scroll buttons and writes the clamped position back to Prefs. If
	 * the query returns null, the views are left unchanged.
	 */
	private void loadRecords(Context context, RemoteViews views) {
		

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(BugMe.Notes.CONTENT_URI,
				BugMe.Notes.PROJECTION, null, null,
				"alert_time ASC, created DESC");

		// Each array holds one row id, so imageViews.length is the page size used by the loop
		// bound and both button checks.
		final int[] imageViews = {
				R.id.row_1_image	};

		final int[] textViews = {
				R.id.row_1_text };

		final int[] alertTimes = {
				R.id.note_list_alert_time 
		};
		

		EPLog.i(TAG, "loadrecords");

		if (c != null) {

			EPLog.i(TAG, "Got a cursor");

			int pos = Prefs.getWidgetScrollPos(context);
			int N = c.getCount();

			// The upper clamp runs before the lower one, so an empty cursor (N 0) first gives -1
			// and then 0. For example, pos 7 with N 5 becomes 4.
			if (pos > (N - 1)) {
				pos = N - 1;
			}

			if (pos < 0) {
				pos = 0;
			}

			// Up is disabled at the first note, or when every note fits on one page.
			if (pos == 0 || N <= imageViews.length) {
				views.setImageViewResource(R.id.scroll_up_button, R.drawable.ep_right_btn_disabled);
			} else {
				views.setImageViewResource(R.id.scroll_up_button, R.drawable.ep_right_btn);
			}
			// Down is disabled once the last page is showing. With N 5, one row and pos 4, 4 >= 4
			// disables it; N 0 also disables it.
			if (pos >= (N - imageViews.length) || N <= 0) {
				views.setImageViewResource(R.id.scroll_down_button, R.drawable.ep_left_btn_disabled);
			} else {
				views.setImageViewResource(R.id.scroll_down_button, R.drawable.ep_left_btn);
			}

			// Saving the clamped value lets the next scroll start from a position inside the
			// current note count.
			Prefs.setWidgetScrollPos(context, pos);

			// moveToPosition fails only for an empty cursor here, because pos was clamped into
			// 0..N-1; the else branch then hides the row.
			if (c.moveToPosition(pos)) {

				int row = 0;

				do {
					EPLog.i(TAG, "Got a note");

					Note n = new Note(context, c);

					// We show the date if there is an alert time && it is set to
					// less than forever in the future
					// OR if the note is waiting an acknowledgement

					if ((n.getAlertTime() != Long.MAX_VALUE) || (n.getAwaitingAcknowledgement())) {
						views.setViewVisibility(alertTimes[row], View.VISIBLE);
						// Default color of alert time is dark grey
						StringBuilder dateString = new StringBuilder();
						n.getWidgetTimeDateLabel(dateString);

						views.setTextViewText(alertTimes[row], dateString);
						// A note awaiting acknowledgement gets a red label; otherwise the label is
						// dark grey.
						if (n.getAwaitingAcknowledgement()) {
							views.setTextColor(alertTimes[row], Color.RED);
						} else {
							views.setTextColor(alertTimes[row], Color.DKGRAY);
						}
					} else {
						views.setViewVisibility(alertTimes[row], View.GONE);
					}

					// Each note's edit intent carries its own content URI, so the request-code-0
					// PendingIntents stay distinct per note.
					Uri uri = ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI,
							n.getNoteId());

					EPLog.i(TAG, "onClick URI is " + uri.toString());

					Intent intent = new Intent(Intent.ACTION_EDIT, uri);

					PendingIntent pendingIntent = PendingIntent.getActivity(context,
							0 /* no requestCode */, intent, PendingIntent.FLAG_ONE_SHOT);

					Bitmap b = n.getThumbnail();

					// The text view is always hidden in this path, because note text is drawn into
					// the image instead.
					views.setViewVisibility(textViews[row], View.GONE);
						if (n.getText().length() > 0) {
							// Has some text

							int noteSize;

							// noteSize, the side length of a blank bitmap, is larger only for the
							// large layout.
							if (mLayoutId == R.layout.appwidget_provider_layout_large) {
								noteSize = (int) context.getResources().getDimension(R.dimen.app_widget_note_size_large);
							} else {
								noteSize = (int) context.getResources().getDimension(R.dimen.app_widget_note_size);
							}
	
							EPLog.i(TAG,"Has a text");
							
							views.setViewVisibility(imageViews[row], View.VISIBLE);
							views.setOnClickPendingIntent(imageViews[row], pendingIntent);
							
							Bitmap targetBitmap;
							
							// The thumbnail is copied as a mutable ARGB_4444 bitmap so Canvas can
							// draw on it; the original is recycled once copied.
							if (b != null) {
								EPLog.i(TAG, "got a bitmap making mutable copy");								
								// Get a mutable copy
								targetBitmap = b.copy(Bitmap.Config.ARGB_4444, true);
								b.recycle();
							}
							else {
								EPLog.i(TAG, "no bitmap so creating one to draw on");	
								// Create targetBitmap
								targetBitmap = Bitmap.createBitmap(noteSize,  noteSize,
							             Bitmap.Config.ARGB_4444);

							}

							paintNoteTextToBitmap(context, n, targetBitmap, noteSize);

							views.setBitmap(imageViews[row], "setImageBitmap", targetBitmap);
						}
						else if (b != null) {
							EPLog.i(TAG, "bitmap, but no text");
							views.setViewVisibility(imageViews[row], View.VISIBLE);
							views.setBitmap(imageViews[row], "setImageBitmap", b);
							views.setOnClickPendingIntent(imageViews[row], pendingIntent);							
						}
						else {
							EPLog.i(TAG, "neither bitmap or text");
							// A note with neither text nor thumbnail hides the image, so the row
							// shows at most its alert label.
							views.setViewVisibility(imageViews[row], View.GONE);
						}

					row++;

				} while (row < imageViews.length && c.moveToNext());

			}

			else {
				// Nothing to show for this one
				views.setViewVisibility(alertTimes[0], View.GONE);
				views.setViewVisibility(imageViews[0], View.GONE);
				views.setViewVisibility(textViews[0], View.GONE);
			}

			// The cursor is closed on both the filled and the empty path, once rendering is done.
			c.close();
			EPLog.i(TAG, "Done");

		}
	}
	
	/**
	 * Draws the note text onto bitmap at the size it would have in the editor. It rebuilds the
	 * editor's scribble drawable size from stored editor bounds or the display size. It then
	 * derives scale as bitmap width over that drawable width, and lays out the text inside the
	 * paper's text rectangle.
	 */
	private void paintNoteTextToBitmap(Context context, Note n, Bitmap bitmap, int noteSize) {
		final int scrollViewSideMargin = (int) context.getResources().getDimension(R.dimen.scroll_view_side_margin);
		final int corkFramePadding = (int) context.getResources().getDimension(R.dimen.cork_frame_padding);
		final int toolbarMargin = (int) context.getResources().getDimension(R.dimen.tool_bar_margin_top);
		final int toolbarHeight = (int) context.getResources().getDimension(R.dimen.tool_bar_button_height);


		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // A stored value of 0 means the editor has not saved its bounds; only the landscape height
        // is tested for that.
        int editorMaxHeightLandscape = prefs.getInt("note_editor_max_height_landscape", 0);
        int editorMaxHeightPortrait = prefs.getInt("note_editor_max_height_portrait", 0);
        int editorMaxWidthLandscape = prefs.getInt("note_editor_max_width_landscape", 0);
        int editorMaxWidthPortrait = prefs.getInt("note_editor_max_width_portrait", 0);
                
		int drawableHeight = 0;
		int drawableWidth = 0;

     // Fall back to the display size if the editor size has not been stored yet
     if (editorMaxHeightLandscape == 0) {
    	 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	 
    	 // Portrait takes the longer side as height and landscape swaps the two. For 1080x1920,
    	 // portrait is 1080 wide by 1920 tall and landscape is 1920 wide by 1080 tall.
    	 if (metrics.heightPixels > metrics.widthPixels) { 
    		 editorMaxHeightPortrait = metrics.heightPixels;
    		 editorMaxWidthPortrait = metrics.widthPixels;
    		 editorMaxHeightLandscape = metrics.widthPixels;
    		 editorMaxWidthLandscape = metrics.heightPixels;
    	
    	 }  else {
    		 editorMaxHeightPortrait = metrics.widthPixels;
    		 editorMaxWidthPortrait  = metrics.heightPixels;
    		 editorMaxHeightLandscape = metrics.heightPixels;
    		 editorMaxWidthLandscape = metrics.widthPixels;
    	 }
     
     } 
     
        // On tablets the height comes from the landscape height minus padding, margins and
        // toolbar, and the width follows the aspect ratio. If that width reaches the portrait
        // space left after margins, it is capped there and the height is recomputed to keep the
        // ratio.
        if (Utils.isTablet(context)) {
        	final int noteScrollMargin = (int) context.getResources().getDimension(R.dimen.note_editor_side_margin);

        	int availableWidth = editorMaxWidthPortrait - ((2 * corkFramePadding) + ((2 * noteScrollMargin)));

    		final int noteEditMarginTop = (int) context.getResources().getDimension(R.dimen.scroll_view_top_margin);
    		final int noteEditMarginBottom = (int) context.getResources().getDimension(R.dimen.scroll_view_top_margin);
    		
    		drawableHeight = editorMaxHeightLandscape - ((2 * corkFramePadding) + noteEditMarginTop + toolbarMargin + toolbarHeight + noteEditMarginBottom);
    	
        	drawableWidth = (int) (drawableHeight*ScribbleView.SCRIBBLE_ASPECT_RATIO);

        	if (drawableWidth >= (availableWidth - (2 * scrollViewSideMargin))) {
        		drawableWidth = (availableWidth - (2 * scrollViewSideMargin));
        		drawableHeight =   (int) (drawableWidth/ScribbleView.SCRIBBLE_ASPECT_RATIO);
        	}
        	
        }
        else {
    		final int noteEditMarginTop = (int) context.getResources().getDimension(R.dimen.note_editor_top_margin);

    		// On phones the height is the smaller of the portrait height less its top margin and
    		// toolbar, and the portrait width; the width follows the aspect ratio.
    		drawableHeight= Math.min(editorMaxHeightPortrait - ((noteEditMarginTop + toolbarMargin + toolbarHeight)), editorMaxWidthPortrait);          		

        	drawableWidth = (int) (drawableHeight*ScribbleView.SCRIBBLE_ASPECT_RATIO);

        }
		
		

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		float devScale = metrics.scaledDensity;
		// For example, a 200 px bitmap and an 800 px drawable give scale 0.25; typeface size 20
		// with scaledDensity 2 then yields 10, which the floor below raises to 15.
		float scale = (float)bitmap.getWidth() / (float)drawableWidth;
		float textSize = (n.getTypefaceSize() * devScale * scale);
		
		if (textSize < 15.0f) {
			textSize = 15;
		}
			
		Canvas myCanvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		paint.setSubpixelText(true);
		
		paint.setTypeface(n.getTypeface(context));
		paint.setStyle(Paint.Style.FILL);

		RectF textRect;
		
		
		// A paper from an available pack supplies the text color and text rectangle; otherwise
		// black text and a fixed rectangle are used.
		if (PaperPack.packsAreAvailable()) {

			Paper thePaper = PaperPack.getPaper(context, n.getPaperPackId(), n.getPaperId());

			paint.setColor(thePaper.mTextColorNumber);
			
			textRect = thePaper.mTextRect;
			
		} else {

			paint.setColor(Color.BLACK);
			textRect = new RectF();
			// The rectangle edges are fractions of the bitmap size, turned into pixel margins
			// further down.
			textRect.left = 0.075f;
			textRect.top = 0.03f;
			textRect.right = 0.925f;
			textRect.bottom = 0.9f;
	
        }

		
		// The unscaled size is set only so its font metrics can be logged; the scaled size
		// replaces it before layout.
		paint.setTextSize(n.getTypefaceSize());

		Paint.FontMetrics fm = paint.getFontMetrics();
		float tfHeight = Math.abs(fm.ascent) + fm.descent;

		EPLog.d(TAG, String.format(
				"orig text size = %f orig tfHeight = %f",
				n.getTypefaceSize(), tfHeight));
		
		paint.setTextSize(textSize);

		
		EPLog.i(TAG, String.format("noteTextSize = %d ",(int) textSize));
		
		CharSequence s = n.getText();
		
		float leftMarginPixels = textRect.left * bitmap.getWidth();
		float topMarginPixels = textRect.top * bitmap.getHeight();
		float rightMarginPixels = (1.0f - textRect.right)
				* bitmap.getWidth();
		float bottomMarginPixels = (1.0f - textRect.bottom)
				* bitmap.getWidth();
		

		fm = paint.getFontMetrics();
		tfHeight = Math.abs(fm.ascent) + fm.descent;
		
		EPLog.d(TAG, String.format("bitmap width is %d scribble width = %d widget note width = %d tfSize = %f scale = %f textSize = %f tfHeight = %f", bitmap.getWidth(), drawableWidth, noteSize, n.getTypefaceSize(), scale, textSize, tfHeight));
	    
		// Lines wrap at the bitmap width minus the left and right margins, with 1.2 line spacing
		// and no extra font padding.
		StaticLayout textLayout = new StaticLayout(s,
				new TextPaint(paint),
				bitmap.getWidth() - (int) (leftMarginPixels + rightMarginPixels),
				Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.0f,
				false);

		

		// Translating by the margins makes the layout's origin the top-left corner of the text
		// rectangle.
		myCanvas.translate(leftMarginPixels, topMarginPixels);
		myCanvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
		textLayout.draw(myCanvas);		
	}
	

	
	@SuppressWarnings("unused")
	private void oldLoadRecords(Context context, RemoteViews views) {
		

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(BugMe.Notes.CONTENT_URI,
				BugMe.Notes.PROJECTION, null, null,
				"alert_time ASC, created DESC");

		final int[] imageViews = {
			R.id.row_1_image	};

		final int[] textViews = {
				R.id.row_1_text };

		final int[] alertTimes = {
			R.id.note_list_alert_time  };
		

		EPLog.i(TAG, "loadrecords");

		if (c != null) {

			EPLog.i(TAG, "Got a cursor");

			int pos = Prefs.getWidgetScrollPos(context);
			int N = c.getCount();

			if (pos > (N - 1)) {
				pos = N - 1;
			}

			if (pos < 0) {
				pos = 0;
			}

			if (pos == 0 || N <= imageViews.length) {
				views.setImageViewResource(R.id.scroll_up_button, R.drawable.ep_right_btn_disabled);
			} else {
				views.setImageViewResource(R.id.scroll_up_button, R.drawable.ep_right_btn);
			}
			if (pos >= (N - imageViews.length) || N <= 0) {
				views.setImageViewResource(R.id.scroll_down_button, R.drawable.ep_left_btn_disabled);
			} else {
				views.setImageViewResource(R.id.scroll_down_button, R.drawable.ep_left_btn);
			}

			Prefs.setWidgetScrollPos(context, pos);

			if (c.moveToPosition(pos)) {

				int row = 0;

				do {
					EPLog.i(TAG, "Got a note");

					Note n = new Note(context, c);

					// We show the date if there is an alert time && it is set to
					// less than forever in the future
					// OR if the note is waiting an acknowledgement

					if ((n.getAlertTime() != Long.MAX_VALUE) || (n.getAwaitingAcknowledgement())) {
						views.setViewVisibility(alertTimes[row], View.VISIBLE);
						// Default color of alert time is dark grey
						StringBuilder dateString = new StringBuilder();
						n.getWidgetTimeDateLabel(dateString);

						views.setTextViewText(alertTimes[row], dateString);
						if (n.getAwaitingAcknowledgement()) {
							views.setTextColor(alertTimes[row], Color.RED);
						} else {
							views.setTextColor(alertTimes[row], Color.DKGRAY);
						}
					} else {
						views.setViewVisibility(alertTimes[row], View.GONE);
					}

					Uri uri = ContentUris.withAppendedId(BugMe.Notes.CONTENT_URI,
							n.getNoteId());

					EPLog.i(TAG, "onClick URI is " + uri.toString());

					Intent intent = new Intent(Intent.ACTION_EDIT, uri);

					PendingIntent pendingIntent = PendingIntent.getActivity(context,
							0 /* no requestCode */, intent, PendingIntent.FLAG_ONE_SHOT);

					Bitmap b = n.getThumbnail();

					if (b == null) {
						// Nothing to show for this one
						EPLog.i(TAG, "No bitmap");
						views.setViewVisibility(imageViews[row], View.GONE);

					}

					else {
						EPLog.i(TAG, "Has a bitmap");
						views.setViewVisibility(imageViews[row], View.VISIBLE);
						views.setBitmap(imageViews[row], "setImageBitmap", b);
						views.setOnClickPendingIntent(imageViews[row], pendingIntent);
					}
					if (n.getText().length() == 0) {
						EPLog.i(TAG, "No text");
						views.setViewVisibility(textViews[row], View.GONE);

					} else {
						EPLog.i(TAG, "Has a text");
						views.setViewVisibility(textViews[row], View.VISIBLE);
						views.setCharSequence(textViews[row], "setText", n.getText());
						views.setOnClickPendingIntent(textViews[row], pendingIntent);
				
						if (PaperPack.packsAreAvailable()) {

							// This gets a paper from the pack
							Paper thePaper = PaperPack.getPaper(context, n.getPaperPackId(), n.getPaperId());
	
							views.setTextColor(textViews[row], thePaper.mTextColorNumber);
						}
						else {
							views.setTextColor(textViews[row], Color.BLACK);
						}
					}

					row++;

				} while (row < imageViews.length && c.moveToNext());

			}

			else {
				// Nothing to show for this one
				views.setViewVisibility(alertTimes[0], View.GONE);
				views.setViewVisibility(imageViews[0], View.GONE);
				views.setViewVisibility(textViews[0], View.GONE);
			}

			c.close();
			EPLog.i(TAG, "Done");

		}
	}


}
