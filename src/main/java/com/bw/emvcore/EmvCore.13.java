package com.bw.emvcore;
import android.os.Environment;
import android.util.Log;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.bw.emvcore.AppList.EMV_APPLIST;
import com.bw.emvcore.Ec.EMV_TMECPARAM;
import com.bw.emvcore.TermPara.EMV_PARAM;
import com.bw.emvcore.TermPara.TERM_INFO;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;
import java.util.Arrays;

public class EmvCore 
{	
	static int transMode=1;
	
	/****************************************************************************
	* 函数: EmvSetAppSelFlag
	* 功能: 设置应用选择的按键顺序
	* 参数: flag:按键顺序标识
	* 备注:
	****************************************************************************/
	public int EmvSetAppSelFlag(int flag)
	{
		// The flag is stored and saved first, and then passed to SetAppSelFlag, so the saved and
		// applied values stay the same.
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
		return (int)TermPara.TermInfo.bAppSelFlag;
	}
	
	/****************************************************************************
	* 函数: EmvSetTermTransType
	* 功能: 设置应用选择的交易类型,终端配置参数里的支持的交易类型也应进行设置
	* 参数: type:交易类型在数组中的索引(0-8)
	* 备注:
	****************************************************************************/
	public int EmvSetTermTransType(int type)
	{		
		// The index 0-8 picks one bit of ExCapability, from bit 0x80 of byte 0 down to bit 0x01,
		// then bit 0x80 of byte 1. If the terminal lacks that bit, -1 is returned and nothing is
		// stored. An index outside 0-8 leaves bTransType as it was, but the parameters are still
		// applied and saved and 0 is returned.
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
		// bTransType is a signed byte, so 0x80 and 0x90 read as negative without the mask and
		// would miss their cases.
		int type = TermPara.TermInfo.bTransType & 0xFF;
		Log.e(null, "TermInfo.bTransType:"+TermPara.TermInfo.bTransType);
		// This is the reverse of the table in EmvSetTermTransType. An unknown code returns 0,
		// which cannot be told apart from a stored 0x01.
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
		// Only the first non-null entry among the 32 slots is changed, so the other applications
		// keep their own DOL.
		for(i= 0;i< 32;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == 32)
			return -1;
		
		if(flag== 0)
		{
			// Only the first byte is cleared. The rest of the old DOL stays in the array.
			app.tDOL[0]=0;
			TermPara.TermInfo.bDefaultTDOL = 0;
		}
		else
		{
			// The first byte is the length of the list that follows: 0x0F means 15 bytes. With
			// that byte the total is 16 bytes, or 32 hex characters.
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
		// The lookup returns null when none of the 32 slots holds an application.
		for(i= 0;i< 32;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == 32)
			return null;
		// The returned length comes from MyHelper.StrLen over tDOL, and the bytes are copied into
		// a new array. The caller cannot change the stored DOL through it.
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
		for(i= 0;i< 32;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == 32)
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
		for(i= 0;i< 32;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == 32)
			return -1;
		
        ptr = BCDHelper.StrToBCD(DDol);		//根据ASCII字符串转换成BCD字节串
        // The array is zeroed before the copy so that a shorter new DOL leaves no bytes of the old
        // one behind.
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
		
		for(i= 0;i< 32;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == 32)
			return -1;
		
        ptr = BCDHelper.StrToBCD(tDol);		//根据ASCII字符串转换成BCD字节串
        // The array is zeroed first, as in EmvSetDefaultDdolValue, so that a shorter value leaves
        // no old tail.
        MyHelper.memset(app.tDOL,(byte)0x00,app.tDOL.length);
        MyHelper.memcpy(app.tDOL,ptr,ptr.length);
        AppList.SaveAppInfo(app);
		TermPara.SaveTermInfo();
		return 0;
	}
	public int EmvGetDefaultTdol()
	{
		return (int)TermPara.TermInfo.bDefaultTDOL;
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
		for(i= 0;i< 32;i++)
		{
			if((app = AppList.EMVGetApp(i)) != null)
				break;
		}
		if(i == 32)
			return -1;
		
		if(flag== 0)
		{
			// Only the first byte is cleared, the same as in EmvSetDefaultTdol.
			app.dDOL[0]=0;
			TermPara.TermInfo.bDefaultDDOL = 0;
		}
		else
		{
			// The length byte 0x03 covers the three bytes that follow.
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
		return (int)TermPara.TermInfo.bDefaultDDOL;
	}
	public int EmvSetForceOnline(int flag)
	{
		// This goes through EmvGetTermInfo and EmvSetTermInfo, while the other setters write
		// TermPara.TermInfo directly.
		TERM_INFO info = EmvGetTermInfo();
		info.bForcedOnline = (byte)flag;
		EmvSetTermInfo(info);
		return 0;
	}
	public int EmvGetForceOnline()
	{
		return (int)TermPara.TermInfo.bForcedOnline;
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
		return (int)TermPara.TermInfo.bBatchCapture;
	}
	/****************************************************************************
	* 函数: EmvSetLanguage
	* 功能: 设置持卡人语言 0为中文 1为英文
	* 参数: 
	* 备注:
	****************************************************************************/
	public int EmvSetLanguage(int language)
	{
		// Any value other than 1 is stored as 50, the same as 0.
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
		// A stored code other than 49 or 50 reads back as 0.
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
		// The value is kept in memory only. Nothing here saves it.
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
		// The address is kept only in Msg and is not saved by this method.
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
		// Only these four fields are copied into the shared Ec.gl_tParam, which is then applied as
		// a whole.
		Ec.gl_tParam.ucECTSIFlg = ecdata.ucECTSIFlg;
		Ec.gl_tParam.ucECTSIVal = ecdata.ucECTSIVal;
		Ec.gl_tParam.ucECTTLFlg = ecdata.ucECTTLFlg;
		Ec.gl_tParam.ulECTTLVal = ecdata.ulECTTLVal;
		Ec.EMVSetTmECParam(Ec.gl_tParam);
	} 
	public EMV_TMECPARAM EmvGetEcPara()
	{
		// This returns the shared object itself, so a caller that changes it changes the live
		// parameters.
		return Ec.gl_tParam;
	} 
	public int EmvVerifyFinger(byte[] Pin,int PinLen,byte[] outdata,byte[] sw)
	{
		int ret=0;
		// When transMode is 1 the contact reader (PosIcc) is used. Any other value uses the
		// contactless reader (PosPicc).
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
		int ret;
		ret = AppList.EMVAddApp(app);
		return ret;
	}
	
	public int EmvDelAllTermSptApp()
	{
		int i,index;
		// Each record is 642 bytes. Slot i is written at offset i*642, so slot 3 starts at 1926
		// and the file is 32*642 = 20544 bytes long.
		byte[] DelDat = new byte[642];
		
		FileService fd = new FileService();
		// The file is deleted and then opened with "rw" so that it is created again empty before
		// the 32 records are written.
		fd.delete(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat");				//used to create the file
		fd.open(Environment.getExternalStorageDirectory().getPath()+"/BwemvAppList.dat","rw");
		Arrays.fill(DelDat, (byte)0);
		
		for(i=0; i<32; i++)
		{
			index=0;
			// Empty slots get a new entry so that every one of the 32 slots is reset in memory as
			// well as on disk.
			if(AppList.k_TermAppList[i]==null)
				AppList.k_TermAppList[i]=new EMV_APPLIST();
				
			// The fields are filled from the zeroed buffer while index moves forward by each
			// field's length. This only resets them, because every byte in the buffer is zero.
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
			
			// The numeric limits are not taken from the buffer. They are set to 0 directly.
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
		// Only the parameters are applied here. Unlike EmvSetTermTransType, nothing is saved.
		TermPara.EMVSetParameter(Param);
		return 0;
	}

	public EMV_PARAM EmvGetTermPara()
	{
		EMV_PARAM Param=new EMV_PARAM();
		// The fixed lengths used here (256, 2, 15, 8, 3, 5) set the sizes of the copied fields.
		// The result is a separate copy of TermPara.k_TermParam.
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
		
		// This returns null rather than an empty array when no applications are ready.
		if(AppList.k_AppNum==0)
			return null;
		temp=new EMV_APPLIST[AppList.k_AppNum];
		for(i=0;i<AppList.k_AppNum;i++)
		{
			// Each entry is a new object and its arrays are copied, so changing the result does
			// not touch AppList.k_AppList.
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
}
