/*
 * Keeps the terminal's contactless amount limits and support flags in static fields, so every
 * QPbocPara instance reads and writes the same values through its getters and setters.
 * InitQpbocPara replaces the four amount limits with the largest value found across the loaded
 * AppList entries. The existence flags and support flags change only through their setters. Call
 * it after AppList is filled, because a setter called earlier is overwritten by it, and a setter
 * called later overrides it.
 */
package com.bw.emvcore;

import android.util.Log;

public class QPbocPara {
	// 终端交易属性
	public static byte[] TerminalTransAttr = { (byte) 0x36, 0x00, 0x00,(byte)0x80};
	private static boolean TermSptStatusCheck = false; // 是否支持状态检查
	private static boolean TermSptExtQPboc = false; // 是否支持扩展QPBOC

	private static boolean IfContactlessTransMoneyLimitExist = true; // 终端非接触交易即时联机限额检查标志
	private static long ContactlessTransMoneyLimit = 20000;			// 终端非接触交易即时联机限额
	private static boolean IfTermDoCvmMoneyLimitExist = true;			// 终端无持卡人验证限额检查标志
	private static long TermDoCvmMoneyLimit = 5000;					// 终端无持卡人验证的限额

	// 非接触脱机交易限额检查标志
	private static boolean IfContactlessOfflineTransMoneyLimitExist = true;
	/**
	 * These defaults hold until InitQpbocPara or a setter replaces them.
	 */
	private static long ContactlessOfflineTransMoneyLimit = 5000;

	private static long TermLeastTransLimit = 10000;					// 终端支持最小交易金额
	/**
	 * 获取终端支持最小交易金额
	 */
	public long getTermLeastTransLimit(){
		return TermLeastTransLimit;
	}
	/**
	 * 设置终端支持最小交易金额
	 */
	public long setTermLeastTransLimit(long value){
		// Returns the value just stored rather than the previous one.
		TermLeastTransLimit = value;
		return TermLeastTransLimit;
	}
	public static boolean IsElcOffRefund = false;
	public static boolean QFastBusFlag = false;
	public static byte[] cardCurrency51 = null;
	public static byte[] cardCurrency71 = null;


	public void InitQpbocPara() {
		// 查找应用列表最大的非接触脱机金额检查限额，非接触即时联机金额检查限额，无持卡人验证的限额
		long iContactlessOfflineTransMoneyLimit = 0;
		long iContactlessTransMoneyLimit = 0;
		long iTermDoCvmMoneyLimit = 0;
		long iTermLeastTransLimit = 0;
		// Visits every table slot; a slot with AidLen 0 is treated as empty and contributes
		// nothing.
		for (int i = 0; i < AppList.MAX_APP_NUM; i++) {
			if (AppList.k_TermAppList[i].AidLen == 0)
				continue;
			// A limit takes part only when that application's flag is 1; e.g. two flagged apps
			// with offline limits 3000 and 8000 give 8000.
			if(AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist == 1){
				iContactlessOfflineTransMoneyLimit = (iContactlessOfflineTransMoneyLimit >= AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit ? iContactlessOfflineTransMoneyLimit : AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit);
			}
			if(AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist == 1){
				iContactlessTransMoneyLimit = (iContactlessTransMoneyLimit >= AppList.k_TermAppList[i].ContactlessTransMoneyLimit ? iContactlessTransMoneyLimit : AppList.k_TermAppList[i].ContactlessTransMoneyLimit);
			}
			if(AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist == 1){
				iTermDoCvmMoneyLimit = (iTermDoCvmMoneyLimit >= AppList.k_TermAppList[i].TermDoCvmMoneyLimit ? iTermDoCvmMoneyLimit : AppList.k_TermAppList[i].TermDoCvmMoneyLimit);
			}
			// The minimum transaction amount has no flag, so every non-empty application counts
			// toward its maximum.
			iTermLeastTransLimit = (iTermLeastTransLimit >= AppList.k_TermAppList[i].TermLeastTransLimit ? iTermLeastTransLimit : AppList.k_TermAppList[i].TermLeastTransLimit);
			// The statics are assigned after each counted application, so with no non-empty slot
			// they keep their earlier values. Once any application is present, a limit whose flag
			// is 1 in no application becomes 0.
			QPbocPara.ContactlessTransMoneyLimit = iContactlessTransMoneyLimit;
			QPbocPara.TermDoCvmMoneyLimit = iTermDoCvmMoneyLimit;
			QPbocPara.ContactlessOfflineTransMoneyLimit = iContactlessOfflineTransMoneyLimit;
			QPbocPara.TermLeastTransLimit = iTermLeastTransLimit;
		}
	}
	
	public void setIfContactlessOfflineTransMoneyLimitExist(boolean bStatus)	//非接触脱机交易限额检查标志
	{
		IfContactlessOfflineTransMoneyLimitExist = bStatus;
	}
	
	public boolean getIfContactlessOfflineTransMoneyLimitExist()
	{
		return IfContactlessOfflineTransMoneyLimitExist;
	}
	
	public void setContactlessOfflineTransMoneyLimit(long limit)
	{
		ContactlessOfflineTransMoneyLimit = limit;
	}
	
	public long getContactlessOfflineTransMoneyLimit()
	{
		return ContactlessOfflineTransMoneyLimit;
	}
	
	public void setTermDoCvmMoneyLimit(long limit)
	{
		TermDoCvmMoneyLimit = limit;
	}
	
	public long getTermDoCvmMoneyLimit()
	{
		return TermDoCvmMoneyLimit;
	}
	
	public void setIfTermDoCvmMoneyLimitExist(boolean bStatus)	//终端无持卡人验证限额检查标志
	{
		IfTermDoCvmMoneyLimitExist = bStatus;
	}
	public boolean getIfTermDoCvmMoneyLimitExist()
	{
		return IfTermDoCvmMoneyLimitExist;
	}
	
	public void setIfContactlessTransMoneyLimitExist(boolean bStatus)	//终端非接触交易即时联机限额检查标志
	{
		IfContactlessTransMoneyLimitExist = bStatus;
	}
	
	public boolean getIfContactlessTransMoneyLimitExist()
	{
		return IfContactlessTransMoneyLimitExist;
	}
	
	public void setContactlessTransMoneyLimit(long limit)
	{
		ContactlessTransMoneyLimit = limit;
		// Writes the value to the error log with a null tag on every set; the getter below does
		// the same on every read.
		Log.e(null,ContactlessTransMoneyLimit + "");
	}
	
	public long getContactlessTransMoneyLimit()
	{
		Log.e(null,ContactlessTransMoneyLimit + "");
		return ContactlessTransMoneyLimit;
	}

	public void setTermSupportExtQPboc(boolean bStatus)
	{
		TermSptExtQPboc = bStatus;
	}

	public boolean getTermSupportExtQPboc()
	{
		return TermSptExtQPboc;
	}

	public boolean getTermSupportStatusCheck()
	{
		return TermSptStatusCheck;
	}
	public void setTermSupportStatusCheck(boolean bStatus)
	{
		TermSptStatusCheck = bStatus;
	}
}
