package com.bw.emvcore;
import android.util.Log;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.MyHelper;
import java.math.BigInteger;

public class EmvCore {
	static int transMode = 1;
	
	public int EmvProcRestric()
	{		
		int iTemp;
		//应用版本号检查
		if( (Elements.k_EmvData[Elements.APP_VER].DataLen != 0) && 
				(MyHelper.memcmp(Elements.k_EmvData[Elements.APP_VER].Data, Elements.k_EmvData[Elements.TAPP_VER].Data, 2) != 0) )
		{//卡片中的应用版本号不等于终端设置的应用版本号
			Elements.k_EmvData[Elements.TVR].Data[1] |= 0x80;//TVR：app version not match
		}
		
		//应用使用控制策略检查
		if( Elements.k_EmvData[Elements.AUC].DataLen != 0 )
		{
			//终端类型检查
			if( TermPara.k_TermParam.TerminalType == (byte)0x14 )
			{//pos					
				if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x02) == 0 )//BIT2不为1，操作不允许
				{
					Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
				}	
			}
			else
			{
				if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x01) == 0 )//BIT1不为1，操作不允许
				{
					Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
				}
			}
			
			//国家代码检查
			if( Elements.k_EmvData[Elements.ICON_CODE].DataLen != 0 )
			{
				// Cash is matched by equality with 1, while goods and services are tested as bits
				// of bTransType. A value with bits 2 and 4 both set runs both checks.
				if( TermPara.TermInfo.bTransType == 1 )//现金交易
				{
					if( MyHelper.memcmp(Elements.k_EmvData[Elements.ICON_CODE].Data, TermPara.k_TermParam.CountryCode, 2) != 0 )//国家代码不等
					{
						if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x40) == 0 )//bit7 不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
					else
					{//国家代码相等，检查本国现金
						if( (Elements.k_EmvData[Elements.AUC].Data[0] & (byte)0x80) == 0 )//bit8 不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
				}
				
				if( (TermPara.TermInfo.bTransType & 2) == 2 )//货物交易
				{
					if( MyHelper.memcmp(Elements.k_EmvData[Elements.ICON_CODE].Data, TermPara.k_TermParam.CountryCode, 2) != 0 )//国家代码不等
					{
						if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x14) == 0 )//bit3 bit5 均不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
					else
					{//国家代码相等，检查本国货品
						if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x28) == 0 )//bit4 bit6 均不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
				}
				
				if( (TermPara.TermInfo.bTransType & 4) == 4 )//服务交易
				{
					if( MyHelper.memcmp(Elements.k_EmvData[Elements.ICON_CODE].Data, TermPara.k_TermParam.CountryCode, 2) != 0 )//国家代码不等
					{
						if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x14) == 0 )//bit3 bit5 均不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
					else
					{//国家代码相等，检查本国服务
						if( (Elements.k_EmvData[Elements.AUC].Data[0] & 0x28) == 0 )//bit4 bit6 均不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
				}
				
				if( (TermPara.CashBackAmt.compareTo(BigInteger.valueOf(0)) != 0 ) )//现金返还金额不等于0
				{
					if( MyHelper.memcmp(Elements.k_EmvData[Elements.ICON_CODE].Data, TermPara.k_TermParam.CountryCode, 2) != 0 )//国家代码不等
					{
						if( (Elements.k_EmvData[Elements.AUC].Data[1] & 0x40) == 0 )//bit7 不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
					else
					{//国家代码相等，检查本国现金返还
						if( (Elements.k_EmvData[Elements.AUC].Data[1] & (byte)0x80) == 0 )//bit8 不为1，操作不允许
						{
							Elements.k_EmvData[Elements.TVR].Data[1] |= 0x10;//TVR: 服务不允许
						}
					}
				}
			}
		}
		
		//检查应用有效&失效期
		if( Elements.k_EmvData[Elements.EF_DATE].DataLen != 0 )
		{
			// Effective date uses the same 80 cutoff. If the effective date is below 80 and the
			// transaction date is 80 or more, the transaction is taken as earlier, so the "not yet
			// effective" bit is set.
			if((Elements.k_EmvData[Elements.EF_DATE].Data[0] & 0xFF)>=80){
				if((Elements.k_EmvData[Elements.TRANS_DATE].Data[0] & 0xFF)>=80){
					if((MyHelper.memcmp(Elements.k_EmvData[Elements.TRANS_DATE].Data, Elements.k_EmvData[Elements.EF_DATE].Data, 3))<0)
						Elements.k_EmvData[Elements.TVR].Data[1] |= 0x20;
				}
			}else{
				if((Elements.k_EmvData[Elements.TRANS_DATE].Data[0] & 0xFF)<80){
					if((MyHelper.memcmp(Elements.k_EmvData[Elements.TRANS_DATE].Data,Elements.k_EmvData[Elements.EF_DATE].Data,3))<0)
						Elements.k_EmvData[Elements.TVR].Data[1] |= 0x20;
				}else
					Elements.k_EmvData[Elements.TVR].Data[1] |= 0x20;
			}
		}

		// Card and transaction dates here are compared with 80 as the cutoff on the first byte: 80
		// and above sorts before anything below 80. If the expiry byte is 80 or more and the
		// transaction byte is below 80, the transaction is placed later, so it counts as expired.
		// If both sides fall on the same side of the cutoff, a plain 3-byte memcmp decides. Unlike
		// the effective-date check, this check does not look at DataLen first.
		if((Elements.k_EmvData[Elements.EXP_DATE].Data[0] & 0xFF)>=80){
			if((Elements.k_EmvData[Elements.TRANS_DATE].Data[0] & 0xFF)>=80){
				if((MyHelper.memcmp(Elements.k_EmvData[Elements.TRANS_DATE].Data,Elements.k_EmvData[Elements.EXP_DATE].Data, 3))>0)
					Elements.k_EmvData[Elements.TVR].Data[1] |= 0x40;
			}else{
				Elements.k_EmvData[Elements.TVR].Data[1] |= 0x40;
			}
		}else{
			if((Elements.k_EmvData[Elements.TRANS_DATE].Data[0] & 0xFF)<80){
				if((MyHelper.memcmp(Elements.k_EmvData[Elements.TRANS_DATE].Data,Elements.k_EmvData[Elements.EXP_DATE].Data, 3))>0){
					Elements.k_EmvData[Elements.TVR].Data[1] |= 0x40;
				}
			}
		}
		
		//交易行为分析
		if( TermActAnalyseExt(61) != 0 )
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
			iTemp = GenAC(1, 0, 0);
			if(iTemp != 0)
				return iTemp;
			return -11;
		}
		
		return 0;
	}
	
	public void EmvRiskManagement()
	{
		int ret, ret2;
		int iTemp;
		int len=0, len2=0;
		byte[] buff=new byte[20];
		byte[] buff2=new byte[20];
		byte[] sw=new byte[2];
		short Atc, lAtc;
		byte[] tPtr;
	
		Atc = lAtc = 0;
		// Clears any online request left from an earlier transaction. Random selection may set it
		// again below.
		TermPara.OnlineFlag &= 0;
		
		//电子现金交易时不做终端风险管理
		if( (Ec.emvGetTmECTransFlg() == 1) && (Elements.k_EmvData[Elements.EC_TSI].Data[0] == 1) )
		{
			return;
		}
		
		//计算金额
		BigInteger tmp,tmp1,Amt=TransLog.EMVGetAllAmt(Elements.k_EmvData[Elements.PAN_SEQ].Data, Elements.k_EmvData[Elements.PAN_SEQ].DataLen,
				Elements.k_EmvData[Elements.PAN].Data, Elements.k_EmvData[Elements.PAN].DataLen, TermPara.AuthAmt);
		
				
		String stmp;
		BigInteger bigtmp;
		//1.终端最低限额检查
		if( AppList.k_AppList[AppList.k_SelAppNo].FloorLimitCheck != 0 )
		{
			Elements.k_EmvData[Elements.TSI].Data[0] |= 0x08;//TSI: 终端风险管理已执行

			if( TermPara.TermInfo.bLimitCheckAmtAll == 1 )
			{
				
				Amt=TransLog.EMVGetAllAmt(Elements.k_EmvData[Elements.PAN_SEQ].Data, Elements.k_EmvData[Elements.PAN_SEQ].DataLen,
						 Elements.k_EmvData[Elements.PAN].Data, Elements.k_EmvData[Elements.PAN].DataLen, TermPara.AuthAmt);
			}
			else
			{
				Amt=TermPara.AuthAmt;
			}
			
			//AMT >= FloorLimit
			stmp=String.valueOf(AppList.k_AppList[AppList.k_SelAppNo].FloorLimit);
			// FloorLimit goes through its decimal string to become a BigInteger, so it is compared
			// against Amt in the same units.
			bigtmp=new BigInteger(stmp);
			if( (Amt.compareTo(bigtmp)) >= 0 )
			{
				Log.e(null, "AMT: "+Amt);
				Log.e(null, "FloorLimit: "+AppList.k_AppList[AppList.k_SelAppNo].FloorLimit);
				Elements.k_EmvData[Elements.TVR].Data[3] |= (byte)0x80;//TVR: 交易金额达最低限额或超最低限额	
			}
		}
		// After the floor-limit step, random selection and later checks use only this
		// transaction's AuthAmt, whatever bLimitCheckAmtAll was set to.
		Amt=TermPara.AuthAmt;
		
		//2.终端随机选择检查
		if( AppList.k_AppList[AppList.k_SelAppNo].RandTransSel != 0 )
		{
			Elements.k_EmvData[Elements.TSI].Data[0] |= 0x08;//TSI: 终端风险管理已执行

			//AMT >= Threshold
			stmp=String.valueOf(AppList.k_AppList[AppList.k_SelAppNo].Threshold);
			bigtmp=new BigInteger(stmp);
			if( (Amt.compareTo(bigtmp)) < 0 )
			{//低于临界点
				// The Java % can give a negative result for a negative random number. After adding
				// 1, the value can range from -97 to 99. The next line folds negatives up by 99,
				// and the following guard turns 0 or below into 1. The result always lands in
				// 1..99.
				TermPara.k_RandSelectNum = MyHelper.PrivateGetIntRand() % 99 + 1;
				TermPara.k_RandSelectNum = (TermPara.k_RandSelectNum < 0 ) ? (TermPara.k_RandSelectNum + 99) : TermPara.k_RandSelectNum;
				Log.e( null, "TermPara.k_RandSelectNum:" + TermPara.k_RandSelectNum);
				if( (TermPara.k_RandSelectNum == 0 ) || (TermPara.k_RandSelectNum < 0) )
				{
					TermPara.k_RandSelectNum = 1;
				}
				if( TermPara.k_RandSelectNum <= AppList.k_AppList[AppList.k_SelAppNo].TargetPer )
				{
					Elements.k_EmvData[Elements.TVR].Data[3] |= 0x10;//交易选择用于线上处理
					TermPara.OnlineFlag = 1;
				}
			}
			else
			{//超过临界点
				
				stmp=String.valueOf(AppList.k_AppList[AppList.k_SelAppNo].FloorLimit);
				bigtmp=new BigInteger(stmp);
				if( (Amt.compareTo(bigtmp)) < 0)
				{//但低于最低限额，则进行目标百分比计算，和随机值比较决定是否进行线上交易
					// Between Threshold and FloorLimit, the target percent rises linearly with the
					// amount. For example, with TargetPer 20, MaxTargetPer 50, Threshold 1000,
					// FloorLimit 5000 and Amt 3000: 30*2000/4000 = 15, and 15 + 20 = 35. Integer
					// division truncates. A FloorLimit equal to Threshold cannot reach this
					// branch, because Amt >= Threshold and Amt < FloorLimit cannot both hold.
					tmp=BigInteger.valueOf((AppList.k_AppList[AppList.k_SelAppNo].MaxTargetPer-AppList.k_AppList[AppList.k_SelAppNo].TargetPer));
					tmp1=BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].Threshold);
					Amt=Amt.subtract(tmp1);//amt=Amt-Threshold
					tmp=tmp.multiply(Amt);//2)tmp=tmp*amt
					tmp1=BigInteger.valueOf((AppList.k_AppList[AppList.k_SelAppNo].FloorLimit-AppList.k_AppList[AppList.k_SelAppNo].Threshold));
					tmp=tmp.divide(tmp1);//3)tmp=tmp/tmp1
					tmp1=BigInteger.valueOf( AppList.k_AppList[AppList.k_SelAppNo].TargetPer );
					tmp=tmp.add(tmp1);//5)tmp=tmp+tmp1
					TermPara.k_RandSelectNum = MyHelper.PrivateGetIntRand() % 99 + 1;
					TermPara.k_RandSelectNum = ( TermPara.k_RandSelectNum < 0 ) ? ( TermPara.k_RandSelectNum + 99 ) : TermPara.k_RandSelectNum;
					Log.e( null, "TermPara.k_RandSelectNum=" + TermPara.k_RandSelectNum);
					Log.e( null, "tmp=" + tmp );
					if( (TermPara.k_RandSelectNum == 0) || (TermPara.k_RandSelectNum < 0) )
					{
						TermPara.k_RandSelectNum = 1;
					}
					tmp1=BigInteger.valueOf(TermPara.k_RandSelectNum);
					if( tmp1.compareTo(tmp)<=0 )
					{
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x10;//交易选择用于线上处理
						TermPara.OnlineFlag = 1;
					}
				}
			}
		}
		
		//3.终端频度检查
		if( (Elements.k_EmvData[Elements.LOFF_LIMIT].DataLen != 0) && (Elements.k_EmvData[Elements.UOFF_LIMIT].DataLen != 0) )
		{
			if( AppList.k_AppList[AppList.k_SelAppNo].VelocityCheck != 0 )
			{
				Elements.k_EmvData[Elements.TSI].Data[0] |= 0x08;//TSI: 终端风险管理已执行

				if( transMode == 4 )
				{
					ret = PosPicc.PiccGetData((byte)0x9F36, buff, sw);
					ret2 = PosPicc.PiccGetData((byte)0x9F13, buff2, sw);
				}
				else
				{
					ret = PosIcc.IccGetData((byte)0x9F36, buff, sw);
					ret2 = PosIcc.IccGetData((byte)0x9F13, buff2, sw);
				}
				if( ret > 0 )
				{
					len = ret;
					tPtr =Tlv_Fci.SearchTLV(0, (short)0x9F36, buff, len);
					// If the ATC is missing, empty or too long for the buffer, both velocity bits
					// and the "ICC data missing" bit are set. The method then returns without
					// running the comparison below.
					if( (tPtr == null) || (tPtr.length == 0) || (tPtr.length > Elements.k_EmvData[Elements.ATC].Data.length) )
					{
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x40;//超过连续脱机交易下限
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x20;//超过连续脱机交易上限
						Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;//IC卡数据缺失
						return;
					}
					
					MyHelper.memcpy( Elements.k_EmvData[Elements.ATC].Data, tPtr, tPtr.length);
					Elements.k_EmvData[Elements.ATC].DataLen = tPtr.length;
					// For a 1-byte ATC this keeps the signed byte as it is, so values of 0x80 and
					// above come out negative.
					Atc = tPtr[0];
					len = tPtr.length;
					if( len == 2 )
					{
						iTemp=tPtr[0];
						// Bytes are signed in Java, so adding 256 to a negative byte gives its
						// unsigned 0..255 value before the bytes are put together. For example,
						// 0x01,0xF4 gives 500.
						iTemp=(iTemp<0?(iTemp+256):iTemp);
						Atc=(short)iTemp;
						Atc <<=8;
						iTemp=tPtr[1];
						iTemp=(iTemp<0?(iTemp+256):iTemp);
						iTemp=(int)Atc+iTemp;
						Atc=(short)iTemp;
					}
				}
				
				if( ret2 > 0 )
				{
					len2 = ret2;
					tPtr =Tlv_Fci.SearchTLV(0, (short)0x9F13, buff2, len2);
					if( (tPtr == null) || (tPtr.length == 0) || (tPtr.length > Elements.k_EmvData[Elements.LATC].Data.length) )
					{
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x40;//超过连续脱机交易下限
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x20;//超过连续脱机交易上限
						Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;//IC卡数据缺失
						return;
					}
					
					MyHelper.memcpy( Elements.k_EmvData[Elements.LATC].Data, tPtr, tPtr.length);
					Elements.k_EmvData[Elements.LATC].DataLen = tPtr.length;
					lAtc = tPtr[0];
					len2 = tPtr.length;
					if( len2 == 2 )
					{
						iTemp=tPtr[0];
						iTemp=(iTemp<0?(iTemp+256):iTemp);
						lAtc=(short)iTemp;
						lAtc <<=8;
						iTemp=tPtr[1];
						iTemp=(iTemp<0?(iTemp+256):iTemp);
						iTemp=(int)lAtc+iTemp;
						lAtc=(short)iTemp;
					}
					if( lAtc == 0 )
					{
						Elements.k_EmvData[Elements.TVR].Data[1] |= 0x08;//新卡
					}
				}
				
				// The comparison is only done if both GET DATA calls returned data. If either one
				// failed, both limit bits are set and the card data is marked as missing.
				if( ( ret > 0 ) && ( ret2 > 0 )) 
				{
					if( Atc <= lAtc )
					{
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x60;//超过连续脱机交易上下限
					}
					
					// Atc is now the number of transactions since the last online ATC. It is a
					// short, so two byte-built values above 0x7FFF can wrap to a negative count.
					// The equal-or-lower case has already set both limit bits above.
					Atc -= lAtc;
					iTemp=Elements.k_EmvData[Elements.LOFF_LIMIT].Data[0];
                    iTemp=(iTemp<0?iTemp+256:iTemp);
					if( Atc > iTemp )
					{//离线已达到最大脱机交易次数/累计金额
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x40;//超过连续脱机交易下限
					}
					
					iTemp=Elements.k_EmvData[Elements.UOFF_LIMIT].Data[0];
                    iTemp=(iTemp<0?iTemp+256:iTemp);
					if( Atc > iTemp )
					{//离线脱机交易次数达到上限
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x20;//超过连续脱机交易上限
					}
					
					if( lAtc == 0 )
					{
						Elements.k_EmvData[Elements.TVR].Data[1] |= 0x08;//新卡
					}
				}
				else
				{
					Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;//IC卡数据缺失
					Elements.k_EmvData[Elements.TVR].Data[3] |= 0x60;//超过连续脱机交易上下限
				}
			}
		}
	}
	
	public int EmvTermActAnalyse()
	{
		int ret = TermActAnalyse();
		
		return ret;
	}
	
	/**
	 * Returns -1 if the current TVR shares any bit with the chosen IAC or TAC, and 0 otherwise.
	 * Act 61 picks denial, 62 picks online, and any other value picks default. If the card has no
	 * IAC, denial falls back to all zeros, so it never matches. Online and default fall back to
	 * all ones, so any TVR bit matches.
	 */
	static int TermActAnalyseExt(int Act)
	{
		byte[] cTVR = new byte[5];//本应该定义为unsigned char
		byte[] tTVR = new byte[5];
		byte[] iTVR = new byte[5];
		
		MyHelper.memcpy( cTVR, Elements.k_EmvData[Elements.TVR].Data, 5);
		if( Act == 61 )
		{//拒绝
			if( Elements.k_EmvData[Elements.IACT_DEN].DataLen != 0 )
			{
				MyHelper.memcpy( iTVR, Elements.k_EmvData[Elements.IACT_DEN].Data, 5);
			}
			else
			{
				MyHelper.memset( iTVR, (byte)0x00, 5);
			}
			MyHelper.memcpy( tTVR, AppList.k_AppList[AppList.k_SelAppNo].TACDenial, 5);
		}
		else if( Act == 62 )
		{//联机
			if( Elements.k_EmvData[Elements.IACT_LINE].DataLen != 0 )
			{
				MyHelper.memcpy( iTVR, Elements.k_EmvData[Elements.IACT_LINE].Data, 5);
			}
			else
			{
				MyHelper.memset( iTVR, (byte)0xFF, 5);
			}
			
			MyHelper.memcpy( tTVR, AppList.k_AppList[AppList.k_SelAppNo].TACOnline, 5);
		}
		else
		{
			if( Elements.k_EmvData[Elements.IACT_DEF].DataLen != 0 )
			{
				MyHelper.memcpy( iTVR, Elements.k_EmvData[Elements.IACT_DEF].Data, 5);
			}
			else
			{
				MyHelper.memset( iTVR, (byte)0xFF, 5);
			}
			MyHelper.memcpy( tTVR, AppList.k_AppList[AppList.k_SelAppNo].TACDefault, 5); 
		}
		
		int i;
		for( i=0; i<5; i++ )
		{
			if( (iTVR[i] & cTVR[i] ) != 0 )
				return -1;
			if( (tTVR[i] & cTVR[i]) != 0 )
				return -1;
		}
		
		return 0;
	}
	
	/**
	 * Denial, then online, then default, in that order. Return 0 means denial, with "Z1" written
	 * to AUTH_RESP. Return 2 means go online and leaves AUTH_RESP untouched. Return 1 means
	 * approve offline, with "Y1" written. The online step runs only for terminal types 0x22, 0x12,
	 * 0x25 and 0x15. Any other type goes straight to the default check.
	 */
	private int TermActAnalyse()
	{            //终端行为分析
		byte[] cTVR = new byte[5];
		byte[] tTVR = new byte[5];
		byte[] iTVR = new byte[5];
		int i;
		
		MyHelper.memcpy(cTVR, Elements.k_EmvData[Elements.TVR].Data, 5 );
		if( Elements.k_EmvData[Elements.IACT_DEN].DataLen != 0 )
		{
			MyHelper.memcpy(iTVR, Elements.k_EmvData[Elements.IACT_DEN].Data, 5 );
		}
		else
		{
			MyHelper.memset( iTVR, (byte)0x00, 5 );
		}
		MyHelper.memcpy( tTVR, AppList.k_AppList[AppList.k_SelAppNo].TACDenial, 5 );
		
        //IACTT match TVR
		for( i=0; i<5; i++ )
		{
			if( ((iTVR[i] & cTVR[i]) != 0) || ((tTVR[i] & cTVR[i]) != 0) )
			{
				Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;   //终端行为分析结果
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
				return 0;
			}
		}
		
		// This is the list of terminal types that take part in the online step. Adding a type here
		// lets its transactions return 2.
		if( (TermPara.k_TermParam.TerminalType == 0x22)   //联机
				|| (TermPara.k_TermParam.TerminalType == 0x12)
				|| (TermPara.k_TermParam.TerminalType == 0x25)
				|| (TermPara.k_TermParam.TerminalType == 0x15) )
		{
			//IACTT match TVR
			if (Elements.k_EmvData[Elements.IACT_LINE].DataLen != 0) {
				MyHelper.memcpy(iTVR, Elements.k_EmvData[Elements.IACT_LINE].Data, 5);
			} else {
				MyHelper.memset(iTVR, (byte) 0xFF, 5);
			}
			MyHelper.memcpy(tTVR, AppList.k_AppList[AppList.k_SelAppNo].TACOnline, 5);
			for (i = 0; i < 5; i++) {
				if( (iTVR[i] & cTVR[i]) != 0 )
				{
					return 2;
				}
				if( (tTVR[i] & cTVR[i]) != 0 )
				{
					return 2;
				}
			}				
		}
		
        //缺省
		if( Elements.k_EmvData[Elements.IACT_DEF].DataLen != 0 )
		{
			MyHelper.memcpy( iTVR, Elements.k_EmvData[Elements.IACT_DEF].Data, 5);
		}
		else
		{
			MyHelper.memset( iTVR, (byte)0xFF, 5);
		}
		MyHelper.memcpy( tTVR, AppList.k_AppList[AppList.k_SelAppNo].TACDefault, 5);
		
		for (i = 0; i < 5; i++)
		{			
            //IACTT match TVR
			if( (iTVR[i] & cTVR[i]) != 0 )
			{
				Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;   //终端行为分析结果
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
				return 0;
			}
			if( (tTVR[i] & cTVR[i]) != 0 )
			{
				Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;  //终端行为分析结果
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
				return 0;
			}
		}
		
		Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;  //终端行为分析结果
		Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Y';
		Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
		
		return 1;
	}
}
