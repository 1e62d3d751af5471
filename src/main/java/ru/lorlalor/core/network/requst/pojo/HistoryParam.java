package ru.lorlalor.core.network.requst.pojo;

/**
 * A value for one placeholder of HistoryItem.descriptionFormat. decimalValue is -9999 when
 * the JSON has none, which HistoryView reads as "no decimal value".
 */
public class HistoryParam {
    private String key;
    private String stringValue;
    private double decimalValue = -9999;
    private CurrencyValue currencyValue;

    public String getKey() {
        return key;
    }

    public String getStringValue() {
        return stringValue;
    }

    public double getDecimalValue() {
        return decimalValue;
    }

    public CurrencyValue getCurrencyValue() {
        return currencyValue;
    }
}
