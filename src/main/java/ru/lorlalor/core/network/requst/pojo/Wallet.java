/*
 * Holds a balance, a bonus percentage and the name of the current rank.
 */
package ru.lorlalor.core.network.requst.pojo;

public class Wallet {
    /**
     * The fields are package-private. The numeric amounts default to 0, while the rank name
     * defaults to null.
     */
    double balance;
    double bonusPercentage;
    String  currentRankName;
 	
	public String getCurrentRankName() {
		return currentRankName;
	}

	public void setCurrentRankName(String currentRankName) {
		this.currentRankName = currentRankName;
	}

	public double getBonusPercentage() {
        return bonusPercentage;
    }

    public void setBonusPercentage(double bonusPercentage) {
        this.bonusPercentage = bonusPercentage;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
