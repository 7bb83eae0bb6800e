// Stand-in for the KT olleh in-app purchase SDK's activity base (a billing service, not rebuilt).
package com.kt.olleh.inapp;

import android.app.Activity;

public class KTInAppActivity extends Activity {
}
