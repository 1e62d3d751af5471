/*
 * One tip option, holding a percentage of the order sum and a tip sum; each is boxed and may be
 * null.
 */
package ru.lorlalor.core.network.requst.pojo;

public class TipsVariant {
	private Double percentageOfOrderSum;
	private Double tipsSum;
	public Double getPercentageOfOrderSum() {
		return percentageOfOrderSum;
	}
	public void setPercentageOfOrderSum(Double percentageOfOrderSum) {
		this.percentageOfOrderSum = percentageOfOrderSum;
	}
	public Double getTipsSum() {
		return tipsSum;
	}
	public void setTipsSum(Double tipsSum) {
		this.tipsSum = tipsSum;
	}
	
	
}
