/*
 * Returns the MD5 digest of a string's UTF-8 bytes as hex text produced by HexUtil.
 */
package com.ixrevik.etraf.api;

import com.ixrevik.etraf.util.HexUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class Md5Util {
    private static Charset utf8Charset = Charset.forName("utf-8");

    public static String md5(String message) {
        try {
            byte[] arr = message.getBytes(utf8Charset);
            MessageDigest messageDigester = MessageDigest.getInstance("MD5");
            messageDigester.update(arr);
            return HexUtil.toHex(messageDigester.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
