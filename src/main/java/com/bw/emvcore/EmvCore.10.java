package com.bw.emvcore;
import android.util.Log;

import com.bw.dev.PosDev;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.BCDHelper;
import com.helper.MyHelper;
import java.math.BigInteger;
import java.util.Arrays;

public class EmvCore {

	public int PiccDoGPOAfterFlashCard() 
	{
		int ret;

		ret = PiccDoGpo();
		if( ret == -70015 ){//重新寻卡
			return -70001;
		}else{
			return ret;
		}
	}

	int PiccSelectApp(int readlog) 
	{
		// Walks AppList from index 0; every rejection calls DeleteAppFromList and loops, so the
		// loop ends only on success, an empty list, device code 80 or 81, or a GPO error other
		// than -5.
		int ret = 0 , rsplen = 0;
		int LabelLen, PreferNameLen;
		byte[] rsp = new byte[1024], AppLabel, PreferName;
		byte[] sw = new byte[2];
		BigInteger bigtmp;
		AppList.k_SelAppNo = 0; 
		for(;;)
		{
			if (AppList.k_AppNum == 0) 
			{
				ret = -70001;
				return ret;
			}
			ret = PosDev.sys.SysGetCurrentDev();
			if(ret==80||ret==81)
			{	
				return ret;
			}
			ret = PosPicc.PiccSelectApp(AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen, rsp, sw);			
			
			// 测试数据 ---------------------------------------------------------
			if(MyHelper._Debug)
			{
				// now test data
				String debug_s = "6F448408A000000333010101500C50424F4320544553542030318701019F3" +
						"80C9F37049F02065F2A029F66045F2D047A68656E9F1101019F120C50726566204E616D65203031";
				rsp = BCDHelper.StrToBCD(debug_s);
				ret = debug_s.length()/2;
			}
			// 测试数据 ---------------------------------------------------------
			
			rsplen =0;
			// A negative select result leaves rsplen at 0, so the FCI checks below never read past
			// the real response length.
			if(ret > 0)
				rsplen = ret;
			// Status 62 83 is mapped to -5 even when the select returned data; only a log read
			// (readlog 1) accepts that selection, any other caller drops the application.
			if(sw[0]==0x62&&sw[1]==(byte)0x83)
				ret = -5;
			
			if(ret == -5&&readlog==1)
			{//针对部分选择
				ret = Tlv_Fci.CheckFCIValid(rsp,rsplen);
				if( ret!=0 ) 
				{
					DeleteAppFromList();
					continue;	
				}
				ret = Tlv_Fci.CheckTLV(rsp,rsplen);
				if(ret != 0) {
					DeleteAppFromList();
					continue;	
				}
				Tlv_Fci.AnalyseTLV(rsp,rsplen,1);

				return 0;
			}
			if( ret < 0 )
			{
				DeleteAppFromList();
				continue;
			}		
			
			ret = Tlv_Fci.CheckFCIValid(rsp,rsplen);				
			if( ret!=0 ) 
			{
				DeleteAppFromList();
				continue;	
			}
			
			ret = Tlv_Fci.CheckTLV(rsp,rsplen);				
			if( ret!=0 ) 
			{
				DeleteAppFromList();
				continue;	
			}
			Tlv_Fci.AnalyseTLV(rsp,rsplen,1);		//分析标签

			AppLabel = Tlv_Fci.SearchTLV(0, (short) 0x50, rsp, rsplen);		//搜索标签

			PreferName = Tlv_Fci.SearchTLV(0, (short) 0x9F12, rsp, rsplen);	//搜索标签
			
			if(AppLabel != null){
				LabelLen = AppLabel.length;
				// A label over 16 bytes is stored as empty rather than truncated; index LabelLen
				// (at most 16) is written as a terminator, so AppLabel must hold at least 17
				// bytes.
				if(AppLabel.length>16)
				{
					LabelLen=0;
				}

				AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[LabelLen] = 0x0;

				AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabelLen = LabelLen;

				System.arraycopy(AppLabel, 0, AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel, 0, LabelLen);
			}
			if(PreferName != null)
			{
				PreferNameLen = PreferName.length;
				// Same rule as the label: more than 16 bytes stores an empty name.
				if(PreferNameLen>16)
				{
					PreferNameLen=0;
				}

				AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName[PreferNameLen] = 0x00;

				System.arraycopy(PreferName, 0, AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName, 0, PreferNameLen);

				AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppNameLen = PreferNameLen;
			}
			// AnalyseTLV must have filled ADF_NAME; without it the selection is abandoned rather
			// than trying the next application.
			if( Elements.k_EmvData[Elements.ADF_NAME].DataLen == 0 )
			{
				ret = -70001;
				return ret;
			}
			
			if( readlog == 1 )
			{
				return 0;
			}

			// The current device is checked again before amount checks and GPO; codes 80 and 81
			// are passed straight back to the caller.
			ret = PosDev.sys.SysGetCurrentDev();
			if(ret==80||ret==81)
				return ret;
			
			if( AppList.k_AppList[AppList.k_SelAppNo].IfContactlessTransMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].ContactlessTransMoneyLimit);
				// Amount equal to the limit already counts as over it, since compareTo >= 0 is
				// used in all these limit checks.
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 ) 
				{
					 Log.e(null,"need the other transchanel");
					ret =  -70001;
					return ret;
				}
			}
			
			if( AppList.k_AppList[AppList.k_SelAppNo].IfTermDoCvmMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].TermDoCvmMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 )
				{			
					 // Only sets bits in TERMTRA_QUA, never clears them, so flags left from an
					 // earlier application in this loop remain set.
					 Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x40;
					 Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] |= (1<<2) ;	
				}
			}
			if( AppList.k_AppList[AppList.k_SelAppNo].IfContactlessOfflineTransMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].ContactlessOfflineTransMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 )
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
			else
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].TermLeastTransLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 ) 
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
			//-------------------------------------< 应用双界面接口交易 >--------------------------------
			if(QPbocPara.QFastBusFlag)//快速大额双界面交易，取问题币金额字段
			{
				// Both currency fields are reset first so a failed GET DATA leaves null, not a
				// value from an earlier card.
				QPbocPara.cardCurrency51 = null;
				QPbocPara.cardCurrency71 = null;
				byte[] DataOut = new byte[10];
				byte[] tmpSW = new byte[2];
				int result = -1;
				result = PosPicc.PiccGetData((byte)0x51, DataOut, tmpSW);//获取国家编码
				if(result>0){
					Log.e(null, "9f51 data:"+BCDHelper.bcdToString(DataOut,3,getDataOutHexLen(DataOut)));
					QPbocPara.cardCurrency51 = new byte[2];
					// The two bytes after the 3-byte tag and length header are kept; this assumes
					// the response held at least 5 bytes.
					System.arraycopy(DataOut, 3, QPbocPara.cardCurrency51, 0, 2);
				}
				// Cleared so a short second response cannot show bytes from the first.
				Arrays.fill(DataOut, (byte)0x00);
				result = PosPicc.PiccGetDataEx((byte)0x71, DataOut, tmpSW);//获取国家编码
				if(result>0){
					Log.e(null, "df71 data:"+BCDHelper.bcdToString(DataOut,3,getDataOutHexLen(DataOut)));
					QPbocPara.cardCurrency71 = new byte[2];
					System.arraycopy(DataOut, 3, QPbocPara.cardCurrency71, 0, 2);
				}
			}
			ret = PiccDoGpo();

			if( ret == 0 )
			{
				return ret;
			}
			// Only -5 from GPO means try the next application; any other error ends the loop.
			if( ret != -5 )
			{
				break;
			}
			// 卡片不接受，删除该应用后重新选择
			Tlv_Fci.AnalyseTLV(rsp,rsplen,0);
			DeleteAppFromList();
		}
		// -70015 asks for the card to be found again and is reported as -70001, as in
		// PiccDoGPOAfterFlashCard.
		if( ret == -70015 )		//重新寻卡
		{
			ret = -70001;
		}
		return ret;	
	}

	private static int getDataOutHexLen(byte[] data)
	{
		// data[2] is a signed byte; negative values clamp to 0 and large ones to the bytes after
		// the 3-byte header. Example: a 10-byte buffer with data[2]=9 gives 7 bytes, returned as
		// 14 hex characters.
		int n = data[2];
		if (n < 0) {
			n = 0;
		}
		if (n > data.length - 3) {
			n = data.length - 3;
		}
		return n * 2;
	}

	/*
	 	功能：选择应用，不进行GPO操作
	 */
	public int PiccSelectAppNoGPO(int readlog) 
	{
		int ret = 0 , rsplen = 0;
		int LabelLen, PreferNameLen;
		byte[] rsp = new byte[1024], AppLabel, PreferName;
		byte[] sw = new byte[2];
		BigInteger bigtmp;
		AppList.k_SelAppNo = 0; 
		for(;;)
		{
			if (AppList.k_AppNum == 0) 
			{
				ret = -70001;
				return ret;
			}
			ret = PosDev.sys.SysGetCurrentDev();
			if(ret==80||ret==81)
			{	
				return ret;
			}
			ret = PosPicc.PiccSelectApp(AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen, rsp, sw);			
			
			// 测试数据 ---------------------------------------------------------
			if(MyHelper._Debug)
			{
				// now test data
				String debug_s = "6F448408A000000333010101500C50424F4320544553542030318701019F3" +
						"80C9F37049F02065F2A029F66045F2D047A68656E9F1101019F120C50726566204E616D65203031";
				rsp = BCDHelper.StrToBCD(debug_s);
				ret = debug_s.length()/2;
			}
			// 测试数据 ---------------------------------------------------------
			
			rsplen =0;
			if(ret > 0)
				rsplen = ret;
			if(sw[0]==0x62&&sw[1]==(byte)0x83)
				ret = -5;
			
			if(ret == -5&&readlog==1)
			{//针对部分选择
				ret = Tlv_Fci.CheckFCIValid(rsp,rsplen);
				if( ret!=0 ) 
				{
					DeleteAppFromList();
					continue;	
				}
				ret = Tlv_Fci.CheckTLV(rsp,rsplen);
				if(ret != 0) {
					DeleteAppFromList();
					continue;	
				}
				Tlv_Fci.AnalyseTLV(rsp,rsplen,1);

				return 0;
			}
			if( ret < 0 )
			{
				DeleteAppFromList();
				continue;
			}		
			
			ret = Tlv_Fci.CheckFCIValid(rsp,rsplen);				
			if( ret!=0 ) 
			{
				DeleteAppFromList();
				continue;	
			}
			
			ret = Tlv_Fci.CheckTLV(rsp,rsplen);				
			if( ret!=0 ) 
			{
				DeleteAppFromList();
				continue;	
			}
			// Unlike PiccSelectApp, the first valid FCI ends the loop; the amount limits below are
			// applied but GPO is never sent.
			break;
		}
		Tlv_Fci.AnalyseTLV(rsp,rsplen,1);		//分析标签

		AppLabel = Tlv_Fci.SearchTLV(0, (short) 0x50, rsp, rsplen);		//搜索标签

		PreferName = Tlv_Fci.SearchTLV(0, (short) 0x9F12, rsp, rsplen);	//搜索标签
		
		if(AppLabel != null){
			LabelLen = AppLabel.length;
			if(AppLabel.length>16)
			{
				LabelLen=0;
			}

			AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[LabelLen] = 0x0;

			AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabelLen = LabelLen;

			System.arraycopy(AppLabel, 0, AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel, 0, LabelLen);
		}
		if(PreferName != null)
		{
			PreferNameLen = PreferName.length;
			if(PreferNameLen>16)
			{
				PreferNameLen=0;
			}

			AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName[PreferNameLen] = 0x00;

			System.arraycopy(PreferName, 0, AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName, 0, PreferNameLen);

			AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppNameLen = PreferNameLen;
		}
		if( Elements.k_EmvData[Elements.ADF_NAME].DataLen == 0 )
		{
			ret = -70001;
			return ret;
		}
		
		if( readlog == 1 )
		{
			return 0;
		}

		ret = PosDev.sys.SysGetCurrentDev();
		if(ret==80||ret==81)
			return ret;
		
			if( AppList.k_AppList[AppList.k_SelAppNo].IfContactlessTransMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].ContactlessTransMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 ) 
				{
					 Log.e(null,"need the other transchanel");
					ret =  -70001;
					return ret;
				}
			}
			
			if( AppList.k_AppList[AppList.k_SelAppNo].IfTermDoCvmMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].TermDoCvmMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 )
				{			
					 Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x40;
					 Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] |= (1<<2) ;	
				}
			}
			if( AppList.k_AppList[AppList.k_SelAppNo].IfContactlessOfflineTransMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].ContactlessOfflineTransMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 )
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
			else
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].TermLeastTransLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 ) 
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
		
		return 0;//不进行GPO操作
	}
	
	/**
	 * 设置不判锁应用标记后选择应用
	 * @param sel				应用序号
	 * @param ReadLogFlag		日志标记
	 * @param ucFlg			不判锁应用标记
	 */
	int IccSelectAppByUserForLog(int sel, int ReadLogFlag, int ucFlg){

		TermPara.emvSetNoBlockAppFlg(ucFlg);

		return IccSelectAppByUser(sel, ReadLogFlag);
	}
	
	/**
	 * 按序号选择应用
	 * @param sel				应用序号
	 * @param ReadLogFlag		日志标记
	 */
	int IccSelectAppByUser(int sel, int ReadLogFlag)
	{
		byte[] buff = new byte[256], tmp, tdata = new byte[1024], ptr;
		byte[] sw = new byte[2];
		byte[] AppLabel,PreferName;
		// TransNo is used as the sequence counter; a log read always uses 1.
		int len = 0, ret = 0, i = 0, TransNo = TermPara.TermInfo.TransSeqCount, tmpInt;
		int TagLen = 0;
		String s ;
		
		if( ReadLogFlag == 1 ){
			TransNo = 1;
		}
		
		// now get now TsSeqCnt
		s = Integer.toString(TransNo);
		ret = s.length();
		// Left-pads to 8 digits, then packs two digits per byte into 4 bytes. Example: 123 becomes
		// "00000123", then 00 00 01 23. More than 8 digits would make the loop count below zero
		// and never stop.
		ret = 8-ret;
		while(ret != 0) {
			s = "0" + s;
			ret--;
		}
		ptr = s.getBytes();
		MyHelper.vTwoOne(ptr,(short) 8,Elements.k_EmvData[Elements.TSEQ_CNT].Data);
		Elements.k_EmvData[Elements.TSEQ_CNT].DataLen = 4;
		// PDOL is cleared so nothing from a previously selected application is carried over.
		Elements.k_EmvData[Elements.PDOL].DataLen = 0;
		AppList.k_SelAppNo = sel; 
		/*	发送命令，选择应用		*/
		ret=PosIcc.IccSelectApp(1, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen, buff, sw);
		len = ret;
        
		if(sw[0]==0x62&&sw[1]==(byte)0x83)
		{
			// 62 83 is accepted only when reading the log and the no-block flag is 0; otherwise
			// the application is treated as failed.
			if(ReadLogFlag !=0&&TermPara.emvGetNoBlockAppFlg()==0)//读交易日志时接受该应用
				ret = 0;
			else
				ret = -5; 

		}
		
		// On any failure this method deletes the application and returns; it does not try another
		// one.
		if(  ret < 0 )
		{				
			// now delete the app 
			DeleteAppFromList();
			return ret;
		}		
		/*	检查TLV的结构性		*/
		ret = Tlv_Fci.CheckTLV(buff,len);				
		if(  ret!=0 ) 
		{
			DeleteAppFromList();
			return ret;
		}		
		/*	检查FCI的结构性		*/
		ret = Tlv_Fci.CheckFCIValid(buff,len);				
		if(  ret!=0 ) 
		{
			DeleteAppFromList();
			return ret;
		}
		
		if(len > 1 && len <= buff.length && buff[i] == 0x6F) {// now is 6f 			
			i++;
			// For a long-form length, this skips the extra length bytes counted in buff[1] before
			// moving to tag 84.
			if( (buff[i]&0x80) != 0 ){
				i += (buff[1]&0x7F);
			}
			i++;			
			// now is 84
			if(i + 1 < len && buff[i] == (byte)0x84) {
				i++;
				// Converts the signed byte to 0..255 before it is used as the length of the DF
				// name.
				tmpInt = buff[i];
				if(tmpInt<0){
					tmpInt +=256;
				}
				i += tmpInt;
				// now is a5	
				i++;            
				if(i < len && buff[i] == (byte)0xA5) {
					System.arraycopy(buff, i, tdata, 0, len-i);
					tmp = Tlv_Fci.SearchTLV(0, (short) 0xA5, tdata, len-i);
					TagLen = (tmp == null) ? 0 : tmp.length;
					// The A5 template must reach exactly to the end of the response; its 2 bytes
					// of tag and length plus its value have to equal len - i, or the FCI is
					// rejected with -9.
					if( TagLen + 2  != (len - i) ) {
						// now delete the app 
						DeleteAppFromList();
						ret = -9;
						return ret;
					}	// a5 + len = 2	
				}
			}
		}
		Tlv_Fci.AnalyseTLV(buff,len,0);
        
		/*	该应用下没有ICC卡的AID		*/
		if( Elements.k_EmvData[Elements.ADF_NAME].DataLen == 0 )
		{
			ret = -9;
			return ret;
		}
        
		// now fill data		
		// AID
		Elements.k_EmvData[Elements.IC_AID].DataLen = AppList.k_AppList[AppList.k_SelAppNo].AidLen;
		MyHelper.memcpy(Elements.k_EmvData[Elements.IC_AID].Data, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen);
		AppList.SaveTAID(Elements.k_EmvData[Elements.IC_AID].Data, Elements.k_EmvData[Elements.IC_AID].DataLen);		
		
		AppLabel = Tlv_Fci.SearchTLV(0, (short) 0x50, buff, len);          //搜索标签
        
		PreferName = Tlv_Fci.SearchTLV(0, (short) 0x9F12, buff, len);	    //搜索标签
		
		if(AppLabel != null)
		{
			ret = AppLabel.length;
			if(AppLabel.length>16)
			{
				ret=0;
			}
			AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[ret]=0x00;
			AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabelLen = ret;
			System.arraycopy(AppLabel, 0, AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel, 0, ret);
		}
		if(PreferName != null)
		{
			ret = PreferName.length;
			if(PreferName.length>16)
				ret=0;
			AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName[ret]=0x00;
			System.arraycopy(PreferName, 0, AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName, 0, ret);
			AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppNameLen = ret;
		}
        
		// The first byte is 0 when the label was empty or too long, so APP_LABEL is set only when
		// a real label is there; 16 bytes are copied and the length comes from the terminator.
		if(AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[0] != 0x00) {
			Elements.k_EmvData[Elements.APP_LABEL].DataLen = MyHelper.getStringLen(AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel,
					AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel.length);
			MyHelper.memcpy(Elements.k_EmvData[Elements.APP_LABEL].Data, AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel, 16);
		}
        
		if(AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName[0] != 0x00) {
			Elements.k_EmvData[Elements.APRE_NAME].DataLen = MyHelper.getStringLen(AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName,
					AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName.length);
			MyHelper.memcpy(Elements.k_EmvData[Elements.APRE_NAME].Data, AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName, 16);
		}		
		// APP VERSION_NUMBER
		Elements.k_EmvData[Elements.TAPP_VER].DataLen = 2;
		MyHelper.memcpy(Elements.k_EmvData[Elements.TAPP_VER].Data, AppList.k_AppList[AppList.k_SelAppNo].Version, 2);		
		// ADQ-ID
		Elements.k_EmvData[Elements.ACQUIR_ID].DataLen = 6;
		Elements.k_EmvData[Elements.TFL_LIMIT].DataLen = 4;
		MyHelper.LongToStr(AppList.k_AppList[AppList.k_SelAppNo].FloorLimit, Elements.k_EmvData[Elements.TFL_LIMIT].Data);        
		MyHelper.memcpy(Elements.k_EmvData[Elements.ACQUIR_ID].Data, AppList.k_AppList[AppList.k_SelAppNo].AcquierId, 6);        
		// risk manage data
		if(AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0] != 0) {
			Elements.k_EmvData[Elements.TRISK_DATA].DataLen = AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0];
			MyHelper.memcpy(Elements.k_EmvData[Elements.TRISK_DATA].Data, 0, AppList.k_AppList[AppList.k_SelAppNo].RiskManData, 1, AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0]);		
		}
        
		return 0;
	} 
}
