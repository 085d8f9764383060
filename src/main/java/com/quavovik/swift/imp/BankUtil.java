/*
 * Turns one row, given as a map keyed by column title, into the fields used by the import: the
 * modification flag, the institution name, a BIC made by appending the branch code, a three-line
 * address block, and an optional country name.
 */
package com.quavovik.swift.imp;

import java.util.HashMap;

public class BankUtil {

	public boolean isDbExists = false;
	public String state = "";
	public String inr = "";
	public String bankName = "";
	public String bic = "";
	public String branchCode = "";
	public String adrBlock = "";
	public String countryCode = "";
	public String countryName = "";

	public BankUtil() {

	}

	public BankUtil(HashMap contentMap) throws Exception {
		try {

			// A missing title makes toString throw a NullPointerException, which the catch
			// rethrows to the importer.
			this.state = contentMap.get("MODIFICATION FLAG").toString().trim(); // 修改标记
			this.bankName = contentMap.get("INSTITUTION NAME").toString()
					.trim(); // 机构名称
			this.bic = contentMap.get("BIC CODE").toString().trim(); // BIC代码
			this.branchCode = contentMap.get("BRANCH CODE").toString().trim(); // 分支行代码
			this.bic += this.branchCode;

			// The fallback only applies when BIC CODE plus BRANCH CODE is empty; then the UNIQUE
			// pair is tried, and after that the IBAN pair.
			if ("".equals(this.bic)) {
				this.bic = contentMap.get("UNIQUE BIC CODE").toString().trim();
				this.branchCode = contentMap.get("UNIQUE BRANCH CODE").toString().trim();
				this.bic += this.branchCode;
			}

			if ("".equals(this.bic)) {
				this.bic = contentMap.get("IBAN BIC CODE").toString().trim();
				this.branchCode = contentMap.get("IBAN BRANCH CODE").toString().trim();
				this.bic += this.branchCode;
			}
			String nam1 = "";
			String nam2 = "";
			// Splits the name into 35-character parts. For an 80-character name, nam1 gets
			// characters 0–34, nam2 gets 35–69, and the last 10 are dropped.
			if (this.bankName.length() <= 35) {
				nam1 = this.bankName;
			} else {
				nam1 = this.bankName.substring(0, 35);
				if (this.bankName.length() <= 70) {
					nam2 = this.bankName.substring(35);
				} else {
					nam2 = this.bankName.substring(35, 70);
				}
			}
			String adr1 = contentMap.get("PHYSICAL ADDRESS 1").toString()
					.trim(); // 地址
			// The block always has three newline-terminated lines; for names of 35 characters or
			// fewer, the second line is empty.
			this.adrBlock = nam1 + "\n";
			this.adrBlock += nam2 + "\n";
			this.adrBlock += adr1 + "\n";
			 
			// COUNTRY NAME is optional and, unlike the other fields, is not trimmed. It is cut to
			// 20 characters.
			Object objName = contentMap.get("COUNTRY NAME");
			if (objName != null) {
				this.countryName = objName.toString();
				if (this.countryName.length() > 20) {
					this.countryName = this.countryName.substring(0, 20);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

}
