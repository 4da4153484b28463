package com.bw.emvcore;
import android.util.Log;
import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.helper.BCDHelper;
import com.helper.MyHelper;

public class EmvCore {
	private int PiccCreateAppList() {
		byte[] rsp=null;
		byte[] PPSE=new byte[]{0x32,0x50,0x41,0x59,0x2E,0x53,0x59,0x53,0x2E,0x44,0x44,0x46,0x30,0x31 };
		byte[] rsp1=new byte[1024];
		byte[] sw=new byte[2];
		int rsplen=0;
		int ret=0;
		int i,j;
		int mutiltag_61;

		ret=PosPicc.PiccSelectApp(PPSE,PPSE.length,rsp1,sw);
		rsp=rsp1;

		// Debug mode replaces the card response with a fixed hex string. Its byte length is half
		// its character count, and it is then handled as a successful select.
		if(MyHelper._Debug) {
			String debug_s="6F4F840E325041592E5359532E4444463031A53DBF0C3A611B4F08A000000333010101500C50424F432054455354203031870101611B4F08A000000333010102500C50424F432054455354203032870102";
			rsp=BCDHelper.StrToBCD(debug_s);
			rsplen=debug_s.length()/2;
			ret=rsplen;
		}
		// A negative result from the select is an error. Otherwise it is the response length.
		if(ret<0) {
			Log.e(null,"SelectApp err 1");
			return ret;
		} else {
			rsplen=ret;
		}

		ret=Tlv_Fci.CheckTLV(rsp, rsplen);
		if(ret!=0)  {
			Log.e(null,"2");
			return ret;
		}
		ret=Tlv_Fci.CheckFCIValid(rsp, rsplen);
		if(ret!=0)  {
			Log.e(null,"3");
			// Any FCI validity failure is reported as -9, not as CheckFCIValid's own code.
			return -9;
		}
		// The response must start with the '6F' template.
		if(rsp[0]!=(byte)0x6F) {
			Log.e(null,"4");
			return -9;
		}
		Log.e(null,"here4");
		byte[] tPtr=null;
		byte[] tPtr_4f=null;
		byte[] tPtrApp=null;
		tPtr=Tlv_Fci.SearchTLV(00, (short)0xBF0C, rsp, rsplen);
		if(tPtr==null){
			Log.e(null,"5");
			return -9;
		}
		int iLen=tPtr.length;
		mutiltag_61=0;
		tPtr_4f=null;
		i=0;
		// Walks the '61' entries inside the 'BF0C' value one at a time. SearchTLV is always called
		// at offset 0 because consumed entries have been shifted out.
		while(iLen!=0)
		{
			tPtrApp=Tlv_Fci.SearchTLV(0,  (short)0x61, tPtr, iLen);
			if(tPtrApp!=null) {
				mutiltag_61++;
				tPtr_4f=Tlv_Fci.SearchTLV(0,  (short)0x4F, tPtrApp, tPtrApp.length);
				if(tPtr_4f==null) {
					// Each consumed entry is removed by shifting the remaining bytes of tPtr left,
					// so tPtr is changed in place. The extra 2 assumes a one-byte '61' tag and a
					// one-byte length.
					iLen=iLen-tPtrApp.length-2;
					if(iLen>0) 
						System.arraycopy(tPtr, tPtrApp.length+2, tPtr, 0, iLen);
					continue;
				} 
			} else {
				// A 'BF0C' with no '61' entry at all is rejected with -9. After at least one entry
				// has been seen, running out of entries just ends the loop.
				if(mutiltag_61==0) 
					return -9;
				break;
			}

			j=0;
			int flag=0;
			// Only the first 32 terminal AID entries are checked against each card AID.
			for(i=0;i<32;i++) {
				// on the last entry, add the longest partially matching terminal AID found
				if(flag==1 && i+1==32) {
					// The entry is skipped if its AID is already a candidate or the list has no
					// room. Either way flag is cleared so it is not retried.
					if(AppList.emvIsAidInCandList(AppList.k_TermAppList[j].AID,AppList.k_TermAppList[j].AidLen)!=0 || !appListHasRoom(tPtr_4f.length))   //in the list
					{
						flag=0;
					} else {
						System.arraycopy(AppList.k_TermAppList[j].AppName,0,    AppList.k_AppList[AppList.k_AppNum].AppName, 0, AppList.k_TermAppList[j].AppName.length);
						// The candidate keeps the card's full AID and length, not the shorter
						// terminal prefix.
						AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) tPtr_4f.length;
						System.arraycopy(tPtr_4f,0,    AppList.k_AppList[AppList.k_AppNum].AID, 0, tPtr_4f.length);
						AppList.k_AppList[AppList.k_AppNum].SelFlag =AppList.k_TermAppList[j].SelFlag;
						AppList.k_AppList[AppList.k_AppNum].Priority =AppList.k_TermAppList[j].Priority;
						AppList.k_AppList[AppList.k_AppNum].TargetPer =AppList.k_TermAppList[j].TargetPer;
						AppList.k_AppList[AppList.k_AppNum].MaxTargetPer =AppList.k_TermAppList[j].MaxTargetPer;
						AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck =AppList.k_TermAppList[j].FloorLimitCheck;
						AppList.k_AppList[AppList.k_AppNum].RandTransSel =AppList.k_TermAppList[j].RandTransSel;
						AppList.k_AppList[AppList.k_AppNum].VelocityCheck =AppList.k_TermAppList[j].VelocityCheck;
						AppList.k_AppList[AppList.k_AppNum].FloorLimit =AppList.k_TermAppList[j].FloorLimit;
						AppList.k_AppList[AppList.k_AppNum].Threshold =AppList.k_TermAppList[j].Threshold;
						System.arraycopy(AppList.k_TermAppList[j].TACDenial,0,    AppList.k_AppList[AppList.k_AppNum].TACDenial, 0, AppList.k_TermAppList[j].TACDenial.length);
						System.arraycopy(AppList.k_TermAppList[j].TACOnline,0,   AppList.k_AppList[AppList.k_AppNum].TACOnline, 0, AppList.k_TermAppList[j].TACOnline.length);
						System.arraycopy(AppList.k_TermAppList[j].TACDefault,0,    AppList.k_AppList[AppList.k_AppNum].TACDefault, 0, AppList.k_TermAppList[j].TACDefault.length);
						System.arraycopy(AppList.k_TermAppList[j].dDOL,0,    AppList.k_AppList[AppList.k_AppNum].dDOL, 0, AppList.k_TermAppList[j].dDOL.length);
						System.arraycopy(AppList.k_TermAppList[j].tDOL,0,     AppList.k_AppList[AppList.k_AppNum].tDOL, 0, AppList.k_TermAppList[j].tDOL.length);
						System.arraycopy(AppList.k_TermAppList[j].Version,0,     AppList.k_AppList[AppList.k_AppNum].Version, 0, AppList.k_TermAppList[j].Version.length);
						System.arraycopy(AppList.k_TermAppList[j].RiskManData,0,     AppList.k_AppList[AppList.k_AppNum].RiskManData, 0, AppList.k_TermAppList[j].RiskManData.length); 
						 AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt=AppList.k_TermAppList[j].OnlinePinSpt;
						 AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg    =AppList.k_TermAppList[j].ucECTSIFlg;
						 AppList.k_AppList[AppList.k_AppNum].ucECTSIVal    =AppList.k_TermAppList[j].ucECTSIVal;
						 AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg    =AppList.k_TermAppList[j].ucECTTLFlg;
						 AppList.k_AppList[AppList.k_AppNum].ulECTTLVal    =AppList.k_TermAppList[j].ulECTTLVal;
						 AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist     =AppList.k_TermAppList[j].IfContactlessTransMoneyLimitExist;
						 AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit     =AppList.k_TermAppList[j].ContactlessTransMoneyLimit;
						 AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist     =AppList.k_TermAppList[j].IfTermDoCvmMoneyLimitExist;
						 AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit     =AppList.k_TermAppList[j].TermDoCvmMoneyLimit;
						 AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist     =AppList.k_TermAppList[j].IfContactlessOfflineTransMoneyLimitExist;
						 AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit     =AppList.k_TermAppList[j].ContactlessOfflineTransMoneyLimit;
						 AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit     =AppList.k_TermAppList[j].TermLeastTransLimit;

						String stmp=BCDHelper.bcdToString(tPtr_4f, 0, tPtr_4f.length*2);
						Log.e(null,"add app:"+stmp);

						AppList.AddAppToList(tPtrApp, tPtrApp.length);
						flag=0;
					} 
				}

				// An AidLen of 0 marks an unused terminal entry.
				if(AppList.k_TermAppList[i].AidLen==0)   continue;
				// A terminal AID longer than the card AID can never match, exactly or as a prefix.
				if(AppList.k_TermAppList[i].AidLen>tPtr_4f.length)
					continue; 
				if(AppList.k_TermAppList[i].SelFlag==1)   // exact AID match
				{
					if(AppList.k_TermAppList[i].AidLen==tPtr_4f.length)
						if (MyHelper.memcmp(AppList.k_TermAppList[i].AID,tPtr_4f,tPtr_4f.length)==0)
							if(AppList.emvIsAidInCandList(AppList.k_TermAppList[i].AID,AppList.k_TermAppList[i].AidLen)==0 && appListHasRoom(tPtr_4f.length))   //not yet in the list
							{
								System.arraycopy(AppList.k_TermAppList[i].AppName,0,  AppList.k_AppList[AppList.k_AppNum].AppName, 0, AppList.k_TermAppList[i].AppName.length);
								AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) tPtr_4f.length;
								System.arraycopy(tPtr_4f,0,    AppList.k_AppList[AppList.k_AppNum].AID, 0, tPtr_4f.length);
								AppList.k_AppList[AppList.k_AppNum].SelFlag=AppList.k_TermAppList[i].SelFlag;
								AppList.k_AppList[AppList.k_AppNum].Priority=AppList.k_TermAppList[i].Priority;
								AppList.k_AppList[AppList.k_AppNum].TargetPer=AppList.k_TermAppList[i].TargetPer;
								AppList.k_AppList[AppList.k_AppNum].MaxTargetPer=AppList.k_TermAppList[i].MaxTargetPer;
								AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck=AppList.k_TermAppList[i].FloorLimitCheck;
								AppList.k_AppList[AppList.k_AppNum].RandTransSel=AppList.k_TermAppList[i].RandTransSel;
								AppList.k_AppList[AppList.k_AppNum].VelocityCheck=AppList.k_TermAppList[i].VelocityCheck;
								AppList.k_AppList[AppList.k_AppNum].FloorLimit=AppList.k_TermAppList[i].FloorLimit;
								AppList.k_AppList[AppList.k_AppNum].Threshold=AppList.k_TermAppList[i].Threshold;
								System.arraycopy(AppList.k_TermAppList[i].TACDenial,0,    AppList.k_AppList[AppList.k_AppNum].TACDenial, 0, AppList.k_TermAppList[i].TACDenial.length);
								System.arraycopy(AppList.k_TermAppList[i].TACOnline,0,    AppList.k_AppList[AppList.k_AppNum].TACOnline, 0, AppList.k_TermAppList[i].TACOnline.length);
								System.arraycopy(AppList.k_TermAppList[i].TACDefault,0,    AppList.k_AppList[AppList.k_AppNum].TACDefault, 0, AppList.k_TermAppList[i].TACDefault.length);
								System.arraycopy(AppList.k_TermAppList[i].dDOL,0,    AppList.k_AppList[AppList.k_AppNum].dDOL, 0, AppList.k_TermAppList[i].dDOL.length);
								System.arraycopy(AppList.k_TermAppList[i].tDOL,0,    AppList.k_AppList[AppList.k_AppNum].tDOL, 0, AppList.k_TermAppList[i].tDOL.length);
								System.arraycopy(AppList.k_TermAppList[i].Version,0,    AppList.k_AppList[AppList.k_AppNum].Version, 0, AppList.k_TermAppList[i].Version.length);
								System.arraycopy(AppList.k_TermAppList[i].RiskManData,0,    AppList.k_AppList[AppList.k_AppNum].RiskManData, 0, AppList.k_TermAppList[i].RiskManData.length); 
								AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt=AppList.k_TermAppList[i].OnlinePinSpt;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg    =AppList.k_TermAppList[i].ucECTSIFlg;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIVal    =AppList.k_TermAppList[i].ucECTSIVal;
								AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg    =AppList.k_TermAppList[i].ucECTTLFlg;
								AppList.k_AppList[AppList.k_AppNum].ulECTTLVal    =AppList.k_TermAppList[i].ulECTTLVal;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist     =AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit     =AppList.k_TermAppList[i].ContactlessTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist     =AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit     =AppList.k_TermAppList[i].TermDoCvmMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist     =AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit     =AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit     =AppList.k_TermAppList[i].TermLeastTransLimit;

								String stmp=BCDHelper.bcdToString(tPtr_4f, 0, tPtr_4f.length*2);
								Log.e(null,"add app:"+stmp);

								AppList.AddAppToList(tPtrApp, tPtrApp.length);
							}
				} else {      // partial AID match
					// Compares only AidLen bytes, so the terminal AID must be a prefix of the card
					// AID. On ties in length, the first entry found wins.
					if (MyHelper.memcmp(AppList.k_TermAppList[i].AID,tPtr_4f,AppList.k_TermAppList[i].AidLen)==0) {
						if(flag==0) {
							j=i;
							flag=1;
						} else if(AppList.k_TermAppList[j].AidLen<AppList.k_TermAppList[i].AidLen) 
							j=i;
					}
				} 
			}

			// Same consumption step as for an entry without a '4F'. iLen reaches 0 or below once
			// the last entry has been taken, and the while loop then ends.
			iLen = iLen - tPtrApp.length-2;  				// '61' + Len
			if(iLen>0) 
				System.arraycopy(tPtr, tPtrApp.length+2, tPtr, 0, iLen);
		}									// while

		// Returns 0 when no card AID matched a terminal entry, so callers get a count, not an
		// error.
		if(AppList.k_AppNum==0) 
			return AppList.k_AppNum;

		// app priority		
		for(j=AppList.k_AppNum-1; j>0; j--)	{
			for(i=0; i<j; i++) {
				int ch1=AppList.k_AppList[i].Priority&0x0F;
				int ch2=AppList.k_AppList[i+1].Priority&0x0F;
				if(ch1>ch2) {
					ExchAppList(i);
				} else if(ch1==ch2) {
					if((AppList.k_AppList[i].Priority&0x80)==0 && (AppList.k_AppList[i+1].Priority&0x80)!=0)
						ExchAppList(i);
				} 
			}		
		}

		return AppList.k_AppNum;
	}

	static int IccCreateAppList(int ReadLogFlag) {
		byte[] PSE=new byte[]{ 0x31, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31 };
		byte[] rsp1=new byte[1024];
		byte[] sw=new byte[2];
		int ret=0;
		int i,j;

		// The candidate count is reset before every build, so entries from an earlier card are
		// ignored.
		AppList.k_AppNum=0;

		if(PosIcc.IccReset()!=0) 
			return -1;

		if(TermPara.TermInfo.bSurportPSESel!=0) {
			ret=AppSelDDF(1, PSE, PSE.length, 0);
			// Codes -3 and -2 abort the whole selection. Any other failure clears the list and
			// falls back to selection by AID list.
			if(ret==-3 || ret==-2)
			{
				return ret;
			}
			if(ret!=0) {
				AppList.k_AppNum=0;
			}
		}


		if(AppList.k_AppNum==0) 
		{
			ret=AppSelByAID(ReadLogFlag);	 
			if(ret!=0) return ret;
			// If neither method finds an application, the result is -6.
			if(AppList.k_AppNum==0)
				return -6;
		}

	// app priority		
		for(j=AppList.k_AppNum-1; j>0; j--)	{
			for(i=0; i<j; i++) {
				int ch1=AppList.k_AppList[i].Priority&0x0F;
				int ch2=AppList.k_AppList[i+1].Priority&0x0F;
				if(ch1>ch2) {
					ExchAppList(i);
				} else if(ch1==ch2) {
					if((AppList.k_AppList[i].Priority&0x80)==0 && (AppList.k_AppList[i+1].Priority&0x80)!=0)
						ExchAppList(i);
				} 
			}		
		}

		// A single application without bit 0x80 is chosen without calling cEMVWaitAppSel.
		if(AppList.k_AppNum==1 && (AppList.k_AppList[0].Priority&0x80)==0) 			// AppNum==1
		{
			return 0;
		} 

		ret=cEMVWaitAppSel(AppList.k_AppList, AppList.k_AppNum);
		// -70014 from cEMVWaitAppSel, returned when cardholder confirmation is enabled, is
		// reported to the caller as 1.
		if(ret==-70014) 
			return 1;
		if(ret<0) 
			return ret;
		return 0;
	}

	/**
	 * Checks that there is a free slot, and that the AID fits that slot's AID buffer, before
	 * anything is copied into k_AppList[k_AppNum].
	 */
	private static boolean appListHasRoom(int aidLen) {
		return AppList.k_AppNum < AppList.k_AppList.length
				&& aidLen <= AppList.k_AppList[AppList.k_AppNum].AID.length;
	}

	/**
	 * Returns the index of the chosen application, -6 when none can be chosen, or -70014 when
	 * cardholder confirmation is enabled.
	 */
	private static int cEMVWaitAppSel(AppList.EMV_APPLIST[] List , int AppNum) {
		if(TermPara.TermInfo.bHolderConfirm==0) {
			// A lone application with bit 0x80 set cannot be auto-selected.
			if(AppNum==1 && (List[0].Priority&0x80)!=0) {
				return -6;
			} else {
				// The comparison is strict and starts at 0xF, so an entry whose low nibble is 0xF
				// is never picked. Entries with bit 0x80 set are skipped, and on equal nibbles the
				// earliest index wins.
				int Priority=0xF;
				int j=-1;
				for(int i=0;i<AppNum;i++) {
					if((List[i].Priority&0x80)==0 && ((List[i].Priority&0x0F)<Priority) ) {
						Priority=List[i].Priority&0x0F;
						j=i;
					}
				}
				if(j!=-1)
					return j;
				else
					return -6;
			}
		}
		return -70014;
	}
}
