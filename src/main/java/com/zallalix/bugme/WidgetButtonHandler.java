package com.zallalix.bugme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WidgetButtonHandler extends BroadcastReceiver
{
  public static final Uri UP_URI = Uri.parse("http://widget.example/up");
  public static final Uri DOWN_URI = Uri.parse("http://widget.example/down");
  /*
   * Chain of events: a click on UP_URI or DOWN_URI fires onReceive()
   * here. We use that to update the widget index and send a normal update.
   */

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The intent must carry data, since its URI is compared below.
    int newPos = Prefs.getWidgetScrollPos(context);
    Uri uri = intent.getData();
    EPLog.i("Widget broadcast receiver", "Got a broadcast");
    // DOWN_URI increments the position and UP_URI decrements it; any other URI still saves and
    // refreshes the widgets unchanged.
    if (uri.equals(DOWN_URI))
    {
      newPos++;
      EPLog.i("Widget broadcast receiver", "Going up to " + newPos);
    }
    if (uri.equals(UP_URI))
    {
      newPos--;
      EPLog.i("Widget broadcast receiver", "Going down to " + newPos);
    }
    Prefs.setWidgetScrollPos(context, newPos);
    BugMe.updateWidgets(context);
  }
}
