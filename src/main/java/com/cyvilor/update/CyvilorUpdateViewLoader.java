/*
 * Supplies the update screen through the CyvilorLoaderListener contract, so the updater can build
 * it by class name without linking to it.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.view.View;

import com.cyvilor.NativeFuntion;

/**
 * Loaded by name from CyvilorActivityUpdate; makes the update view.
 */
public class CyvilorUpdateViewLoader implements NativeFuntion.CyvilorLoaderListener {
	/**
	 * The public no-arg constructor is what creation by name needs.
	 */
	public CyvilorUpdateViewLoader() {
	}

	@Override
	public View Init(Activity activity, NativeFuntion.CyvilorUpdateResultListener listener, String domain, String subdomain, String service, String apkfolder, String resfolder) {
		return new CyvilorUpdateView(activity, listener, domain, subdomain, service, apkfolder, resfolder);
	}
}
