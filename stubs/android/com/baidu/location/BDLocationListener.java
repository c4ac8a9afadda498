/*
 * Stand-in for the Baidu location SDK's BDLocationListener (not served by any registry): the
 * callback a LocationClient reports each fix to, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
