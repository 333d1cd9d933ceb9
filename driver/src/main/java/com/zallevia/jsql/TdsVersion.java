/*
 * Public int constants identifying TDS protocol versions, one for each named revision.
 */
package com.zallevia.jsql;

public class TdsVersion	{

	public static int TDS_70 = 0x07000000;
	public static int TDS_71 = 0x07010000;
	public static int TDS_71_SP1 = 0x71000001;
	public static int TDS_72 = 0x72090002;
	public static int TDS_73_A = 0x730A0003;
	public static int TDS_73_B = 0x730B0003;
	public static int TDS_74 = 0x74000004;

};
