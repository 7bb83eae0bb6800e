package com.cyvilor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.kt.olleh.inapp.KTInAppActivity;

/**
 * Same event forwarding as CyvilorActivity, built on KTInAppActivity as its superclass.
 */
public class CyvilorKTActivity extends KTInAppActivity {
    /**
     * Shares the CyvilorActivity tag, so log lines from both hosts look the same.
     */
    public static String TAG = "CyvilorActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "*Frame - onCreate");
        super.onCreate(savedInstanceState);
        // CyvilorSystem gets the activity only after the superclass has been created.
        CyvilorSystem.onCreate(this, savedInstanceState);
    }
    
    @Override
    protected void onRestart() {
        Log.w(TAG, "*Frame - onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onStart() {
        Log.w(TAG, "*Frame - onStart");
        super.onStart();
        CyvilorSystem.onStart();
    }
    
    @Override
    protected void onResume() {
        Log.w(TAG, "*Frame - onResume");
        // Unlike CyvilorActivity, CyvilorSystem resumes before the superclass resume.
        CyvilorSystem.onResume();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Log.w(TAG, "*Frame - onPause");
        // CyvilorSystem pauses before the superclass does.
        CyvilorSystem.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.w(TAG, "*Frame - onStop");
        CyvilorSystem.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "*Frame - onDestroy");
        super.onDestroy();
        // Native teardown runs after the superclass has been destroyed.
        CyvilorSystem.onDestroy();
    }

    @Override    
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.w(TAG, "*Frame - onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus == true) {
            CyvilorSystem.onGainFocus();
        } else {
            CyvilorSystem.onLoseFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.w(TAG, "*Frame - onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                break;
    
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean ret;
        
        // This host has no updater check, so every key reaches the overrides below.
        Log.w(TAG, "*Frame - onKeyDown " + event.getKeyCode());
        // key override
        if (keycode == KeyEvent.KEYCODE_MENU) {
            Log.w(TAG, "KeyEvent KEYCODE_MENU");
            ret = true;
        }
        /// Catch Back Key... for Native Use Only...
        else if(keycode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "KeyEvent KEYCODE_BACK");
            // Back is sent on as a native event and consumed, so the default handling doesn't
            // finish the activity.
            CyvilorSystem.onPushEvent(2, -22, 0);
            ret = true;
        }
        else {
            ret = super.onKeyDown(keycode, event);
        }
        
        return ret;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent msg) {
        Log.w(TAG, "*Frame - onTouchEvent " + msg);
        return super.onTouchEvent(msg);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Superclass handling runs only when CyvilorSystem reports the result as not handled.
        if(CyvilorSystem.onActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
