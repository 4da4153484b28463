/*
 * Parses, checks and stores BER-TLV encoded EMV data in the static tables of Elements: known tags
 * go to k_EmvData at the index found by a binary search over ElementAttr, and unknown tags are
 * appended to ExEmvData. InitTLVData clears those tables and fills terminal-side elements from
 * TermPara, QPbocPara, the PED random source and the device clock. AnalyseTLV and EMVSetTLVData
 * then store card or caller values through s_EMVSaveTLVData. EMVGetTLVData, GetLogItem and ProcDOL
 * read values back, ProcDOL building DOL responses. The Check methods validate FCI, AFL, templates
 * and application dates against the stored transaction date. Because all state is static, values
 * persist between calls until InitTLVData or EmptyEleData clears them.
 */
package com.bw.emvcore;

import com.bw.errcode.ErrCode;
import com.bw.spdev.Ped;
import com.bw.spdev.SysCmd;
import com.helper.BCDHelper;
import com.helper.MyHelper;

import java.util.Arrays;

/**
 * Holds only static methods; all data it reads and writes lives in Elements and TermPara.
 */
public class Tlv_Fci {
	/**
	 * Returns a new array with the value of the first iTag found in dat[0..datalen), or null if it
	 * is absent or the lengths run past the end. Bytes 00 and FF are skipped as padding.
	 * Constructed tags are not skipped, so the scan enters their contents. A primitive value is
	 * skipped only when DolList is 0; otherwise only tag and length bytes are consumed, as in a
	 * DOL. Example: searching 0x84 in 6F 05 84 03 A0 00 01 enters 6F, reads 84 with length 3 and
	 * returns A0 00 01.
	 */
	public static byte[] SearchTLV( int DolList, short iTag, byte[] dat, int datalen )
	{
		byte[] data;
		int loop, taglen;
		int Tag = 0;
		int cc;
		int len;
		int tTag;
		loop = 0;
		
		// Widens the short tag to an unsigned 16-bit value: (short)0x9F38 is negative, and adding
		// 65536 gives back 0x9F38.
		if(iTag>=0)
			Tag = iTag;
		else
			Tag = iTag+65536;
		while (loop < datalen)
		{
			//Get the first byte of the Tag
			tTag = dat[loop++];
			if(tTag<0)
			{
				tTag = tTag+256;
			}
			if ((tTag==0xff) || (tTag == 0x00))
				continue;

			// Low five bits all set marks a two-byte tag, so the next byte is appended below the
			// first.
			if ((tTag & 0x1f) == 0x1f)
			{
				tTag <<= 8;
				tTag += dat[loop++];

				// A high bit in the second tag byte means the tag is longer still; its remaining
				// bytes are skipped and tTag is set to 0 so it matches nothing.
				if ((byte) (tTag & 0xffffff80) != 0)
					//Is Extension tag?
				{
					while (loop< datalen && ((dat[loop]) & 0xFF80) != 0)
						loop++;
					if (loop >= datalen)
						return null;
					tTag = 0;
				}
			}

			//Get current tag's L(length)
			if ((byte) (dat[loop] & 0x80) != 0)
				//If B8 is 1, L takes the following bytes.
			{
				// The low seven bits count the length bytes that follow; e.g. 81 C8 gives i=1 and
				// len=200.
				int i = dat[loop] & 0x7f;
				if(i<0)
				{
					i = i+256;
				}
				if ((loop + i) > datalen)
					return null;

				loop++;
				//L=L*256+NextData
				len = 0;
				for (int j = 0; j < i; j++)
				{
					len <<= 8;
					int iTemp = dat[loop++];
					if(iTemp<0)
					{
						iTemp =iTemp+256;
					}
					len += iTemp;
				}
			}
			else
			{
				len = dat[loop++];
				if(len<0)
				{
					len = len+256;
				}
			}

			//Is matching Tags?
			if (tTag == Tag)
			{
				// In TLV mode the value must fit in what is left of dat, or null is returned.
				if (DolList == 0 && len > datalen - loop)
					return null;
				taglen = len;
				data=new byte[taglen];
				System.arraycopy(dat, loop, data, 0, taglen);
				return data;
			}

			// For a two-byte tag the constructed bit is 0x20 of the first byte, which is 0x2000 of
			// the combined value.
			if ((short) (tTag & 0xFF00) != 0)
				//Judge according to Tag's first B
			{
				if ((short) (tTag & 0x2000) != 0)
					//Constructed TLV
					continue;
			}
			else
			{
				cc = (tTag & 0x20);
				if ((byte)cc != 0)
					//Constructed TLV
				{
					continue;
				}
			}

			// Only in TLV mode is the primitive value skipped; in DOL mode the next tag follows
			// the length directly.
			if (DolList == 0)
			{
				loop += len;
			}
		}

		return null;
	}

	//检测TAG是在TERM_TAG_LIST
	private static boolean FindTagIsInTerm( int Tag )
	{
		int i = 0;

		// Compares against the first 17 entries of TermPara.TermTagList, each widened to unsigned
		// 16 bits.
		for (i = 0; i < 17; i++)
		{
			int tmp = TermPara.TermTagList[i];
			tmp = tmp<0? tmp+65536 : tmp;
			if (Tag == tmp )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Binary search over ElementAttr indices 0 to 123 by unsigned tag, so it relies on that table
	 * being sorted ascending. Returns the index or ErrCode.EMV_NOT_FOUND; callers treat a negative
	 * result as absence.
	 */
	static int SearchIndex( int Tag )
	{
		short i, j, k;

		i = 0;
		j = 123;

		for (;;)
		{
			k = (short) ((i + j) / 2);
			int tmp = Elements.ElementAttr[k].Tag;
			tmp = tmp<0? tmp+65536 : tmp;
			if (Tag == tmp)
			{
				return (k);
			}
			else if (Tag > tmp)
			{
				// When i equals k the range is down to i and j=i+1, and the halving never picks j,
				// so j is checked directly; e.g. i=122, j=123 gives k=122, and the tag at 123 is
				// only found here.
				if (i == k)
				{
					tmp = Elements.ElementAttr[j].Tag;	
					tmp = tmp<0? tmp+65536 : tmp;
					if (Tag == tmp)
					{
						return j;
					}

					return ErrCode.EMV_NOT_FOUND;
				}

				i = k;
			}
			else
			{
				// j equals k only once i and j meet, so the tag is not in the table.
				if (j == k)
				{
					return ErrCode.EMV_NOT_FOUND;
				}

				j = k;
			}
		}
	}

	//检测返回TLV 是否合乎规范
	public static int CheckTLV(byte[] dat, int len)
	{
		short i, n, m;
		short j;
		int structlen1, structlen2;
		byte flag;
		
		i = 0;
		structlen1 = 0;
		structlen2 = 0;
		//检测FCI中所有TAG
		while (i < len)
		{
			if (dat[i] == (byte) 0xFF || dat[i] == 0x00)
			{
				i++;
				continue;
			}

			// Bit 0x20 of the first tag byte marks a constructed object, which starts a fresh
			// count.
			if ((dat[i]&0x20) > 0)
			{
				structlen1 = 0;
				structlen2 = 0;			//计数值清零
				flag = 1;
			}
			else
			{
				flag = 0;
			}
			if (structlen1 != 0)
				structlen2++;

			//Tag长度为2
			if ((dat[i] & 0x1f) == (byte) 0x1f)
			{
				if (structlen1 != 0)
					structlen2++;
				i++;
				while (true)
				{
					// Consumes further tag bytes while their high bit is set, counting each inside
					// an open template.
					if ((dat[i] & 0x80) == 0)
						break;
					if (structlen1 != 0)
						structlen2++;
					i++;
					if (i >= len)
						return ErrCode.EMV_DATA_ERR;
				}
			}

			if (structlen1 != 0)
				structlen2++;
			i++;
			if (i >= len)
				return ErrCode.EMV_DATA_ERR;

			n = dat[i];
			n = (short) (n<0? n+256 : n);
			if ((dat[i] & 0x80) != 0)
			{
				j = (short) (dat[i] & 0x7f);
				n = 0;
				for (m = 0; m < j; m++)
				{
					if (structlen1 != 0)
						structlen2++;
					i++;
					if (i >= len)
						return ErrCode.EMV_DATA_ERR;
					n <<= 8;
					short iTmp2 = dat[i];
					iTmp2 = (short) (iTmp2<0? iTmp2+256 : iTmp2);
					n += iTmp2;
				}
			}

			// Adds the inner object's value length; exceeding the parent's length is an error, and
			// an exact match closes the template.
			if (structlen1 != 0)				 //结构未构成DO
			{
				structlen2 += n;
				if (structlen2 > structlen1) //长度错误
					return ErrCode.EMV_DATA_ERR;
				else if (structlen2 == structlen1)//构成DO
				{
					structlen2 = 0;
					structlen1 = 0;
				}
			}

			//构造型DO
			if (flag == 1&&structlen1 == 0)
			{
				// The constructed object's length becomes the target that the nested objects must
				// add up to.
				structlen1 = n;
			}

			// The value must end inside the buffer: i points at the last length byte, so the value
			// spans i+1 to i+n.
			if ((i + n + 1) > len)
				return ErrCode.EMV_DATA_ERR;

			// Only primitive values are skipped; the contents of a constructed object are walked
			// as further objects.
			if (flag == 0)
			{
				i += n;
			}
			i++;
		}
		if (i == len)
			return 0;
		else
			return ErrCode.EMV_DATA_ERR;
	}

	/**
	 * Finds where iTag's value sits in a log record by walking the LOG_FMT element as a list of
	 * tag and length pairs and summing the lengths of the entries before it. Copies that many
	 * bytes from LogData into TagData and returns the length. Returns LOGITEM_NOTEXIST if the tag
	 * is not listed, and EMV_DATA_ERR if the format is malformed or the record is too short.
	 * Example: format 9A 03 9F 02 06 with tag 9F02 gives offset 3 and copies 6 bytes.
	 */
	public static int GetLogItem( short iTag, byte[] LogData, int LogDatalen, byte[] TagData )
	{
		byte[] dat;
		int datlen = 0;
		int idx = 0, TLogId = 0;
		int Tag, tTag;
		int len = 0;
		int j;

		Tag=iTag;
		Tag=Tag>=0?Tag:(Tag+0x10000);

		dat = Elements.k_EmvData[Elements.LOG_FMT].Data;	
		datlen = Elements.k_EmvData[Elements.LOG_FMT].DataLen;	

		while (idx <datlen)
		{
			tTag = dat[idx++];
			tTag=tTag>=0?tTag:(tTag+0x100);
			if ((tTag == 0xFF) || (tTag == 0x00))
				continue;

			if ((tTag & 0x1F) == 0x1F)
			{
				tTag = tTag << 8;
				tTag = tTag & 0xFFFF;
				int itmp2 = dat[idx++];
				itmp2=itmp2>=0?itmp2:(itmp2+0x100);
				tTag += itmp2;
				if ((tTag & 0x0080) != 0)
				{
					while ((idx < datlen) && ((dat[idx] & 0xFF80) != 0)) idx++;
					if (idx >= datlen)
						return ErrCode.EMV_DATA_ERR;
					tTag = 0x0;
				}
			}

			// A high bit in the length byte means the low seven bits count the length bytes that
			// follow.
			if ((dat[idx] & 0x80) != 0)
			{
				int i = dat[idx];
				i=i>=0?i:(i+0x100);
				i=i&0x007F;

				if ((idx + i) > datlen)
					return ErrCode.EMV_DATA_ERR;

				idx++;
				len = 0;
				for (j = 0; j < i; j++)
				{
					len =len<<8;
					int itmp2 = dat[idx++];
					itmp2=itmp2>=0?itmp2:(itmp2+0x100);
					itmp2&=0xffff;
					len += itmp2;
				}
			}
			else
			{
				len = dat[idx++];
				len=len>=0?len:(len+0x100);
				len &= 0xffff;
			}

			if (tTag == Tag)
			{
				if ((TLogId + len) >LogDatalen)
					return ErrCode.EMV_DATA_ERR;
				System.arraycopy(LogData, TLogId, TagData, 0, len);
				return len;
			}
			else if ((tTag & 0xFF00) == 0)
			{
				if ((tTag & 0x20) != 0)
				{
					continue;
				}
			}
			else {
				if ((tTag & 0x2000) != 0)
				{
					continue;
				}
			}
			// Only primitive entries move the offset; constructed entries continue above without
			// adding their length.
			TLogId += len;
		}

		return ErrCode.LOGITEM_NOTEXIST;	//数据不是格式化进去
	}

	/**
	 * Requires tags 6F, 84 and A5 to occur somewhere in the FCI. Each is searched from the start
	 * of the buffer, so their nesting is not checked. Returns 0 or EMV_DATA_ERR.
	 */
	public static int CheckFCIValid( byte[] FCI, int FCIlen )
	{
		byte[] tPtr;

		tPtr = SearchTLV( 0, (short) 0x6f, FCI, FCIlen );
		if ( tPtr == null )
		{
			return ErrCode.EMV_DATA_ERR;
		}

		tPtr = SearchTLV( 0, (short) 0x84, FCI, FCIlen );
		if ( tPtr == null )
		{
			return ErrCode.EMV_DATA_ERR;
		}

		tPtr = SearchTLV( 0, (short) 0xA5, FCI, FCIlen );
		if ( tPtr == null )
		{
			return ErrCode.EMV_DATA_ERR;
		}
		
		return 0;
	}

	/**
	 * Checks each 4-byte AFL entry: byte 1 must be nonzero, byte 2 must not be below byte 1, and
	 * byte 3 must not exceed the number of records from byte 1 to byte 2. Example: 08 01 03 02
	 * passes (3 records, 2 counted); 08 02 01 00 fails.
	 */
	public static int CheckAflValid( )
	{
		byte pData[] = new byte[4];
		int idx = 0;

		for ( idx=0; idx<Elements.k_EmvData[ Elements.AFL ].DataLen; idx+=4 )
		{

			Arrays.fill(pData, (byte) 0);
			System.arraycopy(Elements.k_EmvData[ Elements.AFL ].Data, idx, pData, 0, 4);

			if ( pData[1] == 0 )
				return ErrCode.EMV_DATA_ERR;

			if ( pData[2] < pData[1] )
				return ErrCode.EMV_DATA_ERR;

			if ( pData[3] > pData[2]-pData[1]+1 )
				return ErrCode.EMV_DATA_ERR;

		}

		return 0;
	}

	/**
	 * Validates a 3-byte BCD date YYMMDD and returns 1 for a bad year, 2 for a bad month, 3 for a
	 * bad day, or 0. Years below 50 are taken as 20YY and the rest as 19YY; any year divisible by
	 * 4 is treated as leap. Example: 24 02 29 gives year 2024, so day 29 of month 2 passes.
	 */
	static int CheckDateValid( byte[] date )
	{
		int year;
		int i, j;

		String sBuf = "1f1c1f1e1f1e1f1f1e1f1e1f";
		byte[] ucBuf = new byte[12];
		
		int tmp = date[0];
		tmp = tmp>=0?tmp:(tmp+256);
		// Both nibbles of the year byte must be decimal digits.
		if ( tmp >= 0xA0 || (tmp & 0x0F) >= 0x0A )
		{
			return 1;		//!< Invalid year
		}

		tmp = date[1];
		tmp = tmp>=0?tmp:(tmp+256);
		// The month must be 01 to 12 in BCD; a value such as 0x0A fails the low-nibble test.
		if ( tmp == 0 || tmp > 0x12 || ( tmp & 0x0F) >= 0x0A )
		{
			return 2;		  //!< Invalid month
		}

		tmp = date[0];
		tmp = tmp>=0?tmp:(tmp+256);
		year = (tmp >> 4) * 10 + (tmp & 0x0F);
		if ( year < 50 )
		{
			year += 2000;
		}
		else
		{
			year += 1900;
		}
		
		// Builds a 12-byte table indexed by month minus one whose entry caps the day; entry 1 is
		// raised to 29 in a leap year.
		byte[] tmpBuf = BCDHelper.StrToBCD(sBuf);
		MyHelper.memcpy(ucBuf, tmpBuf, 12);

		if ( year%4 == 0 )
		{
			ucBuf[1] = 29;
		}

		tmp = date[1];
		tmp = tmp>=0?tmp:(tmp+256);
		i = (tmp >> 4) * 10 + (tmp & 0x0F) - 1;
		tmp = date[2];
		tmp = tmp>=0?tmp:(tmp+256);
		j = (tmp >> 4) * 10 + (tmp & 0x0F);
		tmp = ucBuf[i];
		tmp = tmp>=0?tmp:(tmp+256);
		tmp = tmp&0xff;
		int tmp1 = date[2];
		tmp1 = tmp1>=0?tmp1:(tmp1+256);
		tmp1 = tmp1&0xFF;
		// The day must be nonzero, have a decimal low nibble, and have a decimal value no larger
		// than the table entry for its month.
		if ( j > tmp || tmp1 == 0x00 || (tmp1 & 0x0f) >=0x0A )
		{
			return 3; //!< Invalid day
		}

		return 0;
	}

	//应用过期日期检查
	public static int CheckAppExpDataValid( )
	{
		// An absent expiry date passes.
		if ( Elements.k_EmvData[ Elements.EXP_DATE ].DataLen == 0 ) 
		{
			return 0;
		}
		if ( CheckDateValid(Elements.k_EmvData[ Elements.EXP_DATE ].Data) != 0 ) 
		{
			return ErrCode.EMV_DATA_ERR;
		}
		
		int iTemp = Elements.k_EmvData[ Elements.EXP_DATE ].Data[0];
		iTemp  = iTemp>=0?iTemp:(iTemp+256);
		// A year byte of 0x50 or more is in the 1900s. If the transaction date is in the 2000s it
		// is later, so the application is overdue; otherwise the 3 BCD bytes are compared, which
		// orders dates within one century.
		if ( iTemp >= 0x50 )
		{
			iTemp = Elements.k_EmvData[ Elements.TRANS_DATE ].Data[0];
			iTemp = iTemp>=0?iTemp:(iTemp+256);
			if ( iTemp < 0x50 )
			{
				return ErrCode.ERR_APP_OVERDUE;
			}
			// A positive memcmp result is taken as a transaction date after the expiry date.
			if(MyHelper.memcmp(Elements.k_EmvData[ Elements.TRANS_DATE ].Data, Elements.k_EmvData[ Elements.EXP_DATE ].Data, 3)>0)
			{
				return ErrCode.ERR_APP_OVERDUE;
			}
		}
		else
		{
			// The expiry is in the 2000s; a transaction year byte of 0x50 or more counts as
			// earlier, so only a transaction in the 2000s is compared. Example: expiry 25 12 31
			// and transaction 26 01 15 give ERR_APP_OVERDUE.
			iTemp = Elements.k_EmvData[ Elements.TRANS_DATE ].Data[0];
			iTemp = iTemp>=0?iTemp:(iTemp+256);
			if ( iTemp < 0x50 )
			{
				if(MyHelper.memcmp(Elements.k_EmvData[ Elements.TRANS_DATE ].Data, Elements.k_EmvData[ Elements.EXP_DATE ].Data, 3)>0)
				{
					return ErrCode.ERR_APP_OVERDUE;
				}
			}
		}

		return 0;
	}

	//应用生效日期检查
	public static int CheckAppEFDataValid( )
	{
		// The effective date is validated only when present.
		if ( Elements.k_EmvData[ Elements.EF_DATE ].DataLen != 0 )
		{
			if ( CheckDateValid(Elements.k_EmvData[ Elements.EF_DATE ].Data) != 0 ) 
			{
				return ErrCode.EMV_DATA_ERR;
			}
		}
		
		int iTemp = Elements.k_EmvData[ Elements.EF_DATE ].Data[0];
		iTemp = iTemp>=0?iTemp:(iTemp+256);
		// Effective date in the 1900s: a transaction in the 2000s is already later, and a
		// transaction in the 1900s is compared bytewise, failing if it comes first.
		if ( iTemp >= 0x50 )
		{
			iTemp = Elements.k_EmvData[ Elements.TRANS_DATE ].Data[0];
			iTemp = iTemp>=0?iTemp:(iTemp+256);
			if ( iTemp >= 0x50 )
			{
				if(MyHelper.memcmp(Elements.k_EmvData[ Elements.TRANS_DATE ].Data, Elements.k_EmvData[ Elements.EF_DATE ].Data, 3)<0)
				{
					return ErrCode.ERR_APP_NOTEFFECT;
				}
			}
		}
		else
		{
			// Effective date in the 2000s: a transaction in the 1900s is earlier and fails at
			// once; otherwise the bytes are compared.
			iTemp = Elements.k_EmvData[ Elements.TRANS_DATE ].Data[0];
			iTemp = iTemp>=0?iTemp:(iTemp+256);
			if ( iTemp >= 0x50 )
			{
				return ErrCode.ERR_APP_NOTEFFECT;
			}
			if(MyHelper.memcmp(Elements.k_EmvData[ Elements.TRANS_DATE ].Data, Elements.k_EmvData[ Elements.EF_DATE ].Data, 3)<0)
			{
				return ErrCode.ERR_APP_NOTEFFECT;
			}
		}

		return 0;
	}

	/**
	 * Returns 0 if the TLV objects exactly fill dat[0..datalen), else -1. Unlike CheckTLV, every
	 * value, constructed or not, is skipped whole, so the contents of templates are not checked.
	 * Bytes 00 and FF are skipped as padding.
	 */
	public static int CheckTempValid( byte[] dat, int datalen )
	{
		int idx = 0;
		int len = 0;	//length of one Tag
		int i, ch, j;

		while ( idx < datalen )
		{
			ch = dat[idx++];
			ch=ch>=0?ch:(ch+0x100);
			if ( ( ch == 0xFF) || ( ch == 0x00) )
			{
				continue;
			}
			if ( (ch & 0x1F) == 0x1F  )	//TAG=2 byte
			{
				ch = dat[idx++];
				ch = ch>=0?ch:(ch+0x100);
				if((ch & 0x80) != 0)
				{
					while (true)
					{
						if ((idx < datalen)&&((dat[idx] & 0x80) != 0))
						{
							idx++;
							continue;
						}
						break;							
					}
	
					if ( idx > datalen )
					{
						return -1;
					}
				}
			}

			// A tag that ends at the end of the buffer, with no length byte, fails.
			if ( idx >= datalen )
			{
				return -1;
			}
			if ( (dat[idx] & 0x80) != 0 )	//添加L
			{
				i = dat[idx] & 0x7F;
				if ( (idx + i) > datalen )
				{
					return -1;
				}
				idx++;
				for ( j=0, len=0; j<i; j++ )
				{
					len <<= 8;
					ch = dat[idx++];
					ch = ch>=0?ch:(ch+0x100);
					len += ch;
				}
			}
			else
			{
				len = dat[idx++];
				len = len>=0?len:(len+0x100);
			}

			// Skipping may overshoot datalen; the loop then ends and the equality test below
			// rejects it.
			idx += len;
		}
		if ( idx == datalen )		//success
		{
			return 0;
		}
		return -1;

	}

	//Reset Global Variables
	public static void InitTLVData(  )
	{
		// Device handles for the clock and for random bytes used below.
		SysCmd sys=new SysCmd();
		Ped ped =new Ped();
		int i;
		byte[] tmp = new byte[10];
		byte[] buff= new byte[8];	

		// Rebuilds both tables. Setting ExEmvId to 0 drops all extension tags, and the loop clears
		// each length and unique flag, so lookups return null and any save is accepted until the
		// elements below are refilled.
		Elements.eleAttrIni();
		Elements.eleDataIni();
		Elements.ExEmvId = 0;
		//Clear length and flag of all data elements
		for ( i=0; i<Elements.ELEMENTS_NUM; i++ )
		{
			Elements.k_EmvData[ i ].DataLen = 0;
			Elements.k_EmvData[ i ].UniqueFlag = 0;
		}

		//Terminal Transaction Property
		Elements.k_EmvData[Elements.TERMTRA_QUA].DataLen = 4;
		MyHelper.memcpy( Elements.k_EmvData[ Elements.TERMTRA_QUA ].Data, QPbocPara.TerminalTransAttr, 4 );

		Elements.k_EmvData[Elements.TSI].DataLen = 2;
		// TSI and TVR start as all-zero bytes.
		Arrays.fill(Elements.k_EmvData[Elements.TSI].Data, (byte) 0x00);

		Elements.k_EmvData[Elements.TVR].DataLen = 5;
		Arrays.fill(Elements.k_EmvData[Elements.TVR].Data, (byte) 0x00);
			
		//Transaction Random Number
		Elements.k_EmvData[Elements.UNPRE_NUM].DataLen = 4;
		// Four random bytes from the PED become the unpredictable number.
		ped.GetRandom(4,tmp);
		System.arraycopy(tmp,0, Elements.k_EmvData[ Elements.UNPRE_NUM ].Data,0, 4);

		// init Transaction Date and Transaction Time
		Arrays.fill(buff, (byte)0x00);
		// If reading the device clock returns -1, a fixed time is written and read back. The first
		// 3 bytes of pSpTime then become the transaction date and the next 3 the transaction time.
		if(sys.SysGetSpTime(TermPara.pSpTime)==-1)
		{
			buff[0] = 0x16;
			buff[1] = 0x01;
			buff[2] = 0x22;
			buff[3] = 0x18;
			buff[4] = 0x15;
			buff[5] = 0x17;
			sys.SysSetSpTime(buff);
			sys.SysGetSpTime( TermPara.pSpTime );
		}
		MyHelper.memcpy(buff,  TermPara.pSpTime, 6);
		Elements.k_EmvData[Elements.TRANS_DATE].DataLen = 3;
		System.arraycopy(buff, 0,Elements.k_EmvData[ Elements.TRANS_DATE ].Data, 0, 3);

		Elements.k_EmvData[Elements.TRANS_TIME].DataLen = 3;
		System.arraycopy(buff, 3,Elements.k_EmvData[ Elements.TRANS_TIME ].Data, 0, 3);

		//Merchant Category Code
		Elements.k_EmvData[Elements.MCATE_CODE].DataLen = 2;
		System.arraycopy(TermPara.k_TermParam.MerchCateCode, 0,Elements.k_EmvData[ Elements.MCATE_CODE ].Data, 0, 2);

		//Merchant ID
		Elements.k_EmvData[Elements.MERCH_ID].DataLen = 15;		
		System.arraycopy(TermPara.k_TermParam.MerchId, 0,Elements.k_EmvData[ Elements.MERCH_ID ].Data, 0, 15);

		//Country ID (9F1A)
		Elements.k_EmvData[Elements.TCON_CODE].DataLen = 2;	
		System.arraycopy(TermPara.k_TermParam.CountryCode, 0,Elements.k_EmvData[ Elements.TCON_CODE ].Data, 0, 2);

		//Terminal ID
		Elements.k_EmvData[Elements.TERM_ID].DataLen = 8;		
		System.arraycopy(TermPara.k_TermParam.TermId, 0,Elements.k_EmvData[ Elements.TERM_ID ].Data, 0, 8);

		//Card Reader's Serial number (IFD's Serial Number)
		Elements.k_EmvData[Elements.IFD].DataLen = 8;
		// The reader serial keeps its current value unless its first byte is 0, in which case a
		// new 8-byte ASCII default array replaces it.
		if ((Elements.k_EmvData[Elements.IFD].Data[0]) == 0)
		{
			Elements.k_EmvData[Elements.IFD].Data = "00000123".getBytes();
		}

		//Terminal Capability (9F33)
		Elements.k_EmvData[Elements.TERM_CAP].DataLen = 3;
		MyHelper.memcpy(Elements.k_EmvData[ Elements.TERM_CAP ].Data, TermPara.k_TermParam.Capability, 3);

		//Terminal Type (9F35)
		Elements.k_EmvData[Elements.TERM_TYPE].DataLen = 1;
		Elements.k_EmvData[ Elements.TERM_TYPE ].Data[0] = TermPara.k_TermParam.TerminalType;

		//Transaction Currency Code
		Elements.k_EmvData[Elements.TCURR_CODE].DataLen = 2;
		MyHelper.memcpy(Elements.k_EmvData[ Elements.TCURR_CODE ].Data, TermPara.k_TermParam.TransCurrCode, 2);

		//Transaction Currency Exponent
		Elements.k_EmvData[Elements.TCURR_EXP].DataLen = 1;
		Elements.k_EmvData[ Elements.TCURR_EXP ].Data[0] = TermPara.k_TermParam.TransCurrExp;

		//Reference Currency Code
		Elements.k_EmvData[Elements.TRCURR_CODE].DataLen = 2;
		MyHelper.memcpy(Elements.k_EmvData[ Elements.TRCURR_CODE ].Data, TermPara.k_TermParam.ReferCurrCode, 2);

		//Reference Currency Exponent
		Elements.k_EmvData[Elements.TRCURR_EXP].DataLen = 1;
		Elements.k_EmvData[ Elements.TRCURR_EXP ].Data[0] = TermPara.k_TermParam.ReferCurrExp;
			
		//Extended Capability
		Elements.k_EmvData[Elements.ADD_CAP].DataLen = 5;
		MyHelper.memcpy(Elements.k_EmvData[ Elements.ADD_CAP ].Data, TermPara.k_TermParam.ExCapability,5);

		i = 0;
		// The merchant name length is the number of bytes before the first zero, or the whole
		// array if it has no zero.
		while ((i < TermPara.k_TermParam.MerchName.length) && (TermPara.k_TermParam.MerchName[i] !=0 ))
		{
			i++;
		}
		Elements.k_EmvData[ Elements.MERCH_NAME ].DataLen = i;
		MyHelper.memcpy(Elements.k_EmvData[ Elements.MERCH_NAME ].Data, TermPara.k_TermParam.MerchName, i);

		//Set Transaction type
		Elements.k_EmvData[Elements.TRANS_TYPE].DataLen = 1;
		// Maps bTransType to the one-byte transaction type. Tests run in order, so the 0x08 bit
		// test comes before the later exact matches; e.g. 0x18 gives 0x09. Any unmatched code
		// gives 0x70.
		if(TermPara.TermInfo.bTransType == 0x01)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x01;
		}
		else if((TermPara.TermInfo.bTransType & 0x08) == 0x08)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x09;
		}
		else if(TermPara.TermInfo.bTransType == 0x02 || TermPara.TermInfo.bTransType == 0x04)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x00;
		}
		else if (TermPara.TermInfo.bTransType == 0x10)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x31;
		}
		else if (TermPara.TermInfo.bTransType == 0x20)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x40;
		}
		else if (TermPara.TermInfo.bTransType == 0x40)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x50;
		}
		else if(TermPara.TermInfo.bTransType == (byte) 0x80 || TermPara.TermInfo.bTransType == (byte) 0x93)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x60;
		}
		else if(TermPara.TermInfo.bTransType == (byte) 0x94)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x62;
		}
		else if (TermPara.TermInfo.bTransType == (byte) 0x91)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x63;
		}
		else if (TermPara.TermInfo.bTransType == (byte) 0x92)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x03;
		}
		else if (TermPara.TermInfo.bTransType == (byte) 0x95)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x20;
		}
		else if(TermPara.TermInfo.bTransType == (byte) 0x96)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x20;
		}
		else if (TermPara.TermInfo.bTransType == (byte) 0x97)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x00;
		}
		else if (TermPara.TermInfo.bTransType == (byte) 0xA0)
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x20;
		}
		else
		{
			Elements.k_EmvData[ Elements.TRANS_TYPE ].Data[0] = 0x70;
		}
			
		// EC_TSI is set to 01 only when Ec reports the EC transaction flag as 1. EC_TTL is filled
		// with 6 bytes from the Ec limit value only when its flag is also 1.
		if(Ec.emvGetTmECTransFlg() == 1)
		{
			Elements.k_EmvData[ Elements.EC_TSI ].DataLen =1;
			Elements.k_EmvData[ Elements.EC_TSI ].Data[0] = 0x01;
			if( Ec.emvGetTmECTTLFlg() == 1)
			{
				Elements.k_EmvData[ Elements.EC_TTL ].DataLen =6;
				MyHelper.LongToStrByLen(Ec.emvGetTmECTTLVal(),Elements.k_EmvData[ Elements.EC_TTL ].Data,6);	
			}

		}

	}

	//EMV标签分析
	public static int AnalyseTLV( byte[] dat, int ilen, int UniqueFlag )
	{
		// Walks dat and stores each primitive object through s_EMVSaveTLVData with the given
		// UniqueFlag. Returns 0, or EMV_DATA_ERR on a truncated length or a failed save. Bytes 00
		// and FF are skipped as padding.
		short i, j;
		int len, Tag;
		int idx = 0;
		int ret;

		while ( idx < ilen )
		{
			if ( (dat[idx] == -1) || (dat[idx] == 0) )
			{
				idx++;
				continue;
			}

			if ( (dat[idx] & 0x1F) == 0x1F )
			{
				int itmp = dat[idx++];
				itmp=itmp>=0?itmp:(itmp+0x100);
				Tag = (itmp & 0xFF);
				// A high bit in the second tag byte means a longer tag; its bytes are skipped and
				// Tag becomes 0. Running off the end here ends the walk with 0.
				if ( (dat[idx] & 0x80) != 0 )
				{
					while ( (idx < ilen) && ((dat[idx] & 0x80) != 0) ) 
						idx++;

					if ( idx >= ilen )
						return (0);

					Tag =0;
				}
				else
				{
					Tag <<= 8;
					itmp = dat[idx++];
					itmp=itmp>=0?itmp:(itmp+0x100);
					Tag += (itmp & 0xFF);
				}
			}
			else
			{
				j=dat[idx++];
				j=(j<0)? (short) (j+0x100):j;
				Tag=j;
			}

			if ( idx >= ilen )
				return ErrCode.EMV_DATA_ERR;
			// A byte is sign-extended to int, so masking with 0xFF80 is nonzero exactly when the
			// byte's high bit is set.
			if ( (dat[idx] & 0xFF80) != 0 )
			{
				i = (byte)(dat[idx] & 0x7F);
				idx++;
				if ( idx + i > ilen )
					return ErrCode.EMV_DATA_ERR;
				len = 0;
				for ( j=0; j<i; j++ )
				{
					len =len<<8;

					int itmp = dat[idx++];
					itmp=itmp<0?(itmp+0x100):itmp;
					len += (itmp & 0xFF);
				}
			}
			else
			{
				int itmp = dat[idx++];
				itmp=itmp<0?(itmp+0x100):itmp;
				len = (itmp & 0xFF);
			}

			// Only primitive objects are stored and skipped; for a constructed one idx stays at
			// its value, so the next pass parses the nested objects. Example: 70 03 5A 01 11
			// stores tag 5A with value 11.
			if 
			(
				((Tag & 0xFF00) != 0 && (Tag & 0x2000) == 0) ||
				((Tag & 0xFF00) == 0 && (Tag & 0x20) == 0)
			)
			{
				if ( len > ilen - idx )
					return ErrCode.EMV_DATA_ERR;
				// Any nonzero save result, including EMV_DATA_EXIST and EMV_OVERFLOW, is reported
				// as EMV_DATA_ERR.
				ret = s_EMVSaveTLVData( Tag, dat, idx, len, UniqueFlag );
				if ( ret != 0 )
					return ErrCode.EMV_DATA_ERR;
				idx += len;
			}
		}

		return 0;
	}

	//存放接口相关的数据，以及支持多应用需要相关数据
	//0,成功
	//-18，exemvid超过规定，数据存储空间不足
	static int s_EMVSaveTLVData( int Tag, byte[] Data, int oft, int len, int UniqueFlag )
	{
		int TagID;

		// While g_IsReadAppData is nonzero, values for tags on the terminal tag list are dropped
		// and success is returned, leaving the terminal's values in place.
		if ( TermPara.g_IsReadAppData != 0 && FindTagIsInTerm( Tag ) )
		{
			return 0;
		}

		if ( len < 0 || oft < 0 || len > Data.length - oft )
		{
			return ErrCode.EMV_DATA_ERR;
		}

		TagID = SearchIndex(Tag);
		// Tags missing from the element table are appended to ExEmvData as fresh copies, up to
		// EXTAGNUM entries. Saving the same tag again appends another entry, and EMVGetTLVData
		// returns the first one.
		if ( TagID < 0 )	 //数据在TagID未定义	在扩展数据空间
		{
			if ( Elements.ExEmvId >= Elements.EXTAGNUM )
			{
				return ErrCode.EMV_OVERFLOW;
			}
			Elements.ExEmvData[ Elements.ExEmvId ] = new Elements.EXELEMENT_DATA( );
			Elements.ExEmvData[ Elements.ExEmvId ].Tag = (short) Tag;

			Elements.ExEmvData[ Elements.ExEmvId ].Data = new byte[len];
			System.arraycopy(Data, oft, Elements.ExEmvData[ Elements.ExEmvId ].Data, 0, len);
			Elements.ExEmvData[ Elements.ExEmvId ].DataLen = len;
			Elements.ExEmvId++;

			return 0;
		}
		// A value saved with a nonzero flag cannot be replaced by another nonzero-flag save,
		// except for PAN_SEQ; saves with flag 0 always replace it.
		if ( (Elements.k_EmvData[ TagID ].UniqueFlag != 0) && (UniqueFlag != 0) )	 //数据已存在
		{
			if ( TagID != Elements.PAN_SEQ ) //允许PAN_SEQ重复设定
				return ErrCode.EMV_DATA_EXIST;
		}
		// For FIX_LEN elements the length may not exceed MaxLen; shorter values are accepted.
		if ( (Elements.ElementAttr[ TagID ].Attr & Elements.FIX_LEN) != 0 )
		{
			if ( Elements.ElementAttr[ TagID ].MaxLen < len )
			{
				return ErrCode.EMV_DATA_ERR;
			}
		}
		if ( len > Elements.k_EmvData[ TagID ].Data.length )
		{
			return ErrCode.EMV_DATA_ERR;
		}

		// The value is copied into the existing buffer. Bytes past len keep old contents, but
		// DataLen limits every read.
		System.arraycopy(Data, oft, Elements.k_EmvData[ TagID ].Data, 0, len);
		Elements.k_EmvData[ TagID ].UniqueFlag = UniqueFlag;
		Elements.k_EmvData[ TagID ].DataLen = len;

		return 0;
	}
	
	private static int cEMVUnknownTLVData(short Tag, byte[] dat, int len)
	{
		// Supplies values for the two handled tags that are not in the element table; any other
		// tag returns -1, and ProcDOL then zero-fills that entry. The DF69 case also records the
		// choice in TermPara.g_bDABySM.
		int iTag=Tag;
		iTag=iTag>0?iTag:iTag+0x10000;
		//处理需要返回到卡片端的字段
		if ( iTag == 0x9F39 )	  // POS Entry Mode
		{
			dat[0] = TermPara.TermInfo.POSEntryMode;
			len=1;
		}
		else if ( iTag == 0xDF69 )	// SM support flag
		{
			if (UtilFunc.bSupportSM)
			{
				dat[0] = 0x01;
				TermPara.g_bDABySM = 1;
			}
			else
			{
				dat[0] = 0x00;
				TermPara.g_bDABySM = 0;
			}
			len=1;
		}
		else  //没找到返回错误
		{
			return (-1);
		}

		return 0;

	}
	
	//Read data for each entry of a DOL
	public static int ProcDOL( int isPdol, int mode, byte[] DOL, int DolLen, byte[] pOutDat )
	{
		// Builds a DOL response: for each tag and length in DOL, exactly that many bytes are
		// placed in OutDat and appended to pOutDat. Returns the total length, or a negative error
		// code. A tag byte of 0 ends parsing early.
		int i, j;
		int len, Tag;
		int idx=0;
		int AllLen;
		byte[] OutDat=new byte[1024];
		Arrays.fill(OutDat, (byte) 0x00);
		int exist_9F66 = 0;
		int tmp=0;

		AllLen = 0;

		//Process each DOL entry
		while ( idx <DolLen )
		{
			Tag = DOL[idx++];
			Tag=(Tag<0)?(Tag+256):Tag;
			if ( Tag == 0 )
			{
				break;
			}
			if ( (Tag & 0x1F) == 0x1F )		// Tag length is 2byte
			{
				Tag <<= 8;
				Tag = (Tag & 0xFFFF);

				tmp=DOL[idx++];
				tmp=(tmp<0)?(tmp+256):tmp;
				Tag += tmp;

				// A high bit in the second tag byte means a longer tag; its bytes are skipped and
				// Tag becomes 0, which is then filled as unknown.
				if ( (Tag & 0x0080) != 0 )
				{
					while ( ( idx  < DolLen ) && ( (DOL[idx]& 0x80) != 0 ) ) {   idx++;    }

					if ( idx >= DolLen )
						return ErrCode.EMV_DATA_ERR;

					Tag = 0x0;
				}
			}

			if ( (DOL[idx] & 0x80) != 0 ) //Long form length
			{
				i = DOL[idx];
				i=(i<0)?(i+256):i;
				i=(i & 0x07f);
				
				if ( (idx + i) > DolLen )
					return ErrCode.EMV_DATA_ERR;
				else
					idx++;

				len = 0;
				for ( j=0; j<i; j++ )
				{
					len =len<<8;
					len &= 0xffff;
					tmp=DOL[idx++];
					tmp=(tmp<0)?(tmp+256):tmp;
					tmp&=0xffff;
					len += tmp;
				}
			}
			else							// L=1B
			{
				len = DOL[idx++];
				len=(len<0)?(len+256):len;
				len &= 0xffff;
			}

			// The requested length must fit both the 1024-byte staging buffer and the space left
			// in pOutDat.
			if ( len > OutDat.length || len > pOutDat.length - AllLen )
				return ErrCode.EMV_DATA_ERR;

			if(Tag == 0x9F66)
			{
				exist_9F66 = 1;
			}
			i = SearchIndex( Tag );

			//Process tags not in the element table
			if ( i < 0 )
			{
				if ( cEMVUnknownTLVData((short) Tag, OutDat, len) != 0 )
				{
					MyHelper.memset(OutDat, (byte) 0, len);
				}
			}
			else
			{
				// Constructed tags get zeros of the requested length.
				if	//Do not unload for tags of structured data elements
				(
					( (Tag & 0xFF00) == 0 && (Tag & 0x20) != 0 ) ||
					( (Tag & 0xFF00) != 0 && (Tag & 0x2000) != 0 )
				)
				{
					MyHelper.memset(OutDat, (byte) 0, len);						   
				}
				else	
				{
					// An element that is not set gets zeros.
					if ( Elements.k_EmvData[i].DataLen == 0 )
					{
						MyHelper.memset(OutDat, (byte) 0, len);
					}
					else if ( len <= Elements.k_EmvData[i].DataLen ) //如果长度一样 cut
					{
						// The stored value is at least as long as requested: ATTR_N values keep
						// their rightmost bytes (stored 6, requested 4 copies bytes 2 to 5),
						// others their leftmost bytes.
						if ((Elements.ElementAttr[i].Attr & Elements.ATTR_N) != 0)
						{
							System.arraycopy(Elements.k_EmvData[i].Data, Elements.k_EmvData[i].DataLen - len, OutDat, 0, len);
						}
						else
						{
							MyHelper.memcpy(OutDat, Elements.k_EmvData[i].Data, len);
						}
					}
					else					//len > k_EmvData[i].DataLen
					{
						// The stored value is shorter: ATTR_N is padded with zeros on the left (00
						// 12 requested as 4 gives 00 00 00 12), ATTR_CN with FF on the right, and
						// others with 00 on the right.
						if ((Elements.ElementAttr[i].Attr & Elements.ATTR_N) != 0)	// data is right adjust, 0 padding on the left
						{
							MyHelper.memset(OutDat, (byte) 0,len - Elements.k_EmvData[i].DataLen);
							System.arraycopy(Elements.k_EmvData[i].Data,0, OutDat,len - Elements.k_EmvData[i].DataLen,Elements.k_EmvData[i].DataLen);
						}
						else if ((Elements.ElementAttr[i].Attr & Elements.ATTR_CN) != 0)	// data is left adjust, F padding on the right
						{
							MyHelper.memcpy(OutDat, Elements.k_EmvData[i].Data, Elements.k_EmvData[i].DataLen);
							MyHelper.memset(OutDat,  Elements.k_EmvData[i].DataLen,(byte) 0xFF, len - Elements.k_EmvData[i].DataLen);
						}
						else																	// data is left adjust, 0 padding on the right
						{
							MyHelper.memcpy(OutDat, Elements.k_EmvData[i].Data, Elements.k_EmvData[i].DataLen);
							MyHelper.memset(OutDat,  Elements.k_EmvData[i].DataLen,(byte) 0, len - Elements.k_EmvData[i].DataLen);
						}
					}
				}
			}

			System.arraycopy(OutDat,0, pOutDat,AllLen, len);
			// Clears the staging buffer so the next entry starts from zeros.
			Arrays.fill(OutDat, (byte) 0x00);
			AllLen += len;
		}

		// For a PDOL in mode 4 that lacks 9F66, ERR_NEED_OTHERCHANL is returned instead of the
		// length.
		if (mode == 4 && exist_9F66 != 1 && isPdol == 1)
		{
			return ErrCode.ERR_NEED_OTHERCHANL;
		}

		return AllLen;
	}

	
	//Return a copy of the data element's value, or null if it is not set
	public static byte[] EMVGetTLVData( short Tag )
  	{
		int tTag; 
		int TagID;
		int i;
		byte[] pTagData;

  		tTag = Tag;
  		tTag=(tTag<0)?(tTag+0x10000):Tag;
  		TagID = SearchIndex( tTag );

  		// Tags missing from the element table are looked up linearly among the first ExEmvId
  		// extension entries; the first match wins.
  		if ( TagID < 0 )		//Whether the data is in the scope of external data?
  		{
  			for ( i=0; i<Elements.ExEmvId; i++ )
  			{
  				int tmp=Elements.ExEmvData[i].Tag;
  				tmp=(tmp<0)?(tmp+0x10000):tmp;
  				if ( tmp == tTag )
  				{
  					pTagData= new byte[Elements.ExEmvData[i].DataLen];
  					Arrays.fill(pTagData, (byte) 0x00) ;
  					MyHelper.memcpy(pTagData, Elements.ExEmvData[i].Data, Elements.ExEmvData[i].DataLen);
  					return pTagData;
  				}
  			}
  			return null;
  		}
  		// A length of 0 means not set, so an empty value cannot be told apart from an absent one.
  		if ( Elements.k_EmvData[TagID].DataLen == 0 )
  		{
  			return null;
  		}
  		pTagData= new byte[Elements.k_EmvData[TagID].DataLen];
  		Arrays.fill(pTagData, (byte) 0x00) ;
  		MyHelper.memcpy(pTagData, Elements.k_EmvData[TagID].Data, Elements.k_EmvData[TagID].DataLen);

  		return pTagData;
  	}

	public static void EmptyEleData( )
	{
		// Clears only lengths and unique flags; unlike InitTLVData it keeps extension entries and
		// does not reload terminal values.
		int i;
		for ( i=0; i<Elements.ELEMENTS_NUM; i++ )
		{
			Elements.k_EmvData[ i ].DataLen = 0;
			Elements.k_EmvData[ i ].UniqueFlag = 0;
		}
	}

	//Obtain attribute of a tag
	public static short EmvGetTagFmt( short sTag )
	{
		// Uses the same binary search over indices 0 to 123 as SearchIndex, but returns the
		// element's Attr, or EMV_NOT_FOUND.
		int i, j, k;
		int Tag, tmp;

		Tag=sTag;
		Tag=(Tag<0)?(Tag+0x10000):Tag;
		i = 0;
		j = 123;

		for (;;)
		{
			k = (i + j) / 2;
			tmp = Elements.ElementAttr[k].Tag;
			tmp=(tmp<0)?(tmp+0x10000):tmp;
			if (Tag == tmp)
			{
				return (Elements.ElementAttr[k].Attr);
			}
			else if (Tag > tmp)
			{
				if (i == k)
				{
					if (Tag == (Elements.ElementAttr[j].Tag & 0xFFFF))
					{
						return (Elements.ElementAttr[j].Attr);
					}
					return ErrCode.EMV_NOT_FOUND;
				}
				i = k;
			}
			else
			{
				if (j == k)
				{
					return ErrCode.EMV_NOT_FOUND;
				}
				j = k;
			}
		}
	}

	public static int EMVSetTLVData( short Tag, byte[] Data, int len )
	{
		// Stores a caller's value from offset 0 with UniqueFlag 0. A known element's value is
		// therefore replaced whatever flag it had, and its flag is reset, though the terminal tag
		// filter and length checks still apply.
		return s_EMVSaveTLVData( Tag & 0xFFFF, Data, 0, len, 0 );
	}

}
