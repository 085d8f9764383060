/*
 * Connects through psbc_csp_api and asks it to verify a fixed MAC against fixed user data under
 * the own system code, then prints the boolean result.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import cn.com.quavovik.psbc.util.ConstUtil;

import datech.com.cn.psbc_csp_api;
import datech.com.cn.psbc_csp_handle;

public class MacTest {

	public static void main(String[] args) throws Exception {


		String[] encdata = new String[6];
		encdata[0] ="020780";
		encdata[1] = "0";
		encdata[2] = "00000000000000000010";
		encdata[4] = "99306000000";
		encdata[5] = "156";
 
		boolean verify = false;

		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		byte[] userData = "32139 001199 295 2315645 2133454 56454 34141 5421".getBytes();
		byte[] macData = "553AC04765C519DD".getBytes();

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		int algoType = 2; // MAC生成时使用的算法类型

		// The call has the same shape as the handler's verifyMac, but it passes literal bytes
		// instead of the output of Mac.GenMacStr.
		verify = psbcCspApi.PSBC_VerifyMac(cspHandle, algoType, subjectID,
				userData, macData);

		System.out.println(verify);
	}
}
