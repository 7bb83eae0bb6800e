// Stand-in for the Samsung Apps in-app purchase SDK (a billing service, not rebuilt): a bought
// item.
package com.samsungapps.plasma;

public class PurchasedItemInformation extends ItemInformation {
	private final String paymentId;
	private final String purchaseDate;

	public PurchasedItemInformation(String itemId, String itemName, double itemPrice, String currencyUnit, boolean currencyUnitHasPenny, boolean currencyUnitPrecedes, String paymentId, String purchaseDate) {
		super(itemId, itemName, itemPrice, currencyUnit, currencyUnitHasPenny, currencyUnitPrecedes);
		this.paymentId = paymentId;
		this.purchaseDate = purchaseDate;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}
}
