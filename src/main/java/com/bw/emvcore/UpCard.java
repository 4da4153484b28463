/*
 * Reads card details over the contactless interface in four steps: select a fixed application ID,
 * read the chip serial number, read the default record number, then fetch account data and split
 * it at fixed offsets into an UpCardInfo. Each step must return a non-negative result and status
 * 90 00. On the first failure it writes a step code into dateinfo[0] and returns null. dateinfo
 * therefore needs at least one byte, and it is also passed to the account-data command.
 */
package com.bw.emvcore;

import com.bw.dev.PosPicc;
import com.helper.MyHelper;

public class UpCard {
	/**
	 * Buffer sizes match the slices copied out of the responses.
	 */
	public static class UpCardInfo {
		public byte[] CardChipSn;
		public byte DefaultRecordNum;
		public byte[] CardName;//20字节
		public byte[] CardNum;
		public byte[] Track2_Info;
		public byte[] Track3_Info;
		public byte[] ExpDate;
		public byte AppVer;
		public byte[] SessionKeyInfo;
		public UpCardInfo() {
			CardChipSn=new byte[10];
			CardName= new byte[20];
			CardNum=new byte[10];
			Track2_Info = new byte[20];
			Track3_Info = new byte[54];
			ExpDate = new byte[2];
			SessionKeyInfo = new byte[8];
		}
	} 
	
	//银联卡非接认证流程
	public static  UpCardInfo  GetUpCardInfo(byte[] dateinfo){ 
		int ret=0;
		UpCardInfo info = new UpCardInfo();		
		//选择银联卡
		byte [] upcard_aid =new byte[15]; 
		upcard_aid[0]=(byte) 0xA0;
		upcard_aid[3]=(byte) 0x03;
		upcard_aid[4]=(byte) 0x33;
		upcard_aid[5]=(byte) 0x43;
		upcard_aid[6]=(byte) 0x55;
		upcard_aid[7]=(byte) 0x50;
		upcard_aid[8]=(byte) 0x2D;
		upcard_aid[9]=(byte) 0x4D;
		upcard_aid[10]=(byte) 0x4F;
		upcard_aid[11]=(byte) 0x42;
		upcard_aid[12]=(byte) 0x49;
		upcard_aid[13]=(byte) 0x4C;
		upcard_aid[14]=(byte) 0x45;
		// One response buffer is reused by every command, so each step reads only what the latest
		// command left in it.
		byte [] rsp = new byte[1024];
		byte [] sw = new byte[2];
		ret=PosPicc.PiccSelectApp(upcard_aid,upcard_aid.length,rsp,sw);

		// Failure codes: 0x50 for the select step, 0x51 for either binary read, 0x52 for the
		// account-data step.
		if(ret<0)
		{
			dateinfo[0]=(byte) 0x50;
			return null;
		}		
		if(sw[0]!=(byte)0x90 || sw[1]!=0x00)
		{
			dateinfo[0]=(byte) 0x50;
			return null;
		}
		//银联卡指令1.1 读银联卡芯片信息--卡芯片序列号信息
		ret = PosPicc.PiccUpCardReadBinary((byte)0x02, rsp, sw);
		if(ret<0)
		{
			dateinfo[0]=(byte) 0x51;
			return null;
		}		
		if(sw[0]!=(byte)0x90 || sw[1]!=0x00)
		{
			dateinfo[0]=(byte) 0x51;
			return null;
		}
		MyHelper.memcpy(info.CardChipSn,rsp,info.CardChipSn.length);

		//银联卡指令1.1 读银联卡芯片信息--默认记录的序号
		ret = PosPicc.PiccUpCardReadBinary((byte)0x03, rsp, sw);
		if(ret<0)
		{
			dateinfo[0]=(byte) 0x51;
			return null;
		}		
		if(sw[0]!=(byte)0x90 || sw[1]!=0x00)
		{
			dateinfo[0]=(byte) 0x51;
			return null;
		}
		info.DefaultRecordNum=rsp[0];
		
		//银联卡指令1.2 读银联卡账号信息
		ret = PosPicc.PiccUpCardGetBankCardInfo((byte)0x00,dateinfo, rsp, sw);
		if(ret<0)
		{
			dateinfo[0]=(byte) 0x52;
			return null;
		}
		if(sw[0]!=(byte)0x90 || sw[1]!=0x00)
		{
			dateinfo[0]=(byte) 0x52;
			return null;
		}
		//开始进行返回数据接收					
		int idx = 0;
		// Account-data offsets: name 0–19, number 20–29, track 2 30–49, track 3 50–103, expiry
		// 104–105, two skipped bytes, session data 108–115.
		MyHelper.memcpy(info.CardName, 0,rsp, idx, info.CardName.length);
		idx += info.CardName.length;
		MyHelper.memcpy(info.CardNum, 0,rsp, idx, info.CardNum.length);
		idx += info.CardNum.length;
		MyHelper.memcpy(info.Track2_Info, 0,rsp, idx, info.Track2_Info.length);
		idx += info.Track2_Info.length;
		MyHelper.memcpy(info.Track3_Info, 0,rsp, idx, info.Track3_Info.length);
		idx += info.Track3_Info.length;
		MyHelper.memcpy(info.ExpDate, 0,rsp, idx, info.ExpDate.length);
		idx += info.ExpDate.length;
		idx += 2;		
		MyHelper.memcpy(info.SessionKeyInfo, 0,rsp, idx, info.SessionKeyInfo.length);
		idx += info.SessionKeyInfo.length;
		
		return info;
	}

	
}
