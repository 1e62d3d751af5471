/*
 * Pairs a code with a boxed sum, laid out the same way as CampaignPaymentItem.
 */
package ru.lorlalor.core.network.requst.pojo;

public class PaymentItems {
	private String code;
	private Double sum;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Double getSum() {
		return sum;
	}

	public void setSum(Double sum) {
		this.sum = sum;
	}
}
