package com.bw.emvcore;

import com.helper.MyHelper;
import java.math.BigInteger;
import java.util.Arrays;

public class EmvCore {
	// 各持卡人验证方式此前得到的验证结果
	private int g_CertVerifyResult = 0;
	private int g_PlainVerifyResult = 0;
	private int g_OnlinePinResult = 0;
	private int g_EncryPinResult = 0;

	private int g_iTotalVerifyStep = 0;
	/**
	 * Starts at 8 because the CVM list opens with amount X (bytes 0-3) and amount Y (bytes 4-7);
	 * each later rule advances this offset by 2. The value is kept across calls, so a call that
	 * returns -99 resumes at the following rule.
	 */
	private int g_iHolderVerifyPinStep = 1 * 8;// CVM列表中当前规则的偏移，前8字节为金额X、Y
	private int g_iTotalVerifyStepBack = 0;

	// 持卡人验证
	public int EmvDoHolderVerify() {
		int idx, ret;
		int OffLinePin = 0;

		Elements.k_EmvData[Elements.CVR].DataLen = 3;// 持卡人验证结果
		Elements.k_EmvData[Elements.CVR].Data[0] = 0x3f;// 初始化
		Elements.k_EmvData[Elements.CVR].Data[1] = 0x00;
		Elements.k_EmvData[Elements.CVR].Data[2] = 0x00;
		if (0 == (Elements.k_EmvData[Elements.AIP].Data[0] & 0x10)) {
			return 0;// 不支持持卡人认证
		}
		if (Elements.k_EmvData[Elements.CVM].DataLen <= 8) {
			Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
			return 0; // 未支持持卡人验证方法
		}
		// After the 8 amount bytes the remaining length must be even, as rules come in byte pairs;
		// for example, a length of 13 leaves 5 bytes and returns -9.
		if ((Elements.k_EmvData[Elements.CVM].DataLen - 8) % 2 != 0) {

			return -9;
		}
		Elements.k_EmvData[Elements.TSI].Data[0] |= 0x40;//已经执行持卡人验证

		/* 金额比较 */
		long X, Y;
		// X is read from CVM bytes 0-3 and Y from bytes 4-7. Both are compared against
		// TermPara.AuthAmt only in conditions 6-9.
		X = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data);
		Y = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data, 4);

		OffLinePin = 0;
		while (true) {
			// Bounds check: each rule is two bytes (method code, condition code), so a rule is
			// read only while both bytes at offset and offset+1 lie inside the CVM list.
			if (g_iHolderVerifyPinStep + 2 > Elements.k_EmvData[Elements.CVM].DataLen)// 因为要访问Data[g_iHolderVerifyPinStep]和Data[g_iHolderVerifyPinStep+1]。
				break;

			/* 检查是否合乎CVM持卡人认证条件 */
			/* 必须条件：终端支持该CVM处理 并且满足CVM List指定的IF条件 */
			int CheckCVM = 0;// 0:不进行该方式验证 1：需要进行该方式验证
			// The low 6 bits are the method code; bit 0x40 is read separately below to decide
			// whether a failed rule may fall through to the next rule.
			char ch = (char) (Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep] & 0x3F);
			switch ((Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1])) {
			case 0:
				CheckCVM = 1;
				break;
			case 1:
				// This reuses ch for the terminal type nibble, which overwrites the method code;
				// the method code is reread from the CVM list further down before it is used
				// again.
				ch = (char) (TermPara.k_TermParam.TerminalType & 0x0F);
				if ((TermPara.TermInfo.bTransType == 1) && (ch > 0x03 && ch < 0x07))// 1：需要进行该方式验证
				{
					CheckCVM = 1;// 1：需要进行该方式验证
				}
				break;
			case 2:
				if ((TermPara.TermInfo.bTransType != 1)
						&& ((TermPara.TermInfo.bTransType & 0x08) != 0x08)) {
					CheckCVM = 1;
				}
				break;
			case 3:
				if ((TermPara.k_TermParam.Capability[1] & 0x80) != 0
						&& ((ch == 0x01) || (ch == 0x03))
						|| (TermPara.k_TermParam.Capability[1] & 0x40) != 0
						&& (ch == 0x02)
						|| (TermPara.k_TermParam.Capability[1] & 0x20) != 0
						&& (ch == 0x1E)
						|| (TermPara.k_TermParam.Capability[1] & 0x10) != 0
						&& ((ch == 0x04) || (ch == 0x05))
						|| (TermPara.k_TermParam.Capability[1] & 0x08) != 0
						&& (ch == 0x1F)
						|| (TermPara.k_TermParam.Capability[1] & 0x01) != 0
						&& (ch == 0x20)) {
					// Method codes 0x03 and 0x05 combine a PIN with a signature, so they are taken
					// only when signature capability (0x20) is also set. Online PIN (0x02) also
					// needs the selected application to allow online PIN.
					if ((ch == 0x03)
							|| (ch == 0x05))
					{
						if ((TermPara.k_TermParam.Capability[1]
								& 0x20) != 0)
						 {
							CheckCVM = 1;
						}
					} else if (ch == 0x02) {
						if (AppList.k_AppList[AppList.k_SelAppNo].OnlinePinSpt == 1)
						{
							CheckCVM = 1;
						}
					} else {
						CheckCVM = 1;
					}
				}
				break;
			case 4:
				if (TermPara.TermInfo.bTransType == 1
						&& (TermPara.k_TermParam.TerminalType & 0x0F) < 0x04) {
					CheckCVM = 1;
				}
				break;
			case 5:
				if ((TermPara.TermInfo.bTransType & 0x08) == 0x08) {
					CheckCVM = 1;
				}
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				// Amount conditions apply only when the application currency code is present and
				// equal to the terminal transaction currency; otherwise CheckCVM stays 0 and the
				// rule is skipped.
				if (Elements.k_EmvData[Elements.ACURR_CODE].DataLen == 0
						|| MyHelper.memcmp(TermPara.k_TermParam.TransCurrCode,Elements.k_EmvData[Elements.ACURR_CODE].Data,2) != 0)// 非同种币种
				{
					break;
				}

				switch ((Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1])) {
				case 6:

					BigInteger bigtmp = BigInteger.valueOf(X);// 不要超出这个范围
					if (bigtmp.compareTo(TermPara.AuthAmt) > 0)// 超过
					{
						CheckCVM = 1;
					}
					break;
				case 7:

					bigtmp = BigInteger.valueOf(X);// 小于
					if (bigtmp.compareTo(TermPara.AuthAmt) < 0)// 小于
					{
						CheckCVM = 1;
					}
					break;
				case 8:

					bigtmp = BigInteger.valueOf(Y);// 大于
					if (bigtmp.compareTo(TermPara.AuthAmt) > 0)// 大于
					{
						CheckCVM = 1;
					}
					break;
				case 9:
					bigtmp = BigInteger.valueOf(Y);// 小于
					if (bigtmp.compareTo(TermPara.AuthAmt) < 0)// 小于
					{
						CheckCVM = 1;
					}
					break;
				default:
					break;
				}
				break;

			default:
				break;
			}

			ch = (char) (Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep] & 0x3F);
			// 经过上述卡中规定的有关条件检查，确定应该采用哪一种方式处理
			// 持卡人认证，实际处理过程中，应根据具体的持卡人方式要求处理
			// 有的持卡人方式支持失败列表，应要求失败列表处理
			if (CheckCVM == 0)// 不需要进行认证
			{
				// Byte 3 of the CVR is set to 1 (failed) before each rule is handled; it stays
				// that way unless a branch below changes it.
				Elements.k_EmvData[Elements.CVR].Data[2] = 1;// 条件不满足，跳过该持卡人方式

				g_iHolderVerifyPinStep += 2;
				continue;
			} else {
				Elements.k_EmvData[Elements.CVR].Data[2] = 1;
				if ((ch == 0x01)
						|| (ch == 0x03))
				{
					// 脱机明文PIN码
					if ((ch != 0x01 || (TermPara.k_TermParam.Capability[1] & 0x80) != 0)
							&& (ch != 0x03 || (TermPara.k_TermParam.Capability[1] & 0xA0) == 0xA0))// 脱机明文PIN验证支持
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						// The PIN result comes from an earlier verification step stored in
						// g_PlainVerifyResult; this method only reads it. A value of -22 sets TVR
						// byte 3 bit 0x20 before the result is checked.
						ret = g_PlainVerifyResult;// 从上次的验证结果中获取

						if (ret == -22)
						{
							Elements.k_EmvData[Elements.TVR].Data[2] |= 0x20;
							OffLinePin = 0;
						}

						// Any code that CheckVerifyRet passes back (-8, -7, -2 or -4) aborts
						// verification at once and is returned to the caller unchanged.
						if (CheckVerifyRet(ret) != 0) {
							return ret;
						}

						if (ch == 0x03)// 需要签名则打印小票
						{
							TermPara.k_PrintReceipt = 1;
						}
						if (ret == 0)
						{
							if ((ch == 0x03)
									|| (ch == 0x05))// 还需签名，结果未知
							{
								Elements.k_EmvData[Elements.CVR].Data[2] = 0;
							} else {
								Elements.k_EmvData[Elements.CVR].Data[2] = 2;// 验证成功
							}
							return 0;
						} else // 失败
						{
							// On failure this advances to the next rule and counts the attempt.
							// Once the count reaches g_iTotalVerifyStep, cardholder verification
							// is marked failed (TVR byte 3 bit 0x80) and the method returns 0;
							// otherwise it returns -99 so the caller can run the next method and
							// call again.
							g_iHolderVerifyPinStep += 2;
							g_iTotalVerifyStepBack++;
							if (g_iTotalVerifyStepBack == g_iTotalVerifyStep) // 最后一个处理方式
							{
								Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
								return 0;
							} else {
								// 继续另一种效验方式
								return -99;// 特殊处理
							}
						}
					}
					// Reached only when the terminal lacks the required PIN capability. When
					// neither capability bit 0x80 nor 0x10 is set, TVR byte 3 bit 0x10 is set, and
					// the flow then falls through to the 0x40 continue check.
					if ((TermPara.k_TermParam.Capability[1] & 0x90) == 0) {
						Elements.k_EmvData[Elements.TVR].Data[2] |= 0x10;
					}
				} else if ((ch == 0x04)
						|| (ch == 0x05))
				{
					// 脱机密文PIN码
					if ((ch != 0x04 || (TermPara.k_TermParam.Capability[1] & 0x10) != 0)
							&& (ch != 0x05 || (TermPara.k_TermParam.Capability[1] & 0x30) == 0x30))// 脱机密文PIN验证支持
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						ret = g_EncryPinResult;// 从上次的验证结果中获取

						if (ret == -22)
						{
							OffLinePin = 0;
						}

						if (CheckVerifyRet(ret) != 0) {
							return ret;
						}

						if (ch == 0x05)// 需要签名则打印小票
						{
							TermPara.k_PrintReceipt = 1;
						}
						if (ret == 0)
						{
							if ((ch == 0x03)
									|| (ch == 0x05))// 还需签名，结果未知
							{
								Elements.k_EmvData[Elements.CVR].Data[2] = 0;
							} else {
								Elements.k_EmvData[Elements.CVR].Data[2] = 2;// 验证成功
							}
							return 0;
						} else // 失败
						{
							g_iHolderVerifyPinStep += 2;
							g_iTotalVerifyStepBack++;
							if (g_iTotalVerifyStepBack == g_iTotalVerifyStep) // 最后一个处理方式
							{
								Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
								return 0;
							} else {
								// 继续另一种效验方式
								return -99;// 特殊处理
							}
						}
					}
					if ((TermPara.k_TermParam.Capability[1] & 0x90) == 0) {
						Elements.k_EmvData[Elements.TVR].Data[2] |= 0x10;
					}
				} else if (ch == 0x02)// 联机PIN
				{
					if ((TermPara.k_TermParam.Capability[1] & 0x40) != 0)// 联机PIN支持
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						ret = g_OnlinePinResult;// 从上次的验证结果中获取

						if (CheckVerifyRet(ret) != 0) {
							return ret;
						}

						if (ret == 0)
						{
							Elements.k_EmvData[Elements.CVR].Data[2] = 0;// 联机验证，结果未知
							Elements.k_EmvData[Elements.TVR].Data[2] |= 0x04;// 已输入联机PIN
							return 0;
						} else // 失败
						{
							g_iHolderVerifyPinStep += 2;
							g_iTotalVerifyStepBack++;
							if (g_iTotalVerifyStepBack == g_iTotalVerifyStep) // 最后一个处理方式
							{
								Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
								return 0;
							} else {
								// 继续另一种效验方式
								return -99;// 特殊处理
							}
						}
					} else {
						Elements.k_EmvData[Elements.TVR].Data[2] |= 0x10;
					}
				} else if (ch == 0x1E)// 签名
				{
					if ((TermPara.k_TermParam.Capability[1] & 0x20) != 0)// 签名支持
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						Elements.k_EmvData[Elements.CVR].Data[2] = 0;// 结果未知

						TermPara.k_PrintReceipt = 1;
						g_iTotalVerifyStepBack++;
						return 0;
					}
				} else if (ch == 0x1F)// 无需CVM
				{
					if ((TermPara.k_TermParam.Capability[1] & 0x08) != 0)
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						Elements.k_EmvData[Elements.CVR].Data[2] = 2;
						g_iTotalVerifyStepBack++;
						return 0;
					}
				} else if (ch == 0x20)// 证件验证
				{
					if ((TermPara.k_TermParam.Capability[1] & 0x01) != 0)// 证件验证支持
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						ret = g_CertVerifyResult;

						if (ret == 0)
						{
							if ((ch == 0x03)
									|| (ch == 0x05))
							{
								Elements.k_EmvData[Elements.CVR].Data[2] = 0;
							} else {
								Elements.k_EmvData[Elements.CVR].Data[2] = 2;// 验证成功
							}
							return 0;
						} else // 失败
						{
							g_iHolderVerifyPinStep += 2;
							g_iTotalVerifyStepBack++;
							if (g_iTotalVerifyStepBack == g_iTotalVerifyStep) // 最后一个处理方式
							{
								Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
								return 0;
							} else {
								// 继续另一种效验方式
								return -99;// 特殊处理
							}
						}
					}
				} else {
					if (ch == 0x00)// CVM处理失败
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码
						Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
						g_iTotalVerifyStepBack++;
						return 0;
					}

					// Method codes not recognised above set TVR byte 3 bit 0x40. Because ret is
					// fixed at -1, the block below never runs, and control always reaches the
					// continue check.
					Elements.k_EmvData[Elements.TVR].Data[2] |= 0x40;// 无法识别的CVM

					// 经过规定条件检查，表示该持卡人方式不执行.
					ret = -1;
					if (ret == 0)
					{
						if ((ch == 0x03)
								|| (ch == 0x05))
						{
							Elements.k_EmvData[Elements.CVR].Data[2] = 0;
						} else {
							Elements.k_EmvData[Elements.CVR].Data[2] = 2;
						}
						return 0;
					}
				}

			}
			// 该规则失败后不再继续下一条规则
			if ((Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep] & 0x40) == 0)
			{
				break;
			}
			g_iHolderVerifyPinStep += 2;
		}
		Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
		return 0;
	}

	// 根据验证返回值设置TVR，需中止处理时返回该值
	static int CheckVerifyRet(int ret) {

		if (ret == -13)
			Elements.k_EmvData[Elements.TVR].Data[2] |= 0x10;
		else if (ret == -14)
			Elements.k_EmvData[Elements.TVR].Data[2] |= 0x08;
		else if (ret == -8 || ret == -7
				|| ret == -2 || ret == -4)
			return ret;
		return 0;
	}

	public int EmvTransProc() {
		int ret;
		int CDAAuthFlag = 0;
		if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x01) != 0)//卡片支持CDA功能
			&& ((TermPara.k_TermParam.Capability[2] & 0x08) != 0)//终端CDA开启
			&& ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04) == 0))//CDA未失败
		{
			CDAAuthFlag = 1;
		}
		// If the first check in TermActAnalyseExt is nonzero, the terminal asks for an AAC without
		// CDA. It returns -11 when the card accepts, or the GenAC error otherwise.
		if (TermActAnalyseExt(61)!=0)
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			ret = GenAC(1,0,0);//请求AAC，不进行CDA
			if(ret!=0)
				return ret;
			else
				return -11;
		}
		if(TermPara.TermInfo.bForcedOnline==1){
			Elements.k_EmvData[Elements.TVR].Data[3] |= 0x08;//强制联机
			TermPara.OnlineFlag=1;
		}

		if(TermPara.OnlineFlag == 0)
		{
			if(TermActAnalyseExt(62)!=0)
				TermPara.OnlineFlag=1;
		}

		if(TermPara.OnlineFlag == 0)
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			// If CDA was planned but the CDA failure bit is now set in TVR, an offline approval is
			// never requested.
			if( ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04)!=0)&&CDAAuthFlag==1)
			{
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
				ret = GenAC(1,0,0);//请求AAC，不进行CDA
				if(ret!=0)
					return ret;
				else
					return -11;
			}
			if(Ec.emvGetTmECTransFlg()==1 && Elements.k_EmvData[Elements.EC_TSI].Data[0]==1 && Ec.emvCheckECTransACType()==2)
				TermPara.OnlineFlag=1;
		}
		TermPara.CDAFlag = CDAAuthFlag;

		if (TermPara.OnlineFlag == 0)
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x59;//脱机批准
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			// Before GenAC the response code is set to the offline approval value so it is
			// included in the request, then reset to the decline value afterwards. It is set back
			// to approval only when the card returns TC. A result of -30 is allowed to continue.
			ret = GenAC(1,1,CDAAuthFlag);//请求TC
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			
			if(ret != 0 && ret != -30)//CDA失败AAC NDA日志需保存
				return ret;

			if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x40) != 0)//TC
			{
				if( ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04)!=0)&&CDAAuthFlag==1)
				{
					Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
					Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
					Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
					ret = GenAC(0,0,0);
					if(ret!=0)
						return ret;
					else
						return -11;
				}

				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x59;//脱机批准
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
				// The approved amount is saved against the PAN and its sequence number, for later
				// offline amount checks.
				TransLog.SaveTransAmt(Elements.k_EmvData[Elements.PAN_SEQ].Data,Elements.k_EmvData[Elements.PAN_SEQ].DataLen,Elements.k_EmvData[Elements.PAN].Data,
							Elements.k_EmvData[Elements.PAN].DataLen,TermPara.AuthAmt); //脱机金额的记录
				return 0;
			}
			else if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x80) != 0)//ARQC
			{
				if( ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04)!=0)&&CDAAuthFlag==1)
				{
					Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
					Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
					Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
					ret = GenAC(0,0,0);
					if(ret!=0)
						return ret;
					else
						return -11;
				}

				// -31 means the card asked to go online: an ARQC returned after a TC request.
				return -31;
			}
			else
			{
				return -9;
			}

		}
		{
			ret = GenAC(1,2,CDAAuthFlag);//ARQC请求
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			if(ret!=0 && ret != -30)
			{
				return ret;
			}

			// -30 after an ARQC request leads to a second GenAC asking for an AAC without CDA.
			if(ret==-30)
			{
				Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
				ret = GenAC(0,0,0);
				if(ret!=0)
					return ret;
				else
				    return -11;
			}
			else
			{
				if((Elements.k_EmvData[Elements.CID].Data[0] & 0x80) !=0)//卡片返回ARQC
				{
					if (((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04) !=0) && CDAAuthFlag == 1)
					{
						Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
						Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
						Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
						ret = GenAC(0,0,0);
						if(ret!=0)
							return ret;
						else
							return -11;
					}
				}
				
				if(Ec.emvGetTmECTransFlg()==1 && Elements.k_EmvData[Elements.EC_TSI].Data[0]==1 && Ec.emvCheckECTransACType()==2)
				{
					// For electronic cash transactions that must go online, the stored online PIN
					// buffer is zeroed and -32 is returned instead of -31.
					Arrays.fill(TermPara.g_onlinepin, (byte) 0);
					return -32;
				}
				return -31;
			}
		}
	}

}
