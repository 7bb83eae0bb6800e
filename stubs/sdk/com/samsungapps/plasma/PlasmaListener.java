// Stand-in for the Samsung Apps in-app purchase SDK (a billing service, not rebuilt).
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
	void onItemInformationListReceived(int transactionId, int errCode, ArrayList<ItemInformation> itemInformationList);
	void onPurchasedItemInformationListReceived(int transactionId, int errCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList);
	void onPurchaseItemFinished(int transactionId, int errCode, PurchasedItemInformation purchasedItemInformation);
}
