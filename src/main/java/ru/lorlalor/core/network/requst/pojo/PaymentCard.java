/*
 * Holds a card type and a fragment of the card number.
 */
package ru.lorlalor.core.network.requst.pojo;

public class PaymentCard {
    private String cardType;
    private String panFragment;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getPanFragment() {
        return panFragment;
    }

    /**
     * Returns an empty string for null and returns a fragment shorter than four characters
     * unchanged. Otherwise it returns a star and the last four characters: "123456" gives "*3456",
     * and "12" gives "12".
     */
    public  String getPanFragmentTruncated(){
        if(panFragment==null)
            return "";
        int lenght = panFragment.length();
        if(lenght <4)
            return panFragment;
        return "*"+panFragment.substring(lenght-4,lenght);
    }

    public void setPanFragment(String panFragment) {
        this.panFragment = panFragment;
    }
}
