package com.bw.emvcore;

import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.bw.errcode.ErrCode;
import com.helper.BCDHelper;
import com.helper.MyHelper;

import java.math.BigInteger;

/**
 * Electronic cash (EC) parameters of the terminal and the checks of an EC transaction.
 */
public class Ec {
	public static class EMV_TMECPARAM {
		public byte ucECTSIFlg;		// 9F7A configured
		public byte ucECTSIVal;		// terminal supports EC
		public byte ucECTTLFlg;		// 9F7B configured
		public long ulECTTLVal;		// EC terminal transaction limit (9F7B), minor units
	}

	static EMV_TMECPARAM gl_tParam = new EMV_TMECPARAM();
	static int g_EcLimit = 0;
	static int EcBalance = 0;

	static void TermEcInit()
	{
		gl_tParam = new EMV_TMECPARAM();
		EcBalance = 0;
	}

	static void EMVSetTmECParam(EMV_TMECPARAM para)
	{
		gl_tParam.ucECTSIFlg = para.ucECTSIFlg;
		gl_tParam.ucECTSIVal = para.ucECTSIVal;
		gl_tParam.ucECTTLFlg = para.ucECTTLFlg;
		gl_tParam.ulECTTLVal = para.ulECTTLVal;
	}

	// 1: the terminal does electronic cash for this transaction
	static int emvGetTmECTransFlg()
	{
		// Both the configured flag and the value must be 1.
		return (gl_tParam.ucECTSIFlg == 1 && gl_tParam.ucECTSIVal == 1) ? 1 : 0;
	}

	static void emvSetTmECTSI(int v)
	{
		Elements.k_EmvData[Elements.EC_TSI].DataLen = 1;
		Elements.k_EmvData[Elements.EC_TSI].Data[0] = (byte) v;
	}

	static int emvGetTmECTTLFlg()
	{
		return gl_tParam.ucECTTLFlg;
	}

	static long emvGetTmECTTLVal()
	{
		return gl_tParam.ulECTTLVal;
	}

	// 0: the amount stays below the EC terminal transaction limit, so the transaction may be electronic cash
	static int emvCheckECTrans()
	{
		// An amount equal to the limit is refused as well. The limit applies only when it is
		// configured.
		if (gl_tParam.ucECTTLFlg == 1 && TermPara.AuthAmt.compareTo(BigInteger.valueOf(gl_tParam.ulECTTLVal)) >= 0)
			return -1;
		return 0;
	}

	// AC the terminal asks for: ARQC when the EC balance is unknown or below the amount, else TC
	static int emvCheckECTransACType()
	{
		// The balance is 6 BCD bytes (12 digits). Any other length means unknown.
		if (Elements.k_EmvData[Elements.EC_BALANCE].DataLen != 6)
			return Msg.AC_ARQC;
		BigInteger balance = new BigInteger(BCDHelper.bcdToString(Elements.k_EmvData[Elements.EC_BALANCE].Data, 0, 12), 10);
		return balance.compareTo(TermPara.AuthAmt) < 0 ? Msg.AC_ARQC : Msg.AC_TC;
	}

	static int emvGetECBalance(int transMode)
	{
		return emvGetData((byte) 0x79, Elements.EC_BALANCE, transMode);
	}

	static int emvGetECRstThreshold(int transMode)
	{
		return emvGetData((byte) 0x6D, Elements.EC_RSTTHRES, transMode);
	}

	// GET DATA 9Fxx into the element; 0 on success
	private static int emvGetData(byte p2, int element, int transMode)
	{
		byte[] buff = new byte[20];
		byte[] sw = new byte[2];
		int ret;

		// Only transMode 1 uses the contact reader; every other mode goes contactless.
		if (transMode == 1)
			ret = PosIcc.IccGetData(p2, buff, sw);
		else
			ret = PosPicc.PiccGetData(p2, buff, sw);
		// Every reader failure is reported as -9.
		if (ret < 0)
			return -9;
		// The tag is 9F with p2 as its second byte, so 0x79 gives 9F79.
		byte[] tPtr = Tlv_Fci.SearchTLV(0, (short) (0x9F00 | (p2 & 0xFF)), buff, ret);
		// Only a 6-byte value is accepted, the size of the element copy below.
		if (tPtr == null || tPtr.length != 6)
			return ErrCode.EMV_DATA_ERR;
		MyHelper.memcpy(Elements.k_EmvData[element].Data, tPtr, 6);
		Elements.k_EmvData[element].DataLen = 6;
		return 0;
	}
}
