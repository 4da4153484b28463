package com.bw.emvcore;

import android.util.Log;

import com.bw.dev.PosDev;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.BCDHelper;
import com.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class EmvCore {
    static int transMode = 1;

    public String EmvReadCardLog(int RecordNo)
    {
        int ret;
        int rsplen,j;
        byte buff[] = new byte[100];
        byte sw[] = new byte[2];
        byte tPtr[];
        byte logdata[] = new byte[500];
        String d= "";
        byte pTemp[] = new byte[512];
        byte pTem1[] = new byte[512];
        String t = null;

        Log.e(null,"in EmvReadCardLog,TermPara.readlog:"+TermPara.readlog);
        // The card's log format (tag 9F4F, fetched by GET DATA 0x4F) is read once and cached in
        // LOG_FMT. TermPara.readlog marks it loaded, so later records reuse it.
        if(TermPara.readlog == 0) {/*取交易记录格式(只取一次) */
            // Without a log entry (SFI in Data[0], record count in Data[1]) the card has no log,
            // and null is returned.
            if (Elements.k_EmvData[Elements.LOG_ENTRY].DataLen == 0) {
                Log.e(null,"in EmvReadCardLog,TermPara.readlog:"+TermPara.readlog);
                return null;
            }
            // transMode 4 uses the contactless reader. Any other mode uses the contact card.
            if (transMode == 4)
                ret = PosPicc.PiccGetData((byte) 0x4F, buff, sw);
            else
                ret = PosIcc.IccGetData((byte) 0x4F, buff, sw);
            if (ret < 0) {
                return null;
            }
            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x9f4f, buff, buff.length);
            if (tPtr == null) return null;
            // A format longer than the LOG_FMT buffer is rejected rather than truncated.
            if (tPtr.length > Elements.k_EmvData[Elements.LOG_FMT].Data.length) return null;
            MyHelper.memcpy(Elements.k_EmvData[Elements.LOG_FMT].Data, tPtr, tPtr.length);
            Elements.k_EmvData[Elements.LOG_FMT].DataLen = tPtr.length;
            TermPara.readlog = 1;
        }

        // RecordNo must not exceed the record count in the log entry. Data[1] is a signed byte, so
        // counts above 127 compare as negative.
        if(Elements.k_EmvData[Elements.LOG_ENTRY].Data[1] < RecordNo)
            return null;

        if(transMode == 4)
            ret = PosPicc.PiccReadRecord(RecordNo,Elements.k_EmvData[Elements.LOG_ENTRY].Data[0],logdata,sw);
        else
            ret = PosIcc.IccReadRecord(RecordNo,Elements.k_EmvData[Elements.LOG_ENTRY].Data[0],logdata,sw);
        if(ret < 0) return null;

        // The read length bounds every GetLogItem lookup below, so items past it are not found.
        rsplen = ret;

        ret = Tlv_Fci.GetLogItem((short)0x9a,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            // 3 BCD bytes expand to 6 digit characters. A dash goes before digits 2 and 4, and
            // "20" is prefixed, so digits d0..d5 print as 20d0d1-d2d3-d4d5.
            MyHelper.vOneTwo(buff,3, pTemp);
            d += "交易日期:";
            d += "20";

            try {
                j = 0;
                for (int k = 0; k < 6; k++) {
                    if ((k % 2 == 0) && (k != 0)) {
                        pTem1[j++] = '-';
                        pTem1[j++] = pTemp[k];
                    } else {
                        pTem1[j++] = pTemp[k];
                    }
                }
                t = new String(pTem1, 0, j, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f21,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,3, pTemp);
            d += "交易时间:";
            try {
                j = 0;
                for (int k = 0; k < 6; k++) {
                    // Same layout as the date, with colons: d0d1:d2d3:d4d5.
                    if ((k % 2 == 0) && (k != 0)) {
                        pTem1[j++] = ':';
                        pTem1[j++] = pTemp[k];
                    } else {
                        pTem1[j++] = pTemp[k];
                    }
                }
                t = new String(pTem1, 0, j, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f02,logdata,rsplen, buff);
        if(ret>0){
            d += "授权金额:";
            // ConvBcdAmount returns the number of characters written to pTemp, and only that many
            // are used.
            ret = MyHelper.ConvBcdAmount(buff, pTemp);
            try {
                t = new String(pTemp, 0, ret, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f03,logdata,rsplen, buff);
        if(ret>0){
            d += "其他金额:";
            ret = MyHelper.ConvBcdAmount(buff, pTemp);
            try {
                t = new String(pTemp, 0, ret, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f1a,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            // 2 BCD bytes always give exactly 4 digit characters, so the string length is fixed at
            // 4.
            MyHelper.vOneTwo(buff,2, pTemp);
            d += "终端国家代码:";
            try {
                t = new String(pTemp, 0, 4, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x5f2a,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,2, pTemp);
            d += "交易货币代码:";
            try {
                t = new String(pTemp, 0, 4, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f4e,logdata,rsplen, buff);
        if(ret>0){
            d += "商户名称:";
            try {
                // The merchant name is decoded as GB2312 over the item length returned by
                // GetLogItem.
                t = new String(buff, 0, ret, "gb2312");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            d += t;
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x009c,logdata,rsplen, buff);
        if(ret>0){
            d += "交易类型:";
            // 0x00 and 0x02 print the same label. A code not listed prints only the label and
            // newline.
            switch(buff[0]){
                case 0x00:
                    d += "商品";
                    break;
                case 0x09:
                    d += "返现";
                    break;
                case 0x01:
                    d += "现金";
                    break;
                case 0x02:
                    d += "商品";
                    break;
                case 0x03:
                    d += "预授权";
                    break;
                case 0x60:
                    d += "指定帐户圈存";
                    break;
                case 0x62:
                    d += "非指定账户圈存";
                    break;
                case 0x63:
                    d += "现金圈存";
                    break;
                case 0x31:
                    d += "查询";
                    break;
                default:break;
            }
            d += '\n';
        }

        ret = Tlv_Fci.GetLogItem((short)0x9f36,logdata,rsplen, buff);
        if(ret>0){
            Arrays.fill(pTemp, (byte) 0);
            MyHelper.vOneTwo(buff,2, pTemp);
            d += "应用交易计数器:";
            try {
                t = new String(pTemp, 0, 4, "iso-8859-1");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            d += t;
            d += '\n';
        }

        // Each record ends with a dashed separator and a blank line, so several calls can be
        // concatenated.
        d += "--------------------------------\r\n";
        d += "\r\n";

        return d;
    }

    public static class QPboc {
        public boolean bNeedPrint = false;
        //qPboc读应用数据
        public int QPbocReadRecordData() {
            int ret, iLen, len, idx;
            byte buff[] = new byte[1024];
            byte sw[] = new byte[2];
            int i, j, k, SFI;
            boolean bLastRecord = false;
            byte tPtr2[];

            TermPara.IcAuthFailFlag = 0;
            TermPara.k_IcAuthDataLen = 0;
            MyHelper.memset(TermPara.k_IcAuthData, (byte) 0, TermPara.k_IcAuthData.length);


            /* 4.1 Step 1  */
            if (Elements.k_EmvData[Elements.AFL].DataLen == 0)
                return -70001;


            /* 4.2 Step 2  */
            if (Elements.k_EmvData[Elements.AIP].DataLen == 0)
                return -9;


            iLen = Elements.k_EmvData[Elements.AFL].DataLen;
            if (Tlv_Fci.CheckAflValid() != 0)
                return -9;

            // The collected-records buffer is cleared once per call, so records from an earlier
            // card never mix with this read.
            Arrays.fill(UtilFunc.records, (byte) 0);
            UtilFunc.recordsLen = 0;
            /* 4.3	Step 3	 */
            for (idx = 0; idx < iLen; ) {
                SFI = Elements.k_EmvData[Elements.AFL].Data[idx++];
                // Bytes are signed in Java, so each AFL byte is widened to 0..255 before use. Each
                // AFL entry is 4 bytes: SFI byte, first record, last record, and the count of
                // records that go into offline authentication data.
                SFI = SFI >= 0 ? SFI : (SFI + 0x100);
                // The SFI sits in the top 5 bits, e.g. 0x18 >> 3 = 3. Only 1..30 are accepted.
                SFI = (SFI >> 3);/*取高5位*/
                if ((SFI == 0) || (SFI >= 31))
                    return -9;

                i = Elements.k_EmvData[Elements.AFL].Data[idx++];
                i = i >= 0 ? i : i + 0x100;
                j = Elements.k_EmvData[Elements.AFL].Data[idx++];
                j = j >= 0 ? j : j + 0x100;
                // A first record of 0 or a range that runs backwards rejects the whole AFL.
                // Example: i=2, j=1 gives -9.
                if ((i == 0) || (j < i))
                    return -9;

                k = Elements.k_EmvData[Elements.AFL].Data[idx++];
                k = k >= 0 ? k : k + 0x100;
                // The authentication count cannot exceed the records in the range. Example: i=1,
                // j=3 allows k up to 3.
                if (k > (j - i + 1))
                    return -9;
                /* 4.4	Step 4	 */
                for (; i <= j; i++) {
                    /* read the record */
                    ret = PosDev.sys.SysGetCurrentDev();
                    // Device codes 80 and 81 are handed straight back to the caller before any
                    // card access, which aborts the read at the current record.
                    if (ret == 80||ret == 81) return ret;

                    ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);

                    if (MyHelper._Debug) {
                        // With _Debug on, the card response is replaced by a fixed record, and ret
                        // takes its byte length (hex length / 2), so later steps run on that data.
                        String debug_s = "7081CE9F468180B16086CB6AA3E1E14C4E9C82729816741D57C17FDEC88F2D0893D2DEAA7DD6A42B2F37E42713322A52CC6571AAD58CAF7ED4FA6F89824E431F65AE23E5B4D53DD6362286B5EE55C38BD8C38F407EA05A6E1EB13DF05C1A2AA9FBA714F1C68BFE6A15CB539A6B82F9CA21570461555145684AC2868B323738DFD7FDFAA59C63B29F482AAA1E6C89EFDA053B78C7D7E665F2FD04835D01166C52092294F2A050DE5E4F24A54E59111678EBB2C6B99F4701039F4A018257136228000100001117D20121200012339900031F";
                        buff = BCDHelper.StrToBCD(debug_s);
                        ret = debug_s.length() / 2;

                    }

                    // Set only for the last record of the last AFL entry. idx has already moved
                    // past this entry's 4 bytes, so idx == iLen means this is the final entry.
                    if (idx == iLen && i == j)
                        bLastRecord = true;

                    if (ret < 0) {
                        // Only a -2 on the very last record is recoverable. The SFI, record number
                        // and whether it carries authentication data (k still nonzero) are saved
                        // in UtilFunc, and -33 is returned so the caller can continue from there.
                        // A -2 anywhere else falls through and is returned as is.
                        if (ret == -2) {
                            if (bLastRecord == true) {
                                if (k != 0) {
                                    /*有选择数据*/
                                    UtilFunc.bJoinAuthData = 1;
                                } else {
                                    UtilFunc.bJoinAuthData = 0;
                                }
                                UtilFunc.lastRecordSFI = SFI;
                                UtilFunc.lastRecordIndex = i;
                                return -33;
                            }
                        }
                        // -30 from the reader is reported as the generic -9. Any other negative
                        // code passes through unchanged.
                        if (ret == -30)
                            return -9;
                        return ret;
                    }
                    len = ret;
                    /* 4.5 Step 5  */
                    if (SFI < 11) {
                        ret = Tlv_Fci.CheckTLV(buff, len);
                        if (ret != 0)
                            return ret;
                        if (buff[0] != 0x70)
                            return -9;
                        if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                            return -9;
                        if (buff[0] == 0x70) {
                            Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);
                            if ((buff[1] & 0x80) != 0) {
                                ret = (buff[1] & 0x7F) + 1;
                            } else
                                ret = 1; /* 模板tag值后面的len占一个字节 */
                        }
                    }
                    /* 4.6 Step 6  */
                    if (k != 0) {
                        // k counts down once per record. The first k records of each AFL range
                        // feed offline authentication data, and later records in the range are
                        // skipped here.
                        k--;
                        if (buff[0] != 0x70) continue;
                        // Records from SFI 11..30 are appended whole, including tag and length.
                        // Records from SFI 1..10 contribute only the value of their 0x70 template.
                        // Both paths return -9 rather than overflow k_IcAuthData.
                        if (SFI > 10) {
                            if (TermPara.k_IcAuthDataLen + len > TermPara.k_IcAuthData.length)
                                return -9;
                            System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, len);
                            TermPara.k_IcAuthDataLen += len;
                        } else {
                            tPtr2 = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);/* SFI 1-10的记录要去掉模板tag及len*/
                            if (tPtr2 == null || TermPara.k_IcAuthDataLen + tPtr2.length > TermPara.k_IcAuthData.length)
                                return -9;
                            System.arraycopy(tPtr2, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr2.length);
                            TermPara.k_IcAuthDataLen += tPtr2.length;
                        }
                    }
                    if (SFI <= 10) {
                        //拆解得到的tag是以7x开始的票据模版
                        TermPara.g_IsReadAppData = 1;
                        ret = Tlv_Fci.AnalyseTLV(buff, len, 1);
                        TermPara.g_IsReadAppData = 0;
                        if (ret != 0)
                            return ret;
                        // The exception-file check runs as soon as a PAN is known. -21 is
                        // tolerated and does not stop the read. The SFI and record that produced
                        // the PAN are kept for later use.
                        if (Elements.k_EmvData[Elements.PAN].DataLen != 0) {
                            ret = TermPara.CheckExceptionFile();
                            if ((ret != 0) && (ret != -21))
                                return ret;
                            UtilFunc.panRecordSFI = SFI;
                            UtilFunc.panRecordIndex = i;
                        }
                    }
                    // Every record, whatever its SFI, is appended to UtilFunc.records. If the
                    // total would exceed the buffer, the read fails with -9 instead of truncating.
                    if (UtilFunc.recordsLen + len > UtilFunc.records.length)
                        return -9;
                    System.arraycopy(buff, 0, UtilFunc.records, UtilFunc.recordsLen, len);
                    UtilFunc.recordsLen += len;
                    // Expiry and effective dates are checked after each record so a bad date stops
                    // reading early. They are checked again in step 7 for the case where no record
                    // was read after they arrived.
                    if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppExpDataValid();
                        if (ret != 0)
                            return ret;
                    }
                    if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppEFDataValid();
                        if (ret != 0)
                            return ret;
                    }
                }
            }

            /* 7.1 Step 7	 */
            if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppExpDataValid();
                if (ret != 0)
                    return ret;
            }
            if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppEFDataValid();
                if (ret != 0)
                    return ret;
            }

            Log.e(null, "CheckExceptionFile");
            /* 8.1 Step 8 */
            ret = TermPara.CheckExceptionFile();
            if ((ret != 0) && (ret != -21))
                return ret;

            return 0;
        }

        //qPboc读记录,直到取得卡号、卡序号和有效期
        public int QPbocReadPanByReadRecord() {
            int ret, iLen, len, idx;
            byte buff[] = new byte[1024];
            byte sw[] = new byte[2];
            int i, j, k, SFI;
            byte tPtr2[];

            TermPara.IcAuthFailFlag = 0;
            TermPara.k_IcAuthDataLen = 0;
            MyHelper.memset(TermPara.k_IcAuthData, (byte) 0, TermPara.k_IcAuthData.length);


            /* 4.1 Step 1  */
            if (Elements.k_EmvData[Elements.AFL].DataLen == 0)
                return -70001;


            /* 4.2 Step 2  */
            if (Elements.k_EmvData[Elements.AIP].DataLen == 0)
                return -9;


            iLen = Elements.k_EmvData[Elements.AFL].DataLen;
            if (Tlv_Fci.CheckAflValid() != 0)
                return -9;

            /* 4.3	Step 3	 */
            for (idx = 0; idx < iLen; ) {
                SFI = Elements.k_EmvData[Elements.AFL].Data[idx++];
                SFI = SFI >= 0 ? SFI : (SFI + 0x100);
                SFI = (SFI >> 3);/*取高5位*/
                if ((SFI == 0) || (SFI >= 31))
                    return -9;

                i = Elements.k_EmvData[Elements.AFL].Data[idx++];
                i = i >= 0 ? i : i + 0x100;
                j = Elements.k_EmvData[Elements.AFL].Data[idx++];
                j = j >= 0 ? j : j + 0x100;
                if ((i == 0) || (j < i))
                    return -9;

                k = Elements.k_EmvData[Elements.AFL].Data[idx++];
                k = k >= 0 ? k : k + 0x100;
                if (k > (j - i + 1))
                    return -9;
                /* 4.4	Step 4	 */
                for (; i <= j; i++) {

                    // The check runs before every read, so reading stops as soon as PAN, PAN
                    // sequence number and expiry date are all present. Later records, including
                    // any authentication records, are never read. Unlike QPbocReadRecordData, this
                    // method keeps no copy in UtilFunc.records and has no -33 resume path.
                    if ((Elements.k_EmvData[Elements.PAN].DataLen != 0) && Elements.k_EmvData[Elements.PAN_SEQ].DataLen != 0 && Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0)
                        return 0;
                    /* read the record */
                    ret = PosDev.sys.SysGetCurrentDev();
                    if (ret == 80||ret == 81) return ret;
                    ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);
                    if (MyHelper._Debug) {
                        String debug_s = "7081CE9F468180B16086CB6AA3E1E14C4E9C82729816741D57C17FDEC88F2D0893D2DEAA7DD6A42B2F37E42713322A52CC6571AAD58CAF7ED4FA6F89824E431F65AE23E5B4D53DD6362286B5EE55C38BD8C38F407EA05A6E1EB13DF05C1A2AA9FBA714F1C68BFE6A15CB539A6B82F9CA21570461555145684AC2868B323738DFD7FDFAA59C63B29F482AAA1E6C89EFDA053B78C7D7E665F2FD04835D01166C52092294F2A050DE5E4F24A54E59111678EBB2C6B99F4701039F4A018257136228000100001117D20121200012339900031F";
                        buff = BCDHelper.StrToBCD(debug_s);
                        ret = debug_s.length() / 2;
                    }

                    if (ret < 0) {
                        if (ret == -30)
                            return -9;
                        return ret;
                    }
                    len = ret;
                    /* 4.5 Step 5  */
                    if (SFI < 11) {
                        ret = Tlv_Fci.CheckTLV(buff, len);
                        if (ret != 0)
                            return ret;
                        if (buff[0] != 0x70)
                            return -9;
                        if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                            return -9;
                        if (buff[0] == 0x70) {
                            Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);
                            if ((buff[1] & 0x80) != 0) {
                                ret = (buff[1] & 0x7F) + 1;
                            } else
                                ret = 1; /* 模板tag值后面的len占一个字节 */
                        }
                    }

                    /* 4.6 Step 6  */
                    if (k != 0) {
                        k--;
                        if (buff[0] != 0x70) continue;
                        if (SFI > 10) {
                            if (TermPara.k_IcAuthDataLen + len > TermPara.k_IcAuthData.length)
                                return -9;
                            System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, len);
                            TermPara.k_IcAuthDataLen += len;
                        } else {
                            tPtr2 = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);/* SFI 1-10的记录要去掉模板tag及len*/
                            if (tPtr2 == null || TermPara.k_IcAuthDataLen + tPtr2.length > TermPara.k_IcAuthData.length)
                                return -9;
                            System.arraycopy(tPtr2, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr2.length);
                            TermPara.k_IcAuthDataLen += tPtr2.length;
                        }
                    }
                    if (SFI <= 10) {
                        //拆解得到的tag是以7x开始的票据模版
                        TermPara.g_IsReadAppData = 1;
                        ret = Tlv_Fci.AnalyseTLV(buff, len, 1);
                        TermPara.g_IsReadAppData = 0;
                        if (ret != 0)
                            return ret;
                        if (Elements.k_EmvData[Elements.PAN].DataLen != 0) {
                            ret = TermPara.CheckExceptionFile();
                            if ((ret != 0) && (ret != -21))
                                return ret;
                        }
                    }
                    if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppExpDataValid();
                        if (ret != 0)
                            return ret;
                    }
                    if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                        ret = Tlv_Fci.CheckAppEFDataValid();
                        if (ret != 0)
                            return ret;
                    }
                }
            }

            /* 7.1 Step 7	 */
            if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppExpDataValid();
                if (ret != 0)
                    return ret;
            }
            if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
                ret = Tlv_Fci.CheckAppEFDataValid();
                if (ret != 0)
                    return ret;
            }

            Log.e(null, "CheckExceptionFile");
            /* 8.1 Step 8 */
            ret = TermPara.CheckExceptionFile();
            if ((ret != 0) && (ret != -21))
                return ret;

            return 0;
        }
    }

}
