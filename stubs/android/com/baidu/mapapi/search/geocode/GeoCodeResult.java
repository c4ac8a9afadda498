/*
 * Stand-in for the Baidu search SDK's GeoCodeResult (not served by any registry): the answer to
 * an address-to-position search, which this stand-in never makes; it exists for the listener.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    public GeoCodeResult() {
    }
}
