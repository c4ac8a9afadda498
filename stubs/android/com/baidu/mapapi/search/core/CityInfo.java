/*
 * Stand-in for the Baidu search SDK's CityInfo (not served by any registry): a city suggested
 * by a POI search whose keyword was ambiguous.
 */
package com.baidu.mapapi.search.core;

public class CityInfo {

    public String city;

    public CityInfo() {
    }
}
