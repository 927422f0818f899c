package com.alvabex.android.common.businesslib.common.abtest;

import java.util.Calendar;

public class DateUtils {

    /**
     * Midnight at the start of the given day in the device's time zone; month is 1-based (1 is
     * January). An out-of-range day rolls over, e.g. September 31 is October 1.
     */
    public static long getTimeMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }
}
