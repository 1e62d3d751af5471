/*
 * Pairs an organization with a wallet. Both fields are package-private and null until set.
 */
package ru.lorlalor.core.network.requst.pojo;

public class OrganizationWithWallet {
    OrganizationInfo organization;
    Wallet  wallet;

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }
}
