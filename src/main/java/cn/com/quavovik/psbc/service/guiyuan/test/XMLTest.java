/*
 * Parses one fixed local XML file with XmlReadAndWrite, prints the head value found for FIELDS/ID
 * "1", and then reads the body rows.
 */
package cn.com.quavovik.psbc.service.guiyuan.test;

import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;

import java.io.File;
import java.io.IOException;

import org.dom4j.DocumentException;

public class XMLTest {

	public static int i = 10;
	public static void main(String[] args) throws DocumentException, IOException {
		XmlReadAndWrite xr = new XmlReadAndWrite(new File("E:/workspace/tomcat/99700060000_99700100000_611120_1100_20130408_I_0001_0001.xml"));
		System.out.println(xr.getHeadDataByAgrument("FIELDS", "ID", "1"));
		// The row list is read but not used here; the call only checks that the body parses.
		xr.getBodyDataByAgrument();

	}

}
