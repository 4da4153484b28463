package com.bw.errcode;

/* 本文件用于存放返回码 */
public class ErrCode {
    /* Mag、emv通用 */
    public static final int EXCEPTION_ERR = 170;               //发生异常错误
    /**
     * These positive codes are shared by the magnetic stripe and EMV paths and never overlap the
     * negative EMV codes or zero success.
     */
    public static final int NO_DEV = 84;                        //没有设备
    /**
     * The codes from 80 to 83 report which kind of card was presented instead of a swipe.
     */
    public static final int INSERTED_ICCARD = 80;              //未刷卡,是接触式卡
    public static final int SWIPED_MAGCARD = 81;               //未刷卡，是磁卡
    public static final int INSERTED_PICC = 82;                //未刷卡，是非接触式IC卡
    public static final int MUTIL_INSERTED_PICC = 83;          //未刷卡，有2张以上NFC卡在工作区，或者是有一张s50卡

    /* emv模块，返回码 */
    public static final int EMV_OK = 0;
    public static final int ICC_RESET_ERR = -1;                /* IC Reset fail error */
    public static final int ICC_CMD_ERR = -2;                  /* Command APDU error */
    public static final int ICC_BLOCK = -3;                    /* IC block */
    public static final int EMV_RSP_ERR = -4;                  /* Command response error */
    public static final int EMV_APP_BLOCK = -5;                /* App. block */
    public static final int EMV_NO_APP = -6;                   /* No EMV app. */
    public static final int EMV_USER_CANCEL = -7;              /* User cancel */
    public static final int EMV_TIME_OUT = -8;                 /* Time out */
    public static final int EMV_DATA_ERR = -9;                 /* data error */
    public static final int EMV_NOT_ACCEPT = -10;              /* Not accepted */
    public static final int EMV_DENIAL = -11;                  /* Declined */
    public static final int EMV_KEY_EXP = -12;                 /* CA public key expired */
    public static final int EMV_NO_PINPAD = -13;               /* No PIN pad */
    public static final int EMV_NO_PASSWORD = -14;             /* No PIN input */
    public static final int EMV_SUM_ERR = -15;                 /* Sum error */
    public static final int EMV_NOT_FOUND = -16;               /* Item not found */
    public static final int EMV_NO_DATA = -17;                 /* No data */
    public static final int EMV_OVERFLOW = -18;                /* Over flow */

    /**
     * This shares -19 with NO_TRANS_LOG, so the caller's flow decides which meaning applies.
     */
    public static final int EMV_NEEDUSERSEL = -19;             /* need User select */
    /**
     * This shares -20 with EMV_DATA_EXIST and RECORD_NOTEXIST, so a returned -20 can only be read
     * by knowing which flow produced it. A switch cannot list two of these constants as case
     * labels.
     */
    public static final int EMV_PED_GOON =  -20;               /* PED go on */

    /**
     * This shares -30 with ICC_NO_RECORD; comparing against either constant matches both.
     */
    public static final int EMV_CID_ERR = -30;                 /* EMV CID error */

    public static final int EMV_DATA_EXIST = -20;              /* 存在相同数据 */
    /**
     * This shares -21 with LOGITEM_NOTEXIST.
     */
    public static final int EMV_FILE_ERR = -21;                /* 文件格式错误*/
    public static final int EMV_PIN_BLOCK = -22;               /* PIN 锁死 */

    /*电子现金流程,直接返回 */
    public static final int ICC_NO_RECORD = -30;               /*Read Log Record, EMV card no log */
    /**
     * -29 and -31 to -33 sit between the shared -30 and the other EMV codes. A new code should be
     * checked against every value in this file.
     */
    public static final int ICC_RSP_6985 = -29;                /*IC 返回 6985 */

    public static final int EMV_LASTRECORD_ERR = -33;         /* Last record error */
    public static final int EMV_NEED_ONLINE_EC = -32;
    public static final int EMV_NEED_ONLINE = -31;            /* EC and need to ACT */
    public static final int EMV_ONLY_EC_ERR = -35;

    /* Pboc Error Code */
    public static final int NO_TRANS_LOG = -19;
    public static final int RECORD_NOTEXIST = -20;
    public static final int LOGITEM_NOTEXIST = -21;

    /* qPboc */
    public final static int ERR_BASE_QPBOC = 0xfffeee90;		/*error base for qPboc*/
    /**
     * Each qPboc code is the base minus a fixed offset, so inserting one mid-list renumbers every
     * code after it. Append new codes at the end instead.
     */
    public final static int ERR_NEED_OTHERCHANL = (ERR_BASE_QPBOC - 1);       /* 需要换用其他界面*/
    public final static int ERR_APP_OVERDUE = (ERR_BASE_QPBOC - 2);           /* 卡片已经过期*/
    public final static int ERR_APP_NOTEFFECT = (ERR_BASE_QPBOC - 3);         /* 应用尚未生效*/
    public final static int ERR_APP_INBLACKLIST = (ERR_BASE_QPBOC - 4);       /* 银行黑名单*/
    public final static int ERR_APP_NEEDONLINEPIN = (ERR_BASE_QPBOC - 5);     /* 交易需要输密*/
    public final static int ERR_APP_ONLINEPINERR = (ERR_BASE_QPBOC - 6);      /* 联机密码错误*/
    public final static int ERR_APP_DDAFAILED = (ERR_BASE_QPBOC - 7);         /* DDA验证失败 */
    public final static int ERR_APP_SELQPBOC = (ERR_BASE_QPBOC - 8);          /* 重新选择交易通道 */
    public final static int ERR_APP_SELSTDPBOC = (ERR_BASE_QPBOC - 9);        /* 重新选择交易通道 */
    public final static int ERR_APP_NEEDTOONLINETRANS = (ERR_BASE_QPBOC - 10);/* 需要联机交易 */
    public final static int ERR_APP_TRANSDENIL = (ERR_BASE_QPBOC - 11);       /* 终止交易 */
    public final static int ERR_APP_TRANSEND = (ERR_BASE_QPBOC - 12);         /* 用户不许继续交易，尝试插卡 */
    public final static int ERR_APP_GPO = (ERR_BASE_QPBOC - 13);              /* GPO 错误 */
    public final static int ERR_APP_NEEDUSERSELAPP = (ERR_BASE_QPBOC - 14);   /* 需要用户多应用选择界面 */
    public final static int ERR_APP_DATAINVALID = (ERR_BASE_QPBOC - 15);      /* 数据无效 */
    public final static int ERR_APP_FINGERBLOCK = (ERR_BASE_QPBOC - 16);      /* 指纹模块锁死 */
    public final static int ERR_APP_FINGERMODULEERR = (ERR_BASE_QPBOC - 17);  /* 指纹模块错误 */
    public final static int ERR_APP_FINGERCANCLE = (ERR_BASE_QPBOC - 18);     /* 指尖输入取消 */
    public final static int ERR_APP_FINGERVERIFYERR = (ERR_BASE_QPBOC - 19);  /* 指纹对比错误 */
    public final static int ERR_APP_ADDCAPKERRNEEDUSERCONFIRM = (ERR_BASE_QPBOC - 20); /* add capk error need user click*/
    public final static int ERR_APP_ADDCAPKERRNOCONFIRM = (ERR_BASE_QPBOC - 21); /* add capk error doesnot need user click */
    public final static int ERR_APP_BALANCELIMIT = (ERR_BASE_QPBOC - 22);    /* 余额不足，或者超过限额 */
    /**
     * The lowest qPboc code is -70023; a new code should take offset 24.
     */
    public final static int ERR_NO_PDOL = (ERR_BASE_QPBOC - 23);             /*pdol数据丢失*/
}
