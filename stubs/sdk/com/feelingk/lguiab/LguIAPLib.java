// Stand-in for the LG U+ in-app purchase SDK (a billing service, not rebuilt). Its purchase dialog
// answers at once through the listener given in the setting: cancelled, unless a test's own call
// set sPaid.
package com.feelingk.lguiab;

import android.app.Activity;
import android.content.Context;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LguIAPLib extends Activity {
	public static boolean sPaid = false;
	/** Error code given for an item that was not bought */
	public static final int NOT_PURCHASED = 1;

	private IAPLibSetting mSetting = null;

	public interface OnClientListener {
		boolean lguIABonItemQueryComplete();
		void lguIABonItemPurchaseComplete();
		void lguIABonError(int resultCode, int status);
		void lguIABonWholeQuery(List<ProductItemInfo> productList);
		void lguIABonItemUseQuery(UseItemInfo useItem);
		void lguIABonItemAuthInfo(ProductItemInfo productItem);
		void lguIABonDlgPurchaseCancel();
		void lguIABonDlgClick();
	}

	public void LguIAPLibInit(IAPLibSetting setting) {
		mSetting = setting;
	}

	public void lguIABpopPurchaseDlg(Context context, String appId, String paycode, String bpUri, String bpData, IAPLibSetting setting) {
		OnClientListener l = setting.getListener();
		l.lguIABonDlgClick();
		if (sPaid)
			l.lguIABonItemPurchaseComplete();
		else
			l.lguIABonDlgPurchaseCancel();
	}

	public void lguIABsendItemAuth(String paycode) {
		if (sPaid)
			mSetting.getListener().lguIABonItemAuthInfo(new ProductItemInfo(paycode, paycode, new SimpleDateFormat("yyyyMMdd").format(new Date())));
		else
			mSetting.getListener().lguIABonError(NOT_PURCHASED, 0);
	}

	public void lguIABsendItemUse(String paycode, String appId) {
		if (sPaid)
			mSetting.getListener().lguIABonItemUseQuery(new UseItemInfo(paycode, paycode, 1));
		else
			mSetting.getListener().lguIABonError(NOT_PURCHASED, 0);
	}
}
