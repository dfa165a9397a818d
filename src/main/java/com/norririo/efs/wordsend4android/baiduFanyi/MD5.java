package com.norririo.efs.wordsend4android.baiduFanyi;

import java.security.MessageDigest;

public class MD5 {
    /**
     * Lower-case hex MD5 of the UTF-8 text; "" when it can't be computed.
     */
    public static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
