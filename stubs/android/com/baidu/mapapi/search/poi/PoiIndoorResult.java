/*
 * Stand-in for the Baidu search SDK's PoiIndoorResult (not served by any registry): the answer
 * to an indoor POI search, which this stand-in never makes; it exists for the listener.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {

    public PoiIndoorResult() {
    }
}
