package com.norririo.efs.wordsend4android;

/**
 * Text helpers that the app once kept in native code.
 */
public class NdkJniUtils {
    /**
     * Wraps a plain IPA pronunciation for display: "ɪˈkɒnəmi" gives "[ɪˈkɒnəmi]"; "" stays "".
     */
    public static String ConvertYinbiao(String strPron) {
        if (strPron == null || strPron.length() == 0) {
            return "";
        }
        return "[" + strPron + "]";
    }

    /**
     * Takes strings that the code keeps hidden; it decodes nothing and hands its argument back.
     */
    public static String Decode(String strText) {
        return strText;
    }
}
