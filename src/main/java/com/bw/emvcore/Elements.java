/*
 * Keeps a fixed table of card data elements: each element gets a sequential integer ID when the
 * class loads, and that ID indexes both the attribute table ElementAttr (tag, maximum length,
 * length and format flags) and the value store k_EmvData. eleAttrIni fills the attribute table and
 * must run before eleDataIni, because eleDataIni sizes each value buffer from
 * ElementAttr[i].MaxLen and would throw NullPointerException on a null slot. Calling eleDataIni
 * again clears lengths and bytes but keeps the existing buffers. A separate 150-slot array,
 * ExEmvData, with a counter ExEmvId starting at zero, is declared for records that carry their own
 * tag.
 */
package com.bw.emvcore;

import java.util.Arrays;

/**
 * Every member is static, so the tables are shared by all code that uses this class and no
 * instance is needed to reach them.
 */
public class Elements {
    /**
     * Static initializers run top to bottom, so each IDBASE++ below hands out 0, 1, 2 and so on in
     * declaration order, and IDBASE is 124 after class load. Changing this non-final field later
     * does not renumber constants that were already assigned.
     */
    static int IDBASE = 0;

    /**
     * Must equal the number of ID constants below and the number of inielement calls in
     * eleAttrIni, which is 124 for both here. If an element is added without raising this value,
     * inielement throws ArrayIndexOutOfBoundsException at index 124.
     */
    public static final int ELEMENTS_NUM = 124;

    /**
     * Length kind kept in the low two bits of Attr: FIX_LEN is 1 and VAR_LEN is 2. The format
     * flags start at 0x04, so they never overlap these bits.
     */
    public static int FIX_LEN = 1;
    public static int VAR_LEN = 2;

    /**
     * Format flags are OR-ed with a length kind, e.g. FIX_LEN | ATTR_N gives 0x05 and VAR_LEN |
     * ATTR_ANS gives 0x42. Each flag is its own bit, and every entry in eleAttrIni sets at most
     * one of them.
     */
    public static final int ATTR_N = 0x04;
    public static final int ATTR_B = 0x08;
    public static final int ATTR_CN = 0x10;
    public static final int ATTR_AN = 0x20;
    public static final int ATTR_ANS = 0x40;

    /**
     * IDs start at 0 here, and the hex in the trailing comments is the tag that eleAttrIni
     * registers at the same index. For example, IIN is 0, and the first call registers tag 0x42.
     */
    public static final int IIN = IDBASE++;     /*0x42*/
    public static final int IC_AID = IDBASE++;  /*0x4F*/
    public static final int APP_LABEL = IDBASE++;   /*0x50*/
    public static final int TRACK2_E = IDBASE++;
    public static final int PAN = IDBASE++;
    public static final int ADF_FCI = IDBASE++; /*0x6f*/
    public static final int STEMP_1 = IDBASE++;
    public static final int STEMP_2 = IDBASE++;
    public static final int AMOUNT = IDBASE++;
    public static final int AIP = IDBASE++;
    public static final int ADF_NAME = IDBASE++;
    public static final int APP_PRIO = IDBASE++;    /*0x87*/
    public static final int AUTH_CODE = IDBASE++;   /*0x89*/
    public static final int AUTH_RESP = IDBASE++;   /*0x8a*/
    public static final int CDOL1 = IDBASE++;   /*0x8c*/
    public static final int CDOL2 = IDBASE++;
    public static final int CVM = IDBASE++;     /*0x8e*/
    public static final int APK_ID = IDBASE++;  /*0x8f*/
    public static final int IPK_CERT = IDBASE++;
    public static final int IA_DATA = IDBASE++; /*0x91*/
    public static final int IPK_REM = IDBASE++; /*0x92*/
    public static final int SS_APPDATA = IDBASE++;
    public static final int AFL = IDBASE++; /*0x94*/
    public static final int TVR = IDBASE++; /*0x95*/
    public static final int TDOL = IDBASE++;    /*0x97*/
    public static final int TC = IDBASE++;
    public static final int TRANS_DATE = IDBASE++; /*0x9a*/
    public static final int TSI = IDBASE++;    /*0x9b*/
    public static final int TRANS_TYPE = IDBASE++;  /*0x9c*/
    public static final int FCI_TEMP = IDBASE++;

    //extend data elements
    public static final int HOLDER_NAME = IDBASE++;/*0x5F20*/
    public static final int EXP_DATE = IDBASE++; /*0x5F24*/
    public static final int EF_DATE = IDBASE++; /*0x5F25*/
    public static final int ICON_CODE = IDBASE++; /*0x5F28*/
    public static final int TCURR_CODE = IDBASE++;    /*0x5F2A*/
    public static final int LAN_PREFER = IDBASE++;
    public static final int SERV_CODE = IDBASE++; /*0X5F30*/
    public static final int PAN_SEQ = IDBASE++;
    public static final int TCURR_EXP = IDBASE++;    /*0x5F36*/
    public static final int ISSUER_URL = IDBASE++;
    public static final int IBAN = IDBASE++;
    public static final int BIC = IDBASE++;
    public static final int ICON_CODE2 = IDBASE++;  /*0x5F55*/
    public static final int ICON_CODE3 = IDBASE++;  /*0x5F56*/
    /**
     * ACQUIR_ID is 44: the first block holds 30 IDs and the 0x5F block holds 14 more.
     */
    public static final int ACQUIR_ID = IDBASE++;   /*0x9F01*/
    public static final int AMT_NUM = IDBASE++; /*0x9F02*/
    public static final int AMT_OTH_NUM = IDBASE++; /*0x9F03*/
    public static final int AMT_OTH = IDBASE++; /*0x9F04*/
    public static final int APP_DISDATA = IDBASE++; /*0x9F05*/
    public static final int TAID = IDBASE++;    /*0x9F06*/
    public static final int AUC = IDBASE++; /*0x9F07*/
    public static final int APP_VER = IDBASE++; /*0x9F08*/
    public static final int TAPP_VER = IDBASE++;    /*0x9F09*/
    public static final int HOLDER_EXT = IDBASE++;  /*0x9F0B*/
    public static final int IACT_DEF = IDBASE++;    /*0x9F0D*/
    public static final int IACT_DEN = IDBASE++;    /*0x9F0E*/
    public static final int IACT_LINE = IDBASE++;   /*0x9F0F*/
    public static final int IAPP_DATA = IDBASE++;   /*0x9F10*/
    public static final int ICODE_ID = IDBASE++;    /*0x9F11*/
    public static final int APRE_NAME = IDBASE++;   /*0x9F12*/
    public static final int LATC = IDBASE++;    /*0x9F13*/
    public static final int LOFF_LIMIT = IDBASE++;  /*0x9F14*/
    public static final int MCATE_CODE = IDBASE++;  /*0x9F15*/
    public static final int MERCH_ID = IDBASE++;    /*0x9F16*/
    public static final int PTRY_CNT = IDBASE++;/*0x9F17*/
    public static final int TCON_CODE = IDBASE++;   /*0x9F1A*/
    public static final int TFL_LIMIT = IDBASE++;   /*0x9F1B*/
    public static final int TERM_ID = IDBASE++; /*0x9F1C*/
    public static final int TRISK_DATA = IDBASE++;  /*0x9F1D*/
    public static final int IFD = IDBASE++; /*0x9F1E*/
    /**
     * TRACK1 and TRACK2 are IDs 70 and 71, and they pair with the two calls under the trackdata
     * note in eleAttrIni, tags 0x9F1F and 0x9F20.
     */
    public static final int TRACK1 = IDBASE++;
    public static final int TRACK2 = IDBASE++;
    public static final int TRANS_TIME = IDBASE++;  /*0x9F21*/
    public static final int TAPK_ID = IDBASE++;
    public static final int UOFF_LIMIT = IDBASE++;  /*0x9f23*/
    public static final int AC = IDBASE++;  /*0x9F26*/
    public static final int CID = IDBASE++; /*0x9F27*/
    public static final int PINK_CERT = IDBASE++;
    public static final int PINK_EXP = IDBASE++;
    public static final int PINK_REM = IDBASE++;
    public static final int IPK_EXP = IDBASE++;
    public static final int TERM_CAP = IDBASE++;
    public static final int CVR = IDBASE++;
    public static final int TERM_TYPE = IDBASE++;
    public static final int ATC = IDBASE++;
    public static final int UNPRE_NUM = IDBASE++;
    public static final int PDOL = IDBASE++;    /*0x9F38*/
    public static final int AMT_REF = IDBASE++; /*0x9F3A*/
    public static final int AREF_CURR = IDBASE++;   /*0x9F3B*/
    public static final int TRCURR_CODE = IDBASE++; /*0x9F3C*/
    public static final int TRCURR_EXP = IDBASE++;  /*0x9F3D*/
    public static final int ADD_CAP = IDBASE++; /*0x9F40*/
    public static final int TSEQ_CNT = IDBASE++;    /*0x9F41*/

    public static final int ACURR_CODE = IDBASE++;  /*0x9F42*/
    public static final int ARCURR_EXP = IDBASE++;  /*0x9F43*/
    public static final int ACURR_EXP = IDBASE++;   /*0x9F44*/
    public static final int DAUTH_CODE = IDBASE++;

    public static final int ICPK_CERT = IDBASE++;
    public static final int ICPK_EXP = IDBASE++;
    public static final int ICPK_REM = IDBASE++;

    public static final int DDOL = IDBASE++;    /*0x9f49*/
    public static final int SDA_TAGLIST = IDBASE++;
    public static final int SD_APPDATA = IDBASE++;

    public static final int IC_DYNUM = IDBASE++;

    public static final int LOG_ENTRY = IDBASE++;
    public static final int MERCH_NAME = IDBASE++;
    public static final int LOG_FMT = IDBASE++;

    public static final int AVAILOFF_SPAMT = IDBASE++;
    public static final int HOLDER_CERT = IDBASE++;
    public static final int CERT_TYPE = IDBASE++;

    public static final int PRODUCT_INFO = IDBASE++;    /*0x9F63*/
    //paywave
    public static final int TERMTRA_QUA = IDBASE++; /*0x9F66*/
    public static final int CRRDADD_PROC = IDBASE++;    /*0x9F68*/
    public static final int CARDAUTH_RELDATA = IDBASE++;    /*0x9F69*/
    public static final int CARDCVM_LMT = IDBASE++; /*0x9F6B*/
    public static final int CARDTRAS_QUA = IDBASE++;    /*0x9F6C*/

    public static final int EC_RSTTHRES = IDBASE++;    /*0x9F6D*/
    public static final int EC_IAC = IDBASE++;    /*0x9F74*/
    public static final int EC_BLMT = IDBASE++;    /*0x9F77*/
    public static final int EC_STL = IDBASE++;    /*0x9F78*/
    public static final int EC_BALANCE = IDBASE++;    /*0x9F79*/
    public static final int EC_TSI = IDBASE++;    /*0x9F7A*/
    public static final int EC_TTL = IDBASE++;    /*0x9F7B*/

    /**
     * Highest ID, 123, which is ELEMENTS_NUM - 1. It pairs with the last call in eleAttrIni, tag
     * 0xBF0C.
     */
    public static final int FCI_DISDATA = IDBASE++; /*fci其它数据元素 未知数量和是否连续 TODO*/

    /**
     * One row of the attribute table: MaxLen sets the buffer size in eleDataIni, Tag holds the tag
     * as a signed short, and Attr packs the length kind and the format flag.
     */
    static class ELEMENT_ATTR {
        int MaxLen;
        /**
         * Two-byte tags of 0x8000 and above wrap to negative values, e.g. (short)0x9F01 is -24831.
         * Compare against (short) literals, or mask with 0xFFFF before comparing with plain int
         * tags.
         */
        short Tag;
        short Attr;
    }

    /**
     * Slots stay null until eleAttrIni runs, and slot i then holds the attributes for the element
     * whose ID constant equals i.
     */
    public static ELEMENT_ATTR ElementAttr[] = new ELEMENT_ATTR[ELEMENTS_NUM];

    /**
     * Fills all 124 slots in ID order, and the n-th call describes ID n. Moving or inserting a
     * call out of place shifts wrong tags and lengths onto every following ID without any error.
     * Calling this again rewrites existing rows in place, because inielement reuses them.
     */
    public static void eleAttrIni()
    {
        int idx=0;
        // Arguments are the index, the maximum value length in bytes, the tag, and the Attr flags.
        inielement(idx++, 4, (short)0x42, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 16, (short)0x4F, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 16, (short)0x50, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 20, (short)0x57, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 10, (short)0x5A, (short)(VAR_LEN | ATTR_CN));
        inielement(idx++, 252, (short)0x6F, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 256, (short)0x71, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 256, (short)0x72, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x81, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x82, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 16, (short)0x84, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x87, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x89, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x8A, (short)(FIX_LEN | ATTR_AN));
        inielement(idx++, 252, (short)0x8C, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 252, (short)0x8D, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 252, (short)0x8E, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x8F, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x90, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 16, (short)0x91, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x92, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x93, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 256, (short)0x94, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x95, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 252, (short)0x97, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 32, (short)0x98, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9A, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9B, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9C, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 256, (short)0xA5, (short)(VAR_LEN | ATTR_B));

        // From index 30 on come the two-byte 0x5F tags, matching HOLDER_NAME through ICON_CODE3.
        inielement(idx++, 26, (short)0x5F20, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 4, (short)0x5F24, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 4, (short)0x5F25, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x5F28, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x5F2A, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 8, (short)0x5F2D, (short)(VAR_LEN | ATTR_AN));
        inielement(idx++, 2, (short)0x5F30, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x5F34, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x5F36, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 256, (short)0x5F50, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 34, (short)0x5F53, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 12, (short)0x5F54, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x5F55, (short)(FIX_LEN | ATTR_AN));
        inielement(idx++, 4, (short)0x5F56, (short)(FIX_LEN | ATTR_AN));

        // From index 44 on come the 0x9F tags, starting with ACQUIR_ID.
        inielement(idx++, 6, (short)0x9F01, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 6, (short)0x9F02, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 6, (short)0x9F03, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 4, (short)0x9F04, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 32, (short)0x9F05, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 16, (short)0x9F06, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F07, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F08, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F09, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 46, (short)0x9F0B, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 6, (short)0x9F0D, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x9F0E, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x9F0F, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 32, (short)0x9F10, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F11, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 20, (short)0x9F12, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 2, (short)0x9F13, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F14, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F15, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 16, (short)0x9F16, (short)(FIX_LEN | ATTR_ANS));
        inielement(idx++, 2, (short)0x9F17, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F1A, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 4, (short)0x9F1B, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 8, (short)0x9F1C, (short)(FIX_LEN | ATTR_AN));
        inielement(idx++, 8, (short)0x9F1D, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 8, (short)0x9F1E, (short)(FIX_LEN | ATTR_AN));

        //trackdata
        inielement(idx++, 256, (short)0x9F1F, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 256, (short)0x9F20, (short)(VAR_LEN | ATTR_CN));
        inielement(idx++, 4, (short)0x9F21, (short)(FIX_LEN | ATTR_N));

        inielement(idx++, 2, (short)0x9F22, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F23, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 8, (short)0x9F26, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F27, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x9F2D, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F2E, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x9F2F, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F32, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F33, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F34, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F35, (short)(VAR_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9F36, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F37, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 256, (short)0x9F38, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F3A, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 8, (short)0x9F3B, (short)(VAR_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9F3C, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9F3D, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 6, (short)0x9F40, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F41, (short)(VAR_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9F42, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 4, (short)0x9F43, (short)(VAR_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9F44, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 2, (short)0x9F45, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x9F46, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 4, (short)0x9F47, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x9F48, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 252, (short)0x9F49, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 256, (short)0x9F4A, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 248, (short)0x9F4B, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 8, (short)0x9F4C, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 2, (short)0x9F4D, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 256, (short)0x9F4E, (short)(VAR_LEN | ATTR_ANS));
        inielement(idx++, 256, (short)0x9F4F, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 7, (short)0x9F5D, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 40, (short)0x9F61, (short)(VAR_LEN | ATTR_AN));
        inielement(idx++, 2, (short)0x9F62, (short)(FIX_LEN | ATTR_CN));
        inielement(idx++, 16, (short)0x9F63, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 5, (short)0x9F66, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 5, (short)0x9F68, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 17, (short)0x9F69, (short)(VAR_LEN | ATTR_B));
        inielement(idx++, 7, (short)0x9F6B, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 3, (short)0x9F6C, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x9F6D, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 6, (short)0x9F74, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x9F77, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 6, (short)0x9F78, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 6, (short)0x9F79, (short)(FIX_LEN | ATTR_N));
        inielement(idx++, 1, (short)0x9F7A, (short)(FIX_LEN | ATTR_B));
        inielement(idx++, 6, (short)0x9F7B, (short)(FIX_LEN | ATTR_N));
        // Index 123, for FCI_DISDATA. Attr is VAR_LEN with no format flag, so (Attr & 0x7C) is
        // zero for this entry and for no other entry in the table.
        inielement(idx++, 222, (short)0xBF0C, (short)VAR_LEN);
    }

    /**
     * Creates the row object only when the slot is null, then overwrites all three fields. idx
     * must be below ELEMENTS_NUM, or the array access throws.
     */
    private static void inielement(int idx,int MaxLen,short Tag,short Attr){
        if(ElementAttr[idx]==null){
            ElementAttr[idx]=new ELEMENT_ATTR();
        }
        ElementAttr[idx].MaxLen=MaxLen;
        ElementAttr[idx].Tag=Tag;
        ElementAttr[idx].Attr=Attr;
    }


    /**
     * Value holder for one element. Data is the buffer that eleDataIni allocates with the
     * element's MaxLen bytes, and eleDataIni sets DataLen to 0 on every pass.
     */
    public static class ELEMENT_DATA{
        public int DataLen;
        /**
         * eleDataIni neither sets nor clears this field, so its value survives a reset.
         */
        public int UniqueFlag;
        public byte[] Data;

    }

//数据结构逻辑上的子集
   public static ELEMENT_DATA k_EmvData[] = new ELEMENT_DATA[ELEMENTS_NUM];

    /**
     * Requires eleAttrIni to have run first, because the allocating pass reads
     * ElementAttr[i].MaxLen. After any pass, each of the 124 entries has DataLen 0 and an all-zero
     * buffer.
     */
    public static void eleDataIni()
    {   int i=0;
        for(i = 0; i < ELEMENTS_NUM; i++)
        {   if(k_EmvData[i]==null) {
            // First pass: allocates a buffer of exactly MaxLen bytes, e.g. 252 bytes for index 5,
            // tag 0x6F.
            k_EmvData[i] = new ELEMENT_DATA();
            k_EmvData[i].DataLen = 0;
            k_EmvData[i].Data = new byte[ElementAttr[i].MaxLen];
            Arrays.fill(k_EmvData[i].Data,(byte)0);
            }else{
            // Later passes: only the length and the contents are cleared, and the same buffer
            // object stays in place.
            k_EmvData[i].DataLen = 0;
            // The existing buffer keeps the size it was first given, even
            // if MaxLen has changed since.
            Arrays.fill( k_EmvData[i].Data,(byte)0);
            }
        }
    }
    /**
     * Each instance allocates two 17-byte arrays, room for 16 bytes plus one more.
     */
    static class APPLABEL_LIST
    {   byte PreferAppName[] = new byte[16+1];
        byte AppLabel[] = new byte[16+1];
    }
    /**
     * Capacity of ExEmvData; any index of 150 or more is out of bounds.
     */
    public static int EXTAGNUM = 150;
    /**
     * Record that carries its own tag and length. Unlike ELEMENT_DATA, its Data array is not
     * allocated here, so it stays null until something assigns it.
     */
    static class EXELEMENT_DATA
    {
        short Tag;
        int DataLen;

        byte Data[];
    }

    /**
     * Starts at 0. It sits beside ExEmvData, whose EXTAGNUM slots all start null.
     */
    static int ExEmvId = 0;
    static EXELEMENT_DATA ExEmvData[] = new EXELEMENT_DATA[EXTAGNUM];
}
