// Stand-in for the datetimepicker library's RadialPickerLayout (com.sleepbot.datetimepicker),
// which the app can't use (see TimePickerDialog). The app only names the type in
// OnTimeSetListener and never reads it, so the small TimePickerDialog passes null.
package com.sleepbot.datetimepicker.time;

/**
 * Unlike the library's FrameLayout subclass, an empty class that is no view.
 */
public class RadialPickerLayout {
}
