/*
 * Converts an integer object to a BigDecimal through its double value, writes it padded, and adds
 * it to a running total.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.math.BigDecimal;

public class Accounttest {


	public static void main(String[] args) throws Exception {

		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw); 
		BigDecimal dtotamt = new BigDecimal("0");
		

			Object obj = 12;
			BigDecimal intger =  new BigDecimal(((Number)obj).doubleValue());				
			// %017.2f pads with zeros to 17 characters, so 12 becomes 00000000000012.00.
			bw.write(String.format("%017.2f", intger));
			dtotamt = dtotamt.add(intger);
	}
}
