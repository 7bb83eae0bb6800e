// Stand-in for the LG U+ in-app purchase SDK (a billing service, not rebuilt): its settings.
package com.feelingk.lguiab.vo;

import android.content.Context;

import com.feelingk.lguiab.LguIAPLib;

public class IAPLibSetting {
	private final LguIAPLib.OnClientListener listener;

	public IAPLibSetting(Context context, String appId, String bpIP, String bpPort, boolean serverType, LguIAPLib.OnClientListener listener) {
		this.listener = listener;
	}

	public LguIAPLib.OnClientListener getListener() {
		return listener;
	}
}
