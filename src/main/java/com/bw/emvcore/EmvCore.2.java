package com.bw.emvcore;

import com.bw.dev.PosDev;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.BCDHelper;
import com.helper.MyHelper;
import java.math.BigInteger;
import java.util.Arrays;

/*
 * Record reading, processing options, denial and card authentication routines of the EMV flow.
 * Members used here but declared elsewhere in the class:
 *
 *   static int TermActAnalyseExt(int Act)
 *   static int GenAC(int First, int AcType, int CDAFlag)
 *   static void DeleteAppFromList()
 *   public void EmvSetEcPara(Ec.EMV_TMECPARAM para)
 */
public class EmvCore {
    // 4 selects the contactless reader, anything else the contact reader
    static int transMode = 1;

    public int EmvReadRecordData() {
        byte[] buff = new byte[1024];
        byte[] sw = new byte[2];
        byte[] tPtr;
        int AppRecNo, LastRecNo, record_len;
        int ret, i, j, k, iLen, SFI, idx;

        TermPara.IcAuthFailFlag = 0;
        TermPara.k_IcAuthDataLen = 0;
        if (Elements.k_EmvData[Elements.AFL].DataLen == 0)
            return (-70001);
        if (Elements.k_EmvData[Elements.AIP].DataLen == 0)
            return (-9);
        iLen = Elements.k_EmvData[Elements.AFL].DataLen;
        if (Tlv_Fci.CheckAflValid() != 0)
            return (-9);
        for (idx = 0; idx < iLen; ) {
            if (transMode == 4) {
                ret = PosDev.sys.SysGetCurrentDev();
                if (ret == 0x51 || ret == 0x50) {
                    return ret;
                }
            }
            SFI = Elements.k_EmvData[Elements.AFL].Data[idx++];
            SFI = SFI >= 0 ? SFI : SFI + 256;
            SFI >>= 3;
            if ((SFI == 0) || (SFI >= 31))
                return (-9);
            i = Elements.k_EmvData[Elements.AFL].Data[idx++];
            i = i >= 0 ? i : i + 256;

            j = Elements.k_EmvData[Elements.AFL].Data[idx++];
            j = j >= 0 ? j : j + 256;
            if ((i == 0) || (j < i)) return (-9);
            k = Elements.k_EmvData[Elements.AFL].Data[idx++];
            k = k >= 0 ? k : k + 256;
            if (k > (j - i + 1))
                return (-9);
            AppRecNo = i;
            LastRecNo = j;
            while (AppRecNo <= LastRecNo) {
                if (4 == transMode) {
                    ret = PosPicc.PiccReadRecord(AppRecNo, (byte) SFI, buff, sw);
                } else {
                    ret = PosIcc.IccReadRecord(AppRecNo, (byte) SFI, buff, sw);
                }
                if (MyHelper._Debug) {
                    String debug_s = "702C57116228000100001117D301220101234567899F1F1630313032303330343035303630373038303930413042";
                    buff = BCDHelper.StrToBCD(debug_s);
                    ret = debug_s.length() / 2;
                }
                if (ret < 0) {
                    if (ret == -30)
                        ret = -9;
                    return (ret);
                }
                record_len = ret;
                if (SFI < 11) {
                    ret = Tlv_Fci.CheckTLV(buff, record_len);
                    if (ret != 0) return (ret);

                    if (buff[0] != 0x70)
                        return (-9);
                    if (Tlv_Fci.CheckTempValid(buff, record_len) != 0)
                        return (-9);
                    if (buff[0] == 0x70) {
                        Tlv_Fci.SearchTLV(0, (short) 0x70, buff, record_len);
                        if ((buff[1] & 0x80) != 0)
                            ret = (buff[1] & 0x7F) + 1;
                        else
                            ret = 1;
                    }
                }
                if (k != 0) {
                    k--;
                    if (buff[0] != 0x70) {
                        TermPara.IcAuthFailFlag = 1;
                    } else {
                        if (SFI > 10) {
                            if (record_len > buff.length || record_len > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen) {
                                TermPara.IcAuthFailFlag = 1;
                            } else {
                                System.arraycopy(buff, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, record_len);
                                TermPara.k_IcAuthDataLen += record_len;
                            }
                        } else {
                            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x70, buff, record_len);

                            if (tPtr == null || tPtr.length > TermPara.k_IcAuthData.length - TermPara.k_IcAuthDataLen) {
                                TermPara.IcAuthFailFlag = 1;
                            } else {
                                System.arraycopy(tPtr, 0, TermPara.k_IcAuthData, TermPara.k_IcAuthDataLen, tPtr.length);
                                TermPara.k_IcAuthDataLen += tPtr.length;
                            }
                        }
                    }
                }
                if (SFI <= 10) {
                    TermPara.g_IsReadAppData = 1;
                    ret = Tlv_Fci.AnalyseTLV(buff, record_len, 1);
                    TermPara.g_IsReadAppData = 0;
                    if (ret != 0) return (ret);
                }

                AppRecNo++;
            }
        }

        if (Elements.k_EmvData[Elements.EXP_DATE].DataLen == 0)
            return -9;

        if (Tlv_Fci.CheckDateValid(Elements.k_EmvData[Elements.EXP_DATE].Data) != 0)
            return -9;

        if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
            if (Tlv_Fci.CheckDateValid(Elements.k_EmvData[Elements.EF_DATE].Data) != 0)
                return -9;
        }

        if (Elements.k_EmvData[Elements.PAN].DataLen == 0)
            return (-9);
        if (Elements.k_EmvData[Elements.CDOL1].DataLen == 0)
            return (-9);
        if (Elements.k_EmvData[Elements.CDOL2].DataLen == 0)
            return (-9);

        if ((Elements.k_EmvData[Elements.APK_ID].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x61) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if ((Elements.k_EmvData[Elements.IPK_CERT].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x61) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if ((Elements.k_EmvData[Elements.SS_APPDATA].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & (byte) 0x40) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if ((Elements.k_EmvData[Elements.ICPK_CERT].DataLen == 0) &&
                ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x21) != 0))
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        if (TermPara.g_bDABySM == 0) {
            if ((Elements.k_EmvData[Elements.ICPK_EXP].DataLen == 0) &&
                    ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x21) != 0))
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;

            if ((Elements.k_EmvData[Elements.IPK_EXP].DataLen == 0) &&
                    ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x61) != 0))
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x20;
        }

        if (Ec.emvGetTmECTransFlg() == 1 && Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0x01) {
            if (Elements.k_EmvData[Elements.EC_IAC].DataLen != 6) {
                Ec.emvSetTmECTSI(0);
                byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                        MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                    ret = Ec.emvGetECBalance(transMode);
                    if (ret != 0)
                        return -9;
                    ret = Ec.emvGetECRstThreshold(transMode);
                    if (ret != 0)
                        return -9;
                    String st = BCDHelper.bcdToString(Elements.k_EmvData[Elements.EC_BALANCE].Data, 0, 2 * Elements.k_EmvData[Elements.EC_BALANCE].DataLen);
                    BigInteger bigint = new BigInteger(st, 10);
                    if (bigint.compareTo(TermPara.AuthAmt) < 0 && TermPara.TermInfo.bTransType == 0x02)//余额不足
                        return -70022;
                    return -11;
                }
            } else {
                ret = Ec.emvGetECBalance(transMode);
                if (ret != 0)
                    return -9;
                ret = Ec.emvGetECRstThreshold(transMode);
                if (ret != 0)
                    return -9;

                byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                        MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                    String st = BCDHelper.bcdToString(Elements.k_EmvData[Elements.EC_BALANCE].Data, 0, 2 * Elements.k_EmvData[Elements.EC_BALANCE].DataLen);
                    BigInteger bigint = new BigInteger(st, 10);
                    if (bigint.compareTo(TermPara.AuthAmt) < 0 && TermPara.TermInfo.bTransType == 0x02) //余额不足
                        return -70022;
                }
            }
        }

        return (0);
    }

    public int EmvGetProcOpt() {
        byte[] buff = new byte[256];
        byte[] sw = new byte[2];
        byte[] tPtr;
        Ec.EMV_TMECPARAM ecpara = new Ec.EMV_TMECPARAM();
        int ret, len;

        ecpara.ucECTSIFlg = AppList.k_AppList[AppList.k_SelAppNo].ucECTSIFlg;
        ecpara.ucECTSIVal = TermPara.TermInfo.bTermEcSpt;
        ecpara.ucECTTLFlg = AppList.k_AppList[AppList.k_SelAppNo].ucECTTLFlg;
        ecpara.ulECTTLVal = AppList.k_AppList[AppList.k_SelAppNo].ulECTTLVal;
        EmvSetEcPara(ecpara);

        TermPara.g_bDABySM = 0;
        if (Ec.emvGetTmECTransFlg() == 1) {
            Ec.emvSetTmECTSI(1);
        } else {
            Ec.emvSetTmECTSI(0);
        }
        if (Elements.k_EmvData[Elements.PDOL].DataLen != 0) {
            TermPara.CDADataLen = 0;
            Arrays.fill(TermPara.CDAData, (byte) 0);

            tPtr = Tlv_Fci.SearchTLV(1, (short) 0x9F7A, Elements.k_EmvData[Elements.PDOL].Data, Elements.k_EmvData[Elements.PDOL].DataLen);
            if (tPtr == null) //pdol不包含9f7a
                if (Ec.emvGetTmECTransFlg() == 1)
                    Ec.emvSetTmECTSI(0);

            if (Ec.emvGetTmECTransFlg() == 1 && Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0x01) {
                if (Ec.emvCheckECTrans() != 0) {
                    byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                    if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                            TermPara.TermInfo.bTransType != (byte) 0x94 && TermPara.TermInfo.bTransType != (byte) 0x93 && TermPara.TermInfo.bTransType != (byte) 0x91 &&
                            MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                        return (-11);
                    } else
                        Ec.emvSetTmECTSI(0);
                }
            }

            tPtr = Tlv_Fci.SearchTLV(1, (short) 0xDF69, Elements.k_EmvData[Elements.PDOL].Data, Elements.k_EmvData[Elements.PDOL].DataLen);
            if (tPtr == null) {
                TermPara.g_bDABySM = 0;
            }
            ret = Tlv_Fci.ProcDOL(1, 1, Elements.k_EmvData[Elements.PDOL].Data, Elements.k_EmvData[Elements.PDOL].DataLen, TermPara.CDAData);
            TermPara.CDADataLen = ret;
            ret = PosIcc.IccGetProcOptions(TermPara.CDAData, TermPara.CDADataLen, buff, sw);
        } else {
            if (Ec.emvGetTmECTransFlg() == 1) {
                Ec.emvSetTmECTSI(0);
            }

            if (Ec.emvGetTmECTransFlg() == 1 && Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0x01) {
                if (Ec.emvCheckECTrans() != 0) {
                    byte[] tPtr2 = BCDHelper.StrToBCD("A000000333010106");
                    if (tPtr2.length == AppList.k_AppList[AppList.k_SelAppNo].AidLen &&
                            TermPara.TermInfo.bTransType != (byte) 0x94 && TermPara.TermInfo.bTransType != (byte) 0x93 && TermPara.TermInfo.bTransType != (byte) 0x91 &&
                            MyHelper.memcmp(tPtr2, AppList.k_AppList[AppList.k_SelAppNo].AID, AppList.k_AppList[AppList.k_SelAppNo].AidLen) == 0) {
                        return (-11);
                    } else
                        Ec.emvSetTmECTSI(0);
                }
            }
            ret = PosIcc.IccGetProcOptions(null, 0, buff, sw);
            TermPara.CDADataLen = 0;
        }
        if (ret < 0) {
            if (ret == -5) {
                DeleteAppFromList();
            }
            return (ret);
        }

        len = ret;
        ret = Tlv_Fci.CheckTLV(buff, len);
        if (ret != 0) return (ret);

        if ((buff[0] != (byte) 0x80) &&
                (buff[0] != 0x77))
            return (-9);
        if (buff[0] == (byte) 0x80) {
            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x80, buff, len);
            if (tPtr != null) len = tPtr.length;
            len -= 2;
            if ((tPtr == null) || (len == 0) || ((len % 4) != 0))
                return (-9);
            MyHelper.memcpy(Elements.k_EmvData[Elements.AIP].Data, tPtr, 2);
            Elements.k_EmvData[Elements.AIP].DataLen = 2;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AFL].Data, 0, tPtr, 2, len);
            Elements.k_EmvData[Elements.AFL].DataLen = len;
        } else {
            Tlv_Fci.AnalyseTLV(buff, len, 0);
        }
        if ((Elements.k_EmvData[Elements.AIP].DataLen == 0) ||
                (Elements.k_EmvData[Elements.AFL].DataLen == 0))
            return (-9);
        return (0);
    }

    private int CheckDenial() {
        int ret;

        if (TermActAnalyseExt(61) == 0)
            return (0);
        Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
        Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 'Z';
        Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = '1';
        ret = GenAC(1, 0, 0);
        if (ret != 0) return (ret);

        return (-11);
    }

    private int CheckException() {
        int ret;

        ret = 0;
        if (TermPara.TermInfo.bExceptionFile != 0) {
            ret = TermPara.CheckExceptionFile();
            if (ret != 0)
                return (ret);
        }
        return 0;
    }

    public int EmvCheckException() {
        return CheckException();
    }

    public int EmvCardAuth() {
        int ret, flag;

        CapkPara.SetRecovCapk();
        CapkPara.InitPKStatus();

        if (TermPara.IcAuthFailFlag == 1) {
            //IC公钥验证失败
            if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x01) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x08) != 0)) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
            } else if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x20) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x40) != 0)) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x08;
            } else if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x40) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x80) != 0)) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x40;
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x02;
            } else {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x80;
            }
            if ((Elements.k_EmvData[Elements.TVR].Data[0] & 0x80) == 0)
                Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;

            ret = CheckDenial();
            return ret;
        }

        //	DDA CDA
        flag = 0;

        if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x21) != 0) {
            if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x20) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x40) != 0)) {
                flag = 2;
            }
            if (((Elements.k_EmvData[Elements.AIP].Data[0] & 0x01) != 0) &&
                    ((TermPara.k_TermParam.Capability[2] & 0x08) != 0)) {
                flag = 1;
            }

            if (flag != 0) {
                ret = CapkPara.GetICPK();
                if (ret != 0) {
                    //IC公钥验证失败
                    if (flag == 1) {
                        Elements.k_EmvData[Elements.TVR].Data[0] |= 0x04;
                    } else {
                        Elements.k_EmvData[Elements.TVR].Data[0] |= 0x08;
                    }
                    Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
                    ret = CheckDenial();
                    return ret;
                }

                if (flag == 1) {
                    Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
                    return 0;
                }

            }
        }

        if (flag == 2) {
            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
            ret = CapkPara.DDAAuth(transMode);
            if (ret != 0) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x08;
                if ((ret == -2) || (ret == -4)) return ret;
                ret = CheckDenial();
                return ret;
            }
            return (0);
        }

        if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x40) != 0) {
            if ((TermPara.k_TermParam.Capability[2] & 0x80) == 0) {
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x80;
                return (0);
            }

            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x80;
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x02;
            ret = CapkPara.SDAAuth();
            if (ret != 0) {
                //CA公钥验证失败
                Elements.k_EmvData[Elements.TVR].Data[0] |= 0x40;
                ret = CheckDenial();
                return ret;
            }

        } else {
            Elements.k_EmvData[Elements.TVR].Data[0] |= 0x80;
        }
        return (0);
    }

}
