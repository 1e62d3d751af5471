/*
 * Links a network, a nearby organization and a wallet into one list entry.
 */
package ru.lorlalor.core.network.requst.pojo;

public class WalletListItem {
	/**
	 * The fields are package-private, so package classes may bypass the accessors. Each stays null
	 * until it is set.
	 */
	Network			network;
	OrganizationInfo	nearbyOrganization; // сеть или ресторан, в котором находится
											// гость
	Wallet			wallet;

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public OrganizationInfo getNearbyOrganization() {
		return nearbyOrganization;
	}

	public void setNearbyOrganization(OrganizationInfo nearbyOrganization) {
		this.nearbyOrganization = nearbyOrganization;
	}

	public Wallet getWallet() {
		return wallet;
	}

	public void setWallet(Wallet wallet) {
		this.wallet = wallet;
	}
}
