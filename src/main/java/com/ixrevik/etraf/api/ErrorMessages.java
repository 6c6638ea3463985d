/*
 * Maps numeric reply codes to display text. The table is built lazily on first lookup, using
 * double-checked locking over a volatile field, so every caller shares one TreeMap that is never
 * changed afterwards.
 */
package com.ixrevik.etraf.api;

import java.util.Map;
import java.util.TreeMap;

public class ErrorMessages {
    private static volatile Map<Integer, String> messages;

    public static String getMessage(int code) {
        // An unknown code such as 12345 gets null back, since the map has no entry for it.
        return messageMap().get(code);
    }

    private static Map<Integer, String> messageMap() {
        if (messages == null) {
            synchronized (ErrorMessages.class) {
                // Checked again under the lock so a thread that waited while another built the
                // table does not build it a second time.
                if (messages == null) {
                    initMessages();
                }
            }
        }

        return messages;
    }

    private static void initMessages() {
        // Filled before it is published, so no other thread sees a half-built table.
        Map<Integer, String> messages = new TreeMap<>();
        messages.put(10001, "\u2f64\u6237\u4e0d\u5b58\u5728\u6216\u5bc6\u7801\u9519\u8bef");
        messages.put(10002, "token 过期");
        messages.put(10003, "没有传 token");
        messages.put(10004, "\u2f64\u6237\u5df2\u7ecf\u5b58\u5728");
        messages.put(10005, "验证码验证失败");
        messages.put(10006, "签名验证错误");
        messages.put(10007, "发送验证码失败");
        messages.put(10012, "\u2f64\u6237\u4e0d\u5b58\u5728");
        messages.put(10013, "数据库错误");
        messages.put(10014, "参数错误");
        messages.put(10015, "redis 错误");
        messages.put(20001, "服务器异常");
        messages.put(20002, "服务未开通");
        messages.put(10000, "成功");
        messages.put(20011, "API调用失败");
        messages.put(-1, "服务器访问异常，请检查网络");
        ErrorMessages.messages = messages;
    }
}
