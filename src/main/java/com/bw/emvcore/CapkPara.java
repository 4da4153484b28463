package com.bw.emvcore;

import android.os.Environment;

import com.android.sm.SM;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.bw.errcode.ErrCode;
import com.bw.help.appfun.SRsa;
import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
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
	/**
	 * 5 + 1 + 1 + 1 + 1 + 248 + 1 + 3 + 20 = 281. bytearraytocapk and capktobytearray use these
	 * same offsets, so a field size and this sum must change together.
	 */
	static final int CAPK_REC_LEN = 281;	// host record: RID KeyID HashInd ArithInd ModulLen Modul(248) ExponentLen Exponent(3) CheckSum(20)
	/**
	 * Slot i of a key file starts at byte 284 * i.
	 */
	static final int LENCAPK = CAPK_REC_LEN + 3;	// file slot: host record, ExpDate(3)
	/**
	 * RID(5), CA key index(1) and certificate serial number(3).
	 */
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

	/**
	 * Needs at least CAPK_REC_LEN bytes. ExpDate is read only when a whole slot is given, else it
	 * stays zero.
	 */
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

	/**
	 * Every key slot holds an all-zero key, so list entries are never null and ModulLen 0 marks a
	 * free slot. A revocation slot is free when it is null.
	 */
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

	/**
	 * Slot index equals file position, so a deleted (zeroed) slot keeps its place. A trailing
	 * partial record and slots past MAX_CAPK_NUM are ignored.
	 */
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

	/**
	 * Reads sequentially. SaveRevocList writes only the non-null entries, packed, so an entry's
	 * index may change after a reload.
	 */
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
		// A free slot never matches, even when its KeyID and RID do.
		for (int i = 0; i < MAX_CAPK_NUM; i++)
			if (list[i].ModulLen != 0 && list[i].KeyID == KeyID && MyHelper.memcmp(list[i].RID, RID, 5) == 0)
				return i;
		return -1;
	}

	/**
	 * The file is chosen by the identity of the array, so only CAPKList or SmCAPKList itself may
	 * be passed. Only slot i is rewritten.
	 */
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
		// The same RID and KeyID may be present in both lists.
		EMV_CAPK[] list = (capk.ArithInd == SM_ARITH_IND) ? SmCAPKList : CAPKList;
		int i = FindCapk(list, capk.KeyID, capk.RID);
		if (i < 0) {
			// A new key takes the first free slot. When the list is full nothing is written.
			for (i = 0; i < MAX_CAPK_NUM; i++)
				if (list[i].ModulLen == 0)
					break;
			if (i == MAX_CAPK_NUM)
				return -20;
		}
		// Stored through serialisation, so the list holds fresh arrays and later changes to the
		// caller's capk do not reach it.
		list[i] = bytearraytocapk(capktobytearray(capk));
		SaveCapk(list, i);
		return 0;
	}

	// 0 or -16 (no such key)
	static int EMVDelCAPK(byte KeyID, byte[] RID)
	{
		int ret = ErrCode.EMV_NOT_FOUND;
		// The caller does not say which list, so the key is removed from both. The zeroed slot is
		// written back so a reload sees it free.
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
		// copyOf pads the host record with zero bytes, so ExpDate is 0 (none). A shorter rec is
		// zero-filled as well.
		EMV_CAPK capk = bytearraytocapk(Arrays.copyOf(rec, LENCAPK));
		// Returns 0 whether or not the key existed. Any other op adds or replaces.
		if (op == TermPara.OP_DELETE) {
			EMVDelCAPK(capk.KeyID, capk.RID);
			return 0;
		}
		// Both lengths are unsigned bytes. A larger value would overrun Modul or Exponent below.
		int modLen = capk.ModulLen & 0xFF, expLen = capk.ExponentLen & 0xFF;
		if (modLen > 248 || expLen > 3)
			return ErrCode.ERR_APP_ADDCAPKERRNEEDUSERCONFIRM;
		// Checksum input is RID, index, modulus, exponent. With a 248-byte modulus and a 3-byte
		// exponent it is 6 + 248 + 3 = 257 bytes.
		byte[] data = new byte[6 + modLen + expLen];
		System.arraycopy(capk.RID, 0, data, 0, 5);
		data[5] = capk.KeyID;
		System.arraycopy(capk.Modul, 0, data, 6, modLen);
		System.arraycopy(capk.Exponent, 0, data, 6 + modLen, expLen);
		byte[] hash = new byte[20];
		new SRsa().Hash(data, data.length, hash);
		if (MyHelper.memcmp(hash, capk.CheckSum, 20) != 0)
			return ErrCode.ERR_APP_ADDCAPKERRNEEDUSERCONFIRM;
		// A full list gives a different error than a bad checksum.
		if (EMVAddCAPK(capk) != 0)
			return ErrCode.ERR_APP_ADDCAPKERRNOCONFIRM;
		return 0;
	}

	/**
	 * The file is recreated holding only the non-null entries, in array order.
	 */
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

	/**
	 * A null CertSn matches any serial number of that CA key.
	 */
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
		// An identical entry is rewritten in place, so no duplicate is made. Otherwise the first
		// null slot is used, and -20 is returned when there is none.
		int i = FindRevoc(list, r.ucIndex, r.ucRid, r.ucCertSn);
		if (i < 0)
			i = Arrays.asList(list).indexOf(null);
		if (i < 0)
			return -20;
		// Fields are copied, so the caller's object is not kept.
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
		int i, ret = ErrCode.EMV_NOT_FOUND;
		// FindRevoc returns the first match only, so the loop repeats until none is left. The file
		// is saved even when nothing matched.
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
		// rec must have at least 9 bytes.
		EMV_REVOCLIST r = new EMV_REVOCLIST();
		System.arraycopy(rec, 0, r.ucRid, 0, 5);
		r.ucIndex = rec[5];
		System.arraycopy(rec, 6, r.ucCertSn, 0, 3);
		// Add and modify both go through AddRevoc. An entry differing only in serial number is
		// added next to the old one.
		if (op != TermPara.OP_DELETE)
			return AddRevoc(RevocList, "/BwemvIPKRevoke.dat", r);
		int i = FindRevoc(RevocList, r.ucIndex, r.ucRid, r.ucCertSn);
		if (i < 0)
			return ErrCode.EMV_NOT_FOUND;
		RevocList[i] = null;
		SaveRevocList(RevocList, "/BwemvIPKRevoke.dat");
		return 0;
	}

	// ------------------------- offline data authentication -------------------------

	static EMV_CAPK RecovCapk;				// CA public key of the card (RID of the AID, index 8F), null: none
	static byte[] IssPK, IssPKExp;		// recovered issuer public key (RSA modulus and exponent, SM2: x|y), null: not yet
	static byte[] IcPK, IcPKExp;			// recovered ICC public key

	/**
	 * The RID is the first 5 bytes of the AID (4F) and the key index is the first byte of 8F.
	 * RecovCapk is cleared first so a failed lookup leaves no key from an earlier card.
	 */
	static void SetRecovCapk()
	{
		EMV_CAPK[] list = (TermPara.g_bDABySM == 1) ? SmCAPKList : CAPKList;
		byte[] aid = Tlv_Fci.EMVGetTLVData((short) 0x4F);
		byte[] idx = Tlv_Fci.EMVGetTLVData((short) 0x8F);
		RecovCapk = null;
		if (aid == null || aid.length < 5 || idx == null)
			return;
		int i = FindCapk(list, idx[0], aid);
		if (i >= 0)
			RecovCapk = list[i];
	}

	/**
	 * The recovered keys are cached by GetIssPK and GetICPK, so they must be cleared before the
	 * next card.
	 */
	static void InitPKStatus()
	{
		IssPK = IssPKExp = IcPK = IcPKExp = null;
	}

	/**
	 * Null parts count as empty, so optional tags such as a remainder can be passed directly.
	 */
	private static byte[] Cat(byte[]... parts)
	{
		int len = 0, idx = 0;
		for (byte[] p : parts)
			len += (p == null) ? 0 : p.length;
		byte[] out = new byte[len];
		for (byte[] p : parts)
			if (p != null) {
				System.arraycopy(p, 0, out, idx, p.length);
				idx += p.length;
			}
		return out;
	}

	private static void SetEle(int id, byte[] src, int off, int len)
	{
		System.arraycopy(src, off, Elements.k_EmvData[id].Data, 0, len);
		Elements.k_EmvData[id].DataLen = len;
	}

	/**
	 * 0x25 gives 25. Nibbles are not checked to be at most 9.
	 */
	private static int Bcd(byte b)
	{
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	// data ^ exp mod mod, as many bytes as the modulus; null when data is not as long as the modulus
	private static byte[] RsaRecover(byte[] data, byte[] mod, byte[] exp)
	{
		if (data == null || mod == null || exp == null || data.length != mod.length)
			return null;
		// The signum 1 makes the bytes unsigned. toByteArray may add a leading 00 sign byte or
		// drop leading zeros, so the result is right-aligned to the modulus length. For a 128-byte
		// modulus, a 129-byte result loses its 00 and a 127-byte result gains one.
		byte[] r = new BigInteger(1, data).modPow(new BigInteger(1, exp), new BigInteger(1, mod)).toByteArray();
		byte[] out = new byte[mod.length];
		int len = Math.min(r.length, out.length);
		System.arraycopy(r, r.length - len, out, out.length - len, len);
		return out;
	}

	// 0 when the recovered data has header 6A, format fmt, trailer BC and the SHA-1 of rec[1..n-21) | ext
	private static int CheckRecov(byte[] rec, int fmt, byte[] ext)
	{
		// The hash covers the format byte up to the hash; the last 21 bytes are the 20-byte hash
		// and BC. For n = 128 the hashed part is rec[1..107), the hash rec[107..127) and BC
		// rec[127].
		int n = rec.length;
		if (rec[0] != 0x6A || rec[1] != fmt || rec[n - 1] != (byte) 0xBC)
			return -1;
		byte[] data = Cat(Arrays.copyOfRange(rec, 1, n - 21), ext);
		byte[] hash = new byte[20];
		new SRsa().Hash(data, data.length, hash);
		return MyHelper.memcmp(hash, 0, rec, n - 21, 20);
	}

	// 0 when the n-byte F-padded number at id[off] gives the leftmost digits of the PAN (5A) (whole: all of them)
	private static int CheckPan(byte[] id, int off, int n, int whole)
	{
		Elements.ELEMENT_DATA pan = Elements.k_EmvData[Elements.PAN];
		// Digits go high nibble first. PAN digits past DataLen count as F, so with whole set an F
		// in the certificate must meet the PAN's end.
		for (int i = 0; i < 2 * n; i++) {
			int c = (id[off + i / 2] >> ((i % 2 == 0) ? 4 : 0)) & 0x0F;
			int p = (i < 2 * pan.DataLen) ? (pan.Data[i / 2] >> ((i % 2 == 0) ? 4 : 0)) & 0x0F : 0x0F;
			// Without whole, the first F ends the number; fewer than 3 digits before it fails.
			if (c == 0x0F && whole == 0)
				return (i < 3) ? -1 : 0;
			if (c != p)
				return -1;
		}
		return 0;
	}

	// 0 when the certificate's expiry MMYY at rec[off] is not before the month of the transaction date (9A)
	private static int CheckCertDate(byte[] rec, int off)
	{
		byte[] date = Elements.k_EmvData[Elements.TRANS_DATE].Data;
		// MMYY: month at rec[off], year at rec[off + 1]. Adding 50 mod 100 makes YY 50..99 sort
		// before 00..49, so year 99 maps to 49 and 00 to 50. A certificate still passes during its
		// own expiry month.
		int cert = ((Bcd(rec[off + 1]) + 50) % 100) * 100 + Bcd(rec[off]);
		int now = ((Bcd(date[0]) + 50) % 100) * 100 + Bcd(date[1]);
		return (cert < now) ? -1 : 0;
	}

	// 0 unless the certificate serial number sn at rec[off] is in either revocation list
	private static int CheckRevoc(byte[] rec, int off)
	{
		// Entries are keyed by the CA key and the serial number. This needs RecovCapk, which
		// GetIssPK checks before any call.
		byte[] sn = Arrays.copyOfRange(rec, off, off + 3);
		if (FindRevoc(RevocList, RecovCapk.KeyID, RecovCapk.RID, sn) >= 0 || FindRevoc(AppRevocList, RecovCapk.KeyID, RecovCapk.RID, sn) >= 0)
			return -1;
		return 0;
	}

	// the n-byte public key at rec[off] completed by the remainder, or null
	private static byte[] GetKey(byte[] rec, int off, int n, byte[] rem)
	{
		// have is the key part inside the certificate, up to the 21 bytes of hash and BC. With a
		// 128-byte CA modulus and off 15, have = 92, so a 144-byte key needs a 52-byte remainder.
		int have = rec.length - 21 - off;
		if (n <= have)
			return Arrays.copyOfRange(rec, off, off + n);
		if (rem == null || rem.length != n - have)
			return null;
		return Cat(Arrays.copyOfRange(rec, off, off + have), rem);
	}

	// the static data to authenticate: the records', and the AIP when 9F4A lists it; null when 9F4A lists another tag
	private static byte[] GetStaticData()
	{
		// The AIP, when listed, follows the records' data.
		byte[] data = Arrays.copyOf(TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen);
		byte[] list = Tlv_Fci.EMVGetTLVData((short) 0x9F4A);
		if (list == null)
			return data;
		if (list.length != 1 || list[0] != (byte) 0x82)
			return null;
		return Cat(data, Tlv_Fci.EMVGetTLVData((short) 0x82));
	}

	// SM2 (PBOC SM): d is the signed part (n bytes, format fmt first) then the 64-byte signature r|s by key (x|y)
	// over the bytes of the signed part and ext (one character a byte), with the signer ID 1234567812345678. 0 or -1
	private static int SmCheck(byte[] key, byte[] d, int fmt, int n, byte[] ext)
	{
		// d must be exactly the signed part plus the 64-byte signature.
		if (key == null || d == null || n <= 0 || d.length != n + 64 || d[0] != fmt)
			return -1;
		byte[] msg = Cat(Arrays.copyOf(d, n), ext);
		SM sm = new SM();
		String px = BCDHelper.bcdToString(key, 0, 64), py = BCDHelper.bcdToString(key, 32, 64);
		String e = sm.Sm2_Digest(px, py, "1234567812345678", new String(msg, StandardCharsets.ISO_8859_1));
		if (e == null || sm.Sm2_Verify(px, py, e, BCDHelper.bcdToString(d, n, 128)) != 1)
			return -1;
		return 0;
	}

	// SM issuer certificate 90: 12 | issuer id(4) | MMYY | serial(3) | sign alg | key alg | param | key len | key, signature
	private static int SmGetIssPK()
	{
		byte[] cert = Tlv_Fci.EMVGetTLVData((short) 0x90);
		// Header: 1 + 4 + 2 + 3 + 1 + 1 + 1 + 1 = 14 bytes, and the key length is at cert[13]. A
		// missing or short certificate gives n 0, which SmCheck refuses.
		int n = (cert != null && cert.length > 14) ? 14 + (cert[13] & 0xFF) : 0;
		if (SmCheck(Arrays.copyOf(RecovCapk.Modul, 64), cert, 0x12, n, null) != 0 || CheckPan(cert, 1, 4, 0) != 0
				|| CheckCertDate(cert, 5) != 0 || CheckRevoc(cert, 7) != 0)
			return -1;
		IssPK = Arrays.copyOfRange(cert, 14, n);
		return 0;
	}

	// SM ICC certificate 9F46: 14 | PAN(10) | MMYY | serial(3) | sign alg | key alg | param | key len | key, signature (with the static data)
	private static int SmGetICPK(byte[] sd)
	{
		byte[] cert = Tlv_Fci.EMVGetTLVData((short) 0x9F46);
		// Header: 1 + 10 + 2 + 3 + 1 + 1 + 1 + 1 = 20 bytes, and the key length is at cert[19].
		int n = (cert != null && cert.length > 20) ? 20 + (cert[19] & 0xFF) : 0;
		if (SmCheck(IssPK, cert, 0x14, n, sd) != 0 || CheckPan(cert, 1, 10, 1) != 0 || CheckCertDate(cert, 11) != 0)
			return -1;
		IcPK = Arrays.copyOfRange(cert, 20, n);
		return 0;
	}

	// SM signed static data 93: 13 | sign alg | data authentication code(2), signature (with the static data)
	private static int SmSDAAuth(byte[] sd)
	{
		byte[] ssad = Tlv_Fci.EMVGetTLVData((short) 0x93);
		// The signed part is 4 bytes: format, sign alg and the 2-byte code at ssad[2..4).
		if (SmCheck(IssPK, ssad, 0x13, 4, sd) != 0)
			return -1;
		SetEle(Elements.DAUTH_CODE, ssad, 2, 2);
		return 0;
	}

	// SM signed dynamic data 9F4B: 15 | sign alg | len | ICC dynamic data, signature (with the terminal's dynamic data)
	private static byte[] SmGetDynData(byte[] sdad, byte[] tdata)
	{
		// 3 header bytes plus the ICC dynamic data length. A short sdad gives n 0, which is
		// refused.
		int n = (sdad.length > 3) ? 3 + (sdad[2] & 0xFF) : 0;
		if (SmCheck(IcPK, sdad, 0x15, n, tdata) != 0)
			return null;
		return Arrays.copyOfRange(sdad, 3, n);
	}

	// issuer public key from 90 (92, 9F32) with the CA public key: 0 or -1
	private static int GetIssPK()
	{
		// Once recovered, the issuer key is reused for SDA, DDA and CDA until InitPKStatus.
		if (IssPK != null)
			return 0;
		if (RecovCapk == null)
			return -1;
		if (TermPara.g_bDABySM == 1)
			return SmGetIssPK();
		byte[] rem = Tlv_Fci.EMVGetTLVData((short) 0x92);
		byte[] exp = Tlv_Fci.EMVGetTLVData((short) 0x9F32);
		// 90 must be exactly as long as the CA modulus, else RsaRecover gives null.
		byte[] rec = RsaRecover(Tlv_Fci.EMVGetTLVData((short) 0x90), Arrays.copyOf(RecovCapk.Modul, RecovCapk.ModulLen & 0xFF),
				Arrays.copyOf(RecovCapk.Exponent, RecovCapk.ExponentLen));
		// The signature check comes first, so the PAN, date and serial number are read only from
		// recovered data that checked out. The hash adds the remainder, then the exponent.
		if (rec == null || exp == null || CheckRecov(rec, 0x02, Cat(rem, exp)) != 0 || CheckPan(rec, 2, 4, 0) != 0
				|| CheckCertDate(rec, 6) != 0 || CheckRevoc(rec, 8) != 0)
			return -1;
		// The key length is at rec[13] and the key starts at rec[15].
		IssPK = GetKey(rec, 15, rec[13] & 0xFF, rem);
		IssPKExp = exp;
		return (IssPK == null) ? -1 : 0;
	}

	// issuer and ICC public keys (9F46, 9F48, 9F47 and the static data): 0 or -1
	static int GetICPK()
	{
		byte[] sd = GetStaticData();
		// sd is null when 9F4A lists a tag other than the AIP, and the authentication fails.
		if (GetIssPK() != 0 || sd == null)
			return -1;
		if (TermPara.g_bDABySM == 1)
			return SmGetICPK(sd);
		byte[] rem = Tlv_Fci.EMVGetTLVData((short) 0x9F48);
		byte[] exp = Tlv_Fci.EMVGetTLVData((short) 0x9F47);
		byte[] rec = RsaRecover(Tlv_Fci.EMVGetTLVData((short) 0x9F46), IssPK, IssPKExp);
		// The ICC hash also covers the static data, after the remainder and exponent.
		if (rec == null || exp == null || CheckRecov(rec, 0x04, Cat(rem, exp, sd)) != 0 || CheckPan(rec, 2, 10, 1) != 0
				|| CheckCertDate(rec, 12) != 0)
			return -1;
		// The key length is at rec[19] and the key starts at rec[21].
		IcPK = GetKey(rec, 21, rec[19] & 0xFF, rem);
		IcPKExp = exp;
		return (IcPK == null) ? -1 : 0;
	}

	// signed static application data 93; keeps the data authentication code 9F45. 0 or -1
	static int SDAAuth()
	{
		byte[] sd = GetStaticData();
		if (GetIssPK() != 0 || sd == null)
			return -1;
		if (TermPara.g_bDABySM == 1)
			return SmSDAAuth(sd);
		byte[] rec = RsaRecover(Tlv_Fci.EMVGetTLVData((short) 0x93), IssPK, IssPKExp);
		if (rec == null || CheckRecov(rec, 0x03, sd) != 0)
			return -1;
		// The data authentication code is at rec[3..5), after 6A, format and hash algorithm.
		SetEle(Elements.DAUTH_CODE, rec, 3, 2);
		return 0;
	}

	// the ICC dynamic data of the signed dynamic data (9F4B) over the terminal's dynamic data, or null; keeps 9F4C
	private static byte[] GetDynData(byte[] sdad, byte[] tdata)
	{
		byte[] dyn;
		if (IcPK == null || sdad == null)
			return null;
		if (TermPara.g_bDABySM == 1)
			dyn = SmGetDynData(sdad, tdata);
		else {
			byte[] rec = RsaRecover(sdad, IcPK, IcPKExp);
			// rec[3] is the ICC dynamic data length L, which must end before the hash: 4 + L <= n
			// - 21, so L <= n - 25.
			if (rec == null || CheckRecov(rec, 0x05, tdata) != 0 || (rec[3] & 0xFF) > rec.length - 25)
				return null;
			dyn = Arrays.copyOfRange(rec, 4, 4 + (rec[3] & 0xFF));
		}
		// dyn[0] is the ICC dynamic number length, 2 to 8, and that many bytes must follow it.
		if (dyn == null || dyn.length < 1 || dyn[0] < 2 || dyn[0] > 8 || dyn[0] >= dyn.length)
			return null;
		SetEle(Elements.IC_DYNUM, dyn, 1, dyn[0]);
		return dyn;
	}

	// INTERNAL AUTHENTICATE with the DDOL data: 0, -2 / -4 (command or response error), -1 (failed)
	static int DDAAuth(int transMode)
	{
		byte[] ddol = new byte[256], buf = new byte[256], rsp = new byte[512], sw = new byte[2];
		int ret, len, dlen;

		if (Elements.k_EmvData[Elements.DDOL].DataLen != 0) {
			dlen = Elements.k_EmvData[Elements.DDOL].DataLen;
			System.arraycopy(Elements.k_EmvData[Elements.DDOL].Data, 0, ddol, 0, dlen);
		} else {
			// When the card gave no DDOL, the application's default is used; its first byte is the
			// length.
			dlen = AppList.k_AppList[AppList.k_SelAppNo].dDOL[0] & 0xFF;
			System.arraycopy(AppList.k_AppList[AppList.k_SelAppNo].dDOL, 1, ddol, 0, dlen);
		}
		// A DDOL without the unpredictable number 9F37 fails before any command is sent.
		if (Tlv_Fci.SearchTLV(1, (short) 0x9F37, ddol, dlen) == null)
			return -1;
		len = Tlv_Fci.ProcDOL(0, transMode, ddol, dlen, buf);
		if (len < 0)
			return -1;
		// Only transMode 4 uses the contactless reader.
		if (transMode == 4)
			ret = PosPicc.PiccInteralAuth(buf, len, rsp, sw);
		else
			ret = PosIcc.IccInteralAuth(buf, len, rsp, sw);
		if (ret < 0)
			return ret;
		// Format 80 carries the signed data as the whole template; format 77 carries it in 9F4B.
		byte[] sdad = Tlv_Fci.SearchTLV(0, (rsp[0] == (byte) 0x80) ? (short) 0x80 : (short) 0x9F4B, rsp, ret);
		// Checked against the element buffer before SetEle copies into it.
		if ((rsp[0] != (byte) 0x80 && rsp[0] != 0x77) || sdad == null || sdad.length > Elements.k_EmvData[Elements.SD_APPDATA].Data.length)
			return ErrCode.EMV_RSP_ERR;
		SetEle(Elements.SD_APPDATA, sdad, 0, sdad.length);
		// The terminal dynamic data is the DDOL data sent in the command.
		return (GetDynData(sdad, Arrays.copyOf(buf, len)) == null) ? -1 : 0;
	}

	// CDA on the GENERATE AC response; data: PDOL, CDOL values and the response less 9F4B. 0, -30 (CID differs), -1
	static int CDAAuth(byte[] data, int len)
	{
		byte[] dyn = GetDynData(Tlv_Fci.EMVGetTLVData((short) 0x9F4B), Tlv_Fci.EMVGetTLVData((short) 0x9F37));
		// Layout: length, ICC dynamic number (dyn[0] bytes), CID, AC(8) and the 20-byte
		// transaction data hash, so 1 + dyn[0] + 1 + 8 + 20 = dyn[0] + 30 bytes.
		if (dyn == null || dyn.length < dyn[0] + 30)
			return -1;
		if (dyn[dyn[0] + 1] != Elements.k_EmvData[Elements.CID].Data[0])
			return ErrCode.EMV_CID_ERR;
		byte[] hash = new byte[20];
		new SRsa().Hash(data, len, hash);
		if (MyHelper.memcmp(hash, 0, dyn, dyn[0] + 10, 20) != 0)
			return -1;
		SetEle(Elements.AC, dyn, dyn[0] + 2, 8);
		return 0;
	}

	// fDDA on the signed dynamic data of the GPO response; ver 0: 9F37, 1: 9F37 9F02 5F2A 9F69. 0 or -1
	static int FDDAAuth(int ver)
	{
		byte[] tdata = Tlv_Fci.EMVGetTLVData((short) 0x9F37);
		// The order matters, as the signature covers these bytes concatenated.
		if (ver == 1)
			tdata = Cat(tdata, Tlv_Fci.EMVGetTLVData((short) 0x9F02), Tlv_Fci.EMVGetTLVData((short) 0x5F2A), Tlv_Fci.EMVGetTLVData((short) 0x9F69));
		return (GetDynData(Tlv_Fci.EMVGetTLVData((short) 0x9F4B), tdata) == null) ? -1 : 0;
	}
}
