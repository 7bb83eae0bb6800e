// Stand-in for the Samsung Apps in-app purchase SDK (a billing service, not rebuilt): an item.
package com.samsungapps.plasma;

public class ItemInformation {
	private final String itemId;
	private final String itemName;
	private final double itemPrice;
	private final String currencyUnit;
	private final boolean currencyUnitHasPenny;
	private final boolean currencyUnitPrecedes;

	public ItemInformation(String itemId, String itemName, double itemPrice, String currencyUnit, boolean currencyUnitHasPenny, boolean currencyUnitPrecedes) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemPrice = itemPrice;
		this.currencyUnit = currencyUnit;
		this.currencyUnitHasPenny = currencyUnitHasPenny;
		this.currencyUnitPrecedes = currencyUnitPrecedes;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public double getItemPrice() {
		return itemPrice;
	}

	public String getCurrencyUnit() {
		return currencyUnit;
	}

	public boolean getCurrencyUnitHasPenny() {
		return currencyUnitHasPenny;
	}

	public boolean getCurrencyUnitPrecedes() {
		return currencyUnitPrecedes;
	}
}
