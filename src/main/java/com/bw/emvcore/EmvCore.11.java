package com.bw.emvcore;

import android.util.Log;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.BCDHelper;
import com.helper.MyHelper;
import java.math.BigInteger;
import java.util.Arrays;

public class EmvCore {

    /**
     * Chooses between the contact and contactless readers in EmvCheckPinCnt, and is also passed to
     * DOL processing.
     */
    static int transMode = 1;

    /*
     * 从候选列表中删除当前选中的应用
     */
    static void DeleteAppFromList() {
        // 更新候选列表
        int i = 0;
        // Shifts every entry after the selected one down by one slot, so the remaining candidates
        // keep their order. If the selected entry is the last one, the loop does not run and only
        // the count drops. The old last slot is not cleared, but it lies outside the new count.
        for (i = AppList.k_SelAppNo; i < AppList.k_AppNum - 1; i++) {
            System.arraycopy(AppList.k_AppList[i + 1].AppName, 0, AppList.k_AppList[i].AppName, 0,
                    AppList.k_AppList[i + 1].AppName.length);
            AppList.k_AppList[i].AidLen = AppList.k_AppList[i + 1].AidLen;
            System.arraycopy(AppList.k_AppList[i + 1].AID, 0, AppList.k_AppList[i].AID, 0,
                    AppList.k_AppList[i + 1].AID.length);
            AppList.k_AppList[i].SelFlag = AppList.k_AppList[i + 1].SelFlag;
            AppList.k_AppList[i].Priority = AppList.k_AppList[i + 1].Priority;
            AppList.k_AppList[i].TargetPer = AppList.k_AppList[i + 1].TargetPer;
            AppList.k_AppList[i].MaxTargetPer = AppList.k_AppList[i + 1].MaxTargetPer;
            AppList.k_AppList[i].FloorLimitCheck = AppList.k_AppList[i + 1].FloorLimitCheck;
            AppList.k_AppList[i].RandTransSel = AppList.k_AppList[i + 1].RandTransSel;
            AppList.k_AppList[i].VelocityCheck = AppList.k_AppList[i + 1].VelocityCheck;
            AppList.k_AppList[i].FloorLimit = AppList.k_AppList[i + 1].FloorLimit;
            AppList.k_AppList[i].Threshold = AppList.k_AppList[i + 1].Threshold;
            System.arraycopy(AppList.k_AppList[i + 1].TACDenial, 0, AppList.k_AppList[i].TACDenial, 0,
                    AppList.k_AppList[i + 1].TACDenial.length);
            System.arraycopy(AppList.k_AppList[i + 1].TACOnline, 0, AppList.k_AppList[i].TACOnline, 0,
                    AppList.k_AppList[i + 1].TACOnline.length);
            System.arraycopy(AppList.k_AppList[i + 1].TACDefault, 0, AppList.k_AppList[i].TACDefault, 0,
                    AppList.k_AppList[i + 1].TACDefault.length);
            System.arraycopy(AppList.k_AppList[i + 1].dDOL, 0, AppList.k_AppList[i].dDOL, 0,
                    AppList.k_AppList[i + 1].dDOL.length);
            System.arraycopy(AppList.k_AppList[i + 1].tDOL, 0, AppList.k_AppList[i].tDOL, 0,
                    AppList.k_AppList[i + 1].tDOL.length);
            System.arraycopy(AppList.k_AppList[i + 1].Version, 0, AppList.k_AppList[i].Version, 0,
                    AppList.k_AppList[i + 1].Version.length);
            System.arraycopy(AppList.k_AppList[i + 1].RiskManData, 0, AppList.k_AppList[i].RiskManData, 0,
                    AppList.k_AppList[i + 1].RiskManData.length);
            AppList.k_AppList[i].OnlinePinSpt = AppList.k_AppList[i + 1].OnlinePinSpt;
            AppList.k_AppList[i].ucECTSIFlg = AppList.k_AppList[i + 1].ucECTSIFlg;
            AppList.k_AppList[i].ucECTSIVal = AppList.k_AppList[i + 1].ucECTSIVal;
            AppList.k_AppList[i].ucECTTLFlg = AppList.k_AppList[i + 1].ucECTTLFlg;
            AppList.k_AppList[i].ulECTTLVal = AppList.k_AppList[i + 1].ulECTTLVal;
            AppList.k_AppList[i].IfContactlessTransMoneyLimitExist =
                    AppList.k_AppList[i + 1].IfContactlessTransMoneyLimitExist;
            AppList.k_AppList[i].ContactlessTransMoneyLimit =
                    AppList.k_AppList[i + 1].ContactlessTransMoneyLimit;
            AppList.k_AppList[i].IfTermDoCvmMoneyLimitExist =
                    AppList.k_AppList[i + 1].IfTermDoCvmMoneyLimitExist;
            AppList.k_AppList[i].TermDoCvmMoneyLimit =
                    AppList.k_AppList[i + 1].TermDoCvmMoneyLimit;
            AppList.k_AppList[i].IfContactlessOfflineTransMoneyLimitExist =
                    AppList.k_AppList[i + 1].IfContactlessOfflineTransMoneyLimitExist;
            AppList.k_AppList[i].ContactlessOfflineTransMoneyLimit =
                    AppList.k_AppList[i + 1].ContactlessOfflineTransMoneyLimit;
            AppList.k_AppList[i].TermLeastTransLimit =
                    AppList.k_AppList[i + 1].TermLeastTransLimit;
            AppList.k_AppLabelList[i].AppLabelLen = AppList.k_AppLabelList[i + 1].AppLabelLen;
            MyHelper.memcpy(AppList.k_AppLabelList[i].AppLabel,
                    AppList.k_AppLabelList[i + 1].AppLabel, AppList.k_AppLabelList[i + 1].AppLabel.length);
            AppList.k_AppLabelList[i].PreferAppNameLen =
                    AppList.k_AppLabelList[i + 1].PreferAppNameLen;
            MyHelper.memcpy(AppList.k_AppLabelList[i].PreferAppName,
                    AppList.k_AppLabelList[i + 1].PreferAppName,
                    AppList.k_AppLabelList[i + 1].PreferAppName.length);
        }
        // The count is reduced only after the copy, because the loop bound depends on the old
        // count.
        AppList.k_AppNum -= 1;
    }

    // 非接执行GPO
    private int PiccDoGpo() {
        int ret;
        byte[] rsp = new byte[1024];
        byte[] sw = new byte[2];
        byte[] tPtr;

        TermPara.g_bDABySM = 0;

        // 保存AID数据
        Elements.k_EmvData[Elements.IC_AID].DataLen =
                AppList.k_AppList[AppList.k_SelAppNo].AidLen;
        MyHelper.memcpy(Elements.k_EmvData[Elements.IC_AID].Data,
                AppList.k_AppList[AppList.k_SelAppNo].AID,
                AppList.k_AppList[AppList.k_SelAppNo].AidLen);
        AppList.SaveTAID(Elements.k_EmvData[Elements.IC_AID].Data,
                Elements.k_EmvData[Elements.IC_AID].DataLen);

        int i;
        // 保存应用标签数据
        if (AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[0] != 0x00) {
            for (i = 0; AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel[i] != 0x00; i++)
                ;
            Elements.k_EmvData[Elements.APP_LABEL].DataLen = i;
            MyHelper.memcpy(Elements.k_EmvData[Elements.APP_LABEL].Data,
                    AppList.k_AppLabelList[AppList.k_SelAppNo].AppLabel, 16);
        }
        // 保存应用优选名称数据
        if (AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName[0] != 0x00) {
            Elements.k_EmvData[Elements.APRE_NAME].DataLen =
                    MyHelper.StrLen(AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName);
            MyHelper.memcpy(Elements.k_EmvData[Elements.APRE_NAME].Data,
                    AppList.k_AppLabelList[AppList.k_SelAppNo].PreferAppName, 16);
        }

        // 保存应用版本号数据
        Elements.k_EmvData[Elements.TAPP_VER].DataLen = 2;
        // The application version is always stored as exactly 2 bytes.
        MyHelper.memcpy(Elements.k_EmvData[Elements.TAPP_VER].Data,
                AppList.k_AppList[AppList.k_SelAppNo].Version, 2);
        // 收单行标识符
        Elements.k_EmvData[Elements.ACQUIR_ID].DataLen = 6;
        // 终端最低限额
        Elements.k_EmvData[Elements.TFL_LIMIT].DataLen = 4;
        // The floor limit is written into a 4-byte field.
        MyHelper.LongToStr(AppList.k_AppList[AppList.k_SelAppNo].FloorLimit,
                Elements.k_EmvData[Elements.TFL_LIMIT].Data);
        MyHelper.memcpy(Elements.k_EmvData[Elements.ACQUIR_ID].Data,
                AppList.k_AppList[AppList.k_SelAppNo].AcquierId, 6);

        // 保存风险管理数据
        if (AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0] != 0x00) {
            // The first byte of the risk data holds its length, and the data starts at offset 1.
            Elements.k_EmvData[Elements.TRISK_DATA].DataLen =
                    AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0];
            System.arraycopy(AppList.k_AppList[AppList.k_SelAppNo].RiskManData, 1,
                    Elements.k_EmvData[Elements.TRISK_DATA].Data, 0,
                    AppList.k_AppList[AppList.k_SelAppNo].RiskManData[0]);
        }

        // 设置电子现金交易指示
        if (Ec.emvGetTmECTransFlg() == 1)
            // 支持电子现金交易
            Ec.emvSetTmECTSI(1);
        else
            Ec.emvSetTmECTSI(0);

        // 构造PDOL数据域
        if (Elements.k_EmvData[Elements.PDOL].DataLen == 0)
            // PDOL长度为0，直接返回失败
            return -70023;
        // PDOL中未包含9F66时返回失败
        tPtr =
                Tlv_Fci.SearchTLV(1, (short) 0x9F66,
                        Elements.k_EmvData[Elements.PDOL].Data,
                        Elements.k_EmvData[Elements.PDOL].DataLen);
        if (tPtr == null)
            return -70001;
        int InmputAmt = 1;
        // 查找金额TAG
        tPtr =
                Tlv_Fci.SearchTLV(1, (short) 0x81,
                        Elements.k_EmvData[Elements.PDOL].Data,
                        Elements.k_EmvData[Elements.PDOL].DataLen);
        if (tPtr == null) {
            // 交易认证金额
            tPtr =
                    Tlv_Fci.SearchTLV(1, (short) 0x9F02,
                            Elements.k_EmvData[Elements.PDOL].Data,
                            Elements.k_EmvData[Elements.PDOL].DataLen);
            // When neither 81 nor 9F02 is in the PDOL, the electronic-cash indicator is cleared.
            if (tPtr == null) {
                if (Ec.emvGetTmECTransFlg() == 1)
                    Ec.emvSetTmECTSI(0);
                tPtr =
                        Tlv_Fci.SearchTLV(1, (short) 0x9F03,
                                Elements.k_EmvData[Elements.PDOL].Data,
                                Elements.k_EmvData[Elements.PDOL].DataLen);
                if (tPtr == null)
                    tPtr =
                            Tlv_Fci.SearchTLV(1, (short) 0x9F04,
                                    Elements.k_EmvData[Elements.PDOL].Data,
                                    Elements.k_EmvData[Elements.PDOL].DataLen);
                if (tPtr == null || (TermPara.TermInfo.bTransType & 8) != 8)
                    InmputAmt = 0;
            }
        }
        // 输入交易金额
        EmvInputAmt(TermPara.AuthAmt.toString(10), TermPara.CashBackAmt.toString(10));
        Arrays.fill(TermPara.CDAData, (byte) 0);

        // The electronic-cash indicator also requires 9F7A in the PDOL, so it is cleared when that
        // tag is absent.
        if ((Tlv_Fci.SearchTLV(1, (short) 0x9F7A,
                Elements.k_EmvData[Elements.PDOL].Data,
                Elements.k_EmvData[Elements.PDOL].DataLen) == null)
                && (Ec.emvGetTmECTransFlg() == 1))
            Ec.emvSetTmECTSI(0);

        // 处理电子现金指示
        if ((Ec.emvGetTmECTransFlg() == 1)
                && (Elements.k_EmvData[Elements.EC_TSI].Data[0] == 1)) {
            int iRet;
            iRet = Ec.emvCheckECTrans();
            if (iRet != 0)
                Ec.emvSetTmECTSI(0);
        }

        // 构造GPO数据
        TermPara.CDADataLen =
                Tlv_Fci.ProcDOL(1, transMode, Elements.k_EmvData[Elements.PDOL].Data,
                        Elements.k_EmvData[Elements.PDOL].DataLen, TermPara.CDAData);
        // Error codes from building the GPO data are returned as they are, before the response
        // buffers are reset.
        if (TermPara.CDADataLen == -9)
            return -9;
        if (TermPara.CDADataLen == -70001)
            return -70001;

        Arrays.fill(rsp, (byte) 0);
        Arrays.fill(sw, (byte) 0);

        String curSelAID = BCDHelper.bcdToString(Elements.k_EmvData[Elements.IC_AID].Data, 0,
                Elements.k_EmvData[Elements.IC_AID].Data.length);
        Log.d("EmvCore", "curSelAID:" + curSelAID);

        // 提前判断金额
        if (curSelAID.toUpperCase().startsWith("A000000333010106") &&
                !QPbocPara.IsElcOffRefund) {

            Log.e("EmvCore", "Only Ec Business");

            // Both checks here return -35 before any GPO command is sent to the card. The first
            // fires when bit 0x80 of attribute byte 1 is set.
            if ((QPbocPara.TerminalTransAttr[1] & 0x80) == 0x80) {
                Log.d("EmvCore", "online.......");
                return -35;
            } else {
                long onlyEctransAmt;
                onlyEctransAmt =
                        AppList.k_AppList[AppList.k_SelAppNo].ContactlessOfflineTransMoneyLimit;
                BigInteger temp = BigInteger.valueOf(onlyEctransAmt);
                // 达到脱机限额，在线
                if (TermPara.AuthAmt.compareTo(temp) >= 0) {
                    Log.d("EmvCore", "limit offline amt......");
                    return -35;
                }
            }
        }

        Log.d("null", "交易限额:" + AppList.k_AppList[AppList.k_SelAppNo].ContactlessTransMoneyLimit);

        // 发送GPO指令
        ret = PosPicc.PiccGetProcOptions(TermPara.CDAData, TermPara.CDADataLen, rsp, sw);
        if (MyHelper._Debug) {
            String debug_s;
            debug_s =
                    "7781DF82027000940808010200100102019F3602000357136228000100001117D20121200012339900031F9F101307010103900000010A010000020000AABBCCDD9F2608AABBCCDDEEFF11225F3401019F6C0230009F5D060000000100009F4B81800CDB688379FD65099B6A25BFD7098DE80DC024FA7F6EAB39F55DDCE820F46E21E1FE46917155626006032FD830BBE8714CEAF4FE956ED3A47F8526702592C8CD1BDCAE67932D639EB456DD08B71F83929D1637F65D71D8C2C3F88CA0451F10E9F9F8291B88F531A51D989B3EE2C30F3DFC46D4BC5C2591331ECBFB5F969BAB69";

            rsp = BCDHelper.StrToBCD(debug_s);
            ret = debug_s.length() / 2;
        }
        // Error -5 from the reader is passed through unchanged. Every other negative result is
        // reported as -4.
        if (ret < 0) {

            if (ret == -5)
                return ret;
            else
                return -4;
        }
        // Only a response that starts with template 80 or template 77 is accepted. Anything else
        // returns -9 before the TLV check runs.
        if (rsp[0] != (byte) 0x80 && rsp[0] != 0x77)
            return -9;

        // 检查TLV数据格式
        int rsplen = ret;
        ret = Tlv_Fci.CheckTLV(rsp, ret);
        if (ret != 0)
            return -9;

        if (rsp[0] == (byte) 0x80) {
            // 模板80
            tPtr = Tlv_Fci.SearchTLV(0, (short) 0x80, rsp, rsplen);
            rsplen -= 2;
            if (tPtr == null)
                return -9;
            // Rejects a template 80 value shorter than the 2 AIP bytes, or one whose AFL part
            // would not fit the AFL buffer. For example, a 10-byte value gives 2 bytes of AIP and
            // 8 bytes of AFL.
            if (tPtr.length < 2
                    || tPtr.length - 2 > Elements.k_EmvData[Elements.AFL].Data.length)
                return -9;
            // 保存应用交互特征
            MyHelper.memcpy(Elements.k_EmvData[Elements.AIP].Data, tPtr, 2);
            Elements.k_EmvData[Elements.AIP].DataLen = 2;
            // 保存应用文件定位符
            System.arraycopy(tPtr, 2, Elements.k_EmvData[Elements.AFL].Data, 0,
                    tPtr.length - 2);
            // 保存应用文件定位符数据长度
            Elements.k_EmvData[Elements.AFL].DataLen = tPtr.length - 2;
        } else {
            // 模板77
            // 解析77格式数据
            Tlv_Fci.AnalyseTLV(rsp, rsplen, 1);
        }

        // 检查日期合法性
        // 应用失效日期合法性检查
        if (Elements.k_EmvData[Elements.EXP_DATE].DataLen != 0) {
            // A date check that fails returns its code directly, which stops the rest of the
            // processing.
            ret = Tlv_Fci.CheckAppExpDataValid();
            if (ret != 0)
                return ret;
        }
        // 应用生效日期合法性检查
        if (Elements.k_EmvData[Elements.EF_DATE].DataLen != 0) {
            ret = Tlv_Fci.CheckAppEFDataValid();
            if (ret != 0)
                return ret;
        }

        // 2磁道等效数据存在的情况下，取卡号
        if (Elements.k_EmvData[Elements.TRACK2_E].DataLen != 0) {
            String s = BCDHelper.bcdToString(Elements.k_EmvData[Elements.TRACK2_E].Data, 0,
                    2 * Elements.k_EmvData[Elements.TRACK2_E].DataLen);

            // Keeps the digits before the first 'D' or 'd' separator as the card number. If there
            // is no separator, the whole digit string is used.
            for (i = 0; i < s.length(); i++)
                if (s.charAt(i) == 'D' || s.charAt(i) == 'd')
                    break;

            s = s.substring(0, i);
            byte[] panBcd = BCDHelper.StrToBCD(s);
            // The old card number is zeroed first, so a shorter new number leaves no leftover
            // bytes behind it.
            Arrays.fill(Elements.k_EmvData[Elements.PAN].Data, (byte) 0);
            MyHelper.memcpy(Elements.k_EmvData[Elements.PAN].Data, panBcd, panBcd.length);
            Elements.k_EmvData[Elements.PAN].DataLen = panBcd.length;
        }

        // 检查卡黑名单是否存在
        if (Elements.k_EmvData[Elements.PAN].DataLen != 0) {
            ret = TermPara.CheckExceptionFile();
            if (ret != 0)
                return ret;
        }
        // 清空卡号
        Arrays.fill(Elements.k_EmvData[Elements.PAN].Data, (byte) 0);
        Elements.k_EmvData[Elements.PAN].DataLen = 0;

        // 检查交易可执行性
        return checkTransAvaliable();

    }

    private int checkTransAvaliable() {
        // The method returns 0 when the application data is empty, or when the transaction type is
        // 0x95.
        if (Elements.k_EmvData[Elements.IAPP_DATA].DataLen == 0)
            return 0;

        if (TermPara.TermInfo.bTransType == (byte) 0x95)
            return 0;

        int crydatatype = -1;

        // Bits 0x30 of byte 4 select a value from 0 to 2. Any other combination leaves it at -1.
        switch (Elements.k_EmvData[Elements.IAPP_DATA].Data[4] & 0x30) {
            case 0x00:
                crydatatype = 0;
                break;
            case 0x10:
                crydatatype = 1;
                break;
            case 0x20:
                crydatatype = 2;
                break;
            default:
                break;
        }

        return 0;
    }

    /*
     * 检查输入密码次数
     *
     * @return <0 通讯错误；3 终端不取密码次数；否则为卡片剩余密码次数加1（已锁定时为1）
     */
    public int EmvCheckPinCnt() {
        int len;
        byte[] buff = new byte[30];
        byte[] tPtr;
        byte[] sw = new byte[2];

        // Returns 3 without talking to the card when the terminal does not fetch the PIN try
        // counter.
        if (TermPara.TermInfo.bGetDataPIN == 0)
            return 3;

        // 发送GET DATA获得剩余的密码次数

        if (transMode == 1)
            len = PosIcc.IccGetData((byte) 0x17, buff, sw);
        else
            len = PosPicc.PiccGetData((byte) 0x17, buff, sw);


        if (len < 0)
            return len;

        tPtr =
                Tlv_Fci.SearchTLV(0, (short) 0x9F17, buff, len);
        if (tPtr == null)
            return -9;
        len = tPtr.length;
        // The try counter must be exactly one byte. Any other length returns -9.
        if (len != 1)
            return -9;
        Elements.k_EmvData[Elements.PTRY_CNT].Data[0] = tPtr[0];
        Elements.k_EmvData[Elements.PTRY_CNT].DataLen = 1;

        // A zero counter sets bit 0x20 in TVR byte 2 and returns 1. Otherwise the result is the
        // count plus one, so 2 tries left gives 3.
        if (tPtr[0] == 0x00) {
            // 密码已锁定
            Elements.k_EmvData[Elements.TVR].Data[2] |= 0x20;
            return 1;
        } else
            return ((int) tPtr[0] + 1);

    }

    /*
     * 终端能力第2字节的0x20位置位时返回1，否则返回0
     */
    public int EmvCheckTermSuptPrint() {
        if ((TermPara.k_TermParam.Capability[1] & (byte) 0x20) == 0x00)
            return 0;
        return 1;
    }

    /*
     * 上层应用要查询某个TLV数据的值，直接调用下面的函数。例如：EmvGetTlvData( 0x5f2a )
     */
    public byte[] EmvGetTlvData(short Tag) {
        byte[] buff = new byte[1024];
        byte[] sw = new byte[2];
        Arrays.fill(buff, (byte) 0);

        // Returns the lookup result directly, without copying it.
        byte[] tPtr = Tlv_Fci.EMVGetTLVData(Tag);
        return tPtr;
    }

    /*
     * 返回终端PIN旁路状态
     */
    public int EmvGetTermPinPassStatus() {
        return TermPara.TermInfo.bBypassPIN;
    }

    public static int SUPPORT_ICC = 0x01;
    public static int SUPPORT_PICC = 0X02;
    public static int SUPPORT_QPBOC = 0X04;

    /*
     * 用来设置终端支持的交易方式
     *
     * @param mode mode=SUPPORT_ICC 支持IC卡交易 mode=SUPPORT_PICC 支持非接卡交易
     * mode=SUPPORT_QPBOC 支持QPBOC
     */

    public void EmvSetTermFunc(int mode) {
        // The upper nibble is cleared first and then rebuilt from mode. Bit 0x80 always ends up
        // clear, and the lower nibble is kept. For example, mode 5 (ICC plus QPBOC) sets the upper
        // nibble to 0x30.
        QPbocPara.TerminalTransAttr[0] = (byte) (QPbocPara.TerminalTransAttr[0] & 0x0f);
        if ((mode & SUPPORT_QPBOC) == SUPPORT_QPBOC) {
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] | (byte) 0x20);
        } else
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] & ~(byte) 0x20);

        if ((mode & SUPPORT_PICC) == SUPPORT_PICC) {
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] | (byte) 0x40);
        } else
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] & ~(byte) 0x40);

        if ((mode & SUPPORT_ICC) == SUPPORT_ICC) {
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] | (byte) 0x10);
        } else
            QPbocPara.TerminalTransAttr[0] =
                    (byte) (QPbocPara.TerminalTransAttr[0] & ~(byte) 0x10);

        Log.e(null, "1---QPbocPara.TerminalTransAttr[0] = "
                + QPbocPara.TerminalTransAttr[0]);
    }
}
