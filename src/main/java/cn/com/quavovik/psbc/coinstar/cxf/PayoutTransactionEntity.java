/*
 * Holds one payout transaction as plain fields, each with a getter and a setter. No setter checks
 * or converts its argument, so a null or a BigDecimal of any scale is stored as given and read
 * back unchanged.
 */
package cn.com.quavovik.psbc.coinstar.cxf;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 银星结算文件中的一笔兑付交易
 */
public class PayoutTransactionEntity {

	/**
	 * This is a primitive long, so an entity whose setter was never called reads 0 here, while
	 * every other field reads null.
	 */
	private long tmtNumber;

	/**
	 * XMLGregorianCalendar keeps the date in its XML Schema form, including any time zone offset
	 * it was built with.
	 */
	private XMLGregorianCalendar transactionDate;

	private String originatingCountry;

	private String destinationCountry;

	private BigDecimal payoutAmount;

	private BigDecimal agentCommision;

	private BigDecimal payableToAgent;

	public long getTmtNumber() {
		return tmtNumber;
	}

	public void setTmtNumber(long tmtNumber) {
		this.tmtNumber = tmtNumber;
	}

	public XMLGregorianCalendar getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(XMLGregorianCalendar transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getOriginatingCountry() {
		return originatingCountry;
	}

	public void setOriginatingCountry(String originatingCountry) {
		this.originatingCountry = originatingCountry;
	}

	public String getDestinationCountry() {
		return destinationCountry;
	}

	public void setDestinationCountry(String destinationCountry) {
		this.destinationCountry = destinationCountry;
	}

	public BigDecimal getPayoutAmount() {
		return payoutAmount;
	}

	public void setPayoutAmount(BigDecimal payoutAmount) {
		this.payoutAmount = payoutAmount;
	}

	public BigDecimal getAgentCommision() {
		return agentCommision;
	}

	public void setAgentCommision(BigDecimal agentCommision) {
		this.agentCommision = agentCommision;
	}

	public BigDecimal getPayableToAgent() {
		return payableToAgent;
	}

	public void setPayableToAgent(BigDecimal payableToAgent) {
		this.payableToAgent = payableToAgent;
	}
}
