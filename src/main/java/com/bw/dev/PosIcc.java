package com.bw.dev;

import android.util.Log;

import com.bw.errcode.ErrCode;
import com.bw.spdev.IccReader;

import java.util.Arrays;

public class PosIcc {
	public static IccReader icc = new IccReader();
	/*
	 * 检测IC 卡是否存在
	 * return:  80 卡存在，84 未检测到
	 */
	public static int IccDetect()
	{	
		int ret = icc.Detect();
		if(ret == 0)
			return ErrCode.INSERTED_ICCARD;
		else 
		    return ErrCode.NO_DEV;
	}
	
	/*
	 * 输入脱机明文PIN 接口
	 * @param byte[] Pin 脱机明文PIN 数据
	 * @param int PinLen 脱机明文PIN 长度
	 * @param byte[] OutData 接收返回数据
	 * @param byte[] sw 接收状态字
	 * @return 0 成功，-2 失败
	 */
	public static int IccVerifyFinger(byte[] Pin, int PinLen, byte[] outdata, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
		int idx=0,cnt=0,left=0;
	
		int ret=0;
		
		// The PIN is sent in 255-byte blocks, then a final shorter block; for example 600 bytes
		// gives two full blocks and a 90-byte remainder.
		cnt = PinLen/0xff;
		left = PinLen%0xff;
	
		for(idx=0; idx<cnt; idx++){
			Arrays.fill(cmdbuf, (byte)0x00);
			cmdbuf[0] = 0x00;
			cmdbuf[1] = 0x20;
			cmdbuf[2] = 0x00;
			// P2 is 0x90; the OR works because the buffer was zero-filled just before.
			cmdbuf[3] |= (byte)0x80|(byte)0x10;
			cmdbuf[4] = (byte)0xff;
			System.arraycopy(Pin, idx*0xff, cmdbuf, 5, 0xff);
			// Length 0x104 is 5 header bytes plus 255 data bytes. A failed transmit ends the
			// verification with -2.
			ret = icc.ApduTransmit(cmdbuf, 0x104, outdata, sw);
			if(ret < 0)
				return ErrCode.ICC_CMD_ERR;
			
		}
		if(left != 0){
			Arrays.fill(cmdbuf, (byte)0x00);
			cmdbuf[0] = 0x00;
			cmdbuf[1] = 0x20;
			cmdbuf[2] = 0x00;
			cmdbuf[3] |= (byte)0x80|(byte)0x10;
			cmdbuf[4] = (byte)left;
			System.arraycopy(Pin, idx*0xff, cmdbuf, 5, left);
			ret = icc.ApduTransmit(cmdbuf, 5+left, outdata, sw);
		}
		// A PinLen of 0 sends nothing and returns 0 with ret still 0.
		if(ret >= 0)
			return 0;
		return ErrCode.ICC_CMD_ERR;	
	}

	/*
	 * 复位IC 接口
	 * @return 0 成功，其他失败
	 */
	public static int IccReset()
	{
		int ret;
		ret = icc.Reset();
		if(ret==0)
		{
			// Response fetching is enabled only after a successful reset; either failure returns
			// -4.
			ret =icc.GetResponseEnable((byte)1);
			if(ret==0)
				return 0;
		}
		return -4;
	}
	
	/*
	 * 弹出IC 卡
	 * @return 0 成功，其他失败
	 */
	public static int IccEject()
	{
		return icc.Eject();
	}
	 
	/*
	 * 获取IC 参数数据
	 * @param byte TagValue ICC Tag 值
	 * @param byte DataOut 接受回复数据
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccGetData(byte TagValue, byte[] DataOut, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
	
		cmdbuf[0] = (byte)0x80;
		cmdbuf[1] = (byte)0xca;
		cmdbuf[2] = (byte)0x9f;
		cmdbuf[3] = TagValue;
		
		// Only four header bytes are sent; there is no Le byte.
		int ret = icc.ApduTransmit(cmdbuf, 4, DataOut, sw);
		if(ret == -1)
			return ErrCode.ICC_CMD_ERR;
		else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;
        return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 内部认证接口
	 * @param byte[] AuthData 接收认证数据
	 * @param int DatLen 数据长度
	 * @param byte[] OutData 接受回复数据
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccInteralAuth(byte[] AuthData, int DatLen, byte[] OutData, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
			
		cmdbuf[0] = (byte)0x00;
		cmdbuf[1] = (byte)0x88;
		cmdbuf[2] = (byte)0x00;
		cmdbuf[3] = 0x00;
		// DatLen must fit in one byte and in the 1019 bytes left after the header, or the copy
		// throws.
		cmdbuf[4] = (byte)DatLen;
		
		System.arraycopy(AuthData, 0, cmdbuf, 5, DatLen);
		int	ret = icc.ApduTransmit(cmdbuf, 5+DatLen, OutData, sw);
		
		if(ret == -1)
			return ErrCode.ICC_CMD_ERR;
		else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;
        return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 生成AC 接口
	 * @param byte P1Value P1 值，对应AC 类型
	 * @param byte[] DatIn 输入商家数据（除去PDOL 数据的其他数据）
	 * @param int InLen 商家数据长度
	 * @param byte[] DataOut 接受回复数据
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccGenerateAC(byte P1Value, byte[] DatIn, int InLen, byte[] DataOut, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
		int	cmdlen = 0;
		
		cmdbuf[cmdlen++] = (byte)0x80;
		cmdbuf[cmdlen++] = (byte)0xae;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = (byte)InLen;
		// P1 is written after the header so that the length byte is already at index 4.
		cmdbuf[2] = P1Value;
		
		if(InLen != 0){
			System.arraycopy(DatIn, 0, cmdbuf, cmdlen, InLen);
			cmdlen += InLen;
		}
		
		int	ret = icc.ApduTransmit(cmdbuf, cmdlen, DataOut, sw);
		if(ret == -1)
			return ErrCode.ICC_CMD_ERR;
		else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;
		else if(sw[0] == 0x69 && sw[1] == (byte)0x85)
			return ErrCode.ICC_RSP_6985;
        return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 读取记录数据
	 * @param int Num 记录号
	 * @param byte SFI 文件号
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccReadRecord(int Num, byte SFI, byte[] rsp, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
		
		cmdbuf[0] = (byte)0x00;
		cmdbuf[1] = (byte)0xb2;
		cmdbuf[2] = (byte)Num;
		// P2 puts the SFI in the upper five bits with 0x04, meaning read by record number.
		cmdbuf[3] = (byte)((SFI<<3) + 0x04);
		cmdbuf[4] = 0x00;
		
		// The first read sends four bytes without Le; a 6Cxx reply gives the exact length to
		// resend.
		int	ret = icc.ApduTransmit(cmdbuf, 4, rsp, sw);
		if(ret == -1){
			Log.e(null,"read record  err!");
			return ErrCode.ICC_CMD_ERR;
		}else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;
		
		else if(sw[0] == 0x6a && sw[1] == (byte)0x83){
			return ErrCode.ICC_NO_RECORD;
		}
		else if(sw[0] == 0x6c){
			cmdbuf[0] = (byte)0x00;
			cmdbuf[1] = (byte)0xb2;
			cmdbuf[2] = (byte)Num;
			cmdbuf[3] = (byte)((SFI<<3) + 0x04);
			// The retry uses the length the card reported in SW2 and returns the result without
			// checking the status again.
			cmdbuf[4] = sw[1];
			
			ret = icc.ApduTransmit(cmdbuf, 5, rsp, sw);
			return ret;
		}
        return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 选择IC 应用
	 * @param int FirstSel 第一次选择flag
	 * @param byte[] app 应用标识
	 * @param int len 标识长度
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccSelectApp(int FirstSel, byte[] app, int len, byte[] rsp, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
		cmdbuf[0] = 0;
		cmdbuf[1] = (byte)0xa4;
		cmdbuf[2] = 04;
		cmdbuf[3] = 02;
		cmdbuf[4] = (byte)len;
		// P2 is 0 for the first selection and 2 for the next occurrence.
		if(FirstSel!=0)
			cmdbuf[3] = 0;
		
		System.arraycopy(app, 0, cmdbuf, 5, len);
		
		int	ret = icc.ApduTransmit(cmdbuf, len+5, rsp, sw);
		if(ret == -1){
			Log.e(null,"select ppse err!");
			return ErrCode.ICC_CMD_ERR;
		}else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;
		else if(sw[0] == 0x6a && sw[1] == (byte)0x81 && FirstSel!=0)
			return ErrCode.ICC_BLOCK;
		else if(sw[0] == 0x62 && sw[1] == (byte)0x83)
			return ret;
		else if(sw[0] == 0x61){
			cmdbuf[0] = 0;
			cmdbuf[1] = (byte)0xc0;
			cmdbuf[2] = 0;
			cmdbuf[3] = 0;
			cmdbuf[4] = sw[1];
			
			ret = icc.ApduTransmit(cmdbuf, 5, rsp, sw);
			return ret;
		}
		return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 获取处理选项
	 * @param byte[] Pdol
	 * @param int DolLen
	 * @param byte[] OutData 接受回复数据
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccGetProcOptions(byte[] Pdol, int DolLen, byte[] OutData, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
		int	cmdlen = 0;
		
		cmdbuf[cmdlen++] = (byte)0x80;
		cmdbuf[cmdlen++] = (byte)0xa8;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = 0x00;
		
		// An empty PDOL is still sent as tag 83 with length 0, and Lc is 2.
		if(DolLen == 0){
			cmdbuf[cmdlen++] = 0x02;
			cmdbuf[cmdlen++] = (byte)0x83;
			cmdbuf[cmdlen++] = 0;
		}
		else{
			// Leaves index 4 free for Lc, which is filled in once the length is known.
			cmdlen++;
			cmdbuf[cmdlen++] = (byte)0x83;
			// Lengths above 127 need the 0x81 long form, which adds one byte to Lc, so Lc is
			// DolLen + 3 instead of DolLen + 2.
			if(DolLen > 0x7f){
				cmdbuf[cmdlen++] = (byte)0x81;
				cmdbuf[cmdlen++] = (byte)DolLen;
				System.arraycopy(Pdol, 0, cmdbuf, cmdlen, DolLen);
				cmdlen += DolLen;
				cmdbuf[4] = (byte)(DolLen+3);
			}else{
				cmdbuf[cmdlen++] = (byte)DolLen;
				System.arraycopy(Pdol, 0, cmdbuf, cmdlen, DolLen);			
				cmdlen += DolLen;
				cmdbuf[4] = (byte)(DolLen+2);
			}
		}
		
		int	ret = icc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
        if (ret == -1) {
            return ErrCode.ICC_CMD_ERR;
        } else if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        } else if (sw[0] == 0x69 && sw[1] == (byte) 0x85) {
            return -5;
        } else if (sw[0] == 0x69 && sw[1] == (byte) 0x84) {
            // Status 6984 has its own code, separate from the general -4.
            return -70015;
        }

        return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 外部认证接口
	 * @param byte[] AuthData 接收认证数据
	 * @param int DatLen 数据长度
	 * @param byte[] OutData 接受回复数据
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */
	public static int IccExternalAuth(byte[] AuthData, int DatLen, byte[] OutData, byte[] sw)
	{
		byte[] cmdbuf = new byte[1024];
				
		cmdbuf[0] = (byte)0x00;
		cmdbuf[1] = (byte)0x82;
		cmdbuf[2] = (byte)0x00;
		cmdbuf[3] = 0x00;
		cmdbuf[4] = (byte)DatLen;
		
		System.arraycopy(AuthData, 0, cmdbuf, 5, DatLen);
		int	ret = icc.ApduTransmit(cmdbuf, 5+DatLen, OutData, sw);
		
		if(ret == -1)
			return ErrCode.ICC_CMD_ERR;
		else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;

        return ErrCode.EMV_RSP_ERR;
	}

	/*
	 * 执行IC 卡脚本
	 * @param byte[] cmd   脚本内容
	 * @param int len      脚本长度
	 * @param byte[] OutData 接受回复数据
	 * @param byte[] sw 回复状态字，2 字节
	 * @return >=0 成功，<0 失败
	 */ 
	public static int IccProcScript(byte[] cmd, int len, byte[] OutData, byte[] sw)
	{
		int cmdlen = 0;
		byte[] cmdbuf = new byte[1024];
		Arrays.fill(cmdbuf, (byte)0x00);
		// blen indexes the last script byte, which is an optional Le.
		int blen = len - 1;
		// Scripts shorter than the four-byte header are rejected before anything is copied or sent.
		if(len < 4)
			return ErrCode.EMV_DATA_ERR;
		System.arraycopy(cmd, 0, cmdbuf, 0, 4);
		int tmp;
		
		cmdlen += 4;
		len -= 4;
		// With no body, or just one byte after the header, a zero Lc byte is sent.
		if(len <= 1)
			cmdbuf[cmdlen++] = 0x00;
		else{
			tmp = cmd[4];
			tmp = (tmp>=0)?tmp:256+tmp;
			// Lc above 250, or above the bytes that follow it, is rejected; the unsigned value is
			// used, so 0xFF counts as 255.
			if(tmp>250 || tmp+1>len)
				return ErrCode.EMV_DATA_ERR;
			cmdbuf[cmdlen++] = cmd[4];
			System.arraycopy(cmd, 5, cmdbuf, cmdlen, tmp);
			len = len-(tmp+1);
			cmdlen += tmp;
		}
		// Over one byte left after the data is rejected; exactly one byte is a trailing Le, sent
		// only if nonzero.
		if(len > 1)
			return ErrCode.EMV_DATA_ERR;
		else if(len != 0){
			if(cmd[blen] != 0x00)
				cmdbuf[cmdlen++] = cmd[blen];
		}else
			cmdbuf[cmdlen++]=0x00;
		
		int ret = icc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
		if(ret == -1)
			return ErrCode.ICC_CMD_ERR;
		else if(sw[0] == (byte)0x90 && sw[1] == 0x00)
			return ret;
		else if(sw[0] == 0x62 || sw[0] == 0x63)
			return ret;
        return ErrCode.EMV_RSP_ERR;
	}
}
