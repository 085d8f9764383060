/*
 * Asks psbc_csp_api to generate a MAC for a fixed string under the own system code with algorithm
 * type 2. It prints the MAC or a failure message, then disconnects.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import cn.com.quavovik.psbc.util.ConstUtil;

import datech.com.cn.psbc_csp_api;
import datech.com.cn.psbc_csp_handle;

public class Test202{
	public static void main(String[] args) {

		String encdata2 ="32139 001199 295 2315645 2133454 56454 34141 5421";
		
		byte[] encData = encdata2.getBytes();
		
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		// The raw bytes go in directly, as in the byte[] overload of genMac, with no Mac.GenMacStr
		// step.
		byte[] userData = encData;

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		int algoType = 2; // MAC生成时使用的算法类型

		byte[] encMacData = psbcCspApi.PSBC_GenMac(cspHandle, algoType,
				subjectID, userData );

		// A null result from PSBC_GenMac is treated as failure.
		if (encMacData == null) {
			System.out.println("密管平台生成MAC失败");
		} else {
			System.out.println("MAC 生成成功");
			System.out.println(new String(encMacData));
		}
		psbcCspApi.PSBC_Disconnect(null);
	}
}
