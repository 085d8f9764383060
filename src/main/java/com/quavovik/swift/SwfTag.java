/*
 * Plain holder for one mfd row, filled column by column in ParseMsg.getTagsInfo. mapAdd2Msg uses
 * tag and cyc to order and repeat tags, and getMsgDetailFile prints fldnam before matching lines.
 */
package com.quavovik.swift;

public class SwfTag {
	

		private int inr;//int 主键id
		private String tag;//char 	标签
		private String sta;//char	状态
		/**
		 * A value containing "R" makes mapAdd2Msg also write the "tag,Rn" repeat entries.
		 */
		private String cyc;//		char(2) 循环
		private String mty;//		char(6) 电文种类
		/**
		 * The mfd query sorts on this column, which fixes the order of tags in written messages.
		 */
		private int tno;//		short 标签顺序号
		private String midnam;//		char(30) 电文简称
		private String fldnam;//		char(60) 标签解释
		
		public int getInr() {
			return inr;
		}
		public void setInr(int inr) {
			this.inr = inr;
		}
		public String getTag() {
			return tag;
		}
		public void setTag(String tag) {
			this.tag = tag;
		}
		public String getSta() {
			return sta;
		}
		public void setSta(String sta) {
			this.sta = sta;
		}
		public String getCyc() {
			return cyc;
		}
		public void setCyc(String cyc) {
			this.cyc = cyc;
		}
		public String getMty() {
			return mty;
		}
		public void setMty(String mty) {
			this.mty = mty;
		}
		public int getTno() {
			return tno;
		}
		public void setTno(int tno) {
			this.tno = tno;
		}
		public String getMidnam() {
			return midnam;
		}
		public void setMidnam(String midnam) {
			this.midnam = midnam;
		}
		public String getFldnam() {
			return fldnam;
		}
		public void setFldnam(String fldnam) {
			this.fldnam = fldnam;
		}

	
}
