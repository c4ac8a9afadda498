/*
 * Stand-in for the Baidu search SDK's SearchResult (not served by any registry): base of the
 * search answers, carrying the error code the caller compares.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    /**
     * This stub has only three codes; the SDK's ERRORNO has more, such as NETWORK_ERROR.
     */
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        AMBIGUOUS_KEYWORD
    }

    public ERRORNO error;

    public SearchResult() {
        this(ERRORNO.NO_ERROR);
    }

    public SearchResult(ERRORNO error) {
        this.error = error;
    }
}
