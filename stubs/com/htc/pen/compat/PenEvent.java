// Stand-in for the HTC pen device's event helper: there is no pen, so no event is a pen event and
// no event carries a pen action or button (0).
package com.htc.pen.compat;

import android.view.MotionEvent;

public class PenEvent {

    public static boolean isPenEvent(MotionEvent event) {
        return false;
    }

    public static int PenAction(MotionEvent event) {
        return 0;
    }

    public static int PenButton(MotionEvent event) {
        return 0;
    }
}
