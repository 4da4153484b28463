package com.bw.emvcore;

import android.os.Environment;

import com.bw.dev.PosDev;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

public class EmvCore {

	static int transMode = 1;
	public int EmvInputAmt(String sauthamt, String sbackamt)
    {
    	byte[] buff=new byte[20];	
        BigInteger authamt;
        BigInteger backamt;
        int ret;
        byte[] ptr = null;
        int pos;
        
        String st;
        authamt = new BigInteger(sauthamt,10);
        if(sbackamt == null || sbackamt.length() == 0)
        	sbackamt = "0";
        
     	backamt = new BigInteger(sbackamt,10);
                  
        TermPara.AuthAmt = BigInteger.valueOf(0);
        TermPara.CashBackAmt = BigInteger.valueOf(0);
        // bit 8 of the transaction type marks a cash-back transaction
        if((TermPara.TermInfo.bTransType & 8) != 0)
        {
        	// The cash-back flag is passed so cEMVInputAmount also fills CashBackAmt; the other
        	// branch leaves it at the zero set just above.
        	ret = cEMVInputAmount(authamt,true,backamt);
        	// The authorised amount includes the cash-back part, e.g. 1000 purchase plus 200
        	// cash-back gives AuthAmt 1200.
        	TermPara.AuthAmt  = TermPara.AuthAmt.add(TermPara.CashBackAmt);
        }
        else
        	ret = cEMVInputAmount(authamt,false,BigInteger.valueOf(0));
        
        if(ret != 0)
        	return ret;
        
        Elements.k_EmvData[Elements.AMOUNT].DataLen = 4;
        MyHelper.memset(Elements.k_EmvData[Elements.AMOUNT].Data,(byte)0, Elements.k_EmvData[Elements.AMOUNT].DataLen);
        // The binary amount field holds the value in base 16, so it is converted to hex digits
        // before packing, e.g. 1200 becomes "4b0".
        st = TermPara.AuthAmt.toString(16);
        ptr = BCDHelper.StrToBCD(st);
        MyHelper.memset(Elements.k_EmvData[Elements.AMOUNT].Data,(byte)0, Elements.k_EmvData[Elements.AMOUNT].Data.length);
        // The packed bytes are right-aligned in the 4-byte field, with leading bytes left zero; a
        // result longer than 4 bytes clamps the offset to 0.
        pos = 4 - ptr.length;
        pos = pos < 0? 0:pos;
        
        MyHelper.memcpy(Elements.k_EmvData[Elements.AMOUNT].Data,pos,ptr,0,ptr.length);
        
        
        // The numeric amount is 12 decimal digits packed two per byte into 6 bytes, e.g. 1200
        // becomes "000000001200" and then 00 00 00 00 12 00.
        Elements.k_EmvData[Elements.AMT_NUM].DataLen = 6;
        String sTemp = TermPara.AuthAmt.toString(10);
        int leftt = 12 - sTemp.length();
        while(leftt-- != 0)
        	sTemp = "0"+sTemp;
        MyHelper.memset(Elements.k_EmvData[Elements.AMT_NUM].Data,(byte)0,Elements.k_EmvData[Elements.AMT_NUM].DataLen);
        ptr = sTemp.getBytes();
        MyHelper.vTwoOne(ptr,(short)12,Elements.k_EmvData[Elements.AMT_NUM].Data);
        
        // The other-amount fields are written only for cash-back transactions and are otherwise
        // left as they were.
        if((TermPara.TermInfo.bTransType & 8) != 0)
        {
        	Elements.k_EmvData[Elements.AMT_OTH].DataLen = 4;
	        ptr = BCDHelper.StrToBCD(TermPara.CashBackAmt.toString(16));
	        pos = 4 - ptr.length;
	        pos = pos < 0? 0:pos;
	        MyHelper.memcpy(Elements.k_EmvData[Elements.AMT_OTH].Data,pos, ptr,0,ptr.length);

	        Elements.k_EmvData[Elements.AMT_OTH_NUM].DataLen = 6;
	        sTemp = TermPara.CashBackAmt.toString();
	        leftt = 12 - sTemp.length();
	        
	        while(leftt-- != 0)
	        	sTemp = "0"+sTemp;
	        
	        MyHelper.vTwoOne(sTemp.getBytes(),(short)12,Elements.k_EmvData[Elements.AMT_OTH_NUM].Data);
	    
        }
        // A reference currency amount is produced only when a reference currency code is set,
        // meaning either byte is nonzero.
        if(TermPara.k_TermParam.ReferCurrCode[0]!=0 || TermPara.k_TermParam.ReferCurrCode[1]!=0)
        {
        	
        	Elements.k_EmvData[Elements.AMT_REF].DataLen = 4;
        	// ReferCurrCon is applied as a factor scaled by 1000, e.g. AuthAmt 1000 with
        	// ReferCurrCon 1500 gives 1500; any remainder of the division is dropped.
        	BigInteger bitt = BigInteger.valueOf(TermPara.k_TermParam.ReferCurrCon);
        	BigInteger amttemp = TermPara.AuthAmt;
        	amttemp = amttemp.multiply(bitt);
        	amttemp = amttemp.divide(BigInteger.valueOf(1000));
        	ptr = amttemp.toByteArray();
        	pos = 4 - ptr.length;
        	pos = pos < 0? 0:pos;
        	MyHelper.memcpy(Elements.k_EmvData[Elements.AMT_REF].Data,pos, ptr,0,ptr.length);
        
        }
        
        
        return 0;
    }
	
	/**
	 * Transaction types 16 and 128 force every amount to zero whatever was entered. Otherwise
	 * AmtAuthBin ends up as the authorised amount plus any cash-back amount. This method always
	 * returns 0.
	 */
	int cEMVInputAmount(BigInteger authamt1,boolean iscashback,BigInteger backamt1)
	{
		if((TermPara.TermInfo.bTransType == 16 )||(TermPara.TermInfo.bTransType == 128))
	    {
	        TermPara.AmtOtherBin = BigInteger.valueOf(0);
	        TermPara.AmtAuthBin = BigInteger.valueOf(0);
	        TermPara.AuthAmt = BigInteger.valueOf(0);
	        
	        if(iscashback)
	        	TermPara.CashBackAmt = TermPara.AmtAuthBin;
	        TermPara.AmtAuthBin = TermPara.AmtAuthBin.add(TermPara.AmtOtherBin);
	
	        return 0;
	    }
	    else
	    {
	    	TermPara.AmtAuthBin = authamt1;
	    	TermPara.AuthAmt = authamt1;
	    	if(iscashback)
	    	{   	
	    		TermPara.AmtOtherBin = backamt1;
	    		TermPara.CashBackAmt = TermPara.AmtOtherBin;
	    		TermPara.AmtAuthBin = TermPara.AmtAuthBin.add(TermPara.AmtOtherBin);
	    	}
	    	return 0;
	    }  
	}
	
	/**
	 * Copies the caller's settings into the shared terminal info and persists them. AmtNet and
	 * AmtTrans are both taken from the caller's AmtAuthBin.
	 */
	public void EmvSetTermInfo(TermPara.TERM_INFO terminfo)
	{
		TermPara.TermInfo.AmtAuthBin = terminfo.AmtAuthBin;
		TermPara.TermInfo.AmtNet = terminfo.AmtAuthBin;
		TermPara.TermInfo.AmtTrans = terminfo.AmtAuthBin;
		
		MyHelper.memcpy(TermPara.TermInfo.AuthorCode, terminfo.AuthorCode,6);
		MyHelper.memcpy(TermPara.TermInfo.AuthRespCode, terminfo.AuthRespCode,2);
		TermPara.TermInfo.bActionRequired = terminfo.bActionRequired;
		TermPara.TermInfo.bAppSelFlag = terminfo.bAppSelFlag;
		TermPara.TermInfo.BatchTransNum = terminfo.BatchTransNum;
		TermPara.TermInfo.bBatchCapture = terminfo.bBatchCapture;
		TermPara.TermInfo.bBypassPIN = terminfo.bBypassPIN;
		TermPara.TermInfo.bCardRefer = terminfo.bCardRefer;
		TermPara.TermInfo.bDefaultDDOL = terminfo.bDefaultDDOL;
		TermPara.TermInfo.bDefaultTDOL = terminfo.bDefaultTDOL;
		TermPara.TermInfo.bEnterAmtSamePAD = terminfo.bEnterAmtSamePAD;
		TermPara.TermInfo.bEquippedPINPAD = terminfo.bEquippedPINPAD;
		TermPara.TermInfo.bExceptionFile = terminfo.bExceptionFile;
		TermPara.TermInfo.bForcedOnline = terminfo.bForcedOnline;
		TermPara.TermInfo.bGetDataPIN = terminfo.bGetDataPIN;
		TermPara.TermInfo.bHolderConfirm = terminfo.bHolderConfirm;
		TermPara.TermInfo.bIssuerRefer = terminfo.bIssuerRefer;
		TermPara.TermInfo.bLanguage = terminfo.bLanguage;
		TermPara.TermInfo.bShowRandNum = terminfo.bShowRandNum;
		TermPara.TermInfo.bSurportAdvices =terminfo.bSurportAdvices;
		TermPara.TermInfo.bSurportPSESel = terminfo.bSurportPSESel;
		TermPara.TermInfo.bSurportTAC = terminfo.bSurportTAC;
		TermPara.TermInfo.bTransType = terminfo.bTransType;
		TermPara.TermInfo.MagFailtoIC = terminfo.MagFailtoIC;
		TermPara.TermInfo.POSEntryMode = terminfo.POSEntryMode;
		TermPara.TermInfo.TransSeqCount = terminfo.TransSeqCount;
		TermPara.TermInfo.bLimitCheckAmtAll = terminfo.bLimitCheckAmtAll;
		TermPara.TermInfo.bTermEcSpt = terminfo.bTermEcSpt;
		
		TermPara.SaveTermInfo();
	}
	
	/**
	 * Returns the shared object itself, so changes made through it alter live state but are not
	 * saved until EmvSetTermInfo runs.
	 */
	public TermPara.TERM_INFO EmvGetTermInfo()
	{
		return TermPara.TermInfo;
	}
	
	/**
	 * The TAC setters and getters act only on the first application found among the 32 slots. They
	 * fail with -1 or null when no application exists or TAC support is off. At most 5 bytes of
	 * the packed value are copied, and byte 5 is cleared.
	 */
	public int EmvSetTacDenial(String tac)
	{
		AppList.EMV_APPLIST tmpApp = null;
		
		for (int i=0; i<32; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	

		if (tmpApp == null) return -1;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return -1;
		
		tmpApp.TACDenial[5] = 0;
		byte[] tacdenial=BCDHelper.StrToBCD(tac);
		int len = tacdenial.length;
		
		MyHelper.memcpy(tmpApp.TACDenial, tacdenial,len>5? 5:len);
		AppList.SaveAppInfo(tmpApp);
		return 0;
	}
	
	/**
	 * The array returned is the application's own array, so writing to it changes the stored TAC
	 * without saving it.
	 */
	public byte[] EmvGetTacDenial()
	{
		AppList.EMV_APPLIST tmpApp = null;
		
		for (int i=0; i<32; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	

		if (tmpApp == null) return null;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return null;

		
		return tmpApp.TACDenial;
	}
	
	public int EmvSetTacOnline(String tac)
	{
		AppList.EMV_APPLIST tmpApp = null;
		for (int i=0; i<32; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	
		if (tmpApp == null) return -1;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return -1;
		
		tmpApp.TACOnline[5] = 0;
		byte[]  TACOnline = BCDHelper.StrToBCD(tac);
		int len = TACOnline.length;
		
		MyHelper.memcpy(tmpApp.TACOnline, TACOnline,len>5? 5:len);
		AppList.SaveAppInfo(tmpApp);
		return 0;
	}
	
	public byte[] EmvGetTacOnline()
	{
		AppList.EMV_APPLIST tmpApp = null;
		
		for (int i=0; i<32; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	
		if (tmpApp == null) return null;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return null;
		
		return tmpApp.TACOnline;
	}
	
	public int EmvSetTacDefault(String tac)
	{
		AppList.EMV_APPLIST tmpApp = null;
		for (int i=0; i<32; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	
		if (tmpApp == null) return -1;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return -1;
		
		tmpApp.TACDefault[5] = 0;
		byte[] TACDefault = BCDHelper.StrToBCD(tac);
		int len = TACDefault.length;
		
		MyHelper.memcpy(tmpApp.TACDefault, TACDefault,len>5? 5:len);
		AppList.SaveAppInfo(tmpApp);
		return 0;
	}
	
	public byte[] EmvGetTacDefault()
	{
		AppList.EMV_APPLIST tmpApp = null;
		
		for (int i=0; i<32; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	
		if (tmpApp == null) return null;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return null;
		
		return tmpApp.TACDefault;
	}
	
	/**
	 * Accepts at most 8 characters; the field is zeroed first so a shorter ID leaves no old bytes
	 * behind.
	 */
	public int EmvSetTerminalID(String TID)
	{
		if (TID.length() > 8) return -1;
		
		MyHelper.memset(TermPara.k_TermParam.TermId, (byte)0, 8);
		byte[] ptr = TID.getBytes();
		MyHelper.memcpy(TermPara.k_TermParam.TermId, ptr, ptr.length);
   
        TermPara.EMVSetParameter(TermPara.k_TermParam);
        return 0;
	}
	
	public String EmvGetTerminalID()
	{
		int len = MyHelper.getStringLen(TermPara.k_TermParam.TermId,TermPara.k_TermParam.TermId.length);
		String s = null;
		try {
			// ISO-8859-1 maps each byte to one character, so stored bytes read back unchanged.
			s = new String(TermPara.k_TermParam.TermId,0,len,"iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Accepts at most 15 characters; the whole field is zeroed before the copy.
	 */
	public int EmvSetMerchantID(String MID)
	{
		if (MID.length() > 15) return -1;
		
		MyHelper.memset(TermPara.k_TermParam.MerchId, (byte)0, TermPara.k_TermParam.MerchId.length);
		byte[] ptr = MID.getBytes();
		MyHelper.memcpy(TermPara.k_TermParam.MerchId, ptr, ptr.length);
		
		TermPara.EMVSetParameter(TermPara.k_TermParam);
		return 0;
	}
	
	public String EmvGetMerchantID()
	{
		int len = MyHelper.getStringLen(TermPara.k_TermParam.MerchId,TermPara.k_TermParam.MerchId.length);
		String s = null;
		try {
			s = new String(TermPara.k_TermParam.MerchId,0,len,"iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	public void EmvDelCapkRevoc(byte ucIndex,byte[] pucRID)
	{
		CapkPara.AppDelRevocList(ucIndex,pucRID);
	}
	
	public void EmvAddCapkRevoc(CapkPara.EMV_REVOCLIST pRevocList)
	{
		CapkPara.AppAddRevocList(pRevocList);
	}
	
	public void EmvAddExceptionFile(byte[] Buf)
	{
		TermPara.UpDateExceptionFile(Buf,0);
	}
	
	public void EmvDelExceptionFile(byte[] Buf)
	{
		TermPara.UpDateExceptionFile(Buf,1);
	}
	
	/**
	 * The file is deleted and then opened in "rw" mode so an empty file exists afterwards.
	 */
	public void EmvDelAllExceptionFile()
	{
		FileService fd = new FileService();
		fd.delete(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile");
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile", "rw");
		fd.close();		
	}
	
	/**
	 * The count is the file size divided by the record size; a partial trailing record is not
	 * counted.
	 */
	public int EmvGetExceptionFileCount()
	{
		FileService fd = new FileService();
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile", "rw");
		int cnt = 0;
		if(fd.size() > 0)
			cnt = (int)(fd.size()/TermPara.ExceptionFile_Size);
		
		fd.close();
		return cnt;
	}
	
	public void EmvAddCapk(CapkPara.EMV_CAPK capk)
	{
		CapkPara.EMVAddCAPK(capk);
	}
	
	public void EmvDelCapk(byte KeyID,byte[] RID)
	{
		CapkPara.EMVDelCAPK(KeyID, RID);
	}
	
	/**
	 * The 64 in-memory CAPK slots are cleared as well as the file, so memory and storage both end
	 * up empty.
	 */
	public void EmvDelAllCapk()
	{
		FileService fd = new FileService();
		fd.delete(Environment.getExternalStorageDirectory().getPath()+"/BwemvCAPK.dat");
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvCAPK.dat", "rw");
		fd.close();
		
		for(int i = 0 ; i < 64 ;i++)
		{
			Arrays.fill(CapkPara.CAPKList[i].ExpDate, (byte)0);
			Arrays.fill(CapkPara.CAPKList[i].RID, (byte)0);
			Arrays.fill(CapkPara.CAPKList[i].CheckSum, (byte)0);
			Arrays.fill(CapkPara.CAPKList[i].Modul, (byte)0);
			Arrays.fill(CapkPara.CAPKList[i].Exponent, (byte)0);
			CapkPara.CAPKList[i].ExponentLen = 0;
			CapkPara.CAPKList[i].KeyID = 0;
			CapkPara.CAPKList[i].ModulLen = 0;
			CapkPara.CAPKList[i].ArithInd = 0;
			
		}
		return;
	}
	
	
	/**
	 * A return of -1 from the device means failure; otherwise only the bytes it reported are
	 * returned.
	 */
	public byte[] EmvGetSysTime()
	{
		byte[] pT = new byte[32];
		int ret;
		
		ret = PosDev.sys.SysGetSpTime(pT);
		if(ret == -1) //get system time error
			return null;
		
		byte[] ptr = new byte[ret];
		MyHelper.memcpy(ptr,pT,ret);
		return ptr;
	}
	
	public int EmvSetSysTime(String stime)
	{
		byte[] time = BCDHelper.StrToBCD(stime);
		int ret = PosDev.sys.SysSetSpTime(time);
		return ret;
	}
	
	/**
	 * The limit is kept both in g_EcLimit and in the EC parameter block that is passed on to
	 * EMVSetTmECParam.
	 */
	public void EmvSetEcBalanceLimit(int limit)
	{
		Ec.g_EcLimit = limit;
		Ec.gl_tParam.ulECTTLVal = limit;
		Ec.EMVSetTmECParam(Ec.gl_tParam);
		
	}
	
	public int EmvGetEcBalanceLimit()
	{
		return Ec.g_EcLimit;
	}
	
	public int EmvGetEcBalance()
	{
		return Ec.EcBalance;
	}
	
	/**
	 * The 6-byte balance is read as 12 BCD digits and parsed as decimal, e.g. 00 00 00 01 23 45
	 * gives 12345. Any failure returns -1.
	 */
	public int EmvReadEcBalance()
	{
		String s;
		int ret = emvGetECBalance();
		if(ret < 0) //get ecbalance error!
			return -1;
		
		s = BCDHelper.bcdToString(Elements.k_EmvData[Elements.EC_BALANCE].Data,0, 2*Elements.k_EmvData[Elements.EC_BALANCE].DataLen);
		ret = Integer.valueOf(s);
		return ret;
	}
	
	/**
	 * transMode 1 reads through the contact reader and any other value through the contactless
	 * one. The result is -9 when the read fails, tag 9F79 is absent, or its value is not exactly 6
	 * bytes. The balance is stored only on success.
	 */
	int emvGetECBalance()
	{
		byte[] buff = new byte[10];
		byte[] tPtr = null;
		int len = 0,ret;
		byte[] sw = new byte[2];
		
		MyHelper.memset(buff, (byte)0, 10);
		if (transMode == 1) 
		{ 
			ret = PosIcc.IccGetData((byte)0x79, buff, sw);
		} 
		else
			ret = PosPicc.PiccGetData((byte)0x79, buff, sw);
		
		if(ret < 0) //get ecbalance error!
			return -9;
		len = ret;
		tPtr = Tlv_Fci.SearchTLV(0, (short)0x9f79, buff, len);
		if(tPtr == null) //get ecbalance error!
			return -9;		
		len = tPtr.length;
		if (len != 6) 
			return -9;
		
		
		MyHelper.memcpy(Elements.k_EmvData[Elements.EC_BALANCE].Data, tPtr, len);
		Elements.k_EmvData[Elements.EC_BALANCE].DataLen = len;
		return 0;
	}
	
	public byte[] EmvGetScriptResult()
	{
		return TermPara.EMVGetScriptResult();
	}
	
	/**
	 * The first byte of pinblk is skipped and the next 9 bytes are copied, so pinblk must hold at
	 * least 10 bytes.
	 */
	public void EmvSetOnlinePinBlk(byte[] pinblk)
	{
		Arrays.fill(TermPara.g_onlinepin, (byte)0);
		System.arraycopy(pinblk, 1, TermPara.g_onlinepin, 0, 9);	
		
	}
	
	/**
	 * Loop exit with i equal to 32 means no application is stored, and -1 is returned. These
	 * floor-limit, threshold and target-percentage accessors use the first stored application
	 * only.
	 */
	public int EmvSetFloorLimit(long floorlimit)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		app.FloorLimit = floorlimit;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public long EmvGetFloorLimit()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		return app.FloorLimit;
	}
	
	public int EmvSetThreshold(long Threshold)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;

		app.Threshold = Threshold;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public long EmvGetThreshold()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		return app.Threshold;
	}
	
	public int EmvSetTargetPer(int TargetPer)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		
		// Only the low 8 bits of the value are kept.
		app.TargetPer = (byte) TargetPer;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public int EmvGetTargetPer()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		return app.TargetPer;
	}
	
	public int EmvSetMaxTargetPer(int MAXTargetPer)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		
		app.MaxTargetPer = (byte) MAXTargetPer;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public int EmvGetMaxTargetPer()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<32; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == 32) return -1;
		return app.MaxTargetPer;
	}
	
	/**
	 * Unlike the other setters, this applies the flag to every stored application and writes each
	 * one back through EMVAddApp.
	 */
	void SetAppSelFlag(int SelFlag)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		for(i = 0; i < 32; ++i)	
		{
		    app = AppList.EMVGetApp(i);		
		    if(app != null)
		    {
		        app.SelFlag = (byte) SelFlag;
		        AppList.EMVAddApp(app);	 
		    }
		}
	}

}
