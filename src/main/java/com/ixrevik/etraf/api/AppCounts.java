/*
 * Holds three app counters, loaded once through CountFetcher.fetchCounts() on the first
 * getInstance() call and reused by every later call.
 */
package com.ixrevik.etraf.api;

/**
 * 应用计数器数据 — 首次访问时通过 fetchCounts() 获取并缓存
 */
public class AppCounts {
    public int invoiceCount;
    public int registerCount;
    public int deductionCount;

    public AppCounts() {
        invoiceCount = 0;
        registerCount = 0;
        deductionCount = 0;
    }

    private static AppCounts instance;

    public static AppCounts getInstance() {
        if (instance == null) {
            instance = CountFetcher.fetchCounts();
        }
        return instance;
    }
}
