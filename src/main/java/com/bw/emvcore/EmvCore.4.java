package com.bw.emvcore;

import android.util.Log;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.bw.help.appfun.SRsa;
import com.helper.BCDHelper;
import com.helper.MyHelper;
import java.math.BigInteger;

public class EmvCore {
	/**
	 * Sends GENERATE AC for the first (First == 1) or second call. AcType selects the cryptogram
	 * (1 or 2 set P1 bits 0x40 or 0x80), and CDAFlag asks for CDA. Returns 0 to go on, -9, -4,
	 * -10, -11 or -30 on the outcomes below, or a negative device result.
	 */
	static int GenAC(int First, int AcType, int CDAFlag)
	{
		byte[] buff;
		byte[] pTDol;
		byte[] tempbuf;
		int nTDolLen;
		int ret;
		int len;
		int len2;
		int tIdx, tLen;
		byte[] tPtr, tPtr3;
		byte ucFmtType;
		byte ucCIDType;
		byte uc9F4BExist;
		int i;
		
		String tcsrc,tmpstr;

		buff = new byte[600];
		tempbuf = new byte[1*1024];
		tIdx = 0;
		pTDol = new byte[600];

		nTDolLen = 0;
		len = 0;
		ucFmtType = 0;
		ucCIDType = 0;
		uc9F4BExist = 0;
		i = 0;
		// Look for the TDOL tag (98) inside the CDOL
		if (1 == First)
			tPtr = Tlv_Fci.SearchTLV(1, (short) 0x98, Elements.k_EmvData[Elements.CDOL1].Data, Elements.k_EmvData[Elements.CDOL1].DataLen);
		else
			tPtr = Tlv_Fci.SearchTLV(1, (short) 0x98, Elements.k_EmvData[Elements.CDOL2].Data, Elements.k_EmvData[Elements.CDOL2].DataLen);

		// When the CDOL asks for a TDOL hash, it builds the TDOL data and stores its 20-byte hash
		// in TC before the CDOL itself is processed.
		if (tPtr != null)
		{
			MyHelper.memset(buff, (byte)0, buff.length);
			MyHelper.memset(pTDol, (byte)0, pTDol.length);
			nTDolLen = 0;

			if (Elements.k_EmvData[Elements.TDOL].DataLen != 0)
			{
				nTDolLen = Elements.k_EmvData[Elements.TDOL].DataLen;
				MyHelper.memcpy(pTDol, Elements.k_EmvData[Elements.TDOL].Data, nTDolLen);
			}
			else if (AppList.k_AppList[AppList.k_SelAppNo].tDOL[0] != 0)
			{
				// Default TDOL used
				Elements.k_EmvData[Elements.TVR].Data[4] |= 0x80;
				nTDolLen = AppList.k_AppList[AppList.k_SelAppNo].tDOL[0];
				System.arraycopy(AppList.k_AppList[AppList.k_SelAppNo].tDOL, 1, pTDol, 0, nTDolLen);
			}

			len = Tlv_Fci.ProcDOL(0, transMode, pTDol, nTDolLen, buff);

			if (len < 0)
				return -9;
			
			tcsrc = BCDHelper.bcdToString(buff, 0, 2*len);
			Log.e(null,tcsrc);
			
			Elements.k_EmvData[Elements.TC].DataLen = 20;
			rsa.Hash(buff, len, Elements.k_EmvData[Elements.TC].Data);

		}

		// Any AcType other than 2 sets AUTH_RESP to a length of 2.
		if (AcType != 2)
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;

		// P1 of GENERATE AC: 0x10 requests CDA, 0x40 and 0x80 select the cryptogram type
		if (CDAFlag == 0 || AcType == 0)
			ucCIDType = 0x00;
		else
			ucCIDType = 0x10;

		if (AcType == 1)
			ucCIDType |= 0x40;
		else if (AcType == 2)
			ucCIDType |= 0x80;

		
		if (1 == First)
		{
			len = Tlv_Fci.ProcDOL(0, transMode, Elements.k_EmvData[Elements.CDOL1].Data, Elements.k_EmvData[Elements.CDOL1].DataLen, tempbuf);
			if (len < 0)
			{
				return -9;
			}
		}
		else
		{
			len = Tlv_Fci.ProcDOL(0, transMode, Elements.k_EmvData[Elements.CDOL2].Data, Elements.k_EmvData[Elements.CDOL2].DataLen, tempbuf);
			if (len < 0)
			{
				return -9;
			}

		}
		len2 = len;

		// Appends the CDOL data to the accumulated CDA input only if it fits in CDAData; otherwise
		// returns -9 before any copy.
		if (TermPara.CDADataLen < 0 || len > TermPara.CDAData.length - TermPara.CDADataLen)
		{
			return -9;
		}
		System.arraycopy(tempbuf, 0, TermPara.CDAData, TermPara.CDADataLen, len);
		TermPara.CDADataLen += len;

		tmpstr = BCDHelper.bcdToString(TermPara.CDAData, 0, 2*TermPara.CDADataLen);
		Log.e(null, "cdadata1:" + tmpstr);

		byte[] sw = new byte[2];
		if(EmvCore.transMode == 4){
			len = PosPicc.PiccGenerateAC(ucCIDType, tempbuf, len2, buff,sw);
		}else{
			len = PosIcc.IccGenerateAC(ucCIDType, tempbuf, len2, buff,sw);
		}
		
		if (len < 0)
		{
			return len;
		}
		ret = Tlv_Fci.CheckTLV(buff, len);
		if (ret != 0)
		{
			return ret;
		}

		// Sets TSI bit 0x20 once the card has answered without a device error.
		Elements.k_EmvData[Elements.TSI].Data[0] |= 0x20;

		// Clears these so a value from an earlier call cannot pass the CID/ATC presence check.
		Elements.k_EmvData[Elements.CID].DataLen = 0;
		Elements.k_EmvData[Elements.ATC].DataLen = 0;
		Elements.k_EmvData[Elements.AC].DataLen = 0;

		// Only the primitive 0x80 format and the 0x77 template are accepted as GENERATE AC
		// responses.
		if ((buff[0] != (byte) 0x80) && (buff[0] != 0x77))
		{
			return -9;
		}
		if (buff[0] == (byte) 0x80)
		{
			tPtr = Tlv_Fci.SearchTLV(0, (short) 0x80, buff, len);
			if (tPtr == null)
			{
				return -4;
			}
			len2 = tPtr.length;
			// A format 0x80 response must hold at least CID (1 byte), ATC (2) and AC (8), which is
			// 11 bytes; anything after that is issuer application data.
			if (len2 < 11)
			{
				return -4;
			}

			Elements.k_EmvData[Elements.CID].DataLen = 1;
			Elements.k_EmvData[Elements.CID].Data[0] = tPtr[0];
			Elements.k_EmvData[Elements.ATC].DataLen = 2;
			System.arraycopy(tPtr, 1, Elements.k_EmvData[Elements.ATC].Data, 0, 2);
			Elements.k_EmvData[Elements.AC].DataLen = 8;
			System.arraycopy(tPtr, 3, Elements.k_EmvData[Elements.AC].Data, 0, 8);
			if (len2 > 11)
			{
				len2 -= 11;
				// Issuer application data longer than 32 bytes, or than its buffer, is rejected
				// with -4.
				if (len2 > 32 || len2 > Elements.k_EmvData[Elements.IAPP_DATA].Data.length)
				{
					return -4;
				}
				Elements.k_EmvData[Elements.IAPP_DATA].DataLen = len2;
				System.arraycopy(tPtr, (0+11), Elements.k_EmvData[Elements.IAPP_DATA].Data, (0+0), len2);

				if( (Ec.emvGetTmECTransFlg() == 1) && (Elements.k_EmvData[Elements.EC_TSI].Data[0] == 1) )
				{
					if (Elements.k_EmvData[Elements.EC_IAC].DataLen != 6)
					{
						Ec.EcBalance = -1;
					}
					else
					{
						Ec.EcBalance = TermPara.GetBalance();
					}
				}

			}
			
			// With CDA requested in format 0x80, a TC or ARQC carries no signed data, so the TSI
			// and TVR CDA bits are set. The first call then returns -11 for a TC and 0 for an
			// ARQC.
			if ((CDAFlag != 0)
	                && (((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64 == 1)
	                || ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64 == 2))) {
	            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
	            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
	            if (First == 1) {
	                if (((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64) == 1) {
	                    return -11;
	                }
	                else {
	                	return 0;
	                }
	            }
	            else {
	                return -11; 
	            }
	        }

		}
		else
		{
			if ((CDAFlag != 0))
			{
				{
					// Works on a copy of the length so the appended template extends CurCDADataLen
					// while CDADataLen stays at the end of the CDOL data.
					TermPara.CurCDADataLen = TermPara.CDADataLen;

					tPtr = Tlv_Fci.SearchTLV(0, (short) 0x9F4B, buff, len);

					if (tPtr != null)
					{
						len2 = tPtr.length;
					}
					
					tPtr3 = Tlv_Fci.SearchTLV(0, (short) 0x77, buff, len);
					uc9F4BExist = 0;
					tIdx = 0;
					tLen = 0;

					// Append the response template without the signed dynamic data (9F4B) to the CDA input
					if (tPtr != null && tPtr3 != null)
					{
						byte[] tBuf = new byte[tPtr3.length];
						// Finds where the 9F4B tag starts inside the 77 template by a byte scan;
						// if it never appears, the response is rejected with -9.
						while ((tIdx + 1 < tPtr3.length) && ((tPtr3[tIdx] != (byte) 0x9F) || (tPtr3[tIdx + 1] != 0x4B)))
							tIdx++;
						if (tIdx + 1 >= tPtr3.length)
						{
							return -9;
						}
						System.arraycopy(tPtr3, 0, tBuf, tLen, tIdx);
						tLen += tIdx;


						// Skips the whole 9F4B element: two tag bytes, then one length byte, or
						// two (81 xx) from 128 bytes up, then the value. For a 128-byte value, 2 +
						// 2 + 128 = 132 bytes are skipped.
						if (tPtr.length >= 128)
						{
							tIdx = tIdx + 2 + tPtr.length + 2;
						}
						else
						{
							tIdx = tIdx + 2 + tPtr.length + 1;
						}

						// Copies whatever follows 9F4B, so the CDA input gets the template minus
						// only the signed dynamic data.
						if (tIdx < (tPtr3.length - 1))
						{
							System.arraycopy(tPtr3, tIdx, tBuf, tLen, tPtr3.length - tIdx);
							tLen += tPtr3.length - tIdx;
						}

						if (TermPara.CurCDADataLen < 0 || tLen > TermPara.CDAData.length - TermPara.CurCDADataLen)
						{
							return -9;
						}
						System.arraycopy(tBuf, 0, TermPara.CDAData, TermPara.CurCDADataLen, tLen);
						TermPara.CurCDADataLen += tLen;

						uc9F4BExist = 1;

					}
				}
			}
			Tlv_Fci.AnalyseTLV(buff, len, 0);
		}

		
        
		if (Elements.k_EmvData[Elements.CID].DataLen != 0 && Elements.k_EmvData[Elements.ATC].DataLen != 0)
		{
			if (CDAFlag == 0 && Elements.k_EmvData[Elements.AC].DataLen != 8)
			{
				return -9;
			}
			// The top two CID bits give the cryptogram type, matching the 0x40/0x80 bits of P1.
			// For example, CID 0x80 gives (0x80 & 0xC0) / 64 = 2.
			ucCIDType = (byte) ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64);
			
			if (1 == Msg.emvCheckACType(AcType, ucCIDType))
			{
				if (CDAFlag != 0)
				{
					Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
					Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
				}

				if (First == 1)
				{
					return -9;
				}
				else
				{
					return -11;
				}
			}
			else
			{
				// A value of 1 in the low three CID bits ends the call with -10.
				if ((Elements.k_EmvData[Elements.CID].Data[0] & (byte) 0x07) == 1)
				{
					return -10;
				}

				if (CDAFlag != 0)
				{
					Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
					if (ucCIDType == 0)
					{
						// An AAC that still carries signed dynamic data is treated as -11.
						if (uc9F4BExist == 1)
						{
							return -11;
						}
						if (Elements.k_EmvData[Elements.AC].DataLen != 8)
						{
							return -9;
						}
						if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x01) != 0)
						{
							return -10;
						}
						else
						{
							return -11;
						}
					}
					else
					{
						if (uc9F4BExist == 0)
						{
							return -9;
						}
						else
						{
							ret = 0;
							tmpstr = BCDHelper.bcdToString(TermPara.CDAData, 0, 2*TermPara.CurCDADataLen);
							Log.e(null, "cdadata2:" + tmpstr);
							// CDA is checked over the CDOL data plus the response template
							// accumulated above.
							ret = CapkPara.CDAAuth(TermPara.CDAData, TermPara.CurCDADataLen);
							
							
						}
						
						if (ret != 0)
						{
							ucCIDType = (byte) ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64);
							Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
							if (First != 1)
							{ 
								return -11;
							}
							else
							{
								// After a failed CDA check on the first call, an ARQC still
								// returns 0 unless the check returned -30.
								if (ucCIDType == 2)
								{
									if (ret == -30)
									{
										return -30;
									}
									return 0;
								}
								else
								{
									if (ucCIDType == 1)
									{
										if (ret == -30)
										{
											return -11;
										}

										return -11;
									}

								}
							}

						}
					}
				}
				if (ucCIDType == 0)
				{
					if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x07) == 1)
					{
						return -10;
					}

					return -11;
				}
				
				// Once the CDA-failed TVR bit is set, a TC returns -11 when CDAFlag is 1.
				if ((Elements.k_EmvData[Elements.TVR].Data[0] & (byte) 0x04) == 4 )
				{
					if (CDAFlag == 1)
					{
						if (ucCIDType == 1)
						{
							return -11;
						}
						else
						{
							if (ucCIDType == 2)
							{
								return 0;
							}
						}
					}
				}
			    return 0;
			}
		}
		else
		{
			return -9;
		}

	}

	/**
	 * Returns 1 when CID bit 0x08 is set or script results are pending; otherwise 0.
	 */
	public int EmvIfAdviceNeed()
	{
		if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x08) == 0 && TermPara.ScriptResultLen == 0)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	private static SRsa rsa = new SRsa();
	static int transMode = 1;

	private int g_CertVerifyResult = 0;
	private int g_PlainVerifyResult = 0;
	private int g_OnlinePinResult = 0;
	private int g_EncryPinResult = 0;
	private int g_iTotalVerifyStep = 0;
	private int g_iHolderVerifyPinStep = 8;
	private int g_iTotalVerifyStepBack = 0;

	/**
	 * Walks the CVM list and fills pCvmType with the methods the terminal can perform, in list
	 * order. Returns their count, 0 when cardholder verification is not supported or the list is
	 * empty, or -9 for a list of odd length.
	 */
	public int EmvGetCvmList(byte[] pCvmType)
	{
		int CheckCVM;
		int idx;
		long X, Y;

		CheckCVM = 0;
		idx = 0;

		
		g_CertVerifyResult = 0;
		g_PlainVerifyResult = 0;
		g_OnlinePinResult = 0;
		g_EncryPinResult = 0;
		g_iTotalVerifyStep = 0;
		g_iHolderVerifyPinStep = 8;
		g_iTotalVerifyStepBack = 0;

		// Resets CVR to 3F 00 00 and the verification step state before each run.
		Elements.k_EmvData[Elements.CVR].DataLen= 3;
		Elements.k_EmvData[Elements.CVR].Data[0]= 0x3F;
		Elements.k_EmvData[Elements.CVR].Data[1]= 0;
		Elements.k_EmvData[Elements.CVR].Data[2] = 0;

		if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x10) == 0)
		{
			return 0;
		}
		else
		{
			// Eight bytes or fewer means only the X and Y amounts and no rules, so TVR bit 0x20 of
			// byte 1 is set.
			if (Elements.k_EmvData[Elements.CVM].DataLen <= 8)
			{
				Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
				return 0;
			}
			// After the 8 amount bytes, rules come in 2-byte pairs. A list of 14 bytes holds 3
			// rules, while 13 bytes is rejected.
			if (((Elements.k_EmvData[Elements.CVM].DataLen - 8) % 2) != 0)
			{
				return -9;
			}
			Elements.k_EmvData[Elements.TSI].Data[0] |= 0x40;

			// Amounts X and Y from the head of the CVM list
			X = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data);
			Y = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data, 4);

			for (int i = 8; i + 2 <= Elements.k_EmvData[Elements.CVM].DataLen; i += 2)
			{
				CheckCVM = 0;
				Log.d("EmvCore", "CVM:" + Elements.k_EmvData[Elements.CVM].Data[i+1]);
				char ch;
				// Condition codes below 6 depend only on terminal and transaction state. Codes 6
				// and up compare amounts and apply only when the application currency matches the
				// transaction currency.
				if (Elements.k_EmvData[Elements.CVM].Data[i + 1] < 0x06)
				{
					ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3f);
					Log.d("EmvCore", "CVM--->ch:" + (int)ch);
					switch (Elements.k_EmvData[Elements.CVM].Data[i + 1])
					{
						case 0x00:
							CheckCVM = 1;
							break;
						case 0x01:
							// Condition 1 reuses ch for the terminal type's low digit; ch is
							// recomputed from the rule at the end of the loop.
							ch = (char) (TermPara.k_TermParam.TerminalType & 0x0f);

							if (TermPara.TermInfo.bTransType == 1)
							{
								if (ch > 3 && ch < 7)
								{
									CheckCVM = 1;
								}
							}
							break;
						case 0x02:
							if ((TermPara.TermInfo.bTransType != 1) && ((TermPara.TermInfo.bTransType & 0x08) != 0x08))
							{
								CheckCVM = 1;
							}


							break;
						case 0x03:
							if (((TermPara.k_TermParam.Capability[1] & 0x80) == 0x80) && ((ch == 1) || (ch == 3))
							|| ((TermPara.k_TermParam.Capability[1] & 0x40) == 0x40) && (ch == 2)
							|| ((TermPara.k_TermParam.Capability[1] & 0x20) == 0x20) && (ch == 0x1E)
							|| ((TermPara.k_TermParam.Capability[1] & 0x10) == 0x10) && ((ch == 4) || (ch == 5))
							|| ((TermPara.k_TermParam.Capability[1] & 0x08) == 0x08) && (ch == 0x1F)
							|| ((TermPara.k_TermParam.Capability[1] & 0x01) == 0x01) && (ch == 0x20))
							{
								// Codes 3 and 5 combine with signature, so they also need
								// signature capability bit 0x20.
								if ((ch == 3) || (ch == 5))
								{
									if ((TermPara.k_TermParam.Capability[1] & 0x20) == 0x20)
									{
										CheckCVM = 1;
									}
								}
								else if (ch == 2)
								{
									if (AppList.k_AppList[AppList.k_SelAppNo].OnlinePinSpt == 1)
										CheckCVM = 1;
								}
								else
								{
									CheckCVM = 1;
								}
							}
							break;
						case 0x04:
							CheckCVM = 1;
							break;
						case 0x05:
							CheckCVM = 1;
							break;
						default:
							break;
					}
				}
				else
				{
					if (Elements.k_EmvData[Elements.ACURR_CODE].DataLen != 0)
					{
						if (MyHelper.memcmp(TermPara.k_TermParam.TransCurrCode, Elements.k_EmvData[Elements.ACURR_CODE].Data, 2) == 0)
						{
							Log.d("EmvCore", "go to else if...");
							switch (Elements.k_EmvData[Elements.CVM].Data[i + 1])
							{
								case 0x06:
									if (BigInteger.valueOf(X).compareTo(TermPara.AuthAmt) > 0)
									{
										CheckCVM = 1;
									}
									break;
								case 0x07: 
									if (BigInteger.valueOf(X).compareTo(TermPara.AuthAmt) < 0)
									{
										break;
									}
								case 0x08:
								case 0x09: 
									if (BigInteger.valueOf(Y).compareTo(TermPara.AuthAmt) > 0)
									{
										break;
									}
									if (BigInteger.valueOf(Y).compareTo(TermPara.AuthAmt) < 0)
									{	
										break;
									}
								default:
									break;
							}
						}
					}
				}

				ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3F);
				if (0x00 == CheckCVM)
				{
					Elements.k_EmvData[Elements.CVR].Data[2] = 1;
					continue;
				}
				else
				{
					Elements.k_EmvData[Elements.CVR].Data[2] = 1;

					if ((ch == 1) || (ch == 3))
					{
						if ((ch == 1) && ((TermPara.k_TermParam.Capability[1] & 0x80) == 0)
							|| (ch == 3) && ((TermPara.k_TermParam.Capability[1] & 0xA0) != 0xA0))
						{
							// An unsupported method sets TVR byte 3 bit 0x10 only when neither
							// capability bit 0x80 nor bit 0x10 is set.
							if ((TermPara.k_TermParam.Capability[1] & (byte) 0x90) == 0)
							{
								Elements.k_EmvData[Elements.TVR].Data[2] |= (byte) 0x10;
							}
						}
						else
						{
							pCvmType[idx++] = 0x01;
						}
					}

					else if ((ch == 4) || (ch == 5))
					{
						if ((ch == 4) && ((TermPara.k_TermParam.Capability[1] & 0x10) == 0)
							|| (ch == 5) && ((TermPara.k_TermParam.Capability[1] & 0x30) != 0x30))
						{
							if ((TermPara.k_TermParam.Capability[1] & (byte) 0x90) == 0)
							{
								Elements.k_EmvData[Elements.TVR].Data[2] |= (byte) 0x10;
							}
						}
						else
						{
							pCvmType[idx++] = 0x04;
						}
					}

					else if (ch == 0x02)
					{
						if ((TermPara.k_TermParam.Capability[1] & 0x40) == 0)
						{
							Elements.k_EmvData[Elements.TVR].Data[2] |= (byte) 0x10;
						}
						else
						{
							pCvmType[idx++] = 0x02;
						}
					}

					else if (ch == 0x1E)
					{
						if ((TermPara.k_TermParam.Capability[1] & 0x20) != 0)
						{
							pCvmType[idx++] = 0x1E;
						}
					}

					else if (ch == 0x1F)
					{
					    if ((TermPara.k_TermParam.Capability[1] & (byte) 0x08) != 0)
					    {
					        // Method 0x1F records its rule in CVR with result 2.
					        Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
					        Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
					        Elements.k_EmvData[Elements.CVR].Data[2] = 2;
					        pCvmType[idx++] = 0x1F;
					    }
						
					
					}
					else if (ch == 0x20)
					{
						if ((TermPara.k_TermParam.Capability[1] & (byte) 0x01) != 0)
						{
							pCvmType[idx++] = 0x20;
						}
						
					}

					else if (ch == 0x00)
					{
						pCvmType[idx++] = 0x00;
					}
					else
					{
						Elements.k_EmvData[Elements.TVR].Data[2] |= (byte) 0x40;
					}
				}
				// When bit 0x40 of the rule's first byte is clear, no later rule is tried after
				// this one.
				if ((Elements.k_EmvData[Elements.CVM].Data[i] & 0x40) == 0)
				{
					break;
				}
			}

			g_iTotalVerifyStep = idx;
			return idx;
		}
	}

}
