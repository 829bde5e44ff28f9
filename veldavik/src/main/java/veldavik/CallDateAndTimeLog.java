package veldavik;

import java.util.Hashtable;

/**
 * The date and time each script was called, keyed by its lower-cased file name.
 */
public class CallDateAndTimeLog extends Hashtable<String, DateAndTime> {
}
