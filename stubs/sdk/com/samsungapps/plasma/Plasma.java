// Stand-in for the Samsung Apps in-app purchase SDK (a billing service, not rebuilt). A purchase
// answers at once through the listener: cancelled (100), unless a test's own call set sPaid.
package com.samsungapps.plasma;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Plasma {
	public static boolean sPaid = false;
	/** The last purchase asked for, as "group/item" */
	public static String sLastRequest = null;
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCELED = 100;

	private final String itemGroupId;
	private PlasmaListener listener = null;

	public Plasma(String itemGroupId, Activity activity) {
		this.itemGroupId = itemGroupId;
	}

	public void setPlasmaListener(PlasmaListener listener) {
		this.listener = listener;
	}

	public void setDeveloperFlag(int flag) {
	}

	public boolean requestPurchaseItem(int transactionId, String itemId) {
		if (listener == null)
			return false;
		sLastRequest = itemGroupId + "/" + itemId;
		if (sPaid)
			listener.onPurchaseItemFinished(transactionId, RESULT_OK, new PurchasedItemInformation(itemId, itemId, 0.0, "", false, false, UUID.randomUUID().toString(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		else
			listener.onPurchaseItemFinished(transactionId, RESULT_CANCELED, null);
		return true;
	}
}
