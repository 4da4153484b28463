/*
 * Runs the terminal side of a chip-card payment and also exposes the terminal's stored settings.
 * Callers drive the steps in this order: EmvEnvInit once, then per transaction EmvPreProc,
 * EmvCreateAppList, EmvSelectApp, GPO, record reading, card authentication, restrictions, risk
 * management, cardholder verification, EmvTransProc for the first GENERATE AC and EmvOnlineTrans
 * for the second. Every step reads and writes the shared static tables Elements.k_EmvData,
 * TermPara, AppList and Ec, so each one depends on what earlier steps left there. The static
 * transMode chooses between contact (PosIcc) and contactless (PosPicc) commands. The nested QPboc
 * class holds the contactless quick-path steps.
 */
package com.bw.emvcore;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.bw.dev.PosDev;
import com.bw.dev.PosIcc;
import com.bw.dev.PosMag;
import com.bw.dev.PosPicc;
import com.bw.emvcore.AppList.EMV_APPLIST;
import com.bw.emvcore.Ec.EMV_TMECPARAM;
import com.bw.emvcore.TermPara.EMV_PARAM;
import com.bw.emvcore.TermPara.TERM_INFO;
import com.bw.errcode.ErrCode;
import com.bw.help.appfun.SRsa;
import com.bw.spdev.KeyBoard;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Most state lives in static tables shared by every instance. Only the cardholder-verification
 * results and the CVM-list position below belong to an instance. EmvGetCvmList, the
 * EmvSet...Result setters and EmvDoHolderVerify must therefore all be called on the same EmvCore
 * object, or the verifier sees the default results instead of the ones the caller stored.
 */
public class EmvCore {
	/**
	 * The value 1 means contact card. EmvCreateAppList sends any other value down the contactless
	 * path, while most command sites test for 4 to choose PosPicc over PosIcc. The field is
	 * static, so a change made through EmvSetTransChannel on one instance affects every instance
	 * and every later step of the current transaction.
	 */
	static int transMode = 1;	
	/**
	 * These four hold the results a caller stores through EmvSetCertVerifyResult,
	 * EmvSetPlainVerifyResult, EmvSetOnlinePinResult and EmvSetEncryPinResult. EmvDoHolderVerify
	 * reads them and treats 0 as success. EmvGetCvmList resets them all to 0, so a result stored
	 * before that call is lost and would read as success.
	 */
	private int g_CertVerifyResult = 0;
	private int g_PlainVerifyResult = 0;
	private int g_OnlinePinResult = 0;
	private int g_EncryPinResult = 0;
	private int g_FingerVerifyResult = 0;
	/**
	 * The number of method codes EmvGetCvmList wrote into the caller's array. EmvDoHolderVerify
	 * declares overall CVM failure once g_iTotalVerifyStepBack reaches this count, meaning every
	 * listed method has been tried.
	 */
	private int g_iTotalVerifyStep = 0;
	private int g_iHolderVerifyPinStep = 8;// CVM列表中当前规则的偏移，前8字节为金额X、Y
	/**
	 * The number of methods EmvDoHolderVerify has tried so far in this transaction, whether they
	 * failed or ended verification. It is reset only by EmvGetCvmList.
	 */
	private int g_iTotalVerifyStepBack = 0;	
	
	/**
	 * Derives a 16-character checksum string from a fixed 40-byte pattern of 'Y' characters. The
	 * pattern goes through Msg.SendOptions, then through rsa.Des block by block, then through
	 * rsa.Hash, and a second rsa.Des run on parts of the digest gives eight bytes that are folded
	 * into the digest before the first eight bytes are rendered as text.
	 */
	public String EmvGetCheckSum()
	{
		// Only the first 40 of the 50 bytes take part. After Msg.SendOptions they are processed as
		// five 8-byte blocks, each one replaced in place by the rsa.Des output with mode 1 under
		// the key declared below, so whatever SendOptions leaves in those bytes feeds the result.
		byte[] buff = new byte[50];
		MyHelper.memset(buff, (byte) 'Y', 40);
		Msg.SendOptions(buff);			
		byte[] data = new byte[8];
		byte[] result = new byte[8];
		SRsa rsa = new SRsa();
		byte[] key= {0, 0, 0, 0, 0, 0, 0, 0 }; // placeholder DES key
		int i;
		for(i=0;i<5;i++)
		{
			System.arraycopy(buff, i*8, data, 0, 8);
			rsa.Des(data,result,key,1);
			System.arraycopy(result, 0, buff, i*8, 8);
		}	
		
		// Hashes the 40 processed bytes and writes the digest back over the start of buff, so the
		// offsets used below index into the digest rather than into the DES output.
		rsa.Hash(buff, 40, buff);
		
		// Digest bytes 4 to 11 become the data and digest bytes 12 to 19 overwrite the key array
		// for one more rsa.Des call. The key array is overwritten in place, not copied, so the
		// earlier key value is gone after this line.
		System.arraycopy(buff, 4, data, 0, 8);
		System.arraycopy(buff, 12, key, 0, 8);
		
		rsa.Des(data,result,key,1);
		// Folds the 8-byte result into the first four digest bytes: byte i is XORed with result[i]
		// and with result[4+i]. Example: for i equal to 0 the byte becomes buff[0] ^ result[0] ^
		// result[4]. Bytes 4 to 7 keep their digest values.
		for(i=0;i<4;i++)
		{
			buff[i] ^= result[i];
			buff[i] ^= result[4+i];
		}
		// Renders the first 8 bytes as 16 characters. As elsewhere in this class, the third
		// bcdToString argument is a character count, twice the number of bytes.
		return BCDHelper.bcdToString(buff, 0, 16);		
	}

	/**
	 * Shared by every instance. GenAC uses it to hash the filled TDOL data into the TC element, so
	 * no per-call instance is needed.
	 */
	private static SRsa rsa = new SRsa();

	public void EmvEnvRelease()
	{
		PosDev.DevRelease();
	}

	
	/**
	 * Loads everything the later steps read: the device layer first, then terminal parameters and
	 * terminal info, the TLV element table, e-cash settings, CA key data and key lists, both
	 * revocation lists, the terminal application list and the transaction log. Call it once before
	 * any transaction method. EmvEnvRelease only releases the device layer and leaves the loaded
	 * tables as they are.
	 */
	public void EmvEnvInit()
	{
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
	
	/**
	 * Track 0 returns the PAN data and 1 to 3 return the matching track. Any other number falls
	 * out of the switch and returns null.
	 */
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
	 * Restores a saved transaction context. FileData is parsed into the element table first, and a
	 * parse error is returned before any map value is applied. Each map key that is present then
	 * overwrites one element from its hex string. Keys are matched exactly as written, so "0x82"
	 * fills AIP and "5F34" fills PAN_SEQ; keys that are absent leave the element as it was.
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
			// Fixed lengths are used for AIP (2 bytes), PAN_SEQ (1), the unpredictable number (4)
			// and ATC (2). Example: the string "0012" stored under 9F36 gives ATC bytes 00 12 with
			// DataLen 2. Each string must hold at least that many bytes of hex for the copy to
			// succeed.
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
			// Variable-length elements take half the string length as their byte length. Example:
			// an AID string of 16 hex characters gives an 8-byte IC_AID.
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
		// Record locations and the join flag are stored as decimal strings; Integer.parseInt
		// throws NumberFormatException on anything else. They restore what QPbocReadRecordData
		// records, so that QPbocFlashCardReadPan and QPbocFlashCardReadLastRecord can re-read
		// those same records later.
		val = fMap.get("panSFI");
		if(val!=null){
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
			// Replaces the offline-authentication buffer from offset 0, so any earlier content is
			// overwritten rather than appended to, and the length becomes half the string length.
			System.arraycopy(BCDHelper.StrToBCD(val), 0, TermPara.k_IcAuthData, 0, val.length()/2);
			TermPara.k_IcAuthDataLen = val.length()/2;
		}
		return 0;
	}
	
	/**
	 * Chooses the next path after a contactless GPO from the AIP, the presence of an application
	 * cryptogram and bits 0x20 and 0x40 of TERMTRA_QUA Data[0]. No AIP means another channel. No
	 * cryptogram gives the standard path when 0x40 is set, otherwise another channel. Exactly one
	 * bit set picks its own path. With both set, AIP Data[1] bit 0x80 clear gives the quick path;
	 * with both clear the standard path. Example: Data[0] 0x60 with AIP 00 00 returns
	 * ERR_APP_SELQPBOC.
	 */
	public int EmvPiccTermProc()
	{
		if(Elements.k_EmvData[Elements.AIP].DataLen == 0)
			return ErrCode.ERR_NEED_OTHERCHANL;
		if(Elements.k_EmvData[Elements.AC].DataLen == 0)
		{
			if((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0)
			{
				return ErrCode.ERR_APP_SELSTDPBOC;
			}
			return ErrCode.ERR_NEED_OTHERCHANL;

		}
		if(((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) != 0)&&((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)==0))
		{

			Log.e(null, "doQpboc.1");

			return ErrCode.ERR_APP_SELQPBOC;
		}
		if(((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) ==0) &&((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)!=0))
		{
			return ErrCode.ERR_APP_SELSTDPBOC;
		}
		if(((Elements.k_EmvData[Elements.AIP].Data[1] & 0x80) == 0))
		{
			if((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) !=0)
			{
					
				if(Elements.k_EmvData[Elements.AC].DataLen!= 0)
				{
					Log.e(null, "doQpboc.2");
					return ErrCode.ERR_APP_SELQPBOC;		
				}
				if((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0)
				{
					return ErrCode.ERR_APP_SELSTDPBOC;
				}
				return ErrCode.ERR_NEED_OTHERCHANL;
			}
			else
			{
				return ErrCode.ERR_APP_SELSTDPBOC;
			}
		}
		return ErrCode.ERR_APP_SELSTDPBOC;
	}
		
	public void EmvDevRelease()
	{
    	// Closes every reader regardless of which one the transaction used, and ejects the contact
    	// card.
    	PosPicc.PiccClose();
    	PosIcc.IccEject();
    	PosMag.MagClose();
    	PosMag.EncMagClose();
	}
	
	/**
	 * Returns 0 and clears the buffer for an empty file. The file is closed on both paths.
	 */
	long ReadExceptionFile()
	{			
		FileService fd = new FileService();
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile", "rw");
		// A size of 0 clears TermPara.pExceptionFileBuf, so a list loaded in an earlier
		// transaction does not stay in memory and get checked again.
		if(fd.size() == 0)
		{
			TermPara.pExceptionFileBuf = null;
			fd.close();
			return 0;
		}
		else
		{
			long size = fd.size();
			// The whole file is read into TermPara.pExceptionFileBuf in one call, and its size is
			// returned to the caller.
			TermPara.pExceptionFileBuf = fd.read((int)size);			
			fd.close();
			return size;
		}
	}

	/**
	 * Starts a transaction: reloads the exception file, clears the TLV table and the online PIN
	 * block, and reloads the terminal application list. Only when TerminalTransAttr[0] bit 0x20 is
	 * set (EmvSetTermFunc with SUPPORT_QPBOC) does it go on to store the amount and set qualifier
	 * bits; otherwise it returns 0 with no amount stored. lTransCash is parsed as a base-10
	 * integer, and a non-numeric string throws NumberFormatException.
	 */
	public int EmvPreProc(String lTransCash)//交易初始化入口函数 
	{	
	    ReadExceptionFile();
	    Tlv_Fci.InitTLVData();
	    Arrays.fill(TermPara.g_onlinepin, (byte) 0);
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
				
				// AMOUNT holds the value in binary, right-aligned in 4 bytes. Example: 255 becomes
				// the hex text "ff", one byte, placed at offset 3 to give 00 00 00 FF.
				Elements.k_EmvData[Elements.AMOUNT].DataLen = 0;
				TransCash = lTransCash;
				TermPara.AuthAmt = new BigInteger(TransCash, 10);	
				

				iAmt = TermPara.AuthAmt;
				
				TransCash = iAmt.toString(16);
				ptr = BCDHelper.StrToBCD(TransCash);
				len = 4 - ptr.length;
				if(len<0)len=0;
				MyHelper.memset(Elements.k_EmvData[Elements.AMOUNT].Data, (byte) 0, 4);
				MyHelper.memcpy(Elements.k_EmvData[Elements.AMOUNT].Data, len, ptr, 0, ptr.length);
				Elements.k_EmvData[Elements.AMOUNT].DataLen = 4;			
				
				// AMT_NUM holds the same amount as 12 decimal digits packed two per byte. Example:
				// 255 is padded to "000000000255" and vTwoOne packs it into 00 00 00 00 02 55.
				Elements.k_EmvData[Elements.AMT_NUM].DataLen = 6;	
				TransCash = iAmt.toString(10);
				len = TransCash.length();
				len=12-len;
				while(len!=0){
					TransCash = '0' + TransCash;
					len--;
				}
				MyHelper.memset(Elements.k_EmvData[Elements.AMT_NUM].Data, (byte) 0,Elements.k_EmvData[Elements.AMT_NUM].DataLen );
				ptr = TransCash.getBytes();
				MyHelper.vTwoOne(ptr, (short) 12, Elements.k_EmvData[Elements.AMT_NUM].Data);				

			// The limits come from a freshly initialised QPbocPara. Each test below only sets bits
			// in TERMTRA_QUA and never clears one, so a bit already set stays set for the rest of
			// the transaction unless another step rewrites the qualifier.
			QPbocPara term = new QPbocPara();
			term.InitQpbocPara();			
			// Data[1] bit 0x80 is set for an amount of exactly 100 when the status-check option is
			// on, and for a zero amount when the extended option is off. A zero amount with the
			// extended option off and Data[0] bit 0x08 set ends with ERR_NEED_OTHERCHANL instead
			// of going on.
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
				return ErrCode.ERR_NEED_OTHERCHANL;
			}
			// An amount at or above the contactless transaction limit cannot go through this
			// interface, so the caller is told to use another channel. Equality already counts as
			// over the limit.
			if(term.getIfContactlessTransMoneyLimitExist())
			{
				Log.e(null, "ContactlessTransMoneyLimit:" + term.getContactlessTransMoneyLimit());
				if(iAmt.compareTo(BigInteger.valueOf(term.getContactlessTransMoneyLimit())) >= 0)
				{
					Log.e(null, "need the other transchanel");		
					return ErrCode.ERR_NEED_OTHERCHANL;
				}
			}
			
			// At or above the CVM limit both Data[1] bit 0x40 and Data[0] bit 0x04 are set;
			// QPbocDoCvm later reads Data[0] bit 0x04 when deciding whether an online PIN is
			// needed.
			if(term.getIfTermDoCvmMoneyLimitExist())
			{
				if(iAmt.compareTo(BigInteger.valueOf(term.getTermDoCvmMoneyLimit())) >= 0)
				{				
					//需要终端持卡人验证
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x40;
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] |= 0x04;
				}
			}
			// The contactless offline limit takes precedence; the least-transaction limit is used
			// only when no offline limit is configured. Example: an offline limit of 1000 with an
			// amount of 1000 sets Data[1] bit 0x80, while 999 leaves it clear.
			if(term.getIfContactlessOfflineTransMoneyLimitExist())
			{
				if(iAmt.compareTo(BigInteger.valueOf(term.getContactlessOfflineTransMoneyLimit())) >= 0)
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
			else
			{
				if(iAmt.compareTo(BigInteger.valueOf(term.getTermLeastTransLimit())) >= 0)
				{
					Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] |= 0x80;
				}
			}
		}	
		return 0;	 
	}
	/**
	 * Sets the static mode that every command site reads. Set it before EmvCreateAppList, since
	 * list building, selection and every later card command branch on it.
	 */
	public void EmvSetTransChannel(int channel){
		transMode = channel;
	}
	public int EmvGetTransChannel(){
		return transMode;
	}
	
	/**
	 * Resets per-transaction script, CDA, log-reading and candidate-list state, bumps the
	 * in-memory sequence counter (a short that is not saved here), then builds the candidate list
	 * for the current mode. The contact path returns IccCreateAppList's result: 0, 1 when the
	 * cardholder must choose, or a negative error. The contactless path turns an empty list or an
	 * error into ERR_NEED_OTHERCHANL and any non-empty list into 0.
	 */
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
	  TermPara.TermInfo.TransSeqCount = (short) (TermPara.TermInfo.TransSeqCount + 1);
	  TermPara.g_IsReadAppData = 1;
		int ret = 0;
		if(transMode == 1)
		{
			ret = IccCreateAppList(ReadLogFlag);
		}
		else
		{
			ret = PiccCreateAppList();
			if(ret <= 0)
			{
				Log.e(null, "ERR_NEED_OTHERCHANL");
				return ErrCode.ERR_NEED_OTHERCHANL;
			}
			else
			{
				ret=0;
			}
		}
		return ret;
	}
	/**
	 * Writes the sequence counter as 8 decimal digits packed into 4 BCD bytes, then selects.
	 * Example: counter 42 becomes "00000042" and TSEQ_CNT 00 00 00 42; ReadLogFlag 1 always writes
	 * 1. The contact path selects entry sel, while the contactless path ignores sel and always
	 * works from list entry 0.
	 */
	public int EmvSelectApp(int sel,int ReadLogFlag){
		String s;
		byte ptr[];
		int  ret = 0;
		int TransNo = TermPara.TermInfo.TransSeqCount;
		if(ReadLogFlag==1)
			TransNo=1;
		s = Integer.toString(TransNo);
		ret = s.length();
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
	/**
	 * ucFlg reaches only the contact path, where it sets the flag deciding whether a blocked
	 * application may still be selected for reading the card log. The contactless path behaves
	 * exactly like EmvSelectApp.
	 */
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
	 * Picks a display name for candidate no in this order: the terminal's configured name, the
	 * card's preferred name, the card's label, then the AID as hex text. Names are read up to the
	 * length getStringLen reports and decoded as ISO-8859-1. Returns null when no is past the list
	 * or every source is empty. Labels over 16 bytes are stored empty during selection, which
	 * makes this fall through to the next source.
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
			// Two hex characters per byte, so an 8-byte AID gives a 16-character string.
			return BCDHelper.bcdToString(AppList.k_AppList[no].AID, 0, 2 * AppList.k_AppList[no].AidLen);
		}
		return null;
	}


    /**
     * Reads every record the AFL names, parses SFI 1 to 10 records into the element table,
     * collects offline-authentication input, then checks mandatory data and flags missing
     * authentication data in the TVR. It must run after GPO has stored AIP and AFL. Returns 0, a
     * negative card or data error, or, in contactless mode, the device code when the user inserts
     * or swipes a card during the read.
     */
    public int EmvReadRecordData() {
        byte[] buff = new byte[1024];
        byte[] sw = new byte[2];
        byte[] tPtr;
        int AppRecNo, LastRecNo, record_len;
        int ret, i, j, k, iLen, SFI, idx;

        // Both are cleared so a failure flag or authentication data from an earlier read cannot
        // leak into this one; EmvCardAuth reads them afterwards.
        TermPara.IcAuthFailFlag = 0;
        TermPara.k_IcAuthDataLen = 0;
        if (Elements.k_EmvData[Elements.AFL].DataLen == 0)
            return ErrCode.ERR_NEED_OTHERCHANL;
        if (Elements.k_EmvData[Elements.AIP].DataLen == 0)
            return ErrCode.EMV_DATA_ERR;
        iLen = Elements.k_EmvData[Elements.AFL].DataLen;
        if (Tlv_Fci.CheckAflValid() != 0)
            return ErrCode.EMV_DATA_ERR;
        // Each AFL entry is 4 bytes: the SFI in the top five bits of the first, then first and
        // last record numbers, then how many records from the first one feed offline
        // authentication. Example: 08 01 03 02 reads SFI 1 records 1 to 3 and adds records 1 and 2
        // to the authentication data.
        for (idx = 0; idx < iLen; ) {
            // Checked once per AFL entry, so a switch to chip insert or swipe is noticed between
            // files rather than between single records.
            if (transMode == 4) {
                ret = PosDev.sys.SysGetCurrentDev();
                if (ret == ErrCode.SWIPED_MAGCARD || ret == ErrCode.INSERTED_ICCARD) {
                    return ret;
                }
            }
            SFI = Elements.k_EmvData[Elements.AFL].Data[idx++];
            // Java bytes are signed; adding 256 gives the unsigned value before the shift.
            // Example: 0x88 yields SFI 17 instead of a negative number.
            SFI = SFI >= 0 ? SFI : SFI + 256;
            SFI >>= 3;
            if ((SFI == 0) || (SFI >= 31))
                return ErrCode.EMV_DATA_ERR;
            i = Elements.k_EmvData[Elements.AFL].Data[idx++];
            i = i >= 0 ? i : i + 256;

            j = Elements.k_EmvData[Elements.AFL].Data[idx++];
            j = j >= 0 ? j : j + 256;
            // A first record of 0, a range running backwards or a count larger than the range
            // marks a malformed AFL. Example: 10 02 01 00 fails because the last record 1 is below
            // the first record 2.
            if ((i == 0) || (j < i)) return ErrCode.EMV_DATA_ERR;
            k = Elements.k_EmvData[Elements.AFL].Data[idx++];
            k = k >= 0 ? k : k + 256;
            if (k > (j - i + 1))
                return ErrCode.EMV_DATA_ERR;
            AppRecNo = i;
            LastRecNo = j;
            while (AppRecNo <= LastRecNo) {
                if (4 == transMode) {
                    ret = PosPicc.PiccReadRecord(AppRecNo, (byte) SFI, buff, sw);
                } else {
                    ret = PosIcc.IccReadRecord(AppRecNo, (byte) SFI, buff, sw);
                }
                // In debug builds the card response is replaced by a fixed test record, so the
                // rest of the method runs without a card present.
                if (MyHelper._Debug) {
                    String debug_s = "702C57116228000100001117D301220101234567899F1F1630313032303330343035303630373038303930413042";
                    buff = BCDHelper.StrToBCD(debug_s);
                    ret = debug_s.length() / 2;
                }
                // A missing record that the AFL names is treated as bad card data rather than as
                // the normal end of a file.
                if (ret < 0) {
                    if (ret == ErrCode.ICC_NO_RECORD)
                        ret = ErrCode.EMV_DATA_ERR;
                    return (ret);
                }
                record_len = ret;
                // Records from SFI 1 to 10 must be a well-formed 0x70 template. Higher SFIs are
                // neither checked nor parsed here and may have any form.
                if (SFI < 11) {
                    ret = Tlv_Fci.CheckTLV(buff, record_len);
                    if (ret != 0) return (ret);

                    if (buff[0] != 0x70)
                        return ErrCode.EMV_DATA_ERR;
                    if (Tlv_Fci.CheckTempValid(buff, record_len) != 0)
                        return ErrCode.EMV_DATA_ERR;
                    if (buff[0] == 0x70) {
                        Tlv_Fci.SearchTLV(0, (short) 0x70, buff, record_len);
                        if ((buff[1] & 0x80) != 0)
                            ret = (buff[1] & 0x7F) + 1;
                        else
                            ret = 1;
                    }
                }
                // The first k records of each entry feed offline authentication. SFI 11 and above
                // contribute the whole record including tag and length; SFI 1 to 10 contribute
                // only the template value. A non-template record or one that would overflow
                // k_IcAuthData sets IcAuthFailFlag instead of throwing, and EmvCardAuth then fails
                // authentication without checking any signature.
                if (k != 0) {
                    k--;
                    if (buff[0] != 0x70) {
                        TermPara.IcAuthFailFlag = 1;
                    } else {
                        if (SFI > 10) {
                            if (record_len > buff.length || record_len > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen) {
                                TermPara.IcAuthFailFlag = 1;
                            } else {
                                System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, record_len);
                                TermPara.k_IcAuthDataLen += record_len;
                            }
                        } else {
                            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, record_len);

                            if (tPtr == null || tPtr.length > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen) {
                                TermPara.IcAuthFailFlag = 1;
                            } else {
                                System.arraycopy(tPtr, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr.length);
                                TermPara.k_IcAuthDataLen += tPtr.length;
                            }
                        }
                    }
                }
                // g_IsReadAppData is 1 only during this parse and is back to 0 right after it, so
                // AnalyseTLV calls made by other steps always see 0.
                if (SFI <= 10) {
                    TermPara.g_IsReadAppData = 1;
                    ret = Tlv_Fci.AnalyseTLV(buff, record_len, 1);
                    TermPara.g_IsReadAppData = 0;
                    if (ret != 0) return (ret);
                }

                AppRecNo++;
            }
        }

        // Expiry date, PAN and both CDOLs are mandatory; the effective date is optional but must
        // be valid when present. Any failure returns EMV_DATA_ERR and skips the TVR checks below.
        if (Elements.k_EmvData[Elements.EXP_DATE].DataLen == 0)
            return ErrCode.EMV_DATA_ERR;

        if (Tlv_Fci.CheckDateValid(Elements.k_EmvData[Elements.EXP_DATE].Data) != 0)
            return ErrCode.EMV_DATA_ERR;

        if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
            if (Tlv_Fci.CheckDateValid(Elements.k_EmvData[Elements.EF_DATE].Data) != 0)
                return ErrCode.EMV_DATA_ERR;
        }

        if (Elements.k_EmvData[Elements.PAN].DataLen == 0)
            return ErrCode.EMV_DATA_ERR;
        if (Elements.k_EmvData[Elements.CDOL1].DataLen == 0)
            return ErrCode.EMV_DATA_ERR;
        if (Elements.k_EmvData[Elements.CDOL2].DataLen == 0)
            return ErrCode.EMV_DATA_ERR;

        // TVR Data[0] bit 0x20 marks missing card data needed for authentication. The AIP masks
        // follow the bits EmvCardAuth uses: 0x40 for SDA, 0x20 for DDA and 0x01 for CDA, so 0x61
        // means any method and 0x21 means the dynamic ones. Example: AIP Data[0] 0x20 with no
        // IPK_CERT sets the bit.
        if ((Elements.k_EmvData[Elements.APK_ID].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x61) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if ((Elements.k_EmvData[Elements.IPK_CERT].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x61) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if ((Elements.k_EmvData[Elements.SS_APPDATA].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & (byte) 0x40) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if ((Elements.k_EmvData[Elements.ICPK_CERT].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x21) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        // The key exponents are required only when g_bDABySM is 0; EmvGetProcOpt sets it to 0
        // before every contact GPO.
        if (TermPara.g_bDABySM == 0) {
            if ((Elements.k_EmvData[Elements.ICPK_EXP].DataLen == 0) &&
                    ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x21) != 0))
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;

            if ((Elements.k_EmvData[Elements.IPK_EXP].DataLen == 0) &&
                    ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x61) != 0))
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        }

        // E-cash branch, taken only when both the e-cash flag and the e-cash indicator are on.
        // Without a 6-byte EC_IAC the indicator is switched off, and for AID A000000333010106 the
        // balance and reset threshold are read: a goods amount above the balance returns
        // ERR_APP_BALANCELIMIT and anything else EMV_DENIAL. Other AIDs continue as a normal
        // transaction.
        if (Ec.emvGetTmECTransFlg() == 1 && Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0x01) {
            if (Elements.k_EmvData[Elements.EC_IAC].DataLen != 6) {
                Ec.emvSetTmECTSI(0);
                byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                        MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                    ret = Ec.emvGetECBalance(transMode);
                    if (ret != 0)
                        return ErrCode.EMV_DATA_ERR;
                    ret = Ec.emvGetECRstThreshold(transMode);
                    if (ret != 0)
                        return ErrCode.EMV_DATA_ERR;
                    String st = BCDHelper.bcdToString(Elements.k_EmvData[Elements.EC_BALANCE].Data, 0, 2 * Elements.k_EmvData[Elements.EC_BALANCE].DataLen);
                    // The balance is 6 BCD bytes read as 12 decimal digits. Example: 00 00 00 01
                    // 00 00 becomes 10000, which is compared with TermPara.AuthAmt.
                    BigInteger bigint = new BigInteger(st, 10);
                    if (bigint.compareTo(TermPara.AuthAmt) < 0 && TermPara.TermInfo.bTransType == TermPara.EMV_GOODS)//余额不足
                        return ErrCode.ERR_APP_BALANCELIMIT;
                    return ErrCode.EMV_DENIAL;
                }
            } else {
                // With a 6-byte EC_IAC the balance and threshold are always read. Only the AID
                // above is stopped, and only for a goods amount above the balance, so every other
                // case falls through to return 0.
                ret = Ec.emvGetECBalance(transMode);
                if (ret != 0)
                    return ErrCode.EMV_DATA_ERR;
                ret = Ec.emvGetECRstThreshold(transMode);
                if (ret != 0)
                    return ErrCode.EMV_DATA_ERR;

                byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                        MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                    String st = BCDHelper.bcdToString(Elements.k_EmvData[Elements.EC_BALANCE].Data, 0, 2 * Elements.k_EmvData[Elements.EC_BALANCE].DataLen);
                    BigInteger bigint = new BigInteger(st, 10);
                    if (bigint.compareTo(TermPara.AuthAmt) < 0 && TermPara.TermInfo.bTransType == TermPara.EMV_GOODS) //余额不足
                        return ErrCode.ERR_APP_BALANCELIMIT;
                }
            }
        }

        return (0);
    }

    /**
     * Sends GET PROCESSING OPTIONS on the contact interface for the selected candidate and stores
     * AIP and AFL. E-cash parameters are first copied from the selected application, and the
     * e-cash indicator may be switched off when the PDOL or the card does not support it. The PDOL
     * data sent becomes the start of TermPara.CDAData, which GenAC later extends for CDA.
     */
    public int EmvGetProcOpt() {
        byte[] buff = new byte[256];
        byte[] sw = new byte[2];
        byte[] tPtr;
        Ec.EMV_TMECPARAM ecpara = new Ec.EMV_TMECPARAM();
        int ret, len;

        // ucECTSIVal takes the terminal-wide bTermEcSpt value, while the other three fields come
        // from the selected candidate's configuration.
        ecpara.ucECTSIFlg = AppList.k_AppList[AppList.k_SelAppNo].ucECTSIFlg;
        ecpara.ucECTSIVal = TermPara.TermInfo.bTermEcSpt;
        ecpara.ucECTTLFlg = AppList.k_AppList[AppList.k_SelAppNo].ucECTTLFlg;
        ecpara.ulECTTLVal = AppList.k_AppList[AppList.k_SelAppNo].ulECTTLVal;
        EmvSetEcPara(ecpara);

        TermPara.g_bDABySM = 0;
        if (Ec.emvGetTmECTransFlg() == 1) {
            Ec.emvSetTmECTSI(1);
        } else {
            Ec.emvSetTmECTSI(0);
        }
        // The CDA input is rebuilt from scratch for each GPO; the PDOL values written by ProcDOL
        // below stay at its start for the rest of the transaction.
        if (Elements.k_EmvData[Elements.PDOL].DataLen != 0) {
            TermPara.CDADataLen = 0;
            Arrays.fill(TermPara.CDAData, (byte) 0);

            tPtr = Tlv_Fci.SearchTLV(1, (short) 0x9F7A, Elements.k_EmvData[Elements.PDOL].Data, Elements.k_EmvData[Elements.PDOL].DataLen);
            if (tPtr == null) //pdol不包含9f7a
                if (Ec.emvGetTmECTransFlg() == 1)
                    Ec.emvSetTmECTSI(0);

            // If e-cash is still on but emvCheckECTrans rejects it, a transaction on AID
            // A000000333010106 whose type is not 0x91, 0x93 or 0x94 is declined outright. Any
            // other combination just switches e-cash off and carries on as a normal transaction.
            if (Ec.emvGetTmECTransFlg() == 1 && Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0x01) {
                if (Ec.emvCheckECTrans() != 0) {
                    byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                    if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                            TermPara.TermInfo.bTransType != (byte) 0x94 && TermPara.TermInfo.bTransType != (byte) 0x93 && TermPara.TermInfo.bTransType != (byte) 0x91 &&
                            MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                        return ErrCode.EMV_DENIAL;
                    } else
                        Ec.emvSetTmECTSI(0);
                }
            }

            tPtr = Tlv_Fci.SearchTLV(1, (short) 0xDF69, Elements.k_EmvData[Elements.PDOL].Data, Elements.k_EmvData[Elements.PDOL].DataLen);
            if (tPtr == null) {
                TermPara.g_bDABySM = 0;
            }
            // ProcDOL writes the PDOL-requested terminal values into CDAData and returns their
            // length. That data is both the GPO command data and the first part of the CDA input.
            TermPara.CDADataLen = Tlv_Fci.ProcDOL(1, 1, Elements.k_EmvData[Elements.PDOL].Data, Elements.k_EmvData[Elements.PDOL].DataLen, TermPara.CDAData);
            ret = PosIcc.IccGetProcOptions(TermPara.CDAData, TermPara.CDADataLen, buff, sw);
        } else {
            // Without a PDOL, e-cash is always switched off, and GPO goes out with no data and an
            // empty CDA prefix.
            if (Ec.emvGetTmECTransFlg() == 1) {
                Ec.emvSetTmECTSI(0);
            }

            if (Ec.emvGetTmECTransFlg() == 1 && Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0x01) {
                if (Ec.emvCheckECTrans() != 0) {
                    byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                    if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                            TermPara.TermInfo.bTransType != (byte) 0x94 && TermPara.TermInfo.bTransType != (byte) 0x93 && TermPara.TermInfo.bTransType != (byte) 0x91 &&
                            MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                        return ErrCode.EMV_DENIAL;
                    } else
                        Ec.emvSetTmECTSI(0);
                }
            }
            ret = PosIcc.IccGetProcOptions(null, 0, buff, sw);
            TermPara.CDADataLen = 0;
        }
        // A result of -5 removes the selected application from the candidate list before
        // returning, so the caller can select again from the candidates that are left.
        if (ret < 0) {
            if (ret == -5) {
                DeleteAppFromList();
            }
            return (ret);
        }

        len = ret;
        ret = Tlv_Fci.CheckTLV(buff, len);
        if (ret != 0) return (ret);

        // Two response forms are accepted: 0x80 carries AIP and AFL as raw bytes, while 0x77 is a
        // TLV template parsed into the element table.
        if ((buff[0] != (byte) 0x80) &&
                (buff[0] != 0x77))
            return ErrCode.EMV_DATA_ERR;
        // The 0x80 value is 2 AIP bytes followed by whole 4-byte AFL entries. Example: a 10-byte
        // value gives AIP from bytes 0 and 1 and two AFL entries from bytes 2 to 9; a 9-byte value
        // is rejected because 7 is not a multiple of 4.
        if (buff[0] == (byte) 0x80) {
            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x80, buff, len);
            if (tPtr != null) len = tPtr.length;
            len -= 2;
            if ((tPtr == null) || (len == 0) || ((len % 4) != 0))
                return ErrCode.EMV_DATA_ERR;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AIP].Data, tPtr, 2);
            Elements.k_EmvData[Elements.AIP].DataLen = 2;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AFL].Data, 0, tPtr, 2, len);
            Elements.k_EmvData[Elements.AFL].DataLen = len;
        } else {
            ret = Tlv_Fci.AnalyseTLV(buff, len, 0);
            if (ret != 0) return (ret);
        }
        // Whichever form came back, both AIP and AFL must now be present or the response counts as
        // bad data.
        if ((Elements.k_EmvData[Elements.AIP].DataLen == 0) ||
                (Elements.k_EmvData[Elements.AFL].DataLen == 0))
            return ErrCode.EMV_DATA_ERR;
        return (0);
    }

    /**
     * Runs only the denial part of action analysis. With no IAC or TAC denial match it returns 0.
     * Otherwise it sets response code Z1, asks the card for an AAC on the first GENERATE AC
     * without CDA, and returns EMV_DENIAL, or the GenAC error when the card did not answer
     * cleanly.
     */
    private int CheckDenial() {
        int ret;

        if (TermActAnalyseExt(TermPara.TAC_DENIAL) == 0)
            return (0);
        Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
        Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
        Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
        ret = GenAC(1, Msg.AC_AAC, 0);
        if (ret != 0) return (ret);

        return ErrCode.EMV_DENIAL;
    }

    /**
     * Checks the exception file only when the terminal enables it; a nonzero result is passed back
     * unchanged.
     */
    private int CheckException() {
        int ret;

        ret = 0;
        if (TermPara.TermInfo.bExceptionFile != 0) {
            ret = TermPara.CheckExceptionFile();
            if (ret != 0)
                return (ret);
        }
        return 0;
    }

    public int EmvCheckException() {
        return CheckException();
    }

    /**
     * Performs offline data authentication with the best method both the card's AIP and the
     * terminal's Capability[2] support: CDA (0x01 and 0x08), then DDA (0x20 and 0x40), then SDA
     * (0x40 and 0x80). Outcomes go into TVR Data[0] and TSI Data[0] bit 0x80. A failure runs
     * CheckDenial, so the result is 0, EMV_DENIAL or a card error. CDA only recovers the card key
     * here; its signature is checked in GenAC.
     */
    public int EmvCardAuth() {
        int ret, flag;

        // Key status is reset on every call so that a key recovered for an earlier card is never
        // reused.
        CapkPara.SetRecovCapk();
        CapkPara.InitPKStatus();

        // A record problem during reading fails whichever method would have been chosen: CDA sets
        // 0x04, DDA 0x08, SDA 0x40 together with 0x02, and no method sets 0x80. TSI is marked as
        // performed unless the result was not performed.
        if (TermPara.IcAuthFailFlag == 1) {
            //IC公钥验证失败
            if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x01) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x08) != 0)) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
            } else if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x20) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x40) != 0)) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x08;
            } else if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x40) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x80) != 0)) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x40;
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x02;
            } else {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x80;
            }
            if ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x80) == 0)
                Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;

            ret = CheckDenial();
            return ret;
        }

        //	DDA CDA
        flag = 0;

        // flag 2 means DDA and flag 1 means CDA. CDA is tested second so it wins when both are
        // possible. Example: AIP Data[0] 0x21 with Capability[2] 0x48 gives flag 1.
        if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x21) != 0) {
            if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x20) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x40) != 0)) {
                flag = 2;
            }
            if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x01) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x08) != 0)) {
                flag = 1;
            }

            // If the card offers DDA or CDA but the terminal supports neither, flag stays 0 and
            // the SDA check further down still runs.
            if (flag != 0) {
                ret = CapkPara.GetICPK();
                if (ret != 0) {
                    //IC公钥验证失败
                    if (flag == 1) {
                        Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
                    } else {
                        Elements.k_EmvData[Elements.TVR].Data[0] |= 0x08;
                    }
                    Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
                    ret = CheckDenial();
                    return ret;
                }

                if (flag == 1) {
                    Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
                    return 0;
                }

            }
        }

        // DDA sends its command through the current transMode. Card command and response errors
        // are returned as they are, skipping the denial check; any other failure sets TVR bit 0x08
        // and runs CheckDenial.
        if (flag == 2) {
            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
            ret = CapkPara.DDAAuth(transMode);
            if (ret != 0) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x08;
                if ((ret == ErrCode.ICC_CMD_ERR) || (ret == ErrCode.EMV_RSP_ERR)) return ret;
                ret = CheckDenial();
                return ret;
            }
            return (0);
        }

        // SDA path. A card asking for SDA from a terminal without it is marked not performed and
        // accepted. Otherwise bit 0x02 is set before SDAAuth runs and 0x40 is added if it fails.
        if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x40) != 0) {
            if ((TermPara.k_TermParam.Capability[2] & 0x80) == 0) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x80;
                return (0);
            }

            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x02;
            ret = CapkPara.SDAAuth();
            if (ret != 0) {
                //CA公钥验证失败
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x40;
                ret = CheckDenial();
                return ret;
            }

        } else {
            // The card supports none of the methods, so authentication is marked not performed and
            // the transaction continues.
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x80;
        }
        return (0);
    }

	
	/**
	 * Processing restrictions. It compares application versions, checks the usage control (AUC)
	 * against terminal type, transaction type and country, and checks effective and expiry dates,
	 * setting TVR Data[1] bits. It then runs denial action analysis; a match requests an AAC and
	 * returns EMV_DENIAL or the GenAC error, otherwise 0.
	 */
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
				// Terminal type 0x14 tests AUC Data[0] bit 0x02, and every other terminal type
				// tests bit 0x01. Either bit missing sets the service-not-allowed bit.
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
				// Country checks run only when the card supplies an issuer country code. Cash is
				// tested by equality while goods and services are tested by mask, so one
				// transaction type may trigger more than one of these blocks.
				if( TermPara.TermInfo.bTransType == TermPara.EMV_CASH )//现金交易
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
				
				if( (TermPara.TermInfo.bTransType & TermPara.EMV_GOODS) == TermPara.EMV_GOODS )//货物交易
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
				
				if( (TermPara.TermInfo.bTransType & TermPara.EMV_SERVICE) == TermPara.EMV_SERVICE )//服务交易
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
				
				// Cashback is judged from the cashback amount rather than the transaction type,
				// and it uses AUC Data[1] instead of Data[0].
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
			// Dates are three BCD bytes YY MM DD. A year byte of 0x50 or more (80 as an unsigned
			// int) is read as 19xx and below as 20xx, and only dates in the same century are
			// compared byte by byte. Example: effective year 0x99 with transaction year 0x24
			// passes, while effective 0x25 with transaction 0x99 sets Data[1] bit 0x20.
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

		// Expiry uses the same century rule with the opposite test. Example: expiry 25 12 31
		// against transaction 24 06 15 compares 0x24 below 0x25, so no flag; expiry year 0x99
		// against transaction year 0x24 sets Data[1] bit 0x40.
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
		if( TermActAnalyseExt(TermPara.TAC_DENIAL) != 0 )
		{
			// The same denial step as CheckDenial, repeated inline: Z1, an AAC on the first
			// GENERATE AC without CDA, then EMV_DENIAL or the GenAC error.
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
			iTemp = GenAC(1, Msg.AC_AAC, 0);
			if(iTemp != 0)
				return iTemp;
			return ErrCode.EMV_DENIAL;
		}
		
		return 0;
	}
	
	/**
	 * Terminal risk management: floor limit, random online selection and velocity checking, each
	 * enabled per application and each marking TSI Data[0] bit 0x08. Results are TVR Data[3] bits
	 * and TermPara.OnlineFlag, which EmvTransProc reads. E-cash transactions skip all of it. Card
	 * errors during velocity checking become TVR bits, since the method returns nothing.
	 */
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
		// Cleared here so only this run's random selection can force online; EmvTransProc may
		// still set it again later.
		TermPara.OnlineFlag = 0;
		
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

			// With bLimitCheckAmtAll 1 the floor limit is compared with the total
			// TransLog.EMVGetAllAmt returns for this PAN, sequence number and amount, rather than
			// the current amount alone. EmvTransProc and EmvOnlineTrans feed that log through
			// TransLog.SaveTransAmt after approvals.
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
			bigtmp=new BigInteger(stmp);
			// Equality counts as reaching the limit. Example: a floor limit of 5000 and an amount
			// of 5000 set Data[3] bit 0x80.
			if( (Amt.compareTo(bigtmp)) >= 0 )
			{
				Log.e(null, "AMT: "+Amt);
				Log.e(null, "FloorLimit: "+AppList.k_AppList[AppList.k_SelAppNo].FloorLimit);
				Elements.k_EmvData[Elements.TVR].Data[3] |= (byte)0x80;//TVR: 交易金额达最低限额或超最低限额	
			}
		}
		// Random selection always uses the current amount, whatever total the floor check used.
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
				// Produces a number from 1 to 99. Java's % can return a negative value, so
				// negatives are lifted by 99, and a result of 0 or below becomes 1.
				TermPara.k_RandSelectNum = MyHelper.PrivateGetIntRand() % 99 + 1;
				TermPara.k_RandSelectNum = (TermPara.k_RandSelectNum < 0 ) ? (TermPara.k_RandSelectNum + 99) : TermPara.k_RandSelectNum;
				Log.e( null, "TermPara.k_RandSelectNum:" + TermPara.k_RandSelectNum);
				if( (TermPara.k_RandSelectNum == 0 ) || (TermPara.k_RandSelectNum < 0) )
				{
					TermPara.k_RandSelectNum = 1;
				}
				// Below the threshold the chance of going online is TargetPer percent: a draw from
				// 1 to TargetPer selects it.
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
				// Between threshold and floor limit the percentage rises linearly from TargetPer
				// to MaxTargetPer. This branch runs only for Threshold <= amount < FloorLimit, so
				// the divisor is positive. Example: threshold 1000, floor 5000, target 20, maximum
				// 80 and amount 3000 give 20 + 60*2000/4000 = 50, so draws 1 to 50 go online.
				// Amounts at or above the floor get no draw.
				if( (Amt.compareTo(bigtmp)) < 0)
				{//但低于最低限额，则进行目标百分比计算，和随机值比较决定是否进行线上交易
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
			// Velocity checking needs both offline limits from the card and the application's
			// VelocityCheck. It reads the current ATC (9F36) and the last online ATC (9F13) with
			// GET DATA through the current interface.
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
					// An unusable ATC response marks both consecutive-offline limits exceeded and
					// card data missing, then ends risk management without the remaining checks.
					if( (tPtr == null) || (tPtr.length == 0) || (tPtr.length > Elements.k_EmvData[Elements.ATC].Data.length) )
					{
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x40;//超过连续脱机交易下限
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x20;//超过连续脱机交易上限
						Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;//IC卡数据缺失
						return;
					}
					
					MyHelper.memcpy( Elements.k_EmvData[Elements.ATC].Data, tPtr, tPtr.length);
					Elements.k_EmvData[Elements.ATC].DataLen = tPtr.length;
					// The card's ATC is also stored back into the ATC element. Two bytes are
					// combined big-endian: 01 2C gives 300. A 1-byte value keeps its signed byte
					// value.
					Atc = tPtr[0];
					len = tPtr.length;
					if( len == 2 )
					{
						iTemp=tPtr[0];
						iTemp=(iTemp<0?(iTemp+256):iTemp);
						Atc=(short)iTemp;
						Atc <<=8;
						iTemp=tPtr[1];
						iTemp=(iTemp<0?(iTemp+256):iTemp);
						iTemp=Atc+iTemp;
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
						iTemp=lAtc+iTemp;
						lAtc=(short)iTemp;
					}
					// A last online ATC of 0 marks a new card in TVR Data[1] bit 0x08.
					if( lAtc == 0 )
					{
						Elements.k_EmvData[Elements.TVR].Data[1] |= 0x08;//新卡
					}
				}
				
				if( ( ret > 0 ) && ( ret2 > 0 )) 
				{
					// An ATC not above the last online ATC sets both limit bits. Otherwise the
					// difference is compared with the lower and upper consecutive-offline limits.
					// Example: ATC 300, last online 290, lower limit 5 and upper limit 20 give 10:
					// the lower limit is exceeded (0x40) and the upper is not.
					if( Atc <= lAtc )
					{
						Elements.k_EmvData[Elements.TVR].Data[3] |= 0x60;//超过连续脱机交易上下限
					}
					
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
					// If either GET DATA failed, card data missing and both limits exceeded are
					// flagged together.
					Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;//IC卡数据缺失
					Elements.k_EmvData[Elements.TVR].Data[3] |= 0x60;//超过连续脱机交易上下限
				}
			}
		}
	}
	
	public int EmvTermActAnalyse()
	{
		return TermActAnalyse();
	}
	
	/**
	 * Checks one action (denial, online, or default for any other value) by ANDing the 5-byte TVR
	 * with the card's IAC and the application's TAC. Any shared bit returns -1 and none returns 0.
	 * A missing IAC-denial counts as all zeros and never matches, while missing online or default
	 * IACs count as all 0xFF and match any set TVR bit. Example: TVR 00 00 00 80 00 with no
	 * IAC-online returns -1 for TAC_ONLINE.
	 */
	static int TermActAnalyseExt(int Act)
	{
		byte[] cTVR = new byte[5];//本应该定义为unsigned char
		byte[] tTVR = new byte[5];
		byte[] iTVR = new byte[5];
		
		MyHelper.memcpy( cTVR, Elements.k_EmvData[Elements.TVR].Data, 5);
		if( Act == TermPara.TAC_DENIAL )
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
		else if( Act == TermPara.TAC_ONLINE )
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
	 * Full action analysis that returns a Msg.AC_* type rather than an error code. A denial match
	 * gives AAC, an online match on online-capable terminal types gives ARQC, a default match
	 * gives AAC, otherwise TC. It also writes the two-byte response code: Z1 for AAC, Y1 for TC,
	 * nothing for ARQC.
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
				return Msg.AC_AAC;
			}
		}
		
		// Only terminal types 0x22, 0x12, 0x25 and 0x15 run the online step. Other types go
		// straight to the default step, so any default match there leads to AAC.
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
					return Msg.AC_ARQC;
				}
				if( (tTVR[i] & cTVR[i]) != 0 )
				{
					return Msg.AC_ARQC;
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
				return Msg.AC_AAC;
			}
			if( (tTVR[i] & cTVR[i]) != 0 )
			{
				Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;  //终端行为分析结果
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
				return Msg.AC_AAC;
			}
		}
		
		Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;  //终端行为分析结果
		Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Y';
		Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
		
		return Msg.AC_TC;
	}
	/**
	 * Sends GENERATE AC and interprets the reply. First selects CDOL1 (value 1) or CDOL2, AcType
	 * is a Msg.AC_* value and CDAFlag asks for a CDA signature. The CDOL data is sent and appended
	 * to TermPara.CDAData; CID, ATC and AC come from the reply. Returns 0 when the answer lets the
	 * transaction proceed, EMV_DENIAL, EMV_NOT_ACCEPT, EMV_CID_ERR passed through from CDA
	 * checking, or data and card errors.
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
		byte ucCIDType;
		byte uc9F4BExist;
		
		String tcsrc,tmpstr;

		buff = new byte[600];
		tempbuf = new byte[1024];
		tIdx = 0;
		pTDol = new byte[600];

		nTDolLen = 0;
		len = 0;
		ucCIDType = 0;
		uc9F4BExist = 0;
		// Look for the TDOL tag (98) inside the CDOL
		if (1 == First)
			tPtr = Tlv_Fci.SearchTLV(1, (short) 0x98, Elements.k_EmvData[Elements.CDOL1].Data, Elements.k_EmvData[Elements.CDOL1].DataLen);
		else
			tPtr = Tlv_Fci.SearchTLV(1, (short) 0x98, Elements.k_EmvData[Elements.CDOL2].Data, Elements.k_EmvData[Elements.CDOL2].DataLen);

		// When the CDOL asks for a TDOL hash, the card's TDOL is used, otherwise the application's
		// stored TDOL whose first byte is its length. The filled TDOL data is hashed with rsa into
		// the 20-byte TC element before the CDOL is filled, so ProcDOL for the CDOL can include
		// the hash.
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
				return ErrCode.EMV_DATA_ERR;
			
			tcsrc = BCDHelper.bcdToString(buff, 0, 2*len);
			Log.e(null,tcsrc);
			
			Elements.k_EmvData[Elements.TC].DataLen = 20;
			rsa.Hash(buff, len, Elements.k_EmvData[Elements.TC].Data);

		}

		// The response code bytes are left to the caller; only their length is set here, and not
		// at all for ARQC.
		if (AcType != Msg.AC_ARQC)
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;

		// P1 of GENERATE AC: 0x10 requests CDA, 0x40 and 0x80 select the cryptogram type
		if (CDAFlag == 0 || AcType == Msg.AC_AAC)
			ucCIDType = 0x00;
		else
			ucCIDType = 0x10;

		// Example: TC with CDA gives 0x10 | 0x40 = 0x50, ARQC without CDA gives 0x80, and AAC
		// always gives 0x00 since CDA is never asked for with an AAC.
		if (AcType == Msg.AC_TC)
			ucCIDType |= 0x40;
		else if (AcType == Msg.AC_ARQC)
			ucCIDType |= 0x80;

		
		if (1 == First)
		{
			len = Tlv_Fci.ProcDOL(0, transMode, Elements.k_EmvData[Elements.CDOL1].Data, Elements.k_EmvData[Elements.CDOL1].DataLen, tempbuf);
			if (len < 0)
			{
				return ErrCode.EMV_DATA_ERR;
			}
		}
		else
		{
			len = Tlv_Fci.ProcDOL(0, transMode, Elements.k_EmvData[Elements.CDOL2].Data, Elements.k_EmvData[Elements.CDOL2].DataLen, tempbuf);
			if (len < 0)
			{
				return ErrCode.EMV_DATA_ERR;
			}

		}
		// len2 keeps the CDOL data length for the command, because len is reused for the response
		// below.
		len2 = len;

		// CDOL data is appended after the PDOL data from GPO, building the input CDAAuth checks
		// later; the first and the second GENERATE AC each append again. An overflow returns
		// EMV_DATA_ERR before anything is sent to the card.
		if (TermPara.CDADataLen < 0 || len > TermPara.CDAData.length - TermPara.CDADataLen)
		{
			return ErrCode.EMV_DATA_ERR;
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

		// TSI Data[0] bit 0x20 is set as soon as the card answers. CID, ATC and AC are cleared so
		// values from an earlier GENERATE AC cannot pass the checks below.
		Elements.k_EmvData[Elements.TSI].Data[0] |= 0x20;

		Elements.k_EmvData[Elements.CID].DataLen = 0;
		Elements.k_EmvData[Elements.ATC].DataLen = 0;
		Elements.k_EmvData[Elements.AC].DataLen = 0;

		if ((buff[0] != (byte) 0x80) && (buff[0] != 0x77))
		{
			return ErrCode.EMV_DATA_ERR;
		}
		if (buff[0] == (byte) 0x80)
		{
			// A format-1 value holds CID (1 byte), ATC (2) and AC (8), then optional issuer
			// application data of up to 32 bytes. Example: an 18-byte value gives 7 bytes of
			// issuer data; fewer than 11 bytes is a response error.
			tPtr = Tlv_Fci.SearchTLV(0, (short) 0x80, buff, len);
			if (tPtr == null)
			{
				return ErrCode.EMV_RSP_ERR;
			}
			len2 = tPtr.length;
			if (len2 < 11)
			{
				return ErrCode.EMV_RSP_ERR;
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
				if (len2 > 32 || len2 > Elements.k_EmvData[Elements.IAPP_DATA].Data.length)
				{
					return ErrCode.EMV_RSP_ERR;
				}
				Elements.k_EmvData[Elements.IAPP_DATA].DataLen = len2;
				System.arraycopy(tPtr, 11, Elements.k_EmvData[Elements.IAPP_DATA].Data, 0, len2);

				// For e-cash the balance is refreshed from the new issuer data only when EC_IAC is
				// 6 bytes; otherwise it is set to -1.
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
			
			// A format-1 reply carries no signature, so when CDA was requested a TC or ARQC counts
			// as CDA failure (TVR 0x04). On the first GENERATE AC a TC is declined and an ARQC
			// goes on with 0; on the second either one is declined.
			if ((CDAFlag != 0)
	                && (((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64 == Msg.AC_TC)
	                || ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64 == Msg.AC_ARQC))) {
	            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
	            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
	            if (First == 1) {
	                if (((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64) == Msg.AC_TC) {
	                    return ErrCode.EMV_DENIAL;
	                }
	                else {
	                	return 0;
	                }
	            }
	            else {
	                return ErrCode.EMV_DENIAL; 
	            }
	        }

		}
		else
		{
			// With CDA, the 0x77 template minus its signed dynamic data becomes the rest of the
			// CDA input, appended at CDADataLen. Whether 9F4B was found decides the failure and
			// success checks further down.
			if ((CDAFlag != 0))
			{
				{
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
						while ((tIdx + 1 < tPtr3.length) && ((tPtr3[tIdx] != (byte) 0x9F) || (tPtr3[tIdx + 1] != 0x4B)))
							tIdx++;
						if (tIdx + 1 >= tPtr3.length)
						{
							return ErrCode.EMV_DATA_ERR;
						}
						System.arraycopy(tPtr3, 0, tBuf, tLen, tIdx);
						tLen += tIdx;


						// Skips the 9F4B TLV: two tag bytes, a length field of one byte for values
						// under 128 or two bytes for longer ones, then the value. Example: 9F4B at
						// offset 20 with a 128-byte value resumes copying at 20 + 2 + 2 + 128 =
						// 152.
						if (tPtr.length >= 128)
						{
							tIdx = tIdx + 2 + tPtr.length + 2;
						}
						else
						{
							tIdx = tIdx + 2 + tPtr.length + 1;
						}

						if (tIdx < (tPtr3.length - 1))
						{
							System.arraycopy(tPtr3, tIdx, tBuf, tLen, tPtr3.length - tIdx);
							tLen += tPtr3.length - tIdx;
						}

						if (TermPara.CurCDADataLen < 0 || tLen > TermPara.CDAData.length - TermPara.CurCDADataLen)
						{
							return ErrCode.EMV_DATA_ERR;
						}
						System.arraycopy(tBuf, 0, TermPara.CDAData, TermPara.CurCDADataLen, tLen);
						TermPara.CurCDADataLen += tLen;

						uc9F4BExist = 1;

					}
				}
			}
			// The 0x77 template is parsed into the element table here whatever CDA did, which is
			// how CID, ATC and AC get their values for this response form.
			Tlv_Fci.AnalyseTLV(buff, len, 0);
		}

		
        
		// Without CDA the AC must be exactly 8 bytes. The top two CID bits give the returned type:
		// CID 0x80 gives (0x80 & 0xC0) / 64 = 2, which is then compared with the Msg.AC_*
		// constants.
		if (Elements.k_EmvData[Elements.CID].DataLen != 0 && Elements.k_EmvData[Elements.ATC].DataLen != 0)
		{
			if (CDAFlag == 0 && Elements.k_EmvData[Elements.AC].DataLen != 8)
			{
				return ErrCode.EMV_DATA_ERR;
			}
			ucCIDType = (byte) ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64);
			
			// When Msg.emvCheckACType returns 1 for the requested and returned types, the answer
			// is rejected: a data error on the first GENERATE AC, a denial on the second, with CDA
			// marked failed if it was requested.
			if (1 == Msg.emvCheckACType(AcType, ucCIDType))
			{
				if (CDAFlag != 0)
				{
					Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
					Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
				}

				if (First == 1)
				{
					return ErrCode.EMV_DATA_ERR;
				}
				else
				{
					return ErrCode.EMV_DENIAL;
				}
			}
			else
			{
				// CID low three bits equal to 1 are answered with EMV_NOT_ACCEPT before any CDA
				// handling.
				if ((Elements.k_EmvData[Elements.CID].Data[0] & (byte) 0x07) == 1)
				{
					return ErrCode.EMV_NOT_ACCEPT;
				}

				if (CDAFlag != 0)
				{
					Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
					if (ucCIDType == Msg.AC_AAC)
					{
						// An AAC under CDA is a denial whether or not it is signed; without a
						// signature it still needs an 8-byte AC first.
						if (uc9F4BExist == 1)
						{
							return ErrCode.EMV_DENIAL;
						}
						if (Elements.k_EmvData[Elements.AC].DataLen != 8)
						{
							return ErrCode.EMV_DATA_ERR;
						}
						if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x01) != 0)
						{
							return ErrCode.EMV_NOT_ACCEPT;
						}
						else
						{
							return ErrCode.EMV_DENIAL;
						}
					}
					else
					{
						// A TC or ARQC under CDA must carry 9F4B; CDAAuth then checks it over
						// CDAData up to CurCDADataLen.
						if (uc9F4BExist == 0)
						{
							return ErrCode.EMV_DATA_ERR;
						}
						else
						{
							tmpstr = BCDHelper.bcdToString(TermPara.CDAData, 0, 2*TermPara.CurCDADataLen);
							Log.e(null, "cdadata2:" + tmpstr);
							ret = CapkPara.CDAAuth(TermPara.CDAData, TermPara.CurCDADataLen);
							
							
						}
						
						// CDA failure: the second GENERATE AC always declines. The first lets an
						// ARQC go online (returning 0, or EMV_CID_ERR when CDAAuth reported it)
						// and declines a TC. TVR Data[0] bit 0x04 carries the failure on to
						// EmvTransProc.
						if (ret != 0)
						{
							ucCIDType = (byte) ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) / 64);
							Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
							if (First != 1)
							{ 
								return ErrCode.EMV_DENIAL;
							}
							else
							{
								if (ucCIDType == Msg.AC_ARQC)
								{
									if (ret == ErrCode.EMV_CID_ERR)
									{
										return ErrCode.EMV_CID_ERR;
									}
									return 0;
								}
								else
								{
									if (ucCIDType == Msg.AC_TC)
									{
										if (ret == ErrCode.EMV_CID_ERR)
										{
											return ErrCode.EMV_DENIAL;
										}

										return ErrCode.EMV_DENIAL;
									}

								}
							}

						}
					}
				}
				if (ucCIDType == Msg.AC_AAC)
				{
					if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x07) == 1)
					{
						return ErrCode.EMV_NOT_ACCEPT;
					}

					return ErrCode.EMV_DENIAL;
				}
				
				// A CDA failure already in the TVR decides the result when CDAFlag is 1: TC is
				// declined and ARQC continues. Every other case returns 0.
				if ((Elements.k_EmvData[Elements.TVR].Data[0] & (byte) 0x04) == 4 )
				{
					if (CDAFlag == 1)
					{
						if (ucCIDType == Msg.AC_TC)
						{
							return ErrCode.EMV_DENIAL;
						}
						else
						{
							if (ucCIDType == Msg.AC_ARQC)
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
			return ErrCode.EMV_DATA_ERR;
		}

	}

	/**
	 * Returns 1 when the CID asks for an advice (bit 0x08) or any issuer script result has been
	 * recorded; otherwise 0.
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
	


	/**
	 * Lists the verification methods the terminal should prepare, writing codes into pCvmType and
	 * returning their count, or EMV_DATA_ERR. Codes: 0x01 plaintext PIN, 0x04 enciphered PIN, 0x02
	 * online PIN, 0x1E signature, 0x1F no CVM, 0x20 document check, 0x00 fail. It resets every
	 * stored result and the list position, so call it first, then the EmvSet...Result methods,
	 * then EmvDoHolderVerify. pCvmType needs room for (list length - 8) / 2 codes.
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

		// CVR starts as 3F 00 00, the value kept when the card does no cardholder verification.
		Elements.k_EmvData[Elements.CVR].DataLen= 3;
		Elements.k_EmvData[Elements.CVR].Data[0]= 0x3F;
		Elements.k_EmvData[Elements.CVR].Data[1]= 0;
		Elements.k_EmvData[Elements.CVR].Data[2] = 0;

		// AIP Data[0] bit 0x10 clear means the card does no cardholder verification, so zero
		// methods are listed. A list of 8 bytes or fewer holds only the amounts and is flagged as
		// missing card data; an odd number of rule bytes is malformed.
		if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x10) == 0)
		{
			return 0;
		}
		else
		{
			if (Elements.k_EmvData[Elements.CVM].DataLen <= 8)
			{
				Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
				return 0;
			}
			if (((Elements.k_EmvData[Elements.CVM].DataLen - 8) % 2) != 0)
			{
				return ErrCode.EMV_DATA_ERR;
			}
			Elements.k_EmvData[Elements.TSI].Data[0] |= 0x40;

			// Amounts X and Y from the head of the CVM list
			X = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data);
			Y = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data, 4);

			// Each rule is a method byte and a condition byte. Conditions 0 to 5 test transaction
			// type, terminal type and support; 6 to 9 compare amount X or Y with the transaction
			// amount only when the application currency equals the terminal's. Example: condition
			// 7 with X 5000 and amount 6000 applies, while condition 6 does not.
			for (int i = 8; i + 2 <= Elements.k_EmvData[Elements.CVM].DataLen; i += 2)
			{
				CheckCVM = 0;
				Log.d("EmvCore", "CVM:" + Elements.k_EmvData[Elements.CVM].Data[i+1]);
				char ch;
				if (Elements.k_EmvData[Elements.CVM].Data[i + 1] < 0x06)
				{
					ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3f);
					Log.d("EmvCore", "CVM--->ch:" + (int)ch);
					switch (Elements.k_EmvData[Elements.CVM].Data[i + 1])
					{
						case 0x00:
							CheckCVM = 1;
							break;
						// Condition 1 applies to cash transactions when the terminal type's low
						// nibble is 4, 5 or 6.
						case 0x01:
							ch = (char) (TermPara.k_TermParam.TerminalType & 0x0f);

							if (TermPara.TermInfo.bTransType == TermPara.EMV_CASH)
							{
								if (ch > 3 && ch < 7)
								{
									CheckCVM = 1;
								}
							}
							break;
						case 0x02:
							if ((TermPara.TermInfo.bTransType != TermPara.EMV_CASH) && ((TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) != TermPara.EMV_CASHBACK))
							{
								CheckCVM = 1;
							}


							break;
						// Condition 3 applies when the terminal supports the method: Capability[1]
						// bit 0x80 for 1 or 3, 0x40 for 2, 0x20 for 0x1E, 0x10 for 4 or 5, 0x08
						// for 0x1F and 0x01 for 0x20. Methods 3 and 5 also need signature support,
						// and method 2 needs the application's OnlinePinSpt equal to 1.
						case 0x03:
							if (((TermPara.k_TermParam.Capability[1] & 0x80) == 0x80) && ((ch == 1) || (ch == 3))
							|| ((TermPara.k_TermParam.Capability[1] & 0x40) == 0x40) && (ch == 2)
							|| ((TermPara.k_TermParam.Capability[1] & 0x20) == 0x20) && (ch == 0x1E)
							|| ((TermPara.k_TermParam.Capability[1] & 0x10) == 0x10) && ((ch == 4) || (ch == 5))
							|| ((TermPara.k_TermParam.Capability[1] & 0x08) == 0x08) && (ch == 0x1F)
							|| ((TermPara.k_TermParam.Capability[1] & 0x01) == 0x01) && (ch == 0x20))
							{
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
						// Condition 4 applies to cash when the terminal type's low nibble is below
						// 4; condition 5 applies to any transaction type carrying the cashback
						// bit.
						case 0x04:
							if (TermPara.TermInfo.bTransType == TermPara.EMV_CASH && (TermPara.k_TermParam.TerminalType & 0x0F) < 0x04)
							{
								CheckCVM = 1;
							}
							break;
						case 0x05:
							if ((TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) == TermPara.EMV_CASHBACK)
							{
								CheckCVM = 1;
							}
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
										CheckCVM = 1;
									}
									break;
								case 0x08:
									if (BigInteger.valueOf(Y).compareTo(TermPara.AuthAmt) > 0)
									{
										CheckCVM = 1;
									}
									break;
								case 0x09: 
									if (BigInteger.valueOf(Y).compareTo(TermPara.AuthAmt) < 0)
									{	
										CheckCVM = 1;
									}
									break;
								default:
									break;
							}
						}
					}
				}

				ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3F);
				// A rule whose condition fails is skipped and the list always continues, whatever
				// the continue bit of its method byte says.
				if (0x00 == CheckCVM)
				{
					Elements.k_EmvData[Elements.CVR].Data[2] = 1;
					continue;
				}
				else
				{
					Elements.k_EmvData[Elements.CVR].Data[2] = 1;

					// PIN methods the terminal cannot perform are not listed. TVR Data[2] bit 0x10
					// is set only when the terminal has neither plaintext (0x80) nor enciphered
					// (0x10) PIN support. Methods 3 and 5 combine a PIN with a signature, so they
					// need 0xA0 or 0x30 respectively in full.
					if ((ch == 1) || (ch == 3))
					{
						if ((ch == 1) && ((TermPara.k_TermParam.Capability[1] & 0x80) == 0)
							|| (ch == 3) && ((TermPara.k_TermParam.Capability[1] & 0xA0) != 0xA0))
						{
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
					    // No-CVM is recorded in the CVR at once with result 2, since it needs no
					    // further step from the caller.
					    if ((TermPara.k_TermParam.Capability[1] & (byte) 0x08) != 0)
					    {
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
						// An unknown method sets TVR Data[2] bit 0x40 and adds nothing to the
						// list.
						Elements.k_EmvData[Elements.TVR].Data[2] |= (byte) 0x40;
					}
				}
				// After a rule applied, bit 0x40 of its method byte decides whether later rules
				// are still considered. Example: rules 42 03 then 1E 03 list online PIN (0x42 has
				// 0x40 set, so go on) then signature (0x1E lacks it, so stop), returning 2.
				if ((Elements.k_EmvData[Elements.CVM].Data[i] & 0x40) == 0)
				{
					break;
				}
			}

			g_iTotalVerifyStep = idx;
			return idx;
		}
	}



	// 持卡人验证
	public int EmvDoHolderVerify() {
		// Applies the CVM list using the results the caller stored after EmvGetCvmList, resuming
		// at g_iHolderVerifyPinStep. Conditions are re-evaluated as in EmvGetCvmList. Returns 0
		// when verification ends (success, unknown or failure recorded in CVR and TVR), an abort
		// code from CheckVerifyRet, or -99 when a method failed and another listed one remains;
		// the caller then collects that method's result and calls again.
		int ret;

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
		if ((Elements.k_EmvData[Elements.CVM].DataLen - 8) % 2 != 0) {

			return ErrCode.EMV_DATA_ERR;
		}
		Elements.k_EmvData[Elements.TSI].Data[0] |= 0x40;//已经执行持卡人验证

		/* 金额比较 */
		long X, Y;
		X = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data);
		Y = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data, 4);

		while (true) {
			if (g_iHolderVerifyPinStep + 2 > Elements.k_EmvData[Elements.CVM].DataLen)// 因为要访问Data[g_iHolderVerifyPinStep]和Data[g_iHolderVerifyPinStep+1]。
				break;

			/* 检查是否合乎CVM持卡人认证条件 */
			/* 必须条件：终端支持该CVM处理 并且满足CVM List指定的IF条件 */
			int CheckCVM = 0;// 0:不进行该方式验证 1：需要进行该方式验证
			char ch = (char) (Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep] & 0x3F);
			// The condition codes mirror EmvGetCvmList. For codes 6 to 9 a missing or different
			// application currency means the rule does not apply.
			switch ((Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1])) {
			case 0:
				CheckCVM = 1;
				break;
			case 1:
				ch = (char) (TermPara.k_TermParam.TerminalType & 0x0F);
				if ((TermPara.TermInfo.bTransType == TermPara.EMV_CASH) && (ch > 0x03 && ch < 0x07))// 1：需要进行该方式验证
				{
					CheckCVM = 1;// 1：需要进行该方式验证
				}
				break;
			case 2:
				if ((TermPara.TermInfo.bTransType != TermPara.EMV_CASH)
						&& ((TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) != TermPara.EMV_CASHBACK)) {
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
				if (TermPara.TermInfo.bTransType == TermPara.EMV_CASH
						&& (TermPara.k_TermParam.TerminalType & 0x0F) < 0x04) {
					CheckCVM = 1;
				}
				break;
			case 5:
				if ((TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) == TermPara.EMV_CASHBACK) {
					CheckCVM = 1;
				}
				break;
			case 6:
			case 7:
			case 8:
			case 9:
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
				// A rule that does not apply is recorded with CVR result 1 and skipped without
				// consulting its continue bit.
				Elements.k_EmvData[Elements.CVR].Data[2] = 1;// 条件不满足，跳过该持卡人方式

				g_iHolderVerifyPinStep += 2;
				continue;
			} else {
				Elements.k_EmvData[Elements.CVR].Data[2] = 1;
				// Offline plaintext PIN: the stored g_PlainVerifyResult decides. A blocked PIN
				// sets TVR Data[2] bit 0x20 before CheckVerifyRet, which may abort. Success
				// records CVR 2, or 0 for method 3, which also needs a signature and therefore
				// sets k_PrintReceipt.
				if ((ch == 0x01)
						|| (ch == 0x03))
				{
					// 脱机明文PIN码
					if ((ch != 0x01 || (TermPara.k_TermParam.Capability[1] & 0x80) != 0)
							&& (ch != 0x03 || (TermPara.k_TermParam.Capability[1] & 0xA0) == 0xA0))// 脱机明文PIN验证支持
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码

						ret = g_PlainVerifyResult;// 从上次的验证结果中获取

						if (ret == ErrCode.EMV_PIN_BLOCK)
						{
							Elements.k_EmvData[Elements.TVR].Data[2] |= 0x20;
						}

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
							// Failure moves to the next rule and counts one more tried method.
							// When the count reaches g_iTotalVerifyStep every listed method has
							// failed, so TVR Data[2] bit 0x80 is set and 0 returned; otherwise -99
							// asks for another call. Example: with two listed methods the first
							// failure returns -99 and the second sets 0x80.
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
					// Reached only when the terminal lacks this PIN method. Bit 0x10 is set only
					// if it has no offline PIN support at all; the continue bit below then
					// decides.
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

						if (ret == ErrCode.EMV_PIN_BLOCK)
						{
							Elements.k_EmvData[Elements.TVR].Data[2] |= 0x20;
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
					// Online PIN: success means the PIN was captured, not verified, so the CVR
					// result is 0 and TVR Data[2] bit 0x04 is set. No blocked-PIN check applies
					// here.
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
					// Signature needs no stored result: the CVR result is unknown, receipt
					// printing is requested and the method is counted.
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
					// No-CVM ends verification as successful when the terminal supports it.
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
					// The document check reads g_CertVerifyResult without CheckVerifyRet, so it
					// never aborts; its tests for methods 3 and 5 cannot match here, so success
					// always records 2.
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
					// Method 0 fails CVM processing at once: TVR Data[2] bit 0x80 is set and 0
					// returned.
					if (ch == 0x00)// CVM处理失败
					{
						Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep];// CVM规定的验证方法编码
						Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[g_iHolderVerifyPinStep + 1];// CVM规定的条件编码
						Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
						g_iTotalVerifyStepBack++;
						return 0;
					}

					// An unrecognised method sets 0x40 and falls through to the continue-bit test
					// below.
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
		// Running out of rules, or stopping at a rule without the continue bit, means verification
		// failed.
		Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
		return 0;
	}

	// 根据验证返回值设置TVR，需中止处理时返回该值
	static int CheckVerifyRet(int ret) {

		// A missing PIN pad (0x10) or a bypassed PIN (0x08) only marks the TVR and returns 0, so
		// the caller treats it as a failed method. Time-out, cancel and card errors are returned
		// to abort. Every other code returns 0.
		if (ret == ErrCode.EMV_NO_PINPAD)
			Elements.k_EmvData[Elements.TVR].Data[2] |= 0x10;
		else if (ret == ErrCode.EMV_NO_PASSWORD)
			Elements.k_EmvData[Elements.TVR].Data[2] |= 0x08;
		else if (ret == ErrCode.EMV_TIME_OUT || ret == ErrCode.EMV_USER_CANCEL
				|| ret == ErrCode.ICC_CMD_ERR || ret == ErrCode.EMV_RSP_ERR)
			return ret;
		return 0;
	}

	/**
	 * Terminal action analysis and the first GENERATE AC. A denial match requests an AAC; forced
	 * online, the online IAC or TAC, random selection or e-cash set OnlineFlag and request an
	 * ARQC; otherwise a TC is requested. Returns 0 for offline approval, EMV_NEED_ONLINE or
	 * EMV_NEED_ONLINE_EC to go online, EMV_DENIAL, or a card or data error.
	 */
	public int EmvTransProc() {
		int ret;
		int CDAAuthFlag = 0;
		// CDA is requested only when card (AIP 0x01) and terminal (Capability[2] 0x08) support it
		// and EmvCardAuth has not already failed it. The choice is stored in TermPara.CDAFlag for
		// EmvOnlineTrans.
		if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x01) != 0)//卡片支持CDA功能
			&& ((TermPara.k_TermParam.Capability[2] & 0x08) != 0)//终端CDA开启
			&& ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04) == 0))//CDA未失败
		{
			CDAAuthFlag = 1;
		}
		if (TermActAnalyseExt(TermPara.TAC_DENIAL)!=0)
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			ret = GenAC(1,Msg.AC_AAC,0);//请求AAC，不进行CDA
			if(ret!=0)
				return ret;
			else
				return ErrCode.EMV_DENIAL;
		}
		if(TermPara.TermInfo.bForcedOnline==1){
			Elements.k_EmvData[Elements.TVR].Data[3] |= 0x08;//强制联机
			TermPara.OnlineFlag=1;
		}

		// OnlineFlag may already be 1 from EmvRiskManagement's random selection; the online check
		// runs only while it is still 0.
		if(TermPara.OnlineFlag == 0)
		{
			if(TermActAnalyseExt(TermPara.TAC_ONLINE)!=0)
				TermPara.OnlineFlag=1;
		}

		if(TermPara.OnlineFlag == 0)
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			if( ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04)!=0)&&CDAAuthFlag==1)
			{
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
				ret = GenAC(1,Msg.AC_AAC,0);//请求AAC，不进行CDA
				if(ret!=0)
					return ret;
				else
					return ErrCode.EMV_DENIAL;
			}
			// An e-cash transaction that the Ec module would send online sets OnlineFlag even when
			// action analysis would approve offline.
			if(Ec.emvGetTmECTransFlg()==1 && Elements.k_EmvData[Elements.EC_TSI].Data[0]==1 && Ec.emvCheckECTransACType()==Msg.AC_ARQC)
				TermPara.OnlineFlag=1;
		}
		TermPara.CDAFlag = CDAAuthFlag;

		if (TermPara.OnlineFlag == 0)
		{
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x59;//脱机批准
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			// Y1 is set before the TC request and replaced by Z1 right after it, so any return
			// below other than offline approval leaves Z1. EMV_CID_ERR is tolerated here and
			// settled by the CID checks that follow.
			ret = GenAC(1,Msg.AC_TC,CDAAuthFlag);//请求TC
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			
			if(ret != 0 && ret != ErrCode.EMV_CID_ERR)//CDA失败AAC NDA日志需保存
				return ret;

			// CID bit 0x40 is a TC: approved offline unless CDA failed, in which case a second
			// GENERATE AC asks for an AAC. An approved amount is logged through
			// TransLog.SaveTransAmt.
			if ((Elements.k_EmvData[Elements.CID].Data[0] & 0x40) != 0)//TC
			{
				if( ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x04)!=0)&&CDAAuthFlag==1)
				{
					Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
					Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
					Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
					ret = GenAC(0,Msg.AC_AAC,0);
					if(ret!=0)
						return ret;
					else
						return ErrCode.EMV_DENIAL;
				}

				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x59;//脱机批准
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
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
					ret = GenAC(0,Msg.AC_AAC,0);
					if(ret!=0)
						return ret;
					else
						return ErrCode.EMV_DENIAL;
				}

				return ErrCode.EMV_NEED_ONLINE;
			}
			else
			{
				return ErrCode.EMV_DATA_ERR;
			}

		}
		{
			// Online path: an ARQC request. EMV_CID_ERR from CDA checking leads to a second
			// GENERATE AC for an AAC and EMV_DENIAL.
			ret = GenAC(1,Msg.AC_ARQC,CDAAuthFlag);//ARQC请求
			Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
			Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
			Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
			if(ret!=0 && ret != ErrCode.EMV_CID_ERR)
			{
				return ret;
			}

			if(ret==ErrCode.EMV_CID_ERR)
			{
				Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
				Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;//脱机拒绝
				Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x31;
				ret = GenAC(0,Msg.AC_AAC,0);
				if(ret!=0)
					return ret;
				else
				    return ErrCode.EMV_DENIAL;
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
						ret = GenAC(0,Msg.AC_AAC,0);
						if(ret!=0)
							return ret;
						else
							return ErrCode.EMV_DENIAL;
					}
				}
				
				// For an online e-cash transaction the stored online PIN block is cleared before
				// EMV_NEED_ONLINE_EC is returned.
				if(Ec.emvGetTmECTransFlg()==1 && Elements.k_EmvData[Elements.EC_TSI].Data[0]==1 && Ec.emvCheckECTransACType()==Msg.AC_ARQC)
				{
					Arrays.fill(TermPara.g_onlinepin, (byte) 0);
					return ErrCode.EMV_NEED_ONLINE_EC;
				}
				return ErrCode.EMV_NEED_ONLINE;
			}
		}
	}



    //联机交易处理
    //onlineResult:联机结果
    //RspCode:联机响应码
    //AuthCode:授权码
    //AuthCodeLen:授权码长度
    //IAuthData:发卡行认证数据
    //IAuthDataLen:发卡行认证数据长度
    //Script:发卡行脚本数据，71/72模板
    //ScriptLen:脚本数据长度
    //return:0交易接受，其他值表示拒绝或出错
    public int EmvOnlineTrans(int onlineresult, byte[] RspCode, byte[] AuthCode, int AuthCodeLen, byte[] IAuthData, int IAuthDataLen, byte[] Script, int ScriptLen) {
        int Ret;
        int ret = onlineresult;

        byte[] bufOut = new byte[512];
        byte[] szStatus = new byte[2];

        // An aborted online attempt ends as a denial without a second GENERATE AC or any script
        // processing.
        if (ret == Msg.ONLINE_ABORT) {
            return ErrCode.EMV_DENIAL;
        }
        // The host response code is stored for the record but does not choose the AC type; only
        // onlineresult does.
        if (RspCode != null) {
            Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AUTH_RESP].Data, RspCode, 2);
        }
        if (AuthCodeLen != 0) {
            Elements.k_EmvData[Elements.AUTH_CODE].DataLen = AuthCodeLen;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AUTH_CODE].Data, AuthCode, AuthCodeLen);
        }

        // Issuer authentication data is capped at 16 bytes. EXTERNAL AUTHENTICATE runs only when
        // AIP Data[0] bit 0x04 is set; a failure sets TVR Data[4] bit 0x40 but does not stop the
        // transaction.
        if (IAuthDataLen != 0) {
            if (IAuthDataLen > 16) {
                IAuthDataLen = 16;
            }
            Elements.k_EmvData[Elements.IA_DATA].DataLen = IAuthDataLen;
            MyHelper.memcpy(Elements.k_EmvData[Elements.IA_DATA].Data, IAuthData, IAuthDataLen);

            if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x04) != 0) {
                //卡片支持发卡行认证时执行外部认证
                Elements.k_EmvData[Elements.TSI].Data[0] |= 0x10;
                Log.e(null, "transMode==" + transMode);

                if (transMode == 4) {

                    Ret = PosPicc.PiccExternalAuth(IAuthData, IAuthDataLen, bufOut, szStatus);
                    if (Ret < 0) {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x40;
                    }
                } else {
                    Ret = PosIcc.IccExternalAuth(IAuthData, IAuthDataLen, bufOut, szStatus);
                    if (Ret < 0) {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x40;
                    }
                }
            }
        }


        // Transaction types 145, 147 and 148 need issuer scripts; without any they are declined
        // before the second GENERATE AC.
        if ((Script == null || ScriptLen == 0) && (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148 )) {
            return ErrCode.EMV_DENIAL;
        } else {
            Log.e(null, "Script = " + Script + ",TermPara.TermInfo.bTransType=" + TermPara.TermInfo.bTransType);

            if (ScriptLen != 0) {
                // 0x71 scripts run before the second GENERATE AC and 0x72 scripts after it.
                // ProcScriptTemp returns EMV_DENIAL when a required script is missing or invalid.
                Ret = ProcScriptTemp(transMode, 0x71, Script, ScriptLen);
                if (Ret == ErrCode.EMV_DENIAL) {
                    return ErrCode.EMV_DENIAL;
                }
            }

            Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
            // ONLINE_FAILED runs default action analysis: a match ends as ONLINE_DENIAL with
            // response Z3, no match as ONLINE_APPROVE with Y3. Any onlineresult other than these
            // three is a data error.
            if (ret == Msg.ONLINE_FAILED)//联机成功，二次行为分析
            {
                if (TermActAnalyseExt(TermPara.TAC_DEFAULT) != 0) {
                    Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x33;
                    ret = Msg.ONLINE_DENIAL;//二次行为分析，脱机拒绝
                } else {
                    Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x59;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x33;
                    ret = Msg.ONLINE_APPROVE;//二次行为分析，脱机接受
                }
            } else if (ret != Msg.ONLINE_DENIAL && ret != Msg.ONLINE_APPROVE) {
                return ErrCode.EMV_DATA_ERR;
            }
            // Denial: an AAC is requested, then 0x72 scripts run unless the card stopped answering
            // (ICC_CMD_ERR). A GenAC error is returned in place of EMV_DENIAL.
            if (ret == Msg.ONLINE_DENIAL) {
                Ret = GenAC(0, Msg.AC_AAC, 0);
                if (ScriptLen != 0 && Ret != ErrCode.ICC_CMD_ERR) {
                    if (ProcScriptTemp(transMode, 0x72, Script, ScriptLen) == ErrCode.EMV_DENIAL) {
                        return ErrCode.EMV_DENIAL;
                    }
                }

                if (Ret == 0) {
                    return ErrCode.EMV_DENIAL;
                } else {
                    return Ret;
                }
            } else//联机允许或者脱机接受
            {
                // Approval: a TC is requested with the CDA choice from EmvTransProc. Only a CID
                // whose top two bits are 01 counts as approved, and the amount is then logged.
                Ret = GenAC(0, Msg.AC_TC, TermPara.CDAFlag);
                if (ScriptLen != 0 && Ret != ErrCode.ICC_CMD_ERR) {
                    if (ProcScriptTemp(transMode, 0x72, Script, ScriptLen) == ErrCode.EMV_DENIAL) {
                        return ErrCode.EMV_DENIAL;
                    }
                }

                if (Ret != 0) {
                    return Ret;
                }

                if ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) != 0x40) {
                    return ErrCode.EMV_DENIAL;
                }

                TransLog.SaveTransAmt(Elements.k_EmvData[Elements.PAN_SEQ].Data, Elements.k_EmvData[Elements.PAN_SEQ].DataLen, Elements.k_EmvData[Elements.PAN].Data, Elements.k_EmvData[Elements.PAN].DataLen, TermPara.AuthAmt);
                return 0;
            }
        }
    }



    //设置证书验证结果
    public void EmvSetCertVerifyResult(int result) {
        // Read by EmvDoHolderVerify for the document-check method; 0 means success. Set it after
        // EmvGetCvmList, which resets it.
        g_CertVerifyResult = result;
    }

    //设置明文验证结果
    public void EmvSetPlainVerifyResult(int result) {
        // Read for offline plaintext PIN methods; a blocked-PIN code also sets the TVR PIN-block
        // bit. Set it after EmvGetCvmList.
        g_PlainVerifyResult = result;
    }

    //设置加密PIN验证结果
    public void EmvSetEncryPinResult(int result) {
        // Read for offline enciphered PIN methods, with the same rules as the plaintext result.
        g_EncryPinResult = result;
    }

    //设置联机pin验证结果
    public void EmvSetOnlinePinResult(int result) {
        // Read for the online PIN method; 0 means a PIN was captured for the host.
        g_OnlinePinResult = result;
    }

    //设置指纹识别结果
    public void EmvSetFingerResult(int result) {
        g_FingerVerifyResult = result;
    }

    //发卡行脚本处理
    //mode:模式，4为非接
    //Temp:脚本类型，0x71,0x72
    //Script:脚本内容(可含9F18脚本标识，后跟86指令)
    //Scriptlen:脚本内容长度
    //return:0处理完成，-1脚本格式无效
    static int ProcScript(int mode, int Temp, byte[] Script, int Scriptlen) {
        int iLen = 0, i = 0, j;
        int ret, len, CmdCnt = 0;
        int ch;
        // Commands are collected as length-prefixed entries before any is sent, so a malformed
        // script sends nothing at all.
        byte[] IccCmdBuf = new byte[Math.max(200, Scriptlen)];
        byte[] tmpBuf = new byte[1024];
        byte[] dataout = new byte[1024];
        byte[] sw = new byte[2];
        int ScriptNum = 0;
        // ScriptResult holds 5 bytes per script: a result byte at ScriptResultLen and a 4-byte
        // script identifier after it. A leading 9F18 identifier is copied (at most 4 bytes, via
        // scriptIdLen) and skipped; otherwise the identifier is zeroed.
        if ((Scriptlen >= 3) && (Script[0] == (byte) 0x9f) && (Script[1] == 0x18)) {
            int tmp = Script[2];
            tmp = (tmp >= 0) ? tmp : (tmp + 256);
            MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
            int idLen = scriptIdLen(Script, Scriptlen);
            if (idLen > 0) {
                System.arraycopy(Script, 3, TermPara.ScriptResult, TermPara.ScriptResultLen + 1, idLen);
            }
            iLen += 3 + tmp;
        } else {
            MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
        }

        while (iLen < Scriptlen) {
            ch = Script[iLen++];
            ch = (ch >= 0) ? ch : (ch + 256);
            len = (iLen < Scriptlen) ? (int) (Script[iLen++]) : -1;
            // A tag with no length byte after it ends here as 255, which then fails the bounds
            // test below, so a truncated script takes the invalid-script path.
            len = (len >= 0 || iLen > Scriptlen && len == -1 && iLen >= Scriptlen) ? len : (len + 256);
            // Only 0x86 command TLVs that fit inside the script are accepted. Anything else
            // records result 0, sets TVR Data[4] bit 0x20 for 0x71 or 0x10 for 0x72, and returns
            // -1.
            if ((ch == 0x86) && (len >= 0) && (iLen + len <= Scriptlen)) {
                IccCmdBuf[i++] = (byte) len;
                System.arraycopy(Script, iLen, IccCmdBuf, i, len);
                i += len;
                iLen += len;
                CmdCnt++;
            } else {
                TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
                if (Temp == 0x71) {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                } else {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                }
                TermPara.ScriptResultLen += 5;

                return -1;//脚本无效
            }
        }

        for (j = 0; j < i; ) {
            // ScriptNum counts the commands sent, capped at 15 so it fits the low nibble of the
            // result byte.
            if (ScriptNum < 15) {
                ScriptNum++;
            }
            len = IccCmdBuf[j];
            len = (len >= 0) ? len : (len + 256);
            Arrays.fill(tmpBuf, (byte) 0);
            System.arraycopy(IccCmdBuf, j + 1, tmpBuf, 0, len);
            if (mode == 4) {
                ret = PosPicc.PiccProcScript(tmpBuf, len, dataout, sw);
            } else {
                ret = PosIcc.IccProcScript(tmpBuf, len, dataout, sw);
            }
            // A failed command stops the script. ICC_CMD_ERR records the plain command number;
            // other failures record 0x10 plus the number (17 when the script had one command).
            // Example: the second of three commands failing with a status error records 0x12.
            if (ret < 0) {
                if (ret == ErrCode.ICC_CMD_ERR) {
                    TermPara.ScriptResult[TermPara.ScriptResultLen] = (byte) ScriptNum;
                } else {
                    if (CmdCnt == 1) {
                        TermPara.ScriptResult[TermPara.ScriptResultLen] = 17;
                    } else {
                        TermPara.ScriptResult[TermPara.ScriptResultLen] = (byte) (0x10 | ScriptNum);
                    }
                }
                if (Temp == 0x71) {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                } else {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                }
                TermPara.ScriptResultLen += 5;
                return 0;//退出后续操作
            }
            j += len + 1;
        }
        // Every command was sent: result 0x20 (32), and the entry is complete.
        TermPara.ScriptResult[TermPara.ScriptResultLen] = 32;
        TermPara.ScriptResultLen += 5;
        return 0;
    }

    /**
     * Clamps the 9F18 length byte to 0 to 4 and to the bytes actually present after offset 3.
     * Example: length 6 in a 20-byte buffer gives 4; length 2 in a 4-byte buffer gives 1.
     */
    private static int scriptIdLen(byte[] tlv, int tlvLen) {
        int idLen = tlv[2] & 0xFF;
        return Math.max(0, Math.min(idLen, Math.min(4, Math.min(tlvLen, tlv.length) - 3)));
    }

    //发卡行脚本模板处理
    //mode:模式
    //tmp:脚本模板标签，0x71/0x72
    //Script:脚本数据
    //ScriptLen:脚本数据长度
    //return:0正常，-11出错
    int ProcScriptTemp(int mode, int tmp, byte[] Script, int ScriptLen) {
        int iScriptNum = 0;


        byte[] pData;



        // Works on a private copy of the script data that is trimmed as templates are processed;
        // the caller's array stays unchanged.
        byte[] tPtr = new byte[ScriptLen];
        byte[] tPtr1 = null;
        int templen, explen,  ErrFlag, pIdx;
        byte ch;
        int alreadyDo = 0, headlen = 0;

        int Ret;
        System.arraycopy(Script, 0, tPtr, 0, ScriptLen);
        pData = new byte[ScriptLen];
        pIdx = 0;
        Arrays.fill(pData, (byte) 0);

        // Data that does not start with a 0x71 or 0x72 template is ignored and returns 0.
        if ((tPtr[0] != 0x71) && (tPtr[0] != 0x72)) {
            return 0;
        }

        // A structurally bad script area records one failed result and declines the transaction.
        Ret = Tlv_Fci.CheckTLV(Script, ScriptLen);
        if (Ret != 0) {
            TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
            TermPara.ScriptResultLen += 5;

            return ErrCode.EMV_DENIAL;
        }

        while (true) {

            // Finds the next template of the requested kind, stepping over whole templates of the
            // other kind by their one-byte length. Example: looking for 0x72 in 71 03 aa bb cc 72
            // ... jumps from offset 0 to offset 5.
            for(templen =0; templen<ScriptLen;templen++)
            {
                if(tmp == tPtr[templen])
                    break;
                if(((tPtr[templen] == 0x71) || (tPtr[templen] == 0x72)) && (templen + 1 < ScriptLen))// a template of the other kind is stepped over whole
                    templen += 1 + (tPtr[templen + 1] & 0xFF);
            }

            // No template left: normally done, but transaction types 145, 147 and 148 decline when
            // no 0x72 script was processed.
            if(templen >= ScriptLen)//没有找到
            {
                if (tmp == 0x72 && (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148) && iScriptNum == 0)
                {
                    return ErrCode.EMV_DENIAL;
                }
                return 0;
            }
            // Shifts the found template to offset 0 so later offsets count from its tag.
            System.arraycopy(tPtr,templen,tPtr,0,(ScriptLen-templen));
            ScriptLen -= templen;

            tPtr1 = Tlv_Fci.SearchTLV(0, (short) tmp, tPtr, ScriptLen);
            if (tPtr1 == null) {
                if (tmp == 0x72)
                {
                    if (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                    {

                        if (iScriptNum == 0)
                        {
                            return ErrCode.EMV_DENIAL;
                        }
                    }
                }
                return 0;
            }
            explen = tPtr1.length;//取到该脚本的长度

            ErrFlag = 0;

            // headlen becomes the offset of the template's value within tPtr, that is the size of
            // its tag and length header.
            for (headlen = 0; MyHelper.memcmp(tPtr1, 0, tPtr, headlen, tPtr1.length) != 0; headlen++) {
            }

            // A template must be followed by another template or by the end; one overrunning the
            // data is malformed (ErrFlag 1). More than 128 bytes of script in total is refused
            // (ErrFlag 2). Example: two 0x72 templates with 70-byte values give 2 + 70 + 70 = 142
            // on the second.
            if (headlen + explen < ScriptLen) {
                ch = tPtr[headlen + explen];
                if ((ch != 0x71) && (ch != 0x72)) {
                    ErrFlag = 1;
                }
            }

            if (headlen + explen <= ScriptLen) {
                if (headlen + explen + alreadyDo > 128) {
                    ErrFlag = 2;
                }
            } else {
                ErrFlag = 1;
            }

            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x04;

            // A rejected template records a failed result with its identifier, sets the TVR
            // script-failed bit for its kind, and stops processing the rest.
            if (ErrFlag != 0) {
                if ((tPtr1.length >= 3) && (tPtr1[0] == (byte) 0x9f) && (tPtr1[1] == 0x18)) {
                    MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                    System.arraycopy(tPtr1, 3, TermPara.ScriptResult, TermPara.ScriptResultLen + 1, scriptIdLen(tPtr1, tPtr1.length));
                } else {
                    MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                }
                TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
                if (tmp == 0x71) {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                } else {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                }
                TermPara.ScriptResultLen += 5;

                if ((ErrFlag == 2) && (tmp == 0x72))
                {
                    if (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                    {

                        if (iScriptNum == 0)
                        {
                            return ErrCode.EMV_DENIAL;
                        }
                    }
                }
                return 0;
            } else {

                iScriptNum++;
                if ((tmp == 0x71) && (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                        || (tmp == 0x72)
                        && ((TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148))
                        && (iScriptNum > 1)
                        ) {
                    Elements.k_EmvData[Elements.TSI].Data[0] |= 0x04;
                    if ((tPtr1.length >= 3) && (tPtr1[0] == (byte) 0x9f) && (tPtr1[1] == 0x18)) {
                        MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                        System.arraycopy(tPtr1, 3, TermPara.ScriptResult, TermPara.ScriptResultLen + 1, scriptIdLen(tPtr1, tPtr1.length));
                    } else {
                        MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                    }
                    TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
                    if (tmp == 0x71) {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                    } else {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                    }
                    TermPara.ScriptResultLen += 5;
                    if (tmp == 0x72)
                    {
                        if (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                        {

                            if (iScriptNum == 0)
                            {
                                return ErrCode.EMV_DENIAL;
                            }
                        }
                    }

                    return 0;
                }

                ProcScript(mode, tmp, tPtr1, explen);
                Arrays.fill(pData, (byte) 0);

                pIdx = 0;
                MyHelper.memcpy(pData, 0, tPtr, 0, headlen - 2);//move to the position which stores the TAG
                pIdx += (headlen - 2);

                MyHelper.memcpy(pData, pIdx, tPtr, (headlen + explen), (ScriptLen - (headlen + explen)));
                pIdx += (ScriptLen - (headlen + explen));
                System.arraycopy(pData, 0, tPtr, 0,  pIdx);
                ScriptLen = pIdx;
                alreadyDo += explen;
            }
        }
    }

	/**
	 * Application selection through a directory (PSE/DDF). Selects the DDF, reads
	 * the records of its directory file and adds the terminal applications that
	 * match the card's AIDs to the candidate list. Nested DDF entries are handled
	 * recursively.
	 */
	static int AppSelDDF(int SelPSE, byte[] DDF, int DDFlen, int EmbedFlag) {
		byte aucDDF[] = new byte[300];// DDF 读到这里
		int iRet;
		int RecNo, Len, i, j, m, Sfi;
		int lAppFCICnt;
		byte[] pucTag4FValue;
		byte[] pucTag9FValue, pucPSEValue, pucTag70Value;
		byte[] pucFCIDIFValue;
		int SearchFlag; // 是否找到了匹配的应用
		byte[] pszData;
		int selectflag = 0; // 0 nothing 1-aid 2-ddf
		byte aucSW[] = new byte[2]; // Status Words

		iRet = PosIcc.IccSelectApp(1, DDF, DDFlen, aucDDF, aucSW);

		if (iRet < 0)
			return iRet;

		Len = iRet;
		iRet = Tlv_Fci.CheckTLV(aucDDF, Len);
		if (iRet != 0) {
			return iRet;
		}

		if (SelPSE != 0) {
			// 检查FCI中的应用代码表
			AppList.SearchCodeIndex(aucDDF, Len);
		}

		if (Tlv_Fci.CheckFCIValid(aucDDF, Len) != 0) {
			return ErrCode.EMV_DATA_ERR;
		}

		if (aucDDF[0] != (byte) 0x6F)

		{
			return ErrCode.EMV_DATA_ERR;
		}
		i = 2;
		if ((aucDDF[1] & 0x80) != 0)
			i += (aucDDF[1] & 0x7F);

		pucPSEValue = Tlv_Fci.SearchTLV(0, (short) 0x88, aucDDF, Len);// SFI of the directory file
		if (pucPSEValue == null) {
			return ErrCode.EMV_DATA_ERR;
		}

		Sfi = pucPSEValue[0] & 0xFF;

		if ((Sfi == 0) || (Sfi > 10)) {
			return ErrCode.EMV_DATA_ERR;
		}

		if (EmbedFlag != 0) {
			return 0;
		}

		pszData = aucDDF;
		RecNo = 1;// record number

		while (true) {
			iRet = PosIcc.IccReadRecord(RecNo, (byte) Sfi, pszData, aucSW);
			RecNo++;
			// -30 ends the record list
			if (iRet == ErrCode.ICC_NO_RECORD) {
				return 0;
			} else if (iRet < 0) {
				return iRet;
			}

			Len = iRet;
			iRet = Tlv_Fci.CheckTLV(pszData, Len);
			if (iRet != 0) {

				return iRet;
			}

			if (pszData[0] != 0x70)

			{
				return ErrCode.EMV_DATA_ERR;
			}
			if (Tlv_Fci.CheckTempValid(pszData, Len) != 0) {
				return ErrCode.EMV_DATA_ERR;
			}
			pucTag70Value = Tlv_Fci.SearchTLV(0, (short) 0x70, pszData, Len);// record template

			lAppFCICnt = 0;

			Len = pucTag70Value.length;

			fciLoop:
			while (Len != 0) {
				pucFCIDIFValue = Tlv_Fci.SearchTLV(0, (short) 0x61, pucTag70Value, Len);// application template

				if (pucFCIDIFValue != null) {
					lAppFCICnt++;
					if (Tlv_Fci.CheckTempValid(pucFCIDIFValue, pucFCIDIFValue.length) != 0) {
						return ErrCode.EMV_DATA_ERR;
					}
					pucTag4FValue = Tlv_Fci.SearchTLV(0, (short) 0x4F, pucFCIDIFValue, pucFCIDIFValue.length);// 4F
					pucTag9FValue = Tlv_Fci.SearchTLV(0, (short) 0x9D, pucFCIDIFValue, pucFCIDIFValue.length);// DDF
																												// 的文件名
					if ((pucTag4FValue == null) && (pucTag9FValue == null)) {
						selectflag = 0;
					} else {
						if (pucTag4FValue != null) {
							selectflag = 1;
						} else {
							if (pucTag9FValue != null) {
								selectflag = 2;
							}
						}
					}

					switch (selectflag) {
					case 1:
						pucPSEValue = Tlv_Fci.SearchTLV(0, (short) 0x50, pucFCIDIFValue, pucFCIDIFValue.length);// 50
						if (pucPSEValue == null) {
							return ErrCode.EMV_DATA_ERR;
						}

						pucTag9FValue = Tlv_Fci.SearchTLV(0, (short) 0x4F, pucFCIDIFValue, pucFCIDIFValue.length);// 4F
						if (pucTag9FValue == null) {
							break fciLoop;
						}

						SearchFlag = 0;
						m = 0;
						// 查找属于当前卡的终端应用,
						// 如果原来终端中存在且描述相同的应用，将新的参数复制到候选列表
						// (partial matches keep the longest terminal AID, added after the last entry)
						for (j = 0; j <= AppList.MAX_APP_NUM; j++) {
							// The best prefix match collected so far is added once, when j reaches
							// 32, after all 32 entries. It goes through the same duplicate and room
							// checks as exact matches.
							if ((SearchFlag == 1) && (j == AppList.MAX_APP_NUM)) {
								if (AppList.emvIsAidInCandList(AppList.k_TermAppList[m].AID,
										AppList.k_TermAppList[m].AidLen) == 0
										&& candListHasRoom(pucTag9FValue.length)) {
									System.arraycopy(AppList.k_TermAppList[m].AppName, 0,
											AppList.k_AppList[AppList.k_AppNum].AppName, 0,
											AppList.k_TermAppList[m].AppName.length);

									AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) pucTag9FValue.length;

									System.arraycopy(pucTag9FValue, 0, AppList.k_AppList[AppList.k_AppNum].AID, 0,
											pucTag9FValue.length);
									AppList.k_AppList[AppList.k_AppNum].SelFlag = AppList.k_TermAppList[m].SelFlag;
									AppList.k_AppList[AppList.k_AppNum].Priority = AppList.k_TermAppList[m].Priority;

									AppList.k_AppList[AppList.k_AppNum].TargetPer = AppList.k_TermAppList[m].TargetPer;
									AppList.k_AppList[AppList.k_AppNum].MaxTargetPer = AppList.k_TermAppList[m].MaxTargetPer;
									AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck = AppList.k_TermAppList[m].FloorLimitCheck;
									AppList.k_AppList[AppList.k_AppNum].RandTransSel = AppList.k_TermAppList[m].RandTransSel;
									AppList.k_AppList[AppList.k_AppNum].VelocityCheck = AppList.k_TermAppList[m].VelocityCheck;

									AppList.k_AppList[AppList.k_AppNum].FloorLimit = AppList.k_TermAppList[m].FloorLimit;

									AppList.k_AppList[AppList.k_AppNum].Threshold = AppList.k_TermAppList[m].Threshold;

									System.arraycopy(AppList.k_TermAppList[m].TACDenial, 0,
											AppList.k_AppList[AppList.k_AppNum].TACDenial, 0,
											AppList.k_TermAppList[m].TACDenial.length);
									System.arraycopy(AppList.k_TermAppList[m].TACOnline, 0,
											AppList.k_AppList[AppList.k_AppNum].TACOnline, 0,
											AppList.k_TermAppList[m].TACOnline.length);
									System.arraycopy(AppList.k_TermAppList[m].TACDefault, 0,
											AppList.k_AppList[AppList.k_AppNum].TACDefault, 0,
											AppList.k_TermAppList[m].TACDefault.length);

									System.arraycopy(AppList.k_TermAppList[m].dDOL, 0,
											AppList.k_AppList[AppList.k_AppNum].dDOL, 0,
											AppList.k_TermAppList[m].dDOL.length);
									System.arraycopy(AppList.k_TermAppList[m].tDOL, 0,
											AppList.k_AppList[AppList.k_AppNum].tDOL, 0,
											AppList.k_TermAppList[m].tDOL.length);

									System.arraycopy(AppList.k_TermAppList[m].Version, 0,
											AppList.k_AppList[AppList.k_AppNum].Version, 0,
											AppList.k_TermAppList[m].Version.length);

									System.arraycopy(AppList.k_TermAppList[m].RiskManData, 0,
											AppList.k_AppList[AppList.k_AppNum].RiskManData, 0,
											AppList.k_TermAppList[m].RiskManData.length);
									System.arraycopy(AppList.k_TermAppList[m].AcquierId, 0,
											AppList.k_AppList[AppList.k_AppNum].AcquierId, 0,
											AppList.k_TermAppList[m].AcquierId.length);

									AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt = AppList.k_TermAppList[m].OnlinePinSpt;
									AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg = AppList.k_TermAppList[m].ucECTSIFlg;
									AppList.k_AppList[AppList.k_AppNum].ucECTSIVal = AppList.k_TermAppList[m].ucECTSIVal;

									AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg = AppList.k_TermAppList[m].ucECTTLFlg;
									AppList.k_AppList[AppList.k_AppNum].ulECTTLVal = AppList.k_TermAppList[m].ulECTTLVal;
									AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist = AppList.k_TermAppList[m].IfContactlessTransMoneyLimitExist;
									AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit = AppList.k_TermAppList[m].ContactlessTransMoneyLimit;
									AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist = AppList.k_TermAppList[m].IfTermDoCvmMoneyLimitExist;
									AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit = AppList.k_TermAppList[m].TermDoCvmMoneyLimit;
									AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist = AppList.k_TermAppList[m].IfContactlessOfflineTransMoneyLimitExist;
									AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit = AppList.k_TermAppList[m].ContactlessOfflineTransMoneyLimit;
									AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit = AppList.k_TermAppList[m].TermLeastTransLimit;

									Log.e(null, "add app:" + BCDHelper.bcdToString(pucTag9FValue, 0, pucTag9FValue.length * 2));
									AppList.AddAppToList(pucFCIDIFValue, pucFCIDIFValue.length);
								}

								SearchFlag = 0;
							}

							if (j == AppList.MAX_APP_NUM || AppList.k_TermAppList[j].AidLen == 0) {
								continue;
							}

							if (AppList.k_TermAppList[j].AidLen > pucTag9FValue.length) {
								continue;
							}

							if (AppList.k_TermAppList[j].SelFlag == AppList.FULL_MATCH) {
								if (AppList.k_TermAppList[j].AidLen != pucTag9FValue.length) {
									continue;
								}

								if (MyHelper.memcmp(AppList.k_TermAppList[j].AID, pucTag9FValue,
										pucTag9FValue.length) != 0) {
									continue;
								}

								if (AppList.emvIsAidInCandList(AppList.k_TermAppList[j].AID,
										AppList.k_TermAppList[j].AidLen) != 0) {
									continue;
								}

								if (!candListHasRoom(pucTag9FValue.length)) {
									continue;
								}

								System.arraycopy(AppList.k_TermAppList[j].AppName, 0,
										AppList.k_AppList[AppList.k_AppNum].AppName, 0,
										AppList.k_TermAppList[j].AppName.length);

								AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) pucTag9FValue.length;
								System.arraycopy(pucTag9FValue, 0, AppList.k_AppList[AppList.k_AppNum].AID, 0,
										pucTag9FValue.length);
								AppList.k_AppList[AppList.k_AppNum].SelFlag = AppList.k_TermAppList[j].SelFlag;
								AppList.k_AppList[AppList.k_AppNum].Priority = AppList.k_TermAppList[j].Priority;

								AppList.k_AppList[AppList.k_AppNum].TargetPer = AppList.k_TermAppList[j].TargetPer;
								AppList.k_AppList[AppList.k_AppNum].MaxTargetPer = AppList.k_TermAppList[j].MaxTargetPer;
								AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck = AppList.k_TermAppList[j].FloorLimitCheck;
								AppList.k_AppList[AppList.k_AppNum].RandTransSel = AppList.k_TermAppList[j].RandTransSel;
								AppList.k_AppList[AppList.k_AppNum].VelocityCheck = AppList.k_TermAppList[j].VelocityCheck;

								AppList.k_AppList[AppList.k_AppNum].FloorLimit = AppList.k_TermAppList[j].FloorLimit;

								AppList.k_AppList[AppList.k_AppNum].Threshold = AppList.k_TermAppList[j].Threshold;

								System.arraycopy(AppList.k_TermAppList[j].TACDenial, 0,
										AppList.k_AppList[AppList.k_AppNum].TACDenial, 0,
										AppList.k_TermAppList[j].TACDenial.length);
								System.arraycopy(AppList.k_TermAppList[j].TACOnline, 0,
										AppList.k_AppList[AppList.k_AppNum].TACOnline, 0,
										AppList.k_TermAppList[j].TACOnline.length);
								System.arraycopy(AppList.k_TermAppList[j].TACDefault, 0,
										AppList.k_AppList[AppList.k_AppNum].TACDefault, 0,
										AppList.k_TermAppList[j].TACDefault.length);

								System.arraycopy(AppList.k_TermAppList[j].dDOL, 0,
										AppList.k_AppList[AppList.k_AppNum].dDOL, 0,
										AppList.k_TermAppList[j].dDOL.length);
								System.arraycopy(AppList.k_TermAppList[j].tDOL, 0,
										AppList.k_AppList[AppList.k_AppNum].tDOL, 0,
										AppList.k_TermAppList[j].tDOL.length);

								System.arraycopy(AppList.k_TermAppList[j].Version, 0,
										AppList.k_AppList[AppList.k_AppNum].Version, 0,
										AppList.k_TermAppList[j].Version.length);

								System.arraycopy(AppList.k_TermAppList[j].RiskManData, 0,
										AppList.k_AppList[AppList.k_AppNum].RiskManData, 0,
										AppList.k_TermAppList[j].RiskManData.length);
								System.arraycopy(AppList.k_TermAppList[j].AcquierId, 0,
										AppList.k_AppList[AppList.k_AppNum].AcquierId, 0,
										AppList.k_TermAppList[j].AcquierId.length);

								AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt = AppList.k_TermAppList[j].OnlinePinSpt;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg = AppList.k_TermAppList[j].ucECTSIFlg;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIVal = AppList.k_TermAppList[j].ucECTSIVal;

								AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg = AppList.k_TermAppList[j].ucECTTLFlg;
								AppList.k_AppList[AppList.k_AppNum].ulECTTLVal = AppList.k_TermAppList[j].ulECTTLVal;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist = AppList.k_TermAppList[j].IfContactlessTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit = AppList.k_TermAppList[j].ContactlessTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist = AppList.k_TermAppList[j].IfTermDoCvmMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit = AppList.k_TermAppList[j].TermDoCvmMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist = AppList.k_TermAppList[j].IfContactlessOfflineTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit = AppList.k_TermAppList[j].ContactlessOfflineTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit = AppList.k_TermAppList[j].TermLeastTransLimit;

								Log.e(null, "add app:" + BCDHelper.bcdToString(pucTag9FValue, 0, pucTag9FValue.length * 2));
								AppList.AddAppToList(pucFCIDIFValue, pucFCIDIFValue.length);
							} else {
								if (MyHelper.memcmp(AppList.k_TermAppList[j].AID, pucTag9FValue,
										AppList.k_TermAppList[j].AidLen) == 0) {

									if (SearchFlag == 0) {
										SearchFlag = 1;
										m = j;
									} else {
										if (AppList.k_TermAppList[m].AidLen < AppList.k_TermAppList[j].AidLen) {
											m = j;
										}
									}
								}
							}
						}

						break;

					case 2:
						pucTag9FValue = Tlv_Fci.SearchTLV(0, (short) 0x9D, pucFCIDIFValue, pucFCIDIFValue.length);// DDF name

						iRet = AppSelDDF(0, pucTag9FValue, pucTag9FValue.length, 0);
						if (iRet == ErrCode.ICC_BLOCK) {
							iRet = ErrCode.EMV_RSP_ERR;
						}
						if (iRet != 0) {
							return iRet;
						}
						iRet = AppSelDDF(0, DDF, DDFlen, 1);
						if (iRet != 0) {
							return iRet;
						}
						break;
					default:
						return ErrCode.EMV_DATA_ERR;
					}
					Len -= (pucFCIDIFValue.length + 2);
					if (Len > 0) {
						System.arraycopy(pucTag70Value, pucFCIDIFValue.length + 2, pucTag70Value, 0, Len);
					}
				} else {
					if (lAppFCICnt == 0) {
						return ErrCode.EMV_DATA_ERR;
					}
					break;
				}
			}
		}
	}

	private static boolean candListHasRoom(int aidLen) {
		return AppList.k_AppNum >= 0 && AppList.k_AppNum < AppList.k_AppList.length
				&& aidLen <= AppList.k_AppList[AppList.k_AppNum].AID.length;
	}

	private int PiccCreateAppList() {
		byte[] rsp=null;
		byte[] PPSE=new byte[]{0x32,0x50,0x41,0x59,0x2E,0x53,0x59,0x53,0x2E,0x44,0x44,0x46,0x30,0x31 };
		byte[] rsp1=new byte[1024];
		byte[] sw=new byte[2];
		int rsplen=0;
		int ret=0;
		int i,j;
		int tag61Count;

		ret=PosPicc.PiccSelectApp(PPSE,PPSE.length,rsp1,sw);
		rsp=rsp1;

		if(MyHelper._Debug) {
			String debug_s="6F4F840E325041592E5359532E4444463031A53DBF0C3A611B4F08A000000333010101500C50424F432054455354203031870101611B4F08A000000333010102500C50424F432054455354203032870102";
			rsp=BCDHelper.StrToBCD(debug_s);
			rsplen=debug_s.length()/2;
			ret=rsplen;
		}
		if(ret<0) {
			Log.e(null,"SelectApp err 1");
			return ret;
		} else {
			rsplen=ret;
		}

		ret=Tlv_Fci.CheckTLV(rsp, rsplen);
		if(ret!=0)  {
			Log.e(null,"2");
			return ret;
		}
		ret=Tlv_Fci.CheckFCIValid(rsp, rsplen);
		if(ret!=0)  {
			Log.e(null,"3");
			return ErrCode.EMV_DATA_ERR;
		}
		if(rsp[0]!=(byte)0x6F) {
			Log.e(null,"4");
			return ErrCode.EMV_DATA_ERR;
		}
		Log.e(null,"here4");
		byte[] tPtr=null;
		byte[] tPtr_4f=null;
		byte[] tPtrApp=null;
		tPtr=Tlv_Fci.SearchTLV(0, (short)0xBF0C, rsp, rsplen);
		if(tPtr==null){
			Log.e(null,"5");
			return ErrCode.EMV_DATA_ERR;
		}
		int iLen=tPtr.length;
		tag61Count=0;
		i=0;
		while(iLen!=0)
		{
			tPtrApp=Tlv_Fci.SearchTLV(0,  (short)0x61, tPtr, iLen);
			if(tPtrApp!=null) {
				tag61Count++;
				tPtr_4f=Tlv_Fci.SearchTLV(0,  (short)0x4F, tPtrApp, tPtrApp.length);
				if(tPtr_4f==null) {
					iLen=iLen-tPtrApp.length-2;
					if(iLen>0) 
						System.arraycopy(tPtr, tPtrApp.length+2, tPtr, 0, iLen);
					continue;
				} 
			} else {
				if(tag61Count==0) 
					return ErrCode.EMV_DATA_ERR;
				break;
			}

			j=0;
			int flag=0;
			for(i=0;i<=AppList.MAX_APP_NUM;i++) {
				// after the last entry, add the longest partially matching terminal AID found
				if(flag==1 && i==AppList.MAX_APP_NUM) {
					if(AppList.emvIsAidInCandList(AppList.k_TermAppList[j].AID,AppList.k_TermAppList[j].AidLen)!=0 || !appListHasRoom(tPtr_4f.length))   //in the list
					{
						flag=0;
					} else {
						System.arraycopy(AppList.k_TermAppList[j].AppName,0,    AppList.k_AppList[AppList.k_AppNum].AppName, 0, AppList.k_TermAppList[j].AppName.length);
						AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) tPtr_4f.length;
						System.arraycopy(tPtr_4f,0,    AppList.k_AppList[AppList.k_AppNum].AID, 0, tPtr_4f.length);
						AppList.k_AppList[AppList.k_AppNum].SelFlag =AppList.k_TermAppList[j].SelFlag;
						AppList.k_AppList[AppList.k_AppNum].Priority =AppList.k_TermAppList[j].Priority;
						AppList.k_AppList[AppList.k_AppNum].TargetPer =AppList.k_TermAppList[j].TargetPer;
						AppList.k_AppList[AppList.k_AppNum].MaxTargetPer =AppList.k_TermAppList[j].MaxTargetPer;
						AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck =AppList.k_TermAppList[j].FloorLimitCheck;
						AppList.k_AppList[AppList.k_AppNum].RandTransSel =AppList.k_TermAppList[j].RandTransSel;
						AppList.k_AppList[AppList.k_AppNum].VelocityCheck =AppList.k_TermAppList[j].VelocityCheck;
						AppList.k_AppList[AppList.k_AppNum].FloorLimit =AppList.k_TermAppList[j].FloorLimit;
						AppList.k_AppList[AppList.k_AppNum].Threshold =AppList.k_TermAppList[j].Threshold;
						System.arraycopy(AppList.k_TermAppList[j].TACDenial,0,    AppList.k_AppList[AppList.k_AppNum].TACDenial, 0, AppList.k_TermAppList[j].TACDenial.length);
						System.arraycopy(AppList.k_TermAppList[j].TACOnline,0,   AppList.k_AppList[AppList.k_AppNum].TACOnline, 0, AppList.k_TermAppList[j].TACOnline.length);
						System.arraycopy(AppList.k_TermAppList[j].TACDefault,0,    AppList.k_AppList[AppList.k_AppNum].TACDefault, 0, AppList.k_TermAppList[j].TACDefault.length);
						System.arraycopy(AppList.k_TermAppList[j].dDOL,0,    AppList.k_AppList[AppList.k_AppNum].dDOL, 0, AppList.k_TermAppList[j].dDOL.length);
						System.arraycopy(AppList.k_TermAppList[j].tDOL,0,     AppList.k_AppList[AppList.k_AppNum].tDOL, 0, AppList.k_TermAppList[j].tDOL.length);
						System.arraycopy(AppList.k_TermAppList[j].Version,0,     AppList.k_AppList[AppList.k_AppNum].Version, 0, AppList.k_TermAppList[j].Version.length);
						System.arraycopy(AppList.k_TermAppList[j].RiskManData,0,     AppList.k_AppList[AppList.k_AppNum].RiskManData, 0, AppList.k_TermAppList[j].RiskManData.length); 
						System.arraycopy(AppList.k_TermAppList[j].AcquierId,0,     AppList.k_AppList[AppList.k_AppNum].AcquierId, 0, AppList.k_TermAppList[j].AcquierId.length);
						 AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt=AppList.k_TermAppList[j].OnlinePinSpt;
						 AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg    =AppList.k_TermAppList[j].ucECTSIFlg;
						 AppList.k_AppList[AppList.k_AppNum].ucECTSIVal    =AppList.k_TermAppList[j].ucECTSIVal;
						 AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg    =AppList.k_TermAppList[j].ucECTTLFlg;
						 AppList.k_AppList[AppList.k_AppNum].ulECTTLVal    =AppList.k_TermAppList[j].ulECTTLVal;
						 AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist     =AppList.k_TermAppList[j].IfContactlessTransMoneyLimitExist;
						 AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit     =AppList.k_TermAppList[j].ContactlessTransMoneyLimit;
						 AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist     =AppList.k_TermAppList[j].IfTermDoCvmMoneyLimitExist;
						 AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit     =AppList.k_TermAppList[j].TermDoCvmMoneyLimit;
						 AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist     =AppList.k_TermAppList[j].IfContactlessOfflineTransMoneyLimitExist;
						 AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit     =AppList.k_TermAppList[j].ContactlessOfflineTransMoneyLimit;
						 AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit     =AppList.k_TermAppList[j].TermLeastTransLimit;

						Log.e(null,"add app:"+BCDHelper.bcdToString(tPtr_4f, 0, tPtr_4f.length*2));

						AppList.AddAppToList(tPtrApp, tPtrApp.length);
						flag=0;
					} 
				}

				// An AidLen of 0 marks an unused terminal entry; pass 32 only adds the pending match.
				if(i==AppList.MAX_APP_NUM || AppList.k_TermAppList[i].AidLen==0)   continue;
				if(AppList.k_TermAppList[i].AidLen>tPtr_4f.length)
					continue; 
				if(AppList.k_TermAppList[i].SelFlag==AppList.FULL_MATCH)   // exact AID match
				{
					if(AppList.k_TermAppList[i].AidLen==tPtr_4f.length)
						if (MyHelper.memcmp(AppList.k_TermAppList[i].AID,tPtr_4f,tPtr_4f.length)==0)
							if(AppList.emvIsAidInCandList(AppList.k_TermAppList[i].AID,AppList.k_TermAppList[i].AidLen)==0 && appListHasRoom(tPtr_4f.length))   //not yet in the list
							{
								System.arraycopy(AppList.k_TermAppList[i].AppName,0,  AppList.k_AppList[AppList.k_AppNum].AppName, 0, AppList.k_TermAppList[i].AppName.length);
								AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) tPtr_4f.length;
								System.arraycopy(tPtr_4f,0,    AppList.k_AppList[AppList.k_AppNum].AID, 0, tPtr_4f.length);
								AppList.k_AppList[AppList.k_AppNum].SelFlag=AppList.k_TermAppList[i].SelFlag;
								AppList.k_AppList[AppList.k_AppNum].Priority=AppList.k_TermAppList[i].Priority;
								AppList.k_AppList[AppList.k_AppNum].TargetPer=AppList.k_TermAppList[i].TargetPer;
								AppList.k_AppList[AppList.k_AppNum].MaxTargetPer=AppList.k_TermAppList[i].MaxTargetPer;
								AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck=AppList.k_TermAppList[i].FloorLimitCheck;
								AppList.k_AppList[AppList.k_AppNum].RandTransSel=AppList.k_TermAppList[i].RandTransSel;
								AppList.k_AppList[AppList.k_AppNum].VelocityCheck=AppList.k_TermAppList[i].VelocityCheck;
								AppList.k_AppList[AppList.k_AppNum].FloorLimit=AppList.k_TermAppList[i].FloorLimit;
								AppList.k_AppList[AppList.k_AppNum].Threshold=AppList.k_TermAppList[i].Threshold;
								System.arraycopy(AppList.k_TermAppList[i].TACDenial,0,    AppList.k_AppList[AppList.k_AppNum].TACDenial, 0, AppList.k_TermAppList[i].TACDenial.length);
								System.arraycopy(AppList.k_TermAppList[i].TACOnline,0,    AppList.k_AppList[AppList.k_AppNum].TACOnline, 0, AppList.k_TermAppList[i].TACOnline.length);
								System.arraycopy(AppList.k_TermAppList[i].TACDefault,0,    AppList.k_AppList[AppList.k_AppNum].TACDefault, 0, AppList.k_TermAppList[i].TACDefault.length);
								System.arraycopy(AppList.k_TermAppList[i].dDOL,0,    AppList.k_AppList[AppList.k_AppNum].dDOL, 0, AppList.k_TermAppList[i].dDOL.length);
								System.arraycopy(AppList.k_TermAppList[i].tDOL,0,    AppList.k_AppList[AppList.k_AppNum].tDOL, 0, AppList.k_TermAppList[i].tDOL.length);
								System.arraycopy(AppList.k_TermAppList[i].Version,0,    AppList.k_AppList[AppList.k_AppNum].Version, 0, AppList.k_TermAppList[i].Version.length);
								System.arraycopy(AppList.k_TermAppList[i].RiskManData,0,    AppList.k_AppList[AppList.k_AppNum].RiskManData, 0, AppList.k_TermAppList[i].RiskManData.length); 
								System.arraycopy(AppList.k_TermAppList[i].AcquierId,0,    AppList.k_AppList[AppList.k_AppNum].AcquierId, 0, AppList.k_TermAppList[i].AcquierId.length);
								AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt=AppList.k_TermAppList[i].OnlinePinSpt;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg    =AppList.k_TermAppList[i].ucECTSIFlg;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIVal    =AppList.k_TermAppList[i].ucECTSIVal;
								AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg    =AppList.k_TermAppList[i].ucECTTLFlg;
								AppList.k_AppList[AppList.k_AppNum].ulECTTLVal    =AppList.k_TermAppList[i].ulECTTLVal;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist     =AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit     =AppList.k_TermAppList[i].ContactlessTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist     =AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit     =AppList.k_TermAppList[i].TermDoCvmMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist     =AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit     =AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit     =AppList.k_TermAppList[i].TermLeastTransLimit;

								Log.e(null,"add app:"+BCDHelper.bcdToString(tPtr_4f, 0, tPtr_4f.length*2));

								AppList.AddAppToList(tPtrApp, tPtrApp.length);
							}
				} else {      // partial AID match
					if (MyHelper.memcmp(AppList.k_TermAppList[i].AID,tPtr_4f,AppList.k_TermAppList[i].AidLen)==0) {
						if(flag==0) {
							j=i;
							flag=1;
						} else if(AppList.k_TermAppList[j].AidLen<AppList.k_TermAppList[i].AidLen) 
							j=i;
					}
				} 
			}

			iLen = iLen - tPtrApp.length-2;  				// '61' + Len
			if(iLen>0) 
				System.arraycopy(tPtr, tPtrApp.length+2, tPtr, 0, iLen);
		}									// while

		if(AppList.k_AppNum==0) 
			return AppList.k_AppNum;

		// app priority		
		for(j=AppList.k_AppNum-1; j>0; j--)	{
			for(i=0; i<j; i++) {
				int ch1=AppList.k_AppList[i].Priority&0x0F;
				int ch2=AppList.k_AppList[i+1].Priority&0x0F;
				if(ch1>ch2) {
					ExchAppList(i);
				} else if(ch1==ch2) {
					if((AppList.k_AppList[i].Priority&0x80)==0 && (AppList.k_AppList[i+1].Priority&0x80)!=0)
						ExchAppList(i);
				} 
			}		
		}

		return AppList.k_AppNum;
	}

	static int IccCreateAppList(int ReadLogFlag) {
		byte[] PSE=new byte[]{ 0x31, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31 };
		byte[] rsp1=new byte[1024];
		byte[] sw=new byte[2];
		int ret=0;
		int i,j;

		AppList.k_AppNum=0;

		if(PosIcc.IccReset()!=0) 
			return -1;

		if(TermPara.TermInfo.bSurportPSESel!=0) {
			ret=AppSelDDF(1, PSE, PSE.length, 0);
			if(ret==ErrCode.ICC_BLOCK || ret==ErrCode.ICC_CMD_ERR)
			{
				return ret;
			}
			if(ret!=0) {
				AppList.k_AppNum=0;
			}
		}


		if(AppList.k_AppNum==0) 
		{
			ret=AppSelByAID(ReadLogFlag);	 
			if(ret!=0) return ret;
			if(AppList.k_AppNum==0)
				return ErrCode.EMV_NO_APP;
		}

	// app priority		
		for(j=AppList.k_AppNum-1; j>0; j--)	{
			for(i=0; i<j; i++) {
				int ch1=AppList.k_AppList[i].Priority&0x0F;
				int ch2=AppList.k_AppList[i+1].Priority&0x0F;
				if(ch1>ch2) {
					ExchAppList(i);
				} else if(ch1==ch2) {
					if((AppList.k_AppList[i].Priority&0x80)==0 && (AppList.k_AppList[i+1].Priority&0x80)!=0)
						ExchAppList(i);
				} 
			}		
		}

		if(AppList.k_AppNum==1 && (AppList.k_AppList[0].Priority&0x80)==0) 			// AppNum==1
		{
			return 0;
		} 

		ret=cEMVWaitAppSel(AppList.k_AppList, AppList.k_AppNum);
		if(ret==ErrCode.ERR_APP_NEEDUSERSELAPP) 
			return 1;
		if(ret<0) 
			return ret;
		// The automatic choice is moved to index 0, which the caller then selects.
		for(i=ret; i>0; i--)
			ExchAppList(i-1);
		return 0;
	}

	private static boolean appListHasRoom(int aidLen) {
		return AppList.k_AppNum < AppList.k_AppList.length
				&& aidLen <= AppList.k_AppList[AppList.k_AppNum].AID.length;
	}

	private static int cEMVWaitAppSel(AppList.EMV_APPLIST[] List , int AppNum) {
		if(TermPara.TermInfo.bHolderConfirm==0) {
			if(AppNum==1 && (List[0].Priority&0x80)!=0) {
				return ErrCode.EMV_NO_APP;
			} else {
				int Priority=0xF;
				int j=-1;
				for(int i=0;i<AppNum;i++) {
					if((List[i].Priority&0x80)==0 && ((List[i].Priority&0x0F)<Priority) ) {
						Priority=List[i].Priority&0x0F;
						j=i;
					}
				}
				if(j!=-1)
					return j;
				else
					return ErrCode.EMV_NO_APP;
			}
		}
		return ErrCode.ERR_APP_NEEDUSERSELAPP;
	}

    private static void ExchAppList(int id) {
        byte[] ptr = new byte[AppList.LENAPPCLA];
        Arrays.fill(ptr, (byte) 0);
        AppList.EMV_APPLIST tmp = AppList.bytearraytoappcla(ptr);
        System.arraycopy(AppList.k_AppList[id].AppName, 0, tmp.AppName, 0, AppList.k_AppList[id].AppName.length);
        tmp.AidLen = AppList.k_AppList[id].AidLen;
        System.arraycopy(AppList.k_AppList[id].AID, 0, tmp.AID, 0, AppList.k_AppList[id].AID.length);
        tmp.SelFlag = AppList.k_AppList[id].SelFlag;
        tmp.Priority = AppList.k_AppList[id].Priority;
        tmp.TargetPer = AppList.k_AppList[id].TargetPer;
        tmp.MaxTargetPer = AppList.k_AppList[id].MaxTargetPer;
        tmp.FloorLimitCheck = AppList.k_AppList[id].FloorLimitCheck;
        tmp.RandTransSel = AppList.k_AppList[id].RandTransSel;
        tmp.VelocityCheck = AppList.k_AppList[id].VelocityCheck;
        tmp.FloorLimit = AppList.k_AppList[id].FloorLimit;
        tmp.Threshold = AppList.k_AppList[id].Threshold;

        System.arraycopy(AppList.k_AppList[id].TACDenial, 0, tmp.TACDenial, 0, AppList.k_AppList[id].TACDenial.length);
        System.arraycopy(AppList.k_AppList[id].TACOnline, 0, tmp.TACOnline, 0, AppList.k_AppList[id].TACOnline.length);
        System.arraycopy(AppList.k_AppList[id].TACDefault, 0, tmp.TACDefault, 0, AppList.k_AppList[id].TACDefault.length);
        System.arraycopy(AppList.k_AppList[id].dDOL, 0, tmp.dDOL, 0, AppList.k_AppList[id].dDOL.length);
        System.arraycopy(AppList.k_AppList[id].tDOL, 0, tmp.tDOL, 0, AppList.k_AppList[id].tDOL.length);
        System.arraycopy(AppList.k_AppList[id].Version, 0, tmp.Version, 0, AppList.k_AppList[id].Version.length);
        System.arraycopy(AppList.k_AppList[id].RiskManData, 0, tmp.RiskManData, 0, AppList.k_AppList[id].RiskManData.length);
        System.arraycopy(AppList.k_AppList[id].AcquierId, 0, tmp.AcquierId, 0, AppList.k_AppList[id].AcquierId.length);
        tmp.OnlinePinSpt = AppList.k_AppList[id].OnlinePinSpt;

        tmp.ucECTSIFlg = AppList.k_AppList[id].ucECTSIFlg;
        tmp.ucECTSIVal = AppList.k_AppList[id].ucECTSIVal;
        tmp.ucECTTLFlg = AppList.k_AppList[id].ucECTTLFlg;
        tmp.ulECTTLVal = AppList.k_AppList[id].ulECTTLVal;
        tmp.IfContactlessTransMoneyLimitExist = AppList.k_AppList[id].IfContactlessTransMoneyLimitExist;
        tmp.ContactlessTransMoneyLimit = AppList.k_AppList[id].ContactlessTransMoneyLimit;
        tmp.IfTermDoCvmMoneyLimitExist = AppList.k_AppList[id].IfTermDoCvmMoneyLimitExist;
        tmp.TermDoCvmMoneyLimit = AppList.k_AppList[id].TermDoCvmMoneyLimit;
        tmp.IfContactlessOfflineTransMoneyLimitExist = AppList.k_AppList[id].IfContactlessOfflineTransMoneyLimitExist;
        tmp.ContactlessOfflineTransMoneyLimit = AppList.k_AppList[id].ContactlessOfflineTransMoneyLimit;
        tmp.TermLeastTransLimit = AppList.k_AppList[id].TermLeastTransLimit;

        System.arraycopy(AppList.k_AppList[id + 1].AppName, 0, AppList.k_AppList[id].AppName, 0, AppList.k_AppList[id + 1].AppName.length);
        AppList.k_AppList[id].AidLen = AppList.k_AppList[id + 1].AidLen;
        System.arraycopy(AppList.k_AppList[id + 1].AID, 0, AppList.k_AppList[id].AID, 0, AppList.k_AppList[id + 1].AID.length);
        AppList.k_AppList[id].SelFlag = AppList.k_AppList[id + 1].SelFlag;
        AppList.k_AppList[id].Priority = AppList.k_AppList[id + 1].Priority;
        AppList.k_AppList[id].TargetPer = AppList.k_AppList[id + 1].TargetPer;
        AppList.k_AppList[id].MaxTargetPer = AppList.k_AppList[id + 1].MaxTargetPer;
        AppList.k_AppList[id].FloorLimitCheck = AppList.k_AppList[id + 1].FloorLimitCheck;
        AppList.k_AppList[id].RandTransSel = AppList.k_AppList[id + 1].RandTransSel;
        AppList.k_AppList[id].VelocityCheck = AppList.k_AppList[id + 1].VelocityCheck;
        AppList.k_AppList[id].FloorLimit = AppList.k_AppList[id + 1].FloorLimit;
        AppList.k_AppList[id].Threshold = AppList.k_AppList[id + 1].Threshold;

        System.arraycopy(AppList.k_AppList[id + 1].TACDenial, 0, AppList.k_AppList[id].TACDenial, 0, AppList.k_AppList[id + 1].TACDenial.length);
        System.arraycopy(AppList.k_AppList[id + 1].TACOnline, 0, AppList.k_AppList[id].TACOnline, 0, AppList.k_AppList[id + 1].TACOnline.length);
        System.arraycopy(AppList.k_AppList[id + 1].TACDefault, 0, AppList.k_AppList[id].TACDefault, 0, AppList.k_AppList[id + 1].TACDefault.length);
        System.arraycopy(AppList.k_AppList[id + 1].dDOL, 0, AppList.k_AppList[id].dDOL, 0, AppList.k_AppList[id + 1].dDOL.length);
        System.arraycopy(AppList.k_AppList[id + 1].tDOL, 0, AppList.k_AppList[id].tDOL, 0, AppList.k_AppList[id + 1].tDOL.length);
        System.arraycopy(AppList.k_AppList[id + 1].Version, 0, AppList.k_AppList[id].Version, 0, AppList.k_AppList[id + 1].Version.length);
        System.arraycopy(AppList.k_AppList[id + 1].RiskManData, 0, AppList.k_AppList[id].RiskManData, 0, AppList.k_AppList[id + 1].RiskManData.length);
        System.arraycopy(AppList.k_AppList[id + 1].AcquierId, 0, AppList.k_AppList[id].AcquierId, 0, AppList.k_AppList[id + 1].AcquierId.length);
        AppList.k_AppList[id].OnlinePinSpt = AppList.k_AppList[id + 1].OnlinePinSpt;

        AppList.k_AppList[id].ucECTSIFlg = AppList.k_AppList[id + 1].ucECTSIFlg;
        AppList.k_AppList[id].ucECTSIVal = AppList.k_AppList[id + 1].ucECTSIVal;
        AppList.k_AppList[id].ucECTTLFlg = AppList.k_AppList[id + 1].ucECTTLFlg;
        AppList.k_AppList[id].ulECTTLVal = AppList.k_AppList[id + 1].ulECTTLVal;
        AppList.k_AppList[id].IfContactlessTransMoneyLimitExist = AppList.k_AppList[id + 1].IfContactlessTransMoneyLimitExist;
        AppList.k_AppList[id].ContactlessTransMoneyLimit = AppList.k_AppList[id + 1].ContactlessTransMoneyLimit;
        AppList.k_AppList[id].IfTermDoCvmMoneyLimitExist = AppList.k_AppList[id + 1].IfTermDoCvmMoneyLimitExist;
        AppList.k_AppList[id].TermDoCvmMoneyLimit = AppList.k_AppList[id + 1].TermDoCvmMoneyLimit;
        AppList.k_AppList[id].IfContactlessOfflineTransMoneyLimitExist = AppList.k_AppList[id + 1].IfContactlessOfflineTransMoneyLimitExist;
        AppList.k_AppList[id].ContactlessOfflineTransMoneyLimit = AppList.k_AppList[id + 1].ContactlessOfflineTransMoneyLimit;
        AppList.k_AppList[id].TermLeastTransLimit = AppList.k_AppList[id + 1].TermLeastTransLimit;

        System.arraycopy(tmp.AppName, 0, AppList.k_AppList[id + 1].AppName, 0, tmp.AppName.length);
        AppList.k_AppList[id + 1].AidLen = tmp.AidLen;
        System.arraycopy(tmp.AID, 0, AppList.k_AppList[id + 1].AID, 0, tmp.AID.length);
        AppList.k_AppList[id + 1].SelFlag = tmp.SelFlag;
        AppList.k_AppList[id + 1].Priority = tmp.Priority;
        AppList.k_AppList[id + 1].TargetPer = tmp.TargetPer;
        AppList.k_AppList[id + 1].MaxTargetPer = tmp.MaxTargetPer;
        AppList.k_AppList[id + 1].FloorLimitCheck = tmp.FloorLimitCheck;
        AppList.k_AppList[id + 1].RandTransSel = tmp.RandTransSel;
        AppList.k_AppList[id + 1].VelocityCheck = tmp.VelocityCheck;
        AppList.k_AppList[id + 1].FloorLimit = tmp.FloorLimit;
        AppList.k_AppList[id + 1].Threshold = tmp.Threshold;
        System.arraycopy(tmp.TACDenial, 0, AppList.k_AppList[id + 1].TACDenial, 0, tmp.TACDenial.length);
        System.arraycopy(tmp.TACOnline, 0, AppList.k_AppList[id + 1].TACOnline, 0, tmp.TACOnline.length);
        System.arraycopy(tmp.TACDefault, 0, AppList.k_AppList[id + 1].TACDefault, 0, tmp.TACDefault.length);
        System.arraycopy(tmp.dDOL, 0, AppList.k_AppList[id + 1].dDOL, 0, tmp.dDOL.length);
        System.arraycopy(tmp.tDOL, 0, AppList.k_AppList[id + 1].tDOL, 0, tmp.tDOL.length);
        System.arraycopy(tmp.Version, 0, AppList.k_AppList[id + 1].Version, 0, tmp.Version.length);
        System.arraycopy(tmp.RiskManData, 0, AppList.k_AppList[id + 1].RiskManData, 0, tmp.RiskManData.length);
        System.arraycopy(tmp.AcquierId, 0, AppList.k_AppList[id + 1].AcquierId, 0, tmp.AcquierId.length);
        AppList.k_AppList[id + 1].OnlinePinSpt = tmp.OnlinePinSpt;

        AppList.k_AppList[id + 1].ucECTSIFlg = tmp.ucECTSIFlg;
        AppList.k_AppList[id + 1].ucECTSIVal = tmp.ucECTSIVal;
        AppList.k_AppList[id + 1].ucECTTLFlg = tmp.ucECTTLFlg;
        AppList.k_AppList[id + 1].ulECTTLVal = tmp.ulECTTLVal;
        AppList.k_AppList[id + 1].IfContactlessTransMoneyLimitExist = tmp.IfContactlessTransMoneyLimitExist;
        AppList.k_AppList[id + 1].ContactlessTransMoneyLimit = tmp.ContactlessTransMoneyLimit;
        AppList.k_AppList[id + 1].IfTermDoCvmMoneyLimitExist = tmp.IfTermDoCvmMoneyLimitExist;
        AppList.k_AppList[id + 1].TermDoCvmMoneyLimit = tmp.TermDoCvmMoneyLimit;
        AppList.k_AppList[id + 1].IfContactlessOfflineTransMoneyLimitExist = tmp.IfContactlessOfflineTransMoneyLimitExist;
        AppList.k_AppList[id + 1].ContactlessOfflineTransMoneyLimit = tmp.ContactlessOfflineTransMoneyLimit;
        AppList.k_AppList[id + 1].TermLeastTransLimit = tmp.TermLeastTransLimit;

        //交换applablist
        AppList.APPLABEL_LIST applabtmp = new AppList.APPLABEL_LIST();

        applabtmp.AppLabelLen = AppList.k_AppLabelList[id].AppLabelLen;
        MyHelper.memcpy(applabtmp.AppLabel, AppList.k_AppLabelList[id].AppLabel, applabtmp.AppLabel.length);
        applabtmp.PreferAppNameLen = AppList.k_AppLabelList[id].PreferAppNameLen;
        MyHelper.memcpy(applabtmp.PreferAppName, AppList.k_AppLabelList[id].PreferAppName, applabtmp.PreferAppName.length);

        AppList.k_AppLabelList[id].AppLabelLen = AppList.k_AppLabelList[id + 1].AppLabelLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id].AppLabel, AppList.k_AppLabelList[id + 1].AppLabel, AppList.k_AppLabelList[id + 1].AppLabel.length);
        AppList.k_AppLabelList[id].PreferAppNameLen = AppList.k_AppLabelList[id + 1].PreferAppNameLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id].PreferAppName, AppList.k_AppLabelList[id + 1].PreferAppName, AppList.k_AppLabelList[id + 1].PreferAppName.length);
        AppList.k_AppLabelList[id + 1].AppLabelLen = applabtmp.AppLabelLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id + 1].AppLabel, applabtmp.AppLabel, applabtmp.AppLabel.length);
        AppList.k_AppLabelList[id + 1].PreferAppNameLen = applabtmp.PreferAppNameLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id + 1].PreferAppName, applabtmp.PreferAppName, applabtmp.PreferAppName.length);
    }

    /**
     * 根据AID 匹配多重应用
     */
    static int AppSelByAID(int ReadLogFlag)
    {

        byte[] buff = new byte[260];
        byte[] sw = new byte[2];

        int ret;
        int FCIlen;
        int AppBlock = 0;
        int FirstSel;        // 是否第一次选择该应用

        for (int i = 0; i < AppList.MAX_APP_NUM; i++) {
            if (AppList.k_TermAppList[i].AidLen == 0) {
                continue;
            }
            if (AppList.emvIsAidInCandList(AppList.k_TermAppList[i].AID, AppList.k_TermAppList[i].AidLen) != 0) {
                continue;
            }
            FirstSel = 1;

            while (true) {
                // A -4 result ends the search for this AID only. A blocked application (62 83)
                // comes with its FCI length; it is recorded in AppBlock and ret becomes -5, but
                // processing goes on with the response. Any other negative code aborts the whole
                // selection.
                if ((ret = PosIcc.IccSelectApp(FirstSel, AppList.k_TermAppList[i].AID, AppList.k_TermAppList[i].AidLen, buff, sw)) < 0) {
                    if (ret == ErrCode.EMV_RSP_ERR) {
                        break;
                    }
                    if (ret == ErrCode.EMV_APP_BLOCK) {
                        AppBlock = 1;
                    } else {
                        return ret;
                    }
                }
                FCIlen = ret;
                if (sw[0] == 0x62 && sw[1] == (byte) 0x83) {
                    AppBlock = 1;
                    ret = ErrCode.EMV_APP_BLOCK;
                }

                FirstSel = 0;
                if ((ReadLogFlag != 0) && (ret == ErrCode.EMV_APP_BLOCK) && (TermPara.emvGetNoBlockAppFlg() == 0)) {
                    ret = 0;
                }

                if (AppList.CheckForSelAID(buff, FCIlen) != 0) {
                    break;
                }

                if (Tlv_Fci.CheckTLV(buff, FCIlen) != 0) {
                    byte[] tPtr = Tlv_Fci.SearchTLV(0, (short) 0x50, buff, FCIlen);
                    if (tPtr == null) {
                        break;
                    }
                }

                byte[] tPtr = Tlv_Fci.SearchTLV(0, (short) 0x84, buff, FCIlen);        // AID
                if (tPtr == null) {
                    continue;
                }
                int TagLen = tPtr.length;

                if (TagLen != AppList.k_TermAppList[i].AidLen) {
                    if (AppList.k_TermAppList[i].SelFlag == AppList.FULL_MATCH) {
                        continue;
                    } else if (TagLen < AppList.k_TermAppList[i].AidLen) {
                        break;
                    } else if (ret == ErrCode.EMV_APP_BLOCK) {
                        continue;
                    }
                } else if (ret == ErrCode.EMV_APP_BLOCK) {
                    break;
                }

                if (MyHelper.memcmp(AppList.k_TermAppList[i].AID, tPtr, AppList.k_TermAppList[i].AidLen) != 0) {
                    break;
                }

                if (AppList.k_AppNum >= 0 && AppList.k_AppNum < AppList.k_AppList.length
                        && TagLen <= AppList.k_AppList[AppList.k_AppNum].AID.length
                        && AppList.emvIsAidInCandList(AppList.k_TermAppList[i].AID, AppList.k_TermAppList[i].AidLen) == 0) {        // 不在候选列表中
                    System.arraycopy(AppList.k_TermAppList[i].AppName, 0, AppList.k_AppList[AppList.k_AppNum].AppName, 0, AppList.k_TermAppList[i].AppName.length);
                    AppList.k_AppList[AppList.k_AppNum].SelFlag = AppList.k_TermAppList[i].SelFlag;
                    AppList.k_AppList[AppList.k_AppNum].Priority = AppList.k_TermAppList[i].Priority;
                    AppList.k_AppList[AppList.k_AppNum].TargetPer = AppList.k_TermAppList[i].TargetPer;
                    AppList.k_AppList[AppList.k_AppNum].MaxTargetPer = AppList.k_TermAppList[i].MaxTargetPer;
                    AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck = AppList.k_TermAppList[i].FloorLimitCheck;
                    AppList.k_AppList[AppList.k_AppNum].RandTransSel = AppList.k_TermAppList[i].RandTransSel;
                    AppList.k_AppList[AppList.k_AppNum].VelocityCheck = AppList.k_TermAppList[i].VelocityCheck;
                    AppList.k_AppList[AppList.k_AppNum].FloorLimit = AppList.k_TermAppList[i].FloorLimit;
                    AppList.k_AppList[AppList.k_AppNum].Threshold = AppList.k_TermAppList[i].Threshold;
                    System.arraycopy(AppList.k_TermAppList[i].TACDenial, 0, AppList.k_AppList[AppList.k_AppNum].TACDenial, 0, AppList.k_TermAppList[i].TACDenial.length);
                    System.arraycopy(AppList.k_TermAppList[i].TACOnline, 0, AppList.k_AppList[AppList.k_AppNum].TACOnline, 0, AppList.k_TermAppList[i].TACOnline.length);
                    System.arraycopy(AppList.k_TermAppList[i].TACDefault, 0, AppList.k_AppList[AppList.k_AppNum].TACDefault, 0, AppList.k_TermAppList[i].TACDefault.length);
                    System.arraycopy(AppList.k_TermAppList[i].dDOL, 0, AppList.k_AppList[AppList.k_AppNum].dDOL, 0, AppList.k_TermAppList[i].dDOL.length);
                    System.arraycopy(AppList.k_TermAppList[i].tDOL, 0, AppList.k_AppList[AppList.k_AppNum].tDOL, 0, AppList.k_TermAppList[i].tDOL.length);
                    System.arraycopy(AppList.k_TermAppList[i].Version, 0, AppList.k_AppList[AppList.k_AppNum].Version, 0, AppList.k_TermAppList[i].Version.length);
                    System.arraycopy(AppList.k_TermAppList[i].RiskManData, 0, AppList.k_AppList[AppList.k_AppNum].RiskManData, 0, AppList.k_TermAppList[i].RiskManData.length);
                    System.arraycopy(AppList.k_TermAppList[i].AcquierId, 0, AppList.k_AppList[AppList.k_AppNum].AcquierId, 0, AppList.k_TermAppList[i].AcquierId.length);
                    AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt = AppList.k_TermAppList[i].OnlinePinSpt;

                    AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg = AppList.k_TermAppList[i].ucECTSIFlg;
                    AppList.k_AppList[AppList.k_AppNum].ucECTSIVal = AppList.k_TermAppList[i].ucECTSIVal;
                    AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg = AppList.k_TermAppList[i].ucECTTLFlg;
                    AppList.k_AppList[AppList.k_AppNum].ulECTTLVal = AppList.k_TermAppList[i].ulECTTLVal;
                    AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist = AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist;
                    AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit = AppList.k_TermAppList[i].ContactlessTransMoneyLimit;
                    AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist = AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist;
                    AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit = AppList.k_TermAppList[i].TermDoCvmMoneyLimit;
                    AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist = AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist;
                    AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit = AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit;
                    AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit = AppList.k_TermAppList[i].TermLeastTransLimit;

                    AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) TagLen;// 真实的AID长度
                    System.arraycopy(tPtr, 0, AppList.k_AppList[AppList.k_AppNum].AID, 0, tPtr.length);
                    AppList.SearchCodeIndex(buff, FCIlen);
                    AppList.AddAppToList(buff, FCIlen);
                }

                if (TagLen == AppList.k_TermAppList[i].AidLen) {
                    break;
                }
            }
        }

        if (AppList.k_AppNum != 0) {
            return 0;
        } else {
            if (AppBlock == 1) {
                return ErrCode.EMV_APP_BLOCK;
            }
            return 0;
        }
    }


	public int PiccDoGPOAfterFlashCard() 
	{
		int ret;

		ret = PiccDoGpo();
		if( ret == -70015 ){//重新寻卡
			return ErrCode.ERR_NEED_OTHERCHANL;
		}else{
			return ret;
		}
	}

	int PiccSelectApp(int readlog) 
	{
		int ret = 0 , rsplen = 0;
		int LabelLen, PreferNameLen;
		byte[] rsp = new byte[1024], AppLabel, PreferName;
		byte[] sw = new byte[2];
		BigInteger bigtmp;
		AppList.k_SelAppNo = 0; 
		byte[] ttq = Arrays.copyOf(Elements.k_EmvData[Elements.TERMTRA_QUA].Data, 4);
		for(;;)
		{
			if (AppList.k_AppNum == 0) 
			{
				return ErrCode.ERR_NEED_OTHERCHANL;
			}
			ret = PosDev.sys.SysGetCurrentDev();
			if(ret==ErrCode.INSERTED_ICCARD||ret==ErrCode.SWIPED_MAGCARD)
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
				ret = ErrCode.EMV_APP_BLOCK;
			
			if(ret == ErrCode.EMV_APP_BLOCK&&readlog==1)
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
				return ErrCode.ERR_NEED_OTHERCHANL;
			}
			
			if( readlog == 1 )
			{
				return 0;
			}

			ret = PosDev.sys.SysGetCurrentDev();
			if(ret==ErrCode.INSERTED_ICCARD||ret==ErrCode.SWIPED_MAGCARD)
				return ret;
			
			// Each application's limits start from the qualifier as EmvPreProc left it.
			MyHelper.memcpy(Elements.k_EmvData[Elements.TERMTRA_QUA].Data, ttq, 4);
			if( AppList.k_AppList[AppList.k_SelAppNo].IfContactlessTransMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].ContactlessTransMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 ) 
				{
					 Log.e(null,"need the other transchanel");
					return ErrCode.ERR_NEED_OTHERCHANL;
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
			//-------------------------------------< 应用双界面接口交易 >--------------------------------
			if(QPbocPara.QFastBusFlag)//快速大额双界面交易，取问题币金额字段
			{
				QPbocPara.cardCurrency51 = null;
				QPbocPara.cardCurrency71 = null;
				byte[] DataOut = new byte[10];
				byte[] tmpSW = new byte[2];
				int result = -1;
				result = PosPicc.PiccGetData((byte)0x51, DataOut, tmpSW);//获取国家编码
				if(result>0){
					Log.e(null, "9f51 data:"+BCDHelper.bcdToString(DataOut,3,getDataOutHexLen(DataOut)));
					QPbocPara.cardCurrency51 = new byte[2];
					System.arraycopy(DataOut, 3, QPbocPara.cardCurrency51, 0, 2);
				}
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
			if( ret != -5 )
			{
				break;
			}
			// 卡片不接受，删除该应用后重新选择
			Tlv_Fci.AnalyseTLV(rsp,rsplen,0);
			DeleteAppFromList();
		}
		if( ret == -70015 )		//重新寻卡
		{
			ret = ErrCode.ERR_NEED_OTHERCHANL;
		}
		return ret;	
	}

	private static int getDataOutHexLen(byte[] data)
	{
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
				return ErrCode.ERR_NEED_OTHERCHANL;
			}
			ret = PosDev.sys.SysGetCurrentDev();
			if(ret==ErrCode.INSERTED_ICCARD||ret==ErrCode.SWIPED_MAGCARD)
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
				ret = ErrCode.EMV_APP_BLOCK;
			
			if(ret == ErrCode.EMV_APP_BLOCK&&readlog==1)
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
			return ErrCode.ERR_NEED_OTHERCHANL;
		}
		
		if( readlog == 1 )
		{
			return 0;
		}

		ret = PosDev.sys.SysGetCurrentDev();
		if(ret==ErrCode.INSERTED_ICCARD||ret==ErrCode.SWIPED_MAGCARD)
			return ret;
		
			if( AppList.k_AppList[AppList.k_SelAppNo].IfContactlessTransMoneyLimitExist == 1 )
			{
				bigtmp = BigInteger.valueOf(AppList.k_AppList[AppList.k_SelAppNo].ContactlessTransMoneyLimit);
				if( TermPara.AuthAmt.compareTo(bigtmp)>=0 ) 
				{
					 Log.e(null,"need the other transchanel");
					return ErrCode.ERR_NEED_OTHERCHANL;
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
		int len = 0, ret = 0, i = 0, TransNo = TermPara.TermInfo.TransSeqCount, tmpInt;
		int TagLen = 0;
		String s ;
		
		if( ReadLogFlag == 1 ){
			TransNo = 1;
		}
		
		// now get now TsSeqCnt
		s = Integer.toString(TransNo);
		ret = s.length();
		ret = 8-ret;
		while(ret != 0) {
			s = "0" + s;
			ret--;
		}
		ptr = s.getBytes();
		MyHelper.vTwoOne(ptr,(short) 8,Elements.k_EmvData[Elements.TSEQ_CNT].Data);
		Elements.k_EmvData[Elements.TSEQ_CNT].DataLen = 4;
		Elements.k_EmvData[Elements.PDOL].DataLen = 0;
		AppList.k_SelAppNo = sel; 
		/*	发送命令，选择应用		*/
		ret=PosIcc.IccSelectApp(1, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen, buff, sw);
		len = ret;
        
		if(sw[0]==0x62&&sw[1]==(byte)0x83)
		{
			if(ReadLogFlag !=0&&TermPara.emvGetNoBlockAppFlg()==0)//读交易日志时接受该应用
				ret = 0;
			else
				ret = ErrCode.EMV_APP_BLOCK; 

		}
		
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
			if( (buff[i]&0x80) != 0 ){
				i += (buff[1]&0x7F);
			}
			i++;			
			// now is 84
			if(i + 1 < len && buff[i] == (byte)0x84) {
				i++;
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
					if( TagLen + 2  != (len - i) ) {
						// now delete the app 
						DeleteAppFromList();
						return ErrCode.EMV_DATA_ERR;
					}	// a5 + len = 2	
				}
			}
		}
		Tlv_Fci.AnalyseTLV(buff,len,0);
        
		/*	该应用下没有ICC卡的AID		*/
		if( Elements.k_EmvData[Elements.ADF_NAME].DataLen == 0 )
		{
			return ErrCode.EMV_DATA_ERR;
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


    /*
     * 从候选列表中删除当前选中的应用
     */
    static void DeleteAppFromList() {
        // 更新候选列表
        int i = 0;
        for (i = AppList.k_SelAppNo; i < AppList.k_AppNum - 1; i++) {
            System.arraycopy(AppList.k_AppList[i + 1].AppName, 0, AppList.k_AppList[i].AppName, 0,
                    AppList.k_AppList[i + 1].AppName.length);
            AppList.k_AppList[i].AidLen = AppList.k_AppList[i + 1].AidLen;
            System.arraycopy(AppList.k_AppList[i + 1].AID, 0, AppList.k_AppList[i].AID, 0,
                    AppList.k_AppList[i + 1].AID.length);
            AppList.k_AppList[i].SelFlag = AppList.k_AppList[i + 1].SelFlag;
            AppList.k_AppList[i].Priority = AppList.k_AppList[i + 1].Priority;
            AppList.k_AppList[i].TargetPer = AppList.k_AppList[i + 1].TargetPer;
            AppList.k_AppList[i].MaxTargetPer = AppList.k_AppList[i + 1].MaxTargetPer;
            AppList.k_AppList[i].FloorLimitCheck = AppList.k_AppList[i + 1].FloorLimitCheck;
            AppList.k_AppList[i].RandTransSel = AppList.k_AppList[i + 1].RandTransSel;
            AppList.k_AppList[i].VelocityCheck = AppList.k_AppList[i + 1].VelocityCheck;
            AppList.k_AppList[i].FloorLimit = AppList.k_AppList[i + 1].FloorLimit;
            AppList.k_AppList[i].Threshold = AppList.k_AppList[i + 1].Threshold;
            System.arraycopy(AppList.k_AppList[i + 1].TACDenial, 0, AppList.k_AppList[i].TACDenial, 0,
                    AppList.k_AppList[i + 1].TACDenial.length);
            System.arraycopy(AppList.k_AppList[i + 1].TACOnline, 0, AppList.k_AppList[i].TACOnline, 0,
                    AppList.k_AppList[i + 1].TACOnline.length);
            System.arraycopy(AppList.k_AppList[i + 1].TACDefault, 0, AppList.k_AppList[i].TACDefault, 0,
                    AppList.k_AppList[i + 1].TACDefault.length);
            System.arraycopy(AppList.k_AppList[i + 1].dDOL, 0, AppList.k_AppList[i].dDOL, 0,
                    AppList.k_AppList[i + 1].dDOL.length);
            System.arraycopy(AppList.k_AppList[i + 1].tDOL, 0, AppList.k_AppList[i].tDOL, 0,
                    AppList.k_AppList[i + 1].tDOL.length);
            System.arraycopy(AppList.k_AppList[i + 1].Version, 0, AppList.k_AppList[i].Version, 0,
                    AppList.k_AppList[i + 1].Version.length);
            System.arraycopy(AppList.k_AppList[i + 1].RiskManData, 0, AppList.k_AppList[i].RiskManData, 0,
                    AppList.k_AppList[i + 1].RiskManData.length);
            System.arraycopy(AppList.k_AppList[i + 1].AcquierId, 0, AppList.k_AppList[i].AcquierId, 0,
                    AppList.k_AppList[i + 1].AcquierId.length);
            AppList.k_AppList[i].OnlinePinSpt = AppList.k_AppList[i + 1].OnlinePinSpt;
            AppList.k_AppList[i].ucECTSIFlg = AppList.k_AppList[i + 1].ucECTSIFlg;
            AppList.k_AppList[i].ucECTSIVal = AppList.k_AppList[i + 1].ucECTSIVal;
            AppList.k_AppList[i].ucECTTLFlg = AppList.k_AppList[i + 1].ucECTTLFlg;
            AppList.k_AppList[i].ulECTTLVal = AppList.k_AppList[i + 1].ulECTTLVal;
            AppList.k_AppList[i].IfContactlessTransMoneyLimitExist =
                    AppList.k_AppList[i + 1].IfContactlessTransMoneyLimitExist;
            AppList.k_AppList[i].ContactlessTransMoneyLimit =
                    AppList.k_AppList[i + 1].ContactlessTransMoneyLimit;
            AppList.k_AppList[i].IfTermDoCvmMoneyLimitExist =
                    AppList.k_AppList[i + 1].IfTermDoCvmMoneyLimitExist;
            AppList.k_AppList[i].TermDoCvmMoneyLimit =
                    AppList.k_AppList[i + 1].TermDoCvmMoneyLimit;
            AppList.k_AppList[i].IfContactlessOfflineTransMoneyLimitExist =
                    AppList.k_AppList[i + 1].IfContactlessOfflineTransMoneyLimitExist;
            AppList.k_AppList[i].ContactlessOfflineTransMoneyLimit =
                    AppList.k_AppList[i + 1].ContactlessOfflineTransMoneyLimit;
            AppList.k_AppList[i].TermLeastTransLimit =
                    AppList.k_AppList[i + 1].TermLeastTransLimit;
            AppList.k_AppLabelList[i].AppLabelLen = AppList.k_AppLabelList[i + 1].AppLabelLen;
            MyHelper.memcpy(AppList.k_AppLabelList[i].AppLabel,
                    AppList.k_AppLabelList[i + 1].AppLabel, AppList.k_AppLabelList[i + 1].AppLabel.length);
            AppList.k_AppLabelList[i].PreferAppNameLen =
                    AppList.k_AppLabelList[i + 1].PreferAppNameLen;
            MyHelper.memcpy(AppList.k_AppLabelList[i].PreferAppName,
                    AppList.k_AppLabelList[i + 1].PreferAppName,
                    AppList.k_AppLabelList[i + 1].PreferAppName.length);
        }
        AppList.k_AppNum -= 1;
    }

    // 非接执行GPO
    private int PiccDoGpo() {
        int ret;
        byte[] rsp = new byte[1024];
        byte[] sw = new byte[2];
        byte[] tPtr;

        TermPara.g_bDABySM = 0;

        // 保存AID数据
        Elements.k_EmvData[Elements.IC_AID].DataLen =
                AppList.k_AppList[AppList.k_SelAppNo].AidLen;
        MyHelper.memcpy(Elements.k_EmvData[Elements.IC_AID].Data,
                AppList.k_AppList[AppList.k_SelAppNo].AID,
                AppList.k_AppList[AppList.k_SelAppNo].AidLen);
        AppList.SaveTAID(Elements.k_EmvData[Elements.IC_AID].Data,
                Elements.k_EmvData[Elements.IC_AID].DataLen);

        int i;
        // 保存应用标签数据
        if (AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[0] != 0x00) {
            for (i = 0; AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[i] != 0x00; i++)
                ;
            Elements.k_EmvData[Elements.APP_LABEL].DataLen = i;
            MyHelper.memcpy(Elements.k_EmvData[Elements.APP_LABEL].Data,
                    AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel, 16);
        }
        // 保存应用优选名称数据
        if (AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName[0] != 0x00) {
            Elements.k_EmvData[Elements.APRE_NAME].DataLen =
                    MyHelper.StrLen(AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName);
            MyHelper.memcpy(Elements.k_EmvData[Elements.APRE_NAME].Data,
                    AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName, 16);
        }

        // 保存应用版本号数据
        Elements.k_EmvData[Elements.TAPP_VER].DataLen = 2;
        MyHelper.memcpy(Elements.k_EmvData[Elements.TAPP_VER].Data,
                AppList.k_AppList[AppList.k_SelAppNo].Version, 2);
        // 收单行标识符
        Elements.k_EmvData[Elements.ACQUIR_ID].DataLen = 6;
        // 终端最低限额
        Elements.k_EmvData[Elements.TFL_LIMIT].DataLen = 4;
        MyHelper.LongToStr(AppList.k_AppList[AppList.k_SelAppNo].FloorLimit,
                Elements.k_EmvData[Elements.TFL_LIMIT].Data);
        MyHelper.memcpy(Elements.k_EmvData[Elements.ACQUIR_ID].Data,
                AppList.k_AppList[AppList.k_SelAppNo].AcquierId, 6);

        // 保存风险管理数据
        if (AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0] != 0x00) {
            Elements.k_EmvData[Elements.TRISK_DATA].DataLen =
                    AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0];
            System.arraycopy(AppList.k_AppList[AppList.k_SelAppNo].RiskManData, 1,
                    Elements.k_EmvData[Elements.TRISK_DATA].Data, 0,
                    AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0]);
        }

        // 设置电子现金交易指示
        if (Ec.emvGetTmECTransFlg() == 1)
            // 支持电子现金交易
            Ec.emvSetTmECTSI(1);
        else
            Ec.emvSetTmECTSI(0);

        // 构造PDOL数据域
        if (Elements.k_EmvData[Elements.PDOL].DataLen == 0)
            // PDOL长度为0，直接返回失败
            return ErrCode.ERR_NO_PDOL;
        // PDOL中未包含9F66时返回失败
        tPtr =
                Tlv_Fci.SearchTLV(1, (short) 0x9F66,
                        Elements.k_EmvData[Elements.PDOL].Data,
                        Elements.k_EmvData[Elements.PDOL].DataLen);
        if (tPtr == null)
            return ErrCode.ERR_NEED_OTHERCHANL;
        int InputAmt = 1;
        // 查找金额TAG
        tPtr =
                Tlv_Fci.SearchTLV(1, (short) 0x81,
                        Elements.k_EmvData[Elements.PDOL].Data,
                        Elements.k_EmvData[Elements.PDOL].DataLen);
        if (tPtr == null) {
            // 交易认证金额
            tPtr =
                    Tlv_Fci.SearchTLV(1, (short) 0x9F02,
                            Elements.k_EmvData[Elements.PDOL].Data,
                            Elements.k_EmvData[Elements.PDOL].DataLen);
            if (tPtr == null) {
                if (Ec.emvGetTmECTransFlg() == 1)
                    Ec.emvSetTmECTSI(0);
                tPtr =
                        Tlv_Fci.SearchTLV(1, (short) 0x9F03,
                                Elements.k_EmvData[Elements.PDOL].Data,
                                Elements.k_EmvData[Elements.PDOL].DataLen);
                if (tPtr == null)
                    tPtr =
                            Tlv_Fci.SearchTLV(1, (short) 0x9F04,
                                    Elements.k_EmvData[Elements.PDOL].Data,
                                    Elements.k_EmvData[Elements.PDOL].DataLen);
                if (tPtr == null || (TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) != TermPara.EMV_CASHBACK)
                    InputAmt = 0;
            }
        }
        // 输入交易金额
        EmvInputAmt(TermPara.AuthAmt.toString(10), TermPara.CashBackAmt.toString(10));
        Arrays.fill(TermPara.CDAData, (byte) 0);

        if ((Tlv_Fci.SearchTLV(1, (short) 0x9F7A,
                Elements.k_EmvData[Elements.PDOL].Data,
                Elements.k_EmvData[Elements.PDOL].DataLen) == null)
                && (Ec.emvGetTmECTransFlg() == 1))
            Ec.emvSetTmECTSI(0);

        // 处理电子现金指示
        if ((Ec.emvGetTmECTransFlg() == 1)
                && (Elements.k_EmvData[Elements.EC_TSI].Data[0] == 1)) {
            if (Ec.emvCheckECTrans() != 0)
                Ec.emvSetTmECTSI(0);
        }

        // 构造GPO数据
        TermPara.CDADataLen =
                Tlv_Fci.ProcDOL(1, transMode, Elements.k_EmvData[Elements.PDOL].Data,
                        Elements.k_EmvData[Elements.PDOL].DataLen, TermPara.CDAData);
        if (TermPara.CDADataLen == ErrCode.EMV_DATA_ERR)
            return ErrCode.EMV_DATA_ERR;
        if (TermPara.CDADataLen == ErrCode.ERR_NEED_OTHERCHANL)
            return ErrCode.ERR_NEED_OTHERCHANL;

        Arrays.fill(rsp, (byte) 0);
        Arrays.fill(sw, (byte) 0);

        String curSelAID = BCDHelper.bcdToString(Elements.k_EmvData[Elements.IC_AID].Data, 0,
                Elements.k_EmvData[Elements.IC_AID].Data.length);
        Log.d("EmvCore", "curSelAID:" + curSelAID);

        // 提前判断金额
        if (curSelAID.toUpperCase().startsWith("A000000333010106") &&
                !QPbocPara.IsElcOffRefund) {

            Log.e("EmvCore", "Only Ec Business");

            if ((QPbocPara.TerminalTransAttr[1] & 0x80) == 0x80) {
                Log.d("EmvCore", "online.......");
                return ErrCode.EMV_ONLY_EC_ERR;
            } else {
                long onlyEctransAmt;
                onlyEctransAmt =
                        AppList.k_AppList[AppList.k_SelAppNo].ContactlessOfflineTransMoneyLimit;
                BigInteger temp = BigInteger.valueOf(onlyEctransAmt);
                // 达到脱机限额，在线
                if (TermPara.AuthAmt.compareTo(temp) >= 0) {
                    Log.d("EmvCore", "limit offline amt......");
                    return ErrCode.EMV_ONLY_EC_ERR;
                }
            }
        }

        Log.d("null", "交易限额:" + AppList.k_AppList[AppList.k_SelAppNo].ContactlessTransMoneyLimit);

        // 发送GPO指令
        ret = PosPicc.PiccGetProcOptions(TermPara.CDAData, TermPara.CDADataLen, rsp, sw);
        if (MyHelper._Debug) {
            String debug_s;
            debug_s =
                    "7781DF82027000940808010200100102019F3602000357136228000100001117D20121200012339900031F9F101307010103900000010A010000020000AABBCCDD9F2608AABBCCDDEEFF11225F3401019F6C0230009F5D060000000100009F4B81800CDB688379FD65099B6A25BFD7098DE80DC024FA7F6EAB39F55DDCE820F46E21E1FE46917155626006032FD830BBE8714CEAF4FE956ED3A47F8526702592C8CD1BDCAE67932D639EB456DD08B71F83929D1637F65D71D8C2C3F88CA0451F10E9F9F8291B88F531A51D989B3EE2C30F3DFC46D4BC5C2591331ECBFB5F969BAB69";

            rsp = BCDHelper.StrToBCD(debug_s);
            ret = debug_s.length() / 2;
        }
        if (ret < 0) {

            if (ret == -5)
                return ret;
            else
                return ErrCode.EMV_RSP_ERR;
        }
        if (rsp[0] != (byte) 0x80 && rsp[0] != 0x77)
            return ErrCode.EMV_DATA_ERR;

        // 检查TLV数据格式
        int rsplen = ret;
        ret = Tlv_Fci.CheckTLV(rsp, ret);
        if (ret != 0)
            return ErrCode.EMV_DATA_ERR;

        if (rsp[0] == (byte) 0x80) {
            // 模板80
            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x80, rsp, rsplen);
            rsplen -= 2;
            if (tPtr == null)
                return ErrCode.EMV_DATA_ERR;
            if (tPtr.length < 2
                    || tPtr.length - 2 > Elements.k_EmvData[Elements.AFL].Data.length)
                return ErrCode.EMV_DATA_ERR;
            // 保存应用交互特征
            MyHelper.memcpy(Elements.k_EmvData[Elements.AIP].Data, tPtr, 2);
            Elements.k_EmvData[Elements.AIP].DataLen = 2;
            // 保存应用文件定位符
            System.arraycopy(tPtr, 2, Elements.k_EmvData[Elements.AFL].Data, 0,
                    tPtr.length - 2);
            // 保存应用文件定位符数据长度
            Elements.k_EmvData[Elements.AFL].DataLen = tPtr.length - 2;
        } else {
            // 模板77
            // 解析77格式数据
            Tlv_Fci.AnalyseTLV(rsp, rsplen, 1);
        }

        // 检查日期合法性
        // 应用失效日期合法性检查
        if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
            ret = Tlv_Fci.CheckAppExpDataValid();
            if (ret != 0)
                return ret;
        }
        // 应用生效日期合法性检查
        if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
            ret = Tlv_Fci.CheckAppEFDataValid();
            if (ret != 0)
                return ret;
        }

        // 2磁道等效数据存在的情况下，取卡号
        if (Elements.k_EmvData[Elements.TRACK2_E].DataLen != 0) {
            String s = BCDHelper.bcdToString(Elements.k_EmvData[Elements.TRACK2_E].Data, 0,
                    2 * Elements.k_EmvData[Elements.TRACK2_E].DataLen);

            for (i = 0; i < s.length(); i++)
                if (s.charAt(i) == 'D' || s.charAt(i) == 'd')
                    break;

            s = s.substring(0, i);
            byte[] panBcd = BCDHelper.StrToBCD(s);
            Arrays.fill(Elements.k_EmvData[Elements.PAN].Data, (byte) 0);
            MyHelper.memcpy(Elements.k_EmvData[Elements.PAN].Data, panBcd, panBcd.length);
            Elements.k_EmvData[Elements.PAN].DataLen = panBcd.length;
        }

        // 检查卡黑名单是否存在
        if (Elements.k_EmvData[Elements.PAN].DataLen != 0) {
            ret = TermPara.CheckExceptionFile();
            if (ret != 0)
                return ret;
        }
        // 清空卡号
        Arrays.fill(Elements.k_EmvData[Elements.PAN].Data, (byte) 0);
        Elements.k_EmvData[Elements.PAN].DataLen = 0;

        // 检查交易可执行性
        return checkTransAvailable();

    }

    private int checkTransAvailable() {
        if (Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0)
            return 0;

        if (TermPara.TermInfo.bTransType == (byte) 0x95)
            return 0;

        int crydatatype = -1;

        switch (Elements.k_EmvData[Elements.IAPP_DATA].Data[4] & 0x30) {
            case 0x00:
                crydatatype = 0;
                break;
            case 0x10:
                crydatatype = 1;
                break;
            case 0x20:
                crydatatype = 2;
                break;
            default:
                break;
        }

        return 0;
    }

    /*
     * 检查输入密码次数
     *
     * @return <0 通讯错误；3 终端不取密码次数；否则为卡片剩余密码次数加1（已锁定时为1）
     */
    public int EmvCheckPinCnt() {
        int len;
        byte[] buff = new byte[30];
        byte[] tPtr;
        byte[] sw = new byte[2];

        if (TermPara.TermInfo.bGetDataPIN == 0)
            return 3;

        // 发送GET DATA获得剩余的密码次数

        if (transMode == 1)
            len = PosIcc.IccGetData((byte) 0x17, buff, sw);
        else
            len = PosPicc.PiccGetData((byte) 0x17, buff, sw);


        if (len < 0)
            return len;

        tPtr =
                Tlv_Fci.SearchTLV(0, (short) 0x9F17, buff, len);
        if (tPtr == null)
            return ErrCode.EMV_DATA_ERR;
        len = tPtr.length;
        if (len != 1)
            return ErrCode.EMV_DATA_ERR;
        Elements.k_EmvData[Elements.PTRY_CNT].Data[0] = tPtr[0];
        Elements.k_EmvData[Elements.PTRY_CNT].DataLen = 1;

        if (tPtr[0] == 0x00) {
            // 密码已锁定
            Elements.k_EmvData[Elements.TVR].Data[2] |= 0x20;
            return 1;
        } else
            return tPtr[0] + 1;

    }

    /*
     * 终端能力第2字节的0x20位置位时返回1，否则返回0
     */
    public int EmvCheckTermSuptPrint() {
        if ((TermPara.k_TermParam.Capability[1] & (byte) 0x20) == 0x00)
            return 0;
        return 1;
    }

    /*
     * 上层应用要查询某个TLV数据的值，直接调用下面的函数。例如：EmvGetTlvData( 0x5f2a )
     */
    public byte[] EmvGetTlvData(short Tag) {
        return Tlv_Fci.EMVGetTLVData(Tag);
    }

    /*
     * 返回终端PIN旁路状态
     */
    public int EmvGetTermPinPassStatus() {
        return TermPara.TermInfo.bBypassPIN;
    }

    public static int SUPPORT_ICC = 0x01;
    public static int SUPPORT_PICC = 0X02;
    public static int SUPPORT_QPBOC = 0X04;

    /*
     * 用来设置终端支持的交易方式
     *
     * @param mode mode=SUPPORT_ICC 支持IC卡交易 mode=SUPPORT_PICC 支持非接卡交易
     * mode=SUPPORT_QPBOC 支持QPBOC
     */

    public void EmvSetTermFunc(int mode) {
        QPbocPara.TerminalTransAttr[0] = (byte) (QPbocPara.TerminalTransAttr[0] & 0x0f);
        if ((mode & SUPPORT_QPBOC) == SUPPORT_QPBOC) {
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] | (byte) 0x20);
        } else
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] & ~(byte) 0x20);

        if ((mode & SUPPORT_PICC) == SUPPORT_PICC) {
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] | (byte) 0x40);
        } else
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] & ~(byte) 0x40);

        if ((mode & SUPPORT_ICC) == SUPPORT_ICC) {
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] | (byte) 0x10);
        } else
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] & ~(byte) 0x10);

        Log.e(null, "1---QPbocPara.TerminalTransAttr[0] = "
                + QPbocPara.TerminalTransAttr[0]);
    }

	public int EmvInputAmt(String sauthamt, String sbackamt)
    {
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
        if((TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) != 0)
        {
        	ret = cEMVInputAmount(authamt,true,backamt);
        	TermPara.AuthAmt  = TermPara.AuthAmt.add(TermPara.CashBackAmt);
        }
        else
        	ret = cEMVInputAmount(authamt,false,BigInteger.valueOf(0));
        
        if(ret != 0)
        	return ret;
        
        Elements.k_EmvData[Elements.AMOUNT].DataLen = 4;
        MyHelper.memset(Elements.k_EmvData[Elements.AMOUNT].Data,(byte)0, Elements.k_EmvData[Elements.AMOUNT].DataLen);
        st = TermPara.AuthAmt.toString(16);
        ptr = BCDHelper.StrToBCD(st);
        MyHelper.memset(Elements.k_EmvData[Elements.AMOUNT].Data,(byte)0, Elements.k_EmvData[Elements.AMOUNT].Data.length);
        pos = 4 - ptr.length;
        pos = pos < 0? 0:pos;
        
        MyHelper.memcpy(Elements.k_EmvData[Elements.AMOUNT].Data,pos,ptr,0,ptr.length);
        
        
        Elements.k_EmvData[Elements.AMT_NUM].DataLen = 6;
        String sTemp = TermPara.AuthAmt.toString(10);
        int left = 12 - sTemp.length();
        while(left-- != 0)
        	sTemp = "0"+sTemp;
        MyHelper.memset(Elements.k_EmvData[Elements.AMT_NUM].Data,(byte)0,Elements.k_EmvData[Elements.AMT_NUM].DataLen);
        ptr = sTemp.getBytes();
        MyHelper.vTwoOne(ptr,(short)12,Elements.k_EmvData[Elements.AMT_NUM].Data);
        
        if((TermPara.TermInfo.bTransType & TermPara.EMV_CASHBACK) != 0)
        {
        	Elements.k_EmvData[Elements.AMT_OTH].DataLen = 4;
	        ptr = BCDHelper.StrToBCD(TermPara.CashBackAmt.toString(16));
	        pos = 4 - ptr.length;
	        pos = pos < 0? 0:pos;
	        MyHelper.memset(Elements.k_EmvData[Elements.AMT_OTH].Data,(byte)0,4);
	        MyHelper.memcpy(Elements.k_EmvData[Elements.AMT_OTH].Data,pos, ptr,0,ptr.length);

	        Elements.k_EmvData[Elements.AMT_OTH_NUM].DataLen = 6;
	        sTemp = TermPara.CashBackAmt.toString();
	        left = 12 - sTemp.length();
	        
	        while(left-- != 0)
	        	sTemp = "0"+sTemp;
	        
	        MyHelper.vTwoOne(sTemp.getBytes(),(short)12,Elements.k_EmvData[Elements.AMT_OTH_NUM].Data);
	    
        }
        if(TermPara.k_TermParam.ReferCurrCode[0]!=0 || TermPara.k_TermParam.ReferCurrCode[1]!=0)
        {
        	
        	Elements.k_EmvData[Elements.AMT_REF].DataLen = 4;
        	BigInteger referCurrCon = BigInteger.valueOf(TermPara.k_TermParam.ReferCurrCon);
        	BigInteger amttemp = TermPara.AuthAmt;
        	amttemp = amttemp.multiply(referCurrCon);
        	amttemp = amttemp.divide(BigInteger.valueOf(1000));
        	ptr = amttemp.toByteArray();
        	pos = 4 - ptr.length;
        	pos = pos < 0? 0:pos;
        	MyHelper.memset(Elements.k_EmvData[Elements.AMT_REF].Data,(byte)0,4);
        	MyHelper.memcpy(Elements.k_EmvData[Elements.AMT_REF].Data,pos, ptr,0,ptr.length);
        
        }
        
        
        return 0;
    }
	
	int cEMVInputAmount(BigInteger authamt,boolean iscashback,BigInteger backamt)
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
	    	TermPara.AmtAuthBin = authamt;
	    	TermPara.AuthAmt = authamt;
	    	if(iscashback)
	    	{   	
	    		TermPara.AmtOtherBin = backamt;
	    		TermPara.CashBackAmt = TermPara.AmtOtherBin;
	    		TermPara.AmtAuthBin = TermPara.AmtAuthBin.add(TermPara.AmtOtherBin);
	    	}
	    	return 0;
	    }  
	}
	
	/**
	 * Copies the caller's settings into the shared terminal info and persists them.
	 */
	public void EmvSetTermInfo(TermPara.TERM_INFO terminfo)
	{
		MyHelper.memcpy(TermPara.TermInfo.AmtAuthBin, terminfo.AmtAuthBin,6);
		MyHelper.memcpy(TermPara.TermInfo.AmtNet, terminfo.AmtNet,6);
		MyHelper.memcpy(TermPara.TermInfo.AmtTrans, terminfo.AmtTrans,6);
		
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
	
	public TermPara.TERM_INFO EmvGetTermInfo()
	{
		return TermPara.TermInfo;
	}
	
	public int EmvSetTacDenial(String tac)
	{
		AppList.EMV_APPLIST tmpApp = null;
		
		for (int i=0; i<AppList.MAX_APP_NUM; i++)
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
	
	public byte[] EmvGetTacDenial()
	{
		AppList.EMV_APPLIST tmpApp = null;
		
		for (int i=0; i<AppList.MAX_APP_NUM; i++)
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
		for (int i=0; i<AppList.MAX_APP_NUM; i++)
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
		
		for (int i=0; i<AppList.MAX_APP_NUM; i++)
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
		for (int i=0; i<AppList.MAX_APP_NUM; i++)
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
		
		for (int i=0; i<AppList.MAX_APP_NUM; i++)
		{
			tmpApp = AppList.EMVGetApp(i);
			if (tmpApp != null) break;
		}	
		if (tmpApp == null) return null;
		if(TermPara.TermInfo.bSurportTAC == 0)
			return null;
		
		return tmpApp.TACDefault;
	}
	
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
			s = new String(TermPara.k_TermParam.TermId,0,len,"iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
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
		TermPara.UpDateExceptionFile(Buf,TermPara.OP_ADD);
	}
	
	public void EmvDelExceptionFile(byte[] Buf)
	{
		TermPara.UpDateExceptionFile(Buf,TermPara.OP_DELETE);
	}
	
	public void EmvDelAllExceptionFile()
	{
		FileService fd = new FileService();
		fd.delete(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile");
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/Bwexceptionfile", "rw");
		fd.close();		
	}
	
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
	
	public void EmvDelAllCapk()
	{
		FileService fd = new FileService();
		fd.delete(Environment.getExternalStorageDirectory().getPath()+"/BwemvCAPK.dat");
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvCAPK.dat", "rw");
		fd.close();
		
		for(int i = 0 ; i < CapkPara.MAX_CAPK_NUM ;i++)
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
		return PosDev.sys.SysSetSpTime(time);
	}
	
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
			return ErrCode.EMV_DATA_ERR;
		len = ret;
		tPtr = Tlv_Fci.SearchTLV(0, (short)0x9f79, buff, len);
		if(tPtr == null) //get ecbalance error!
			return ErrCode.EMV_DATA_ERR;		
		len = tPtr.length;
		if (len != 6) 
			return ErrCode.EMV_DATA_ERR;
		
		
		MyHelper.memcpy(Elements.k_EmvData[Elements.EC_BALANCE].Data, tPtr, len);
		Elements.k_EmvData[Elements.EC_BALANCE].DataLen = len;
		return 0;
	}
	
	public byte[] EmvGetScriptResult()
	{
		return TermPara.EMVGetScriptResult();
	}
	
	public void EmvSetOnlinePinBlk(byte[] pinblk)
	{
		Arrays.fill(TermPara.g_onlinepin, (byte)0);
		System.arraycopy(pinblk, 1, TermPara.g_onlinepin, 0, 9);	
		
	}
	
	public int EmvSetFloorLimit(long floorlimit)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		app.FloorLimit = floorlimit;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public long EmvGetFloorLimit()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		return app.FloorLimit;
	}
	
	public int EmvSetThreshold(long Threshold)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;

		app.Threshold = Threshold;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public long EmvGetThreshold()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		return app.Threshold;
	}
	
	public int EmvSetTargetPer(int TargetPer)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		
		app.TargetPer = (byte) TargetPer;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public int EmvGetTargetPer()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		return app.TargetPer;
	}
	
	public int EmvSetMaxTargetPer(int MAXTargetPer)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		
		app.MaxTargetPer = (byte) MAXTargetPer;
		AppList.SaveAppInfo(app);
		return 0;
	}
	
	public int EmvGetMaxTargetPer()
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		
		for (i=0; i<AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if (app != null) break;
		}	
		if (i == AppList.MAX_APP_NUM) return -1;
		return app.MaxTargetPer;
	}
	
	void SetAppSelFlag(int SelFlag)
	{
		int i = 0;
		AppList.EMV_APPLIST app = null;
		for(i = 0; i < AppList.MAX_APP_NUM; ++i)	
		{
		    app = AppList.EMVGetApp(i);		
		    if(app != null)
		    {
		        app.SelFlag = (byte) SelFlag;
		        AppList.EMVAddApp(app);	 
		    }
		}
	}

	
	/****************************************************************************
	* 函数: EmvSetAppSelFlag
	* 功能: 设置应用选择的按键顺序
	* 参数: flag:按键顺序标识
	* 备注:
	****************************************************************************/
	public int EmvSetAppSelFlag(int flag)
	{
		TermPara.TermInfo.bAppSelFlag = (byte)flag;
		TermPara.SaveTermInfo();
		SetAppSelFlag(TermPara.TermInfo.bAppSelFlag);
		return 0;
	}
	
	/****************************************************************************
	* 函数: EmvGetAppSelFlag
	* 功能: 获取应用选择的按键顺序
	* 参数: 
	* 备注:
	****************************************************************************/
	public int EmvGetAppSelFlag()
	{
		return TermPara.TermInfo.bAppSelFlag;
	}
	
	/****************************************************************************
	* 函数: EmvSetTermTransType
	* 功能: 设置应用选择的交易类型,终端配置参数里的支持的交易类型也应进行设置
	* 参数: type:交易类型在数组中的索引(0-8)
	* 备注:
	****************************************************************************/
	public int EmvSetTermTransType(int type)
	{		
		switch(type)
		{
			case 0:	
				if((TermPara.k_TermParam.ExCapability[0] & 0x80) == 0)
					return -1;		
				TermPara.TermInfo.bTransType = 0x01;
				break;
	
			case 1:	
				if((TermPara.k_TermParam.ExCapability[0] & 0x40) == 0)
					return -1;
				TermPara.TermInfo.bTransType =0x02;
				break;
			case 2:	
				if((TermPara.k_TermParam.ExCapability[0] & 0x20) == 0)
					return -1;
				TermPara.TermInfo.bTransType = 0x04;
				break;
			case 3:	
				if((TermPara.k_TermParam.ExCapability[0] & 0x10) == 0)
					return -1;
				TermPara.TermInfo.bTransType =0x0A;
				break;
			case 4:	
				if((TermPara.k_TermParam.ExCapability[0] & 0x08) == 0)
					return -1;
				TermPara.TermInfo.bTransType = 0x10;
				break;
			case 5:	
				if((TermPara.k_TermParam.ExCapability[0] & 0x04) == 0)
					return -1;
				TermPara.TermInfo.bTransType =0x20;
				break;	
			case 6: 
				if((TermPara.k_TermParam.ExCapability[0] & 0x02) == 0)
					return -1;
				TermPara.TermInfo.bTransType = 0x40;
				break;
			case 7:
				if((TermPara.k_TermParam.ExCapability[0] & 0x01) == 0)
					return -1;
				TermPara.TermInfo.bTransType =(byte)0x80;
				break;
			case 8: 
				if((TermPara.k_TermParam.ExCapability[1] & 0x80) == 0)
					return -1;
				TermPara.TermInfo.bTransType = (byte)0x90;
				break;
			default:
				break;
		}
		
		TermPara.EMVSetParameter(TermPara.k_TermParam);
		TermPara.SaveTermInfo();
		return 0;
	}
	public int EmvGetTermTransType()
	{
		int ret=0;
		int type = TermPara.TermInfo.bTransType & 0xFF;
		Log.e(null, "TermInfo.bTransType:"+TermPara.TermInfo.bTransType);
		switch(type)
		{	   	
	   		case 0x01:	
	   			ret=0;
	   			break;
	   		case 0x02:	
	   			ret=1;
				break;
	   		case 0x04:	
	   			ret=2;
				break;
	   		case 0x0A:	
	   			ret=3;
				break;
	   		case 0x10:	
	   			ret=4;
				break;
	   		case 0x20:	
	   			ret=5;
				break;
	   		case 0x40:
	   			ret=6;
				break;
	   		case 0x80:
	   			ret=7;
	   			break;
	   		case 0x90:
	   			ret=8;
	   			break;
			default:
				ret=0;
				break;
		}
		return ret;
	}

	/****************************************************************************
	* 函数: EmvSetDefaultTdol
	* 功能: 设置tDol是否存在
	* 参数: flag:0表示不存在，1表示存在
	* 备注:
	****************************************************************************/
	public int EmvSetDefaultTdol(int flag)
	{
		EMV_APPLIST app = null;
		int i= 0;
		for(i= 0;i< AppList.MAX_APP_NUM;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == AppList.MAX_APP_NUM)
			return -1;
		
		if(flag== 0)
		{
			app.tDOL[0]=0;
			TermPara.TermInfo.bDefaultTDOL = 0;
		}
		else
		{
			String tDOL="0F9F02065F2A029A039C0195059F3704";
            byte[] ptr = BCDHelper.StrToBCD(tDOL, tDOL.length());		//根据ASCII字符串转换成BCD字节串
            MyHelper.memcpy(app.tDOL,ptr,ptr.length);
			TermPara.TermInfo.bDefaultTDOL = 1;
		}
		AppList.SaveAppInfo(app);
		TermPara.SaveTermInfo();
		return 0;
	}
	public byte[] EmvGetDefaultTdolValue()
	{
		EMV_APPLIST app = null;
		byte[] ptr=null;
		int i= 0;
		for(i= 0;i< AppList.MAX_APP_NUM;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == AppList.MAX_APP_NUM)
			return null;
		int len=MyHelper.StrLen(app.tDOL);
		ptr = new byte[len];
		MyHelper.memcpy(ptr, app.tDOL, len);
		return ptr;
	}
	public byte[] EmvGetDefaultDdolValue()
	{
		EMV_APPLIST app = null;
		byte[] ptr=null;
		int i= 0;
		for(i= 0;i< AppList.MAX_APP_NUM;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == AppList.MAX_APP_NUM)
			return null;
		int len=MyHelper.StrLen(app.dDOL);
		ptr = new byte[len];
		MyHelper.memcpy(ptr, app.dDOL, len);
		return ptr;
	}
	public int EmvSetDefaultDdolValue(String DDol)
	{
		EMV_APPLIST app = null;
		byte[] ptr=null;
		int i= 0;
		for(i= 0;i< AppList.MAX_APP_NUM;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == AppList.MAX_APP_NUM)
			return -1;
		
        ptr = BCDHelper.StrToBCD(DDol);		//根据ASCII字符串转换成BCD字节串
        MyHelper.memset(app.dDOL,(byte)0x00,app.dDOL.length);
        MyHelper.memcpy(app.dDOL,ptr,ptr.length);
        AppList.SaveAppInfo(app);
		TermPara.SaveTermInfo();
		return 0;
	}
	public int EmvSetDefaultTdolValue(String tDol)
	{
		EMV_APPLIST app = null;
		byte[] ptr=null;
		int i= 0;
		
		for(i= 0;i< AppList.MAX_APP_NUM;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == AppList.MAX_APP_NUM)
			return -1;
		
        ptr = BCDHelper.StrToBCD(tDol);		//根据ASCII字符串转换成BCD字节串
        MyHelper.memset(app.tDOL,(byte)0x00,app.tDOL.length);
        MyHelper.memcpy(app.tDOL,ptr,ptr.length);
        AppList.SaveAppInfo(app);
		TermPara.SaveTermInfo();
		return 0;
	}
	public int EmvGetDefaultTdol()
	{
		return TermPara.TermInfo.bDefaultTDOL;
	}
	/****************************************************************************
	* 函数: EmvSetDefaultDdol
	* 功能: 设置dDol是否存在
	* 参数: flag:0表示不存在，1表示存在
	* 备注:
	****************************************************************************/
	public int EmvSetDefaultDdol(int flag)
	{
		EMV_APPLIST app = null;
		int i= 0;
		for(i= 0;i< AppList.MAX_APP_NUM;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == AppList.MAX_APP_NUM)
			return -1;
		
		if(flag== 0)
		{
			app.dDOL[0]=0;
			TermPara.TermInfo.bDefaultDDOL = 0;
		}
		else
		{
			String dDOL="039F3704";
            byte[] ptr = BCDHelper.StrToBCD(dDOL,dDOL.length());		//根据ASCII字符串转换成BCD字节串
            MyHelper.memcpy(app.dDOL,ptr,ptr.length);
			TermPara.TermInfo.bDefaultDDOL = 1;
		}
		AppList.SaveAppInfo(app);
		TermPara.SaveTermInfo();
		return 0;
	}
	public int EmvGetDefaultDdol()
	{
		return TermPara.TermInfo.bDefaultDDOL;
	}
	public int EmvSetForceOnline(int flag)
	{
		TERM_INFO info = EmvGetTermInfo();
		info.bForcedOnline = (byte)flag;
		EmvSetTermInfo(info);
		return 0;
	}
	public int EmvGetForceOnline()
	{
		return TermPara.TermInfo.bForcedOnline;
	}
	

	
	/****************************************************************************
	* 函数: EmvSetBatchCapture
	* 功能: 设置是否支持批量数据
	* 参数: 0:not support 1:support
	* 备注:
	****************************************************************************/
	public int EmvSetBatchCapture(int flag)
	{
		TermPara.TermInfo.bBatchCapture = (byte)flag;
		TermPara.SaveTermInfo();
		return 0;
	}
	
	/****************************************************************************
	* 函数: EmvGetBatchCapture
	* 功能: 获取是否支持批量数据
	* 参数: 
	* 备注:
	****************************************************************************/
	public int EmvGetBatchCapture()
	{
		return TermPara.TermInfo.bBatchCapture;
	}
	/****************************************************************************
	* 函数: EmvSetLanguage
	* 功能: 设置持卡人语言 0为中文 1为英文
	* 参数: 
	* 备注:
	****************************************************************************/
	public int EmvSetLanguage(int language)
	{
		int lg=0;
		switch(language)
		{
			case 0:
				lg=50;	//中文
				break;
			case 1:
				lg=49;	//英文
				break;
			default:
				lg=50;
				break;
		}
		TermPara.TermInfo.bLanguage = (byte)lg;
		TermPara.SaveTermInfo();
		return 0;
	}
	
	/****************************************************************************
	* 函数: EmvGetLanguage
	* 功能: 获取持卡人语言 0为中文 1为英文
	* 参数: 
	* 备注:
	****************************************************************************/
	public int EmvGetLanguage()
	{
		int lg=0;
		switch(TermPara.TermInfo.bLanguage)
		{
			case 50:
				lg=0;
				break;
			case 49:
				lg=1;
				break;
			default:
				lg=0;
				break;
		}
		return lg;
	}
	/****************************************************************************
	* 函数: EmvSetForcePrint
	* 功能: 设置是否支持强制打印凭条
	* 参数: 0.not support 1:support
	* 备注:
	****************************************************************************/
	public void EmvSetForcePrint(int flag)
	{
		TermPara.g_forceprint = flag;
	}
	
	/****************************************************************************
	* 函数: EmvGetForcePrint
	* 功能: 获取是否支持强制打印凭条
	* 参数: 
	* 备注:
	****************************************************************************/
	public int EmvGetForcePrint()
	{
		return TermPara.g_forceprint;
	} 
	
	/****************************************************************************
	* 函数: EmvSetServerIp
	* 功能: 设置联机ip
	* 参数: ip:
	* 备注:
	****************************************************************************/
	public void EmvSetServerIp(String ip)
	{
		Msg.NetIp = ip;
	}
	
	/****************************************************************************
	* 函数: EmvGetServerIp
	* 功能: 获取联机ip
	* 参数: 
	* 备注:
	****************************************************************************/
	public String EmvGetServerIp()
	{
		return Msg.NetIp;
	}
	
	/****************************************************************************
	* 函数: EmvSetServerPort
	* 功能: 设置联机端口
	* 参数: port:
	* 备注:
	****************************************************************************/
	public void EmvSetServerPort(String port)
	{
		Msg.NetPort = port;
	}
	
	/****************************************************************************
	* 函数: EmvGetServerPort
	* 功能: 获取联机端口
	* 参数: 
	* 备注:
	****************************************************************************/
	public String EmvGetServerPort()
	{
		return Msg.NetPort;
	}
	
	/****************************************************************************
	* 函数:EmvSetEcPara
	* 功能:设置电子现金终端参数
	* 参数: 
	* 备注:
	****************************************************************************/ 
	
	public void EmvSetEcPara(EMV_TMECPARAM ecdata)
	{
		Ec.gl_tParam.ucECTSIFlg = ecdata.ucECTSIFlg;
		Ec.gl_tParam.ucECTSIVal = ecdata.ucECTSIVal;
		Ec.gl_tParam.ucECTTLFlg = ecdata.ucECTTLFlg;
		Ec.gl_tParam.ulECTTLVal = ecdata.ulECTTLVal;
		Ec.EMVSetTmECParam(Ec.gl_tParam);
	} 
	public EMV_TMECPARAM EmvGetEcPara()
	{
		return Ec.gl_tParam;
	} 
	public int EmvVerifyFinger(byte[] Pin,int PinLen,byte[] outdata,byte[] sw)
	{
		int ret=0;
		if(transMode==1)
		{
			ret=PosIcc.IccVerifyFinger(Pin, PinLen, outdata, sw);
		}
		else
		{
			ret=PosPicc.PiccVerifyFinger(Pin, PinLen, outdata, sw);
		}
		return ret;
	}

	public int EmvAddTermSptApp(EMV_APPLIST app)
	{
		return AppList.EMVAddApp(app);
	}
	
	public int EmvDelAllTermSptApp()
	{
		int i,index;
		byte[] DelDat = new byte[AppList.LENAPPCLA];
		
		FileService fd = new FileService();
		fd.delete(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat");				//used to create the file
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat","rw");
		Arrays.fill(DelDat, (byte)0);
		
		for(i=0; i<AppList.MAX_APP_NUM; i++)
		{
			index=0;
			if(AppList.k_TermAppList[i]==null)
				AppList.k_TermAppList[i]=new EMV_APPLIST();
				
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].AppName,0, AppList.k_TermAppList[i].AppName.length);
			index+=AppList.k_TermAppList[i].AppName.length;
			
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].AID,0, AppList.k_TermAppList[i].AID.length);
			index+=AppList.k_TermAppList[i].AID.length;
	        
			AppList.k_TermAppList[i].AidLen		  = DelDat[index++];								//AID长度 
			AppList.k_TermAppList[i].SelFlag 		  = DelDat[index++];								//选择标志
			AppList.k_TermAppList[i].Priority        = DelDat[index++]; 	      //优先级
			AppList.k_TermAppList[i].TargetPer       = DelDat[index++]; 	//目标百分数
			AppList.k_TermAppList[i].MaxTargetPer    = DelDat[index++]; 	//最大目标百分数
			AppList.k_TermAppList[i].FloorLimitCheck = DelDat[index++];  	//是否需要进行floorlimit检测
			AppList.k_TermAppList[i].RandTransSel	  = DelDat[index++];  	//是否需要进行随机交易检测
			AppList.k_TermAppList[i].VelocityCheck   = DelDat[index++];  	//是否进行频度检测
			
			AppList.k_TermAppList[i].FloorLimit		  = 0;								//本应用最低限额
			AppList.k_TermAppList[i].Threshold	     = 0;	 			//阈值
			
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].TACDenial,0, AppList.k_TermAppList[i].TACDenial.length);
			index+=AppList.k_TermAppList[i].TACDenial.length;
					
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].TACOnline,0, AppList.k_TermAppList[i].TACOnline.length);
			index+=AppList.k_TermAppList[i].TACOnline.length;
		
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].TACDefault,0, AppList.k_TermAppList[i].TACDefault.length);
			index+=AppList.k_TermAppList[i].TACDefault.length;
		
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].AcquierId,0, AppList.k_TermAppList[i].AcquierId.length);
			index+=AppList.k_TermAppList[i].AcquierId.length;
			
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].dDOL,0, AppList.k_TermAppList[i].dDOL.length);
			index+=AppList.k_TermAppList[i].dDOL.length;
			
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].tDOL,0, AppList.k_TermAppList[i].tDOL.length);
			index+=AppList.k_TermAppList[i].tDOL.length;
			
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].Version,0, AppList.k_TermAppList[i].Version.length);
			index+=AppList.k_TermAppList[i].Version.length;
			
			System.arraycopy(DelDat, index, AppList.k_TermAppList[i].RiskManData,0, AppList.k_TermAppList[i].RiskManData.length);
			index+=AppList.k_TermAppList[i].RiskManData.length;
		
			AppList.k_TermAppList[i].OnlinePinSpt				= DelDat[index++];						//是否支持联机PIN，专门供银联卡使用
			AppList.k_TermAppList[i].ucECTSIFlg				= DelDat[index++];
			AppList.k_TermAppList[i].ucECTSIVal				= DelDat[index++];
			
			AppList.k_TermAppList[i].ucECTTLFlg			= DelDat[index++];
			AppList.k_TermAppList[i].ulECTTLVal		= 0;
			
			AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist= DelDat[index++];//非接触式交易限额是否存在
			AppList.k_TermAppList[i].ContactlessTransMoneyLimit             = 0;         	//非接触式交易限额
			
			AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist              = DelDat[index++];//终端是否有持卡人身份验证限额
			AppList.k_TermAppList[i].TermDoCvmMoneyLimit                     = 0;        		//终端持卡人身份验证限额
			
			AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist          = DelDat[index++];//非接触式交易限额是否存在
			AppList.k_TermAppList[i].ContactlessTransMoneyLimit                 = 0;              //非接触式交易限额
		
			AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist   = DelDat[index++];//非接触式脱机交易限额是否存在
			AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit          = 0;                    //非接触式脱机交易限额
			
			AppList.k_TermAppList[i].TermLeastTransLimit                  		= 0;           //终端非接触式交易最低限额
			fd.seek(i*DelDat.length);
			fd.write(DelDat,DelDat.length);
		}
		
		fd.close();
		return 0;
	}

	public int EmvSetTermPara(EMV_PARAM Param)
	{
		TermPara.EMVSetParameter(Param);
		return 0;
	}

	public EMV_PARAM EmvGetTermPara()
	{
		EMV_PARAM Param=new EMV_PARAM();
		MyHelper.memcpy(Param.MerchName, TermPara.k_TermParam.MerchName, 256);
		MyHelper.memcpy(Param.MerchCateCode, TermPara.k_TermParam.MerchCateCode, 2);
		MyHelper.memcpy(Param.MerchId, TermPara.k_TermParam.MerchId, 15);
		MyHelper.memcpy(Param.TermId, TermPara.k_TermParam.TermId,8);
		Param.TerminalType =TermPara.k_TermParam.TerminalType;
		MyHelper.memcpy(Param.Capability, TermPara.k_TermParam.Capability,3);
		MyHelper.memcpy(Param.ExCapability, TermPara.k_TermParam.ExCapability,5);
		Param.TransCurrExp = TermPara.k_TermParam.TransCurrExp;
		Param.ReferCurrExp = TermPara.k_TermParam.ReferCurrExp;
		MyHelper.memcpy(Param.ReferCurrCode, TermPara.k_TermParam.ReferCurrCode, 2);
		MyHelper.memcpy(Param.CountryCode, TermPara.k_TermParam.CountryCode, 2);
		MyHelper.memcpy(Param.TransCurrCode, TermPara.k_TermParam.TransCurrCode, 2);
		Param.ReferCurrCon = TermPara.k_TermParam.ReferCurrCon;
		return Param;
	}
	
	public EMV_APPLIST[] EmvGetReadyAppList()
	{		
		EMV_APPLIST[] temp;
		int i;
		
		if(AppList.k_AppNum==0)
			return null;
		temp=new EMV_APPLIST[AppList.k_AppNum];
		for(i=0;i<AppList.k_AppNum;i++)
		{
			temp[i]=new EMV_APPLIST(); 
			System.arraycopy(AppList.k_AppList[i].AppName, 0, temp[i].AppName,0, AppList.k_AppList[i].AppName.length);
			System.arraycopy(AppList.k_AppList[i].AID, 0, temp[i].AID,0, AppList.k_AppList[i].AID.length);
			temp[i].AidLen	=AppList.k_AppList[i].AidLen;
			temp[i].SelFlag	=AppList.k_AppList[i].SelFlag;
			temp[i].Priority	=AppList.k_AppList[i].Priority;
			temp[i].TargetPer	 =AppList.k_AppList[i].TargetPer;
			temp[i].MaxTargetPer	 =AppList.k_AppList[i].MaxTargetPer;
			temp[i].FloorLimitCheck	 =AppList.k_AppList[i].FloorLimitCheck;
			temp[i].RandTransSel	 =AppList.k_AppList[i].RandTransSel;
			temp[i].VelocityCheck	 =AppList.k_AppList[i].VelocityCheck;
			temp[i].FloorLimit	 =AppList.k_AppList[i].FloorLimit;
			temp[i].Threshold	 =AppList.k_AppList[i].Threshold;
			System.arraycopy(AppList.k_AppList[i].TACDenial, 0, temp[i].TACDenial,0, AppList.k_AppList[i].TACDenial.length);
			System.arraycopy(AppList.k_AppList[i].TACOnline, 0, temp[i].TACOnline,0, AppList.k_AppList[i].TACOnline.length);
			System.arraycopy(AppList.k_AppList[i].TACDefault, 0, temp[i].TACDefault,0, AppList.k_AppList[i].TACDefault.length);
			System.arraycopy(AppList.k_AppList[i].AcquierId, 0, temp[i].AcquierId,0, AppList.k_AppList[i].AcquierId.length);
			System.arraycopy(AppList.k_AppList[i].dDOL, 0, temp[i].dDOL,0, AppList.k_AppList[i].dDOL.length);
			System.arraycopy(AppList.k_AppList[i].tDOL, 0, temp[i].tDOL,0, AppList.k_AppList[i].tDOL.length);
			System.arraycopy(AppList.k_AppList[i].Version, 0, temp[i].Version,0, AppList.k_AppList[i].Version.length);
			System.arraycopy(AppList.k_AppList[i].RiskManData, 0, temp[i].RiskManData,0, AppList.k_AppList[i].RiskManData.length);
			temp[i].OnlinePinSpt	 =AppList.k_AppList[i].OnlinePinSpt;
			temp[i].ucECTSIFlg	 =AppList.k_AppList[i].ucECTSIFlg;
			temp[i].ucECTSIVal	 =AppList.k_AppList[i].ucECTSIVal;
			temp[i].ucECTTLFlg	 =AppList.k_AppList[i].ucECTTLFlg;
			temp[i].ulECTTLVal	 =AppList.k_AppList[i].ulECTTLVal;
			temp[i].IfContactlessTransMoneyLimitExist	 =AppList.k_AppList[i].IfContactlessTransMoneyLimitExist;
			temp[i].ContactlessTransMoneyLimit	 =AppList.k_AppList[i].ContactlessTransMoneyLimit;
			temp[i].IfTermDoCvmMoneyLimitExist	 =AppList.k_AppList[i].IfTermDoCvmMoneyLimitExist;
			temp[i].TermDoCvmMoneyLimit	 =AppList.k_AppList[i].TermDoCvmMoneyLimit;
			temp[i].IfContactlessOfflineTransMoneyLimitExist	 =AppList.k_AppList[i].IfContactlessOfflineTransMoneyLimitExist;
			temp[i].ContactlessOfflineTransMoneyLimit	 =AppList.k_AppList[i].ContactlessOfflineTransMoneyLimit;
			temp[i].TermLeastTransLimit	 =AppList.k_AppList[i].TermLeastTransLimit;
		}
		return temp;
		
	}

    public String EmvReadCardLog(int RecordNo)
    {
        int ret;
        int rsplen,j;
        byte buff[] = new byte[100];
        byte sw[] = new byte[2];
        byte tPtr[];
        byte logdata[] = new byte[500];
        String d= "";
        byte pTemp[] = new byte[512];
        byte pTem1[] = new byte[512];
        String t = null;

        Log.e(null,"in EmvReadCardLog,TermPara.readlog:"+TermPara.readlog);
        if(TermPara.readlog == 0) {/*取交易记录格式(只取一次) */
            if (Elements.k_EmvData[Elements.LOG_ENTRY].DataLen == 0) {
                Log.e(null,"in EmvReadCardLog,TermPara.readlog:"+TermPara.readlog);
                return null;
            }
            if (transMode == 4)
                ret = PosPicc.PiccGetData((byte) 0x4F, buff, sw);
            else
                ret = PosIcc.IccGetData((byte) 0x4F, buff, sw);
            if (ret < 0) {
                return null;
            }
            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x9f4f, buff, buff.length);
            if (tPtr == null) return null;
            if (tPtr.length > Elements.k_EmvData[Elements.LOG_FMT].Data.length) return null;
            MyHelper.memcpy(Elements.k_EmvData[Elements.LOG_FMT].Data, tPtr, tPtr.length);
            Elements.k_EmvData[Elements.LOG_FMT].DataLen = tPtr.length;
            TermPara.readlog = 1;
        }

        if(Elements.k_EmvData[Elements.LOG_ENTRY].Data[1] < RecordNo)
            return null;

        if(transMode == 4)
            ret = PosPicc.PiccReadRecord(RecordNo,Elements.k_EmvData[Elements.LOG_ENTRY].Data[0],logdata,sw);
        else
            ret = PosIcc.IccReadRecord(RecordNo,Elements.k_EmvData[Elements.LOG_ENTRY].Data[0],logdata,sw);
        if(ret < 0) return null;

        rsplen = ret;

        ret = Tlv_Fci.GetLogItem((short)0x9a,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,3, pTemp);
            d += "交易日期:";
            d += "20";

            try {
                j = 0;
                for (int k = 0; k < 6; k++) {
                    if ((k % 2 == 0) && (k != 0)) {
                        pTem1[j++] = '-';
                        pTem1[j++] = pTemp[k];
                    } else {
                        pTem1[j++] = pTemp[k];
                    }
                }
                t = new String(pTem1, 0, j, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f21,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,3, pTemp);
            d += "交易时间:";
            try {
                j = 0;
                for (int k = 0; k < 6; k++) {
                    if ((k % 2 == 0) && (k != 0)) {
                        pTem1[j++] = ':';
                        pTem1[j++] = pTemp[k];
                    } else {
                        pTem1[j++] = pTemp[k];
                    }
                }
                t = new String(pTem1, 0, j, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f02,logdata,rsplen, buff);
        if(ret>0){
            d += "授权金额:";
            ret = MyHelper.ConvBcdAmount(buff, pTemp);
            try {
                t = new String(pTemp, 0, ret, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f03,logdata,rsplen, buff);
        if(ret>0){
            d += "其他金额:";
            ret = MyHelper.ConvBcdAmount(buff, pTemp);
            try {
                t = new String(pTemp, 0, ret, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f1a,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,2, pTemp);
            d += "终端国家代码:";
            try {
                t = new String(pTemp, 0, 4, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x5f2a,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,2, pTemp);
            d += "交易货币代码:";
            try {
                t = new String(pTemp, 0, 4, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f4e,logdata,rsplen, buff);
        if(ret>0){
            d += "商户名称:";
            try {
                t = new String(buff, 0, ret, "gb2312");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x009c,logdata,rsplen, buff);
        if(ret>0){
            d += "交易类型:";
            switch(buff[0]){
                case 0x00:
                    d += "商品";
                    break;
                case 0x09:
                    d += "返现";
                    break;
                case 0x01:
                    d += "现金";
                    break;
                case 0x02:
                    d += "商品";
                    break;
                case 0x03:
                    d += "预授权";
                    break;
                case 0x60:
                    d += "指定帐户圈存";
                    break;
                case 0x62:
                    d += "非指定账户圈存";
                    break;
                case 0x63:
                    d += "现金圈存";
                    break;
                case 0x31:
                    d += "查询";
                    break;
                default:break;
            }
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f36,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,2, pTemp);
            d += "应用交易计数器:";
            try {
                t = new String(pTemp, 0, 4, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        d += "--------------------------------\r\n";
        d += "\r\n";

        return d;
    }

    public static class QPboc {
        public boolean bNeedPrint = false;
        //qPboc读应用数据
        public int QPbocReadRecordData() {
            int ret, iLen, len, idx;
            byte buff[] = new byte[1024];
            byte sw[] = new byte[2];
            int i, j, k, SFI;
            boolean bLastRecord = false;
            byte tPtr2[];

            TermPara.IcAuthFailFlag = 0;
            TermPara.k_IcAuthDataLen = 0;
            MyHelper.memset(TermPara.k_IcAuthData, (byte) 0, TermPara.k_IcAuthData.length);


            /* 4.1 Step 1  */
            if (Elements.k_EmvData[Elements.AFL].DataLen == 0)
                return ErrCode.ERR_NEED_OTHERCHANL;


            /* 4.2 Step 2  */
            if (Elements.k_EmvData[Elements.AIP].DataLen == 0)
                return ErrCode.EMV_DATA_ERR;


            iLen = Elements.k_EmvData[Elements.AFL].DataLen;
            if (Tlv_Fci.CheckAflValid() != 0)
                return ErrCode.EMV_DATA_ERR;

            Arrays.fill(UtilFunc.records, (byte) 0);
            UtilFunc.recordsLen = 0;
            /* 4.3	Step 3	 */
            for (idx = 0; idx < iLen; ) {
                SFI = Elements.k_EmvData[Elements.AFL].Data[idx++];
                SFI = SFI >= 0 ? SFI : (SFI + 0x100);
                SFI = SFI >> 3;/*取高5位*/
                if ((SFI == 0) || (SFI >= 31))
                    return ErrCode.EMV_DATA_ERR;

                i = Elements.k_EmvData[Elements.AFL].Data[idx++];
                i = i >= 0 ? i : i + 0x100;
                j = Elements.k_EmvData[Elements.AFL].Data[idx++];
                j = j >= 0 ? j : j + 0x100;
                if ((i == 0) || (j < i))
                    return ErrCode.EMV_DATA_ERR;

                k = Elements.k_EmvData[Elements.AFL].Data[idx++];
                k = k >= 0 ? k : k + 0x100;
                if (k > (j - i + 1))
                    return ErrCode.EMV_DATA_ERR;
                /* 4.4	Step 4	 */
                for (; i <= j; i++) {
                    /* read the record */
                    ret = PosDev.sys.SysGetCurrentDev();
                    if (ret == ErrCode.INSERTED_ICCARD||ret == ErrCode.SWIPED_MAGCARD) return ret;

                    ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);

                    if (MyHelper._Debug) {
                        String debug_s = "7081CE9F468180B16086CB6AA3E1E14C4E9C82729816741D57C17FDEC88F2D0893D2DEAA7DD6A42B2F37E42713322A52CC6571AAD58CAF7ED4FA6F89824E431F65AE23E5B4D53DD6362286B5EE55C38BD8C38F407EA05A6E1EB13DF05C1A2AA9FBA714F1C68BFE6A15CB539A6B82F9CA21570461555145684AC2868B323738DFD7FDFAA59C63B29F482AAA1E6C89EFDA053B78C7D7E665F2FD04835D01166C52092294F2A050DE5E4F24A54E59111678EBB2C6B99F4701039F4A018257136228000100001117D20121200012339900031F";
                        buff = BCDHelper.StrToBCD(debug_s);
                        ret = debug_s.length() / 2;

                    }

                    if (idx == iLen && i == j)
                        bLastRecord = true;

                    if (ret < 0) {
                        if (ret == -2) {
                            if (bLastRecord == true) {
                                if (k != 0) {
                                    /*有选择数据*/
                                    UtilFunc.bJoinAuthData = 1;
                                } else {
                                    UtilFunc.bJoinAuthData = 0;
                                }
                                UtilFunc.lastRecordSFI = SFI;
                                UtilFunc.lastRecordIndex = i;
                                return ErrCode.EMV_LASTRECORD_ERR;
                            }
                        }
                        if (ret == ErrCode.ICC_NO_RECORD)
                            return ErrCode.EMV_DATA_ERR;
                        return ret;
                    }
                    len = ret;
                    /* 4.5 Step 5  */
                    if (SFI < 11) {
                        ret = Tlv_Fci.CheckTLV(buff, len);
                        if (ret != 0)
                            return ret;
                        if (buff[0] != 0x70)
                            return ErrCode.EMV_DATA_ERR;
                        if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                            return ErrCode.EMV_DATA_ERR;
                        if (buff[0] == 0x70) {
                            Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);
                            if ((buff[1] & 0x80) != 0) {
                                ret = (buff[1] & 0x7F) + 1;
                            } else
                                ret = 1; /* 模板tag值后面的len占一个字节 */
                        }
                    }
                    /* 4.6 Step 6  */
                    if (k != 0) {
                        k--;
                        // A record that is not a 0x70 template fails offline authentication.
                        // Records from SFI 11..30 are appended whole, including tag and length.
                        // Records from SFI 1..10 contribute only the value of their 0x70 template.
                        // Both paths return -9 rather than overflow k_IcAuthData.
                        if (buff[0] != 0x70) {
                            TermPara.IcAuthFailFlag = 1;
                        } else if (SFI > 10) {
                            if (TermPara.k_IcAuthDataLen + len > TermPara.k_IcAuthData.length)
                                return ErrCode.EMV_DATA_ERR;
                            System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, len);
                            TermPara.k_IcAuthDataLen += len;
                        } else {
                            tPtr2 = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);/* SFI 1-10的记录要去掉模板tag及len*/
                            if (tPtr2 == null || TermPara.k_IcAuthDataLen + tPtr2.length > TermPara.k_IcAuthData.length)
                                return ErrCode.EMV_DATA_ERR;
                            System.arraycopy(tPtr2, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr2.length);
                            TermPara.k_IcAuthDataLen += tPtr2.length;
                        }
                    }
                    if (SFI <= 10) {
                        //拆解得到的tag是以7x开始的票据模版
                        int panLen = Elements.k_EmvData[Elements.PAN].DataLen;
                        TermPara.g_IsReadAppData = 1;
                        ret = Tlv_Fci.AnalyseTLV(buff, len, 1);
                        TermPara.g_IsReadAppData = 0;
                        if (ret != 0)
                            return ret;
                        if (Elements.k_EmvData[Elements.PAN].DataLen != 0) {
                            ret = TermPara.CheckExceptionFile();
                            if ((ret != 0) && (ret != -21))
                                return ret;
                            if (panLen == 0) {
                                UtilFunc.panRecordSFI = SFI;
                                UtilFunc.panRecordIndex = i;
                            }
                        }
                    }
                    if (UtilFunc.recordsLen + len > UtilFunc.records.length)
                        return ErrCode.EMV_DATA_ERR;
                    System.arraycopy(buff, 0, UtilFunc.records, UtilFunc.recordsLen, len);
                    UtilFunc.recordsLen += len;
                    if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppExpDataValid();
                        if (ret != 0)
                            return ret;
                    }
                    if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppEFDataValid();
                        if (ret != 0)
                            return ret;
                    }
                }
            }

            /* 7.1 Step 7	 */
            if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppExpDataValid();
                if (ret != 0)
                    return ret;
            }
            if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppEFDataValid();
                if (ret != 0)
                    return ret;
            }

            Log.e(null, "CheckExceptionFile");
            /* 8.1 Step 8 */
            ret = TermPara.CheckExceptionFile();
            if ((ret != 0) && (ret != -21))
                return ret;

            return 0;
        }

        //qPboc读记录,直到取得卡号、卡序号和有效期
        public int QPbocReadPanByReadRecord() {
            int ret, iLen, len, idx;
            byte buff[] = new byte[1024];
            byte sw[] = new byte[2];
            int i, j, k, SFI;
            byte tPtr2[];

            TermPara.IcAuthFailFlag = 0;
            TermPara.k_IcAuthDataLen = 0;
            MyHelper.memset(TermPara.k_IcAuthData, (byte) 0, TermPara.k_IcAuthData.length);


            /* 4.1 Step 1  */
            if (Elements.k_EmvData[Elements.AFL].DataLen == 0)
                return ErrCode.ERR_NEED_OTHERCHANL;


            /* 4.2 Step 2  */
            if (Elements.k_EmvData[Elements.AIP].DataLen == 0)
                return ErrCode.EMV_DATA_ERR;


            iLen = Elements.k_EmvData[Elements.AFL].DataLen;
            if (Tlv_Fci.CheckAflValid() != 0)
                return ErrCode.EMV_DATA_ERR;

            /* 4.3	Step 3	 */
            for (idx = 0; idx < iLen; ) {
                SFI = Elements.k_EmvData[Elements.AFL].Data[idx++];
                SFI = SFI >= 0 ? SFI : (SFI + 0x100);
                SFI = SFI >> 3;/*取高5位*/
                if ((SFI == 0) || (SFI >= 31))
                    return ErrCode.EMV_DATA_ERR;

                i = Elements.k_EmvData[Elements.AFL].Data[idx++];
                i = i >= 0 ? i : i + 0x100;
                j = Elements.k_EmvData[Elements.AFL].Data[idx++];
                j = j >= 0 ? j : j + 0x100;
                if ((i == 0) || (j < i))
                    return ErrCode.EMV_DATA_ERR;

                k = Elements.k_EmvData[Elements.AFL].Data[idx++];
                k = k >= 0 ? k : k + 0x100;
                if (k > (j - i + 1))
                    return ErrCode.EMV_DATA_ERR;
                /* 4.4	Step 4	 */
                for (; i <= j; i++) {

                    if ((Elements.k_EmvData[Elements.PAN].DataLen != 0) && Elements.k_EmvData[Elements.PAN_SEQ].DataLen != 0 && Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0)
                        return 0;
                    /* read the record */
                    ret = PosDev.sys.SysGetCurrentDev();
                    if (ret == ErrCode.INSERTED_ICCARD||ret == ErrCode.SWIPED_MAGCARD) return ret;
                    ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);
                    if (MyHelper._Debug) {
                        String debug_s = "7081CE9F468180B16086CB6AA3E1E14C4E9C82729816741D57C17FDEC88F2D0893D2DEAA7DD6A42B2F37E42713322A52CC6571AAD58CAF7ED4FA6F89824E431F65AE23E5B4D53DD6362286B5EE55C38BD8C38F407EA05A6E1EB13DF05C1A2AA9FBA714F1C68BFE6A15CB539A6B82F9CA21570461555145684AC2868B323738DFD7FDFAA59C63B29F482AAA1E6C89EFDA053B78C7D7E665F2FD04835D01166C52092294F2A050DE5E4F24A54E59111678EBB2C6B99F4701039F4A018257136228000100001117D20121200012339900031F";
                        buff = BCDHelper.StrToBCD(debug_s);
                        ret = debug_s.length() / 2;
                    }

                    if (ret < 0) {
                        if (ret == ErrCode.ICC_NO_RECORD)
                            return ErrCode.EMV_DATA_ERR;
                        return ret;
                    }
                    len = ret;
                    /* 4.5 Step 5  */
                    if (SFI < 11) {
                        ret = Tlv_Fci.CheckTLV(buff, len);
                        if (ret != 0)
                            return ret;
                        if (buff[0] != 0x70)
                            return ErrCode.EMV_DATA_ERR;
                        if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                            return ErrCode.EMV_DATA_ERR;
                        if (buff[0] == 0x70) {
                            Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);
                            if ((buff[1] & 0x80) != 0) {
                                ret = (buff[1] & 0x7F) + 1;
                            } else
                                ret = 1; /* 模板tag值后面的len占一个字节 */
                        }
                    }

                    /* 4.6 Step 6  */
                    if (k != 0) {
                        k--;
                        if (buff[0] != 0x70) {
                            TermPara.IcAuthFailFlag = 1;
                        } else if (SFI > 10) {
                            if (TermPara.k_IcAuthDataLen + len > TermPara.k_IcAuthData.length)
                                return ErrCode.EMV_DATA_ERR;
                            System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, len);
                            TermPara.k_IcAuthDataLen += len;
                        } else {
                            tPtr2 = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);/* SFI 1-10的记录要去掉模板tag及len*/
                            if (tPtr2 == null || TermPara.k_IcAuthDataLen + tPtr2.length > TermPara.k_IcAuthData.length)
                                return ErrCode.EMV_DATA_ERR;
                            System.arraycopy(tPtr2, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr2.length);
                            TermPara.k_IcAuthDataLen += tPtr2.length;
                        }
                    }
                    if (SFI <= 10) {
                        //拆解得到的tag是以7x开始的票据模版
                        TermPara.g_IsReadAppData = 1;
                        ret = Tlv_Fci.AnalyseTLV(buff, len, 1);
                        TermPara.g_IsReadAppData = 0;
                        if (ret != 0)
                            return ret;
                        if (Elements.k_EmvData[Elements.PAN].DataLen != 0) {
                            ret = TermPara.CheckExceptionFile();
                            if ((ret != 0) && (ret != -21))
                                return ret;
                        }
                    }
                    if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppExpDataValid();
                        if (ret != 0)
                            return ret;
                    }
                    if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppEFDataValid();
                        if (ret != 0)
                            return ret;
                    }
                }
            }

            /* 7.1 Step 7	 */
            if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppExpDataValid();
                if (ret != 0)
                    return ret;
            }
            if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppEFDataValid();
                if (ret != 0)
                    return ret;
            }

            Log.e(null, "CheckExceptionFile");
            /* 8.1 Step 8 */
            ret = TermPara.CheckExceptionFile();
            if ((ret != 0) && (ret != -21))
                return ret;

            return 0;
        }

        //<summary>
        //读电子现金日志并输出到屏幕
        //</summary>
        //<paramname="RecordNo"> </param>
        //<returns></returns>
        public String QPbocReadCardLog(int RecordNo) {
            int ret;
            int rsplen;
            String d = "";
            byte[] buff = new byte[100];
            byte[] sw = new byte[2];
            byte[] pTemp = new byte[512];
            byte[] pTem1 = new byte[512];

            String t = null;
            byte[] logdata = new byte[500];
            if (TermPara.readlog == 0) {
                if (Elements.k_EmvData[Elements.LOG_ENTRY].DataLen == 0)
                    return null;
                if (PosPicc.PiccGetData((byte) 0x4f, buff, sw) < 0)
                    return null;
                byte tPtr[] = Tlv_Fci.SearchTLV(0, (short) 0x9f4f, buff, buff.length);
                if (tPtr == null)
                    return null;
                if (tPtr.length > Elements.k_EmvData[Elements.LOG_FMT].Data.length)
                    return null;
                MyHelper.memcpy(Elements.k_EmvData[Elements.LOG_FMT].Data, tPtr, tPtr.length);
                Elements.k_EmvData[Elements.LOG_FMT].DataLen = tPtr.length;
                TermPara.readlog = 1;//读取标识置1，日志格式已读取，无需再次读取
            }
            //判断当前读取的记录序号是否在log文件范围内
            if (Elements.k_EmvData[Elements.LOG_ENTRY].Data[1] < RecordNo)
                return null;
            ret = PosPicc.PiccReadRecord(RecordNo, Elements.k_EmvData[Elements.LOG_ENTRY].Data[0], logdata, sw);
            if (ret < 0)
                return null;
            rsplen = ret;

            ret = Tlv_Fci.GetLogItem((short) 0x009a, logdata, rsplen, buff); //交易日期
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                MyHelper.vOneTwo(buff, 3, pTemp);
                d += "交易日期:";
                d += "20";
                try {
                    int iidx = 0;
                    for (int k = 0; k < 6; k++) {
                        if ((k % 2 == 0) && (k != 0)) {
                            pTem1[iidx++] = (byte) '-';
                            pTem1[iidx++] = pTemp[k];
                        } else {
                            pTem1[iidx++] = pTemp[k];
                        }
                    }
                    t = new String(pTem1, 0, iidx, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f21, logdata, rsplen, buff);//交易时间
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                MyHelper.vOneTwo(buff, 3, pTemp);
                d += "交易时间:";
                try {
                    int iidx = 0;
                    for (int k = 0; k < 6; k++) {
                        if ((k % 2 == 0) && (k != 0)) {
                            pTem1[iidx++] = (byte) ':';
                            pTem1[iidx++] = pTemp[k];
                        } else {
                            pTem1[iidx++] = pTemp[k];
                        }
                    }
                    t = new String(pTem1, 0, iidx, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f02, logdata, rsplen, buff);
            if (ret > 0) {
                d += "授权金额:";
                ret = MyHelper.ConvBcdAmount(buff, pTemp);
                try {
                    t = new String(pTemp, 0, ret, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }

            ret = Tlv_Fci.GetLogItem((short) 0x9f03, logdata, rsplen, buff);
            if (ret > 0) {
                d += "其他金额:";
                ret = MyHelper.ConvBcdAmount(buff, pTemp);
                try {
                    t = new String(pTemp, 0, ret, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f1a, logdata, rsplen, buff);
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                MyHelper.vOneTwo(buff, 2, pTemp);
                d += "终端国家代码:";
                try {
                    t = new String(pTemp, 0, 4, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x5f2a, logdata, rsplen, buff);
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                MyHelper.vOneTwo(buff, 2, pTemp);
                d += "交易货币代码:";
                try {
                    t = new String(pTemp, 0, 4, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f4e, logdata, rsplen, buff);
            if (ret > 0) {
                d += "商户名称:";
                try {
                    t = new String(buff, 0, ret, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x009c, logdata, rsplen, buff);
            if (ret > 0) {
                d += "交易类型:";
                switch (buff[0]) {
                    case 0x00:
                        d += "商品或服务";
                        break;
                    case 0x01:
                        d += "现金";
                        break;
                    case 0x09:
                        d += "返现";
                        break;
                    default:
                        break;

                }
                d += "\n";
            }
                ret = Tlv_Fci.GetLogItem((short) 0x9f36, logdata, rsplen, buff);
                if (ret > 0) {
                    Arrays.fill(pTemp, (byte) 0);
                    MyHelper.vOneTwo(buff, 2, pTemp);
                    d += "应用交易计数器:";
                    try {
                        t = new String(pTemp, 0, 4, "iso-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    d += t;
                    d += "\n";
                }
                d+="--------------------------------\r\n\r\n";
            return d;
        }

        //--------QPBOC交易-------------
        //电子现金终端准备数据
        public int QPbocTerminalProcess() {
            if (Elements.k_EmvData[Elements.AIP].DataLen == 0) {
                return ErrCode.ERR_NEED_OTHERCHANL;
            }
            if (Elements.k_EmvData[Elements.AC].DataLen == 0) {//终端未获得AC
                if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0) {
                    //不允许脱机交易，转其他界面提醒
                    return ErrCode.ERR_APP_SELSTDPBOC;
                } else {
                    return ErrCode.ERR_NEED_OTHERCHANL;
                }
            }
            //判断终端和卡片支持的qpboc类型
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20)!=0&&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)==0) {
                Log.e(null, "doQpboc.1");
                return ErrCode.ERR_APP_SELQPBOC;
            }
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20)==0&&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)!=0) {
                return ErrCode.ERR_APP_SELSTDPBOC;
            }
            //AIP第2字节最高位未置位时再按终端交易属性判断
            if ((Elements.k_EmvData[Elements.AIP].Data[1] & 0x80) == 0){

                if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) != 0) {
                    if (Elements.k_EmvData[Elements.AC].DataLen != 0)
                    {
                        Log.e(null, "doQpboc.2");
                        return ErrCode.ERR_APP_SELQPBOC;
                    } else
                    {
                        if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0) {
                            //不允许脱机交易，转其他界面提醒
                            return ErrCode.ERR_APP_SELSTDPBOC;
                        } else {
                            return ErrCode.ERR_NEED_OTHERCHANL;
                        }
                    }
                } else {
                    return ErrCode.ERR_APP_SELSTDPBOC;
                }
            }else{
                return ErrCode.ERR_APP_SELSTDPBOC;
            }
        }


        //判断应用支持的QPBOC数据类型
        public int QPbocTrans() {
            int ret;
            int crydatatype;
            ret = PosDev.sys.SysGetCurrentDev();
            //设备类型为80或81时不进入此流程
            if (ret == ErrCode.INSERTED_ICCARD || ret == ErrCode.SWIPED_MAGCARD) {
                return ret;
            }
            if (Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0) {
                Log.e(null, "Elements.k_EmvData[Elements.IAPP_DATA].DataLen==0");
                return ErrCode.ERR_NEED_OTHERCHANL;
            }
            crydatatype = Elements.k_EmvData[Elements.IAPP_DATA].Data[4] & 0x30;
            switch (crydatatype) {
                case 0x00://暂时认为00为脱机
                    crydatatype = 0;
                    break;
                case 0x20:
                    crydatatype = 2;
                    break;
                case 0x10:
                    crydatatype = 1;
                    break;
                default:
                    return ErrCode.EMV_DATA_ERR;
            }

            if (crydatatype == 2 ||
                    crydatatype == 0) {
                if (Elements.k_EmvData[Elements.AIP].DataLen == 0

                        || Elements.k_EmvData[Elements.ATC].DataLen == 0

                        || Elements.k_EmvData[Elements.TRACK2_E].DataLen == 0

                        || Elements.k_EmvData[Elements.AC].DataLen == 0

                        || Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0
                        )//任一长度为0，则数据缺失
                {
                    return ErrCode.ERR_NEED_OTHERCHANL;
                }
            } else if (crydatatype == 1) {
                if (Elements.k_EmvData[Elements.AIP].DataLen == 0
                        || Elements.k_EmvData[Elements.ATC].DataLen == 0
                        || Elements.k_EmvData[Elements.AFL].DataLen == 0
                        || Elements.k_EmvData[Elements.AC].DataLen == 0
                        || Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0
                        )//任一长度为0，则数据缺失
                {
                    return ErrCode.ERR_NEED_OTHERCHANL;
                }
            }
            Log.e(null, "here return");
            return crydatatype;
        }

        //*  <summary>
        //*  [过程]qpboc中止联机处理分支选择流程
        //*  </summary>
        //* <returns></returns>
        public int QPbocIfOffToOnline() {
            if (Elements.k_EmvData[Elements.CARDTRAS_QUA].DataLen == 0) {
                return ErrCode.EMV_DENIAL;
            }
            // The card asks to go online when offline data authentication fails and the reader can
            // go online (TTQ offline-only bit 0x08 clear): -70010 sends it online.
            if ((Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x20) != 0 &&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x08) == 0)
            {
                return ErrCode.ERR_APP_NEEDTOONLINETRANS;
            } else if ((Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x10) != 0 &&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x10) != 0) {
                return ErrCode.ERR_NEED_OTHERCHANL;
            } else {
                return ErrCode.EMV_DENIAL;
            }
        }


        /**
         * 电子现金FDDA流程判断
         * @return 0 成功，其他为错误码
         */
        public int QPbocFdda() {
            int fddaVer;
            int cardFddaVer;
            int ret;
            fddaVer = -1;
            cardFddaVer = -1;
            //检测卡片AIP中是否设置支持DDA
            if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x20) == 0) {
                return ErrCode.ERR_APP_DDAFAILED;
            }
            //检查卡片版本号
            if (Elements.k_EmvData[Elements.APP_VER].DataLen == 0) {
                fddaVer = 0x00;
            } else {
                if ((Elements.k_EmvData[Elements.APP_VER].Data[0] <= 0) &&
                        (Elements.k_EmvData[Elements.APP_VER].Data[0] != 0 ||
                                (Elements.k_EmvData[Elements.APP_VER].Data[1] < 0x30))) {
                    fddaVer = 0x00;
                } else {
                    fddaVer = 0x01;
                }
            }
            //检查卡片的认证相关数据
            if (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].DataLen == 0) {
                cardFddaVer = 0x00;
            } else {
                if (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].DataLen < 8) {
                    return ErrCode.ERR_APP_DDAFAILED;
                } else {
                    //取FDDA版本号（无符号）
                    cardFddaVer = Elements.k_EmvData[Elements.CARDAUTH_RELDATA].Data[0] >= 0 ?
                            Elements.k_EmvData[Elements.CARDAUTH_RELDATA].Data[0] :
                            (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].Data[0] + 256);
                }
            }
            if (fddaVer != cardFddaVer) {
                return ErrCode.ERR_APP_DDAFAILED;
            }
            if (fddaVer == 0) {
                if (Elements.k_EmvData[Elements.UNPRE_NUM].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
                if (Elements.k_EmvData[Elements.ATC].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
            } else if (fddaVer == 1) {
                if (Elements.k_EmvData[Elements.UNPRE_NUM].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
                if (Elements.k_EmvData[Elements.ATC].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
                if (Elements.k_EmvData[Elements.AMT_NUM].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
                if (Elements.k_EmvData[Elements.TCURR_CODE].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
                //如果没有卡片认证相关数据
                if (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].DataLen == 0) {
                    return ErrCode.EMV_DATA_ERR;
                }
            } else {
                return ErrCode.ERR_APP_DDAFAILED;
            }
            CapkPara.SetRecovCapk();
            //初始化CAPK参数
            CapkPara.InitPKStatus();
            Log.e(null, "GetICPK");
            //获取IC卡公钥
            ret = CapkPara.GetICPK();
            if (ret != 0) {
                return ErrCode.ERR_APP_DDAFAILED;
            }
            ret = CapkPara.FDDAAuth(fddaVer);
            if (ret != 0) {
                return ErrCode.ERR_APP_DDAFAILED;
            }
            return 0;
        }


        /**
         * 联机PIN输入流程，输入结果存入TermPara.g_onlinepin
         *
         * @return 0 成功或未输入PIN，-70006 失败
         */

        public int QPbocOnlinePin(Activity context) {
            int ret;
            KeyBoard key = new KeyBoard();
            byte[] pinblock = new byte[20];
            Arrays.fill(pinblock, (byte) 0x00);
            Arrays.fill(TermPara.g_onlinepin, (byte) 0x00);
            ret = key.EnterPwd(context, pinblock, null);
            switch (ret) {
                case 60000:
                    if (pinblock[0] < 0
                            || 1 + pinblock[0] > pinblock.length
                            || 1 + pinblock[0] > TermPara.g_onlinepin.length) {
                        return ErrCode.ERR_APP_ONLINEPINERR;
                    }
                    MyHelper.memcpy(TermPara.g_onlinepin, pinblock, 1 + pinblock[0]);
                    break;
                case 60002:
                    Arrays.fill(TermPara.g_onlinepin, (byte) 0x00);
                    break;
                default:
                   return ErrCode.ERR_APP_ONLINEPINERR;
            }
            return 0;
        }


        //过程5
        public int QPbocDoCvm() {
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x60) == 0
                ) {
                return 0;
            }
            //卡片未返回交易属性时默认通过
            if (Elements.k_EmvData[Elements.CARDTRAS_QUA].DataLen == 0) {
                if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] & 0x40) != 0
                        && (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x02) != 0) {
                    bNeedPrint = true;
                }
                return 0;
            }
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x04) != 0
                    && (Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x80) != 0) {
                return ErrCode.ERR_APP_NEEDONLINEPIN;
            }
            //需要签名时打印
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x02) != 0
                    && (Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x40) != 0) {
                bNeedPrint = true;
                return 0;
            }
            return 0;
        }

        //---------------------卡片操作------------------------
        //查询剩余金额
        public long QPbocGetAvailableOffSpdAmt() {
            byte[] data;
            data = Tlv_Fci.EMVGetTLVData((short) 0x9f5d);
            if (data == null)
                return -1;
            return MyHelper.StrToLongByLen(data, 6);
        }

        //读取PAN所在的记录
        public int QPbocFlashCardReadPan() {
            int ret = 0;
            int i = 0, SFI = 0;
            byte[] buff = new byte[256];
            byte[] sw = new byte[2];
            if (UtilFunc.panRecordSFI == -1 || UtilFunc.panRecordIndex == -1) {
                return ErrCode.EMV_DATA_ERR;
            }
            i = UtilFunc.panRecordIndex;
            SFI = UtilFunc.panRecordSFI;
            ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);
            if (MyHelper._Debug) {
                String debug_s = "702C57116228000100001117D301220101234567899F1F1630313032303330343035303630373038303930413042";
                buff=BCDHelper.StrToBCD(debug_s);
                ret = debug_s.length() / 2;
            }
            if (ret < 0) {

                if (ret == ErrCode.ICC_NO_RECORD) {
                    return -35;
                }
                if (sw[0] == (byte) 0x6d && sw[1] == 0x00) {
                    return -35;
                }
                return ret;
            }
            int len = ret;

            if (SFI < 11) {
                //check tlv
                ret = Tlv_Fci.CheckTLV(buff, len);
                if (ret != 0)
                    return ret;

                if (buff[0] != 0x70)
                    return ErrCode.EMV_DATA_ERR;
                if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                    return ErrCode.EMV_DATA_ERR;
            }

            if (SFI <= 10) {
                TermPara.g_IsReadAppData = 1;
                ret = Tlv_Fci.AnalyseTLV(buff, len, 0);
                TermPara.g_IsReadAppData = 0;
                if (ret != 0)
                    return ret;
            }

            return 0;
        }

        //读取最后一条记录
        public int QPbocFlashCardReadLastRecord() {
            int ret = 0;
            int i = 0, SFI = 0;
            byte buff[] = new byte[256];
            byte[] sw = new byte[2];
            if (UtilFunc.lastRecordIndex == -1 || UtilFunc.lastRecordSFI == -1) {
                return ErrCode.EMV_DATA_ERR;
            }
            i = UtilFunc.lastRecordIndex;
            SFI = UtilFunc.lastRecordSFI;
            ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);
            if (MyHelper._Debug) {
                String debug_s = "702C57116228000100001117D301220101234567899F1F1630313032303330343035303630373038303930413042";
                buff=BCDHelper.StrToBCD(debug_s);
                ret = debug_s.length() / 2;
            }
            if (ret < 0) {
                if (ret == ErrCode.ICC_NO_RECORD) {
                    return ErrCode.EMV_DATA_ERR;
                }
                if (sw[0] == (byte) 0x6d && sw[1] == 0x00) {
                    return -35;
                }
                return ErrCode.EMV_LASTRECORD_ERR;
            }
            int len = ret;

            if (SFI < 11) {
                //check tlv
                ret = Tlv_Fci.CheckTLV(buff, len);
                if (ret != 0)
                    return ret;

                if (buff[0] != 0x70)
                    return ErrCode.EMV_DATA_ERR;
                if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                    return ErrCode.EMV_DATA_ERR;
            }
            //如果是取联机鉴别数据,复制
            if (UtilFunc.bJoinAuthData == 1) {
                //复制内容到当前的交易数据
                if (SFI > 10) {
                    if (len > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen)
                        return ErrCode.EMV_DATA_ERR;
                    System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, len);
                    TermPara.k_IcAuthDataLen += len;
                } else {
                    byte[] tPtr2 = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);
                    if (tPtr2 == null
                            || tPtr2.length > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen)
                        return ErrCode.EMV_DATA_ERR;
                    System.arraycopy(tPtr2, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr2.length);
                    TermPara.k_IcAuthDataLen += tPtr2.length;
                }
            }

            if (SFI <= 10) {
                TermPara.g_IsReadAppData = 1;
                ret = Tlv_Fci.AnalyseTLV(buff, len, 1);
                TermPara.g_IsReadAppData = 0;
                if (ret != 0)
                    return ret;
            }
            return 0;
        }
    }

}
