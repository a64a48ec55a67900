package com.peltera.watchface.chromeled.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as text in the default locale. The format number picks a pattern (1 is the
 * default, and any unknown number falls back to it); abbreviated takes the short day and month
 * names. Entry 0 of the array holds the date; the array has one entry per line.
 */
public class DateFormatter {
    private static final String[] PATTERNS = {"EEEE d MMMM", "EEEE, MMMM d", "MMMM d, yyyy", "d MMMM yyyy"};
    private final int lines;
    private final int format;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;
    }

    public String[] getDateStringArray() {
        // The range check stops out-of-range numbers, negatives included, from throwing; they use
        // pattern 1.
        String pattern = PATTERNS[format >= 0 && format < PATTERNS.length ? format : 1];
        if (abbreviated) {
            // Only the pattern is shortened, so the locale still supplies the names: "EEEE d MMMM"
            // becomes "EEE d MMM".
            pattern = pattern.replace("EEEE", "EEE").replace("MMMM", "MMM");
        }
        // lines must be at least 1. Entries after the first stay null.
        String[] dateStrings = new String[lines];
        dateStrings[0] = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
        return dateStrings;
    }
}
