/*
 * Keeps the EMV application lists for a card terminal. The first is a table of up to 32
 * terminal-supported applications, saved as fixed 642-byte records in BwemvAppList.dat on external
 * storage. The second is a per-card candidate list of up to 16 entries built from the card's FCI
 * data. InitTermSuptAppList must run first: it allocates k_TermAppList and fills it from the file,
 * or on a new file seeds zeroed slots and then default entries through LoadAllApp and EMVAddApp.
 * Records move between memory and disk through bytearraytoappcla and appclatobytearray, which
 * share one field order; EMVAddApp, EMVDelApp and UpdateApp each rewrite a single slot at offset
 * 642 × index. During selection, CheckForSelAID validates an FCI, SearchCodeIndex sets
 * PreferNameFlag, AddAppToList fills the next k_AppList and k_AppLabelList entry, and SaveTAID
 * records the matching terminal AID.
 */
package com.bw.emvcore;

import android.os.Environment;
import android.util.Log;

import com.bw.errcode.ErrCode;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Every method here is static except EMVDelApp, which is an instance method and so needs an
 * AppList object to call; all list state lives in static fields shared by the whole process.
 */
public class AppList {
	
	/**
	 * Display text for one candidate, kept at the same index as its k_AppList entry; each buffer
	 * holds up to 16 bytes plus a zero terminator, and text longer than 16 bytes is stored with
	 * length 0.
	 */
	public static class APPLABEL_LIST// 应用名称 应用选择
	{
		public byte PreferAppName[]= new byte[17];// 应用首选名称
		public int PreferAppNameLen;// 应用优先名称长度
		public byte AppLabel[]= new byte[17];// 应用标签
		public int AppLabelLen;// 应用标签长度
	}
	/**
	 * Not allocated in this file; AddAppToList writes k_AppLabelList[k_AppNum], so entries 0 to
	 * MAX_APP_ITEMS-1 must exist before candidates are added.
	 */
	public static APPLABEL_LIST[] k_AppLabelList=null ;
	
	/**
	 * Number of slots in k_TermAppList and of records in the list file; a slot whose AidLen is 0
	 * counts as empty.
	 */
	public static final  int MAX_APP_NUM  = 32;

	/**
	 * AddAppToList stops adding once k_AppNum reaches this value, without reporting an error.
	 */
	public static final  int MAX_APP_ITEMS=16;//候选应用个数
	/**
	 * FULL_MATCH and PART_MATCH are the values stored in SelFlag; LoadAllApp passes 1 for one
	 * default entry and 0 for all the others.
	 */
	public static final byte FULL_MATCH = 0x01;
	// 应用列表选择方式
	public static final  byte PART_MATCH = 0x00;
	// 应用列表对应结构
	public static class EMV_APPLIST{
		/**
		 * Arrays are sized as content size plus one, and the serialized record stores every array
		 * at its full length in declaration order, so changing an array size or the field order
		 * changes the record length and the file layout, and LENAPPCLA must follow.
		 */
		public byte[] 	AppName =new byte[16+16+1];		/*应用名称*/
		public byte[] 	AID  =new byte[16+1];				/*支持AID */
		/**
		 * Count of significant bytes in AID; 0 marks an empty terminal slot.
		 */
		public byte 	AidLen;				/*AID 长度 */
		public byte 	SelFlag;				/*选择方式*/
		public byte 	Priority;				/*持卡人优先级 */
		public byte 	TargetPer;				/*目标随机选择百分比(应用级)  */
		public byte 	MaxTargetPer;			/*最大目标百分数 (应用级) */
		public byte 	FloorLimitCheck;		/*最低限额检查标志*/
		public byte 	RandTransSel;			/*随机交易选择标志*/
		public byte 	VelocityCheck;			/*频度检查标志*/
		/**
		 * Every long field is stored as 4 unsigned big-endian bytes, so only values 0 to
		 * 4294967295 survive a save and reload; higher bits are dropped.
		 */
		public long 	FloorLimit;			/*Floor Limit  */
		public long 	Threshold;				/*   Threshold for random transaction selection */
		public byte[] 	TACDenial=new byte[5+1];	       /* TAC-Denial  */
		public byte[] 	TACOnline=new byte[5+1];			/*   TAC-Online   */
		public byte[] 	TACDefault=new byte[5+1];		/*  TAC-Default  */
		public byte[] 	AcquierId=new byte[5+1];			/*  Acquierid */
		public byte[]  dDOL=new byte[255+1];				/* dDOL */
		public byte[]  tDOL=new byte[255+1];				/*  tDOL*/
		public byte[]  Version=new byte[2+1];				/*  Application Version*/
		public byte[]  RiskManData=new byte[9+1];			/*  Risk Management Data */
        
		public byte  OnlinePinSpt;				/* Online PIN Support Flag(1 支持, 0 不支持)*/

		public byte  ucECTSIFlg;					// Terminal qPboc Support Indicator Flag(P5F57)
		public byte  ucECTSIVal;					// Terminal qPboc Support Indicator Value
		public byte  ucECTTLFlg;					// Contactless Terminal Floor Limit Flag
		// 终端非接触交易限额(临界值)
		public long  ulECTTLVal; 					// Contactless Transaction Limit Value (P9F7B)

		public byte   IfContactlessTransMoneyLimitExist		;	//是否存在该参数, 1 存在, 0 不存在
		public long   ContactlessTransMoneyLimit				;	//qPboc联机交易时的CVM限额,即DF19 (P_DF19)

		public byte   IfTermDoCvmMoneyLimitExist				;	//是否存在该参数, 1 存在, 0 不存在
		public long   TermDoCvmMoneyLimit						;	//终端要求CONSUMER DEVICE CVM的CVM限额,即DF20(P_DF20)

		public byte   IfContactlessOfflineTransMoneyLimitExist;//是否存在该参数, 1 存在, 0 不存在
		public long   ContactlessOfflineTransMoneyLimit		;//qPboc脱机交易时的CVM限额,,即DF21(P_DF21)
		public long   TermLeastTransLimit				;//终端支持的最低交易限额,即4样结构DF8124(P_DF8124)
	};	
	
	/**
	 * Sum of the serialized sizes: 33+17 for name and AID, 8 one-byte flags, 2×4 for floor limit
	 * and threshold, 4×6 for TACs and acquirer, 2×256 for the DOLs, 3+10 for version and risk
	 * data, 4 flag bytes, then five 4-byte amounts and three presence bytes: 50+8+8+24+512+13+4+23
	 * = 642.
	 */
	public static final int LENAPPCLA=642;// 一条应用记录的字节长度
	/**
	 * Candidate applications for the current card, filled by AddAppToList; only the first k_AppNum
	 * entries are valid.
	 */
	public static EMV_APPLIST[] k_AppList=null;
	/**
	 * Count of filled candidate entries; AddAppToList raises it, and it bounds the searches in
	 * emvIsAidInCandList and GetAppNameFromList.
	 */
	public static int k_AppNum;//应用总数
	public static int k_SelAppNo=0;//当前选择的应用列表号码
	/**
	 * Terminal-supported applications, one per file slot: slot i is stored at byte offset 642 × i
	 * of BwemvAppList.dat.
	 */
	public static EMV_APPLIST[] k_TermAppList =null;	
	/**
	 * Set to 1 by SearchCodeIndex when the card's code table index is enabled in the terminal
	 * capabilities; AddAppToList then may use the preferred name in place of the label.
	 */
	public static int PreferNameFlag=0;

	/**
	 * Returns 1 when one of the first k_AppNum candidates has exactly this length and these bytes,
	 * else 0; a longer candidate sharing the prefix does not match.
	 */
	static int emvIsAidInCandList(byte[] pAid, int cLen)
	{
		int i = 0;
		for( i=0;i< k_AppNum; i++)	{
			if(k_AppList[i].AidLen ==cLen &&  MyHelper.memcmp(k_AppList[i].AID, pAid,cLen) == 0) {return 1;}	
		}
		return 0;		
	}    

	 /**
	  * Rebuilds one record from a 642-byte buffer, reading fields in the same order
	  * appclatobytearray writes them; a shorter buffer makes the copies or indexing throw.
	  */
	 static  EMV_APPLIST bytearraytoappcla(byte[] data)
	 {
		   int idx=0;
		if(data == null){ return null;}
			EMV_APPLIST app=new EMV_APPLIST();
			
		  System.arraycopy(data, idx, app.AppName, 0, app.AppName.length);  idx+=app.AppName.length; // 应用名称
		  System.arraycopy(data, idx, app.AID, 0, app.AID.length);  idx+=app.AID.length; // 自定义应用支持的AID
		  app.AidLen=data[idx++];  // AID 长度
		  app.SelFlag=data[idx++];		 // 选择方式:完全匹配或者部分匹配	  
		  app.Priority=data[idx++];  // 持卡人优先级
		  app.TargetPer=data[idx++]; // 目标随机选择百分比(应用级)
		  app.MaxTargetPer=data[idx++]; // 最大目标百分数(应用级) 
		  app.FloorLimitCheck=data[idx++];  // 最低限额检查标志
		  app.RandTransSel=data[idx++]; // 随机交易选择标志
		  app.VelocityCheck=data[idx++]; // 频率检查标志	   	   

		  // Each 4-byte amount is big-endian and unsigned: adding 256 to a negative byte restores
		  // 0–255, and tmp is a long so a top byte of 0x80 or more stays positive. E.g. bytes 00
		  // 00 27 10 give 0x27×256 + 0x10 = 10000.
		  int ch=data[idx++]; if(ch<0) {ch=ch+256;} long tmp=ch;tmp=tmp<<24; // 交易的最低限额
		  app.FloorLimit=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.FloorLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.FloorLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.FloorLimit+=tmp; 	   
		  ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<24; // 随机交易选择的临界值
		  app.Threshold=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.Threshold+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.Threshold+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.Threshold+=tmp;  
		  
		  // These arrays are copied at their full buffer size, padding bytes included, so idx
		  // moves by fixed amounts whatever the content.
		  System.arraycopy(data, idx, app.TACDenial, 0, app.TACDenial.length);  idx+=app.TACDenial.length; // 免脱的 TAC
		  System.arraycopy(data, idx, app.TACOnline, 0, app.TACOnline.length);  idx+=app.TACOnline.length; // 联机的 TAC
		  System.arraycopy(data, idx, app.TACDefault, 0, app.TACDefault.length);  idx+=app.TACDefault.length; // 缺省的 TAC    
		  System.arraycopy(data, idx, app.AcquierId, 0, app.AcquierId.length);  idx+=app.AcquierId.length; // 收单行标识
		  System.arraycopy(data, idx, app.dDOL, 0, app.dDOL.length);  idx+=app.dDOL.length; // DDOL
		  System.arraycopy(data, idx, app.tDOL, 0, app.tDOL.length);  idx+=app.tDOL.length; // TDOL

		  System.arraycopy(data, idx, app.Version, 0, app.Version.length);  idx+=app.Version.length; // 应用版本标识    
		  System.arraycopy(data, idx, app.RiskManData, 0, app.RiskManData.length);  idx+=app.RiskManData.length; // 终端风险管理数据

		  app.OnlinePinSpt=data[idx++];
		  app.ucECTSIFlg=data[idx++];
		  app.ucECTSIVal=data[idx++];
		  app.ucECTTLFlg=data[idx++];
		  ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<24; // 终端非接触交易限额
		  app.ulECTTLVal=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.ulECTTLVal+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.ulECTTLVal+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.ulECTTLVal+=tmp;
		  // Each presence byte comes just before its 4-byte amount, matching the order
		  // appclatobytearray writes.
		  app.IfContactlessTransMoneyLimitExist=data[idx++]; // 是否存在该项参数
		  ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<24; //qPBOC联机交易时CVM限额
		  app.ContactlessTransMoneyLimit=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.ContactlessTransMoneyLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.ContactlessTransMoneyLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.ContactlessTransMoneyLimit+=tmp;
	

		  app.IfTermDoCvmMoneyLimitExist=data[idx++];//是否存在该项参数
		  ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<24; //终端执行CVM限额
		  app.TermDoCvmMoneyLimit=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.TermDoCvmMoneyLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.TermDoCvmMoneyLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.TermDoCvmMoneyLimit+=tmp;

		  app.IfContactlessOfflineTransMoneyLimitExist=data[idx++]; // 是否存在该项参数
		  ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<24; //qPBOC脱机交易时CVM限额
		  app.ContactlessOfflineTransMoneyLimit=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.ContactlessOfflineTransMoneyLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.ContactlessOfflineTransMoneyLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.ContactlessOfflineTransMoneyLimit+=tmp;

		  ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<24; //终端支持的最低交易金额
		  app.TermLeastTransLimit=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<16; //2^16
		  app.TermLeastTransLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;tmp=tmp<<8; 
		  app.TermLeastTransLimit+=tmp;ch=data[idx++]; if(ch<0) {ch=ch+256;} tmp=ch;
		  app.TermLeastTransLimit+=tmp;	 
		   
		  return app;
	 }


	 /**
	  * Serializes a record into a new 642-byte array; idx ends at exactly LENAPPCLA, so a field
	  * added to EMV_APPLIST without raising LENAPPCLA makes the writes run past the end and throw.
	  */
	 static byte[]  appclatobytearray(EMV_APPLIST app)
	 {		
		 int idx=0;
		 if(app==null) {return null;}
			byte[] data=new byte[LENAPPCLA];	    
	        System.arraycopy(app.AppName, 0, data, idx, app.AppName.length);  idx+=app.AppName.length;
	        System.arraycopy(app.AID,  0, data, idx, app.AID.length); idx+=app.AID.length;
			data[idx++]=app.AidLen;
	        data[idx++]=app.SelFlag;	   
	        data[idx++]=app.Priority;
	        data[idx++]=app.TargetPer;
	        data[idx++]=app.MaxTargetPer;
	        data[idx++]=app.FloorLimitCheck;
	        data[idx++]=app.RandTransSel;
	        data[idx++]=app.VelocityCheck;	   
	        // Keeps only the low 32 bits, most significant byte first; e.g. 100000 = 0x000186A0
	        // becomes 00 01 86 A0.
	        data[idx++]=(byte) ((app.FloorLimit>>24) & 0xFF );
	        data[idx++]=(byte) ((app.FloorLimit>>16) & 0xFF );
	        data[idx++]=(byte) ((app.FloorLimit>>8) & 0xFF );
	        data[idx++]=(byte) ((app.FloorLimit>>0) & 0xFF );
		   
	        data[idx++]=(byte) ((app.Threshold>>24) & 0xFF );
	        data[idx++]=(byte) ((app.Threshold>>16) & 0xFF );
	        data[idx++]=(byte) ((app.Threshold>>8) & 0xFF );
	        data[idx++]=(byte) ((app.Threshold>>0) & 0xFF );
	        
	        System.arraycopy(app.TACDenial, 0, data, idx, app.TACDenial.length);  idx+=app.TACDenial.length; // 免脱的 TAC
	        System.arraycopy(app.TACOnline, 0, data, idx, app.TACOnline.length);  idx+=app.TACOnline.length; // 联机的 TAC
	        System.arraycopy(app.TACDefault, 0, data, idx, app.TACDefault.length);  idx+=app.TACDefault.length; // 缺省的 TAC    
	        System.arraycopy(app.AcquierId, 0, data, idx, app.AcquierId.length);  idx+=app.AcquierId.length; // 收单行标识
	        System.arraycopy(app.dDOL, 0, data, idx, app.dDOL.length);  idx+=app.dDOL.length; // DDOL
	        System.arraycopy(app.tDOL, 0, data, idx, app.tDOL.length);  idx+=app.tDOL.length; // TDOL
	   
	        System.arraycopy(app.Version, 0, data, idx, app.Version.length);  idx+=app.Version.length; 
	        System.arraycopy(app.RiskManData, 0, data, idx, app.RiskManData.length);  idx+=app.RiskManData.length; 


	        data[idx++]=app.OnlinePinSpt;
	        data[idx++]=app.ucECTSIFlg;
	        data[idx++]=app.ucECTSIVal;
	        data[idx++]=app.ucECTTLFlg;
		   
	        data[idx++]=(byte) ((app.ulECTTLVal>>24) & 0xFF );
	        data[idx++]=(byte) ((app.ulECTTLVal>>16) & 0xFF );
	        data[idx++]=(byte) ((app.ulECTTLVal>>8) & 0xFF );
	        data[idx++]=(byte) ((app.ulECTTLVal>>0) & 0xFF );

		   
	        // Presence flag first, then its amount, the order bytearraytoappcla reads back.
	        data[idx++]=app.IfContactlessTransMoneyLimitExist;
	        data[idx++]=(byte) ((app.ContactlessTransMoneyLimit>>24) & 0xFF );
	        data[idx++]=(byte) ((app.ContactlessTransMoneyLimit>>16) & 0xFF );
	        data[idx++]=(byte) ((app.ContactlessTransMoneyLimit>>8) & 0xFF );
	        data[idx++]=(byte) ((app.ContactlessTransMoneyLimit>>0) & 0xFF );

		   
	        data[idx++]=app.IfTermDoCvmMoneyLimitExist;
	        data[idx++]=(byte) ((app.TermDoCvmMoneyLimit>>24) & 0xFF );
	        data[idx++]=(byte) ((app.TermDoCvmMoneyLimit>>16) & 0xFF );
	        data[idx++]=(byte) ((app.TermDoCvmMoneyLimit>>8) & 0xFF );
	        data[idx++]=(byte) ((app.TermDoCvmMoneyLimit>>0) & 0xFF );

	        data[idx++]=app.IfContactlessOfflineTransMoneyLimitExist;
	        data[idx++]=(byte) ((app.ContactlessOfflineTransMoneyLimit>>24) & 0xFF );
	        data[idx++]=(byte) ((app.ContactlessOfflineTransMoneyLimit>>16) & 0xFF );
	        data[idx++]=(byte) ((app.ContactlessOfflineTransMoneyLimit>>8) & 0xFF );
	        data[idx++]=(byte) ((app.ContactlessOfflineTransMoneyLimit>>0) & 0xFF );

	        data[idx++]=(byte) ((app.TermLeastTransLimit>>24) & 0xFF );
	        data[idx++]=(byte) ((app.TermLeastTransLimit>>16) & 0xFF );
	        data[idx++]=(byte) ((app.TermLeastTransLimit>>8) & 0xFF );
	        data[idx++]=(byte) ((app.TermLeastTransLimit>>0) & 0xFF );

			
			return data;
	 }


	 /**
	  * Loads the terminal list from BwemvAppList.dat, or creates the file when it is empty; it
	  * must run before any other method that reads k_TermAppList.
	  */
	 static void InitTermSuptAppList()
	 {
	     byte[] data=new byte [LENAPPCLA];
		 FileService fd = new FileService();
		 // An existing array is kept, so a second call overwrites entries in place instead of
		 // reallocating.
		 if(k_TermAppList ==null) {k_TermAppList=new EMV_APPLIST[MAX_APP_NUM];}

		fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat","rw");
			     
		 // A non-empty file is read back as the saved list; size 0 is taken as first run.
		 if(fd.size()>0){ 
		
			 // Integer division drops a trailing partial record: e.g. 32 × 642 = 20544 bytes gives
			 // 32 records, while 20000 bytes gives 31.
			 long cnt=fd.size()/LENAPPCLA;
			 
		 	for(int i=0;i<cnt;i++) {
		 		fd.seek(LENAPPCLA*i);
				 data = fd.read(LENAPPCLA);
				 k_TermAppList[i] = bytearraytoappcla(data);					
		 	}
			fd.close();
		}else{
			// First run: every slot becomes an all-zero record (AidLen 0, so empty) both in memory
			// and on disk, giving a 32 × 642 = 20544-byte file.
			Arrays.fill(data, (byte) 0);	
			int i=0;
			while(i<MAX_APP_NUM){
				k_TermAppList[i] = bytearraytoappcla(data);
				// i++ inside the seek argument uses the old i for the offset, so record i goes to
				// offset 642 × i and k_TermAppList[i] matches it.
				fd.seek(LENAPPCLA * (i++));
				fd.write(data, data.length);
			}
			// The file is closed first; each EMVAddApp call made by LoadAllApp opens it again to
			// write its own slot.
			fd.close();			
			/*应用初始化*/
			LoadAllApp();
		}
	 }

	/**********************
	 * 函数描述：添加终端支持的应用到文件
	 * 输入：App -- 应用信息
	 * 返回值：0x00-添加成功
	 ***********************/
	static int EMVAddApp(EMV_APPLIST App)
	{


		    // Looks first for a slot with the same AID so that adding again overwrites it; memcmp
		    // is passed App.AID.length (17), not AidLen, as its count, so the bytes after the AID
		    // take part in the match.
		    int i=0;
			for(i=0;i<MAX_APP_NUM;i++) {
				if( App.AidLen ==k_TermAppList[i].AidLen &&  MyHelper.memcmp(App.AID, k_TermAppList[i].AID, App.AID.length)== 0 )  {
					break;}
			}
			// No slot has this AID: take the first empty slot (AidLen 0); with all 32 in use,
			// return -20 and change nothing in memory or on disk.
			if( i==MAX_APP_NUM){
				for(i=0; i<MAX_APP_NUM; i++) if( k_TermAppList[i].AidLen == 0 )  break;
				if( i==MAX_APP_NUM){
					// 应用数量已满
					return -20;}
			}
						
			// Values are copied into the existing slot object instead of storing App, so the
			// caller can reuse App afterwards (SaveAppInfo does) without changing the list.
			System.arraycopy(App.AppName,  0,	k_TermAppList[i].AppName, 0, App.AppName.length);	// 应用名称
			System.arraycopy(App.AID,  0, k_TermAppList[i].AID,  0, App.AID.length);				// 自定义应用支持的AID
			k_TermAppList[i].AidLen=App.AidLen;			// AID 长度
			k_TermAppList[i].SelFlag=App.SelFlag;		// 选择方式:完全匹配或者部分匹配	  
			k_TermAppList[i].Priority=App.Priority;		// 持卡人优先级
			k_TermAppList[i].TargetPer=App.TargetPer;	// 目标随机选择百分比(应用级)
			k_TermAppList[i].MaxTargetPer=App.MaxTargetPer;	// 最大目标百分数(应用级) 
			k_TermAppList[i].FloorLimitCheck=App.FloorLimitCheck;	// 最低限额检查标志
			k_TermAppList[i].RandTransSel=App.RandTransSel;	// 随机交易选择标志
			k_TermAppList[i].VelocityCheck=App.VelocityCheck;	// 频率检查标志	   	   			 
			k_TermAppList[i].FloorLimit=App.FloorLimit;	
			k_TermAppList[i].Threshold=App.Threshold;
			
			System.arraycopy(App.TACDenial,  0, k_TermAppList[i].TACDenial,  0, App.TACDenial.length);  // 免脱的 TAC
			System.arraycopy(App.TACOnline, 0, k_TermAppList[i].TACOnline,  0, App.TACOnline.length);   // 联机的 TAC
			System.arraycopy(App.TACDefault,  0, k_TermAppList[i].TACDefault,  0, App.TACDefault.length);   // 缺省的 TAC    
			System.arraycopy(App.AcquierId, 0,  k_TermAppList[i].AcquierId,   0, App.AcquierId.length);   // 收单行标识
			System.arraycopy(App.dDOL,  0,  k_TermAppList[i].dDOL,   0, App.dDOL.length);   // DDOL
			System.arraycopy(App.tDOL,   0,  k_TermAppList[i].tDOL,   0, App.tDOL.length);   // TDOL
			
			System.arraycopy(App.Version,   0,  k_TermAppList[i].Version,   0, App.Version.length);  
			System.arraycopy(App.RiskManData,  0, k_TermAppList[i].RiskManData,0, App.RiskManData.length); 
			
			k_TermAppList[i].OnlinePinSpt=App.OnlinePinSpt;
			k_TermAppList[i].ucECTSIFlg=App.ucECTSIFlg;
			k_TermAppList[i].ucECTSIVal=App.ucECTSIVal;
			k_TermAppList[i].ucECTTLFlg=App.ucECTTLFlg;
			k_TermAppList[i].ulECTTLVal=App.ulECTTLVal;	
		
			k_TermAppList[i].IfContactlessTransMoneyLimitExist=App.IfContactlessTransMoneyLimitExist;	//是否存在该参数, 1 存在, 0 不存在
			k_TermAppList[i].ContactlessTransMoneyLimit=App.ContactlessTransMoneyLimit;					//qPboc联机交易时的CVM限额,即DF19

			k_TermAppList[i].IfTermDoCvmMoneyLimitExist=App.IfTermDoCvmMoneyLimitExist;					//是否存在该参数, 1 存在, 0 不存在
			k_TermAppList[i].TermDoCvmMoneyLimit=App.TermDoCvmMoneyLimit;								//终端要求CONSUMER DEVICE CVM的CVM限额,即DF20

			k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist=App.IfContactlessOfflineTransMoneyLimitExist;	//是否存在该参数, 1 存在, 0 不存在
			k_TermAppList[i].ContactlessOfflineTransMoneyLimit=App.ContactlessOfflineTransMoneyLimit;					//qPboc脱机交易时的CVM限额,即DF21

			k_TermAppList[i].TermLeastTransLimit=App.TermLeastTransLimit;												//终端支持的最低交易限额,即4样结构DF8124
					
			// Only slot i is rewritten, at offset 642 × i, from the serialized slot, so the file
			// stays aligned with k_TermAppList.
			FileService fd = new FileService();
		    fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat","rw");
			
		    fd.seek( LENAPPCLA * i);
			// 应用写到文件
		    byte[]  data = appclatobytearray(k_TermAppList[i]);	
		    fd.write(data,LENAPPCLA);
			fd.close();
			return 0x00;
	}



	/***********************
	* 函数描述：获取终端支持的第几个应用信息
	* 输入：Index -- 应用索引
	* 返回值：应用信息，索引无效或该位置无应用时返回null
	**********************/
	static EMV_APPLIST EMVGetApp(int Index)
	{
		// A match yields a detached copy: the slot is serialized and parsed back into a new
		// object, so the caller's edits never reach k_TermAppList.
		byte[] ptr;
		if( (Index<0)||(Index>=MAX_APP_NUM)) {
			return null;}
		if( k_TermAppList[Index].AidLen== 0) {
			return null;}
		    ptr=appclatobytearray(k_TermAppList[Index]);	
		return bytearraytoappcla(ptr);
	}	
		
	/***********************
	* 函数描述：删除终端支持的应用
	* 输入：AID -- 应用AID
	*	  AidLen -- AID长度  
	* 返回值：0x00-删除成功
	********************/
	int EMVDelApp(byte[] AID, int AidLen)
	{
		// Exact match on both length and the first AidLen bytes; deleting a prefix does not remove
		// longer AIDs that start with it.
		int i=0;
		for(i =0; i<MAX_APP_NUM; i++){
			if(AidLen==k_TermAppList[i].AidLen && MyHelper.memcmp(AID, k_TermAppList[i].AID,AidLen)== 0) {
				break;}
		}
		// Memory and file are left untouched when the AID is absent.
		if(i == MAX_APP_NUM) {return ErrCode.EMV_NOT_FOUND;}

		// Deletion stores an all-zero record, which marks the slot empty (AidLen 0) for later
		// EMVAddApp calls and keeps the file at its fixed slot layout.
		byte[] data = new byte [LENAPPCLA];	
		Arrays.fill(data, (byte) 0);	
		k_TermAppList[i] = bytearraytoappcla(data);		
		FileService fd = new FileService();
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat","rw");
	    fd.seek( LENAPPCLA * i);
		// 应用写到文件
	    fd.write(data,LENAPPCLA);
		fd.close();
		
		return 0x00;
	}
	
//	从智能卡取出应用相关信息存放在应用列表中
	//将当前文件应用信息加入到应用列表中
	static void AddAppToList(byte[] buff, int buflen)
	{
		// Fills candidate entry k_AppNum from a directory or FCI buffer, then advances k_AppNum.
		// The caller must already have created k_AppList[k_AppNum] and k_AppLabelList[k_AppNum]
		// and set the entry's AID and AidLen, since an unnamed entry falls back to its AID in hex.
		int PreferNameLen=0,LabelLen=0;	//应用标签长度/preferlen	
		byte[] tPtr=null;
		byte[] AppLabel=null, PreferName= null ;	//应用标签，优先名称

		
		// With 16 candidates the list is full; later entries are dropped and k_AppNum stays 16.
		if( k_AppNum == MAX_APP_ITEMS)return;
			
		// Both tags are searched from offset 0 of buff, within buflen.
		AppLabel =Tlv_Fci.SearchTLV(0, (short) 0x50,buff, buflen);		
		PreferName = Tlv_Fci.SearchTLV(0,(short) 0x9F12, buff,buflen);	
		if( AppLabel==null) {//没找到标签
			k_AppLabelList[k_AppNum].AppLabelLen=0;
			k_AppLabelList[k_AppNum].AppLabel[0]=0;		//先清列表
		}
		else {
			Log.e(null,"AddAppToList.5");
			LabelLen=AppLabel.length;
			Log.e(null,"AddAppToList.5.1");
			// A label over 16 bytes is kept with length 0, not truncated, so GetAppNameFromList
			// then skips it; if it later becomes the name below, AppName stays empty.
			if(AppLabel.length>16){LabelLen=0;Log.e(null,"AddAppToList.5.2");}
			// Terminator is set before the copy; with a 16-byte label it lands at index 16, the
			// last byte of the 17-byte buffer.
			k_AppLabelList[k_AppNum].AppLabel[LabelLen] = 0; //置终止符
			k_AppLabelList[k_AppNum].AppLabelLen=LabelLen;
			System.arraycopy(AppLabel, 0, k_AppLabelList[k_AppNum].AppLabel, 0, LabelLen);	//复制标签
		}

		if(PreferName==null){	//没找到优先名称
			k_AppLabelList[k_AppNum].PreferAppName[0]=0;
			k_AppLabelList[k_AppNum].PreferAppNameLen=0;
		}
		else {				//找到优先名称
			PreferNameLen=PreferName.length;
			// Same 16-byte cap as the label: a longer preferred name is kept with length 0.
			if(PreferNameLen>16) PreferNameLen=0;
			k_AppLabelList[k_AppNum].PreferAppName[PreferNameLen]=0;
			System.arraycopy(PreferName, 0, k_AppLabelList[k_AppNum].PreferAppName, 0, PreferNameLen);
			k_AppLabelList[k_AppNum].PreferAppNameLen=PreferNameLen;
		}
		// AppName is filled only when its first byte is 0, so a name already set on the entry is
		// kept.
		if (k_AppList[k_AppNum].AppName[0]==0) {//应用名称为空
	
				// The preferred name replaces the label only when the card has one and
				// SearchCodeIndex set PreferNameFlag for this card.
				if(PreferName!=null&&PreferNameFlag!=0){	//可使用优先名称
					Log.e(null,"AddAppToList.8");
					AppLabel=PreferName;		//优先名称作为应用标签
					LabelLen=PreferNameLen;
				}

			if (AppLabel!=null) {		
				Log.e(null,"AddAppToList.10");
				k_AppList[k_AppNum].AppName[LabelLen]=0;
				// Zero bytes inside the chosen text become spaces, since a 0 byte marks the end of
				// AppName; this runs after the copy into k_AppLabelList, so only AppName gets the
				// spaces.
				for(int i=0;i<LabelLen;i++){
					if(AppLabel[i]==0) AppLabel[i]=0x20;
				}			
				System.arraycopy(AppLabel, 0,  k_AppList[k_AppNum].AppName, 0, LabelLen);	//复制标签
			}
			else {	//应用标签为空
				Log.e(null,"AddAppToList.9");
				// No label or usable preferred name: the AID is shown in hex, two characters per
				// byte. A 7-byte AID gives 14 characters and a terminator at index 14; a 16-byte
				// AID uses all 33 bytes of AppName.
				String str=BCDHelper.bcdToString(k_AppList[k_AppNum].AID, 0, 2 * k_AppList[k_AppNum].AidLen);
				System.arraycopy(str.getBytes(), 0, k_AppList[k_AppNum].AppName, 0, str.length());
				k_AppList[k_AppNum].AppName[2 * k_AppList[k_AppNum].AidLen] =0 ;
			}
		}	
		// 应用优先级
		tPtr = Tlv_Fci.SearchTLV(0,(short) 0x87, buff, buflen);
		// Priority is the first value byte of tag 87, or 0 when the tag is absent or empty.
		if( tPtr==null||tPtr.length==0)k_AppList[k_AppNum].Priority=0;
		else k_AppList[k_AppNum].Priority=tPtr[0];
		
	// k_AppNum moves only here, after both the label entry and the candidate entry are complete.
	k_AppNum++;
	}


//	返回List中应用名称
	static String GetAppNameFromList(int idx) throws UnsupportedEncodingException
	{
		
		// Name choice order: the label if its first byte is non-zero, then the preferred name,
		// then the AID in hex; text bytes are decoded as ISO-8859-1, one char per byte.
		if(idx<0  || idx>k_AppNum){
		return null;	}
		
		if(k_AppLabelList[idx].AppLabel[0] != 0)   	
		{
			return new String(k_AppLabelList[idx].AppLabel,0, k_AppLabelList[idx].AppLabelLen,"ISO-8859-1");
		}
		else if(k_AppLabelList[idx].PreferAppName[0] != 0)
		{
			return new String(k_AppLabelList[idx].PreferAppName,0, k_AppLabelList[idx].PreferAppNameLen,"ISO-8859-1");
		}else {
			return BCDHelper.bcdToString(k_AppList[idx].AID, 0, 2 * k_AppList[idx].AidLen);
		}

	}


	//直接生成终端应用
	private static EMV_APPLIST generateApp(String AppName,       //应用名称，
		                                    String AID,        //自定义应用支持的AID ，
			                                int AidLen,        //AID 长度 ，
			                                int SelFlag,        //选择方式:完全匹配或者部分匹配 ,
			                                int Priority,        //持卡人优先级 ,
			                                int TargetPer,        //目标随机选择百分比(应用级)   ,
			                                int MaxTargetPer,        //最大目标百分数(应用级) ,
		    	                            int FloorLimitCheck,        //最低限额检查标志 ,
			                                int RandTransSel,        //随机交易选择标志 ,
			                                int VelocityCheck,        //频率检查标志 	   	   ,
		
			                                long FloorLimit,        //终端最低限额 ,
			                                long Threshold,        //终端偏置随机选择临界值 ,
			                                String TACDenial,        // 免脱的 TAC,
			                                String TACOnline,        // 联机的 TAC ,
			                                String TACDefault,        // 缺省的 TAC ,   
			                                String AcquierId,        // 收单行标识,
			                                String dDOL,        // DDOL ,
			                                String tDOL,        // TDOL ,
	
			                                String Version,        // 应用版本标识,	//Version[2+1]	
			                                String RiskManData,       // 终端风险管理数据
	
			                                int OnlinePinSpt,        // Online PIN Support Flag
	
			                                int ucECTSIFlg,        	// Terminal qPBOC Support Indicator Flag
			                                int ucECTSIVal,        //  Terminal qPBOC Support Indicator Value
			                                int ucECTTLFlg,        // Contactless Terminal Floor Limit Flag
			                                						// 终端非接触交易限额(临界值)
			                                long ulECTTLVal, 			// Contactless Transaction Limit Value	


			                                int IfContactlessTransMoneyLimitExist		,	//是否存在该参数, 1 存在, 0 不存在
			                                long ContactlessTransMoneyLimit	 ,			//qPBOC联机交易时的CVM限额,即DF19 (P_DF19)
	
			                                int IfTermDoCvmMoneyLimitExist		,		//是否存在该参数, 1 存在, 0 不存在
			                                long TermDoCvmMoneyLimit	,					//终端要求CONSUMER DEVICE CVM的CVM限额,即DF20(P_DF20)
	
			                                int IfContactlessOfflineTransMoneyLimitExist,   //是否存在该参数, 1 存在, 0 不存在
			                                long ContactlessOfflineTransMoneyLimit	,		//qPBOC脱机交易时的CVM限额,,即DF21(P_DF21)
			                                long TermLeastTransLimit			)				//终端支持的最低交易限额,即4样结构DF8124(P_DF8124)
	{
		 
		//BCD
		 byte dataarray[]  =new byte[LENAPPCLA];
		 // Lays each argument into a zeroed 642-byte buffer at the offsets bytearraytoappcla
		 // reads, then parses it. Hex strings go through StrToBCD and length/2 bytes are copied,
		 // so "039F3704" fills the first 4 bytes of the dDOL slot and the rest stays 0; an empty
		 // string leaves the whole slot zero. AidLen is taken as given, not from the AID string,
		 // so the two must agree ("A0000000031010" needs 7).
		 int idx=0;
		 Arrays.fill(dataarray,(byte)0);
		 EMV_APPLIST app=new EMV_APPLIST();
		 
		 if(AppName.length()!=0)
		 {
			 byte[] temp=BCDHelper.StrToBCD(AppName);
			 System.arraycopy(temp, 0, dataarray, idx, AppName.length()/2);
		 }
		 // idx always advances by the full slot size, whatever the string length, so every field
		 // keeps its fixed offset; each string may hold at most twice its slot size in characters,
		 // e.g. 34 for the AID.
		 idx+=app.AppName.length;
		 
		 
		 if(AID.length()!=0)
		 {
			 byte[] temp=BCDHelper.StrToBCD(AID);
			 System.arraycopy(temp, 0, dataarray, idx, AID.length()/2);
		 }
		 idx+=app.AID.length;
		 
		 
		 // Integer arguments are narrowed to one byte here, so only values that fit in a byte keep
		 // their value.
		 dataarray[idx++]=(byte) AidLen; 
		 
		 dataarray[idx++]=(byte) SelFlag;
		 
		 dataarray[idx++]=(byte)  Priority; 
		 
		 dataarray[idx++]=(byte) TargetPer;
		 
		 dataarray[idx++]=(byte)  MaxTargetPer;
		 
		 dataarray[idx++]=(byte) FloorLimitCheck;
		 
		 dataarray[idx++]=(byte) RandTransSel;
		 
		 dataarray[idx++]=(byte) VelocityCheck;
		 
		 // Amounts are written big-endian in 4 bytes; e.g. FloorLimit 10000 becomes 00 00 27 10.
		 dataarray[idx++]=(byte) ((FloorLimit>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((FloorLimit>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((FloorLimit>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((FloorLimit>>0) & 0xFF ); 
		 
		 dataarray[idx++]=(byte) ((Threshold>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((Threshold>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((Threshold>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((Threshold>>0) & 0xFF ); 
	 
		 if(TACDenial.length()!=0)
		 {			
		  byte[] temp=BCDHelper.StrToBCD(TACDenial);    
		  System.arraycopy(temp, 0, dataarray, idx, TACDenial.length()/2);
		 }
		 idx+=app.TACDenial.length;
	 
		 if(TACOnline.length()!=0)
		 { 
			  byte[] temp=BCDHelper.StrToBCD(TACOnline);    
			  System.arraycopy(temp, 0, dataarray, idx, TACOnline.length()/2);
		 }
		 idx+=app.TACOnline.length;
	 
		 if(TACDefault.length()!=0)
		 {   
			byte[] temp=BCDHelper.StrToBCD(TACDefault);    
			System.arraycopy(temp, 0, dataarray, idx, TACDefault.length()/2);
		 }
		 idx+=app.TACDefault.length;
	  
		String tmp=AcquierId;
		 if(tmp.length()!=0)
		 { 
			byte[] temp=BCDHelper.StrToBCD(tmp);    
			System.arraycopy(temp, 0, dataarray, idx, (tmp.length()/2));
		 }
		 idx+=app.AcquierId.length;
	  
		 tmp=dDOL;	   
		 if(tmp.length()!=0)  
		 {
			byte[] temp=BCDHelper.StrToBCD(tmp);    
			System.arraycopy(temp, 0, dataarray, idx, (tmp.length()/2));
		 }
		 idx+=app.dDOL.length;
	  
		 tmp=tDOL;
		 if(tmp.length()!=0)
		 { 
			 byte[] temp=BCDHelper.StrToBCD(tmp);    
			 System.arraycopy(temp, 0, dataarray, idx, (tmp.length()/2));
		 }
		 idx+=app.tDOL.length;
	   
		 tmp=Version;
		 if(tmp.length()!=0)
		 { 
			byte[] temp=BCDHelper.StrToBCD(tmp);    
			System.arraycopy(temp, 0, dataarray, idx, (tmp.length()/2));		
		 }
		idx+=app.Version.length;
		
		tmp=RiskManData;	
		if(tmp.length()!=0)
		 	{
			 byte[] temp=BCDHelper.StrToBCD(tmp);    
			 System.arraycopy(temp, 0, dataarray, idx, (tmp.length()/2));	
		 	}		
		idx+=app.RiskManData.length;
	   
		 dataarray[idx++]=(byte) OnlinePinSpt;
		 dataarray[idx++]=(byte) ucECTSIFlg;
		 dataarray[idx++]=(byte) ucECTSIVal;
		 dataarray[idx++]=(byte) ucECTTLFlg;
	
		 dataarray[idx++]=(byte) ((ulECTTLVal>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ulECTTLVal>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ulECTTLVal>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ulECTTLVal>>0) & 0xFF ); 
	   
		 dataarray[idx++]=(byte) IfContactlessTransMoneyLimitExist;
		 dataarray[idx++]=(byte) ((ContactlessTransMoneyLimit>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ContactlessTransMoneyLimit>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ContactlessTransMoneyLimit>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ContactlessTransMoneyLimit>>0) & 0xFF ); 
		   
		 dataarray[idx++]=(byte) IfTermDoCvmMoneyLimitExist;
		 dataarray[idx++]=(byte) ((TermDoCvmMoneyLimit>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((TermDoCvmMoneyLimit>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((TermDoCvmMoneyLimit>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((TermDoCvmMoneyLimit>>0) & 0xFF ); 
		   
		 dataarray[idx++]=(byte) IfContactlessOfflineTransMoneyLimitExist;
		 dataarray[idx++]=(byte) ((ContactlessOfflineTransMoneyLimit>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ContactlessOfflineTransMoneyLimit>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ContactlessOfflineTransMoneyLimit>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((ContactlessOfflineTransMoneyLimit>>0) & 0xFF ); 
		   
		 dataarray[idx++]=(byte) ((TermLeastTransLimit>>24) & 0xFF ); 
		 dataarray[idx++]=(byte) ((TermLeastTransLimit>>16) & 0xFF ); 
		 dataarray[idx++]=(byte) ((TermLeastTransLimit>>8) & 0xFF ); 
		 dataarray[idx++]=(byte) ((TermLeastTransLimit>>0) & 0xFF ); 
		   
		   
		 // Parsing the filled buffer yields a new EMV_APPLIST with every array at its declared
		 // size.
		 return bytearraytoappcla(dataarray); 
	}

	//加载所有应用
	static void LoadAllApp()	//加载所有应用
	{
		// Builds the default terminal applications and adds each through EMVAddApp, which also
		// writes it to its own file slot.
		int cnt=0;
		// Room for 64, but 16 entries are created and cnt bounds the add loop.
		EMV_APPLIST[] TermAppList = new EMV_APPLIST[64];

		//应用名称，							自定义应用支持的AID	',					//选择方式:完全匹配或者部分匹配 ,	持卡人优先级 ,					目标随机选择百分比(应用级)   ,		最大目标百分数(应用级) ,    最低限额检查标志 , //随机交易选择标志 ,    频率检查标志 	   	   ,									终端最低限额 ,		终端偏置随机选择临界值 ,
		//// 免脱的 TAC,	// 联机的 TAC ,			缺省的 TAC ,  						Acquierid,					DDOL ,				TDOL ,									应用版本标识,	//Version[2+1]					1 支持, 0 不支持
		////Online PIN Support Flag,					//Terminal qPboc Support Indicator Flag(P5F57)	//Terminal qPboc Support Indicator Value	,	// PayPass Support
		//// Contactless Terminal Floor Limit Flag	，// 终端非接触交易限额(临界值)	，//Contactless Transaction Limit Value (P9F7B),			//是否存在该参数, 1 存在, 0 不存在   qPboc联机交易时的CVM限额,即DF19 (P_DF19)
		//是否存在该参数, 1 存在, 0 不存在  终端要求CONSUMER DEVICE CVM的CVM限额,即DF20(P_DF20)	，//是否存在该参数, 1 存在, 0 不存在   qPboc脱机交易时的CVM限额,,即DF21(P_DF21)	，//终端支持的最低交易限额,即4样结构DF8124(P_DF8124)
		TermAppList[cnt++]=generateApp("","A0000000031010",7,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		// Arguments follow generateApp's order: 10000 is FloorLimit and 500 Threshold; in the
		// tail, 1,1,1,1,1000 are OnlinePinSpt, the three contactless flags and ulECTTLVal, then
		// the presence/amount pairs 1,100000 / 1,5000 / 1,5000, and TermLeastTransLimit 10000.
		TermAppList[cnt++]=generateApp("","A000000003101003",8,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A000000003101004",8,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A000000003101005",8,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A000000003101006",8,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		// This is the only default entry with SelFlag 1 (FULL_MATCH); every other entry passes 0
		// (PART_MATCH).
		TermAppList[cnt++]=generateApp("","A000000003101007",8,1,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A0000000999090",7,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0009"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A00000999901",6,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","9999"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A0000000041010",7,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0002"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		TermAppList[cnt++]=generateApp("","A0000000651010",7,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0200"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,		10000);
		
		//应用名称，							自定义应用支持的AID	',					//选择方式:完全匹配或者部分匹配 ,	持卡人优先级 ,					目标随机选择百分比(应用级)   ,		最大目标百分数(应用级) ,		  //最低限额检查标志 , //随机交易选择标志 ,    频率检查标志 	   	   ,									终端最低限额 ,		终端偏置随机选择临界值 ,	
		//// 免脱的 TAC,	// 联机的 TAC ,			缺省的 TAC ,  						Acquierid,					DDOL ,				TDOL ,									应用版本标识,	//Version[2+1]					1 支持, 0 不支持	
		////Online PIN Support Flag,					//Terminal qPboc Support Indicator Flag(P5F57)	//Terminal qPboc Support Indicator Value	,	// PayPass Support
		//// Contactless Terminal Floor Limit Flag	，// 终端非接触交易限额(临界值)	，//Contactless Transaction Limit Value (P9F7B),			//是否存在该参数, 1 存在, 0 不存在   qPboc联机交易时的CVM限额,即DF19 (P_DF19)
		//是否存在该参数, 1 存在, 0 不存在  终端要求CONSUMER DEVICE CVM的CVM限额,即DF20(P_DF20)	，//是否存在该参数, 1 存在, 0 不存在   qPboc脱机交易时的CVM限额,,即DF21(P_DF21)	，//终端支持的最低交易限额,即4样结构DF8124(P_DF8124)
		TermAppList[cnt++]=generateApp("","A0000003330101",7,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0030"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000		,10000);
		TermAppList[cnt++]=generateApp("","A000000025010501",8,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0001"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000		,10000);
		TermAppList[cnt++]=generateApp("","A122334455"		  ,5,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","1234"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000		,10000);
		// AidLen 16 matches the 32 hex characters of this AID string, the longest AID in the
		// defaults.
		TermAppList[cnt++]=generateApp("","A0000000031010010203040506070809"		  ,16,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0096"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000		,10000);
		TermAppList[cnt++]=generateApp("","A0000001523010"		  ,7,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0001"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,10000);
		TermAppList[cnt++]=generateApp("","A000000333010102"		  ,8,0,0,0,0,1,1,1,				10000,500,"0000000000","0000000000","0000000000"						,"000000123456",				"039F3704",	"0F9F02065F2A029A039C0195059F3704","0030"						,"",				1,1,1,1,1000,1,100000,1,5000,1,5000,10000);
		// Entries are added in array order; all 16 AIDs differ and the file is fresh when this
		// runs, so EMVAddApp places entry k in the first empty slot, slot k.
		int i=0;
		for(i=0;i<cnt;i++){
			EMVAddApp(TermAppList[i]);
		}
	}


	//判断卡片返回的FCI的相关数据域是否符合要求
	 static int CheckForSelAID(byte[] FCI,				//In: FCI
						   int FCIlen)
	{
		// Checks an FCI's layout and returns 0 or EMV_DATA_ERR. Offset tracks a position in FCI on
		// the assumption that every length is one byte: a one-byte tag costs 2 header bytes, a
		// two-byte tag 3. E.g. for 6F 1A 84 07 <7 bytes> A5 0F ..., Offset becomes 2 + (7+2) + 2 =
		// 13, the first byte inside A5.
		int Offset=0;
		byte[] tPtr=null;

		tPtr=Tlv_Fci.SearchTLV(0, (short) 0x6f,FCI, FCIlen);
		if(tPtr==null) return ErrCode.EMV_DATA_ERR;
		if(tPtr.length>252)return ErrCode.EMV_DATA_ERR;
		Offset=2;
		
		tPtr=Tlv_Fci.SearchTLV(0, (short) 0x84,FCI, FCIlen);
		if(tPtr==null) return ErrCode.EMV_DATA_ERR;
		// The 84 name must be 5 to 16 bytes long.
		if(tPtr.length <5||tPtr.length >16) return ErrCode.EMV_DATA_ERR;
		Offset+=tPtr.length+2;

		tPtr=Tlv_Fci.SearchTLV(0, (short) 0xa5,FCI, FCIlen);
		if(tPtr==null) return ErrCode.EMV_DATA_ERR;
		Offset+=2;
		// These flags let tags 87 and 9F38 appear at most once in the walk; a second sighting
		// returns EMV_DATA_ERR.
		int bPrioritySeen=0,bPdolSeen=0;
		// Each branch matches the tag at Offset, but takes its length from SearchTLV over the
		// whole FCI from offset 0, so the walk assumes the first occurrence of a tag is the one at
		// Offset. Any tag not listed ends the walk and the FCI passes.
		while(Offset<FCIlen){
			if(FCI[Offset]==0x50){
				tPtr=Tlv_Fci.SearchTLV(0, (short) 0x50,FCI, FCIlen);
				if(tPtr!=null)Offset+= tPtr.length+2;
				else break;
				continue;
			}
			if(FCI[Offset]==0x87){
				if(bPrioritySeen==0){
					tPtr=Tlv_Fci.SearchTLV(0, (short) 0x87,FCI, FCIlen);
					// A priority element must hold exactly one byte.
					if(tPtr==null||tPtr.length != 1) return ErrCode.EMV_DATA_ERR;
					Offset+= tPtr.length+2;
					bPrioritySeen=1;				
				}
				else {
					return ErrCode.EMV_DATA_ERR;
				}			
				continue;
			}
			// Offset+1<FCIlen guards the read of the second tag byte. If SearchTLV finds no 9F38
			// value, Offset does not move, so the next pass sees 9F38 again with bPdolSeen set and
			// returns EMV_DATA_ERR.
			if(Offset+1<FCIlen&&FCI[Offset]==(byte)0x9f&&FCI[Offset+1]==(byte)0x38){
				if(bPdolSeen==0){
					tPtr=Tlv_Fci.SearchTLV(0, (short) 0x9f38,FCI, FCIlen);
					if(tPtr!=null)Offset+= tPtr.length+3;
					bPdolSeen=1;
				}
				else {
					return ErrCode.EMV_DATA_ERR;
				}
				continue;
			}
			if(Offset+1<FCIlen&&FCI[Offset]==(byte)0x5f&&FCI[Offset+1]==(byte)0x2d){
				tPtr=Tlv_Fci.SearchTLV(0, (short) 0x5f2d,FCI, FCIlen);
				if(tPtr!=null)Offset+= tPtr.length+3;
				else break;
				continue;
			}
			if(Offset+1<FCIlen&&FCI[Offset]==(byte)0x9f&&FCI[Offset+1]==(byte)0x11){
				tPtr=Tlv_Fci.SearchTLV(0, (short) 0x9f11,FCI, FCIlen);
				if(tPtr!=null)Offset+= tPtr.length+3;
				else break;
				continue;
			}
			if(Offset+1<FCIlen&&FCI[Offset]==(byte)0x9f&&FCI[Offset+1]==(byte)0x12){
				tPtr=Tlv_Fci.SearchTLV(0, (short) 0x9f12,FCI, FCIlen);
				if(tPtr!=null)Offset+= tPtr.length+3;
				else break;
				continue;
			}
			// For BF0C only its 3-byte header is skipped, so Offset moves inside the template to
			// the 9F4D element expected there; the rest of the FCI after that 9F4D is then
			// searched, and another 9F4D fails the check.
			if(Offset+1<FCIlen&&FCI[Offset]==(byte)0xbf&&FCI[Offset+1]==(byte)0x0c){
				tPtr=Tlv_Fci.SearchTLV(0, (short) 0xbf0c,FCI, FCIlen);
				if(tPtr!=null) Offset+=3;
				else break;
				tPtr=Tlv_Fci.SearchTLV(0, (short) 0x9f4d,FCI, FCIlen);
				if(tPtr!=null)	{
					Offset+= tPtr.length+3;
					// Stops when the computed end lies past FCIlen, which would otherwise give a
					// negative array size for the tail copy.
					if(Offset>FCIlen) break;
					// 9F4D 不允许重复出现
					byte[] arraytmp=new byte[ FCIlen-Offset];
					Arrays.fill(arraytmp, (byte) 0);
					System.arraycopy(FCI, Offset,arraytmp, 0, (FCIlen-Offset));
					tPtr=Tlv_Fci.SearchTLV(0, (short) 0x9f4d,arraytmp, FCIlen-Offset);
					if(tPtr!=null)	{
						return ErrCode.EMV_DATA_ERR;
					}
				}
				// Nothing after BF0C is walked; the FCI passes unless a second 9F4D was found.
				break;
			}	
			break;
		}
		return 0;
	}
		
	//根据卡片返回的AID查找卡片应用AID
	static void SaveTAID(	byte[] IcAid,						//In:从卡片取出的AID
					int AidLen)							//In:AID长度
	{
		// Finds the first terminal slot, in slot order, whose AID is a prefix of the card's AID,
		// and copies that terminal AID into the TAID element. Empty slots and entries longer than
		// the card AID are skipped, and SelFlag is not consulted. E.g. card AID A0000000031010
		// matches a 7-byte entry with those bytes, while the 8-byte A000000003101003 is skipped;
		// with no match TAID is left unchanged.
		int j=0;
		for( j=0;j<MAX_APP_NUM;j++){
			if(k_TermAppList[j].AidLen==0||AidLen<k_TermAppList[j].AidLen||IcAid.length<k_TermAppList[j].AidLen)continue;		
			int i;
			for(i=0;i<k_TermAppList[j].AidLen;i++){
				if(IcAid[i]!= k_TermAppList[j].AID[i])break;
			}	
			if(i ==k_TermAppList[j].AidLen)break;	
		}	
		if(j == MAX_APP_NUM) return;		
		Elements.k_EmvData[ Elements.TAID].DataLen= k_TermAppList[j].AidLen;
		MyHelper.memcpy(Elements.k_EmvData[ Elements.TAID].Data,k_TermAppList[j].AID,k_TermAppList[j].AidLen);	
	}
	
	
	// 根据发卡行代码表索引(9F11)决定是否使用应用优先名称
	static void SearchCodeIndex(byte[] buff, int len)
	{			
		// Reset first so a flag from an earlier card does not carry over when 9F11 is absent or
		// above 10.
		PreferNameFlag=0;
		byte[] tPtr =Tlv_Fci.SearchTLV(0, (short) 0x9f11,buff, len);
		// Values 1–8 test bit (value−1) of ExCapability[4] and values 9–10 test bit (value−9) of
		// ExCapability[3]: value 1 tests mask 0x01 of ExCapability[4], value 10 tests mask 0x02 of
		// ExCapability[3]. A value of 0 shifts by -1, which Java treats as 31, so no byte bit
		// matches and the flag stays 0.
		if(tPtr!=null&&tPtr.length>0 ){
			if(tPtr[0]>10 )return;	
			if(tPtr[0]<9){
				if(((1<<(tPtr[0]-1)) & (TermPara.k_TermParam.ExCapability[4]&0xFF))!=0)PreferNameFlag=1;	
			}
			else{
				if(((1<<(tPtr[0]-9)) & TermPara.k_TermParam.ExCapability[3]& 0x03)!=0)PreferNameFlag=1;		
			}		
		}
	}

	static void SaveAppInfo(EMV_APPLIST App)
	{
		// Applies one parameter set to a fixed list of AIDs: for each, App's AID, AidLen and first
		// two Version bytes are overwritten, and UpdateApp stores a copy only if the terminal
		// already holds that AID. App is changed by the call and ends holding the last AID,
		// A000000333010102, with version 0030.
		byte[] ptr;

		ptr=BCDHelper.StrToBCD("A0000003330101");
		// AID is cleared before each copy so bytes left over from a longer previous AID do not
		// reach the full-buffer compare in EMVAddApp.
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,7);
		App.AidLen=(byte) ptr.length;
        ptr=BCDHelper.StrToBCD("0030");
        // Only 2 of the 3 Version bytes are set; the third keeps whatever App already held.
        MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);	
	    
		//增加VSDC app
		ptr=BCDHelper.StrToBCD("A0000000031010");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
        ptr=BCDHelper.StrToBCD("0096");
        MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);	

	  //增加PBOC app
	  ptr=BCDHelper.StrToBCD("A0000000999090");
	  // No clear here: the previous AID also has 7 bytes, so this copy replaces every byte in use
	  // and the padding is still zero.
	  MyHelper.memcpy(App.AID,  ptr,ptr.length);
	  App.AidLen=(byte )ptr.length;
	  ptr=BCDHelper.StrToBCD("0009");
	  MyHelper.memcpy( App.Version,  ptr,2);
	  UpdateApp( App);	
	  
	  // 增加PBOC app	
	  ptr=BCDHelper.StrToBCD("A00000999901");
	  Arrays.fill(App.AID, (byte) 0);
	  MyHelper.memcpy( App.AID,  ptr,ptr.length);
	  App.AidLen=(byte )ptr.length;
	  ptr=BCDHelper.StrToBCD("0099");
	  MyHelper.memcpy( App.Version,  ptr,2);
	  UpdateApp( App);	
	//VISA PBOC app
	  ptr=BCDHelper.StrToBCD("A00000999901");
	  Arrays.fill(App.AID, (byte) 0);
	  MyHelper.memcpy( App.AID,  ptr,ptr.length);
	  App.AidLen=(byte )ptr.length;
	  ptr=BCDHelper.StrToBCD("0200");
	  MyHelper.memcpy( App.Version,  ptr,2);
	  UpdateApp( App);
	  
		ptr=BCDHelper.StrToBCD("A0000000651010");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);		
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0200");
	    MyHelper.memcpy(App.Version, ptr,2);
	    UpdateApp(App);	
	   
		// MasterCard
		ptr=BCDHelper.StrToBCD("A0000000041010");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0002");
	    MyHelper.memcpy(App.Version, ptr,2);
	    UpdateApp(App);	
	    
	    	//VISA ELECTRON 
		ptr=BCDHelper.StrToBCD("A000000003101003");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0096");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);	
		//VISA ELECTRON 
		ptr=BCDHelper.StrToBCD("A000000003101004");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0096");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);	
		//V PAY
		ptr=BCDHelper.StrToBCD("A000000003101005");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0096");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);			
		//VISA UATP	
		ptr=BCDHelper.StrToBCD("A000000003101006");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0096");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);
		// VISA PLUS	
		ptr=BCDHelper.StrToBCD("A000000003101007");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0096");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);		
	    
		//Test V PAY
		ptr=BCDHelper.StrToBCD("A0000000031010010203040506070809");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0096");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);		
	    
		// Any Card Number
		ptr=BCDHelper.StrToBCD("A122334455");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("1234");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);	

		ptr=BCDHelper.StrToBCD("A000000025010501");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0001");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);
		   
		// Express Credit Card
		ptr=BCDHelper.StrToBCD("A0000001523010");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0001");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);	
		   
		// Export CUP Card Contactless
		ptr=BCDHelper.StrToBCD("A000000333010102");
		Arrays.fill(App.AID, (byte) 0);
		MyHelper.memcpy(App.AID, ptr ,ptr.length);
		App.AidLen=(byte) ptr.length;
	    ptr=BCDHelper.StrToBCD("0030");
	    MyHelper.memcpy(App.Version, ptr,2);
	   UpdateApp(App);		    	   
		
	}

	// 仅更新终端已存在的同AID应用
	static void UpdateApp(EMV_APPLIST App)
	{
		// Finds a slot with the same AidLen and first AidLen bytes; UpdateApp itself never picks
		// an empty slot. EMVAddApp then repeats the search over the full AID buffer, so App.AID
		// must be zero past AidLen (as SaveAppInfo arranges) for the write to land on the matched
		// slot.
		int j=0;
		for(j=0;j<MAX_APP_NUM;j++){
			if( App.AidLen ==k_TermAppList[j].AidLen)	{
				int i=0;
				for(i=0;i<App.AidLen;i++){
					if( App.AID[i]!= k_TermAppList[j].AID[i])break;	
					
				}	
				if(i == App.AidLen)break;			
			}
		}
		// j below MAX_APP_NUM means a match was found; otherwise App is dropped and neither memory
		// nor file changes.
		if(j < MAX_APP_NUM)	{
			EMVAddApp(App);
		}
	}


	
	
}
