/*
 * Keeps the last eight saved transaction amounts, keyed by PAN and PAN sequence number, both in
 * memory and in a file on external storage. InitTransLog must run first: it creates the in-memory
 * slots, opens the file and reloads up to eight 32-byte records. SaveTransAmt writes the next slot
 * in both places. EMVGetAllAmt totals the earlier amounts for the same card and adds a new one.
 * TransId, the next slot to write, is shared by all three methods.
 */
package com.bw.emvcore;

import android.os.Environment;

import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.math.BigInteger;
import java.util.Arrays;

public class TransLog {
	/**
	 * Ring size; once all slots are used, each save overwrites the oldest slot.
	 */
	final static int MAX_TRANS_NUM = 8;
	/**
	 * On-file record: 2 sequence bytes, 2-byte length, 20 PAN bytes, 2-byte length, 6 BCD amount
	 * bytes, 32 bytes in all.
	 */
	final static int TRANS_LOG_SIZE = 32;
	static FileService LogFd = new FileService();

	static class TRANS_LOG {
		byte sPAN_SEQ[] = new byte[2];
		short PAN_SEQ_Len;
		byte sPAN[] = new byte[20];
		short PANLen;
		byte Amt[] = new byte[6];
	};

	/**
	 * Index of the next slot to write, which after a wrap is also the oldest entry; it ranges 0 to
	 * 8 and wraps to 0 on the next save.
	 */
	static int TransId;
	static TRANS_LOG TransLog[] = new TRANS_LOG[MAX_TRANS_NUM];
	static public int SendLogCmd;
	static public int LogDatalen;
	static public byte LogData[] = new byte[300];

	static public BigInteger EMVGetAllAmt(byte sPAN_SEQ[],
			int PAN_SEQ_Len, byte sPAN[], int PANLen,
			BigInteger Amt) {
		int i;
		BigInteger bigt = new BigInteger("0");
		// Scans from newest to oldest: TransId-1 down to 0 here, then 7 down to TransId below, so
		// each slot is checked once. A slot matches only when both lengths and both byte ranges
		// are equal.
		for (i = TransId - 1; i >= 0; i--) {
			if ((TransLog[i].PAN_SEQ_Len == PAN_SEQ_Len)
					&& (MyHelper.memcmp(sPAN_SEQ, TransLog[i].sPAN_SEQ,
							PAN_SEQ_Len) == 0)
					&& (TransLog[i].PANLen == PANLen)
					&& (MyHelper.memcmp(sPAN, TransLog[i].sPAN, PANLen) == 0)) {
				// Reads the amount as 12 BCD digits; bytes 00 00 00 00 15 00 give "000000001500",
				// which is 1500.
				String st = BCDHelper.bcdToString(TransLog[i].Amt, 0, 12);
				BigInteger btmp =  new BigInteger(st);
				bigt = bigt.add(btmp);
			}
		}
		// The loop above always leaves i at -1, so this wrap-around pass always runs.
		if (i < 0) {
			for (i = MAX_TRANS_NUM - 1; i >= TransId; i--) {
				if ((TransLog[i].PAN_SEQ_Len == PAN_SEQ_Len)
						&& (MyHelper.memcmp(sPAN_SEQ, TransLog[i].sPAN_SEQ,
								PAN_SEQ_Len) == 0)
						&& (TransLog[i].PANLen == PANLen)
						&& (MyHelper.memcmp(sPAN, TransLog[i].sPAN, PANLen) == 0)) {
					String st = BCDHelper.bcdToString(TransLog[i].Amt, 0, 12);
					BigInteger btmp =  new BigInteger(st);
					bigt = bigt.add(btmp);
				}
			}
		}
		// The total includes the new amount; e.g. stored 1500 and 2500 for the card plus 1000
		// returns 5000.
		return bigt.add(Amt);
	}

	static public void SaveTransAmt(byte sPAN_SEQ[], int PAN_SEQ_Len,
			byte sPAN[], int PANLen, BigInteger Amt) {
		TRANS_LOG Log = new TRANS_LOG();
		// Wrapping before the write makes the ninth save overwrite slot 0.
		if (TransId >= MAX_TRANS_NUM)
			TransId = 0;
		MyHelper.memcpy(Log.sPAN_SEQ, sPAN_SEQ, PAN_SEQ_Len);
		Log.PAN_SEQ_Len = (short) PAN_SEQ_Len;
		MyHelper.memcpy(Log.sPAN, sPAN, PANLen);
		Log.PANLen = (short) PANLen;
		String st = Amt.toString();
		// Left-pads to 12 digits to fill 6 BCD bytes; 1500 becomes "000000001500". This assumes a
		// non-negative amount of at most 12 digits.
		while (st.length() < 12) {
			st ="0"+st;
		}
		byte ptr[] = BCDHelper.StrToBCD(st);
		MyHelper.memcpy(Log.Amt, ptr, 6);
		
		TransLog[TransId].PAN_SEQ_Len = Log.PAN_SEQ_Len;
		TransLog[TransId].PANLen = Log.PANLen;
		
		MyHelper.memcpy(TransLog[TransId].Amt, Log.Amt, 6);
		MyHelper.memcpy(TransLog[TransId].sPAN_SEQ, Log.sPAN_SEQ, 2);
		MyHelper.memcpy(TransLog[TransId].sPAN, Log.sPAN, 20);
		// Seeks with the index before it is incremented, so the file record sits at the same
		// position as its array slot.
		LogFd.seek(TRANS_LOG_SIZE*TransId);

		TransId += 1;

		byte[] arraydata = new byte[TRANS_LOG_SIZE];
		int idx = 0;
		System.arraycopy(Log.sPAN_SEQ, 0, arraydata, idx, 2);
		idx += 2;
		// Stores each length high byte first.
		arraydata[idx++] = (byte)(Log.PAN_SEQ_Len >> 8);
		arraydata[idx++] = (byte)(Log.PAN_SEQ_Len);
		System.arraycopy(Log.sPAN, 0, arraydata, idx, Log.PANLen);
		idx += 20;
		arraydata[idx++] = (byte)(Log.PANLen >> 8);
		arraydata[idx++] = (byte)(Log.PANLen);
		MyHelper.memcpy(arraydata, idx, Log.Amt, 0, 6);
		idx += 6;
		LogFd.write(arraydata, idx);
	}

	static public void InitTransLog(int ClearFlag) {

		int i;
		int s,cnt,idx;
		
		TransId = 0;

		// A nonzero flag deletes the file so the log restarts empty; zero keeps the file and
		// reloads it.
		if (ClearFlag!=0)
		{
			LogFd.close();
			LogFd.delete(Environment.getExternalStorageDirectory().getPath()+"/BwEMVTransLog.dat");
		}
		LogFd.open(Environment.getExternalStorageDirectory().getPath()+"/BwEMVTransLog.dat", "rw");

		// Creates the slots on the first call, then zeroes the amount, PAN length, PAN and
		// sequence bytes, so a repeated call drops stale data.
		for (i = 0; i < MAX_TRANS_NUM; i++) {
			if (TransLog[i] == null)
				TransLog[i] = new TRANS_LOG();
			Arrays.fill(TransLog[i].Amt, (byte)0);
			TransLog[i].PANLen = 0;
			Arrays.fill(TransLog[i].sPAN_SEQ, (byte)0);
			Arrays.fill(TransLog[i].sPAN, (byte)0);
		}
		s = (int) LogFd.size();
		// Counts whole records only and caps them at eight; e.g. a 96-byte file loads 3 records
		// and sets TransId to 3, so the next save goes to slot 3.
		cnt = s/TRANS_LOG_SIZE;
		if (cnt > MAX_TRANS_NUM)
			cnt = MAX_TRANS_NUM;
		TransId = cnt;
		for (i=0; i< cnt; i++)
		{
			LogFd.seek(i * TRANS_LOG_SIZE);
			idx = 0;
			byte []ptr = LogFd.read(TRANS_LOG_SIZE);
			MyHelper.memcpy(TransLog[i].sPAN_SEQ, 0, ptr, idx, 2);
			idx += 2;
			// 长度按两字节存储，最终保留低字节
			TransLog[i].PAN_SEQ_Len = (short) (ptr[idx]>=0?ptr[idx]:ptr[idx]+256);
			idx++;
			TransLog[i].PAN_SEQ_Len = (short) (ptr[idx]>=0?ptr[idx]:ptr[idx]+256);
			idx++;
			// Clamping the lengths to the buffer sizes keeps the memcmp calls in EMVGetAllAmt
			// inside the arrays.
			if (TransLog[i].PAN_SEQ_Len > TransLog[i].sPAN_SEQ.length)
				TransLog[i].PAN_SEQ_Len = (short) TransLog[i].sPAN_SEQ.length;
			MyHelper.memcpy(TransLog[i].sPAN, 0, ptr, idx, 20);
			idx += 20;
			TransLog[i].PANLen = (short) (ptr[idx]>=0?ptr[idx]:ptr[idx]+256);
			idx++;
			TransLog[i].PANLen = (short) (ptr[idx]>=0?ptr[idx]:ptr[idx]+256);
			idx++;
			if (TransLog[i].PANLen > TransLog[i].sPAN.length)
				TransLog[i].PANLen = (short) TransLog[i].sPAN.length;
			MyHelper.memcpy(TransLog[i].Amt, 0, ptr, idx, 6);
		}
	}
};
