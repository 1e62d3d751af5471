/*
 * Lists tip variants together with the index of the default one.
 */
package ru.lorlalor.core.network.requst.pojo;

import java.util.ArrayList;

public class TipsInfo {
	private ArrayList<TipsVariant> variants;
	/**
	 * Stored as a Double and possibly null, so using it as a list index needs a null check and an
	 * int conversion.
	 */
	private Double defaultVariantIndex;
	public ArrayList<TipsVariant> getVariants() {
		return variants;
	}
	public void setVariants(ArrayList<TipsVariant> variants) {
		this.variants = variants;
	}
	public Double getDefaultVariantIndex() {
		return defaultVariantIndex;
	}
	public void setDefaultVariantIndex(Double defaultVariantIndex) {
		this.defaultVariantIndex = defaultVariantIndex;
	}
	
	
}
