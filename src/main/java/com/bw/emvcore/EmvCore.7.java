package com.bw.emvcore;

import android.util.Log;
import com.bw.dev.PosIcc;
import com.helper.BCDHelper;
import com.helper.MyHelper;

public class EmvCore {

	/**
	 * Application selection through a directory (PSE/DDF). Selects the DDF, reads
	 * the records of its directory file and adds the terminal applications that
	 * match the card's AIDs to the candidate list. Nested DDF entries are handled
	 * recursively.
	 */
	static int AppSelDDF(int SelPSE, byte[] DDF, int DDFlen, int EmbedFlag) {
		byte aucDDF[] = new byte[300];// DDF 读到这里
		int iRet;
		int RecNo, Len, i, j, m, Sfi;
		int lAppFCICnt;
		byte[] pucTag4FValue;
		byte[] pucTag9FValue, pucPSEValue, pucTag70Value;
		byte[] pucFCIDIFValue;
		int mutiltag_61;
		int SearchFlag; // 是否找到了匹配的应用
		byte[] pszData;
		int selectflag = 0; // 0 nothing 1-aid 2-ddf
		int iSubLen;
		byte aucSW[] = new byte[2]; // Status Words

		// A non-negative result is the length of the response placed in aucDDF. A negative result
		// is passed back to the caller unchanged.
		iRet = PosIcc.IccSelectApp(1, DDF, DDFlen, aucDDF, aucSW);

		if (iRet < 0)
			return iRet;

		Len = iRet;
		iRet = Tlv_Fci.CheckTLV(aucDDF, Len);
		if (iRet != 0) {
			return iRet;
		}

		// The code table is checked only for the top-level PSE. Recursive calls pass 0 here.
		if (SelPSE != 0) {
			// 检查FCI中的应用代码表
			AppList.SearchCodeIndex(aucDDF, Len);
		}

		if (Tlv_Fci.CheckFCIValid(aucDDF, Len) != 0) {
			return -9;
		}

		// Only an FCI template (tag 6F) is accepted as the DDF response.
		if (aucDDF[0] != (byte) 0x6F)

		{
			return -9;
		}
		i = 2;
		if ((aucDDF[1] & 0x80) != 0)
			i += (aucDDF[1] & 0x7F);

		pucPSEValue = Tlv_Fci.SearchTLV(0, (short) 0x88, aucDDF, Len);// SFI of the directory file
		if (pucPSEValue == null) {
			return -9;
		}

		// The SFI is the first byte of tag 88's value. Only 1 to 10 is accepted; anything else
		// rejects the directory with -9.
		Sfi = (int) pucPSEValue[0];

		if ((Sfi == 0) || (Sfi > 10)) {
			return -9;
		}

		// When EmbedFlag is set, the DDF is only reselected and checked, and its records are not
		// read. This is used after a nested DDF so that the card's current DF is the parent again.
		if (EmbedFlag != 0) {
			return 0;
		}

		pszData = aucDDF;
		RecNo = 1;// record number

		while (true) {
			// Records are read into the same 300-byte buffer that held the FCI. The FCI is no
			// longer needed once the SFI has been taken from it.
			iRet = PosIcc.IccReadRecord(RecNo, (byte) Sfi, pszData, aucSW);
			RecNo++;
			// -30 ends the record list
			if (iRet == 0xffffffe2) {
				return 0;
			} else if (iRet < 0) {
				return iRet;
			}

			Len = iRet;
			iRet = Tlv_Fci.CheckTLV(pszData, Len);
			if (iRet != 0) {

				return iRet;
			}

			// Each directory record must begin with a record template (tag 70).
			if (pszData[0] != 0x70)

			{
				return -9;
			}
			if (Tlv_Fci.CheckTempValid(pszData, Len) != 0) {
				return -9;
			}
			pucTag70Value = Tlv_Fci.SearchTLV(0, (short) 0x70, pszData, Len);// record template

			lAppFCICnt = 0;

			// Len counts the bytes of the tag 70 value that still hold unprocessed application
			// entries.
			Len = pucTag70Value.length;
			mutiltag_61 = 0;

			// Each pass takes the first tag 61 entry and then shifts the rest of the buffer to the
			// front. Because of that, every search starts at offset 0.
			fciLoop:
			while (Len != 0) {
				pucFCIDIFValue = Tlv_Fci.SearchTLV(0, (short) 0x61, pucTag70Value, Len);// application template

				if (pucFCIDIFValue != null) {
					lAppFCICnt++;
					if (Tlv_Fci.CheckTempValid(pucFCIDIFValue, pucFCIDIFValue.length) != 0) {
						return -9;
					}
					pucTag4FValue = Tlv_Fci.SearchTLV(0, (short) 0x4F, pucFCIDIFValue, pucFCIDIFValue.length);// 4F
					pucTag9FValue = Tlv_Fci.SearchTLV(0, (short) 0x9D, pucFCIDIFValue, pucFCIDIFValue.length);// DDF
																												// 的文件名
					if ((pucTag4FValue == null) && (pucTag9FValue == null)) {
						// Tag 4F takes precedence over tag 9D. An entry carrying both is treated
						// as an application, not as a nested DDF.
						selectflag = 0;
					} else {
						if (pucTag4FValue != null) {
							selectflag = 1;
						} else {
							if (pucTag9FValue != null) {
								selectflag = 2;
							}
						}
					}

					switch (selectflag) {
					case 1:
						// An application entry without tag 50 rejects the whole directory.
						pucPSEValue = Tlv_Fci.SearchTLV(0, (short) 0x50, pucFCIDIFValue, pucFCIDIFValue.length);// 50
						if (pucPSEValue == null) {
							return -9;
						}

						// From here on pucTag9FValue holds the card's AID from tag 4F, not a DDF
						// name.
						pucTag9FValue = Tlv_Fci.SearchTLV(0, (short) 0x4F, pucFCIDIFValue, pucFCIDIFValue.length);// 4F
						if (pucTag9FValue == null) {
							break fciLoop;
						}

						SearchFlag = 0;
						m = 0;
						// 查找属于当前卡的终端应用,
						// 如果原来终端中存在且描述相同的应用，将新的参数复制到候选列表
						// (partial matches keep the longest terminal AID, added on the last pass)
						for (j = 0; j < 32; j++) {
							// The best prefix match collected so far is added once, when j reaches
							// 31. It goes through the same duplicate and room checks as exact
							// matches.
							if ((SearchFlag == 1) && ((j + 1) == 32)) {
								if (AppList.emvIsAidInCandList(AppList.k_TermAppList[m].AID,
										AppList.k_TermAppList[m].AidLen) == 0
										&& candListHasRoom(pucTag9FValue.length)) {
									System.arraycopy(AppList.k_TermAppList[m].AppName, 0,
											AppList.k_AppList[AppList.k_AppNum].AppName, 0,
											AppList.k_TermAppList[m].AppName.length);

									AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) pucTag9FValue.length;

									System.arraycopy(pucTag9FValue, 0, AppList.k_AppList[AppList.k_AppNum].AID, 0,
											pucTag9FValue.length);
									AppList.k_AppList[AppList.k_AppNum].SelFlag = AppList.k_TermAppList[m].SelFlag;
									AppList.k_AppList[AppList.k_AppNum].Priority = AppList.k_TermAppList[m].Priority;

									AppList.k_AppList[AppList.k_AppNum].TargetPer = AppList.k_TermAppList[m].TargetPer;
									AppList.k_AppList[AppList.k_AppNum].MaxTargetPer = AppList.k_TermAppList[m].MaxTargetPer;
									AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck = AppList.k_TermAppList[m].FloorLimitCheck;
									AppList.k_AppList[AppList.k_AppNum].RandTransSel = AppList.k_TermAppList[m].RandTransSel;
									AppList.k_AppList[AppList.k_AppNum].VelocityCheck = AppList.k_TermAppList[m].VelocityCheck;

									AppList.k_AppList[AppList.k_AppNum].FloorLimit = AppList.k_TermAppList[m].FloorLimit;

									AppList.k_AppList[AppList.k_AppNum].Threshold = AppList.k_TermAppList[m].Threshold;

									System.arraycopy(AppList.k_TermAppList[m].TACDenial, 0,
											AppList.k_AppList[AppList.k_AppNum].TACDenial, 0,
											AppList.k_TermAppList[m].TACDenial.length);
									System.arraycopy(AppList.k_TermAppList[m].TACOnline, 0,
											AppList.k_AppList[AppList.k_AppNum].TACOnline, 0,
											AppList.k_TermAppList[m].TACOnline.length);
									System.arraycopy(AppList.k_TermAppList[m].TACDefault, 0,
											AppList.k_AppList[AppList.k_AppNum].TACDefault, 0,
											AppList.k_TermAppList[m].TACDefault.length);

									System.arraycopy(AppList.k_TermAppList[m].dDOL, 0,
											AppList.k_AppList[AppList.k_AppNum].dDOL, 0,
											AppList.k_TermAppList[m].dDOL.length);
									System.arraycopy(AppList.k_TermAppList[m].tDOL, 0,
											AppList.k_AppList[AppList.k_AppNum].tDOL, 0,
											AppList.k_TermAppList[m].tDOL.length);

									System.arraycopy(AppList.k_TermAppList[m].Version, 0,
											AppList.k_AppList[AppList.k_AppNum].Version, 0,
											AppList.k_TermAppList[m].Version.length);

									System.arraycopy(AppList.k_TermAppList[m].RiskManData, 0,
											AppList.k_AppList[AppList.k_AppNum].RiskManData, 0,
											AppList.k_TermAppList[m].RiskManData.length);

									AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt = AppList.k_TermAppList[m].OnlinePinSpt;
									AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg = AppList.k_TermAppList[m].ucECTSIFlg;
									AppList.k_AppList[AppList.k_AppNum].ucECTSIVal = AppList.k_TermAppList[m].ucECTSIVal;

									AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg = AppList.k_TermAppList[m].ucECTTLFlg;
									AppList.k_AppList[AppList.k_AppNum].ulECTTLVal = AppList.k_TermAppList[m].ulECTTLVal;
									AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist = AppList.k_TermAppList[m].IfContactlessTransMoneyLimitExist;
									AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit = AppList.k_TermAppList[m].ContactlessTransMoneyLimit;
									AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist = AppList.k_TermAppList[m].IfTermDoCvmMoneyLimitExist;
									AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit = AppList.k_TermAppList[m].TermDoCvmMoneyLimit;
									AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist = AppList.k_TermAppList[m].IfContactlessOfflineTransMoneyLimitExist;
									AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit = AppList.k_TermAppList[m].ContactlessOfflineTransMoneyLimit;
									AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit = AppList.k_TermAppList[m].TermLeastTransLimit;

									String stmp = BCDHelper.bcdToString(pucTag9FValue, 0, pucTag9FValue.length * 2);
									Log.e(null, "add app:" + stmp);
									AppList.AddAppToList(pucFCIDIFValue, pucFCIDIFValue.length);
								}

								// Clearing the flag keeps the pending match from being added a
								// second time.
								SearchFlag = 0;
							}

							if (AppList.k_TermAppList[j].AidLen == 0) {
								continue;
							}

							// A terminal AID longer than the card's AID can never match, whether
							// exactly or as a prefix.
							if (AppList.k_TermAppList[j].AidLen > pucTag9FValue.length) {
								continue;
							}

							// SelFlag 1 requires the terminal AID to equal the card AID in length
							// and bytes. Any other value allows the terminal AID to be a prefix of
							// the card AID.
							if (AppList.k_TermAppList[j].SelFlag == 1) {
								if (AppList.k_TermAppList[j].AidLen != pucTag9FValue.length) {
									continue;
								}

								if (MyHelper.memcmp(AppList.k_TermAppList[j].AID, pucTag9FValue,
										pucTag9FValue.length) != 0) {
									continue;
								}

								// Skipping AIDs already in the candidate list keeps duplicates out
								// when the same AID appears in several records or DDFs.
								if (AppList.emvIsAidInCandList(AppList.k_TermAppList[j].AID,
										AppList.k_TermAppList[j].AidLen) != 0) {
									continue;
								}

								// The entry is dropped silently if the candidate list is full or
								// the card AID does not fit the slot's AID buffer.
								if (!candListHasRoom(pucTag9FValue.length)) {
									continue;
								}

								System.arraycopy(AppList.k_TermAppList[j].AppName, 0,
										AppList.k_AppList[AppList.k_AppNum].AppName, 0,
										AppList.k_TermAppList[j].AppName.length);

								// The candidate stores the card's full AID, while all other
								// parameters come from the matching terminal entry.
								AppList.k_AppList[AppList.k_AppNum].AidLen = (byte) pucTag9FValue.length;
								System.arraycopy(pucTag9FValue, 0, AppList.k_AppList[AppList.k_AppNum].AID, 0,
										pucTag9FValue.length);
								AppList.k_AppList[AppList.k_AppNum].SelFlag = AppList.k_TermAppList[j].SelFlag;
								AppList.k_AppList[AppList.k_AppNum].Priority = AppList.k_TermAppList[j].Priority;

								AppList.k_AppList[AppList.k_AppNum].TargetPer = AppList.k_TermAppList[j].TargetPer;
								AppList.k_AppList[AppList.k_AppNum].MaxTargetPer = AppList.k_TermAppList[j].MaxTargetPer;
								AppList.k_AppList[AppList.k_AppNum].FloorLimitCheck = AppList.k_TermAppList[j].FloorLimitCheck;
								AppList.k_AppList[AppList.k_AppNum].RandTransSel = AppList.k_TermAppList[j].RandTransSel;
								AppList.k_AppList[AppList.k_AppNum].VelocityCheck = AppList.k_TermAppList[j].VelocityCheck;

								AppList.k_AppList[AppList.k_AppNum].FloorLimit = AppList.k_TermAppList[j].FloorLimit;

								AppList.k_AppList[AppList.k_AppNum].Threshold = AppList.k_TermAppList[j].Threshold;

								System.arraycopy(AppList.k_TermAppList[j].TACDenial, 0,
										AppList.k_AppList[AppList.k_AppNum].TACDenial, 0,
										AppList.k_TermAppList[j].TACDenial.length);
								System.arraycopy(AppList.k_TermAppList[j].TACOnline, 0,
										AppList.k_AppList[AppList.k_AppNum].TACOnline, 0,
										AppList.k_TermAppList[j].TACOnline.length);
								System.arraycopy(AppList.k_TermAppList[j].TACDefault, 0,
										AppList.k_AppList[AppList.k_AppNum].TACDefault, 0,
										AppList.k_TermAppList[j].TACDefault.length);

								System.arraycopy(AppList.k_TermAppList[j].dDOL, 0,
										AppList.k_AppList[AppList.k_AppNum].dDOL, 0,
										AppList.k_TermAppList[j].dDOL.length);
								System.arraycopy(AppList.k_TermAppList[j].tDOL, 0,
										AppList.k_AppList[AppList.k_AppNum].tDOL, 0,
										AppList.k_TermAppList[j].tDOL.length);

								System.arraycopy(AppList.k_TermAppList[j].Version, 0,
										AppList.k_AppList[AppList.k_AppNum].Version, 0,
										AppList.k_TermAppList[j].Version.length);

								System.arraycopy(AppList.k_TermAppList[j].RiskManData, 0,
										AppList.k_AppList[AppList.k_AppNum].RiskManData, 0,
										AppList.k_TermAppList[j].RiskManData.length);

								AppList.k_AppList[AppList.k_AppNum].OnlinePinSpt = AppList.k_TermAppList[j].OnlinePinSpt;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIFlg = AppList.k_TermAppList[j].ucECTSIFlg;
								AppList.k_AppList[AppList.k_AppNum].ucECTSIVal = AppList.k_TermAppList[j].ucECTSIVal;

								AppList.k_AppList[AppList.k_AppNum].ucECTTLFlg = AppList.k_TermAppList[j].ucECTTLFlg;
								AppList.k_AppList[AppList.k_AppNum].ulECTTLVal = AppList.k_TermAppList[j].ulECTTLVal;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessTransMoneyLimitExist = AppList.k_TermAppList[j].IfContactlessTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessTransMoneyLimit = AppList.k_TermAppList[j].ContactlessTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfTermDoCvmMoneyLimitExist = AppList.k_TermAppList[j].IfTermDoCvmMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].TermDoCvmMoneyLimit = AppList.k_TermAppList[j].TermDoCvmMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].IfContactlessOfflineTransMoneyLimitExist = AppList.k_TermAppList[j].IfContactlessOfflineTransMoneyLimitExist;
								AppList.k_AppList[AppList.k_AppNum].ContactlessOfflineTransMoneyLimit = AppList.k_TermAppList[j].ContactlessOfflineTransMoneyLimit;
								AppList.k_AppList[AppList.k_AppNum].TermLeastTransLimit = AppList.k_TermAppList[j].TermLeastTransLimit;

								String stmp = BCDHelper.bcdToString(pucTag9FValue, 0, pucTag9FValue.length * 2);
								Log.e(null, "add app:" + stmp);
								AppList.AddAppToList(pucFCIDIFValue, pucFCIDIFValue.length);
							} else {
								if (MyHelper.memcmp(AppList.k_TermAppList[j].AID, pucTag9FValue,
										AppList.k_TermAppList[j].AidLen) == 0) {

									if (SearchFlag == 0) {
										SearchFlag = 1;
										m = j;
									} else {
										// Among several prefix matches, the terminal entry with
										// the longest AID is kept in m. If two have equal length,
										// the first one wins.
										if (AppList.k_TermAppList[m].AidLen < AppList.k_TermAppList[j].AidLen) {
											m = j;
										}
									}
								}
							}
						}

						break;

					case 2:
						pucTag9FValue = Tlv_Fci.SearchTLV(0, (short) 0x9D, pucFCIDIFValue, pucFCIDIFValue.length);// DDF name

						iSubLen = pucTag9FValue.length;
						// A nested DDF is explored with SelPSE 0, so its code table is not
						// searched.
						iRet = AppSelDDF(0, pucTag9FValue, iSubLen, 0);
						// A -3 returned from the nested DDF is reported as -4. The caller can
						// therefore tell it apart from a -3 for this level's own DDF.
						if (iRet == 0xfffffffd) {
							iRet = 0xfffffffc;
						}
						if (iRet != 0) {
							return iRet;
						}
						// Selecting the nested DDF changed the card's current DF. Reselecting this
						// DDF with EmbedFlag 1 restores it before the remaining records are read.
						iRet = AppSelDDF(0, DDF, DDFlen, 1);
						if (iRet != 0) {
							return iRet;
						}
						break;
					// An entry with neither tag 4F nor tag 9D rejects the directory.
					default:
						return -9;
					}
					// Consumed size is the value length plus 2, for a one-byte tag 61 and a
					// one-byte length. For example, a 40-byte tag 70 value whose first entry has
					// an 18-byte value leaves Len = 20, and bytes 20..39 move to offset 0.
					Len -= (pucFCIDIFValue.length + 2);
					if (Len > 0) {
						System.arraycopy(pucTag70Value, pucFCIDIFValue.length + 2, pucTag70Value, 0, Len);
					}
				} else {
					// A record with no tag 61 at all is rejected. Once at least one entry has been
					// handled, a missing tag 61 means the record is finished and the next record
					// is read.
					if (lAppFCICnt == 0) {
						return -9;
					}
					break;
				}
			}
		}
	}

	/**
	 * The room check requires that k_AppNum indexes an existing slot and that the slot's AID array
	 * can hold aidLen bytes.
	 */
	private static boolean candListHasRoom(int aidLen) {
		return AppList.k_AppNum >= 0 && AppList.k_AppNum < AppList.k_AppList.length
				&& aidLen <= AppList.k_AppList[AppList.k_AppNum].AID.length;
	}

}
