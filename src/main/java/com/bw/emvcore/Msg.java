package com.bw.emvcore;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.bw.help.appfun.Socket;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Every member is static, so all methods work on the class-level buffer, counters and socket and
 * there is no per-instance state.
 */
@SuppressLint("SdCardPath")
public class Msg {
	/**
	 * Results of cEMVOnlineProc, which returns APPROVE, FAILED, REFER or DENIAL; host response
	 * code "00" maps to approve, "05" and "51" to denial, "01" to refer.
	 */
	public static final int ONLINE_APPROVE				=0;
	public static final int ONLINE_FAILED				=1;
	public static final int ONLINE_REFER				=2;
	public static final int ONLINE_DENIAL				=3;
	public static final int ONLINE_ABORT				=4;

	/**
	 * Cryptogram-type codes compared by emvCheckACType.
	 */
	public static final int AC_AAC						=0;
	public static final int AC_TC						=1;
	public static final int AC_ARQC 					=2;

	/**
	 * Number of receive attempts per read phase; each failed attempt sleeps 200 ms, so a stalled
	 * host costs up to 15 tries per phase plus the time netRecv itself waits.
	 */
	private static int RECVLOOPS						=15;
	/**
	 * Timeout passed unchanged to every netRecv call, in whatever unit Socket.netRecv expects.
	 */
	private static int MAXTIMEOUT						=1000;
	/**
	 * Single connection object shared by all senders; each exchange connects, sends, reads and
	 * closes it, while ProcessBatch keeps it open across all records.
	 */
	private static Socket sock							= new Socket();
	
	/**
	 * Host address and port read on every netConnect call, so changing them affects the next
	 * exchange.
	 */
	public static String NetIp="192.168.1.100"; 
	public static String NetPort="8234"; 
	
	/**
	 * Outgoing frame: bytes 0-1 hold MsgLen big-endian, byte 2 the message type, then items of
	 * 2-byte tag, 2-byte length and value; the whole frame must fit in these 1024 bytes.
	 */
	private static byte[] MsgBuf						= new byte[1024];
	/**
	 * Count of bytes after the 2-byte prefix; the number of bytes sent is MsgLen+2.
	 */
	private static int MsgLen							=0;
	/**
	 * Next write position in MsgBuf; after AddMsgHead it always equals MsgLen+2, since every
	 * AddMsg advances both by the same amount.
	 */
	private static int MsgIdx							=0;

	/**
	 * Item tags for the frame: AddMsg writes one as the 2-byte tag and ReadMsg looks reply items
	 * up by the same numbers. Values 0-62 carry card data, 80-86 issuer and exchange items, 100
	 * and up terminal and transaction items.
	 */
	static final int MV_AppCrypt 						=0;
	static final int MV_AppCurcyCode 					=1;
	static final int MV_AppCurcyExp 					=2;
	static final int MV_AppDiscretData 					=3;
	static final int MV_AppEffectDate 					=4;
	static final int MV_AppExpireDate 					=5;
	static final int MV_AFL 							=6;		
	static final int MV_ICC_AID 						=7;
	static final int MV_AIP 							=8;
	static final int MV_AppLabel 						=9;
	static final int MV_AppPreferName 					=10;
	static final int MV_PAN 							=11;
	static final int MV_PANSeqNum 						=12;
	static final int MV_AppPriority 					=13;     
	static final int MV_AppReferCurcy 					=14; 
	static final int MV_AppReferCurcyExp 				=15;    
	static final int MV_ATC 							=16;
	static final int MV_AUC 							=17;
	static final int MV_ICC_AppVer 						=18;
	static final int MV_CDOL1 							=19;
	static final int MV_CDOL2 							=20;
	static final int MV_CardholderName 					=21;
	static final int MV_CardholderNameExt 				=22;
	static final int MV_CVMList 						=23;
	static final int MV_ICCAPKI 						=24;
	static final int MV_CryptInfoData 					=25;
	static final int MV_DataAuthenCode 					=26;
	static final int MV_DFName 							=27; 
	static final int MV_DDFName 						=28;
	static final int MV_DDOL 							=29;
	static final int MV_ICCDynNum 						=30;
	static final int MV_ICCPIN_EPKCert 					=31;
	static final int MV_ICCPIN_EPKExp 					=32;
	static final int MV_ICCPIN_EPKRem 					=33;
	static final int MV_ICCPKCert 						=34;		
	static final int MV_ICCPKExp 						=35;
	static final int MV_ICCPKRem 						=36;
	static final int MV_IACDenial 						=37;
	static final int MV_IACOnline 						=38;
	static final int MV_IACDefault 						=39;
	static final int MV_IssuAppData 					=40;
	static final int MV_ICTI 							=41;
	static final int MV_IssuCountryCode 				=42;
	static final int MV_IPKCert 						=43;
	static final int MV_IPKExp 							=44;
	static final int MV_IPKRem 							=45;
	static final int MV_LangPrefer 						=46;
	static final int MV_LOATCReg 						=47;		
	static final int MV_LCOL 							=48;
	static final int MV_PINTryCount 					=49;
	static final int MV_PDOL 							=50;
	static final int MV_ServiceCode 					=51;
	static final int MV_SignDynAppData 					=52;
	static final int MV_SignStatAppData 				=53;
	static final int MV_SDATagList 						=54;
	static final int MV_Track1Discret 					=55;		
	static final int MV_Track2Discret 					=56;
	static final int MV_Track2Equivalent 				=57;
	static final int MV_TDOL 							=58;
	static final int MV_UCOL 							=59;
	static final int MV_IssuerURL 						=60;
	static final int MV_VLPAvailableFund 				=61;
	static final int MV_VLPIssuAuthorCode 				=62;
	static final int MV_MessageType 					=80;
	static final int MV_EncPINData 						=81;		//联机密码
	static final int MV_IssuAuthenData 					=82;		//发卡行认证数据
	static final int MV_IssuScript 						=83;		//发卡行脚本
	static final int MV_IssuScriptResult 				=84;		//发卡行脚本结果  script
	static final int MV_CAPK 							=85;
	static final int MV_ExceptFile 						=86;		//例外文件
	
	
	static final int MV_AcquireID 						=100;
	static final int MV_TermCapab 						=101;
	static final int MV_TermAddCapab 					=102;
	static final int MV_IFDSerial 						=103; 
	static final int MV_TermID 							=104;
	static final int MV_MerchCateCode 					=105;
	static final int MV_MerchID 						=106;
	static final int MV_TermCountryCode 				=107;
	static final int MV_TRMData 						=108;	
	static final int MV_TermType 						=109;
	static final int MV_TermAppVer 						=110;	
	static final int MV_TransCurcyCode 					=111;
	static final int MV_TransCurcyExp 					=112;
	static final int MV_TransReferCurcyCode 			=113;
	static final int MV_TransReferCurcyExp 				=114;	
	static final int MV_TACDenial 						=115;
	static final int MV_TACOnline 						=116;
	static final int MV_TACDefault 						=117;	
	static final int MV_TransType 						=118;
	static final int MV_TransTypeValue 					=119;		//交易类型
	static final int MV_VLPTransLimit 					=120;
	static final int MV_VLPTACDenial 					=121;
	static final int MV_VLPTACOnline 					=122;
	static final int MV_VLPTACDefault 					=123;
	static final int MV_Language  						=124;	
	static final int MV_bTermDDOL 						=125;			//终端是否有缺省DDOL
	static final int MV_bForceAccept 					=126;
	static final int MV_bForceOnline 					=127;
	static final int MV_bBatchCapture 					=128;
	static final int MV_bTermSupportVLP 				=129;			//终端支持电子现金
	static final int MV_MaxTargetPercent 				=130;			//随机选择参数
	static final int MV_TargetPercent 					=131;
	static final int MV_TermDDOL 						=132;
	static final int MV_TermTDOL 						=133;
	static final int MV_MerchNameLocate 				=134;
	static final int MV_TransLogMaxNum 					=135;
	static final int MV_Threshold 						=136;
	static final int MV_TermFloorLimit 					=137;
	static final int MV_AmtTrans 						=138;
	static final int MV_AmtNet 							=139;
	static final int MV_BatchTransNum 					=140;
	static final int MV_TransNum 						=141;
	static final int MV_TransIndex 						=142; 
	static final int MV_TransSeqCount 					=143;
	static final int MV_AmtAuthorBin 					=144;
	static final int MV_AmtAuthorNum 					=145;
	static final int MV_AmtOtherBin 					=146;
	static final int MV_AmtOtherNum 					=147;
	static final int MV_AmtReferCurrency 				=148;
	static final int MV_TERM_AID 						=149;
	static final int MV_AuthorCode 						=150;
	static final int MV_AuthorRespCode 					=151;
	static final int MV_CVMResult 						=152;			//cvm结果
	static final int MV_POSEntryMode 					=153;
	static final int MV_PIN 							=154;
	static final int MV_TVR 							=155;
	static final int MV_TSI 							=156;
	static final int MV_VLPIndicator 					=157;
	static final int MV_TransDate 						=158;			//交易日期
	static final int MV_TransTime 						=159;			//交易时间
	static final int MV_TCHashValue 					=160;
	static final int MV_UnpredictNum 					=161;		
	static final int MV_IssuerAuthenData 				=162;
	static final int MV_EcBalance 						=163;	
	static final int MV_EcAuthCode 						=164;			//9F74
	static final int MV_TERMTRANSATTR 					=165;
	static final int MV_CARDAUTHRELATDData 				=166;
	static final int MV_AvailOfflineSpdAmt 				=167;
	static final int MV_ProductInfo 					=168;
		
	/**
	 * Message type codes, sent both as frame byte 2 and as the MV_MessageType item; AddBatchRecord
	 * also checks for Msg_BatchTrans to decide whether to add to the running totals.
	 */
	public static final int Msg_AuthRQ 					=0;				//金融交易联机授权请求
	public static final int Msg_FinaRQ 					=1;				//金融交易联机消费请求
	public static final int Msg_AuthRP 					=2;				//金融交易联机授权回应
	public static final int Msg_Confirm 				=3;				//交易确认 	
	public static final int Msg_BatchTrans 				=4;				//批上送	
	public static final int Msg_BatchAdvice 			=5;
	public static final int Msg_Reconci 				=6;				//结算平账 	
	public static final int Msg_OnlineAdvice 			=7;				//联机通知
	public static final int Msg_Reversal 				=8;				//交易冲正 	
	public static final int Msg_DownloadKey 			=9;				//下载主密钥	
	static final int Msg_BatchOnlineApprove 			=10;		
	static final int Msg_BatchOnlineDecline 			=11;		
	static final int Msg_OnlineForceApprove 			=12;		
	static final int Msg_OfflineForceApprove 			=13;		
	static final int Msg_UpdatePara 					=14;			//更新参数
	static final int Msg_MsgRq 							=15;						
	
	/**
	 * Record types in an UpdatePara download; REC_CAPK, REC_EXCEPTFILE and REC_IPKREVOKE are
	 * applied, while REC_TERMAPP and any other type end the parse with 0.
	 */
	static final int REC_CAPK 							=0x01;
	static final int REC_TERMAPP 						=0x02;
	static final int REC_EXCEPTFILE 					=0x03;
	static final int REC_IPKREVOKE 						=0x04; 
	static final int REC_TERMINFO 						=0x05;
	
	static final int OP_ADD 							=0x00;
	static final int OP_DELETE 							=0x01;
	static final int OP_MODIFY 							=0x02;

	/**
	 * Socket status codes: senders treat any netSend or netRecv result above SOCKET_ERR_BASE as a
	 * failure, and this class itself returns RECVTIMEOUT and UNKNOWE; netConnect signals success
	 * with 1 instead.
	 */
	public static final int SOCKET_ERR_BASE 				=5000;
	public static final int SOCKET_ERR_USERCNTFULL 			=5001;
	public static final int SOCKET_ERR_FILECREATE 			=5002;
	public static final int SOCKET_ERR_FILEOPEN 			=5003;
	public static final int SOCKET_ERR_MALLOCMEM 			=5004;
	public static final int SOCKET_ERR_USEREXIST 			=5005;
	public static final int SOCKET_ERR_USERNOTFIND 			=5006;
	public static final int SOCKET_ERR_PWDNOTACCEPT 		=5007;
	public static final int SOCKET_ERR_WRONGPWD 			=5008;
	public static final int SOCKET_ERR_UNKNOWE 				=5009;
	public static final int SOCKET_ERR_TCPCONNECT 			=5010;
	public static final int SOCKET_ERR_RECVTIMEOUT 			=5011;
	public static final int SOCKET_ERR_TCPNETSOCKET_ERR 	=5012;
	
	/**
	 * Resets the buffer and both counters before a new message is built, so no bytes of an earlier
	 * message stay behind the new end.
	 */
	private static void ClearMsg() {
		Arrays.fill(MsgBuf, (byte)0);
		MsgLen=0;
		MsgIdx=0;
	}
	
	/**
	 * Starts a frame holding just the type byte at index 2: MsgLen becomes 1, MsgIdx 3, and the
	 * prefix reads 00 01.
	 */
	private static void AddMsgHead(byte MsgType) {
		MsgLen=1;
		MsgIdx=2;
		MsgBuf[MsgIdx++]=MsgType;
		MsgBuf[0]=(byte)(MsgLen>>8);
		MsgBuf[1]=(byte)MsgLen;
	}
	
	/**
	 * Finds the first item with the given tag in a received frame and returns a copy of its value,
	 * or null if it is absent. Parsing starts after the 2-byte length and the type byte and steps
	 * over each 4-byte header plus its value; it stops without error when a header or value would
	 * run past the end of the buffer.
	 */
	private static byte[] ReadMsg(int Tag,byte[] buf) {
		byte[] pTr = null;
		int MsgLen=0;
		int Len=0,i=0;
		
		int tmp1,tmp2;
		// Java bytes are signed, so negative values get 256 added to rebuild the unsigned length;
		// e.g. bytes 0x01 0x2C give 256+44=300.
		MsgLen=buf[0];
		MsgLen=(MsgLen>=0)?MsgLen:MsgLen+256;
		MsgLen<<=8;		
		tmp1=buf[1];
		tmp1=(tmp1>=0)?tmp1:tmp1+256;
		MsgLen+=tmp1;
		// Each pass reads the tag, then the length, high byte first; e.g. 00 97 00 02 is tag 151
		// (MV_AuthorRespCode) with 2 value bytes.
		for(i=3;i<MsgLen;i+=Len){
			if(i+4>buf.length) break;
			tmp1=buf[i++];
			tmp1=(tmp1>=0)?tmp1:tmp1+256;
			tmp1=tmp1<<8;
			tmp2=buf[i++];
			tmp2=(tmp2>=0)?tmp2:tmp2+256;
			tmp1+=tmp2;
			int TmpTag=tmp1;
			tmp1=buf[i++];
			tmp1=(tmp1>=0)?tmp1:tmp1+256;
			tmp1=tmp1<<8;
			tmp2=buf[i++];
			tmp2=(tmp2>=0)?tmp2:tmp2+256;
			tmp1+=tmp2;
			Len=tmp1;
			// A length claiming more bytes than remain ends the search with null instead of
			// copying out of range.
			if(Len>buf.length-i) break;
			if(TmpTag==Tag) {
				pTr=new byte[Len];
				System.arraycopy(buf, i, pTr, 0, Len);
				return pTr;
			}
		}
		return pTr;
	}

	/**
	 * Appends one item whose value comes from the card-data store for the given EMV tag; if the
	 * store has nothing for that tag the item is left out entirely, so a receiver must treat every
	 * such item as optional. Each byte is counted in MsgLen and the prefix is rewritten after the
	 * item, so the frame is complete after any call.
	 */
	private static void AddMsg(int Tag,Short EmvTag) {
		byte[] tPtr = Tlv_Fci.EMVGetTLVData(EmvTag);
		if (tPtr ==null) return;
		MsgBuf[MsgIdx++]=(byte)(Tag<<8);MsgLen++;
		MsgBuf[MsgIdx++]=(byte)Tag;MsgLen++;
		MsgBuf[MsgIdx++]=(byte)(tPtr.length<<8);MsgLen++;
		MsgBuf[MsgIdx++]=(byte)(tPtr.length);MsgLen++;
		System.arraycopy(tPtr, 0, MsgBuf, MsgIdx, tPtr.length );
		MsgIdx+=tPtr.length;
		MsgLen+=tPtr.length;
		MsgBuf[0]=(byte)(MsgLen>>8);
		MsgBuf[1]=(byte)MsgLen;
	}

	/**
	 * Appends an item copied from Len bytes of TransBuf starting at offset; callers pass fixed
	 * sizes, so TransBuf must hold at least offset+Len bytes or arraycopy throws.
	 */
	private static void AddMsg(int Tag,byte[] TransBuf,int offset,int Len) {
		MsgBuf[MsgIdx++]=(byte)(Tag<<8);MsgLen++;
		MsgBuf[MsgIdx++]=(byte)Tag;MsgLen++;
		MsgBuf[MsgIdx++]=(byte)(Len<<8);MsgLen++;
		MsgBuf[MsgIdx++]=(byte)(Len);MsgLen++;
		System.arraycopy(TransBuf, offset, MsgBuf, MsgIdx, Len );
		MsgIdx+=Len;
		MsgLen+=Len;
		// Rewriting the prefix here keeps MsgBuf ready to send after any item; e.g. a header of 1
		// plus an item of 4+8 bytes gives MsgLen 13 and prefix 00 0D.
		MsgBuf[0]=(byte)(MsgLen>>8);
		MsgBuf[1]=(byte)MsgLen;
	}

	/**
	 * Sends a financial request built from card data and terminal settings and reads the issuer's
	 * reply into the caller's arrays. Returns 0 when a 2-byte response code arrives; -1 when that
	 * code is missing or not 2 bytes, or when issuer data or script is larger than its output
	 * array; the netConnect result when it is not 1; and a socket code otherwise. Reply values are
	 * also copied into TermPara.TermInfo and, for issuer authentication data, into the card-data
	 * store under tag 0x91.
	 */
	public static int SendOnlineFina(byte[] RspCode,byte[] AuthCode,int[] AuthCodeLen,
			byte[] IAuthData,int[] IAuthDataLen,byte[] script,int[] ScriptLen) {
		byte[] recvData = new byte[2*1024];
		Arrays.fill(recvData,(byte) 0);
		byte[] tmpBuf   = new byte[2*1024];

		int ret, i, idx,len; 
		ClearMsg();
		AddMsgHead((byte)Msg_FinaRQ);

	  	// The message type goes both into the frame header and into an MV_MessageType item.
	  	tmpBuf[0]=Msg_FinaRQ;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	 	// Each pair below looks up an EMV tag in the card-data store and adds it under the
	 	// matching MV_ item; absent tags are skipped.
	 	Short Mvs= (short) 0x82;
	 	AddMsg(MV_AIP,Mvs);
	 	Mvs= (short) 0x9f36;
	 	AddMsg(MV_ATC,Mvs); 

	 	// Terminal type, ID and entry mode come from TermPara rather than card data; the terminal
	 	// ID is always sent as 8 bytes.
	 	tmpBuf[0]=TermPara.k_TermParam.TerminalType;
	 	AddMsg(MV_TermType,tmpBuf,0,1);
	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);
	 	tmpBuf[0]=TermPara.TermInfo.POSEntryMode;
	 	AddMsg(MV_POSEntryMode,tmpBuf,0,1);

	 	Mvs= (short) 0x9f66;
	 	AddMsg(MV_TERMTRANSATTR,Mvs);
	 	Mvs= (short) 0x9f69;
	 	AddMsg(MV_CARDAUTHRELATDData,Mvs);
	 	Mvs= (short) 0x9f63;
	 	AddMsg(MV_ProductInfo,Mvs); 

	 	Mvs= (short) 0x9f07;
	 	AddMsg(MV_AUC,Mvs);
	 	Mvs= (short) 0x9f26;
	 	AddMsg(MV_AppCrypt,Mvs);
	 	Mvs= (short) 0x9f27;
	 	AddMsg(MV_CryptInfoData,Mvs);
	 	Mvs= (short) 0x9f34;
	 	AddMsg(MV_CVMResult,Mvs);
	 	Mvs= (short) 0x9f1e;
	 	AddMsg(MV_IFDSerial,Mvs);
	 	Mvs= (short) 0x9f10;
	 	AddMsg(MV_IssuAppData,Mvs);	 
	 	Mvs= (short) 0x9f33;
	 	AddMsg(MV_TermCapab,Mvs);

	 	Mvs= (short) 0x95;	//终端验证结果
	 	AddMsg(MV_TVR,Mvs);
	 	Mvs= (short) 0x9f37;
	 	AddMsg(MV_UnpredictNum,Mvs);
	 	Mvs= (short) 0x9f02;
	 	AddMsg(MV_AmtAuthorNum,Mvs);
	 	Mvs= (short) 0x9f03;
	 	AddMsg(MV_AmtOtherNum,Mvs);

	 	Mvs= (short) 0x5f25;	
	 	AddMsg(MV_AppEffectDate,Mvs);
	 	Mvs= (short) 0x5f24;	
	 	AddMsg(MV_AppExpireDate,Mvs);
	 	Mvs= (short) 0x5a;	
	 	AddMsg(MV_PAN,Mvs);
	 	Mvs= (short) 0x57;	
	 	AddMsg(MV_Track2Equivalent,Mvs);	 
	 	Mvs= (short) 0x5f34;	
	 	AddMsg(MV_PANSeqNum,Mvs);

	 	Mvs= (short) 0x9f1a;	
	 	AddMsg(MV_TermCountryCode,Mvs);		
	 	Mvs= (short) 0x5f2a;	
	 	AddMsg(MV_TransCurcyCode,Mvs);	
	 	Mvs= (short) 0x9a;	
	 	AddMsg(MV_TransDate,Mvs);
	 	Mvs= (short) 0x9f21;	
	 	AddMsg(MV_TransTime,Mvs); 
	 	Mvs= (short) 0x9c;	 	
	 	AddMsg(MV_TransTypeValue,Mvs);

	 	// A zero first byte means no online PIN was captured; otherwise bytes 1 to 8 of
	 	// g_onlinepin are sent, leaving out byte 0.
	 	if(TermPara.g_onlinepin[0]!=0){
		 	AddMsg(MV_EncPINData,TermPara.g_onlinepin,1,8);		//联机密码
	 	}
	 	
	 	// netConnect returns 1 on success; any other value is passed back to the caller unchanged.
	 	ret = sock.netConnect(NetIp, NetPort);

		if(ret !=1) return ret;
		ret = sock.netSend(MsgBuf, MsgLen+2);
		// On a send failure the socket is closed before returning, so the next exchange can
		// connect again.
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return ret;
		}
		
		// First phase reads the 2-byte reply length; netRecv may return fewer bytes than asked, so
		// the loop asks for the remainder and appends at idx. A failed attempt sleeps 200 ms and
		// retries without taking any data.
		idx = 0;
		len = 2;
		i = 0;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf,(byte) 0);
			ret = sock.netRecv(tmpBuf, len, MAXTIMEOUT);
			if(ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx += ret;
			len -= ret;
			if(len==0) break;
		}
		
		// Running out of attempts before both length bytes arrive ends the exchange with
		// SOCKET_ERR_RECVTIMEOUT.
		if(i >= RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		// Rebuilds the unsigned big-endian body length; the body must fit in the rest of the 2 KiB
		// buffer after the 2 bytes already read, i.e. at most 2046 bytes.
		len = recvData[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = recvData[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		if(len>recvData.length-idx) {
			sock.netClose();
			return SOCKET_ERR_UNKNOWE;
		}
		
		// Second phase reads the body straight after the length bytes, so recvData gets the same
		// layout as an outgoing frame and ReadMsg can search it.
		i = 0;
		while(i++<RECVLOOPS) {
			
            Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}

		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
	
		sock.netClose();

		// Logs the received bytes as hex digits, two per byte for the idx bytes read.
		String s_debug=BCDHelper.bcdToString(recvData, 0, idx*2);
  	    Log.e(null, "heihei :" + s_debug);

		// A missing or short authorisation code becomes six zero bytes, so AuthCode and
		// TermInfo.AuthorCode are always filled and AuthCodeLen is 6 once this point is reached.
		byte[] pTr  = ReadMsg(MV_AuthorCode,recvData);
		if(pTr==null||pTr.length<6) pTr=new byte[6];
		MyHelper.memcpy(AuthCode, pTr, 6);
		MyHelper.memcpy(TermPara.TermInfo.AuthorCode, pTr, 6);
		AuthCodeLen[0]=6;
		// The response code is the one required reply item; AuthCode has already been overwritten
		// even when this check fails.
		pTr  = ReadMsg(MV_AuthorRespCode,recvData);
		if(pTr==null) return -1;
		if(pTr.length!=2) return -1;
		MyHelper.memcpy(RspCode, pTr, 2);
		MyHelper.memcpy(TermPara.TermInfo.AuthRespCode, pTr, 2);

		// Issuer authentication data is optional; when present its length is reported and it is
		// also stored as tag 0x91.
		pTr  = ReadMsg(MV_IssuAuthenData,recvData);
		if(pTr!=null){
			if(pTr.length>IAuthData.length) return -1;
			MyHelper.memcpy(IAuthData, pTr, pTr.length);
			IAuthDataLen[0]=pTr.length;	
			Tlv_Fci.EMVSetTLVData((short) 0x91, IAuthData, IAuthDataLen[0]);
		}

		// Script data is copied as received and left for the caller; it is not written to the
		// card-data store here.
		pTr=ReadMsg(MV_IssuScript,recvData); 
		if(pTr!=null) {
			if(pTr.length>script.length) return -1;
			MyHelper.memcpy(script, pTr, pTr.length);
			ScriptLen[0]=pTr.length;
		}
		return 0;
	}

	/**
	 * Requests a parameter download and applies the records in the reply. The reply body is a
	 * message type byte followed by groups, each a record type byte, a 2-byte record count and a
	 * 2-byte record length, then count entries of one leading byte plus that many data bytes.
	 * Returns 0 when all groups are applied or an unhandled type is met, a socket or format code
	 * on transport or bounds problems, or the nonzero result of CapkPara.UpdateCAPK, in which case
	 * INFO[0] holds how many CAPK entries were tried and INFO[1] the key ID of the failing one.
	 */
	public static int UpdatePara(byte[] INFO) 
	{
		byte[] tmpBuf      = new byte[8*1024];
		byte[] ComPackRecv = new byte[8*1024];
		// Counts CAPK entries attempted, including a failing one; reported through INFO[0] only on
		// failure.
		byte   INFONUM=0;
		Arrays.fill(ComPackRecv,(byte) 0);
		int ComPackRecvLen = 0;

		int MsgType; 
		int ret;
		int RecordNum;
		int RecordLen;

		MsgType=Msg.Msg_UpdatePara;

		ClearMsg();
		AddMsgHead((byte)MsgType);
		// The request carries only the message type item.
		tmpBuf[0]=(byte)MsgType;
		AddMsg(MV_MessageType,tmpBuf,0,1);

		// Connect failures return the netConnect result; send failures return the socket code
		// after closing.
		ret = sock.netConnect(NetIp, NetPort);
		if(ret !=1) return ret;
		ret = sock.netSend(MsgBuf, MsgLen+2);
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return ret;
		}
		
		int idx = 0;
		int i=0,len = 2;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, ComPackRecv, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}
		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		len = ComPackRecv[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = ComPackRecv[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		
		// Unlike the other senders, the body replaces the length bytes here: the buffer is cleared
		// and idx reset, so the body starts at index 0 and may use the whole 8 KiB.
		if(len>ComPackRecv.length) {
			sock.netClose();
			return SOCKET_ERR_UNKNOWE;
		}
		Arrays.fill(ComPackRecv, (byte)0);
		idx = 0;
		
		i = 0;
		while(i++<RECVLOOPS) {
            Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, ComPackRecv, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}
		
		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		sock.netClose();

		ComPackRecvLen=idx;
		
	    // Byte 0 of the body is the message type and groups start at index 1. Example: 01 00 02 01
	    // 20 means two CAPK entries of 288 data bytes, each taking 289 bytes after the 5-byte
	    // group header.
	    MsgType=ComPackRecv[0];
	    int index=1;
		while(index<ComPackRecvLen){
			// Guards the 5-byte group header against running past the buffer.
			if(index+5>ComPackRecv.length) return SOCKET_ERR_UNKNOWE;
			byte RecordType = ComPackRecv[index++];
			RecordNum=(ComPackRecv[index]&0xFF)*256+(ComPackRecv[index+1]&0xFF);
			index+=2;
			RecordLen=(ComPackRecv[index]&0xFF)*256+(ComPackRecv[index+1]&0xFF);
			index+=2;
			switch(RecordType)
			{
			    case REC_CAPK:
				for(i=0;i<RecordNum;i++){
					// Each entry needs its leading byte plus RecordLen bytes inside the buffer;
					// otherwise SOCKET_ERR_UNKNOWE is returned and later entries are skipped,
					// though earlier ones have already been applied.
					if(RecordLen<0||index+1+RecordLen>ComPackRecv.length) return SOCKET_ERR_UNKNOWE;
					INFONUM++;
					Arrays.fill(tmpBuf, (byte)0);
					// For CAPK entries the leading byte is passed to UpdateCAPK as its second
					// argument; the data bytes start one byte later.
					idx=ComPackRecv[index];
					idx=(idx >= 0)?idx:idx+256;
					System.arraycopy(ComPackRecv, index+1, tmpBuf,0, RecordLen);
					ret=CapkPara.UpdateCAPK(tmpBuf,idx);

					if(ret!=0 ) {
						// On failure the entry is decoded at fixed offsets (5-byte RID, key ID at
						// offset 5, then hash, algorithm and modulus-length bytes, 248 modulus
						// bytes, exponent length, 3 exponent bytes and 20 checksum bytes), and the
						// key ID is reported through INFO.
						CapkPara.EMV_CAPK msgCAPK = new CapkPara.EMV_CAPK();
						idx=0;
						System.arraycopy(tmpBuf, idx, msgCAPK.RID,0, 5);
					    idx+=5;
						msgCAPK.KeyID=tmpBuf[idx++];
						msgCAPK.HashInd=tmpBuf[idx++];
						msgCAPK.ArithInd=tmpBuf[idx++];
						msgCAPK.ModulLen=tmpBuf[idx++];
						
						System.arraycopy(tmpBuf, idx, msgCAPK.Modul,0, 248);
					    idx+=248;

						msgCAPK.ExponentLen=tmpBuf[idx++];
						System.arraycopy(tmpBuf, idx, msgCAPK.Exponent,0, 3);
					    idx+=3;
						System.arraycopy(tmpBuf, idx, msgCAPK.CheckSum,0, 20);
					    idx+=20;
					    
						INFO[0]=INFONUM;
						INFO[1]=msgCAPK.KeyID;
						return ret;
					}
					index+=RecordLen+1;
				}
				break;

			    case REC_EXCEPTFILE:					
					for(i=0;i<RecordNum;i++){
						if(RecordLen<0||index+1+RecordLen>ComPackRecv.length) return SOCKET_ERR_UNKNOWE;
						Arrays.fill(tmpBuf, (byte)0);
						// The leading byte is an operation code handed unchanged to
						// UpDateExceptionFile.
						int op = ComPackRecv[index];
						op=(op >= 0)?op:op+256;
						System.arraycopy(ComPackRecv, index+1, tmpBuf,0, RecordLen);
						TermPara.UpDateExceptionFile(tmpBuf,op);
						index+=RecordLen+1;
					}
			      break;

			    case REC_IPKREVOKE:
					for(i=0;i<RecordNum;i++){
						if(RecordLen<0||index+1+RecordLen>ComPackRecv.length) return SOCKET_ERR_UNKNOWE;
						Arrays.fill(tmpBuf, (byte)0);
						// Same entry layout as exception-file records, with the operation code
						// handed to UpdateIPKRevoke.
						int op = ComPackRecv[index];
						op=(op >= 0)?op:op+256;
						System.arraycopy(ComPackRecv, index+1, tmpBuf,0, RecordLen);
						CapkPara.UpdateIPKRevoke(tmpBuf,op);
						index+=RecordLen+1;
					}
			      break;

			    // Terminal-application groups and unknown types, REC_TERMINFO included, stop
			    // parsing and return 0, so any groups after them are never read.
			    case REC_TERMAPP:
			    default:
			      return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Returns 0 when the card's cryptogram type is acceptable for the one requested and 1
	 * otherwise: an AAC request accepts only AAC, a TC request accepts AAC, ARQC or TC, an ARQC
	 * request accepts AAC or ARQC, and any unknown request value gives 1. For example a request of
	 * AC_ARQC with response AC_TC returns 1.
	 */
	public static int emvCheckACType(int ucAcRequest,int ucAcResp) 
	{
		switch(ucAcRequest){
		case AC_AAC:
			if(ucAcResp==AC_AAC)
				return 0;
			else
				return 1;
		case AC_TC:
			if((ucAcResp==AC_AAC)||(ucAcResp==AC_ARQC)||(ucAcResp==AC_TC))
				return 0;
			else
				return 1;
		case AC_ARQC:
			if((ucAcResp==AC_AAC)||(ucAcResp==AC_ARQC))
				return 0;
			else
				return 1;
		default:
			return 1;
		}
	}

	/**
	 * Sends an authorisation request and parses the reply the same way as SendOnlineFina, but
	 * every connect, send, receive or length failure is reported as -1 rather than a socket code.
	 * The terminal type byte comes from TermInfo.bTransType, and the acquirer ID item is added
	 * after the card data.
	 */
	static int SendAuthorRQ(byte[] RspCode,byte[] AuthCode,int[] AuthCodeLen,
			byte[] IAuthData,int[] IAuthDataLen,byte[] script,int[] ScriptLen) 
	{
		int TermType=TermPara.TermInfo.bTransType; 
		byte[] recvData = new byte[2*1024];
		Arrays.fill(recvData,(byte) 0);
		byte[] tmpBuf   = new byte[2*1024];
	
		int ret, i, idx,len;
		
		ClearMsg();
		AddMsgHead((byte)Msg_AuthRQ);

	 	tmpBuf[0]=Msg_AuthRQ;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	 	Short Mvs = (short)0x82;
	 	AddMsg(MV_AIP,Mvs);
	 	Mvs = (short)0x9f36;
	 	AddMsg(MV_ATC,Mvs);

	 	tmpBuf[0]=(byte)TermType;

	 	AddMsg(MV_TermType,tmpBuf,0,1);
	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);
	 	tmpBuf[0]=TermPara.TermInfo.POSEntryMode;
	 	AddMsg(MV_POSEntryMode,tmpBuf,0,1);

	 	Mvs = (short)0x9f69; 
	 	AddMsg(MV_CARDAUTHRELATDData,Mvs);
	 	Mvs = (short)0x9f07;
	 	AddMsg(MV_AUC,Mvs);
	 	Mvs = (short)0x9f26;
	 	AddMsg(MV_AppCrypt,Mvs);
	 	Mvs = (short)0x9f27;
	 	AddMsg(MV_CryptInfoData,Mvs);
	 	Mvs = (short)0x9f34;
	 	AddMsg(MV_CVMResult,Mvs);
	 	Mvs = (short)0x9f63;
	 	AddMsg(MV_ProductInfo,Mvs);
	 	Mvs = (short)0x9f1e;
	 	AddMsg(MV_IFDSerial,Mvs);
	 	Mvs = (short)0x9f10;
	 	AddMsg(MV_IssuAppData,Mvs);
	 	Mvs = (short)0x9f33;
	 	AddMsg(MV_TermCapab,Mvs);

	 	Mvs = (short)0x95;
	 	AddMsg(MV_TVR,Mvs);

	 	Mvs = (short)0x9f1a;
	 	AddMsg(MV_TermCountryCode,Mvs);
	 	Mvs = (short)0x9f37;
	 	AddMsg(MV_UnpredictNum,Mvs);
	 	Mvs = (short)0x9f02;
	 	AddMsg(MV_AmtAuthorNum,Mvs);
	 	Mvs = (short)0x9f03;
	 	AddMsg(MV_AmtOtherNum,Mvs);
	 	
	 	Mvs = (short)0x5f25;
	 	AddMsg(MV_AppEffectDate,Mvs);
	 	Mvs = (short)0x5f24;
	 	AddMsg(MV_AppExpireDate,Mvs);
	 	Mvs = (short)0x5a;
	 	AddMsg(MV_PAN,Mvs);

	 	Mvs = (short)0x57;
	 	AddMsg(MV_Track2Equivalent,Mvs);
	 	Mvs = (short)0x5f34;
	 	AddMsg(MV_PANSeqNum,Mvs);
	 	
	 	Mvs = (short)0x9f1a;
	 	AddMsg(MV_TermCountryCode,Mvs);
	 	Mvs = (short)0x5f2a;
	 	AddMsg(MV_TransCurcyCode,Mvs);
	 	
	 	Mvs = (short)0x9a;
	 	AddMsg(MV_TransDate,Mvs);
	 	Mvs = (short)0x9f21;
	 	AddMsg(MV_TransTime,Mvs); 
	 	Mvs = (short)0x9c;
	 	AddMsg(MV_TransTypeValue,Mvs);

	 	// Same PIN rule as the financial request: bytes 1-8 are sent only when byte 0 is nonzero.
	 	if(TermPara.g_onlinepin[0]!=0) 
		 	AddMsg(MV_EncPINData,TermPara.g_onlinepin,1,8);
	          
         Mvs = (short)0x9f01;
	 	AddMsg(MV_AcquireID,Mvs);

		// A failed connect gives -1, so callers cannot tell it apart from a bad reply.
		ret = sock.netConnect(NetIp, NetPort);
		if(ret !=1) return -1;
		ret = sock.netSend(MsgBuf, MsgLen+2);
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return -1;
		}

		idx = 0;
		len = 2;
		i = 0;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf,(byte) 0);
			ret = sock.netRecv(tmpBuf, len, MAXTIMEOUT);
			if(ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx += ret;
			len -= ret;
			if(len==0) break;
		}
		
		if(i >= RECVLOOPS) {
			sock.netClose();
			return -1; 
		}
		
		len = recvData[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = recvData[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		if(len>recvData.length-idx) {
			sock.netClose();
			return -1;
		}
		
		i = 0;
		while(i++<RECVLOOPS) {
			
            Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}

		if(i>=RECVLOOPS) {
			sock.netClose();
			return -1; 
		}
		
		sock.netClose();

		String s_debug=BCDHelper.bcdToString(recvData, 0, idx*2);
  	    Log.e(null, "heihei :" + s_debug);

		// Same reply handling as SendOnlineFina: a zero-filled 6-byte authorisation code, a
		// required 2-byte response code, optional issuer data also stored as tag 0x91, and an
		// optional script.
		byte[] pTr  = ReadMsg(MV_AuthorCode,recvData);
		if(pTr==null||pTr.length<6) pTr=new byte[6];
		MyHelper.memcpy(AuthCode, pTr, 6);
		MyHelper.memcpy(TermPara.TermInfo.AuthorCode, pTr, 6);
		AuthCodeLen[0]=6;
		pTr = ReadMsg(MV_AuthorRespCode,recvData);
		if(pTr==null) return -1;
		if(pTr.length!=2) return -1;
		MyHelper.memcpy(RspCode, pTr, 2);
		MyHelper.memcpy(TermPara.TermInfo.AuthRespCode, pTr, 2);
		
		pTr=ReadMsg(MV_IssuAuthenData,recvData);
		if(pTr!=null){
			if(pTr.length>IAuthData.length) return -1;
			MyHelper.memcpy(IAuthData, pTr, pTr.length);
			IAuthDataLen[0]=pTr.length;	
			Tlv_Fci.EMVSetTLVData((short)0x91, IAuthData, IAuthDataLen[0]);
		}
		pTr=ReadMsg(MV_IssuScript,recvData); 
		if(pTr!=null){
			if(pTr.length>script.length) return -1;
			MyHelper.memcpy(script, pTr, pTr.length);
			ScriptLen[0]=pTr.length;
		}
		return 0;
	}

	/**
	 * Sends the batch totals for settlement and waits for a framed reply whose content is not
	 * examined; returns 0 once the reply is fully read. Which optional items are included depends
	 * on the high nibble of TermInfo.bTransType.
	 */
	static int SendReconci() 
	{
		int TermType=TermPara.TermInfo.bTransType;

		byte[] recvData = new byte[2*1024];
		Arrays.fill(recvData,(byte) 0);
		byte[] tmpBuf   = new byte[2*1024];     
		
		int ret, i, idx, len;
		
		ClearMsg();
		AddMsgHead((byte)Msg_Reconci);

	 	tmpBuf[0]=Msg_Reconci;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	
	 	// The acquirer ID is added only when the high nibble is 1 or 2; e.g. 0x22 qualifies and
	 	// 0x31 does not.
	 	if(((TermType&0xf0)==0x10)||(TermType&0xf0)==0x20){
	 		Short Mvs = (short)0x9f01;
		 	AddMsg(MV_AcquireID,Mvs ); 
	 	}

	 	// Only bytes 2 to 5 of each total are sent; e.g. a total of 00 00 00 01 86 A0 goes out as
	 	// 00 01 86 A0.
	 	AddMsg(MV_AmtNet,TermPara.TermInfo.AmtNet,2,4);
	 	// The 15-byte merchant ID is added only for high nibble 2.
	 	if((TermType&0xf0)==0x20){
	 		AddMsg(MV_MerchID, TermPara.k_TermParam.MerchId,0,15);
	 	}
	 	Short Mvs = (short)0x5f2a;
	 	AddMsg(MV_TransCurcyCode,Mvs);
	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);

	 	// The batch count is sent as 2 big-endian bytes; e.g. 300 becomes 01 2C.
	 	tmpBuf[0]=(byte) (TermPara.TermInfo.BatchTransNum>>8);
	 	tmpBuf[1]=(byte) TermPara.TermInfo.BatchTransNum;
	 	AddMsg(MV_BatchTransNum,tmpBuf,0,2);
	 	
	 	AddMsg(MV_AmtTrans,TermPara.TermInfo.AmtTrans,2,4);

		ret = sock.netConnect(NetIp, NetPort);
		if(ret !=1) return ret;
		ret = sock.netSend(MsgBuf, MsgLen+2);
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return ret;
		}
		
		idx = 0;
		len = 2;
		i = 0;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf,(byte) 0);

			ret = sock.netRecv(tmpBuf, len, MAXTIMEOUT);
			if(ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx += ret;
			len -= ret;
			if(len==0) break;
		}
		
		if(i >= RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		len = recvData[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = recvData[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		if(len>recvData.length-idx) {
			sock.netClose();
			return SOCKET_ERR_UNKNOWE;
		}
		
		i = 0;
		while(i++<RECVLOOPS) {
			
            Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}

		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		sock.netClose();

		return 0;
	}

	/**
	 * Sends a reversal for the current card transaction with card data from the TLV store and any
	 * stored script results; the reply is read in full but not examined, and 0 means it arrived.
	 */
	public static int SendReversal() 
	{
		int TermType=TermPara.TermInfo.bTransType;       
		byte[] recvData = new byte[2*1024];
		Arrays.fill(recvData,(byte) 0);
		byte[] tmpBuf   = new byte[2*1024];      
		byte[] ptr;
		int ret, i, idx, len;
		
		ClearMsg();
		AddMsgHead((byte)Msg_Reversal);

	 	tmpBuf[0]=Msg_Reversal;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	 	Short Mvs = (short)0x82; 
	 	AddMsg(MV_AIP,Mvs);
	 	Mvs = (short)0x9f36; 
	 	AddMsg(MV_ATC,Mvs);
	 	Mvs = (short)0x9f1e; 
	 	AddMsg(MV_IFDSerial,Mvs);
	 	Mvs = (short)0x9f10; 
	 	AddMsg(MV_IssuAppData,Mvs);

	 	// Script results are added only when TermPara returns some.
	 	ptr = TermPara.EMVGetScriptResult();
   	  	if(ptr!=null) 
   	  	   AddMsg(MV_IssuScriptResult,ptr,0,ptr.length);
	 	Mvs = (short)0x9f33; 
	 	AddMsg(MV_TermCapab,Mvs);

	 	tmpBuf[0]=(byte)TermType;
	 	AddMsg(MV_TermType,tmpBuf,0,1);
	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);

	 	Mvs = (short)0x9f01; 
	 	AddMsg(MV_AcquireID,Mvs);

		Mvs = (short)0x95;
	 	AddMsg(MV_TVR,Mvs);
	 	Mvs = (short)0x9f02;
	 	AddMsg(MV_AmtAuthorNum,Mvs);
	 	Mvs = (short)0x9f03;
	 	AddMsg(MV_AmtOtherNum,Mvs);

	 	Mvs = (short)0x5a;
	 	AddMsg(MV_PAN,Mvs);
	 	Mvs = (short)0x5f24;
	 	AddMsg(MV_AppExpireDate,Mvs);
	 	Mvs = (short)0x5f34;
	 	AddMsg(MV_PANSeqNum,Mvs);

	 	// "FF" marks a failed online exchange (cEMVOnlineProc stores it before calling here); in
	 	// that case, or when no code was stored, the card-data value for tag 0x8a is sent instead.
	 	tmpBuf[0]=(byte)'F';
	 	tmpBuf[1]=(byte)'F';

	 	if(TermPara.TermInfo.AuthRespCode[0]!=0&&(MyHelper.memcmp(TermPara.TermInfo.AuthRespCode, tmpBuf, 2)!=0)) {
	 		AddMsg(MV_AuthorRespCode,TermPara.TermInfo.AuthRespCode,0,2);
	 	}
	 	else {
	 		Mvs = (short)0x8a;
	 		AddMsg(MV_AuthorRespCode,Mvs);
	 	}
	 	tmpBuf[0]=TermPara.TermInfo.POSEntryMode;
	 	AddMsg(MV_POSEntryMode,tmpBuf,0,1);

	 	Mvs = (short)0x9f07; 
	 	AddMsg(MV_AUC,Mvs);
	 	Mvs = (short)0x9f26; 
	 	AddMsg(MV_AppCrypt,Mvs);
	 	Mvs = (short)0x9f27; 
	 	AddMsg(MV_CryptInfoData,Mvs);
	 	Mvs = (short)0x9f34; 
	 	AddMsg(MV_CVMResult,Mvs); 
	 	Mvs = (short)0x5f2a; 
	 	AddMsg(MV_TransCurcyCode,Mvs); 
	 	Mvs = (short)0x9a; 
	 	AddMsg(MV_TransDate,Mvs); 
	 	Mvs = (short)0x9f21; 
	 	AddMsg(MV_TransTime,Mvs); 
	 	Mvs = (short)0x9c; 
	 	AddMsg(MV_TransTypeValue,Mvs); 

	 	Mvs = (short)0x9f1a; 
	 	AddMsg(MV_TermCountryCode,Mvs); 
	 	Mvs = (short)0x9f37; 
	 	AddMsg(MV_UnpredictNum,Mvs); 

	 	Mvs = (short)0x5f25; 
	 	AddMsg(MV_AppEffectDate,Mvs); 
	 	Mvs = (short)0x57; 
	 	AddMsg(MV_Track2Equivalent,Mvs); 
	 	Mvs = (short)0x5f34; 
	 	AddMsg(MV_PANSeqNum,Mvs); 

		ret = sock.netConnect(NetIp, NetPort);
		if(ret !=1) return ret;
		ret = sock.netSend(MsgBuf, MsgLen+2);
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return ret;
		}
		
		idx = 0;
		len = 2;
		i = 0;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf,(byte) 0);

			ret = sock.netRecv(tmpBuf, len, MAXTIMEOUT);
			if(ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx += ret;
			len -= ret;
			if(len==0) break;
		}
		
		if(i >= RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		len = recvData[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = recvData[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		if(len>recvData.length-idx) {
			sock.netClose();
			return SOCKET_ERR_UNKNOWE;
		}
		
		i = 0;
		while(i++<RECVLOOPS) {
			
            Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}

		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		sock.netClose();

		return 0;
	}

	/**
	 * Sends a transaction confirmation carrying the terminal ID, sequence count and card data; the
	 * reply is only read, and 0 means it arrived.
	 */
	public static int SendConfirm() {//联机指定授权确认
		byte[] recvData = new byte[2*1024];
		Arrays.fill(recvData,(byte) 0);
		byte[] tmpBuf   = new byte[2*1024];  
		byte[] buff;
		int ret, i, idx, len;

		ClearMsg();
		AddMsgHead((byte)Msg_Confirm);

	 	tmpBuf[0]=Msg_Confirm;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);
	 	
	 	// LongToStr writes into a 5-byte buffer, of which the first 4 bytes are sent as
	 	// MV_TransSeqCount.
	 	buff =new byte[5];
	 	MyHelper.LongToStr(TermPara.TermInfo.TransSeqCount, buff);

	 	AddMsg(MV_TransSeqCount,buff,0,4);

	 	Short Mvs = (short)0x9f26;
	 	AddMsg(MV_AppCrypt,Mvs); 
	 	Mvs = (short)0x9f63;
	 	AddMsg(MV_ProductInfo,Mvs); 

	 	Mvs = (short)0x95;
	 	AddMsg(MV_TVR,Mvs); 
	 	Mvs = (short)0x9b;
	 	AddMsg(MV_TSI,Mvs); 
	 	Mvs = (short)0x5a;
	 	AddMsg(MV_PAN,Mvs); 

	 	Mvs = (short)0x82;
	 	AddMsg(MV_AIP,Mvs); 
	 	Mvs = (short)0x9f36;
	 	AddMsg(MV_ATC,Mvs); 
	 	Mvs = (short)0x9f07;
	 	AddMsg(MV_AUC,Mvs); 
	 	Mvs = (short)0x9f27;
	 	AddMsg(MV_CryptInfoData,Mvs);
	 	Mvs = (short)0x9f37;
	 	AddMsg(MV_UnpredictNum,Mvs); 
	 	Mvs = (short)0x9f1e;
	 	AddMsg(MV_IFDSerial,Mvs);

	 	Mvs = (short)0x57;
	 	AddMsg(MV_Track2Equivalent,Mvs); 
	 	Mvs = (short)0x9f10;
	 	AddMsg(MV_IssuAppData,Mvs); 
	 	Mvs = (short)0x9f02;
	 	AddMsg(MV_AmtAuthorNum,Mvs);

	 	Mvs = (short)0x5f24;
	 	AddMsg(MV_AppExpireDate,Mvs);
	 	Mvs = (short)0x5f34;
	 	AddMsg(MV_PANSeqNum,Mvs);
	 	Mvs = (short)0x5f28;
	 	AddMsg(MV_IssuCountryCode,Mvs);
	 	Mvs = (short)0x9f1a;
	 	AddMsg(MV_TermCountryCode,Mvs); 
	 	Mvs = (short)0x81;
	 	AddMsg(MV_AmtTrans,Mvs); 

	 	Mvs = (short)0x9a;
	 	AddMsg(MV_TransDate,Mvs);
	 	Mvs = (short)0x9f21;
	 	AddMsg(MV_TransTime,Mvs);
	 	Mvs = (short)0x9f5d; 
	 	AddMsg(MV_AvailOfflineSpdAmt,Mvs); 
	 	Mvs = (short)0x5f20;  
	 	AddMsg(MV_CardholderName,Mvs); 
	 	Mvs = (short)0x9f66;  
	 	AddMsg(MV_TERMTRANSATTR,Mvs);

	 	byte[] ptr = TermPara.EMVGetScriptResult();
   	  	if(ptr!=null) 
   	  	   AddMsg(MV_IssuScriptResult,ptr,0,ptr.length); 

		ret = sock.netConnect(NetIp, NetPort);
		if(ret !=1) return ret;
		
		ret = sock.netSend(MsgBuf, MsgLen+2);
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return ret;
		}
		
		idx = 0;
		len = 2;
		i = 0;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf,(byte) 0);
			ret = sock.netRecv(tmpBuf, len, MAXTIMEOUT);
			if(ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx += ret;
			len -= ret;
			if(len==0) break;
		}
		
		if(i >= RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		len = recvData[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = recvData[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		if(len>recvData.length-idx) {
			sock.netClose();
			return SOCKET_ERR_UNKNOWE;
		}
		
		i = 0;
		while(i++<RECVLOOPS) {
			
            Arrays.fill(tmpBuf, (byte)0);

			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}

		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		sock.netClose();

		return 0;
	}

	/**
	 * Uploads every stored batch record over one connection, then sends the reconciliation and,
	 * only if that succeeds, deletes the batch file and zeroes the totals and batch count. Any
	 * failure leaves the file and totals in place, so a later call sends the whole batch again;
	 * returns 0 at once when the file holds no records.
	 */
	public static int ProcessBatch() {
		int recordidx, recordnum, recordlen;
		int ret;
		byte[] buf,ptr,recvData;

		recvData = new byte[1024 * 2];
		Arrays.fill(recvData,(byte) 0);
        buf   = new byte[1024 * 2];
        
		FileService fd = new FileService();
		// File layout: a 2-byte big-endian record count, then one 1024-byte slot per record, each
		// beginning with its own 2-byte length.
		fd.open(Environment.getExternalStorageDirectory().getPath()  + "/Bwbatchdata.dat","rw");

		ptr=fd.read( 2);
		recordnum = ptr[0]&0xFF;
		recordnum <<= 8;
		recordnum += ptr[1]&0xFF;
		if(recordnum<1){
			fd.close();
			return 0;
		}

		int idx=0;
		fd.seek(2);

		int i=0;

		ret=sock.netConnect(NetIp,NetPort);
		if(ret!=1) {
			fd.close();
			return -1;
		}

		for(recordidx=0;recordidx<recordnum;recordidx++)
		{ 
			idx=0;
			// Slot k starts at 2+k*1024, e.g. record 3 at byte 3074; its length prefix and body
			// are copied together so buf is a ready-to-send frame.
			fd.seek(2+recordidx*1024);
			ptr = fd.read(2);
			MyHelper.memcpy(buf, idx, ptr, 0, 2);
			idx+=2;
			
			recordlen = ptr[0];
			recordlen = (recordlen>=0)?recordlen:recordlen+256;
			recordlen <<= 8;
			int tmp = ptr[1];
			tmp = (tmp>=0)?tmp:tmp+256;
			recordlen += tmp;
			
			// Reads exactly the stored body length, not the whole slot, so the zero padding is
			// never sent.
			ptr = fd.read(recordlen);
			MyHelper.memcpy(buf, idx, ptr, 0, recordlen);
			
			idx+=recordlen;

			ret = sock.netSend(buf, idx);
			if(ret>SOCKET_ERR_BASE) {
				sock.netClose();
				fd.close();
				return ret;
			}
			
			// Each record gets its own framed reply, read in the same two phases as the other
			// senders; the reply content is not checked.
			idx = 0;
			int len = 2;
			i = 0;
			while(i++<RECVLOOPS) {
				Arrays.fill(buf,(byte) 0);

				ret = sock.netRecv(buf, len, MAXTIMEOUT);
				if(ret>SOCKET_ERR_BASE) {
					MyHelper.sleep_ms(200);
					continue ;
				}
				System.arraycopy(buf, 0, recvData, idx, ret);
				idx += ret;
				len -= ret;
				if(len==0) break;
			}
			
			if(i >= RECVLOOPS) {
				sock.netClose();
				fd.close();
				return SOCKET_ERR_RECVTIMEOUT; 
			}
			
			len = recvData[0];
		   	len = (len >= 0)?len:len+256;
		    len <<= 8;
		    ret = recvData[1];
		   	ret = (ret >= 0)?ret:ret+256;
		    len+= ret;
			if(len>recvData.length-idx) {
				sock.netClose();
				fd.close();
				return SOCKET_ERR_UNKNOWE;
			}
			
			i = 0;
			while(i++<RECVLOOPS) {
				
	            Arrays.fill(buf, (byte)0);

				ret = sock.netRecv(buf,len,MAXTIMEOUT);
				if (ret>SOCKET_ERR_BASE) {
					MyHelper.sleep_ms(200);
					continue ;
				}
				System.arraycopy(buf, 0, recvData, idx, ret);
				idx+=ret;
				len-=ret;
				if(len==0) break;
			}

			if(i>=RECVLOOPS) {
				sock.netClose();
				fd.close();
				return SOCKET_ERR_RECVTIMEOUT; 
			}
			
		}
		// The batch connection is closed first because SendReconci opens its own.
		sock.netClose();
		
		if(SendReconci()!=0) {//批上送发送平账
			fd.close();
			return -1;
		}

		fd.delete(Environment.getExternalStorageDirectory().getPath() + "/Bwbatchdata.dat");
		fd.close();
		// Totals are reset only after a successful reconciliation; SaveTermInfo then persists the
		// cleared values.
		Arrays.fill(TermPara.TermInfo.AmtNet, (byte)0);
		Arrays.fill(TermPara.TermInfo.AmtTrans, (byte)0);
		TermPara.TermInfo.BatchTransNum=0;

		TransLog.InitTransLog(1);
		TermPara.SaveTermInfo();
		return 0;
	}

	/**
	 * Builds a batch or advice frame from card data and terminal settings and appends it to the
	 * batch file for later upload by ProcessBatch; always returns 0. For Msg_BatchTrans it first
	 * adds the transaction amount to both running totals and increments the batch count.
	 */
	public static int AddBatchRecord(int MsgType) {
		int recordNum;
		byte[] tmpBuf = new byte[100];
		
		if(MsgType==Msg_BatchTrans){
			// A total is turned into hex digits and parsed base 16, so its 6 bytes are treated as
			// one big-endian binary number; e.g. 00 00 00 00 01 F4 (500) plus an AmtAuthBin of 250
			// gives 750, written back as 02 EE at bytes 4-5.
			String stmp = BCDHelper.bcdToString(TermPara.TermInfo.AmtNet, 0, TermPara.TermInfo.AmtNet.length*2);
            BigInteger bitm = new BigInteger(stmp,16) ;

            bitm = bitm.add(TermPara.AmtAuthBin) ;   
            // toByteArray is minimal and may carry an extra leading zero sign byte, e.g. 0x80
            // gives 00 80; the result is right-aligned into the zeroed field.
            byte[] ptr = bitm.toByteArray();
			Arrays.fill(TermPara.TermInfo.AmtNet, (byte)0);
			MyHelper.memcpy(TermPara.TermInfo.AmtNet, 6-ptr.length, ptr, 0, ptr.length);

			stmp = BCDHelper.bcdToString(TermPara.TermInfo.AmtTrans, 0, TermPara.TermInfo.AmtTrans.length*2);
            bitm = new BigInteger(stmp,16) ;
            bitm = bitm.add(TermPara.AmtAuthBin) ;   
            ptr = bitm.toByteArray();
			Arrays.fill(TermPara.TermInfo.AmtTrans, (byte)0);
			MyHelper.memcpy(TermPara.TermInfo.AmtTrans, 6-ptr.length, ptr, 0, ptr.length);

			TermPara.TermInfo.BatchTransNum++;
		}

	  	ClearMsg();
	  	AddMsgHead((byte)MsgType);

	 	tmpBuf[0]=(byte)MsgType;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	 	Short Mvs = (short)0x82; //应用交互特征（AIP
	 	AddMsg(MV_AIP,Mvs);
	 	Mvs = (short)0x9f36; //应用交易计数器
	 	AddMsg(MV_ATC,Mvs);
	 	Mvs = (short)0x9f07;
	 	AddMsg(MV_AUC,Mvs);
	 	Mvs = (short)0x9f27;
	 	AddMsg(MV_CryptInfoData,Mvs);
	 	Mvs = (short)0x8e;
	 	AddMsg(MV_CVMList,Mvs);
	 	Mvs = (short)0x9f34;
	 	AddMsg(MV_CVMResult,Mvs);
	 	Mvs = (short)0x9f63;
	 	AddMsg(MV_ProductInfo,Mvs);
	 	Mvs = (short)0x9f1e;  //终端标识码
	 	AddMsg(MV_IFDSerial,Mvs);

	 	Mvs = (short)0x9f0d;
	 	AddMsg(MV_IACDefault,Mvs);
	 	Mvs = (short)0x9f0e;
	 	AddMsg(MV_IACDenial,Mvs);
	 	Mvs = (short)0x9f0f;
	 	AddMsg(MV_IACOnline,Mvs);
	 	Mvs = (short)0x9f10; //发卡行应用数据
	 	AddMsg(MV_IssuAppData,Mvs);
	 	Mvs = (short)0x9f0d;
	 	AddMsg(MV_IACDefault,Mvs);
	 	Mvs = (short)0x9f0e;
	 	AddMsg(MV_IACDenial,Mvs);
	 	Mvs = (short)0x9f0f;
	 	AddMsg(MV_IACOnline,Mvs);

	 	Mvs = (short)0x9f33;  //终端功能
	 	AddMsg(MV_TermCapab,Mvs);
	 	Mvs = (short)0x9f35;  //终端类型
	 	AddMsg(MV_TermType,Mvs);
	 	Mvs = (short)0x95;  //终端验证结果
	 	AddMsg(MV_TVR,Mvs);
	 	Mvs = (short)0x9f26;  //应用密文
	 	AddMsg(MV_AppCrypt,Mvs);
	 	Mvs = (short)0x9f37;
	 	AddMsg(MV_UnpredictNum,Mvs);
	 	Mvs = (short)0x9f01;  //收单行标识码
	 	AddMsg(MV_AcquireID,Mvs);
	 	Mvs = (short)0x9f02;
	 	AddMsg(MV_AmtAuthorNum,Mvs);
	 	Mvs = (short)0x9f03;
	 	AddMsg(MV_AmtOtherNum,Mvs);
	 	Mvs = (short)0x9f66;
	 	AddMsg(MV_TERMTRANSATTR,Mvs);
	 	Mvs = (short)0x9f5d;
	 	AddMsg(MV_AvailOfflineSpdAmt,Mvs);
	 	Mvs = (short)0x5f20;
	 	AddMsg(MV_CardholderName,Mvs);

	 	byte[] ptr = TermPara.EMVGetScriptResult();
	 	if(ptr!=null)
	 		AddMsg(MV_IssuScriptResult,ptr,0,ptr.length);

	 	Mvs = (short)0x5f25;  //应用生效日期
	 	AddMsg(MV_AppEffectDate,Mvs);
	 	Mvs = (short)0x5f24;  //应用截止日期
	 	AddMsg(MV_AppExpireDate,Mvs);
	 	Mvs = (short)0x5a;  //银行卡号
	 	AddMsg(MV_PAN,Mvs);
	 	Mvs = (short)0x5f34;  //应用账号序列号
	 	AddMsg(MV_PANSeqNum,Mvs);

	 	// The authorisation code is included only for batch transactions that received one.
	 	if(MsgType==Msg_BatchTrans&&TermPara.TermInfo.AuthorCode[0]!=0){
		 	AddMsg(MV_AuthorCode,TermPara.TermInfo.AuthorCode,0,6);
	 	}

	 	// Same response-code rule as SendReversal: the stored code unless it is empty or "FF",
	 	// otherwise card tag 0x8a.
	 	tmpBuf[0]=(byte)'F';
	 	tmpBuf[1]=(byte)'F';
	 	if(TermPara.TermInfo.AuthRespCode[0]!=0&&(MyHelper.memcmp(TermPara.TermInfo.AuthRespCode, tmpBuf, 2)!=0)) {
	 		AddMsg(MV_AuthorRespCode,TermPara.TermInfo.AuthRespCode,0,2);
	 		}
	 	else {
	 		Mvs = (short)0x8a;
	 		AddMsg(MV_AuthorRespCode,Mvs);
	 		}

	 	Mvs = (short)0x5f28;
	 	AddMsg(MV_IssuCountryCode,Mvs);
	 	Mvs = (short)0x5a;
	 	AddMsg(MV_PAN,Mvs);
	 	Mvs = (short)0x5f34;
	 	AddMsg(MV_PANSeqNum,Mvs);

	 	// Merchant category code and ID are added for terminal types with high nibble 2.
	 	if((TermPara.k_TermParam.TerminalType&0xf0)==0x20){
		 	AddMsg(MV_MerchCateCode,TermPara.k_TermParam.MerchCateCode,0,2);  //商户类别码  2个字节
		 	AddMsg(MV_MerchID,TermPara.k_TermParam.MerchId,0,15);  //商户标识码  15
	 	}

	 	tmpBuf[0]=TermPara.TermInfo.POSEntryMode;
	 	AddMsg(MV_POSEntryMode,tmpBuf,0,1);

	 	Mvs = (short)0x9f1a;
	 	AddMsg(MV_TermCountryCode,Mvs);
	 	AddMsg(MV_TermCountryCode,Mvs);
	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);  //终端标识码  8
	 	Mvs = (short)0x57;
	 	AddMsg(MV_Track2Equivalent,Mvs);
	 	Mvs = (short)0x81;
	 	AddMsg(MV_AmtTrans,Mvs);
	 	Mvs = (short)0x5f2a;
	 	AddMsg(MV_TransCurcyCode,Mvs);

	 	Mvs = (short)0x9a;
	 	AddMsg(MV_TransDate,Mvs);
	 	Mvs = (short)0x9f21;
	 	AddMsg(MV_TransTime,Mvs);
	 	Mvs = (short)0x9c;
	 	AddMsg(MV_TransTypeValue,Mvs);

	 	// tmpBuf has 100 bytes, enough for LongToStr; only the first 4 bytes are sent.
	 	MyHelper.LongToStr(TermPara.TermInfo.TransSeqCount, tmpBuf);
	 	AddMsg(MV_TransSeqCount,tmpBuf,0,4);
	 	Mvs = (short)0x9b;   
	 	AddMsg(MV_TSI,Mvs);
	 	Mvs = (short)0x9f4c;   
	 	AddMsg(MV_ICCDynNum,Mvs);

	 	Mvs = (short)0x9f74;  	 
	 	AddMsg(MV_EcAuthCode,Mvs); //电子现金授权码

	 	recordNum=0;
	 	FileService fd = new FileService();
	 	fd.open(Environment.getExternalStorageDirectory().getPath()  + "/Bwbatchdata.dat","rw");
	 	// A new file gets a zero record count first, so the count always occupies bytes 0-1.
	 	if(fd.size()==0) {
		 	Arrays.fill(tmpBuf, (byte)0);
		 	fd.write( tmpBuf, 2);
		 	recordNum=0;
	 	}
	 	else {
		 	ptr = fd.read(2);
		 	recordNum = ptr[0]&0xFF;
		 	recordNum <<= 8;
		 	recordNum += ptr[1]&0xFF;
	 	}

		byte[] buf;
		// Every record takes a full 1024-byte slot: prefix, body, then zero padding. The body is
		// at most 1022 bytes because MsgBuf itself is 1024 bytes.
		int len = 1024;
		buf = new byte[len];
		MyHelper.memset(buf, (byte)0, len);
		buf[0]=(byte)(MsgLen>>8);
		buf[1]=(byte)MsgLen;

		MyHelper.memcpy(buf, 2, MsgBuf, 2, MsgLen);
		// The slot position follows the count read above; e.g. with 2 records stored the new one
		// goes at 2+2*1024=2050.
		long offset = 2+recordNum*len;
		fd.seek(offset);
	 	fd.write(buf, len);
	 	recordNum++;

		// The count is rewritten only after the slot is written, so a record is counted once its
		// data is in the file.
		tmpBuf[0] = (byte)(recordNum>>8);
     	tmpBuf[1] = (byte)recordNum;
	 	fd.seek(0);
	 	fd.write( tmpBuf, 2);
	 	fd.close();
	 	
		// Persists the updated totals and batch count.
		TermPara.SaveTermInfo();
	 	
	 	return 0;
	}

	/**
	 * Tries the authorisation request once more if the first attempt returns nonzero; the second
	 * result is returned either way.
	 */
	static int ProcessAuthorRQ(byte[] RspCode,byte[] AuthCode,int[] AuthCodeLen,
			byte[] IAuthData,int[] IAuthDataLen,byte[] script,int[] ScriptLen) 
	{
		int retCode =SendAuthorRQ(RspCode,AuthCode,AuthCodeLen,IAuthData,IAuthDataLen,script,ScriptLen);
		if(retCode!=0) 
			retCode =SendAuthorRQ(RspCode,AuthCode,AuthCodeLen,IAuthData,IAuthDataLen,script,ScriptLen);//重发一次
		return retCode;
	}

	/**
	 * Same single retry for the financial request.
	 */
	static int ProcessOnlineFina(byte[] RspCode,byte[] AuthCode,int[] AuthCodeLen,
			byte[] IAuthData,int[] IAuthDataLen,byte[] script,int[] ScriptLen) 
	{
		int retCode =SendOnlineFina(RspCode,AuthCode,AuthCodeLen,IAuthData,IAuthDataLen,script,ScriptLen);
		if(retCode!=0) 
			retCode =SendOnlineFina(RspCode,AuthCode,AuthCodeLen,IAuthData,IAuthDataLen,script,ScriptLen);
		return retCode;
	}

	/**
	 * Runs the online exchange and classifies the reply. With bBatchCapture 0 the financial
	 * request is used, otherwise the authorisation request, and each already retries once. Codes
	 * "00", "05"/"51" and "01" give APPROVE, DENIAL and REFER. Any other code makes the loop run
	 * once more, so up to four requests can be sent; if the second pass also gives an unlisted
	 * code, AuthRespCode is set to "FF", a reversal is sent when bBatchCapture is 0, and
	 * ONLINE_FAILED is returned. A transport or parse failure skips the second pass and returns
	 * ONLINE_FAILED after the same reversal rule.
	 */
	public static int cEMVOnlineProc(byte[] RspCode,byte[] AuthCode,int[] AuthCodeLen,
			byte[] IAuthData,int[] IAuthDataLen,byte[] script,int[] ScriptLen) 
	{
		byte[] tmpBuf   = new byte[32];
		int ucRet;
		
		// cnt is 0 on the first pass and 1 on the repeat; the loop always ends by a return or the
		// break below.
		for(int cnt=0;;cnt=1){
			
			if(TermPara.TermInfo.bBatchCapture==0){ //即时送
				ucRet=ProcessOnlineFina(RspCode,AuthCode,AuthCodeLen,IAuthData,IAuthDataLen,script,ScriptLen);//联机授权
			}
			else {
				ucRet=ProcessAuthorRQ(RspCode,AuthCode,AuthCodeLen,IAuthData,IAuthDataLen,script,ScriptLen);
			} 
			
			if(ucRet==0){
				tmpBuf[0]='0';
				tmpBuf[1]='0';
				if(MyHelper.memcmp(RspCode, tmpBuf, 2)==0) {
					return ONLINE_APPROVE;
				}
				tmpBuf[0]='0';
				tmpBuf[1]='5';
				if(MyHelper.memcmp(RspCode, tmpBuf, 2)==0) {
					return ONLINE_DENIAL;
				}
				
				tmpBuf[0]='5';
				tmpBuf[1]='1';
				if(MyHelper.memcmp(RspCode, tmpBuf, 2)==0) {
					return ONLINE_DENIAL;
				}
				tmpBuf[0]='0';
				tmpBuf[1]='1';
				if(MyHelper.memcmp(RspCode, tmpBuf, 2)==0) {
					return ONLINE_REFER;
				}

				// Unrecognised code on the first pass: repeat the whole exchange.
				if(cnt==0) continue;

				tmpBuf[0]='F';
				tmpBuf[1]='F';
				MyHelper.memcpy(TermPara.TermInfo.AuthRespCode, tmpBuf, 2);

				if(TermPara.TermInfo.bBatchCapture==0){
					SendReversal();
				}
			}
			else {
				// Transport failure: the reversal is sent without marking AuthRespCode, so
				// SendReversal uses whatever code is stored.
				if(TermPara.TermInfo.bBatchCapture==0){
					SendReversal();
				}
			}
			break;
		}
		
		return ONLINE_FAILED;
	}

	/**
	 * Sends an advice frame for the current transaction, including batch totals and count, and
	 * waits for a reply whose content is not examined; returns 0 when it arrives, the netConnect
	 * result when it is not 1, or a socket code. Terminal-type checks here use
	 * k_TermParam.TerminalType rather than TermInfo.bTransType.
	 */
	static int ProcessAdvice(int msgType) {
		int TermType= TermPara.k_TermParam.TerminalType;

		byte[] recvData = new byte[2*1024];
		Arrays.fill(recvData,(byte) 0);
		byte[] tmpBuf   = new byte[2*1024];
		byte[] ptr;
		
		int ret, i=0, idx,len;

	  	ClearMsg();
	  	AddMsgHead((byte)msgType);

	 	tmpBuf[0]=(byte)msgType;
	 	AddMsg(MV_MessageType,tmpBuf,0,1);

	 	Short Mvs = (short)0x82; //应用交互特征（AIP
	 	AddMsg(MV_AIP,Mvs);
	 	Mvs = (short)0x9f36; //应用交易计数器
	 	AddMsg(MV_ATC,Mvs);
	 	Mvs = (short)0x9f27;
	 	AddMsg(MV_CryptInfoData,Mvs);
	 	Mvs = (short)0x9f34;
	 	AddMsg(MV_CVMResult,Mvs);
	 	Mvs = (short)0x9f1e;  //终端标识码
	 	AddMsg(MV_IFDSerial,Mvs);
	 	Mvs = (short)0x9f10; //发卡行应用数据
	 	AddMsg(MV_IssuAppData,Mvs);

	 	ptr = TermPara.EMVGetScriptResult();
   	  	if(ptr!=null) 
   	  	   AddMsg(MV_IssuScriptResult,ptr,0,ptr.length); 

	 	Mvs = (short)0x9f33;  //终端功能
	 	AddMsg(MV_TermCapab,Mvs);
	 	Mvs = (short)0x9f35;  //终端类型
	 	AddMsg(MV_TermType,Mvs);
	 	Mvs = (short)0x95;  //终端验证结果
	 	AddMsg(MV_TVR,Mvs);
	 	Mvs = (short)0x9b;  
	 	AddMsg(MV_TSI,Mvs);

	 	// 应用密文前8字节及其前4字节
	 	ptr = Tlv_Fci.EMVGetTLVData((short)0x9f26);
   	  	AddMsg(MV_AppCrypt,ptr,0,8);  
   	  	AddMsg(MV_UnpredictNum,ptr,0,4);  
   	  
	 	if(((TermType&0xf0)==0x10)||(TermType&0xf0)==0x20){
	 		Mvs = (short)0x9f01; 
		 	AddMsg(MV_AcquireID,Mvs);
	 	}

	 	Mvs=(short)0x9f02;
	 	AddMsg(MV_AmtAuthorNum,Mvs);
	 	Mvs=(short)0x5f25;
	 	AddMsg(MV_AppEffectDate,Mvs);
	 	Mvs=(short)0x5f24;
	 	AddMsg(MV_AppExpireDate,Mvs);
	 	Mvs=(short)0x5f34;
	 	AddMsg(MV_PANSeqNum,Mvs);

	 	// Unlike reversal and batch frames, a stored "FF" is sent as is; only an empty code falls
	 	// back to tag 0x8a.
	 	if(TermPara.TermInfo.AuthRespCode[0]!=0) { //授权应答码
		 	AddMsg(MV_AuthorRespCode,TermPara.TermInfo.AuthRespCode,0,2);
	 	}
	 	else {
	 		Mvs = (short)0x8a;
		 	AddMsg(MV_AuthorRespCode,Mvs);
	 	}
 	  
	 	if(TermPara.g_onlinepin[0]!=0) {
			AddMsg(MV_EncPINData,TermPara.g_onlinepin,1,8);
		}
	 	
	 	if((TermPara.k_TermParam.TerminalType&0xf0)==0x20){
		 	AddMsg(MV_MerchCateCode,TermPara.k_TermParam.MerchCateCode,0,2);  //商户类别码  2个字节
		 	AddMsg(MV_MerchID,TermPara.k_TermParam.MerchId,0,15);  //商户标识码  15
	 	}
	 	
	 	// Only bytes 2 to 5 of the net total are sent, as in SendReconci.
	 	AddMsg(MV_AmtNet,TermPara.TermInfo.AmtNet,2,4);

	 	if((TermType&0xf0)==0x20){
	 		AddMsg(MV_MerchID, TermPara.k_TermParam.MerchId,0,15);
	 	}

	 	Mvs = (short)0x5f2a;
	 	AddMsg(MV_TransCurcyCode,Mvs);
	 	AddMsg(MV_TermID,TermPara.k_TermParam.TermId,0,8);

	 	tmpBuf[0]=(byte) (TermPara.TermInfo.BatchTransNum>>8);
	 	tmpBuf[1]=(byte) TermPara.TermInfo.BatchTransNum;
	 	AddMsg(MV_BatchTransNum,tmpBuf,0,2);
	 	
	 	AddMsg(MV_AmtTrans,TermPara.TermInfo.AmtTrans,2,4);

	 	tmpBuf[0]=TermPara.TermInfo.POSEntryMode;   
	 	AddMsg(MV_POSEntryMode,tmpBuf,0,1);

	 	Mvs = (short)0x9f1a;
	 	AddMsg(MV_TermCountryCode,Mvs);

		Mvs = (short)0x57;   
	 	AddMsg(MV_Track2Equivalent,Mvs);
		Mvs = (short)0x81;   
	 	AddMsg(MV_AmtTrans,Mvs);
	 	Mvs = (short)0x5f2a;
	 	AddMsg(MV_TransCurcyCode,Mvs);

	 	Mvs = (short)0x9a;  //交易日期
	 	AddMsg(MV_TransDate,Mvs);
	 	Mvs = (short)0x9f21;  //交易时间
	 	AddMsg(MV_TransTime,Mvs);
	 	Mvs = (short)0x9c;
	 	AddMsg(MV_TransTypeValue,Mvs);
	 	
	 	MyHelper.LongToStr(TermPara.TermInfo.TransSeqCount, tmpBuf);
	 	AddMsg(MV_TransSeqCount,tmpBuf,0,4);
	 	Mvs = (short)0x9f4c;
	 	AddMsg(MV_ICCDynNum,Mvs);

		ret = sock.netConnect(NetIp, NetPort);
		if(ret !=1) return ret;

		ret = sock.netSend(MsgBuf, MsgLen+2);
		if(ret>SOCKET_ERR_BASE) {
			sock.netClose();
			return ret;
		}
		
		idx = 0;
		len = 2;
		i = 0;
		while(i++<RECVLOOPS) {
			Arrays.fill(tmpBuf,(byte) 0);
			ret = sock.netRecv(tmpBuf, len, MAXTIMEOUT);
			if(ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx += ret;
			len -= ret;
			if(len==0) break;
		}
		
		if(i >= RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		len = recvData[0];
	   	len = (len >= 0)?len:len+256;
	    len <<= 8;
	    ret = recvData[1];
	   	ret = (ret >= 0)?ret:ret+256;
	    len+= ret;
		if(len>recvData.length-idx) {
			sock.netClose();
			return SOCKET_ERR_UNKNOWE;
		}
		
		i = 0;
		while(i++<RECVLOOPS) {
			
            Arrays.fill(tmpBuf, (byte)0);
			ret = sock.netRecv(tmpBuf,len,MAXTIMEOUT);
			if (ret>SOCKET_ERR_BASE) {
				MyHelper.sleep_ms(200);
				continue ;
			}
			System.arraycopy(tmpBuf, 0, recvData, idx, ret);
			idx+=ret;
			len-=ret;
			if(len==0) break;
		}

		if(i>=RECVLOOPS) {
			sock.netClose();
			return SOCKET_ERR_RECVTIMEOUT; 
		}
		
		sock.netClose();

		return 0;
	}

	/**
	 * Handles an advice only when bSurportAdvices is nonzero: with bBatchCapture 1 it is stored
	 * through AddBatchRecord, otherwise sent at once through ProcessAdvice; results of both are
	 * discarded.
	 */
	public static void cEMVAdviceProc() {
		if(TermPara.TermInfo.bSurportAdvices==0) {
			return;
		}

		if(TermPara.TermInfo.bBatchCapture==1){
			AddBatchRecord(Msg_BatchAdvice);
		}
		else {
			ProcessAdvice(Msg_OnlineAdvice);
		}
	}

	/**
	 * Packs 39 one-byte option flags from TermInfo, capability bit tests and the first configured
	 * application, and copies them into OutParam when it is not null. Bit tests yield 0 or 1,
	 * while fields taken from TermInfo are passed through unchanged; OutParam must hold at least
	 * 39 bytes.
	 */
	public static void SendOptions(byte[] OutParam) {
		byte[] buff = new byte[50];
		
		AppList.EMV_APPLIST app = null;
		
		// Stops at the first non-null slot among MAX_APP_NUM entries; if there is none, the
		// per-application flags at indices 19, 25 and 28 are 0.
		for(int i = 0; i < AppList.MAX_APP_NUM; i++)
		{
			app = AppList.EMVGetApp(i);
			if(app != null ) {
				break;
			}
		}
		
		Arrays.fill(buff,(byte)0);

		buff[0] = TermPara.TermInfo.bEquippedPINPAD;	// 0
		buff[1] = TermPara.TermInfo.bBatchCapture;		// 1

		// The trailing comments give output index, source byte index and bit mask; e.g.
		// Capability[2]=0xC8 sets indices 2, 3 and 4.
		if( (TermPara.k_TermParam.Capability[2] & (byte)0x80) != 0 )	//2 2 0x80
			buff[2] = 0x01;

		if( (TermPara.k_TermParam.Capability[2] & (byte)0x40) != 0 )	//3 2 0x40
			buff[3] = 0x01;

		if( (TermPara.k_TermParam.Capability[2] & (byte)0x08) != 0 )	//4 2 0x08
			buff[4] = 0x01;
		
		buff[5] = TermPara.TermInfo.bCardRefer;		// 5
		buff[6] = TermPara.TermInfo.bIssuerRefer;		// 6
		if( (TermPara.k_TermParam.ExCapability[0] & (byte)0x80) != 0 )	//7 0 0x80
			buff[7] = 0x01;
		if( (TermPara.k_TermParam.ExCapability[0] & (byte)0x40) != 0 )	//8 0 0x40
			buff[8] = 0x01;
		if( (TermPara.k_TermParam.ExCapability[0] & (byte)0x20) != 0 )	//9 0 0x20
			buff[9] = 0x01;
		if( (TermPara.k_TermParam.ExCapability[0] & (byte)0x10) != 0 )	//10 0 0x10			
			buff[10] = 0x01;
		
		buff[11] = TermPara.TermInfo.bDefaultDDOL;	//11.	DDOL
		buff[12] = TermPara.TermInfo.bDefaultTDOL;	//12.	TDOL	
		
		if( (TermPara.k_TermParam.Capability[1] & (byte)0x80) != 0 )	//13 1 0x80
			buff[13] = 0x01;
		if( (TermPara.k_TermParam.Capability[1] & (byte)0x10) != 0 )	//14 1 0x10
			buff[14] = 0x01;
		if( (TermPara.k_TermParam.Capability[1] & (byte)0x40) != 0 )	//15 1 0x40
			buff[15] = 0x01;
		if( (TermPara.k_TermParam.Capability[1] & (byte)0x20) != 0 )	//16 1 0x20
			buff[16] = 0x01;
		if( (TermPara.k_TermParam.Capability[1] & (byte)0x08) != 0 )	//17 1 0x08 
			buff[17] = 0x01;
		
		buff[18] = TermPara.TermInfo.bExceptionFile;	//18
		buff[19] = (app != null) ? app.FloorLimitCheck : 0;	//19
		buff[20] = TermPara.TermInfo.bForcedOnline;		//20
		buff[21] = TermPara.TermInfo.bGetDataPIN;		//21
		
		buff[22] = TermPara.TermInfo.bBypassPIN;		//22
		buff[23] = TermPara.TermInfo.bHolderConfirm;	//23
		buff[24] = TermPara.TermInfo.bSurportPSESel;	//24		
		buff[25] = (app != null) ? app.RandTransSel : 0;	//25
		
		buff[26] = TermPara.TermInfo.bSurportAdvices;	//26
		buff[27] = TermPara.TermInfo.bSurportTAC;		//27
		buff[28] = (app != null) ? app.VelocityCheck : 0;	//28
		buff[29] = TermPara.TermInfo.bEnterAmtSamePAD;	//29

		// Indices 30-34 are written in both branches; the other bit-test indices rely on the
		// buffer having been zeroed.
		if( (TermPara.k_TermParam.ExCapability[0] & 4) != 0 )	//30 0 0x04
			buff[30] = 0x01;
		else 
			buff[30] = 0;

		if( (TermPara.k_TermParam.ExCapability[0] & 2) != 0 )	//31 0 0x02
			buff[31] = 0x01;
		else 
			buff[31] = 0;

		if( (TermPara.k_TermParam.ExCapability[0] & 8) != 0 )	//32 0 0x08
			buff[32] = 0x01;
		else 
			buff[32] = 0;

		if( (TermPara.k_TermParam.ExCapability[0] & 1) != 0 )	//33 0 0x01
			buff[33] = 0x01;
		else
			buff[33] = 0;

		if( (TermPara.k_TermParam.Capability[1] & 1) != 0 )	//34 1  0x01
			buff[34] = 0x01;
		else
			buff[34] = 0;
		
		// Index 35 is copied directly; 36-38 test ExCapability bytes 1 and 3.
		buff[35] = TermPara.TermInfo.bActionRequired;
	
		if( (TermPara.k_TermParam.ExCapability[1] & (byte)0x80) != 0 )	//36 1  0x80
			buff[36] = 0x01;

		if( (TermPara.k_TermParam.ExCapability[3] & (byte)0x10) != 0 )	//37 3  0x10
			buff[37] = 0x01;

		if( (TermPara.k_TermParam.ExCapability[3] & (byte)0x40) != 0 )	//38 3  0x40
			buff[38] = 0x01;

		if(OutParam != null ) {
			MyHelper.memcpy(OutParam, buff, 39);
		}
	}
}
