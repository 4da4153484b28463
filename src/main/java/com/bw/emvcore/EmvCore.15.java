package com.bw.emvcore;

import android.app.Activity;
import android.util.Log;

import com.bw.dev.PosDev;
import com.bw.dev.PosPicc;
import com.bw.spdev.KeyBoard;
import com.helper.BCDHelper;
import com.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

//pboc流程
public class EmvCore {

    public static class QPboc {
        public boolean bNeedPrint = false;

        //<summary>
        //读电子现金日志并输出到屏幕
        //</summary>
        //<paramname="RecordNo"> </param>
        //<returns></returns>
        public String QPbocReadCardLog(int RecordNo) {
            int ret;
            int rsplen;
            String d = "";
            // buff holds the GET DATA reply and is then reused as the output of every GetLogItem
            // call, so each field is read from it before the next lookup.
            byte[] buff = new byte[100];
            byte[] sw = new byte[2];
            byte[] pTemp = new byte[512];
            byte[] pTem1 = new byte[512];

            String t = null;
            byte[] logdata = new byte[500];
            // The log format from GET DATA 9F4F is fetched once and cached in LOG_FMT. Later calls
            // skip it while readlog stays 1.
            if (TermPara.readlog == 0) {
                if (Elements.k_EmvData[Elements.LOG_ENTRY].DataLen == 0)
                    return null;
                if (PosPicc.PiccGetData((byte) 0x4f, buff, sw) < 0)
                    return null;
                byte tPtr[] = Tlv_Fci.SearchTLV(0, (short) 0x9f4f, buff, buff.length);
                if (tPtr == null)
                    return null;
                // Reject a format longer than the LOG_FMT buffer before copying into it.
                if (tPtr.length > Elements.k_EmvData[Elements.LOG_FMT].Data.length)
                    return null;
                MyHelper.memcpy(Elements.k_EmvData[Elements.LOG_FMT].Data, tPtr, tPtr.length);
                Elements.k_EmvData[Elements.LOG_FMT].DataLen = tPtr.length;
                TermPara.readlog = 1;//读取标识置1，日志格式已读取，无需再次读取
            }
            //判断当前读取的记录序号是否在log文件范围内
            if (Elements.k_EmvData[Elements.LOG_ENTRY].Data[1] < RecordNo)
                return null;
            ret = PosPicc.PiccReadRecord(RecordNo, (byte) Elements.k_EmvData[Elements.LOG_ENTRY].Data[0], logdata, sw);
            if (ret < 0)
                return null;
            rsplen = ret;

            ret = Tlv_Fci.GetLogItem((short) 0x009a, logdata, rsplen, buff); //交易日期
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                // Three BCD bytes expand to six ASCII digits in pTemp.
                MyHelper.vOneTwo(buff, 3, pTemp);
                d += "交易日期:";
                d += "20";
                try {
                    int iidx = 0;
                    // A dash goes before digits 2 and 4, and "20" is prefixed above. For example,
                    // digits 123456 print as 2012-34-56.
                    for (int k = 0; k < 6; k++) {
                        if ((k % 2 == 0) && (k != 0)) {
                            pTem1[iidx++] = (byte) '-';
                            pTem1[iidx++] = pTemp[k];
                        } else {
                            pTem1[iidx++] = pTemp[k];
                        }
                    }
                    t = new String(pTem1, 0, iidx, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f21, logdata, rsplen, buff);//交易时间
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                MyHelper.vOneTwo(buff, 3, pTemp);
                d += "交易时间:";
                try {
                    int iidx = 0;
                    // Same layout with colons, so digits 123456 print as 12:34:56.
                    for (int k = 0; k < 6; k++) {
                        if ((k % 2 == 0) && (k != 0)) {
                            pTem1[iidx++] = (byte) ':';
                            pTem1[iidx++] = pTemp[k];
                        } else {
                            pTem1[iidx++] = pTemp[k];
                        }
                    }
                    t = new String(pTem1, 0, iidx, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f02, logdata, rsplen, buff);
            if (ret > 0) {
                d += "授权金额:";
                // ret is the length of the formatted amount text written into pTemp.
                ret = MyHelper.ConvBcdAmount(buff, pTemp);
                try {
                    t = new String(pTemp, 0, ret, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }

            ret = Tlv_Fci.GetLogItem((short) 0x9f03, logdata, rsplen, buff);
            if (ret > 0) {
                d += "其他金额:";
                ret = MyHelper.ConvBcdAmount(buff, pTemp);
                try {
                    t = new String(pTemp, 0, ret, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f1a, logdata, rsplen, buff);
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                // Two BCD bytes give four digits, which is why exactly 4 characters are taken.
                MyHelper.vOneTwo(buff, 2, pTemp);
                d += "终端国家代码:";
                try {
                    t = new String(pTemp, 0, 4, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x5f2a, logdata, rsplen, buff);
            if (ret > 0) {
                Arrays.fill(pTemp, (byte) 0);
                MyHelper.vOneTwo(buff, 2, pTemp);
                d += "交易货币代码:";
                try {
                    t = new String(pTemp, 0, 4, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x9f4e, logdata, rsplen, buff);
            if (ret > 0) {
                d += "商户名称:";
                try {
                    // The merchant name is used as raw bytes, with ret as its length.
                    t = new String(buff, 0, ret, "iso-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                d += t;
                d += "\n";
            }
            ret = Tlv_Fci.GetLogItem((short) 0x009c, logdata, rsplen, buff);
            if (ret > 0) {
                d += "交易类型:";
                // Any other type code prints an empty label.
                switch (buff[0]) {
                    case 0x00:
                        d += "商品或服务";
                        break;
                    case 0x01:
                        d += "现金";
                        break;
                    case 0x09:
                        d += "返现";
                        break;
                    default:
                        break;

                }
                d += "\n";
            }
                ret = Tlv_Fci.GetLogItem((short) 0x9f36, logdata, rsplen, buff);
                if (ret > 0) {
                    Arrays.fill(pTemp, (byte) 0);
                    // The ATC is shown as its two bytes in four hex-style digits.
                    MyHelper.vOneTwo(buff, 2, pTemp);
                    d += "应用交易计数器:";
                    try {
                        t = new String(pTemp, 0, 4, "iso-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    d += t;
                    d += "\n";
                }
                // A separator ends each record so that several records can be joined in one
                // display.
                d+="--------------------------------\r\n\r\n";
            return d;
        }

        //--------QPBOC交易-------------
        //电子现金终端准备数据
        public int QPbocTerminalProcess() {
            // Without an AIP nothing can be decided, so this is reported as missing data.
            if (Elements.k_EmvData[Elements.AIP].DataLen == 0) {
                return -70001;
            }
            // With no AC, TTQ bit 0x40 chooses between -70009 and -70001.
            if (Elements.k_EmvData[Elements.AC].DataLen == 0) {//终端未获得AC
                if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0) {
                    //不允许脱机交易，转其他界面提醒
                    return -70009;
                } else {
                    return -70001;
                }
            }
            //判断终端和卡片支持的qpboc类型
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20)!=0&&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)==0) {
                Log.e(null, "doQpboc.1");
                return -70008;
            }
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20)==0&&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40)!=0) {
                return -70009;
            }
            //AIP第2字节最高位未置位时再按终端交易属性判断
            if ((Elements.k_EmvData[Elements.AIP].Data[1] & 0x80) == 0){

                if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x20) != 0) {
                    if (Elements.k_EmvData[Elements.AC].DataLen != 0)
                    {
                        Log.e(null, "doQpboc.2");
                        return -70008;
                    } else
                    {
                        if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x40) != 0) {
                            //不允许脱机交易，转其他界面提醒
                            return -70009;
                        } else {
                            return -70001;
                        }
                    }
                } else {
                    return -70009;
                }
            }else{
                return -70009;
            }
        }


        //判断应用支持的QPBOC数据类型
        public int QPbocTrans() {
            int ret;
            int crydatatype;
            ret = PosDev.sys.SysGetCurrentDev();
            //设备类型为80或81时不进入此流程
            if (ret == 80 || ret == 81) {
                return ret;
            }
            if (Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0) {
                Log.e(null, "Elements.k_EmvData[Elements.IAPP_DATA].DataLen==0");
                return -70001;
            }
            // Bits 0x30 of the fifth byte select the cryptogram data type: 0x00 gives 0, 0x10
            // gives 1, 0x20 gives 2, and 0x30 returns -9.
            crydatatype = Elements.k_EmvData[Elements.IAPP_DATA].Data[4] & 0x30;
            switch (crydatatype) {
                case 0x00://暂时认为00为脱机
                    crydatatype = 0;
                    break;
                case 0x20:
                    crydatatype = 2;
                    break;
                case 0x10:
                    crydatatype = 1;
                    break;
                default:
                    return -9;
            }

            // Types 0 and 2 need track 2 equivalent data (TRACK2_E). Type 1 needs the AFL instead.
            // The other four items are required in both cases.
            if (crydatatype == 2 ||
                    crydatatype == 0) {
                if (Elements.k_EmvData[Elements.AIP].DataLen == 0

                        || Elements.k_EmvData[Elements.ATC].DataLen == 0

                        || Elements.k_EmvData[Elements.TRACK2_E].DataLen == 0

                        || Elements.k_EmvData[Elements.AC].DataLen == 0

                        || Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0
                        )//任一长度为0，则数据缺失
                {
                    return -70001;
                }
            } else if (crydatatype == 1) {
                if (Elements.k_EmvData[Elements.AIP].DataLen == 0
                        || Elements.k_EmvData[Elements.ATC].DataLen == 0
                        || Elements.k_EmvData[Elements.AFL].DataLen == 0
                        || Elements.k_EmvData[Elements.AC].DataLen == 0
                        || Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0
                        )//任一长度为0，则数据缺失
                {
                    return -70001;
                }
            }
            Log.e(null, "here return");
            // On success the value is 0, 1 or 2, never negative.
            return crydatatype;
        }

        //*  <summary>
        //*  [过程]qpboc中止联机处理分支选择流程
        //*  </summary>
        //* <returns></returns>
        public int QPbocIfOffToOnline() {
            if (Elements.k_EmvData[Elements.CARDTRAS_QUA].DataLen == 0) {
                return -11;
            }
            //卡片要求联机但是终端不支持联机则拒绝
            if ((Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x20) != 0 &&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x08) == 0)//不允许联机
            {
                return -70010;
            } else if ((Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x10) != 0 &&
                    (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x10) != 0) {
                return -70001;
            } else {
                return -11;
            }
        }


        /**
         * 电子现金FDDA流程判断
         * @return 0 成功，其他为错误码
         */
        public int QPbocFdda() {
            int temp1;
            int temp2;
            int ret;
            temp1 = -1;
            temp2 = -1;
            //检测卡片AIP中是否设置支持DDA
            if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x20) == 0) {
                return -70007;
            }
            //检查卡片版本号
            if (Elements.k_EmvData[Elements.APP_VER].DataLen == 0) {
                temp1 = 0x00;
            } else {
                // Data[0] is a signed byte. This picks version 0 when the first byte is 0x80 or
                // above, or when it is 0x00 and the second byte is below 0x30 (bytes 0x80 and up
                // are negative, so they count as below too). Anything else is version 1: 00 20
                // gives 0, 00 30 gives 1, 01 00 gives 1.
                if ((Elements.k_EmvData[Elements.APP_VER].Data[0] <= 0) &&
                        (Elements.k_EmvData[Elements.APP_VER].Data[0] != 0 ||
                                (Elements.k_EmvData[Elements.APP_VER].Data[1] < 0x30))) {
                    temp1 = 0x00;
                } else {
                    temp1 = 0x01;
                }
            }
            //检查卡片的认证相关数据
            if (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].DataLen == 0) {
                temp2 = 0x00;
            } else {
                // Card auth related data shorter than 8 bytes is refused outright.
                if (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].DataLen < 8) {
                    return -70007;
                } else {
                    //取FDDA版本号（无符号）
                    temp2 = Elements.k_EmvData[Elements.CARDAUTH_RELDATA].Data[0] >= 0 ?
                            Elements.k_EmvData[Elements.CARDAUTH_RELDATA].Data[0] :
                            (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].Data[0] + 256);
                }
            }
            // The card's application version and the FDDA version byte must agree. A missing
            // version and missing auth data both give 0, so they count as a match.
            if (temp1 != temp2) {
                return -70007;
            }
            // Version 0 needs only the unpredictable number and the ATC. Version 1 also needs
            // amount, currency and card auth data.
            if (temp1 == 0) {
                if (Elements.k_EmvData[Elements.UNPRE_NUM].DataLen == 0) {
                    return -9;
                }
                if (Elements.k_EmvData[Elements.ATC].DataLen == 0) {
                    return -9;
                }
            } else if (temp1 == 1) {
                if (Elements.k_EmvData[Elements.UNPRE_NUM].DataLen == 0) {
                    return -9;
                }
                if (Elements.k_EmvData[Elements.ATC].DataLen == 0) {
                    return -9;
                }
                if (Elements.k_EmvData[Elements.AMT_NUM].DataLen == 0) {
                    return -9;
                }
                if (Elements.k_EmvData[Elements.TCURR_CODE].DataLen == 0) {
                    return -9;
                }
                //如果没有卡片认证相关数据
                if (Elements.k_EmvData[Elements.CARDAUTH_RELDATA].DataLen == 0) {
                    return -9;
                }
            } else {
                return -70007;
            }
            // These steps must run in order: select the recovery CAPK, reset its status, recover
            // the IC public key, then run FDDA with the version found above.
            CapkPara.SetRecovCapk();
            //初始化CAPK参数
            CapkPara.InitPKStatus();
            Log.e(null, "GetICPK");
            //获取IC卡公钥
            ret = CapkPara.GetICPK();
            if (ret != 0) {
                return -70007;
            }
            ret = CapkPara.FDDAAuth(temp1);
            if (ret != 0) {
                return -70007;
            }
            return 0;
        }


        /**
         * 联机PIN输入流程，输入结果存入TermPara.g_onlinepin
         *
         * @return 0 成功或未输入PIN，-70006 失败
         */

        public int QPbocOnlinePin(Activity context) {
            int ret;
            KeyBoard key = new KeyBoard();
            byte[] pinblock = new byte[20];
            Arrays.fill(pinblock, (byte) 0x00);
            // Clear the result first so that any failure path leaves no PIN from an earlier call.
            Arrays.fill(TermPara.g_onlinepin, (byte) 0x00);
            ret = key.EnterPwd(context, pinblock, null);
            switch (ret) {
                case 60000:
                    // The first byte of pinblock is a length and that many bytes follow it, so 1 +
                    // pinblock[0] bytes are copied. For example, a length of 8 copies 9 bytes. A
                    // negative length, or one that overflows either array, is rejected before the
                    // copy.
                    if (pinblock[0] < 0
                            || 1 + pinblock[0] > pinblock.length
                            || 1 + pinblock[0] > TermPara.g_onlinepin.length) {
                        return -70006;
                    }
                    MyHelper.memcpy(TermPara.g_onlinepin, pinblock, 1 + pinblock[0]);
                    break;
                case 60002:
                    // 60002 means no PIN was entered. The result stays all zero and the method
                    // still returns 0, as the header says.
                    Arrays.fill(TermPara.g_onlinepin, (byte) 0x00);
                    break;
                default:
                   return -70006;
            }
            return 0;
        }


        //过程5
        public int QPbocDoCvm() {
            // If the terminal sets neither TTQ bit 0x20 nor 0x40, CVM processing is skipped
            // entirely.
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x60) == 0
                ) {
                return 0;
            }
            //卡片未返回交易属性时默认通过
            if (Elements.k_EmvData[Elements.CARDTRAS_QUA].DataLen == 0) {
                // With no CTQ, a signature receipt is flagged only when TTQ byte 2 has bit 0x40
                // and byte 1 has bit 0x02.
                if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[1] & 0x40) != 0
                        && (Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x02) != 0) {
                    // bNeedPrint is only ever set to true here and never cleared, so it stays set
                    // across calls on the same instance.
                    bNeedPrint = true;
                }
                return 0;
            }
            // If the terminal requires online PIN (TTQ 0x04) and the card also asks for it (CTQ
            // 0x80), this returns -70005 so the caller can take a PIN.
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x04) != 0
                    && (Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x80) != 0) {
                return -70005;
            }
            //需要签名时打印
            if ((Elements.k_EmvData[Elements.TERMTRA_QUA].Data[0] & 0x02) != 0
                    && (Elements.k_EmvData[Elements.CARDTRAS_QUA].Data[0] & 0x40) != 0) {
                bNeedPrint = true;
                return 0;
            }
            return 0;
        }

        //---------------------卡片操作------------------------
        //查询剩余金额
        public long QPbocGetAvailableOffSpdAmt() {
            byte[] data;
            // Tag 9F5D is read from already collected TLV data. -1 means it is absent.
            data = Tlv_Fci.EMVGetTLVData((short) 0x9f5d);
            if (data == null)
                return -1;
            // The first 6 bytes are converted to a number.
            return MyHelper.StrToLongByLen(data, 6);
        }

        //读取PAN所在的记录
        public int QPbocFlashCardReadPan() {
            int ret = 0;
            int i = 0, SFI = 0;
            byte[] buff = new byte[256];
            byte[] sw = new byte[2];
            // -1 in either position means the PAN record was never located, so -9 is returned.
            if (UtilFunc.panRecordSFI == -1 || UtilFunc.panRecordIndex == -1) {
                return -9;
            }
            i = (UtilFunc.panRecordIndex);
            SFI = (UtilFunc.panRecordSFI);
            ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);
            // In debug mode the card's reply is replaced with a fixed record. ret becomes its byte
            // count, which is the hex length divided by 2, so the real read result is ignored.
            if (MyHelper._Debug) {
                String debug_s = "702C57116228000100001117D301220101234567899F1F1630313032303330343035303630373038303930413042";
                buff=BCDHelper.StrToBCD(debug_s);
                ret = debug_s.length() / 2;
            }
            if (ret < 0) {

                // -30 from the reader and status word 6D00 both map to -35 here. Any other failure
                // passes through unchanged.
                if (ret == -30) {
                    return -35;
                }
                if (sw[0] == (byte) 0x6d && sw[1] == 0x00) {
                    return -35;
                }
                return ret;
            }
            int len = ret;

            // Records from SFI 1 to 10 must be well-formed TLV wrapped in template 70. Records
            // from higher SFIs are taken as they are.
            if (SFI < 11) {
                //check tlv
                ret = Tlv_Fci.CheckTLV(buff, len);
                if (ret != 0)
                    return ret;

                if (buff[0] != 0x70)
                    return -9;
                if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                    return -9;
            }

            if (SFI <= 10) {
                // The flag is set only for the duration of AnalyseTLV. It is cleared before the
                // result is checked, so it never stays at 1 after a failure.
                TermPara.g_IsReadAppData = 1;
                ret = Tlv_Fci.AnalyseTLV(buff, len, 0);
                TermPara.g_IsReadAppData = 0;
                if (ret != 0)
                    return ret;
            }

            return 0;
        }

        //读取最后一条记录
        public int QPbocFlashCardReadLastRecord() {
            int ret = 0;
            int i = 0, SFI = 0;
            byte buff[] = new byte[256];
            byte[] sw = new byte[2];
            // -1 in either position means the last record was never located, so -9 is returned.
            if (UtilFunc.lastRecordIndex == -1 || UtilFunc.lastRecordSFI == -1) {
                return -9;
            }
            i = (UtilFunc.lastRecordIndex);
            SFI = (UtilFunc.lastRecordSFI);
            ret = PosPicc.PiccReadRecord(i, (byte) SFI, buff, sw);
            if (MyHelper._Debug) {
                String debug_s = "702C57116228000100001117D301220101234567899F1F1630313032303330343035303630373038303930413042";
                buff=BCDHelper.StrToBCD(debug_s);
                ret = debug_s.length() / 2;
            }
            if (ret < 0) {
                // Unlike the PAN read, -30 maps to -9 here, and any other failure becomes -33.
                if (ret == -30) {
                    return -9;
                }
                if (sw[0] == (byte) 0x6d && sw[1] == 0x00) {
                    return -35;
                }
                return -33;
            }
            int len = ret;

            if (SFI < 11) {
                //check tlv
                ret = Tlv_Fci.CheckTLV(buff, len);
                if (ret != 0)
                    return ret;

                if (buff[0] != 0x70)
                    return -9;
                if (Tlv_Fci.CheckTempValid(buff, len) != 0)
                    return -9;
            }
            //如果是取联机鉴别数据,复制
            if (UtilFunc.bJoinAuthData == 1) {
                //复制内容到当前的交易数据
                if (SFI > 10) {
                    // The append is bounded by the space left in k_IcAuthData, so the running
                    // length never goes past the array.
                    if (len > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen)
                        return -9;
                    // For SFI above 10, the whole record is appended.
                    System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, len);
                    TermPara.k_IcAuthDataLen += len;
                } else {
                    // For SFI 1 to 10, only the contents found under tag 70 are appended.
                    byte[] tPtr2 = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, len);
                    if (tPtr2 == null
                            || tPtr2.length > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen)
                        return -9;
                    System.arraycopy(tPtr2, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr2.length);
                    TermPara.k_IcAuthDataLen += tPtr2.length;
                }
            }

            if (SFI <= 10) {
                TermPara.g_IsReadAppData = 1;
                // The last record is parsed with mode 1, where the PAN read uses 0.
                ret = Tlv_Fci.AnalyseTLV(buff, len, 1);
                TermPara.g_IsReadAppData = 0;
                if (ret != 0)
                    return ret;
            }
            return 0;
        }
    }

}
