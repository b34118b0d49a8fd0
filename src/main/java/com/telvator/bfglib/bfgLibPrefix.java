/*
 * Defines packed integer identifiers for the library's known versions, each built from four
 * components, and names the version in use as current. Because the major component fills the top
 * byte, comparing two packed values as plain ints orders them as versions while the major part
 * stays below 128.
 */
package com.telvator.bfglib;

public class bfgLibPrefix
{
	// Packs the four version components into one integer, one byte each
	private static int BFGLIB_VERSION_MAKER(int major, int minor, int iterations, int revision)
	{
		// Each part is masked to its low 8 bits, so values above 255 wrap; for 5,6,0,4 this gives
		// 0x05060004, which is 84279300.
		return (major & 0xFF) << 24 | (minor & 0xFF) << 16 | (iterations & 0xFF) << 8 | (revision & 0xFF) << 0;
	}

	// all known bfgLib versions
	public static int BFGLIB_VERSION_5_6_0_4 = BFGLIB_VERSION_MAKER(5,6,0,4);
	public static int BFGLIB_VERSION_5_6_0_3 = BFGLIB_VERSION_MAKER(5,6,0,3);
	public static int BFGLIB_VERSION_5_6_0_2 = BFGLIB_VERSION_MAKER(5,6,0,2);
	public static int BFGLIB_VERSION_5_6_0_1 = BFGLIB_VERSION_MAKER(5,6,0,1);
	public static int BFGLIB_VERSION_5_6_0_0 = BFGLIB_VERSION_MAKER(5,6,0,0);
	public static int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5,5,0,0);
	public static int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5,4,0,0);
	public static int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5,3,0,0);
	public static int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5,2,1,0);
	public static int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5,2,0,0);
	public static int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5,1,0,1);
	public static int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5,1,0,0);
	public static int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5,0,0,0);
	public static int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4,1,0,0);
	public static int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4,0,0,0);
	public static int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3,1,0,0);
	public static int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3,0,0,0);
	public static int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2,1,0,1);
	public static int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2,2,1,0);
	
	// Current version
	public static int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_5_6_0_4;
}
