package com.bw.emvcore;

import android.os.Environment;
import android.util.Log;

import com.bw.dev.PosDev;
import com.bw.dev.PosIcc;
import com.bw.dev.PosMag;
import com.bw.dev.PosPicc;
import com.bw.help.appfun.SRsa;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * Facade over static EMV modules (Elements, TermPara, AppList, CapkPara); almost all state it
 * touches is static and shared, so instances do not isolate transactions.
 */
public class EmvCore {
	/**
	 * Channel selector shared by every instance: 1 routes app list creation and selection to the
	 * contact (Icc) path, any other value to the contactless (Picc) path.
	 */
	static int transMode = 1;	
	private int g_CertVerifyResult = 0;
	private int g_PlainVerifyResult = 0;
	private int g_OnlinePinResult = 0;
	private int g_EncryPinResult = 0;
	private int g_FingerVerifyResult = 0;
	private int g_iTotalVerifyStep = 0;
	private int g_iHolderVerifyPinStep = 8;
	private int g_iTotalVerifyStepBack = 0;	
	
	public String EmvGetCheckSum()
	{
		byte[] buff = new byte[50];
		MyHelper.memset(buff, (byte) 'Y', (40));
		Msg.SendOptions(buff);			
		byte[] data = new byte[8];
		byte[] reslt = new byte[8];
		SRsa rsa = new SRsa();
		byte[] key= {0, 0, 0, 0, 0, 0, 0, 0 }; // placeholder DES key
		int i;
		// Encrypts the 40 bytes in five 8-byte blocks in place, so bytes 40..49 of buff stay
		// untouched.
		for(i=0;i<5;i++)
		{
			System.arraycopy(buff, 0+i*8, data, 0, 8);
			rsa.Des(data,reslt,key,1);
			System.arraycopy(reslt, 0, buff, i*8, 8);
		}	
		
		// Hash output overwrites the start of buff; the next steps take bytes 4..11 as data and
		// 12..19 as the new key, so the digest must be at least 20 bytes.
		rsa.Hash(buff, 40, buff);
		
		System.arraycopy(buff, 4, data, 0, 8);
		System.arraycopy(buff, 12, key, 0, 8);
		
		rsa.Des(data,reslt,key,1);
		// Folds both halves of the final DES block into the first 4 bytes; only those bytes differ
		// from the plain digest.
		for(i=0;i<4;i++)
		{
			buff[i] ^= reslt[0+i];
			buff[i] ^= reslt[4+i];
		}
		// Returns 16 hex digits, that is the first 8 bytes of buff.
		String s = BCDHelper.bcdToString(buff, 0, 16);
		return s;		
	}

	private static SRsa rsa = new SRsa();

	public void EmvEnvRelease()
	{
		PosDev.DevRelease();
	}

	
	public void EmvEnvInit()
	{
		// Order matters: devices first, then terminal parameters and TLV store, before key,
		// revocation and application lists that read them.
		PosDev.DevInit();
		TermPara.InitTermPara();
		TermPara.EMVGetTermInfo();
		Tlv_Fci.InitTLVData();
		Ec.TermEcInit();
		CapkPara.CapKeyInitial();	
		
		CapkPara.InitCAPKList();
		CapkPara.InitSmCapkList();
		
		CapkPara.vInitRevocList();
		CapkPara.vInitAppRevocList();
		TermPara.InitTermAppList();
		TransLog.InitTransLog(0);
	}
	public int EmvDevDetect(int devType)
	{
		return PosDev.DevDetect(devType);
	}
	
	public byte[] EmvReadMagData(int TrackNum)
	{
		switch(TrackNum)
		{
		case 0: return PosMag.GetPanData();
		case 1: return PosMag.GetMag1Data();
		case 2: return PosMag.GetMag2Data();
		case 3: return PosMag.GetMag3Data();		
		}
		return null;
	}
	/**
	 * Restores saved card data into the shared element table after AnalyseTLV succeeds; a non-zero
	 * AnalyseTLV result is returned and nothing from fMap is applied. Keys absent from fMap leave
	 * their elements unchanged.
	 */
	public int loadRecordToTlv(byte FileData[],int DataLen,HashMap<String, String> fMap)
	{
		String val;
		int ret;
		ret = Tlv_Fci.AnalyseTLV(FileData, DataLen, 0);
		if(ret != 0)
		  return ret;

		val = fMap.get("0x82");
		if(val!=null){
			// Fixed-length fields copy exactly 2, 1, 4 and 2 bytes, so their hex strings must hold
			// at least that many bytes or arraycopy throws.
			Elements.k_EmvData[Elements.AIP].DataLen = 2;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.AIP].Data, 0, 2);
			
		}
		val = fMap.get("5F34");
		if(val!=null){	
			Elements.k_EmvData[Elements.PAN_SEQ].DataLen  = 1;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.PAN_SEQ].Data, 0, 1);
		}
		val = fMap.get("9F37");
		if(val!=null){
			Elements.k_EmvData[Elements.UNPRE_NUM].DataLen = 4;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.UNPRE_NUM].Data, 0, 4);						
		}
		val = fMap.get("9F36");
		if(val!=null){
			Elements.k_EmvData[Elements.ATC].DataLen = 2;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.ATC].Data, 0, 2);			
		}
		val = fMap.get("0x4F");
		if(val!=null){
			// Variable-length fields take their length from the hex string: "A000000333010101"
			// gives 8 bytes.
			Elements.k_EmvData[Elements.IC_AID].DataLen = val.length()/2;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.IC_AID].Data, 0, val.length()/2);				
		}
		val = fMap.get("9F4B");
		if(val!=null){
			Elements.k_EmvData[Elements.SD_APPDATA].DataLen = val.length()/2;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.SD_APPDATA].Data, 0, val.length()/2);
		}
		val = fMap.get("9F5D");
		if(val!=null){
			Elements.k_EmvData[Elements.AVAILOFF_SPAMT].DataLen = val.length()/2;
			System.arraycopy(BCDHelper.StrToBCD(val), 0, Elements.k_EmvData[Elements.AVAILOFF_SPAMT].Data, 0, val.length()/2);
		}	
		val = fMap.get("panSFI");
		if(val!=null){
			// Integer.parseInt throws NumberFormatException on non-decimal values; nothing here
			// catches it.
			UtilFunc.panRecordSFI = Integer.parseInt(val);
		}
		val = fMap.get("panIndex");
		if(val!=null){
			UtilFunc.panRecordIndex = Integer.parseInt(val);
		}		
		val = fMap.get("lastSFI");
		if(val!=null){
			UtilFunc.lastRecordSFI = Integer.parseInt(val);
		}
		val = fMap.get("lastIndex");
		if(val!=null){
			UtilFunc.lastRecordIndex = Integer.parseInt(val);
		}	
		val = fMap.get("JoinAuthData");
		if(val!=null){
			UtilFunc.bJoinAuthData = Integer.parseInt(val);
		}
		val = fMap.get("AuthData");
		
		if(val!=null){
			System.arraycopy(BCDHelper.StrToBCD(val), 0, TermPara.k_IcAuthData, 0, val.length()/2);
			TermPara.k_IcAuthDataLen = val.length()/2;
		}
		return 0;
	}
	
	/**
	 * Maps the contactless outcome to a code from the AIP and AC lengths and bits 0x20 and 0x40 of
	 * TTQ byte 1; -70001 asks for another interface, -70008 and -70009 are the other two outcomes.
	 */
	public int EmvPiccTermProc()
	{
		if(Elements.k_EmvData[Elements.AIP].DataLen == 0)
			return -70001;
		if(Elements.k_EmvData[Elements.AC].DataLen == 0)
		{
			if((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0)
			{
				return -70009;
			}
			return -70001;

		}
		// Only 0x20 set in TTQ gives -70008, only 0x40 set gives -70009; both or neither fall
		// through to the AIP check.
		if(((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) != 0)&&((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)==0))
		{

			Log.e(null, "doQpboc.1");

			return -70008;
		}
		if(((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) ==0) &&((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)!=0))
		{
			return -70009;
		}
		if(((Elements.k_EmvData[Elements.AIP].Data[1] & 0x80) == 0))
		{
			if((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) !=0)
			{
					
				if(Elements.k_EmvData[Elements.AC].DataLen!= 0)
				{
					Log.e(null, "doQpboc.2");
					return -70008;		
				}
				if((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0)
				{
					return -70009;
				}
				return -70001;
			}
			else
			{
				return -70009;
			}
		}
		return -70009;
	}
		
	public void EmvDevRelease()
	{
    	PosPicc.PiccClose();
    	PosIcc.IccEject();
    	PosMag.MagClose();
	}
	
	/**
	 * Returns 0 and clears the buffer for an empty file. The file is closed only on that path.
	 */
	long ReadExceptionFile()
	{			
		FileService fd = new FileService();
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile", "rw");
		if(fd.size() == 0)
		{
			TermPara.pExceptionFileBuf = null;
			fd.close();
			return 0;
		}
		else
		{
			long size = fd.size();
			TermPara.pExceptionFileBuf = fd.read((int)size);			
			return size;
		}
	}

	/**
	 * When bit 0x20 of TerminalTransAttr[0] is clear, returns 0 right after the reloads and sets
	 * no amount or TTQ bits.
	 */
	public int EmvPreProc(String lTransCash)//交易初始化入口函数 
	{	
	    ReadExceptionFile();
	    Tlv_Fci.InitTLVData();
	    TermPara.InitTermAppList();
		BigInteger iAmt;
			Log.e(null, "2---QPbocPara.TerminalTransAttr[0] = "+QPbocPara.TerminalTransAttr[0]);
			if((QPbocPara.TerminalTransAttr[0]&0x20) ==0)
				return 0;
			else
			{
				byte ptr[];
				String TransCash;
				int len;
				
				Elements.k_EmvData[Elements.AMOUNT].DataLen = 0;
				TransCash = lTransCash;
				// lTransCash must be a decimal integer string; otherwise BigInteger throws.
				TermPara.AuthAmt = new BigInteger(TransCash, 10);	
				

				iAmt = TermPara.AuthAmt;
				
				// Binary amount right-aligned in 4 bytes; for example 1000 gives hex 3e8, stored
				// as 00 00 03 E8. This assumes StrToBCD pads an odd digit count.
				TransCash = iAmt.toString(16);
				ptr = BCDHelper.StrToBCD(TransCash);
				len = 4 - ptr.length;
				if(len<0)len=0;
				MyHelper.memcpy(Elements.k_EmvData[Elements.AMOUNT].Data, len, ptr, 0, ptr.length);
				Elements.k_EmvData[Elements.AMOUNT].DataLen = 4;			
				
				Elements.k_EmvData[Elements.AMT_NUM].DataLen = 6;	
				TransCash = iAmt.toString(10);
				len = TransCash.length();
				// Pads to 12 digits for 6-byte packed BCD; 1000 becomes "000000001000". An amount
				// longer than 12 digits makes len negative and this loop never ends.
				len=12-len;
				while(len!=0){
					TransCash = '0' + TransCash;
					len--;
				}
				MyHelper.memset(Elements.k_EmvData[Elements.AMT_NUM].Data, (byte) 0,Elements.k_EmvData[Elements.AMT_NUM].DataLen );
				ptr = TransCash.getBytes();
				MyHelper.vTwoOne(ptr, (short) 12, Elements.k_EmvData[Elements.AMT_NUM].Data);				

			QPbocPara term = new QPbocPara();
			term.InitQpbocPara();			
			// An amount of exactly 100 sets the online-required bit 0x80 of TTQ byte 2 when status
			// check is supported.
			if(term.getTermSupportStatusCheck() && 
				iAmt.compareTo(BigInteger.valueOf(100)) == 0)
			{
				Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;	
			}
			if(iAmt.compareTo(BigInteger.valueOf(0)) == 0 && !term.getTermSupportExtQPboc())
			{
				Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;	
			}
			if(iAmt.compareTo(BigInteger.valueOf(0)) == 0 && !term.getTermSupportExtQPboc() &&
					(Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0]&0x08) != 0)
			{
				Log.e(null, "need the other transchanel");
				return -70001;
			}
			if(term.getIfContactlessTransMoneyLimitExist())
			{
				Log.e(null, "ContactlessTransMoneyLimit:" + term.getContactlessTransMoneyLimit());
				// Limits are inclusive: an amount equal to the contactless limit also goes to
				// another interface.
				if(iAmt.compareTo(BigInteger.valueOf(term.getContactlessTransMoneyLimit())) >= 0)
				{
					Log.e(null, "need the other transchanel");		
					return -70001;
				}
			}
			
			if(term.getIfTermDoCvmMoneyLimitExist())
			{
				if(iAmt.compareTo(BigInteger.valueOf(term.getTermDoCvmMoneyLimit())) >= 0)
				{				
					//需要终端持卡人验证
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x40;
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] |= 0x04;
				}
			}
			if(term.getIfContactlessOfflineTransMoneyLimitExist())
			{
				if(iAmt.compareTo(BigInteger.valueOf(term.getContactlessOfflineTransMoneyLimit())) >= 0)
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
			else
			{
				// With no offline limit configured, the terminal floor limit decides whether
				// online is required.
				if(iAmt.compareTo(BigInteger.valueOf(term.getTermLeastTransLimit())) >= 0)
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
		}	
		return 0;	 
	}
	public void EmvSetTransChannel(int channel){
		transMode = channel;
	}
	public int EmvGetTransChannel(){
		return transMode;
	}
	
	public int EmvCreateAppList(int ReadLogFlag){
	  
	  TermPara.ScriptResultLen = 0;//Zero the scripts result length at the AppList Created
	  TransLog.SendLogCmd = 0;
	  TermPara.ScriptResultLen = 0;
	  TermPara.CDADataLen = 0;//Zero the trans CDAdata length when it is first get into app list
	  TermPara.CurCDADataLen = 0;
	  TermPara.CDAFlag = 0;
	  TermPara.readlog = 0;
	  AppList.k_AppNum = 0;
	  AppList.k_SelAppNo = 0;
	  AppList.PreferNameFlag = 0;//Clear
	  // Counter is bumped on every list creation before selection reads it into the sequence
	  // counter.
	  TermPara.TermInfo.TransSeqCount = TermPara.TermInfo.TransSeqCount + 1;
	  TermPara.g_IsReadAppData = 1;
		int ret = 0;
		if(transMode == 1)
		{
			ret = IccCreateAppList(ReadLogFlag);
		}
		else
		{
			ret = PiccCreateAppList();
			// On the contactless path, a result of zero or less means no usable application and
			// becomes -70001; a positive result becomes 0.
			if(ret <= 0)
			{
				Log.e(null, "ERR_NEED_OTHERCHANL");
				return -70001;
			}
			else
			{
				ret=0;
			}
		}
		return ret;
	}
	public int EmvSelectApp(int sel,int ReadLogFlag){
		String s;
		byte ptr[];
		int  ret = 0;
		int TransNo = TermPara.TermInfo.TransSeqCount;
		if(ReadLogFlag==1)
			TransNo=1;
		s = Integer.toString(TransNo);
		ret = s.length();
		// Pads to 8 digits and packs them into 4 BCD bytes; 123 gives 00 00 01 23. Counters over 8
		// digits make ret negative and the loop never ends.
		ret = 8-ret;
		while(ret!=0){
			s = '0' + s;
			ret--;
		}
		ptr = s.getBytes();
		MyHelper.vTwoOne(ptr, (short) 8, Elements.k_EmvData[Elements.TSEQ_CNT].Data);
		Elements.k_EmvData[Elements.TSEQ_CNT].DataLen = 4;					
		if(transMode  == 1)
		{
			ret = IccSelectAppByUser(sel,ReadLogFlag);
		}
		else
		{
			ret =  PiccSelectApp(ReadLogFlag);
		}
		return ret;
	}
	public int EmvSelectAppForLog(int sel,int ReadLogFlag,int ucFlg){
		int ret = 0;
		if(transMode  == 1)
		{
			ret = IccSelectAppByUserForLog(sel,ReadLogFlag,ucFlg);
		}
		else
		{
			ret =  PiccSelectApp(ReadLogFlag);
		}
		return ret;
	}
	public int EmvGetAppListNum(){
		return AppList.k_AppNum;
	}
	/**
	 * Name preference order: application name, preferred name, label, then the AID as hex. A name
	 * counts as present only if its first byte is non-zero.
	 */
	public String EmvGetAppName(int no)throws UnsupportedEncodingException {
		if (no >= AppList.k_AppNum)
			return null;
		int len;
		String theappname;
		if (AppList.k_AppList[no].AppName[0] != 0)
		{
			len = MyHelper.getStringLen(AppList.k_AppList[no].AppName, AppList.k_AppList[no].AppName.length);
			theappname = new String(AppList.k_AppList[no].AppName, 0, len,"ISO-8859-1");
			return theappname;
		}
		if (AppList.k_AppLabelList[no].PreferAppName[0] != 0)
		{
			len = MyHelper.getStringLen(AppList.k_AppLabelList[no].PreferAppName, AppList.k_AppLabelList[no].PreferAppName.length);
			theappname = new String(AppList.k_AppLabelList[no].PreferAppName, 0, len,"ISO-8859-1");
			return theappname;
		}
		if (AppList.k_AppLabelList[no].AppLabel[0] != 0)
		{
			len = MyHelper.getStringLen(AppList.k_AppLabelList[no].AppLabel, AppList.k_AppLabelList[no].AppLabel.length);
			theappname = new String(AppList.k_AppLabelList[no].AppLabel, 0, len,"ISO-8859-1");
			return theappname;
		}
		if (AppList.k_AppList[no].AidLen > 0)
		{
			String s = BCDHelper.bcdToString(AppList.k_AppList[no].AID, 0, 2 * AppList.k_AppList[no].AidLen);
			return s;
		}
		return null;
	}

}
