/*
 * Reads three integer counters with plain HTTP GET requests, one after another, and packs them
 * into a fresh AppCounts. A failure at any step, from connecting to parsing the number, leaves
 * only that counter at 0 while the others still load.
 */
package com.ixrevik.etraf.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 静态 URL 计数器获取
 *
 * 从三个 URL 获取计数器数值：
 * - fapiao → invoiceCount
 * - zhuce → registerCount
 * - koufei → deductionCount
 *
 * 请求出错时返回 0。
 */
public class CountFetcher {

    /**
     * 从指定 URL 获取计数值
     */
    private static int fetchCount(String urlString) {
        // Returned unchanged when any step below throws, since the catch block swallows every
        // exception.
        int count = 0;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                char[] buffer = new char[1024];
                int read;
                // read returns -1 at end of stream, so the loop gathers the whole body in chunks
                // of up to 1024 chars.
                while ((read = reader.read(buffer)) != -1) {
                    response.append(new String(buffer, 0, read));
                }
                // The body must be a bare integer: for example "42" gives 42, but "42\n" or an
                // empty body makes parseInt throw, and the count stays 0.
                count = Integer.parseInt(response.toString());
            }
        } catch (Exception ignored) {
        }
        return count;
    }

    /**
     * 获取全部三个计数器值
     */
    public static AppCounts fetchCounts() {
        // The three requests run in sequence on the calling thread, so this call blocks for all
        // three round trips.
        AppCounts counts = new AppCounts();
        counts.invoiceCount = fetchCount("http://counter.example/fapiao");
        counts.registerCount = fetchCount("http://counter.example/zhuce");
        counts.deductionCount = fetchCount("http://counter.example/koufei");
        return counts;
    }
}
