// Stand-in for the Boku payment SDK's payment screen (a billing service, not rebuilt): it ends at
// once, unpaid ("result-code" other than "0") unless a test's own call set sPaid.
package com.boku.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class PaymentPanelActivity extends Activity {
	public static boolean sPaid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("com.boku.mobile.android.result-code", sPaid ? "0" : "1");
		data.putExtra("com.boku.mobile.android.result-message", sPaid ? "paid" : "not paid");
		data.putExtra("com.boku.mobile.android.transaction-id", UUID.randomUUID().toString());
		setResult(sPaid ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
