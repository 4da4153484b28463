/*
 * Polls the plain and the encrypted magnetic stripe readers and keeps the last swipe's PAN and
 * track data in static fields. Each detect call opens its reader on first use, checks for a swipe,
 * reads the raw record into magdata and splits it with AnalyseMagData. A reader error other than
 * -701 closes that reader, so the next detect reopens it.
 */
package com.bw.dev;

import android.content.Context;
import android.util.Log;

import com.bw.errcode.ErrCode;
import com.bw.spdev.MagCard;
import com.bw.spdev.Ped;
import com.bw.spdev.SysCmd;
import com.helper.MyHelper;

public class PosMag {
	static Ped ped = new Ped();
	public static MagCard mMagCard = new MagCard();
	static SysCmd sys = new SysCmd();
	/**
	 * The plain and encrypted readers each have their own open flag.
	 */
	private static boolean bReaderOpen = false;
	private static boolean bEncReaderOpen = false;
	private static byte[] magdata = new byte[1024];
	private static int magdatalen = 0;
	public static byte[] magStrip1 = new byte[512];
	public static int magStrip1Len = 0;
	public static byte[] magStrip2 = new byte[512];
	public static int magStrip2Len = 0;
	public static byte[] magStrip3 = new byte[512];
	public static int magStrip3Len = 0;
	public static byte[] magPan = new byte[512];
	public static int magStripPanLen = 0;
	
	/*
	 * 获取PAN数据
	 */
	public static byte[] GetPanData() {
		// Returns null when no PAN was parsed; otherwise returns a new array of exactly
		// magStripPanLen bytes filled from magPan. The track getters below work the same way.
		byte[] ptr = null;
		if (magStripPanLen == 0) {
			return null;
		} else
			ptr = new byte[magStripPanLen];
		MyHelper.memcpy(ptr, magPan, magStripPanLen);
		return ptr;
	}
	
	/*
	 * 获取1 磁道数据
	 */
	public static byte[] GetMag1Data() {
		byte[] ptr = null;
		if (magStrip1Len == 0) {
			return null;
		} else
			ptr = new byte[magStrip1Len];
		
		MyHelper.memcpy(ptr, magStrip1, magStrip1Len);
		return ptr;
	}
	
	/*
	 * 获取2 磁道数据
	 */
	public static byte[] GetMag2Data() {
		byte[] ptr = null;
		if (magStrip2Len == 0) {
			return null;
		} else
			ptr = new byte[magStrip2Len];
		MyHelper.memcpy(ptr, magStrip2, magStrip2Len);
		return ptr;
	}
	
	/*
	 * 获取3 磁道数据
	 */
	public static byte[] GetMag3Data() {
		byte[] ptr = null;
		if (magStrip3Len == 0) {
			return null;
		} else
			ptr = new byte[magStrip3Len];

		MyHelper.memcpy(ptr, magStrip3, magStrip3Len);
		return ptr;
	}

	/*
	 * 检测加密磁条卡
	 */
	public static int EncryMagDetect()
	{
		int  ret = 0;
		if(!bEncReaderOpen)
		{
			ret = ped.PedReadEncryMagDataIni(5,2);//PED_FLAG_ENCRYPT_TRACK2   0x4,PED_FLAG_TRACK_NO_CLEAR 0x01
			// Both 0 and -701 from the init count as opened. Any other code returns before the
			// flag is set, so the next call tries the init again.
			if(!((ret == 0) || (ret == -701)))
				return ErrCode.EXCEPTION_ERR;
			else 
				bEncReaderOpen = true;
		}
			ret = ped.PedEncryMagDetect();
			if(ret ==0){	
				magdatalen = ped.PedReadEncryMagData(magdata);
				// A failed read (negative length) is a reader error, not a swipe.
				if(magdatalen < 0)
					return ErrCode.EXCEPTION_ERR;
				AnalyseMagData(magdata,magdatalen);
				return ErrCode.SWIPED_MAGCARD;
			}else{		
				// After a failed detect, the cause comes from SysCmd's last error number. A value
				// of -701 returns NO_DEV and leaves the reader open for the next poll.
				ret = sys.GetLastErrNo();
				switch(ret)
				{
					case -701:
						return ErrCode.NO_DEV;
					default:
						EncMagClose();
						return ErrCode.EXCEPTION_ERR;
				}
			}
	}
	/*
	 * 检测磁条卡
	 */
	public static int MagDetect() {
		int ret = 0;

		if (!bReaderOpen) {
			ret = mMagCard.InitDev();
			if (!((ret == 0) || (ret == -701)))
				return ErrCode.EXCEPTION_ERR;
			else
				bReaderOpen = true;
		}
			ret = mMagCard.CheckDev();
			if (ret == 0 ) {
				// A new buffer is taken for each swipe because AnalyseMagData overwrites the
				// buffer it parses, shifting later records to the front.
				magdata = new byte[1024];
				magdatalen = mMagCard.GetAllStripInfo(magdata);
				if (magdatalen < 0)
					return ErrCode.EXCEPTION_ERR;
				AnalyseMagData(magdata, magdatalen);
				return ErrCode.SWIPED_MAGCARD;
			} else {
				ret = sys.GetLastErrNo();
				switch (ret) {
				case -701: // 超时
					return ErrCode.NO_DEV;
				default:
					MagClose();
					return ErrCode.EXCEPTION_ERR;
				}
			}
	}

	/*
	 * 关闭磁条卡具柄
	 */
	public static int MagClose() {
		// The flag is cleared before cancelling, so the next MagDetect re-runs InitDev whatever
		// CancelDev returns.
		bReaderOpen = false;
		return mMagCard.CancelDev();
	}
	
	public static int EncMagClose() {
		bEncReaderOpen = false ;
		return ped.PedCancelReadEncryMag();
	}

	public static int MagDoTrans(Context con) {
		return 0;
	}



	/*
	 * 解析磁道数据：每段为 类型(1字节) + 长度(1字节) + 数据
	 */
	private static void AnalyseMagData(byte[] info, int infolen) {
		int len = Math.min(infolen, info.length);
		int len1=0, len2=0;

		// All fields are replaced and their lengths zeroed first, so a record absent from this
		// swipe reads back as null rather than as an earlier swipe's data.
		magPan = new byte[512];
		magStrip1 = new byte[512];
		magStrip2 = new byte[512];
		magStrip3 = new byte[512];

		magStripPanLen = 0;
		magStrip1Len = 0;
		magStrip2Len = 0;
		magStrip3Len = 0;

		// Each pass takes the record at info[0], with len2 = 2 + its unsigned length byte, then
		// moves the rest to the front. For example, with 02 03 a b c 01 00, track 2 gets 3 bytes
		// and len drops by 5; then track 1 is set with length 0.
		while(len != 0){
			if(len < 2)
				return;
			len1 = info[1] & 0xff;
			len2 = 2+len1;
			// A lone trailing byte, or a record running past the data, ends parsing; fields
			// already filled are kept.
			if(len2 > len)
				return;
			Log.e(null,"here len2 :"+len2);
			switch(info[0]){
				case '\0'://PAN
					if(len1 != 0){
						MyHelper.memcpy(magPan,0,info,2,len1);
					}
					magStripPanLen = len1;
					System.arraycopy(info, len2, info, 0, len-len2);
					len -= len2;
					break;
				case '\1'://First track 第一磁道
					if(len1 != 0){
						MyHelper.memcpy(magStrip1, 0, info, 2, len1);
					}
					magStrip1Len = len1;
					System.arraycopy(info, len2, info, 0, len-len2);
					len -= len2;
					break;
				case '\2'://Second track 第二磁道
					if(len1 != 0){
						MyHelper.memcpy(magStrip2, 0, info, 2, len1);
					}
					magStrip2Len = len1;
					System.arraycopy(info, len2, info, 0, len-len2);
					len -= len2;
					break;
				case '\3'://Three track 第三磁道
					if(len1 != 0){
						MyHelper.memcpy(magStrip3, 0, info, 2, len1);
					}
					magStrip3Len = len1;
					System.arraycopy(info, len2, info, 0, len-len2);
					len -= len2;
					break;
				default:
					// 未知类型，停止解析
					return;
			}
		}
		return;
	}
}
