// Stand-in for the Baidu search SDK's result base: the error code of a search.
package com.baidu.mapapi.search.core;

public abstract class SearchResult {
    public final ERRORNO error;

    protected SearchResult(ERRORNO error) {
        this.error = error;
    }

    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND
    }
}
