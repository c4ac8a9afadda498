/*
 * Stand-in for the Baidu search SDK's PoiResult (not served by any registry): the answer to a
 * POI search: error code, the points found and, for an ambiguous keyword, suggested cities.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {

    private final List<PoiInfo> allPoi;
    private final List<CityInfo> suggestCityList;

    public PoiResult(ERRORNO error, List<PoiInfo> allPoi, List<CityInfo> suggestCityList) {
        super(error);
        // A null list becomes an empty one here, so getAllPoi() never returns null; the SDK's
        // PoiResult can give null when nothing is found.
        this.allPoi = allPoi != null ? allPoi : new ArrayList<PoiInfo>();
        this.suggestCityList = suggestCityList != null ? suggestCityList : new ArrayList<CityInfo>();
    }

    public List<PoiInfo> getAllPoi() {
        return allPoi;
    }

    public List<CityInfo> getSuggestCityList() {
        return suggestCityList;
    }
}
