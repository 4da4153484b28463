package com.bw.emvcore;

import com.bw.dev.PosIcc;
import com.helper.MyHelper;
import java.util.Arrays;

public class EmvCore {

    /**
     * Swaps entries id and id+1 of both k_AppList and k_AppLabelList, so the caller must keep id +
     * 1 inside both arrays. Fields are copied one by one into the arrays each entry already holds,
     * so the entry objects and their arrays stay in place.
     */
    private static void ExchAppList(int id) {
        byte[] ptr = new byte[642];
        Arrays.fill(ptr, (byte) 0);
        // The scratch entry is built from 642 zeroed bytes, so any field not copied below stays
        // zero.
        AppList.EMV_APPLIST tmp = AppList.bytearraytoappcla(ptr);
        // The first block saves entry id into tmp before it is overwritten.
        System.arraycopy(AppList.k_AppList[id].AppName, 0, tmp.AppName, 0, AppList.k_AppList[id].AppName.length);
        tmp.AidLen = AppList.k_AppList[id].AidLen;
        System.arraycopy(AppList.k_AppList[id].AID, 0, tmp.AID, 0, AppList.k_AppList[id].AID.length);
        tmp.SelFlag = AppList.k_AppList[id].SelFlag;
        tmp.Priority = AppList.k_AppList[id].Priority;
        tmp.TargetPer = AppList.k_AppList[id].TargetPer;
        tmp.MaxTargetPer = AppList.k_AppList[id].MaxTargetPer;
        tmp.FloorLimitCheck = AppList.k_AppList[id].FloorLimitCheck;
        tmp.RandTransSel = AppList.k_AppList[id].RandTransSel;
        tmp.VelocityCheck = AppList.k_AppList[id].VelocityCheck;
        tmp.FloorLimit = AppList.k_AppList[id].FloorLimit;
        tmp.Threshold = AppList.k_AppList[id].Threshold;

        System.arraycopy(AppList.k_AppList[id].TACDenial, 0, tmp.TACDenial, 0, AppList.k_AppList[id].TACDenial.length);
        System.arraycopy(AppList.k_AppList[id].TACOnline, 0, tmp.TACOnline, 0, AppList.k_AppList[id].TACOnline.length);
        System.arraycopy(AppList.k_AppList[id].TACDefault, 0, tmp.TACDefault, 0, AppList.k_AppList[id].TACDefault.length);
        System.arraycopy(AppList.k_AppList[id].dDOL, 0, tmp.dDOL, 0, AppList.k_AppList[id].dDOL.length);
        System.arraycopy(AppList.k_AppList[id].tDOL, 0, tmp.tDOL, 0, AppList.k_AppList[id].tDOL.length);
        System.arraycopy(AppList.k_AppList[id].Version, 0, tmp.Version, 0, AppList.k_AppList[id].Version.length);
        System.arraycopy(AppList.k_AppList[id].RiskManData, 0, tmp.RiskManData, 0, AppList.k_AppList[id].RiskManData.length);
        tmp.OnlinePinSpt = AppList.k_AppList[id].OnlinePinSpt;

        tmp.ucECTSIFlg = AppList.k_AppList[id].ucECTSIFlg;
        tmp.ucECTSIVal = AppList.k_AppList[id].ucECTSIVal;
        tmp.ucECTTLFlg = AppList.k_AppList[id].ucECTTLFlg;
        tmp.ulECTTLVal = AppList.k_AppList[id].ulECTTLVal;
        tmp.IfContactlessTransMoneyLimitExist = AppList.k_AppList[id].IfContactlessTransMoneyLimitExist;
        tmp.ContactlessTransMoneyLimit = AppList.k_AppList[id].ContactlessTransMoneyLimit;
        tmp.IfTermDoCvmMoneyLimitExist = AppList.k_AppList[id].IfTermDoCvmMoneyLimitExist;
        tmp.TermDoCvmMoneyLimit = AppList.k_AppList[id].TermDoCvmMoneyLimit;
        tmp.IfContactlessOfflineTransMoneyLimitExist = AppList.k_AppList[id].IfContactlessOfflineTransMoneyLimitExist;
        tmp.ContactlessOfflineTransMoneyLimit = AppList.k_AppList[id].ContactlessOfflineTransMoneyLimit;
        tmp.TermLeastTransLimit = AppList.k_AppList[id].TermLeastTransLimit;

        // Entry id + 1 is copied down into id. The copy into tmp must come before this step, or
        // entry id is lost.
        System.arraycopy(AppList.k_AppList[id + 1].AppName, 0, AppList.k_AppList[id].AppName, 0, AppList.k_AppList[id + 1].AppName.length);
        AppList.k_AppList[id].AidLen = AppList.k_AppList[id + 1].AidLen;
        System.arraycopy(AppList.k_AppList[id + 1].AID, 0, AppList.k_AppList[id].AID, 0, AppList.k_AppList[id + 1].AID.length);
        AppList.k_AppList[id].SelFlag = AppList.k_AppList[id + 1].SelFlag;
        AppList.k_AppList[id].Priority = AppList.k_AppList[id + 1].Priority;
        AppList.k_AppList[id].TargetPer = AppList.k_AppList[id + 1].TargetPer;
        AppList.k_AppList[id].MaxTargetPer = AppList.k_AppList[id + 1].MaxTargetPer;
        AppList.k_AppList[id].FloorLimitCheck = AppList.k_AppList[id + 1].FloorLimitCheck;
        AppList.k_AppList[id].RandTransSel = AppList.k_AppList[id + 1].RandTransSel;
        AppList.k_AppList[id].VelocityCheck = AppList.k_AppList[id + 1].VelocityCheck;
        AppList.k_AppList[id].FloorLimit = AppList.k_AppList[id + 1].FloorLimit;
        AppList.k_AppList[id].Threshold = AppList.k_AppList[id + 1].Threshold;

        System.arraycopy(AppList.k_AppList[id + 1].TACDenial, 0, AppList.k_AppList[id].TACDenial, 0, AppList.k_AppList[id + 1].TACDenial.length);
        System.arraycopy(AppList.k_AppList[id + 1].TACOnline, 0, AppList.k_AppList[id].TACOnline, 0, AppList.k_AppList[id + 1].TACOnline.length);
        System.arraycopy(AppList.k_AppList[id + 1].TACDefault, 0, AppList.k_AppList[id].TACDefault, 0, AppList.k_AppList[id + 1].TACDefault.length);
        System.arraycopy(AppList.k_AppList[id + 1].dDOL, 0, AppList.k_AppList[id].dDOL, 0, AppList.k_AppList[id + 1].dDOL.length);
        System.arraycopy(AppList.k_AppList[id + 1].tDOL, 0, AppList.k_AppList[id].tDOL, 0, AppList.k_AppList[id + 1].tDOL.length);
        System.arraycopy(AppList.k_AppList[id + 1].Version, 0, AppList.k_AppList[id].Version, 0, AppList.k_AppList[id + 1].Version.length);
        System.arraycopy(AppList.k_AppList[id + 1].RiskManData, 0, AppList.k_AppList[id].RiskManData, 0, AppList.k_AppList[id + 1].RiskManData.length);
        AppList.k_AppList[id].OnlinePinSpt = AppList.k_AppList[id + 1].OnlinePinSpt;

        AppList.k_AppList[id].ucECTSIFlg = AppList.k_AppList[id + 1].ucECTSIFlg;
        AppList.k_AppList[id].ucECTSIVal = AppList.k_AppList[id + 1].ucECTSIVal;
        AppList.k_AppList[id].ucECTTLFlg = AppList.k_AppList[id + 1].ucECTTLFlg;
        AppList.k_AppList[id].ulECTTLVal = AppList.k_AppList[id + 1].ulECTTLVal;
        AppList.k_AppList[id].IfContactlessTransMoneyLimitExist = AppList.k_AppList[id + 1].IfContactlessTransMoneyLimitExist;
        AppList.k_AppList[id].ContactlessTransMoneyLimit = AppList.k_AppList[id + 1].ContactlessTransMoneyLimit;
        AppList.k_AppList[id].IfTermDoCvmMoneyLimitExist = AppList.k_AppList[id + 1].IfTermDoCvmMoneyLimitExist;
        AppList.k_AppList[id].TermDoCvmMoneyLimit = AppList.k_AppList[id + 1].TermDoCvmMoneyLimit;
        AppList.k_AppList[id].IfContactlessOfflineTransMoneyLimitExist = AppList.k_AppList[id + 1].IfContactlessOfflineTransMoneyLimitExist;
        AppList.k_AppList[id].ContactlessOfflineTransMoneyLimit = AppList.k_AppList[id + 1].ContactlessOfflineTransMoneyLimit;
        AppList.k_AppList[id].TermLeastTransLimit = AppList.k_AppList[id + 1].TermLeastTransLimit;

        // The saved values in tmp move into id + 1, which ends the swap of the application
        // entries.
        System.arraycopy(tmp.AppName, 0, AppList.k_AppList[id + 1].AppName, 0, tmp.AppName.length);
        AppList.k_AppList[id + 1].AidLen = tmp.AidLen;
        System.arraycopy(tmp.AID, 0, AppList.k_AppList[id + 1].AID, 0, tmp.AID.length);
        AppList.k_AppList[id + 1].SelFlag = tmp.SelFlag;
        AppList.k_AppList[id + 1].Priority = tmp.Priority;
        AppList.k_AppList[id + 1].TargetPer = tmp.TargetPer;
        AppList.k_AppList[id + 1].MaxTargetPer = tmp.MaxTargetPer;
        AppList.k_AppList[id + 1].FloorLimitCheck = tmp.FloorLimitCheck;
        AppList.k_AppList[id + 1].RandTransSel = tmp.RandTransSel;
        AppList.k_AppList[id + 1].VelocityCheck = tmp.VelocityCheck;
        AppList.k_AppList[id + 1].FloorLimit = tmp.FloorLimit;
        AppList.k_AppList[id + 1].Threshold = tmp.Threshold;
        System.arraycopy(tmp.TACDenial, 0, AppList.k_AppList[id + 1].TACDenial, 0, tmp.TACDenial.length);
        System.arraycopy(tmp.TACOnline, 0, AppList.k_AppList[id + 1].TACOnline, 0, tmp.TACOnline.length);
        System.arraycopy(tmp.TACDefault, 0, AppList.k_AppList[id + 1].TACDefault, 0, tmp.TACDefault.length);
        System.arraycopy(tmp.dDOL, 0, AppList.k_AppList[id + 1].dDOL, 0, tmp.dDOL.length);
        System.arraycopy(tmp.tDOL, 0, AppList.k_AppList[id + 1].tDOL, 0, tmp.tDOL.length);
        System.arraycopy(tmp.Version, 0, AppList.k_AppList[id + 1].Version, 0, tmp.Version.length);
        System.arraycopy(tmp.RiskManData, 0, AppList.k_AppList[id + 1].RiskManData, 0, tmp.RiskManData.length);
        AppList.k_AppList[id + 1].OnlinePinSpt = tmp.OnlinePinSpt;

        AppList.k_AppList[id + 1].ucECTSIFlg = tmp.ucECTSIFlg;
        AppList.k_AppList[id + 1].ucECTSIVal = tmp.ucECTSIVal;
        AppList.k_AppList[id + 1].ucECTTLFlg = tmp.ucECTTLFlg;
        AppList.k_AppList[id + 1].ulECTTLVal = tmp.ulECTTLVal;
        AppList.k_AppList[id + 1].IfContactlessTransMoneyLimitExist = tmp.IfContactlessTransMoneyLimitExist;
        AppList.k_AppList[id + 1].ContactlessTransMoneyLimit = tmp.ContactlessTransMoneyLimit;
        AppList.k_AppList[id + 1].IfTermDoCvmMoneyLimitExist = tmp.IfTermDoCvmMoneyLimitExist;
        AppList.k_AppList[id + 1].TermDoCvmMoneyLimit = tmp.TermDoCvmMoneyLimit;
        AppList.k_AppList[id + 1].IfContactlessOfflineTransMoneyLimitExist = tmp.IfContactlessOfflineTransMoneyLimitExist;
        AppList.k_AppList[id + 1].ContactlessOfflineTransMoneyLimit = tmp.ContactlessOfflineTransMoneyLimit;
        AppList.k_AppList[id + 1].TermLeastTransLimit = tmp.TermLeastTransLimit;

        //交换applablist
        AppList.APPLABEL_LIST applabtmp = new AppList.APPLABEL_LIST();

        applabtmp.AppLabelLen = AppList.k_AppLabelList[id].AppLabelLen;
        MyHelper.memcpy(applabtmp.AppLabel, AppList.k_AppLabelList[id].AppLabel, applabtmp.AppLabel.length);
        applabtmp.PreferAppNameLen = AppList.k_AppLabelList[id].PreferAppNameLen;
        MyHelper.memcpy(applabtmp.PreferAppName, AppList.k_AppLabelList[id].PreferAppName, applabtmp.PreferAppName.length);

        AppList.k_AppLabelList[id].AppLabelLen = AppList.k_AppLabelList[id + 1].AppLabelLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id].AppLabel, AppList.k_AppLabelList[id + 1].AppLabel, AppList.k_AppLabelList[id + 1].AppLabel.length);
        AppList.k_AppLabelList[id].PreferAppNameLen = AppList.k_AppLabelList[id + 1].PreferAppNameLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id].PreferAppName, AppList.k_AppLabelList[id + 1].PreferAppName, AppList.k_AppLabelList[id + 1].PreferAppName.length);
        AppList.k_AppLabelList[id + 1].AppLabelLen = applabtmp.AppLabelLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id + 1].AppLabel, applabtmp.AppLabel, applabtmp.AppLabel.length);
        AppList.k_AppLabelList[id + 1].PreferAppNameLen = applabtmp.PreferAppNameLen;
        MyHelper.memcpy(AppList.k_AppLabelList[id + 1].PreferAppName, applabtmp.PreferAppName, applabtmp.PreferAppName.length);
    }

    /**
     * 根据AID 匹配多重应用
     */
    static int AppSelByAID(int ReadLogFlag)
    {

        byte[] buff = new byte[260];
        byte[] sw = new byte[2];

        int ret;
        int FCIlen;
        int AppBlock = 0;
        int FirstSel;        // 是否第一次选择该应用

        // Only the first 32 terminal entries are scanned. Entries with AidLen 0 are unused slots,
        // and AIDs already in the candidate list are skipped so they are not added twice.
        for (int i = 0; i < 32; i++) {
            if (AppList.k_TermAppList[i].AidLen == 0) {
                continue;
            }
            if (AppList.emvIsAidInCandList(AppList.k_TermAppList[i].AID, AppList.k_TermAppList[i].AidLen) != 0) {
                continue;
            }
            // FirstSel = 1 selects the first occurrence of the AID. After the first select it is
            // cleared, so later passes ask the card for the next application that shares this AID
            // prefix.
            FirstSel = 1;

            while (true) {
                // A -4 result ends the search for this AID only. A -5 result is recorded in
                // AppBlock but processing goes on with the response. Any other negative code
                // aborts the whole selection.
                if ((ret = PosIcc.IccSelectApp(FirstSel, AppList.k_TermAppList[i].AID, AppList.k_TermAppList[i].AidLen, buff, sw)) < 0) {
                    if (ret == -4) {
                        break;
                    }
                    if (ret == -5) {
                        AppBlock = 1;
                    } else {
                        return ret;
                    }
                }
                FCIlen = ret;

                FirstSel = 0;
                // When reading logs with emvGetNoBlockAppFlg() at 0, ret is cleared here. The -5
                // checks below then treat the application like an unblocked one.
                if ((ReadLogFlag != 0) && (ret == -5) && (TermPara.emvGetNoBlockAppFlg() == 0)) {
                    ret = 0;
                }

                // A nonzero CheckForSelAID result stops selection for this AID.
                if (AppList.CheckForSelAID(buff, FCIlen) != 0) {
                    break;
                }

                // If the FCI fails the TLV check, processing continues only when tag 50 can still
                // be found. Otherwise the loop moves on to the next terminal AID.
                if (Tlv_Fci.CheckTLV(buff, FCIlen) != 0) {
                    byte[] tPtr = Tlv_Fci.SearchTLV(0, (short) 0x50, buff, FCIlen);
                    if (tPtr == null) {
                        break;
                    }
                }

                // Without tag 84 there is nothing to compare, so the loop selects the next
                // occurrence instead of giving up.
                byte[] tPtr = Tlv_Fci.SearchTLV(0, (short) 0x84, buff, FCIlen);        // AID
                if (tPtr == null) {
                    continue;
                }
                int TagLen = tPtr.length;

                // When the card's AID length differs from the terminal's, SelFlag 1 keeps
                // searching for further occurrences. Otherwise a shorter card AID ends the search,
                // and a longer one that returned -5 is skipped.
                if (TagLen != AppList.k_TermAppList[i].AidLen) {
                    if (AppList.k_TermAppList[i].SelFlag == 1) {
                        continue;
                    } else if (TagLen < AppList.k_TermAppList[i].AidLen) {
                        break;
                    } else if (ret == -5) {
                        continue;
                    }
                } else if (ret == -5) {
                    break;
                }

                // Only the terminal's AidLen bytes are compared, so a longer card AID matches when
                // it starts with the terminal AID. For example, a 7-byte terminal AID matches an
                // 8-byte card AID with the same first 7 bytes.
                if (MyHelper.memcmp(AppList.k_TermAppList[i].AID, tPtr, AppList.k_TermAppList[i].AidLen) != 0) {
                    break;
                }

                // The bounds checks keep k_AppNum and the card AID inside k_AppList. The
                // candidate-list check is repeated because an earlier pass of this loop may
                // already have added the AID.
                if (AppList.k_AppNum >= 0 && AppList.k_AppNum < AppList.k_AppList.length
                        && TagLen <= AppList.k_AppList[AppList.k_AppNum].AID.length
                        && AppList.emvIsAidInCandList(AppList.k_TermAppList[i].AID, AppList.k_TermAppList[i].AidLen) == 0) {        // 不在候选列表中
                    // The terminal parameters are copied into the next free candidate slot,
                    // k_AppList[k_AppNum].
                    System.arraycopy(AppList.k_TermAppList[i].AppName, 0, AppList.k_AppList[AppList.k_AppNum].AppName, 0, AppList.k_TermAppList[i].AppName.length);
                    AppList.k_AppList[AppList.k_AppNum].SelFlag = AppList.k_TermAppList[i].SelFlag;
                    AppList.k_AppList[AppList.k_AppNum].Priority = AppList.k_TermAppList[i].Priority;
                    AppList.k_AppList[AppList.k_AppNum].TargetPer = AppList.k_TermAppList[i].TargetPer;
                    AppList.k_AppList[AppList.k_AppNum].MaxTargetPer = AppList.k_TermAppList[i].MaxTargetPer;
                    AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck = AppList.k_TermAppList[i].FloorLimitCheck;
                    AppList.k_AppList[AppList.k_AppNum].RandTransSel = AppList.k_TermAppList[i].RandTransSel;
                    AppList.k_AppList[AppList.k_AppNum].VelocityCheck = AppList.k_TermAppList[i].VelocityCheck;
                    AppList.k_AppList[AppList.k_AppNum].FloorLimit = AppList.k_TermAppList[i].FloorLimit;
                    AppList.k_AppList[AppList.k_AppNum].Threshold = AppList.k_TermAppList[i].Threshold;
                    System.arraycopy(AppList.k_TermAppList[i].TACDenial, 0, AppList.k_AppList[AppList.k_AppNum].TACDenial, 0, AppList.k_TermAppList[i].TACDenial.length);
                    System.arraycopy(AppList.k_TermAppList[i].TACOnline, 0, AppList.k_AppList[AppList.k_AppNum].TACOnline, 0, AppList.k_TermAppList[i].TACOnline.length);
                    System.arraycopy(AppList.k_TermAppList[i].TACDefault, 0, AppList.k_AppList[AppList.k_AppNum].TACDefault, 0, AppList.k_TermAppList[i].TACDefault.length);
                    System.arraycopy(AppList.k_TermAppList[i].dDOL, 0, AppList.k_AppList[AppList.k_AppNum].dDOL, 0, AppList.k_TermAppList[i].dDOL.length);
                    System.arraycopy(AppList.k_TermAppList[i].tDOL, 0, AppList.k_AppList[AppList.k_AppNum].tDOL, 0, AppList.k_TermAppList[i].tDOL.length);
                    System.arraycopy(AppList.k_TermAppList[i].Version, 0, AppList.k_AppList[AppList.k_AppNum].Version, 0, AppList.k_TermAppList[i].Version.length);
                    System.arraycopy(AppList.k_TermAppList[i].RiskManData, 0, AppList.k_AppList[AppList.k_AppNum].RiskManData, 0, AppList.k_TermAppList[i].RiskManData.length);
                    AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt = AppList.k_TermAppList[i].OnlinePinSpt;

                    AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg = AppList.k_TermAppList[i].ucECTSIFlg;
                    AppList.k_AppList[AppList.k_AppNum].ucECTSIVal = AppList.k_TermAppList[i].ucECTSIVal;
                    AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg = AppList.k_TermAppList[i].ucECTTLFlg;
                    AppList.k_AppList[AppList.k_AppNum].ulECTTLVal = AppList.k_TermAppList[i].ulECTTLVal;
                    AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist = AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist;
                    AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit = AppList.k_TermAppList[i].ContactlessTransMoneyLimit;
                    AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist = AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist;
                    AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit = AppList.k_TermAppList[i].TermDoCvmMoneyLimit;
                    AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist = AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist;
                    AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit = AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit;
                    AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit = AppList.k_TermAppList[i].TermLeastTransLimit;

                    // AidLen and AID come from the card's tag 84, not from the terminal entry, so
                    // a partial-match entry stores the full card AID.
                    AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) TagLen;// 真实的AID长度
                    System.arraycopy(tPtr, 0, AppList.k_AppList[AppList.k_AppNum].AID, 0, tPtr.length);
                    // SearchCodeIndex runs on the same FCI before AddAppToList.
                    AppList.SearchCodeIndex(buff, FCIlen);
                    AppList.AddAppToList(buff, FCIlen);
                }

                // An exact-length match can have no further occurrences, so the search for this
                // AID stops here. Longer matches loop again with FirstSel 0.
                if (TagLen == AppList.k_TermAppList[i].AidLen) {
                    break;
                }
            }
        }

        // A -5 result is reported only when nothing was added.
        if (AppList.k_AppNum != 0) {
            return 0;
        } else {
            if (AppBlock == 1) {
                return -5;
            }
            return 0;
        }
    }

}
