/*
 * Checks a ten-character identity number and signals any failure by throwing. Masked numbers that
 * start with an asterisk pass without further checks. Any other number must match the format, and
 * a weighted checksum over its characters must be a multiple of ten. The constructor fills the
 * code table that the checksum reads.
 */
package com.calvazo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class IdNumberValidator
{

	/**
	 * Ten characters: a letter or digit, then 1 or 2, then eight digits.
	 */
	private final Pattern idPattern = Pattern.compile("^[A-Z0-9][12][0-9]{8}$");
	private final Pattern starPattern = Pattern.compile("^\\*[12][A-Z0-9]{8}$");

	/**
	 * The digit 0 has no entry, so a number starting with 0 passes the pattern but is still
	 * rejected.
	 */
	private Map<String, Integer> letterCodes = new HashMap<String, Integer>();

	public IdNumberValidator()
	{
		// numeric value of the first character used in the checksum
		letterCodes.clear();
		letterCodes.put("A", 10);
		letterCodes.put("B", 11);
		letterCodes.put("C", 12);
		letterCodes.put("D", 13);
		letterCodes.put("E", 14);
		letterCodes.put("F", 15);
		letterCodes.put("G", 16);
		letterCodes.put("H", 17);
		letterCodes.put("I", 34);
		letterCodes.put("J", 18);
		letterCodes.put("K", 19);
		letterCodes.put("L", 20);
		letterCodes.put("M", 21);
		letterCodes.put("N", 22);
		letterCodes.put("O", 35);
		letterCodes.put("P", 23);
		letterCodes.put("Q", 24);
		letterCodes.put("R", 25);
		letterCodes.put("S", 26);
		letterCodes.put("T", 27);
		letterCodes.put("U", 28);
		letterCodes.put("V", 29);
		letterCodes.put("W", 32);
		letterCodes.put("X", 30);
		letterCodes.put("Y", 31);
		letterCodes.put("Z", 33);
		letterCodes.put("9", 36);
		letterCodes.put("8", 37);
		letterCodes.put("7", 38);
		letterCodes.put("6", 39);
		letterCodes.put("5", 40);
		letterCodes.put("4", 41);
		letterCodes.put("3", 42);
		letterCodes.put("2", 43);
		letterCodes.put("1", 44);
	}

	public void validate(String idNumber) throws Exception
	{
		// Both patterns are anchored at start and end, so find() behaves as a whole-string match.
		if(starPattern.matcher(idNumber).find())
		{
			// 以*開頭的遮罩號碼直接視為通過
			return;
		}
		if(idPattern.matcher(idNumber).find())
		{
			int[] int_id = new int[10];
			idNumber = idNumber.toUpperCase();

			Integer letterCode = letterCodes.get(idNumber.substring(0, 1));

			if(letterCode == null)
			{
				throw new Exception("身分證號格式有誤:" + idNumber);
			}

			// 取得由英文字母轉換而來的數字
			int_id[0] = letterCode.intValue();
			// 因為英文字母會占兩個位數，所以當作兩碼
			int checkSum = int_id[0] / 10 + (int_id[0] % 10 * 9);

			// 從第2碼到第9碼
			for(int i = 1; i <= 8; i++)
			{
				int_id[i] = idNumber.charAt(i) - '0';
				checkSum += int_id[i] * (9 - i); // 分別乘上8,7,6,5,4,3,2,1
			}

			// 取得第10碼
			int_id[9] = idNumber.charAt(9) - '0';
			// Example A123456789: the code 10 contributes 1, digits 1 to 8 weighted 8 down to 1
			// add 120, and the last digit 9 brings the total to 130, which passes.
			checkSum += int_id[9];

			// 10碼可以被10整除，表示身份證編號正確
			if(checkSum % 10 == 0)
			{
				return;
			}
		}
		throw new Exception("身分證號格式有誤:" + idNumber);
	}
}
