/*
 * Reads one XML file from a fixed directory through XmlReadAndWrite, prints how many body rows
 * getBodyDataByAgrument returned, then prints each row's fields separated by spaces, one row per
 * line.
 */
package cn.com.quavovik.psbc.service.branch.test;

import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.DocumentException;

public class XMLTest {
	public static int i =10;

	public static void main(String[] args) throws DocumentException, IOException {
		XmlReadAndWrite xr = new XmlReadAndWrite(new File("D:/","99700060000_99306000000_611120_1100_20130129_I_0001_0001.xml"));
		List<String[]> list =xr.getBodyDataByAgrument();
		System.out.println(list.size());
		for (String[] strings : list) {
			for (int i = 0; i< strings.length;i++){
				System.out.print(strings[i] + "    ");
			}
			System.out.println();
		}
	}
}
