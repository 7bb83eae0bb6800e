// Stand-in for the Daum mobile ad SDK's error codes (an ad service, not rebuilt).
package net.daum.mobilead.protocol;

public enum MobileAdSDKError {
	AD_DOWNLOAD_ERROR_SDKEXCEPTION
}
