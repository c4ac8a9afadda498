/*
 * Stand-in for the Baidu search SDK's OnGetPoiSearchResultListener (not served by any
 * registry): receives PoiSearch answers on the main thread.
 */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {

    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);

    void onGetPoiIndoorResult(PoiIndoorResult result);
}
