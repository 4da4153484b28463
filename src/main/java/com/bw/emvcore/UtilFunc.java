/*
 * Public static record positions, a 2048-byte record buffer with its used length, and two flags,
 * shared across the package.
 */
package com.bw.emvcore;

public class UtilFunc {
	public static int lastRecordSFI=0;
	public static int lastRecordIndex=0;
	public static int panRecordSFI=0;
	public static int panRecordIndex=0;
	public static byte []records = new byte[2048];
	public static int recordsLen=0;
	public static int bJoinAuthData=0;
	public static boolean bSupportSM=true;
}
