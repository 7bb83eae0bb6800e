/*
 * Holds the static listeners through which the engine library reaches Java, and declares the
 * native methods Java calls into it. The game's setup code sets each listener once, and the static
 * helpers here read those fields, so a helper works only after its setter has run. The engine asks
 * for device services through SystemEventListener. Java hands lifecycle, input and payment results
 * back through the native methods.
 */
package com.cyvilor;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * The boundary to the engine library: the listeners it calls back through, and the native
 * methods the Java side calls into it.
 */
public class NativeFuntion {

	/**
	 * Device services the engine asks for; CyvilorSystem implements it.
	 */
	public interface SystemEventListener {
		void CallVibration(int miliseconds);
		boolean GetAirplaneModeState();
		String getLocalIpAddress();
		boolean GetCheckLooting();
		String GetCountryCode();
		String GetDeviceID();
		String GetLanguageCode();
		String GetModelType();
		String GetPhoneNumber();
		boolean IsEnableDataConnect();
		boolean IsEnableWifi();
		void OnExitApplication();
		void OnMessage(String msg);
		void OnURLOpen(String url);
		void TaskClearAll(String exceptPackage);
		String GetRunApplicationPkgNameList(String seperator);
		/**
		 * The choice persists: after SetUseHardwareAccelerate(false), a later activity start still
		 * reads false, even when the static flag was set back to true in between.
		 */
		boolean GetUseHardwareAccelrate();
		void SetUseHardwareAccelerate(boolean bUse);
		int GetBatteryLevel();
		void SetStoreInfo(String sndStoreName, String sndStoreNameEng, String sndStoreDomain);
		/**
		 * AuthOnly, KSPayWithAuth and KSPay each start KSPayWeb with their fields as intent
		 * extras; the outcome comes back later through nativeKSPayResult.
		 */
		void AuthOnly(String UserIDX, String DeviceID, String platformCode);
		void KSPayWithAuth(String UserIDX, String DeviceID, String platform, String GameID, String appType, String itemID, int payType, String payCode, String itemFlag, String storeID);
		void KSPay(String StoreId, String GoodName, String Amount, String OrderName, String OrderNumber, String ResultPage, int PayType);
		/**
		 * Starts the payment screen for a result; an empty REFId leaves the row-ref extra off the
		 * started intent.
		 */
		boolean BokuPay(String MerchantID, String ApiKey, String ServiceID, String MechantName, String ProductDesc, String REFId, String Currency, String Price, String Number, boolean bDebug);
	}

	/**
	 * CyvilorPopupWebDialog reports a cancel through onCanceled, fetched with the getter below, so
	 * a listener must be set before any such dialog can be cancelled.
	 */
	public interface CyvilorPopupWebViewListener {
		void CreateCyvilorPopupWebView(String url);
		void onCanceled();
		void onFailed();
		void onSucceeced();
	}

	public interface CyvilorUpdateResultListener {
		void UpdateResult(int ResultCode, String ResultString);
	}

	public interface CyvilorViewListener {
		View getView();
		void pauseThread();
		void resumeThread();
		void closeThread();
		void process(String message);
	}

	/**
	 * Made by name with its no-arg constructor; Init makes the update view.
	 */
	public interface CyvilorLoaderListener {
		View Init(Activity activity, CyvilorUpdateResultListener listener, String domain, String subdomain, String service, String apkfolder, String resfolder);
	}

	public interface MarketEventListener {
		void StartDRM();
		void OnMarketEvent(int what);
		void OnRequestPayment(String paycode);
	}

	/**
	 * Package-private so the test base can reset MarketListener between tests.
	 */
	static SystemEventListener SystemListener = null;
	static CyvilorPopupWebViewListener PopupWebViewListener = null;
	static MarketEventListener MarketListener = null;

	public static void setSystemListener(SystemEventListener l) {
		SystemListener = l;
	}

	public static void setCyvilorPopupWebViewListener(CyvilorPopupWebViewListener l) {
		PopupWebViewListener = l;
	}

	public static CyvilorPopupWebViewListener getCyvilorPopupWebViewListener() {
		return PopupWebViewListener;
	}

	public static void setMarketListener(MarketEventListener l) {
		MarketListener = l;
	}

	/**
	 * There is no null check here: calling this before setSystemListener throws a
	 * NullPointerException. GetPhoneNumber below has the same precondition.
	 */
	public static void OnExitApplication() {
		SystemListener.OnExitApplication();
	}

	public static void StartDRM() {
		// Only a market build holds a market listener
		if (MarketListener != null)
			MarketListener.StartDRM();
	}

	public static String GetPhoneNumber() {
		return SystemListener.GetPhoneNumber();
	}

	public static void AddLog(String log) {
		Log.d("Cyvilor", log);
	}

	// Implemented by the engine library
	public static native void nativeSetDeviceResolution(int width, int height);
	public static native void nativeSetResourceDirectory(String path);
	public static native void nativeSetDocumentDirectory(String path);
	public static native void nativeSetDataResourceDirectory(String path);
	/**
	 * Takes the five fields of a NativeEventArg in order; the game calls it once per queued event
	 * during a frame, not from the touch handler.
	 */
	public static native void nativeHandleEvent(int type, int arg1, int arg2, int arg3, int arg4);
	/**
	 * CyvilorAudio calls these only once the library is loaded, because calling a native method
	 * with no library loaded throws UnsatisfiedLinkError.
	 */
	public static native void nativePauseAudio();
	public static native void nativeResumeAudio();
	public static native void nativePauseClet();
	public static native void nativeResumeClet();
	public static native void nativeDone();
	public static native boolean nativeKSPayResult(int result);
	public static native boolean nativeBoKuResult(int result);
	public static native void nativeCyvilorCerficationResult(int result);
	public static native void nativePuchaseComplete();
	public static native void nativePuchaseCancel();
	public static native void nativePuchaseFail(int code);
	public static native String nativeGetGameID();
	public static native String nativeGetPlatformID();
	public static native String nativeGetLGUAppID();
}
