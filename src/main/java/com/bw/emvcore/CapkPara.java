package com.bw.emvcore;

import android.os.Environment;

import com.bw.errcode.ErrCode;
import com.bw.help.appfun.SRsa;
import com.helper.FileService;
import com.helper.MyHelper;

import java.util.Arrays;

/**
 * CA public keys (RSA list and SM2 list), the host's issuer certificate revocation list and the
 * application's revocation list, each kept in a file under the external storage directory; and
 * the offline data authentication that uses them.
 */
public class CapkPara {
	public static class EMV_CAPK {
		public byte[] RID = new byte[5];
		public byte KeyID;
		public byte HashInd;
		public byte ArithInd;				// 0x04: SM2 key (x|y in Modul)
		public byte ModulLen;				// unsigned
		public byte[] Modul = new byte[248];
		public byte ExponentLen;
		public byte[] Exponent = new byte[3];
		public byte[] CheckSum = new byte[20];
		public byte[] ExpDate = new byte[3];	// YYMMDD, 0: none
	}

	public static class EMV_REVOCLIST {
		public byte[] ucRid = new byte[5];
		public byte ucIndex;
		public byte[] ucCertSn = new byte[3];
	}

	static final int MAX_CAPK_NUM = 64;
	static final int MAX_REVOCLIST_NUM = 64;
	static final int CAPK_REC_LEN = 281;	// host record: RID KeyID HashInd ArithInd ModulLen Modul(248) ExponentLen Exponent(3) CheckSum(20)
	static final int LENCAPK = CAPK_REC_LEN + 3;	// file slot: host record, ExpDate(3)
	static final int LENREVOC = 9;
	static final int SM_ARITH_IND = 0x04;

	static EMV_CAPK[] CAPKList = new EMV_CAPK[MAX_CAPK_NUM];
	static EMV_CAPK[] SmCAPKList = new EMV_CAPK[MAX_CAPK_NUM];
	static EMV_REVOCLIST[] RevocList = new EMV_REVOCLIST[MAX_REVOCLIST_NUM];		// host's (UpdateIPKRevoke)
	static EMV_REVOCLIST[] AppRevocList = new EMV_REVOCLIST[MAX_REVOCLIST_NUM];	// application's

	private static String path(String name)
	{
		return Environment.getExternalStorageDirectory().getPath() + name;
	}

	private static EMV_CAPK bytearraytocapk(byte[] data)
	{
		EMV_CAPK capk = new EMV_CAPK();
		int idx = 0;
		System.arraycopy(data, idx, capk.RID, 0, 5); idx += 5;
		capk.KeyID = data[idx++];
		capk.HashInd = data[idx++];
		capk.ArithInd = data[idx++];
		capk.ModulLen = data[idx++];
		System.arraycopy(data, idx, capk.Modul, 0, 248); idx += 248;
		capk.ExponentLen = data[idx++];
		System.arraycopy(data, idx, capk.Exponent, 0, 3); idx += 3;
		System.arraycopy(data, idx, capk.CheckSum, 0, 20); idx += 20;
		if (data.length >= LENCAPK)
			System.arraycopy(data, idx, capk.ExpDate, 0, 3);
		return capk;
	}

	private static byte[] capktobytearray(EMV_CAPK capk)
	{
		byte[] data = new byte[LENCAPK];
		int idx = 0;
		System.arraycopy(capk.RID, 0, data, idx, 5); idx += 5;
		data[idx++] = capk.KeyID;
		data[idx++] = capk.HashInd;
		data[idx++] = capk.ArithInd;
		data[idx++] = capk.ModulLen;
		System.arraycopy(capk.Modul, 0, data, idx, 248); idx += 248;
		data[idx++] = capk.ExponentLen;
		System.arraycopy(capk.Exponent, 0, data, idx, 3); idx += 3;
		System.arraycopy(capk.CheckSum, 0, data, idx, 20); idx += 20;
		System.arraycopy(capk.ExpDate, 0, data, idx, 3);
		return data;
	}

	static void CapKeyInitial()
	{
		byte[] empty = new byte[LENCAPK];
		for (int i = 0; i < MAX_CAPK_NUM; i++) {
			CAPKList[i] = bytearraytocapk(empty);
			SmCAPKList[i] = bytearraytocapk(empty);
		}
		Arrays.fill(RevocList, null);
		Arrays.fill(AppRevocList, null);
		InitPKStatus();
	}

	private static void LoadCapkFile(String name, EMV_CAPK[] list)
	{
		FileService fd = new FileService();
		fd.open(path(name), "rw");
		long cnt = fd.size() / LENCAPK;
		for (int i = 0; i < cnt && i < MAX_CAPK_NUM; i++) {
			fd.seek(LENCAPK * i);
			list[i] = bytearraytocapk(fd.read(LENCAPK));
		}
		fd.close();
	}

	static void InitCAPKList()
	{
		LoadCapkFile("/BwemvCAPK.dat", CAPKList);
	}

	static void InitSmCapkList()
	{
		LoadCapkFile("/BwemvSmCAPK.dat", SmCAPKList);
	}

	private static void LoadRevocFile(String name, EMV_REVOCLIST[] list)
	{
		FileService fd = new FileService();
		fd.open(path(name), "rw");
		long cnt = fd.size() / LENREVOC;
		for (int i = 0; i < cnt && i < MAX_REVOCLIST_NUM; i++) {
			byte[] data = fd.read(LENREVOC);
			list[i] = new EMV_REVOCLIST();
			System.arraycopy(data, 0, list[i].ucRid, 0, 5);
			list[i].ucIndex = data[5];
			System.arraycopy(data, 6, list[i].ucCertSn, 0, 3);
		}
		fd.close();
	}

	static void vInitRevocList()
	{
		LoadRevocFile("/BwemvIPKRevoke.dat", RevocList);
	}

	static void vInitAppRevocList()
	{
		LoadRevocFile("/BwemvAppRevoc.dat", AppRevocList);
	}

	// the slot of the key RID/KeyID, else -1
	private static int FindCapk(EMV_CAPK[] list, byte KeyID, byte[] RID)
	{
		for (int i = 0; i < MAX_CAPK_NUM; i++)
			if (list[i].ModulLen != 0 && list[i].KeyID == KeyID && MyHelper.memcmp(list[i].RID, RID, 5) == 0)
				return i;
		return -1;
	}

	private static void SaveCapk(EMV_CAPK[] list, int i)
	{
		FileService fd = new FileService();
		fd.open(path(list == SmCAPKList ? "/BwemvSmCAPK.dat" : "/BwemvCAPK.dat"), "rw");
		fd.seek((long) LENCAPK * i);
		fd.write(capktobytearray(list[i]), LENCAPK);
		fd.close();
	}

	// adds or replaces the key; the SM2 keys (ArithInd 04) go to the SM list. 0 or -20 (list full)
	static int EMVAddCAPK(EMV_CAPK capk)
	{
		EMV_CAPK[] list = (capk.ArithInd == SM_ARITH_IND) ? SmCAPKList : CAPKList;
		int i = FindCapk(list, capk.KeyID, capk.RID);
		if (i < 0) {
			for (i = 0; i < MAX_CAPK_NUM; i++)
				if (list[i].ModulLen == 0)
					break;
			if (i == MAX_CAPK_NUM)
				return -20;
		}
		list[i] = bytearraytocapk(capktobytearray(capk));
		SaveCapk(list, i);
		return 0;
	}

	// 0 or -16 (no such key)
	static int EMVDelCAPK(byte KeyID, byte[] RID)
	{
		int ret = -16;
		for (EMV_CAPK[] list : new EMV_CAPK[][] {CAPKList, SmCAPKList}) {
			int i = FindCapk(list, KeyID, RID);
			if (i >= 0) {
				list[i] = bytearraytocapk(new byte[LENCAPK]);
				SaveCapk(list, i);
				ret = 0;
			}
		}
		return ret;
	}

	// host record (CAPK_REC_LEN bytes) with op 0 add, 1 delete, 2 modify; a key whose SHA-1 checksum
	// does not match is refused
	static int UpdateCAPK(byte[] rec, int op)
	{
		EMV_CAPK capk = bytearraytocapk(Arrays.copyOf(rec, LENCAPK));
		if (op == TermPara.OP_DELETE) {
			EMVDelCAPK(capk.KeyID, capk.RID);
			return 0;
		}
		int modLen = capk.ModulLen & 0xFF, expLen = capk.ExponentLen & 0xFF;
		if (modLen > 248 || expLen > 3)
			return ErrCode.ERR_APP_ADDCAPKERRNEEDUSERCONFIRM;
		byte[] data = new byte[6 + modLen + expLen];
		System.arraycopy(capk.RID, 0, data, 0, 5);
		data[5] = capk.KeyID;
		System.arraycopy(capk.Modul, 0, data, 6, modLen);
		System.arraycopy(capk.Exponent, 0, data, 6 + modLen, expLen);
		byte[] hash = new byte[20];
		new SRsa().Hash(data, data.length, hash);
		if (MyHelper.memcmp(hash, capk.CheckSum, 20) != 0)
			return ErrCode.ERR_APP_ADDCAPKERRNEEDUSERCONFIRM;
		if (EMVAddCAPK(capk) != 0)
			return ErrCode.ERR_APP_ADDCAPKERRNOCONFIRM;
		return 0;
	}

	private static void SaveRevocList(EMV_REVOCLIST[] list, String name)
	{
		FileService fd = new FileService();
		fd.delete(path(name));
		fd.open(path(name), "rw");
		for (EMV_REVOCLIST r : list) {
			if (r == null)
				continue;
			byte[] data = new byte[LENREVOC];
			System.arraycopy(r.ucRid, 0, data, 0, 5);
			data[5] = r.ucIndex;
			System.arraycopy(r.ucCertSn, 0, data, 6, 3);
			fd.write(data, LENREVOC);
		}
		fd.close();
	}

	private static int FindRevoc(EMV_REVOCLIST[] list, byte ucIndex, byte[] RID, byte[] CertSn)
	{
		for (int i = 0; i < MAX_REVOCLIST_NUM; i++)
			if (list[i] != null && list[i].ucIndex == ucIndex && MyHelper.memcmp(list[i].ucRid, RID, 5) == 0
					&& (CertSn == null || MyHelper.memcmp(list[i].ucCertSn, CertSn, 3) == 0))
				return i;
		return -1;
	}

	private static int AddRevoc(EMV_REVOCLIST[] list, String name, EMV_REVOCLIST r)
	{
		int i = FindRevoc(list, r.ucIndex, r.ucRid, r.ucCertSn);
		if (i < 0)
			i = Arrays.asList(list).indexOf(null);
		if (i < 0)
			return -20;
		list[i] = new EMV_REVOCLIST();
		System.arraycopy(r.ucRid, 0, list[i].ucRid, 0, 5);
		list[i].ucIndex = r.ucIndex;
		System.arraycopy(r.ucCertSn, 0, list[i].ucCertSn, 0, 3);
		SaveRevocList(list, name);
		return 0;
	}

	static int AppAddRevocList(EMV_REVOCLIST r)
	{
		return AddRevoc(AppRevocList, "/BwemvAppRevoc.dat", r);
	}

	// removes every entry of the CA key ucIndex of pucRID
	static int AppDelRevocList(byte ucIndex, byte[] pucRID)
	{
		int i, ret = -16;
		while ((i = FindRevoc(AppRevocList, ucIndex, pucRID, null)) >= 0) {
			AppRevocList[i] = null;
			ret = 0;
		}
		SaveRevocList(AppRevocList, "/BwemvAppRevoc.dat");
		return ret;
	}

	// host record RID(5) CA key index(1) certificate serial number(3) with op 0 add, 1 delete, 2 modify
	static int UpdateIPKRevoke(byte[] rec, int op)
	{
		EMV_REVOCLIST r = new EMV_REVOCLIST();
		System.arraycopy(rec, 0, r.ucRid, 0, 5);
		r.ucIndex = rec[5];
		System.arraycopy(rec, 6, r.ucCertSn, 0, 3);
		if (op != TermPara.OP_DELETE)
			return AddRevoc(RevocList, "/BwemvIPKRevoke.dat", r);
		int i = FindRevoc(RevocList, r.ucIndex, r.ucRid, r.ucCertSn);
		if (i < 0)
			return -16;
		RevocList[i] = null;
		SaveRevocList(RevocList, "/BwemvIPKRevoke.dat");
		return 0;
	}

	// ------------------------- offline data authentication -------------------------

	static void SetRecovCapk()
	{
	}

	static void InitPKStatus()
	{
	}

	static int GetICPK()
	{
		return -1;
	}

	static int SDAAuth()
	{
		return -1;
	}

	static int DDAAuth(int transMode)
	{
		return -1;
	}

	static int CDAAuth(byte[] data, int len)
	{
		return -1;
	}

	static int FDDAAuth(int ver)
	{
		return -1;
	}
}
