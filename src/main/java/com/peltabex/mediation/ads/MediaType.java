/*
 * Enumerates ad media kinds with fixed integer codes. getFromValue reverses the mapping and
 * returns Unknown for any other code, including 0.
 */
package com.peltabex.mediation.ads;

/**
 * Enumeration that stores the different possible Ad media types
 */
public enum MediaType {

	Static(2),
	Video(3),
	RewardedVideo(5),
	Unknown(0);
	
	private final int type;

	private MediaType(int type) {
		this.type = type;
	}

	public static MediaType getFromValue(int value) {
		switch (value) {
			case 2:
				return Static;
			case 3:
				return Video;
			case 5:
				return RewardedVideo;
			default:
				return Unknown;
		}
	}

	public int getValue() {
		return type;
	}
	
}
