/*
 * Builds smart-card command APDUs byte by byte in a fresh 1024-byte buffer, sends each through the
 * shared static PiccReader and maps the two-byte status word in sw to a result code. Each command
 * method returns the transmit result on status 90 00, ErrCode.ICC_CMD_ERR when the transmit fails,
 * a code of its own for a few listed status words, and mostly ErrCode.EMV_RSP_ERR otherwise. Only
 * PiccDetect opens the reader, tracked by the static bReaderOpen flag, and PiccClose clears that
 * flag, so a successful PiccDetect must come before the command methods.
 */
package com.bw.dev;

import android.util.Log;

import com.bw.errcode.ErrCode;
import com.bw.spdev.PiccReader;
import com.bw.spdev.SysCmd;
import com.helper.MyHelper;

import java.util.Arrays;

public class PosPicc {
	/**
	 * Shared by all callers; true once PiccDetect has opened the reader, and reset by PiccClose or
	 * by a failed detect.
	 */
	private static boolean bReaderOpen = false;
	public static PiccReader picc = new PiccReader();
	private static SysCmd sys = new SysCmd();
	
	/**
	 * Constructing an instance resets the shared flag for every user of the static methods, so the
	 * next PiccDetect opens the reader again.
	 */
	public PosPicc() {
		bReaderOpen = false;
	}
	
	//选择PPSE 或者选择AID
	public static int PiccSelectApp(byte[] app, int len, byte [] rsp, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		//select PPSE
		cmdlen = 0;
		cmdbuf[cmdlen++] = 0;
		cmdbuf[cmdlen++] = (byte)0xA4;
		cmdbuf[cmdlen++] = 4;
		cmdbuf[cmdlen++] = 0;
		// Lc is the name length and app must hold at least len bytes; with len 7 the command is 5
		// header bytes plus 7, so cmdlen is 12.
		cmdbuf[cmdlen++] = (byte) len;
		System.arraycopy(app, 0, cmdbuf, cmdlen, len);
		cmdlen += len; 	
		ret = picc.ApduTransmit(cmdbuf, cmdlen,rsp , sw);
		if( ret == -1 ){
			Log.e(null,"select ppse err!执行到这里了");
			return ErrCode.ICC_CMD_ERR;
		}
		// Besides 90 00, status 62 83 also returns the transmit result, while 6A 81 maps to
		// ICC_BLOCK.
		if( (sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else if( (sw[0] == (byte)0x6a) && (sw[1] == (byte)0x81)){
			return ErrCode.ICC_BLOCK;
		}
		else if( (sw[0] == (byte)0x62) && (sw[1] == (byte)0x83)){
			return ret;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
		
	}

	
	/**
	 * Sends a four-byte GET DATA header with the tag's high byte fixed at 9F and p2Value as its
	 * low byte, so p2Value 0x36 asks for tag 9F36; status 6A 88 returns the raw value -34.
	 */
	public static int PiccGetData(byte p2Value, byte[] DataOut, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		cmdlen = 0;
		cmdbuf[cmdlen++] = (byte)0x80;
		cmdbuf[cmdlen++] = (byte)0xCA;
		cmdbuf[cmdlen++] = (byte)0x9F;
		cmdbuf[cmdlen++] = p2Value;
		ret = picc.ApduTransmit(cmdbuf, cmdlen,DataOut , sw);
		if( ret == -1 )  {
			return ErrCode.ICC_CMD_ERR;
		}
		if( (sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else if( (sw[0] == (byte)0x6a) && (sw[1] == (byte)0x88)){		
			return -34;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	
	/**
	 * Same as PiccGetData but with DF as the high tag byte, so p2Value 0x01 asks for DF01.
	 */
	public static int PiccGetDataEx(byte p2Value, byte[] DataOut, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		cmdlen = 0;
		cmdbuf[cmdlen++] = (byte)0x80;
		cmdbuf[cmdlen++] = (byte)0xCA;
		cmdbuf[cmdlen++] = (byte)0xDF;
		cmdbuf[cmdlen++] = p2Value;
		ret = picc.ApduTransmit(cmdbuf, cmdlen,DataOut , sw);
		if( ret == -1 )  {
			return ErrCode.ICC_CMD_ERR;
		}
		if( (sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else if( (sw[0] == (byte)0x6a) && (sw[1] == (byte)0x88)){		
			return -34;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	
	public static int PiccReadRecord( int Num, byte SFI, byte [] rsp, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		//READ Record 
		cmdlen = 0;
		cmdbuf[cmdlen++] = 0;
		cmdbuf[cmdlen++] = (byte)0xB2;
		cmdbuf[cmdlen++] = (byte)Num;
		// P2 puts the SFI in the top five bits and 4 in the low three; SFI 1 gives (1<<3)+4 = 0x0C
		// and SFI 2 gives 0x14, so the SFI must be 1 to 31 to fit the byte.
		cmdbuf[cmdlen++] = (byte) ((SFI << 3) + 4);
		// Le 0 asks the card for the whole record.
		cmdbuf[cmdlen++] = 0;
		ret = picc.ApduTransmit(cmdbuf, cmdlen,rsp , sw);
		
		if( ret == -1 ){
			Log.e(null,"read record  err!执行到这里了1");
			return ErrCode.ICC_CMD_ERR;
		}
		if( (sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else if( (sw[0] == (byte)0x6a) && (sw[1] == (byte)0x83)){
			return ErrCode.ICC_NO_RECORD;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	public static int PiccUpCardReadBinary(byte SFI,byte [] rsp, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		cmdlen = 0;
		cmdbuf[cmdlen++] = 0;
		cmdbuf[cmdlen++] =(byte) 0xB0;
		// P1 is built in place as 0x80 ORed with SFI, so SFI 5 gives 0x85; the fresh buffer starts
		// at zero, which makes the first OR an assignment.
		cmdbuf[cmdlen] |= (byte)0x80;
		cmdbuf[cmdlen] |= SFI;
		cmdlen = cmdlen + 1;
		cmdbuf[cmdlen++] = 0;
		// cmdlen is 4 here, so only the four header bytes are passed to ApduTransmit.
		cmdbuf[cmdlen] = 0;
		ret = picc.ApduTransmit(cmdbuf, cmdlen,rsp , sw);
		
		if( ret == -1 ){
			Log.e(null,"read record  err!执行到这里了2");
			return ErrCode.ICC_CMD_ERR;
		}
		if( (sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else if( (sw[0] == (byte)0x6a) && (sw[1] == (byte)0x83)){
			return ErrCode.ICC_NO_RECORD;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	
	public static int PiccUpCardGetBankCardInfo(byte recordnum, byte [] timeinfo,byte [] rsp, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		cmdlen = 0;
		cmdbuf[cmdlen++] = (byte) 0x80;
		cmdbuf[cmdlen++] =(byte) 0xF8;
		cmdbuf[cmdlen++] = 0x02;
		cmdbuf[cmdlen++] = recordnum;
		cmdbuf[cmdlen++] = (byte) 0x08;
		// timeinfo must hold at least 7 bytes; they follow a length byte of 8 and are followed by
		// a final 0x80 byte, so 5+7+1 = 13 bytes are sent.
		System.arraycopy(timeinfo, 0, cmdbuf, cmdlen, 7);
		cmdlen = cmdlen +7;
		cmdbuf[cmdlen++] = (byte) 0x80;
		ret = picc.ApduTransmit(cmdbuf, cmdlen, rsp, sw);
		if( ret == -1 ){
			Log.e(null,"read record  err!执行到这里3");
			return ErrCode.ICC_CMD_ERR;
		}
		if( (sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else if( (sw[0] == (byte)0x6a) && (sw[1] == (byte)0x83)){
			return ErrCode.ICC_NO_RECORD;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	public static int PiccGetProcOptions(byte [] Pdol, int DolLen, byte [] OutData, byte[] sw){
		int cmdlen;
		int	ret;
		byte[] cmdbuf = new byte[1024];
		cmdlen = 0;
		cmdbuf[cmdlen++] = (byte)0x80;
		cmdbuf[cmdlen++] = (byte)0xA8;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = 0x00;
		
		// An empty PDOL still sends a data field of tag 83 with length 0, so Lc is 2.
		if (DolLen == 0){
			cmdbuf[cmdlen++] = (byte)0x02;
			cmdbuf[cmdlen++] = (byte)0x83;
			cmdbuf[cmdlen++] = 0;
		}
		else{
			// Lc is skipped here and patched into cmdbuf[4] once the length form of the PDOL is
			// known.
			cmdlen++;
			cmdbuf[cmdlen++] = (byte)0x83;
			// Lengths over 127 use the two-byte form 81 nn, so Lc is DolLen+3, e.g. DolLen 200
			// gives Lc 203; shorter ones use one length byte, so DolLen 10 gives Lc 12.
			if (DolLen > 127){
				cmdbuf[cmdlen++] = (byte)0x81;
				cmdbuf[cmdlen++] = (byte)DolLen;
				System.arraycopy(Pdol, 0, cmdbuf, cmdlen, DolLen);
				cmdlen += DolLen; 	
				cmdbuf[4] = (byte)(DolLen + 3);
			}
			else{
				cmdbuf[cmdlen++] = (byte)DolLen;
				System.arraycopy(Pdol, 0, cmdbuf, cmdlen, DolLen);
				cmdlen += DolLen; 
				cmdbuf[4] = (byte)(DolLen + 2);
			}
		}
		ret=picc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
		if(ret==-1){
			return ErrCode.ICC_CMD_ERR;
		}
		if( (sw[0] == (byte)0x90)&& (sw[1] == 0) ){
			return ret;
		}
		else if( (sw[0] == (byte)0x69) && (sw[1] == (byte)0x85)){
			return -5;
		}
		else if( (sw[0] == (byte)0x69) && (sw[1] == (byte)0x84)){
			return -70015;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	
		
	}
	
	public static int PiccGenerateAC(byte p1Value, byte [] DatIn, int InLen, byte[] DataOut, byte[] sw){
		int cmdlen;
		int ret;
		byte[] cmdbuf = new byte[1024];
		cmdlen = 0;
		cmdbuf[cmdlen++] = (byte)0x80;
		cmdbuf[cmdlen++] = (byte)0xAE;
		cmdbuf[cmdlen++] = 0;
		cmdbuf[cmdlen++] = 0;
		cmdbuf[cmdlen++] = (byte)InLen;
		// P1 is overwritten after the header is laid out, so p1Value carries the caller's P1;
		// InLen 0 sends just the 5-byte header.
		cmdbuf[2] = p1Value;
		if (InLen != 0){
			System.arraycopy(DatIn, 0, cmdbuf, cmdlen, InLen);
			cmdlen += InLen; 
		}
	
		ret=picc.ApduTransmit(cmdbuf, cmdlen, DataOut, sw);
		if(ret==-1){
			return ErrCode.ICC_CMD_ERR;
		}
		else if ((sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}
		else if( (sw[0] == (byte)0x69) && (sw[1] == (byte)0x85)){
			return ErrCode.ICC_RSP_6985;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	
	public static int PiccVerifyFinger(byte [] Pin, int PinLen, byte[] outdata, byte[] sw ){
		int i,cnt,left;
		int ret=0;
		byte[] cmdbuf = new byte[1024];
		// The data is split into 255-byte blocks plus a remainder; PinLen 600 gives cnt 2 and left
		// 90, so three commands go out.
		cnt = PinLen / 255;
		left = PinLen % 255;
		for(i = 0; i < cnt; i++){
			Arrays.fill(cmdbuf, (byte)0);
			cmdbuf[0] = 0x0;
			cmdbuf[1] = 0x20;
			cmdbuf[2] = 0x0;
			// P2 is B0 ORed with the block index, and bit 0x02 marks the last block; for PinLen
			// 510 the second full block has P2 0xB1|0x02 = 0xB3.
			cmdbuf[3] |= (byte)0xb0;
			cmdbuf[3] |= (byte)i;
			if( (i + 1) == cnt &&( left == 0) ){
				cmdbuf[3] |= (byte)0x02;
			}
			cmdbuf[4] = (byte)0xff;
			System.arraycopy(Pin, i * 255, cmdbuf, 5, 255);
			// A full block is always 260 bytes, 5 header plus 255 data, and a negative result
			// stops the loop at once.
			ret=picc.ApduTransmit(cmdbuf, 260, outdata, sw);
			if( ret < 0){
				return ErrCode.ICC_CMD_ERR;
			}
		}
		if( left != 0){
			Arrays.fill(cmdbuf, (byte)0);
			cmdbuf[0] = 0x0;
			cmdbuf[1] = 0x20;
			cmdbuf[2] = 0x0;
			cmdbuf[3] |= (byte)0xb0;
			// After the loop i equals cnt, so the remainder block takes the next index; with
			// PinLen 600 its P2 is B0|2|2 = 0xB2.
			cmdbuf[3] |= (byte)i;
			cmdbuf[3] |= (byte)0x02;
			cmdbuf[4] = (byte)left;
			System.arraycopy(Pin, i * 255, cmdbuf, 5, left);
			ret=picc.ApduTransmit(cmdbuf, left + 5, outdata, sw);
		}
		// A failed transmit of any block gives -2; sw is not checked here. PinLen 0 sends nothing
		// and returns 0.
		if( ret >= 0){
			return 0;
		}else{
			return ErrCode.ICC_CMD_ERR;
		}
	}
	public static int PiccExternalAuth(byte [] AuthData, int DatLen, byte [] OutData, byte[] sw){
		int  cmdlen, ret;
		byte[] cmdbuf = new byte[1024];
		cmdbuf[0] = 0;				 
		cmdbuf[1] = (byte)0x82;
		cmdbuf[2] = 0;
		cmdbuf[3] = 0;
		cmdbuf[4] = (byte)DatLen;
		// DatLen bytes of AuthData go right after the 5-byte header, so DatLen 8 sends 13 bytes;
		// only 90 00 counts as success.
		MyHelper.memcpy(cmdbuf, 5, AuthData, 0, DatLen);
		cmdlen = 5 + DatLen;
		ret=picc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
		if(ret==-1){
			return ErrCode.ICC_CMD_ERR;
		}
		else if ((sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	
	/**
	 * This re-parses a raw script APDU: a 4-byte header, an optional Lc plus body, and an optional
	 * Le. Input shorter than 4 bytes, Lc over 250 or past the end of the input, or more than one
	 * byte left after the body gives -9.
	 */
	public static int PiccProcScript(byte [] cmd, int len, byte [] OutData, byte[] sw){
		int ret, i, cmdlen;
		int blen;
		byte [] cmdbuf = new byte[1024];
		cmdlen = 0;
		Arrays.fill(cmdbuf, (byte)0);
		if( len < 4){
			return ErrCode.EMV_DATA_ERR;
		}
		// blen indexes the last input byte, which is read later as a possible Le.
		blen = len - 1;
		System.arraycopy(cmd, 0, cmdbuf, 0, 4);
		cmdlen += 4;
		len -= 4;
		// At most one byte after the header is sent with Lc 0 and no body; that lone byte, if
		// present, is then handled as Le below.
		if (len <= 1){
			cmdbuf[cmdlen++] = (byte) 0;
		}else{
			i = cmd[4];
			// Maps the signed byte to 0..255, so 0xC8 reads as 200 rather than -56.
			i = (i >= 0)?i:(i+256);
			if( i > 250 || 1 + i > len){   //Lc too long, or past the script's end
				return ErrCode.EMV_DATA_ERR;
			}
			cmdbuf[cmdlen++] = cmd[4];
			System.arraycopy(cmd, 5, cmdbuf, cmdlen, i);
			// For a 4-byte header, Lc 3, three data bytes and Le, len goes from 9 to 5 and then to
			// 1, so the last byte is taken as Le.
			len -= 1 + i;
			cmdlen += i;
		}
		if( len > 1){
			return ErrCode.EMV_DATA_ERR;
		}else if( len != 0){
			// A zero trailing byte is dropped, while with no trailing byte at all a zero Le is
			// appended.
			if( cmd[blen] != 0){
				cmdbuf[cmdlen++] = cmd[blen];         //Le
			}
		}else{
			cmdbuf[cmdlen++] = 0;         //Le
		}
		ret=picc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
		if(ret==-1){
			return ErrCode.ICC_CMD_ERR;
		}
		else if ((sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}
		else if( (sw[0] == (byte)0x62) || (sw[0] == (byte)0x63)){
			return ret;
		}
		else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	public static int PiccInteralAuth(byte [] AuthData, int DatLen, byte [] OutData, byte[] sw){
		int  cmdlen, ret;
		byte[] cmdbuf = new byte[1024];
		cmdbuf[0] = 0;
		cmdbuf[1] = (byte)0x88;
		cmdbuf[2] = 0;
		cmdbuf[3] = 0;
		cmdbuf[4] = (byte)DatLen;
		// Same framing as PiccExternalAuth with instruction 88; AuthData must hold at least DatLen
		// bytes.
		System.arraycopy(AuthData, 0, cmdbuf, 5, DatLen);
		cmdlen = 5 + DatLen;
		ret=picc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
		if(ret==-1){
			return ErrCode.ICC_CMD_ERR;
		}else if ((sw[0] == (byte)0x90) && (sw[1] == 0)){
			return ret;
		}else{
			return ErrCode.EMV_RSP_ERR;
		}
	}
	
	public static int PiccClose(){
		// The flag is cleared before closing, so the next PiccDetect reopens the reader whatever
		// Close returns.
		bReaderOpen = false;
		return picc.Close();
	}

	
	
	public static int PiccDetect(){
	
		int ret;
		if (!bReaderOpen) {
			ret = picc.Open();
			if (ret != 0) {
				return ErrCode.EXCEPTION_ERR;
			}

			bReaderOpen = true;
		}

		// Blocking detect; 0 means a card was found and the reader stays open for the command
		// methods.
		ret = picc.Detect((byte) 1); //阻塞式寻卡
		if (ret == 0) { //寻卡成功
			return ErrCode.INSERTED_PICC;
		}
		// The error number is read before PiccClose, so the mapping below reflects the failed
		// detect rather than the close.
		ret = sys.GetLastErrNo();
		PiccClose();

		// Every failed detect closes the reader; only -3204 and -3004 map to MUTIL_INSERTED_PICC,
		// and every other number, listed or not, maps to NO_DEV.
		switch (ret) {
		case -3303: //未插入卡
		case -3203:
		case -3019:
		case -3001: //寻卡超时
			return ErrCode.NO_DEV;
		case -3204: // 多卡冲突
		case -3004:

			return ErrCode.MUTIL_INSERTED_PICC;

		default: //未获取数据
			return ErrCode.NO_DEV;
		
		}
	}
}
