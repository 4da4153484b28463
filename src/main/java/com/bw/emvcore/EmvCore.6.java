package com.bw.emvcore;
import android.util.Log;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.MyHelper;
import java.util.Arrays;

public class EmvCore {
    static int transMode = 1;

    private int g_CertVerifyResult;
    private int g_PlainVerifyResult;
    private int g_OnlinePinResult;
    private int g_EncryPinResult;
    private int g_FingerVerifyResult ;

    //联机交易处理
    //onlineResult:联机结果
    //RspCode:联机响应码
    //AuthCode:授权码
    //AuthCodeLen:授权码长度
    //IAuthData:发卡行认证数据
    //IAuthDataLen:发卡行认证数据长度
    //Script:发卡行脚本数据，71/72模板
    //ScriptLen:脚本数据长度
    //return:0交易接受，其他值表示拒绝或出错
    public int EmvOnlineTrans(int onlineresult, byte[] RspCode, byte[] AuthCode, int AuthCodeLen, byte[] IAuthData, int IAuthDataLen, byte[] Script, int ScriptLen) {
        int Ret;
        int ret = onlineresult;

        byte[] bufOut = new byte[512];
        byte[] szStatus = new byte[2];

        if (ret == 4) {
            return -11;
        }
        if (RspCode != null) {
            Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AUTH_RESP].Data, RspCode, 2);
        }
        if (AuthCodeLen != 0) {
            Elements.k_EmvData[Elements.AUTH_CODE].DataLen = AuthCodeLen;
            MyHelper.memcpy(Elements.k_EmvData[Elements.AUTH_CODE].Data, AuthCode, AuthCodeLen);
        }

        if (IAuthDataLen != 0) {
            if (IAuthDataLen > 16) {
                IAuthDataLen = 16;
            }
            Elements.k_EmvData[Elements.IA_DATA].DataLen = IAuthDataLen;
            MyHelper.memcpy(Elements.k_EmvData[Elements.IA_DATA].Data, IAuthData, IAuthDataLen);

            if ((Elements.k_EmvData[Elements.AIP].Data[0] & 0x04) != 0) {
                //卡片支持发卡行认证时执行外部认证
                Elements.k_EmvData[Elements.TSI].Data[0] |= 0x10;
                Log.e(null, "transMode==" + transMode);

                if (transMode == 4) {

                    Ret = PosPicc.PiccExternalAuth(IAuthData, IAuthDataLen, bufOut, szStatus);
                    if (Ret < 0) {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x40;
                    }
                } else {
                    Ret = PosIcc.IccExternalAuth(IAuthData, IAuthDataLen, bufOut, szStatus);
                    if (Ret < 0) {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x40;
                    }
                }
            }
        }


        if ((Script == null || ScriptLen == 0) && (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148 )) {
            return -11;
        } else {
            Log.e(null, "Script = " + Script + ",TermPara.TermInfo.bTransType=" + TermPara.TermInfo.bTransType);

            if (ScriptLen != 0) {
                Ret = ProcScriptTemp(transMode, 0x71, Script, ScriptLen);
                if (Ret == -11) {
                    return -11;
                }
            }

            Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
            if (ret == 1)//联机成功，二次行为分析
            {
                if (TermActAnalyseExt(63) != 0) {
                    Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x5A;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x33;
                    ret = 3;//二次行为分析，脱机拒绝
                } else {
                    Elements.k_EmvData[Elements.AUTH_RESP].DataLen = 2;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[0] = 0x59;
                    Elements.k_EmvData[Elements.AUTH_RESP].Data[1] = 0x33;
                    ret = 0;//二次行为分析，脱机接受
                }
            } else if (ret != 3 && ret != 0) {
                return -9;
            }
            if (ret == 3) {
                Ret = GenAC(0, 0, 0);
                if (ScriptLen != 0 && Ret != -2) {
                    if (ProcScriptTemp(transMode, 0x72, Script, ScriptLen) == -11) {
                        return -11;
                    }
                }

                if (Ret == 0) {
                    return -11;
                } else {
                    return Ret;
                }
            } else//联机允许或者脱机接受
            {
                Ret = GenAC(0, 1, TermPara.CDAFlag);
                if (ScriptLen != 0 && Ret != -2) {
                    if (ProcScriptTemp(transMode, 0x72, Script, ScriptLen) == -11) {
                        return -11;
                    }
                }

                if (Ret != 0) {
                    return Ret;
                }

                if ((Elements.k_EmvData[Elements.CID].Data[0] & 0xC0) != 0x40) {
                    return -11;
                }

                TransLog.SaveTransAmt(Elements.k_EmvData[Elements.PAN_SEQ].Data, Elements.k_EmvData[Elements.PAN_SEQ].DataLen, Elements.k_EmvData[Elements.PAN].Data, Elements.k_EmvData[Elements.PAN].DataLen, TermPara.AuthAmt);
                return 0;
            }
        }
    }



    //设置证书验证结果
    public void EmvSetCertVerifyResult(int retult) {
        g_CertVerifyResult = retult;
    }

    //设置明文验证结果
    public void EmvSetPlainVerifyResult(int retult) {
        g_PlainVerifyResult = retult;
    }

    //设置加密PIN验证结果
    public void EmvSetEncryPinResult(int retult) {
        g_EncryPinResult = retult;
    }

    //设置联机pin验证结果
    public void EmvSetOnlinePinResult(int retult) {
        g_OnlinePinResult = retult;
    }

    //设置指纹识别结果
    public void EmvSetFingerResult(int retult) {
        g_FingerVerifyResult = retult;
    }

    //发卡行脚本处理
    //mode:模式，4为非接
    //Temp:脚本类型，0x71,0x72
    //Script:脚本内容(可含9F18脚本标识，后跟86指令)
    //Scriptlen:脚本内容长度
    //return:0处理完成，-1脚本格式无效
    static int ProcScript(int mode, int Temp, byte[] Script, int Scriptlen) {
        int iLen = 0, i = 0, j;
        int ret, len, CmdCnt = 0;
        int ch;
        byte[] IccCmdBuf = new byte[Math.max(200, Scriptlen)];
        byte[] tmpBuf = new byte[1024];
        byte[] dataout = new byte[1024];
        byte[] sw = new byte[2];
        int ScriptNum = 0;
        if ((Scriptlen >= 3) && (Script[0] == (byte) 0x9f) && (Script[1] == 0x18)) {
            int tmp = (int) (Script[2]);
            tmp = (tmp >= 0) ? tmp : (tmp + 256);
            MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
            int idLen = scriptIdLen(Script, Scriptlen);
            if (idLen > 0) {
                System.arraycopy(Script, 3, TermPara.ScriptResult, TermPara.ScriptResultLen + 1, idLen);
            }
            iLen += 3 + tmp;
        } else {
            MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
        }

        while (iLen < Scriptlen) {
            ch = Script[iLen++];
            ch = (ch >= 0) ? ch : (ch + 256);
            len = (iLen < Scriptlen) ? (int) (Script[iLen++]) : -1;
            len = (len >= 0 || iLen > Scriptlen - 0 && len == -1 && iLen >= Scriptlen) ? len : (len + 256);
            if ((ch == 0x86) && (len >= 0) && (iLen + len <= Scriptlen)) {
                IccCmdBuf[i++] = (byte) len;
                System.arraycopy(Script, iLen, IccCmdBuf, i, len);
                i += len;
                iLen += len;
                CmdCnt++;
            } else {
                TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
                if (Temp == 0x71) {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                } else {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                }
                TermPara.ScriptResultLen += 5;

                return -1;//脚本无效
            }
        }

        for (j = 0; j < i; ) {
            if (ScriptNum < 15) {
                ScriptNum++;
            }
            len = (int) (IccCmdBuf[j]);
            len = (len >= 0) ? len : (len + 256);
            Arrays.fill(tmpBuf, (byte) 0);
            System.arraycopy(IccCmdBuf, j + 1, tmpBuf, 0, len);
            if (mode == 4) {
                ret = PosPicc.PiccProcScript(tmpBuf, len, dataout, sw);
            } else {
                ret = PosIcc.IccProcScript(tmpBuf, len, dataout, sw);
            }
            if (ret < 0) {
                if (ret == -2) {
                    TermPara.ScriptResult[TermPara.ScriptResultLen] = (byte) (ScriptNum);
                } else {
                    if (CmdCnt == 1) {
                        TermPara.ScriptResult[TermPara.ScriptResultLen] = 17;
                    } else {
                        TermPara.ScriptResult[TermPara.ScriptResultLen] = (byte) (0x10 | ScriptNum);
                    }
                }
                if (Temp == 0x71) {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                } else {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                }
                TermPara.ScriptResultLen += 5;
                return 0;//退出后续操作
            }
            j += len + 1;
        }
        TermPara.ScriptResult[TermPara.ScriptResultLen] = 32;
        TermPara.ScriptResultLen += 5;
        return 0;
    }

    private static int scriptIdLen(byte[] tlv, int tlvLen) {
        int idLen = tlv[2] & 0xFF;
        return Math.max(0, Math.min(idLen, Math.min(4, Math.min(tlvLen, tlv.length) - 3)));
    }

    //发卡行脚本模板处理
    //mode:模式
    //tmp:脚本模板标签，0x71/0x72
    //Script:脚本数据
    //ScriptLen:脚本数据长度
    //return:0正常，-11出错
    int ProcScriptTemp(int mode, int tmp, byte[] Script, int ScriptLen) {
        int iScriptNum = 0;


        byte[] pData;



        byte[] tPtr = new byte[ScriptLen];
        byte[] tPtr1 = null;
        int tmplen = 0;
        int templen, explen,  ErrFlag, pIdx;
        byte ch;
        int alreadyDo = 0, headlen = 0;

        int Ret;
        System.arraycopy(Script, 0, tPtr, 0, ScriptLen);
        pData = new byte[ScriptLen];
        pIdx = 0;
        Arrays.fill(pData, (byte) 0);

        if ((tPtr[0] != 0x71) && (tPtr[0] != 0x72)) {
            return 0;
        }

        Ret = Tlv_Fci.CheckTLV(Script, ScriptLen);
        if (Ret != 0) {
            TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
            TermPara.ScriptResultLen += 5;

            return -11;
        }

        while (true) {

            for(templen =0; templen<ScriptLen;templen++)
            {
                if(tmp == tPtr[templen])
                    break;
            }

            if(templen >= ScriptLen)//没有找到
            {
                if (tmp == 0x72 && (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148) && iScriptNum == 0)
                {
                    return -11;
                }
                return 0;
            }
            System.arraycopy(tPtr,templen,tPtr,0,(ScriptLen-templen));
            ScriptLen -= templen;

            tPtr1 = Tlv_Fci.SearchTLV(0, (short) tmp, tPtr, ScriptLen);
            if (tPtr1 == null) {
                if (tmp == 0x72)
                {
                    if (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                    {

                        if (iScriptNum == 0)
                        {
                            return -11;
                        }
                    }
                }
                return 0;
            }
            explen = tPtr1.length;//取到该脚本的长度

            ErrFlag = 0;

            for (headlen = 0; MyHelper.memcmp(tPtr1, 0, tPtr, headlen, tPtr1.length) != 0; headlen++) {
            }

            if (headlen + explen < ScriptLen) {
                ch = tPtr[headlen + explen];
                if ((ch != 0x71) && (ch != 0x72)) {
                    ErrFlag = 1;
                }
            }

            if (headlen + explen <= ScriptLen) {
                if (headlen + explen + alreadyDo > 128) {
                    ErrFlag = 2;
                }
            } else {
                ErrFlag = 1;
            }

            Elements.k_EmvData[Elements.TSI].Data[0] |= 0x04;

            if (ErrFlag != 0) {
                if ((tPtr1.length >= 3) && (tPtr1[0] == (byte) 0x9f) && (tPtr1[1] == 0x18)) {
                    MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                    System.arraycopy(tPtr1, 3, TermPara.ScriptResult, TermPara.ScriptResultLen + 1, scriptIdLen(tPtr1, tPtr1.length));
                } else {
                    MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                }
                TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
                if (tmp == 0x71) {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                } else {
                    Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                }
                TermPara.ScriptResultLen += 5;

                if ((ErrFlag == 2) && (tmp == 0x72))
                {
                    if (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                    {

                        if (iScriptNum == 0)
                        {
                            return -11;
                        }
                    }
                }
                if (ErrFlag == 2) {
                    return 0;
                }
            } else {

                iScriptNum++;
                if ((tmp == 0x71) && (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                        || (tmp == 0x72)
                        && ((TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148))
                        && (iScriptNum > 1)
                        ) {
                    Elements.k_EmvData[Elements.TSI].Data[0] |= 0x04;
                    if ((tPtr1.length >= 3) && (tPtr1[0] == (byte) 0x9f) && (tPtr1[1] == 0x18)) {
                        MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                        System.arraycopy(tPtr1, 3, TermPara.ScriptResult, TermPara.ScriptResultLen + 1, scriptIdLen(tPtr1, tPtr1.length));
                    } else {
                        MyHelper.memset(TermPara.ScriptResult, TermPara.ScriptResultLen + 1, (byte) 0, 4);
                    }
                    TermPara.ScriptResult[TermPara.ScriptResultLen] = 0;
                    if (tmp == 0x71) {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x20;
                    } else {
                        Elements.k_EmvData[Elements.TVR].Data[4] |= 0x10;
                    }
                    TermPara.ScriptResultLen += 5;
                    if (tmp == 0x72)
                    {
                        if (TermPara.TermInfo.bTransType == 145 || TermPara.TermInfo.bTransType == 147  || TermPara.TermInfo.bTransType == 148)
                        {

                            if (iScriptNum == 0)
                            {
                                return -11;
                            }
                        }
                    }

                    return 0;
                }

                ProcScript(mode, tmp, tPtr1, explen);
                tmplen = ScriptLen;
                Arrays.fill(pData, (byte) 0);

                pIdx = 0;
                MyHelper.memcpy(pData, 0, tPtr, 0, headlen - 2);//move to the position which stores the TAG
                pIdx += (headlen - 2);

                MyHelper.memcpy(pData, pIdx, tPtr, (headlen + explen), (tmplen - (headlen + explen)));
                pIdx += (tmplen - (headlen + explen));
                System.arraycopy(pData, 0, tPtr, 0,  pIdx);
                ScriptLen = pIdx;
                alreadyDo += explen;
            }
        }
    }
}
