/*
 * Manages the shared device handles and polls card readers. DevInit creates the SysCmd and SpDev
 * singletons on demand; PosLed does nothing until sys is set. DevRelease releases SpDev and clears
 * both handles. DevDetect checks the readers chosen in a bitmask in a fixed order and returns on
 * the first card found or the first exception.
 */
package com.bw.dev;

import android.content.Context;
import android.util.Log;

import com.bw.errcode.ErrCode;
import com.bw.spdev.SpDev;
import com.bw.spdev.SysCmd;

public class PosDev {

	static public SpDev pos=null;
    public static SysCmd sys=null;

	public static void DevInit()
	{
		// Each handle is created only while it is null, so a repeated DevInit does nothing and
		// SpDevCreate runs once per init/release cycle.
		if( sys == null)
			sys = SysCmd.getInstance();
		if(pos == null)
		{
			pos = SpDev.getInstance();
			pos.SpDevCreate();
		}
		return;
  	}
  	
  	public static void DevRelease()
  	{
   		if(pos!= null)
  			pos.SpDevRelease();
   		pos = null;
  		sys = null;
  		return ;
  	}
  	
  	
  	public static int DevIccTrans(final Context con)
  	{
  		return 0;
  	}
  	
  	
	public static final int   DEVICC = 0x01;
  	public static final int   DEVMAG = 0x02;
	public static final int   DEVENCMAG =0x08;
	public static final int   DEVPICC = 0x04;
  	
  	public static int DevDetect(int iDevMode)
  	{
  		int devmode;
  		int iRet = 0;
  		// Only the low four bits select readers; for example, 0x05 polls the IC card reader and
  		// then the contactless reader.
  		devmode = iDevMode & 0x0f;
		
		if ((devmode & DEVICC) == DEVICC) { //IC卡
			iRet = PosIcc.IccDetect();
			Log.e("icc","icc return "+iRet);
			if (iRet == ErrCode.INSERTED_ICCARD) {
				// A found IC card closes the contactless reader before returning.
				PosPicc.PiccClose();
				return ErrCode.INSERTED_ICCARD;
			} else if (iRet == ErrCode.EXCEPTION_ERR) {
				return ErrCode.EXCEPTION_ERR;
			}
		}
		
		if((devmode&DEVMAG) == DEVMAG){//磁条卡
			iRet = PosMag.MagDetect();
			Log.e("MagStrip","MagStrip return "+iRet);
			if(iRet == ErrCode.SWIPED_MAGCARD)
			{
				PosMag.MagClose();
				PosPicc.PiccClose();
				return ErrCode.SWIPED_MAGCARD;
			}else if(iRet == ErrCode.EXCEPTION_ERR){
				PosMag.MagClose();
				PosPicc.PiccClose();
				return ErrCode.EXCEPTION_ERR;
			}
		}
		if((devmode&DEVENCMAG) == DEVENCMAG){//加密磁条卡
			iRet = PosMag.EncryMagDetect();
			Log.e("MagStrip","EncMagStrip return "+iRet);
			if(iRet == ErrCode.SWIPED_MAGCARD)
			{
				PosMag.MagClose();
				PosMag.EncMagClose();
				PosPicc.PiccClose();
				return ErrCode.SWIPED_MAGCARD;
			}else if(iRet == ErrCode.EXCEPTION_ERR){
				PosMag.EncMagClose();
				PosPicc.PiccClose();
				return ErrCode.EXCEPTION_ERR;
			}
		}
		
		// Contactless is checked last. A found card returns without closing any reader, and any
		// result not matched here returns NO_DEV.
		if((devmode&DEVPICC) == DEVPICC){ //非接
				iRet = PosPicc.PiccDetect();
				Log.e("Picc","Picc return "+iRet);
				if(iRet == ErrCode.INSERTED_PICC)
				{
						return iRet;
				}else if(iRet == ErrCode.EXCEPTION_ERR){	
					PosMag.MagClose();
					PosPicc.PiccClose();
					return ErrCode.EXCEPTION_ERR;
				}else if(iRet == ErrCode.MUTIL_INSERTED_PICC){ 	
					PosMag.MagClose();
					PosPicc.PiccClose();
					return ErrCode.MUTIL_INSERTED_PICC;
				}
				return ErrCode.NO_DEV ;//超时;
		}

		// Reached when no selected reader found a card, or when no low bit is set (for example
		// 0x10).
		return ErrCode.NO_DEV ;//超时;
  	}
  	
  	
  	public static int DevClose(int iDevMode)
  	{
  		return 0;
  	}
}
