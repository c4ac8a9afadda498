/*
 * Stand-in for the Baidu search SDK's PoiDetailResult (not served by any registry): the answer
 * to a POI detail search, which this stand-in never makes; it exists for the listener.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

    public PoiDetailResult() {
    }
}
