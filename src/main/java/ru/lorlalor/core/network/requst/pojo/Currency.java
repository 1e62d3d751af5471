package ru.lorlalor.core.network.requst.pojo;

/**
 * Currency of an organisation, payment limit or history value. currencyName is the text
 * shown after amounts; null until Gson fills it.
 */
public class Currency {
    private String currencyName;

    public String getCurrencyName() {
        return currencyName;
    }
}
