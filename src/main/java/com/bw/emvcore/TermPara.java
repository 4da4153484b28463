/*
 * Keeps the EMV kernel's terminal-wide state in static fields and stores two fixed-layout records
 * on external storage: a 302-byte EMV_PARAM record in BwEmvTermP.dat and a 55-byte TERM_INFO
 * record in BwTermInfo.dat. A third file, Bwexceptionfile, holds a list of 12-byte card records.
 * iniTerminal is the start-up path. InitTermPara and EMVGetTermInfo each either load their record
 * or, when the file is empty, fill in defaults and write them back; they also create the
 * k_TermParam and TermInfo singletons that EMVSetParameter and SaveTermInfo later dereference.
 * UpDateExceptionFile edits the exception records on disk, while CheckExceptionFile matches the
 * current card against the pExceptionFileBuf buffer and flags the TVR on a hit. The other statics
 * are per-transaction buffers, flags and constant codes, some of which InitTermAppList clears
 * along with the AppList tables.
 */
package com.bw.emvcore;

import android.content.SharedPreferences;
import android.os.Environment;

import com.helper.BCDHelper;
import com.helper.FileService;
import com.helper.MyHelper;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Every member is static, so a single terminal configuration is shared by the whole process and no
 * instance is ever needed.
 */
public class TermPara {

    public static BigInteger AuthAmt;//国际卡UI处需要显示的授权金额
    public static BigInteger CashBackAmt = BigInteger.valueOf(0);//国际卡 UI处需要显示的返现金额
    public static BigInteger AmtAuthBin;
    public static BigInteger AmtOtherBin;
    public static int g_forceprint = 0;
    public static int OnlineFlag = 0; //有效,登记联机过程是否真的做过和脱机交易有别，脱机交易可以得到对方返回的授权码
    public static int k_RandSelectNum = 0;
    public static int IcAuthFailFlag = 0; //执行外部认证是否成功
    /**
     * Fixed 2048-byte buffer; k_IcAuthDataLen says how much of it is filled, and InitTermAppList
     * zeroes both before each card.
     */
    public static byte[] k_IcAuthData = new byte[2048];// 从IC 卡读取的数据
    public static int k_IcAuthDataLen = 0;// IC 卡读取数据长度
    public static byte[] g_onlinepin = new byte[20];// 联机pin 保存联机pin 缓冲区
    public static int readlog = 0;

    //以下变量是终端参数
    public static int k_PrintReceipt = 0;

    /**
     * Only the first ScriptResultLen bytes of ScriptResult are meaningful; EMVGetScriptResult
     * returns a copy of that prefix, or null while the length is 0.
     */
    public static int ScriptResultLen = 0;//发卡行脚本返回结果长度
    public static byte[] ScriptResult = new byte[80];//发卡行脚本返回结果

    /**
     * Concatenated 12-byte exception records that CheckExceptionFile scans; while it is null the
     * check reports no match.
     */
    static byte[] pExceptionFileBuf;
    static byte[] pSpTime = new byte[10];

    public static byte[] CDAData = new byte[1024]; //保存CDA签名数据
    public static int CDADataLen = 0; //CDA签名数据长度
    public static int CurCDADataLen = 0;
    public static int CDAFlag = 0;	//0, 生成AC时内部认证
    //1, 所有的AC都内部认证
    //2, 最后一次AC(TC或者AAC)时内部认证
    public static int g_bDABySM = 0;

    // 交易类型
    public static final int EMV_CASH = 1;		//现金交易
    /**
     * Codes 1 through 128 are each a single bit, but 144 and above are plain codes whose bits
     * overlap earlier ones (144 = 128 + 16), so they cannot be told apart by masking.
     */
    public static final int EMV_GOODS = 2;		//购物交易
    public static final int EMV_SERVICE = 4;		//无卡消费
    public static final int EMV_CASHBACK = 8;		//现金返还
    public static final int EMV_INQUIRY = 16;	//余额查询
    public static final int EMV_TRANSFER = 32;	//转帐
    public static final int EMV_PAYMENT = 64;	//还款
    public static final int EMV_ADMIN = 128;	//系统管理
    public static final int EMV_CASHDEPOSIT = 144;//“存款”
    public static final int EMV_LOAD = 145;

    public static final int EMV_PREAUTH = 146;		//预授权
    public static final int EMV_LOAD_SPEC = 147;		//特定指定圈存
    public static final int EMV_LOAD_UNSPEC = 148;		//非特定指定圈存
    public static final int EMV_QBUSI = 149;		//Q业务
    public static final int EMV_PREAUTH_VOID = 150;		//预授权取消
    public static final int EMV_PREAUTH_COMPL = 151;		//预授权完成
    public static final int EMV_PREAUTH_COMPL_VOID = 160;	//预授权完成取消

    // 要显示的消息
    public static final int VERSION_INFO = 0;
    /**
     * Message IDs are plain integers with gaps: 19, 23 to 29 and 37 to 39 are not assigned here.
     */
    public static final int AMOUNT = 1;
    public static final int AMOUNT_OK = 2;
    public static final int APPROVED = 3;
    public static final int CALL_YOUR_BANK = 4;
    public static final int CANCEL_OR_ENTER = 5;
    public static final int CARD_READ_ERROR = 6;
    public static final int DECLINED = 7;
    public static final int ENTER_AMOUNT = 8;
    public static final int ENTER_PIN = 9;
    public static final int INCORRECT_PIN = 10;
    public static final int INSERT_CARD = 11;
    public static final int NOT_ACCEPTED = 12;
    public static final int PIN_OK = 13;
    public static final int PLEASE_WAIT = 14;
    public static final int PROCESSING_ERROR = 15;
    public static final int REMOVE_CARD = 16;
    public static final int USE_CHIP_READ = 17;
    public static final int USE_MAG_STRIPE = 18;
    public static final int UPDATE_PARA = 20;
    public static final int BATCH_UP = 21;
    public static final int PRINT_RECEIPT = 22;
    public static final int SET_SYSTIME = 30;
    public static final int SET_TIDMID = 31;
    public static final int SELECT_LANGUAGE = 32;
    public static final int SET_TAC = 33;
    public static final int SET_TRMPARA = 34;
    public static final int SET_TRANSTYPE = 35;
    public static final int SET_VLPPARA = 36;
    public static final int TRANS_REFUSED = 40;
    public static final int BYPASS_REFERRAL = 41;
    public static final int ACCEPT_TRANS = 42;
    public static final int DECLINE_TRANS = 43;
    public static final int FORCE_ONLINE = 44;
    public static final int TITLE_APP_SELECT = 45;
    public static final int MAGCARD_READ_ERROR = 46;
    public static final int EMV_LEVEL2_TEST = 47;
    public static final int PAX_TECH_LTD = 48;
    public static final int ENGLISH = 49;
    public static final int CHINESE = 50;
    public static final int SETUP_DATE = 51;
    public static final int YYMMDD = 52;
    public static final int CURRENT_DATE = 53;
    public static final int NEW_DATE = 54;
    public static final int SETUP_TIME = 55;
    public static final int HHMMSS = 56;
    public static final int TERMINAL_ID = 57;
    public static final int OLD_ID = 58;
    public static final int NEW_ID = 59;
    public static final int MERCHANT_ID = 60;
    public static final int TAC_DENIAL = 61;
    public static final int TAC_ONLINE = 62;
    public static final int TAC_DEFAULT = 63;
    public static final int OLD_TAC = 64;
    public static final int NEW_TAC = 65;
    public static final int FLOOR_LIMIT = 66;
    public static final int THRESHOLD = 67;
    public static final int TP = 68;
    public static final int MTP = 69;
    public static final int NEED_PIN = 70;
    public static final int ENTER_FOR_YES = 71;
    public static final int CANCEL_FOR_NO = 72;
    public static final int NO_APP_TRANS = 73;
    public static final int PRN_NO_PAPER = 74;
    public static final int PRN_PRINTING = 75;
    public static final int PUT_ON_BASE = 76;
    public static final int PRN_ERROR = 77;
    public static final int NO_BATCH_DATA = 78;
    public static final int ONLINE_ERROR = 79;
    public static final int READ_TRACK1_OK = 80;
    public static final int READ_TRACK2_OK = 81;
    public static final int READ_TRACK3_OK = 82;
    public static final int BATCH_UP_OK = 83;
    public static final int TRANS_COMPLETED = 84;
    public static final int TRANS_TERMINATED = 85;
    public static final int DIALING = 86;
    public static final int SERVICE_NOT_ALLOWED = 87;
    public static final int TITLE_TRANS_TYPE = 88;
    public static final int TRY_AGAIN = 89;
    public static final int WAIT_FOR_PIN = 90;
    public static final int STR_VLP = 91;
    public static final int VLP_TRANS_LIMIT = 92;
    public static final int LAST_PIN_TRY = 93;
    public static final int TRANS_AMOUNT = 94;
    public static final int CASHBACK_AMOUNT = 95;

    //为AID 更新操作定义
    public static final int OP_ADD = 0x00;
    /**
     * Values for UpDateExceptionFile's flag argument; any other value leaves the exception file
     * unchanged.
     */
    public static final int OP_DELETE = 0x01;
    public static final int OP_MODIFY = 0x02;
    //定义终端参数数据结构
    public static final int EMV_PARAM_SIZE = 302;

    /**
     * 55 bytes: 4 single-byte fields, three 6-byte amounts, two 2-byte big-endian counters, a
     * 6-byte and a 2-byte code, then 21 single-byte fields from bAppSelFlag through RFU, giving 4
     * + 18 + 4 + 8 + 21 = 55.
     */
    public static final int TERM_INFO_LEN = 55;

    /**
     * Serialized in field order as 256 + 2 + 15 + 8 + 1 + 3 + 5 + 1 + 1 + 2 + 2 + 2 bytes plus 4
     * for ReferCurrCon, which totals EMV_PARAM_SIZE = 302. Changing any array length shifts every
     * later offset in BwEmvTermP.dat.
     */
    public static class EMV_PARAM {
        public byte MerchName[] = new byte[256]; //记录商家名称
        public byte MerchCateCode[] =new byte[ 2];
        public byte MerchId[] =new byte[ 15]; //记录商家标示号
        public byte TermId[] = new byte[8];	//终端机标示号
        public byte TerminalType;		//终端机类型
        public byte Capability[] = new byte[3];	//终端机性能
        public byte ExCapability[] = new byte[5];	//终端机附加性能
        public byte TransCurrExp;		//交易货币代码指数（小数点位数）
        public byte ReferCurrExp;		//参考货币代码指数（小数点位数）
        public byte ReferCurrCode[] = new byte[2];	//参考货币代码
        public byte CountryCode[] = new byte[2];		//终端国家代码
        public byte TransCurrCode[] = new byte[2];	//交易货币代码
        /**
         * Only the low 32 bits are written to the file, high byte first, and read back as an
         * unsigned 32-bit value.
         */
        public long ReferCurrCon;		//参考货币代码转换为交易货币代码的转换因子
    }

    /**
     * Mirrors the 55-byte BwTermInfo.dat record. EMVGetTermInfo and SaveTermInfo handle the fields
     * in exactly this declaration order, so adding or reordering a field means changing both
     * methods and TERM_INFO_LEN.
     */
    public static class TERM_INFO {
        public byte bLanguage;
        public byte bBatchCapture;
        public byte bShowRandNum;
        public byte POSEntryMode;
        public byte[] AmtNet = new byte[6];
        public byte[] AmtAuthBin = new byte[6];
        public byte[] AmtTrans = new byte[6];
        /**
         * Stored as two bytes, high byte first, read back as unsigned and then narrowed to short,
         * so a stored 0x8000 comes back as -32768.
         */
        public short BatchTransNum;
        public short TransSeqCount;
        public byte[] AuthorCode = new byte[6];
        public byte[] AuthRespCode = new byte[2];
        public byte bAppSelFlag;
        public byte bCardRefer;
        public byte bForcedOnline;
        public byte bBypassPIN;
        public byte bEquippedPINPAD;
        public byte bEnterAmtSamePAD;
        public byte bHolderConfirm;
        public byte bIssuerRefer;
        public byte bSurportAdvices;
        public byte bSurportTAC;
        public byte bExceptionFile;
        public byte bDefaultTDOL;
        public byte bDefaultDDOL;
        public byte MagFailtoIC;
        public byte bActionRequired;
        public byte bTransType;
        public byte bGetDataPIN;
        public byte bSurportPSESel;
        public byte bLimitCheckAmtAll;
        public byte bTermEcSpt;	//Support Terminal ec
        byte RFU;
    }

    /**
     * Created by the first EMVGetTermInfo call; SaveTermInfo uses it directly, so that method must
     * run afterwards.
     */
    public static TERM_INFO TermInfo = null;

    /**
     * Loads TermInfo from BwTermInfo.dat or, when the file is empty, assigns defaults and writes
     * them as a fresh 55-byte record. An existing TermInfo object is reused, so its fields are
     * overwritten in place.
     */
    public static void EMVGetTermInfo() {
        byte[] TermInfoData;
        int Offset = 0;

        FileService fd = new FileService();
        if (TermInfo == null) {
            TermInfo = new TERM_INFO();
        }
        fd.open(Environment.getExternalStorageDirectory().getPath() + "/BwTermInfo.dat", "rw");
        // An empty file means first use: the record is built field by field, with Offset following
        // the same positions that the read branch uses.
        if (fd.size() == 0) {
            TermInfoData = new byte[TERM_INFO_LEN];
            Arrays.fill(TermInfoData, (byte) 0);
            TermInfo.bLanguage = (byte) 0x31;
            TermInfoData[Offset++] = TermInfo.bLanguage;
            TermInfo.bBatchCapture = 1;
            TermInfoData[Offset++] = TermInfo.bBatchCapture;
            TermInfo.bShowRandNum = 0;
            TermInfoData[Offset++] = TermInfo.bShowRandNum;
            TermInfo.POSEntryMode = 0x02;
            TermInfoData[Offset++] = TermInfo.POSEntryMode;
            Arrays.fill(TermInfo.AmtNet, (byte) 0);
            // The amounts, counters, codes and bAppSelFlag are only skipped over here. Their bytes
            // keep the zeros from the fill above, so a freshly written record stores them as 0.
            Offset += 6;
            Arrays.fill(TermInfo.AmtAuthBin, (byte) 0);
            Offset += 6;
            Arrays.fill(TermInfo.AmtTrans, (byte) 0);
            Offset += 6;
            TermInfo.BatchTransNum = 0;
            Offset += 2;
            TermInfo.TransSeqCount = 0;
            Offset += 2;
            // Skips AuthorCode (6 bytes), AuthRespCode (2) and then bAppSelFlag (1), which leaves
            // Offset at 35 for bCardRefer.
            Offset += 6;
            Offset += 2;
            Offset++;
            TermInfo.bCardRefer = 0;
            TermInfoData[Offset++] = TermInfo.bCardRefer;
            TermInfo.bForcedOnline = 0;
            TermInfoData[Offset++] = TermInfo.bForcedOnline;
            TermInfo.bBypassPIN = 1;
            TermInfoData[Offset++] = TermInfo.bBypassPIN;
            TermInfo.bEquippedPINPAD = 1;
            TermInfoData[Offset++] = TermInfo.bEquippedPINPAD;
            // Position 39, bEnterAmtSamePAD, is skipped and stays 0 in the record.
            Offset++;
            TermInfo.bHolderConfirm = 1;
            TermInfoData[Offset++] = TermInfo.bHolderConfirm;
            TermInfo.bIssuerRefer = 1;
            TermInfoData[Offset++] = TermInfo.bIssuerRefer;
            TermInfo.bSurportAdvices = 1;
            TermInfoData[Offset++] = TermInfo.bSurportAdvices;
            TermInfo.bSurportTAC = 1;
            TermInfoData[Offset++] = TermInfo.bSurportTAC;
            TermInfo.bExceptionFile = 1;
            TermInfoData[Offset++] = TermInfo.bExceptionFile;
            TermInfo.bDefaultTDOL = 1;
            TermInfoData[Offset++] = TermInfo.bDefaultTDOL;
            TermInfo.bDefaultDDOL = 1;
            TermInfoData[Offset++] = TermInfo.bDefaultDDOL;
            TermInfo.MagFailtoIC = (byte) 0x92;
            TermInfoData[Offset++] = TermInfo.MagFailtoIC;
            TermInfo.bActionRequired = 1;
            TermInfoData[Offset++] = TermInfo.bActionRequired;
            TermInfo.bTransType = 2;
            TermInfoData[Offset++] = TermInfo.bTransType;
            TermInfo.bGetDataPIN = 1;
            TermInfoData[Offset++] = TermInfo.bGetDataPIN;
            TermInfo.bSurportPSESel = 1;
            TermInfoData[Offset++] = TermInfo.bSurportPSESel;
            TermInfo.bLimitCheckAmtAll = 0;
            TermInfoData[Offset++] = TermInfo.bLimitCheckAmtAll;
            TermInfo.bTermEcSpt = 1;
            TermInfoData[Offset++] = TermInfo.bTermEcSpt;
            TermInfo.RFU = 0;
            TermInfoData[Offset++] = TermInfo.RFU;
            // After RFU, Offset is 55, equal to TERM_INFO_LEN, so the whole record is written in
            // one call.
            fd.write(TermInfoData, Offset);
            fd.close();
        } else {
            long ltmp = 0;
            long itmp = 0;
            // Reads a single record from the file start, in the layout shared with the default
            // branch and SaveTermInfo.
            TermInfoData = fd.read(TERM_INFO_LEN);
            TermInfo.bLanguage = TermInfoData[Offset++];
            TermInfo.bBatchCapture = TermInfoData[Offset++];
            TermInfo.bShowRandNum = TermInfoData[Offset++];
            TermInfo.POSEntryMode = TermInfoData[Offset++];
            MyHelper.memcpy(TermInfo.AmtNet, 0, TermInfoData, Offset, 6);
            Offset += 6;
            MyHelper.memcpy(TermInfo.AmtAuthBin, 0, TermInfoData, Offset, 6);
            Offset += 6;
            MyHelper.memcpy(TermInfo.AmtTrans, 0, TermInfoData, Offset, 6);
            Offset += 6;

            // Rebuilds BatchTransNum big-endian. Each byte is made unsigned by adding 0x100 when
            // it is negative, so bytes 0x01 and 0xFF give 256 + 255 = 511.
            itmp = TermInfoData[Offset++];
            itmp = itmp < 0 ? (0x100 + itmp) : itmp;
            itmp <<= 8;
            ltmp = ltmp + itmp;

            itmp = TermInfoData[Offset++];
            itmp = itmp < 0 ? (0x100 + itmp) : itmp;
            itmp <<= 0;
            ltmp = ltmp + itmp;

            TermInfo.BatchTransNum = (short) ltmp;

            // ltmp has to be cleared before the second counter, or BatchTransNum would be added
            // into TransSeqCount.
            ltmp = 0;
            itmp = TermInfoData[Offset++];
            itmp = itmp < 0 ? (0x100 + itmp) : itmp;
            itmp <<= 8;
            ltmp = ltmp + itmp;

            itmp = TermInfoData[Offset++];
            itmp = itmp < 0 ? (0x100 + itmp) : itmp;
            itmp <<= 0;
            ltmp = ltmp + itmp;

            TermInfo.TransSeqCount = (short) ltmp;

            System.arraycopy(TermInfoData, Offset, TermInfo.AuthorCode, 0, 6);
            Offset += 6;
            System.arraycopy(TermInfoData, Offset, TermInfo.AuthRespCode, 0, 2);
            Offset += 2;
            TermInfo.bAppSelFlag = TermInfoData[Offset];
            Offset++;
            TermInfo.bCardRefer = TermInfoData[Offset++];
            TermInfo.bForcedOnline = TermInfoData[Offset++];
            TermInfo.bBypassPIN = TermInfoData[Offset++];
            TermInfo.bEquippedPINPAD = TermInfoData[Offset++];
            TermInfo.bEnterAmtSamePAD = TermInfoData[Offset++];
            TermInfo.bHolderConfirm = TermInfoData[Offset++];
            TermInfo.bIssuerRefer = TermInfoData[Offset++];
            TermInfo.bSurportAdvices = TermInfoData[Offset++];
            TermInfo.bSurportTAC = TermInfoData[Offset++];
            TermInfo.bExceptionFile = TermInfoData[Offset++];
            TermInfo.bDefaultTDOL = TermInfoData[Offset++];
            TermInfo.bDefaultDDOL = TermInfoData[Offset++];
            TermInfo.MagFailtoIC = TermInfoData[Offset++];
            TermInfo.bActionRequired = TermInfoData[Offset++];
            TermInfo.bTransType = TermInfoData[Offset++];
            TermInfo.bGetDataPIN = TermInfoData[Offset++];
            TermInfo.bSurportPSESel = TermInfoData[Offset++];
            TermInfo.bLimitCheckAmtAll = TermInfoData[Offset++];
            TermInfo.bTermEcSpt = TermInfoData[Offset++];
            TermInfo.RFU = TermInfoData[Offset++];
            fd.close();
        }
    }

    /**
     * Serializes TermInfo into the same 55-byte layout that EMVGetTermInfo reads and writes it to
     * BwTermInfo.dat; TermInfo must already exist. Unlike the default branch there, every field is
     * written, including bAppSelFlag and bEnterAmtSamePAD.
     */
    static void SaveTermInfo() {
        int Offset = 0;

        byte[] TermInfoData = new byte[TERM_INFO_LEN];
        Arrays.fill(TermInfoData, (byte) 0);
        FileService fd = new FileService();
        fd.open(Environment.getExternalStorageDirectory().getPath() + "/BwTermInfo.dat", "rw");

        TermInfoData[Offset++] = TermInfo.bLanguage;
        TermInfoData[Offset++] = TermInfo.bBatchCapture;
        TermInfoData[Offset++] = TermInfo.bShowRandNum;
        TermInfoData[Offset++] = TermInfo.POSEntryMode;
        MyHelper.memcpy(TermInfoData, Offset, TermInfo.AmtNet, 0, 6);
        Offset += 6;
        MyHelper.memcpy(TermInfoData, Offset, TermInfo.AmtAuthBin, 0, 6);
        Offset += 6;
        MyHelper.memcpy(TermInfoData, Offset, TermInfo.AmtTrans, 0, 6);
        Offset += 6;

        // High byte first: a BatchTransNum of 300 (0x012C) is stored as 0x01 then 0x2C, because
        // the byte cast keeps only the low 8 bits of each shift.
        TermInfoData[Offset++] = (byte) (TermInfo.BatchTransNum >> 8);
        TermInfoData[Offset++] = (byte) (TermInfo.BatchTransNum >> 0);

        TermInfoData[Offset++] = (byte) (TermInfo.TransSeqCount >> 8);
        TermInfoData[Offset++] = (byte) (TermInfo.TransSeqCount >> 0);

        System.arraycopy(TermInfo.AuthorCode, 0, TermInfoData, Offset, 6);
        Offset += 6;
        System.arraycopy(TermInfo.AuthRespCode, 0, TermInfoData, Offset, 2);
        Offset += 2;
        TermInfoData[Offset++] = TermInfo.bAppSelFlag;
        TermInfoData[Offset++] = TermInfo.bCardRefer;
        TermInfoData[Offset++] = TermInfo.bForcedOnline;
        TermInfoData[Offset++] = TermInfo.bBypassPIN;
        TermInfoData[Offset++] = TermInfo.bEquippedPINPAD;
        TermInfoData[Offset++] = TermInfo.bEnterAmtSamePAD;
        TermInfoData[Offset++] = TermInfo.bHolderConfirm;
        TermInfoData[Offset++] = TermInfo.bIssuerRefer;
        TermInfoData[Offset++] = TermInfo.bSurportAdvices;
        TermInfoData[Offset++] = TermInfo.bSurportTAC;
        TermInfoData[Offset++] = TermInfo.bExceptionFile;
        TermInfoData[Offset++] = TermInfo.bDefaultTDOL;
        TermInfoData[Offset++] = TermInfo.bDefaultDDOL;
        TermInfoData[Offset++] = TermInfo.MagFailtoIC;
        TermInfoData[Offset++] = TermInfo.bActionRequired;
        TermInfoData[Offset++] = TermInfo.bTransType;
        TermInfoData[Offset++] = TermInfo.bGetDataPIN;
        TermInfoData[Offset++] = TermInfo.bSurportPSESel;
        TermInfoData[Offset] = TermInfo.bLimitCheckAmtAll;
        Offset++;
        TermInfoData[Offset++] = TermInfo.bTermEcSpt;
        TermInfoData[Offset++] = TermInfo.RFU;
        // Offset ends at 55 here, so exactly one record is written.
        fd.write(TermInfoData, Offset);
        fd.close();

    }

    /**
     * EMVSetParameter copies into this object field by field, so InitTermPara must have created it
     * first.
     */
    public static EMV_PARAM k_TermParam = null;	//保存当前EMV使用的终端参数
    public static int g_IsReadAppData;			//是否读取应用数据

    //内部使用的变量，定义TAG列表
    static final int TERMTAGLISTNUM = 17;

    static final int FULL_MATCH = 1;	//精确匹配
    static final int PART_MATCH = 0;	//部分匹配
/*
 * Function: InitTermPara
 * Description: 从文件加载终端参数，文件为空时设置默认参数并写入文件
 * Input:
 * 	None
 * Return:
 * 	None
 * */
    public static void InitTermPara() {
        // Uses the same 302-byte layout as EMVSetParameter. An existing k_TermParam is reused, so
        // on the default path any field not assigned below, such as TransCurrExp, keeps its
        // current value (0 for a new object).
        FileService fd;
        byte[] ptr;
        int OffSet = 0;

        if (k_TermParam == null) {
            k_TermParam = new EMV_PARAM();
        }
        fd = new FileService();
        fd.open(Environment.getExternalStorageDirectory().getPath() + "/BwEmvTermP.dat", "rw");
        // A non-empty file is parsed in EMV_PARAM declaration order; each array is zeroed and then
        // overwritten for its full length.
        if (fd.size() > 0) {
            ptr = fd.read(EMV_PARAM_SIZE);

            Arrays.fill(k_TermParam.MerchName, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.MerchName, 0, k_TermParam.MerchName.length);
            OffSet += k_TermParam.MerchName.length;

            Arrays.fill(k_TermParam.MerchCateCode, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.MerchCateCode, 0, k_TermParam.MerchCateCode.length);
            OffSet += k_TermParam.MerchCateCode.length;


            Arrays.fill(k_TermParam.MerchId, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.MerchId, 0, k_TermParam.MerchId.length);
            OffSet += k_TermParam.MerchId.length;

            Arrays.fill(k_TermParam.TermId, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.TermId, 0, k_TermParam.TermId.length);
            OffSet += k_TermParam.TermId.length;

            k_TermParam.TerminalType = ptr[OffSet++];

            Arrays.fill(k_TermParam.Capability, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.Capability, 0, k_TermParam.Capability.length);
            OffSet += k_TermParam.Capability.length;

            Arrays.fill(k_TermParam.ExCapability, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.ExCapability, 0, k_TermParam.ExCapability.length);
            OffSet += k_TermParam.ExCapability.length;

            k_TermParam.TransCurrExp = ptr[OffSet++];
            k_TermParam.ReferCurrExp = ptr[OffSet++];

            Arrays.fill(k_TermParam.ReferCurrCode, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.ReferCurrCode, 0, k_TermParam.ReferCurrCode.length);
            OffSet += k_TermParam.ReferCurrCode.length;

            Arrays.fill(k_TermParam.CountryCode, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.CountryCode, 0, k_TermParam.CountryCode.length);
            OffSet += k_TermParam.CountryCode.length;

            Arrays.fill(k_TermParam.TransCurrCode, (byte) 0);
            System.arraycopy(ptr, OffSet, k_TermParam.TransCurrCode, 0, k_TermParam.TransCurrCode.length);
            OffSet += k_TermParam.TransCurrCode.length;

            k_TermParam.ReferCurrCon = 0;
            int itmp;
            // ReferCurrCon is four bytes, big-endian. The top byte shifted left by 24 can be
            // negative as an int, so masking with 0xFFFFFFFFL adds it as unsigned; the middle
            // bytes are masked with 0xFF before shifting. Bytes 00 00 03 E8 give 0x3E8 = 1000, the
            // default factor.
            itmp = ptr[OffSet++] << 24;
            k_TermParam.ReferCurrCon += itmp & 0xFFFFFFFFL;

            itmp = (ptr[OffSet++] & 0xFF) << 16;
            itmp = (itmp < 0) ? (0x100 + itmp) : itmp;
            k_TermParam.ReferCurrCon += itmp;

            itmp = (ptr[OffSet++] & 0xFF) << 8;
            itmp = (itmp < 0) ? (0x100 + itmp) : itmp;
            k_TermParam.ReferCurrCon += itmp;

            // The low byte is not masked, so a negative value is brought into 0 to 255 by adding
            // 0x100.
            itmp = ptr[OffSet++] << 0;
            itmp = (itmp < 0) ? (0x100 + itmp) : itmp;
            k_TermParam.ReferCurrCon += itmp;

        } else {
            // Empty file: fill in the built-in defaults, then write them so that the next start
            // takes the read branch.
            String tmp;
            k_TermParam.MerchCateCode[0] = 0x00;
            k_TermParam.MerchCateCode[1] = 0x01;
            tmp = "123456789012345";
            byte[] array = tmp.getBytes();
            Arrays.fill(k_TermParam.MerchId, (byte) 0);
            // memcpy copies array.length bytes. The 15-character and 8-character strings exactly
            // fill MerchId and TermId, and a shorter string, like the single-space MerchName,
            // leaves the rest zero from the fill.
            MyHelper.memcpy(k_TermParam.MerchId, array, array.length);

            tmp = " ";
            array = tmp.getBytes();
            Arrays.fill(k_TermParam.MerchName, (byte) 0);
            MyHelper.memcpy(k_TermParam.MerchName, array, array.length);

            tmp = "12345678";
            array = tmp.getBytes();
            Arrays.fill(k_TermParam.TermId, (byte) 0);
            MyHelper.memcpy(k_TermParam.TermId, array, array.length);


            k_TermParam.TerminalType = 0x22;

            tmp = "E0E9C8";
            Arrays.fill(k_TermParam.Capability, (byte) 0);
            // StrToBCD packs two hex characters per byte, so "E0E9C8" yields the 3 Capability
            // bytes and "FF00A0a001" the 5 ExCapability bytes.
            array = BCDHelper.StrToBCD(tmp);
            MyHelper.memcpy(k_TermParam.Capability, array, array.length);

            tmp = "FF00A0a001";
            array = BCDHelper.StrToBCD(tmp);
            Arrays.fill(k_TermParam.ExCapability, (byte) 0);
            MyHelper.memcpy(k_TermParam.ExCapability, array, array.length);


            // The same converted "0156" bytes are copied into CountryCode, TransCurrCode and
            // ReferCurrCode.
            tmp = "0156";
            array = BCDHelper.StrToBCD(tmp);
            Arrays.fill(k_TermParam.CountryCode, (byte) 0);
            MyHelper.memcpy(k_TermParam.CountryCode, array, array.length);
            Arrays.fill(k_TermParam.TransCurrCode, (byte) 0);

            MyHelper.memcpy(k_TermParam.TransCurrCode, array, array.length);
            Arrays.fill(k_TermParam.ReferCurrCode, (byte) 0);

            MyHelper.memcpy(k_TermParam.ReferCurrCode, array, array.length);

            k_TermParam.ReferCurrExp = 0x02;

            k_TermParam.ReferCurrCon = 1000;
            //保存到文件
            array = new byte[EMV_PARAM_SIZE + 2];
            // The buffer is two bytes longer than the record, but only offset bytes are written,
            // and offset reaches 302 after ReferCurrCon.
            Arrays.fill(array, (byte) 0);
            int offset = 0;
            System.arraycopy(k_TermParam.MerchName, 0, array, offset, k_TermParam.MerchName.length);
            offset += k_TermParam.MerchName.length;
            System.arraycopy(k_TermParam.MerchCateCode, 0, array, offset, k_TermParam.MerchCateCode.length);
            offset += k_TermParam.MerchCateCode.length;
            System.arraycopy(k_TermParam.MerchId, 0, array, offset, k_TermParam.MerchId.length);
            offset += k_TermParam.MerchId.length;
            System.arraycopy(k_TermParam.TermId, 0, array, offset, k_TermParam.TermId.length);
            offset += k_TermParam.TermId.length;
            array[offset++] = k_TermParam.TerminalType;
            System.arraycopy(k_TermParam.Capability, 0, array, offset, k_TermParam.Capability.length);
            offset += k_TermParam.Capability.length;
            System.arraycopy(k_TermParam.ExCapability, 0, array, offset, k_TermParam.ExCapability.length);
            offset += k_TermParam.ExCapability.length;
            array[offset++] = k_TermParam.TransCurrExp;
            array[offset++] = k_TermParam.ReferCurrExp;
            System.arraycopy(k_TermParam.ReferCurrCode, 0, array, offset, k_TermParam.ReferCurrCode.length);
            offset += k_TermParam.ReferCurrCode.length;
            System.arraycopy(k_TermParam.CountryCode, 0, array, offset, k_TermParam.CountryCode.length);
            offset += k_TermParam.CountryCode.length;
            System.arraycopy(k_TermParam.TransCurrCode, 0, array, offset, k_TermParam.TransCurrCode.length);

            offset += k_TermParam.TransCurrCode.length;
            // High byte first, so 1000 is written as 00 00 03 E8, which the read branch turns back
            // into 1000.
            array[offset++] = (byte) (k_TermParam.ReferCurrCon >> 24);
            array[offset++] = (byte) (k_TermParam.ReferCurrCon >> 16);
            array[offset++] = (byte) (k_TermParam.ReferCurrCon >> 8);
            array[offset++] = (byte) (k_TermParam.ReferCurrCon >> 0);
            fd.write(array, offset);
        }
        fd.close();
    }

    /**
     * 17 entries, matching TERMTAGLISTNUM. Tags above 0x7FFF need the short cast and are held as
     * negative values, so 0x9F02 is stored as -24830, and comparing with an int tag requires
     * masking with 0xFFFF.
     */
    static short[] TermTagList = {
            (short) 0x9F02,
            0x0081,
            (short) 0x9F06,
            (short) 0x9F34,
            (short) 0x9F15,
            (short) 0x9F16,
            (short) 0x9F4E,
            (short) 0x9F1C,
            (short) 0x9F33,
            0x0095,
            0x009A,
            0x009C,
            0x009B,
            (short) 0x9F37,
            0x0091,
            0x008A,
            (short) 0x5F2A
    };

    /**
     * Holds only 0 or 1, because emvSetNoBlockAppFlg maps any non-zero argument to 1.
     */
    static int gl_ucBlockAddFlg = 0;

    /**
     * Stores the flag normalized, so an argument of 5 is stored as 1, and always returns 0.
     */
    public static int emvSetNoBlockAppFlg(
            int ucFlg
    ) {
        if (ucFlg == 0) {
            gl_ucBlockAddFlg = 0;
        } else {
            gl_ucBlockAddFlg = 1; //名单阻断
        }
        return 0;
    }


    public static int emvGetNoBlockAppFlg()
    {
        return gl_ucBlockAddFlg;
    }

    /**
     * 12 = 10 PAN bytes + 1 sequence byte + 1 compare length. This is the layout of ExceptionFile
     * and of every entry in both Bwexceptionfile and pExceptionFileBuf.
     */
    static int ExceptionFile_Size = 12;
    static SharedPreferences mTerminalParafile;

    private static class ExceptionFile {
        byte[] pan = new byte[10];
        byte panSeq;
        byte cmpLen;
    }

    /**
     * Adds, deletes or overwrites one 12-byte record in Bwexceptionfile, keyed by the first 10
     * bytes of buf, which must hold at least 12 bytes. Every path returns 0, so the caller cannot
     * tell whether anything changed.
     */
    public static int UpDateExceptionFile(byte[] buf, int flag) {
        ExceptionFile excepfile = new ExceptionFile();
        Arrays.fill(excepfile.pan, (byte) 0);
        MyHelper.memcpy(excepfile.pan, buf, 10);
        excepfile.panSeq = buf[10];
        excepfile.cmpLen = buf[11];
        FileService fd = new FileService();
        fd.open(Environment.getExternalStorageDirectory().getPath() + "/Bwexceptionfile", "rw");

        if (fd.size() > 0) {
            byte[] fileData;
            byte[] data;
            // Counts whole records only; the integer division ignores a trailing partial record,
            // so 40 bytes give 3.
            int cnt = (int) (fd.size() / ExceptionFile_Size);// 记录数
            int i;
            // Linear search on the 10 PAN bytes only; the sequence and length bytes play no part.
            // When nothing matches, i ends equal to cnt.
            for (i = 0; i < cnt; i++) {
                fd.seek(i * ExceptionFile_Size);
                fileData = fd.read(ExceptionFile_Size);
                if (MyHelper.memcmp(fileData, excepfile.pan, 10) == 0)// 判断卡号是否存在列表中
                {
                    break;
                }
            }
            int k = i;
            data = new byte[cnt * ExceptionFile_Size];
            Arrays.fill(data, (byte) 0);
            int idx = 0;
            // Card found: OP_DELETE rebuilds the file, OP_MODIFY overwrites the record in place,
            // and OP_ADD of a card already listed changes nothing.
            if (k < cnt)//卡号存在时
            {
                switch (flag) {
                    case OP_DELETE://删除name list

                        // Copies every record except index k into data. With a 36-byte file and
                        // the match at k = 1, records 0 and 2 are copied, idx ends at 24, and the
                        // rewritten file holds 24 bytes.
                        fd.seek(0);
                        for (i = 0; i < cnt; i++) {
                            if (i == k) {
                                continue;
                            }
                            fd.seek(i * ExceptionFile_Size);
                            byte[] tmp = fd.read(ExceptionFile_Size);
                            System.arraycopy(tmp, 0, data, idx, ExceptionFile_Size);
                            idx += ExceptionFile_Size;
                        }
                        fd.close();

                        // The file is deleted and reopened before writing, so the file ends at idx
                        // bytes instead of keeping the removed record's bytes at its end.
                        fd.delete(Environment.getExternalStorageDirectory().getPath() + "/Bwexceptionfile");
                        fd.open(Environment.getExternalStorageDirectory().getPath() + "/Bwexceptionfile", "rw");
                        fd.write(data, idx);
                        fd.close();
                        return 0;
                    case OP_MODIFY://修改
                        fd.seek(k * ExceptionFile_Size);
                        fd.write(buf, ExceptionFile_Size);
                        fd.close();
                        return 0;
                    default:
                        fd.close();
                        return 0;
                }
            } else//卡号不存在时
            {
                switch (flag) {
                    case OP_ADD://新增
                    case OP_MODIFY:
                        // Card not found: k equals cnt, so seeking to k * 12 appends after the
                        // last whole record, and OP_MODIFY of a missing card therefore acts as
                        // OP_ADD.
                        fd.seek(k * ExceptionFile_Size);
                        fd.write(buf, ExceptionFile_Size);
                        fd.close();
                        return 0;
                    default:
                        fd.close();
                        return 0;
                }
            }
        } else {
            // Empty file: only OP_ADD writes, placing the record at offset 0.
            switch (flag) {
                case OP_ADD: //新增
                    fd.seek(0);
                    fd.write(buf, ExceptionFile_Size);
                    fd.close();
                    break;
                case OP_DELETE: //删除name list
                case OP_MODIFY:
                    fd.close();
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /***************************************************************************
     Function :  CheckExceptionFile
     Description  : 检查当前卡号及序列号是否在异常文件列表中，命中时置TVR相应位
     Input : None
     Return  : [int]0: 不在列表中
     [int]-70004: 在列表中
     ****************************************************************************/
    public static int CheckExceptionFile() {
        // Scans the in-memory pExceptionFileBuf, not the file on disk. Each record's last byte
        // sets how many PAN bytes are compared with tag 0x5A, and record byte 10 must equal the
        // first byte of tag 0x5F34.
        if (pExceptionFileBuf == null) {
            return 0;
        }
        int ExceptionFileNum = pExceptionFileBuf.length / ExceptionFile_Size;
        byte[] pan = Tlv_Fci.EMVGetTLVData((short) 0x5A);
        byte[] panseq = Tlv_Fci.EMVGetTLVData((short) 0x5F34);
        byte[] ucPan = new byte[ExceptionFile_Size];
        for (int i = 0; i < ExceptionFileNum; i++) {
            Arrays.fill(ucPan, (byte) 0);
            MyHelper.memcpy(ucPan, 0, pExceptionFileBuf, i * ExceptionFile_Size, ExceptionFile_Size);
            // A record whose last byte is 8 matches when the first 8 PAN bytes and the sequence
            // byte agree, even if later PAN bytes differ.
            if (MyHelper.memcmp(pan, ucPan, ucPan[ExceptionFile_Size - 1]) == 0 && panseq[0] == ucPan[10]) {
                // On a hit, bit 0x10 of the first TVR byte (tag 0x95) is set and written back
                // before returning -70004; the first matching record ends the scan.
                byte[] tvr = Tlv_Fci.EMVGetTLVData((short) 0x95);
                tvr[0] |= 0x10;
                Tlv_Fci.EMVSetTLVData((short) 0x95, tvr, tvr.length);
                return -70004;
            }
        }
        return 0;
    }

    /**************************************************************************
     Function :  emvInitTermAppList
     Description  : 初始化EMV应用的基本数据
     Calls :     None
     Return  : None
     ***************************************************************************/
    public static void InitTermAppList() {
        // Resets per-card state (the IC authentication buffer and its length, readlog and the
        // application count), then reinitializes the supported-application list and the label and
        // application tables.
        int idx = 0;
        Arrays.fill(k_IcAuthData, (byte) 0); // 初始化外部认证数据缓冲区
        k_IcAuthDataLen = 0; // 从IC 卡读取数据长度清零
        readlog = 0;

        AppList.k_AppNum = 0;// 当前有效终端应用的数量
        AppList.InitTermSuptAppList();// 初始化终端支持的应用列表
        // The 32 label slots and the MAX_APP_ITEMS application slots are allocated only when
        // missing; existing entries are kept and their contents zeroed, so every slot is non-null
        // after this call.
        if (AppList.k_AppLabelList == null) {
            AppList.k_AppLabelList = new AppList.APPLABEL_LIST[32];
        }
        for (idx = 0; idx < 32; idx++)//Init k_AppLabelList
        {
            if (AppList.k_AppLabelList[idx] == null) {
                AppList.k_AppLabelList[idx] = new AppList.APPLABEL_LIST();
            }
            AppList.k_AppLabelList[idx].AppLabelLen = 0;
            Arrays.fill(AppList.k_AppLabelList[idx].AppLabel, (byte) 0);
            AppList.k_AppLabelList[idx].PreferAppNameLen = 0;
            Arrays.fill(AppList.k_AppLabelList[idx].PreferAppName, (byte) 0);
        }

        if (AppList.k_AppList == null) {
            AppList.k_AppList = new AppList.EMV_APPLIST[AppList.MAX_APP_ITEMS];
        }
        for (idx = 0; idx < AppList.MAX_APP_ITEMS; idx++)//Init k_AppList
        {
            if (AppList.k_AppList[idx] == null) {
                AppList.k_AppList[idx] = new AppList.EMV_APPLIST();
            }
            Arrays.fill(AppList.k_AppList[idx].AID, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].AppName, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].dDOL, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].tDOL, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].Version, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].AcquierId, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].TACDefault, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].TACDenial, (byte) 0);
            Arrays.fill(AppList.k_AppList[idx].TACOnline, (byte) 0);
            AppList.k_AppList[idx].AidLen = 0;
            AppList.k_AppList[idx].Priority = 0;
            AppList.k_AppList[idx].RandTransSel = 0;
            AppList.k_AppList[idx].SelFlag = 0;
            AppList.k_AppList[idx].TargetPer = 0;

        }
    }

    public static void iniTerminal() {
        // Start-up order: InitTermPara and EMVGetTermInfo run first and create k_TermParam and
        // TermInfo, which EMVSetParameter and SaveTermInfo depend on. The later calls reset TLV,
        // EC, application-list and CA key structures.
        InitTermPara();
        EMVGetTermInfo();
        Tlv_Fci.InitTLVData();
        Ec.TermEcInit();
        InitTermAppList();
        CapkPara.CapKeyInitial(); //初始化
        CapkPara.InitCAPKList();
        CapkPara.vInitRevocList();
        CapkPara.vInitAppRevocList();

    }

    /***************************************************************************
     Function :  EMV_GetScriptResult
     Description  : 返回执行发卡行脚本结果
     Calls :     None
     Return  : [byte *]NULL: Failure
     [byte *]其他：成功
     ****************************************************************************/
    public static byte[] EMVGetScriptResult() {
        // Returns a new array holding the first ScriptResultLen bytes, so the caller can modify it
        // without affecting ScriptResult.
        if (ScriptResultLen != 0) {
            byte[] ptr = new byte[ScriptResultLen];
            MyHelper.memcpy(ptr, ScriptResult, ScriptResultLen);
            return ptr;
        } else {
            return null;
        }
    }

    /****************************************************************************
     Function  : GetBalance
     Description  : get balance amount
     Return  : [int]: -1: failed  otherwise: balance amount
     *  ****************************************************************************/
    static int GetBalance() {
        // Reads the balance from the IAPP_DATA element. The bytes after its first 8 are copied, at
        // most 32 and never past DataLen or the end of Data, and are then walked as
        // length-prefixed items.
        byte[] pBalance = new byte[32];
        byte[] tmp = new byte[32];
        int tmpLen = 0;
        int idx = 0;
        // With a DataLen of 8 or less, tmpLen stays 0, the loop never runs, and the method returns
        // -1.
        if (Elements.k_EmvData[Elements.IAPP_DATA].DataLen > 8) {
            tmpLen = Math.min(Elements.k_EmvData[Elements.IAPP_DATA].DataLen - 8, tmp.length);
            tmpLen = Math.min(tmpLen, Elements.k_EmvData[Elements.IAPP_DATA].Data.length - 8);
            if (tmpLen < 0) {
                tmpLen = 0;
            }
            MyHelper.memcpy(tmp, 0, Elements.k_EmvData[Elements.IAPP_DATA].Data, 8, tmpLen);
        }
        while (idx < tmpLen) {
            // An item's first byte is its length excluding itself, so the item spans that value
            // plus 1 bytes; an item that runs past tmpLen makes the method return -1.
            int itemLen = (tmp[idx] & 0xFF) + 1;
            if (itemLen > tmpLen - idx) {
                return -1;
            }
            MyHelper.memcpy(pBalance, 0, tmp, idx, itemLen);
            // The first item whose second byte is 0x01 is taken. For tmp = 05 01 00 00 12 34 and
            // so on, itemLen is 6 and the match is at idx 0.
            if (pBalance[1] == 0x01) {
                break;
            }
            idx += itemLen;
        }

        // If no item matched, idx is at or beyond tmpLen, which is reported as -1.
        if (idx >= tmpLen) {
            return -1;
        }
        MyHelper.memset(tmp, (byte) 0, 32);

        // The digits come from BCDHelper.bcdToString on pBalance with arguments 2 and 10, skipping
        // the length and type bytes. A result that is not a decimal number makes Integer.valueOf
        // throw NumberFormatException instead of returning -1.
        return Integer.valueOf(BCDHelper.bcdToString(pBalance, 2, 10));
    }


    /**
     * Copies Param into k_TermParam and writes the same 302-byte layout that InitTermPara reads,
     * so the in-memory copy and BwEmvTermP.dat stay in step. k_TermParam must already exist, and
     * Param's arrays must be at least as long as the fixed counts used below.
     */
    static void EMVSetParameter(EMV_PARAM Param) {
        FileService fd;
        int OffSet = 0;
        fd = new FileService();
        fd.open(Environment.getExternalStorageDirectory().getPath() + "/BwEmvTermP.dat", "rw");
        if (fd.size() < 0) {
            return;
        }

        byte[] ptr = new byte[EMV_PARAM_SIZE];

        MyHelper.memcpy(k_TermParam.MerchName, Param.MerchName, 256);
        MyHelper.memcpy(ptr, OffSet, Param.MerchName, 0, 256);
        OffSet += 256;

        MyHelper.memcpy(k_TermParam.MerchCateCode, Param.MerchCateCode, 2);
        MyHelper.memcpy(ptr, OffSet, Param.MerchCateCode, 0, 2);
        OffSet += 2;

        MyHelper.memcpy(k_TermParam.MerchId, Param.MerchId, 15);
        MyHelper.memcpy(ptr, OffSet, Param.MerchId, 0, 15);
        OffSet += 15;

        MyHelper.memcpy(k_TermParam.TermId, Param.TermId, 8);
        MyHelper.memcpy(ptr, OffSet, Param.TermId, 0, 8);
        OffSet += 8;

        ptr[OffSet++] = Param.TerminalType;
        k_TermParam.TerminalType = Param.TerminalType;

        MyHelper.memcpy(k_TermParam.Capability, Param.Capability, 3);
        MyHelper.memcpy(ptr, OffSet, Param.Capability, 0, 3);
        OffSet += 3;

        MyHelper.memcpy(k_TermParam.ExCapability, Param.ExCapability, 5);
        MyHelper.memcpy(ptr, OffSet, Param.ExCapability, 0, 5);
        OffSet += 5;

        k_TermParam.TransCurrExp = Param.TransCurrExp;
        ptr[OffSet++] = Param.TransCurrExp;

        k_TermParam.ReferCurrExp = Param.ReferCurrExp;
        ptr[OffSet++] = Param.ReferCurrExp;

        MyHelper.memcpy(k_TermParam.ReferCurrCode, Param.ReferCurrCode, 2);
        MyHelper.memcpy(ptr, OffSet, Param.ReferCurrCode, 0, 2);
        OffSet += 2;

        MyHelper.memcpy(k_TermParam.CountryCode, Param.CountryCode, 2);
        MyHelper.memcpy(ptr, OffSet, Param.CountryCode, 0, 2);
        OffSet += 2;

        MyHelper.memcpy(k_TermParam.TransCurrCode, Param.TransCurrCode, 2);
        MyHelper.memcpy(ptr, OffSet, Param.TransCurrCode, 0, 2);
        OffSet += 2;

        k_TermParam.ReferCurrCon = Param.ReferCurrCon;
        // Stored high byte first; only the low 32 bits of ReferCurrCon survive the byte casts.
        ptr[OffSet++] = (byte) (Param.ReferCurrCon >> 24);
        ptr[OffSet++] = (byte) (Param.ReferCurrCon >> 16);
        ptr[OffSet++] = (byte) (Param.ReferCurrCon >> 8);
        ptr[OffSet++] = (byte) (Param.ReferCurrCon >> 0);

        // OffSet is 302 here, equal to EMV_PARAM_SIZE, so exactly one record is written.
        fd.write(ptr, OffSet);
        fd.close();
    }

}
