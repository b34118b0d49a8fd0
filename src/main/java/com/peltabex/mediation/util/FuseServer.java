package com.peltabex.mediation.util;

/**
 * The host URLs of the SDK's servers, as the server's response names them.
 */
public class FuseServer {

	private static String apiHost;
	private static String analyticsHost;
	private static String adsHost;
	private static String dataHost;
	private static String gamesHost;

	public static void setApiHost(String url) {
		apiHost = url;
	}

	public static void setAnalyticsHost(String url) {
		analyticsHost = url;
	}

	public static void setAdsHost(String url) {
		adsHost = url;
	}

	public static void setDataHost(String url) {
		dataHost = url;
	}

	public static void setGamesHost(String url) {
		gamesHost = url;
	}
}
