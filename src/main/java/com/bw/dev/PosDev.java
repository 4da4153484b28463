package com.bw.dev;

import android.content.Context;
import android.util.Log;

import com.bw.spdev.SpDev;
import com.bw.spdev.SysCmd;

/**
 * Static front end for card readers; DevInit must run before the reader and LED helpers use sys or
 * pos.
 */
public class PosDev {

	static public SpDev pos=null;
    public static SysCmd sys=null;

	public static void DevInit()
	{
		// Each handle is created only once, so repeated DevInit calls reuse the existing
		// instances.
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
   		// Release clears both handles so a later DevInit creates them again.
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
  		int devmode = 0;
  		int iRet = 0;
  		// Only the low four bits choose readers; higher bits are ignored.
  		devmode = (iDevMode & 0x0f);
		
		// Readers are checked in a fixed order: IC card, magnetic stripe, encrypted stripe, then
		// contactless; the first hit returns.
		if ((devmode & DEVICC) == DEVICC) { //IC卡
			iRet = PosIcc.IccDetect();
			Log.e("icc","icc return "+iRet);
			// 80 means an IC card is present; contactless is closed so only one interface stays
			// active.
			if (iRet == 80) {
				PosPicc.PiccClose();
				return 80;
			} else if (iRet == 170) {
				return 170;
			}
		}
		
		if(( (devmode&DEVMAG) == DEVMAG)){//磁条卡
			iRet = PosMag.MagDetect();
			Log.e("MagStrip","MagStrip return "+iRet);
			// 81 means stripe data was read and parsed; both readers are closed before returning.
			if(iRet == 81)
			{
				PosMag.MagClose();
				PosPicc.PiccClose();
				return 81;
			}else if(iRet == 170){
				PosMag.MagClose();
				PosPicc.PiccClose();
				return 170;
			}
		}
		if(((devmode&DEVENCMAG) == DEVENCMAG)){//加密磁条卡
			iRet = PosMag.EncryMagDetect();
			Log.e("MagStrip","EncMagStrip return "+iRet);
			if(iRet == 81)
			{
				PosMag.MagClose();
				PosMag.EncMagClose();
				PosPicc.PiccClose();
				return 81;
			}else if(iRet == 170){
				PosMag.EncMagClose();
				PosPicc.PiccClose();
				return 170;
			}
		}
		
		if(( (devmode&DEVPICC) == DEVPICC)){ //非接
				iRet = PosPicc.PiccDetect();
				Log.e("Picc","Picc return "+iRet);
				// 82 returns without closing the readers, unlike the other results.
				if(iRet == 82)
				{
						return iRet;
				}else if(iRet == 170){	
					PosMag.MagClose();
					PosPicc.PiccClose();
					return 170;
				}else if(iRet == 83){ 	
					PosMag.MagClose();
					PosPicc.PiccClose();
					return 83;
				}
				// Any other contactless result counts as a timeout, 84.
				return 84 ;//超时;
		}

		// 84 is also the result when no selected reader reports anything.
		return 84 ;//超时;
  	}
  	
  	
  	public static int DevClose(int iDevMode)
  	{
  		return 0;
  	}
}
