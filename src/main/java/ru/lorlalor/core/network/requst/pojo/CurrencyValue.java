package ru.lorlalor.core.network.requst.pojo;

import java.text.DecimalFormat;

/**
 * An amount with its currency, nested in HistoryParam as "currencyValue".
 */
public class CurrencyValue {
    private double value;
    private Currency currency;

    /**
     * The display text HistoryView shows: the amount as "0.##", then a space and the currency
     * name when there is one.
     */
    @Override
    public String toString() {
        String text = new DecimalFormat("0.##").format(value);
        if (currency != null && currency.getCurrencyName() != null) {
            text = text + " " + currency.getCurrencyName();
        }
        return text;
    }

    public double getValue() {
        return value;
    }

    public Currency getCurrency() {
        return currency;
    }
}
