/*
 * One `bfgReachability` instance reads the active network on each call: 0 with none, 1 with Wi-Fi
 * and 2 with mobile data. The status follows each network change without a new instance.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgReachabilityTest {
	@Test
	public void statusFollowsTheActiveNetwork() throws Exception {
		bfgTestSupport.start();
		bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
		assertEquals(0, reachability.currentReachabilityStatus());
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		assertEquals(1, reachability.currentReachabilityStatus());
		bfgTestSupport.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(2, reachability.currentReachabilityStatus());
	}
}
