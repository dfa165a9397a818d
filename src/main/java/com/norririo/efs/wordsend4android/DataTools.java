package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataTools {
    public static int getWindowsWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * "2024-05-01 08:30:00" gives "2024-05-01 08:30"; other input comes back unchanged.
     */
    public static String FormatDate(String strDate) {
        return Format(strDate, "yyyy-MM-dd HH:mm");
    }

    /**
     * "2024-05-01 08:30:00" gives "05-01 08:30"; other input comes back unchanged.
     */
    public static String FormatDate2(String strDate) {
        return Format(strDate, "MM-dd HH:mm");
    }

    private static String Format(String strDate, String strPattern) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            input.setLenient(false);
            return new SimpleDateFormat(strPattern, Locale.US).format(input.parse(strDate));
        } catch (Exception e) {
            return strDate;
        }
    }
}
