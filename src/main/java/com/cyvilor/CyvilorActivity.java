/*
 * Forwards the activity's callbacks to static hooks on CyvilorSystem, so the activity itself keeps
 * almost no state. Start and resume reach CyvilorSystem after the framework step, while pause and
 * stop reach it before, so CyvilorSystem runs only between the framework's start and stop. Key
 * presses depend on the shared CyvilorSystem.Updater field: while it is non-null, every key goes
 * to it first and the menu and back overrides here are bypassed.
 */
package com.cyvilor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Plain Activity host that passes lifecycle, focus, key and activity-result events on to
 * CyvilorSystem.
 */
public class CyvilorActivity extends Activity {
    /**
     * Public and non-final, used as the tag of every log line in this class.
     */
    public static String TAG = "CyvilorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "*Frame - onCreate");
        super.onCreate(savedInstanceState);
        // CyvilorSystem gets the activity only after the framework has finished creating it.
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
        super.onResume();
        CyvilorSystem.onResume();
    }

    @Override
    protected void onPause() {
        Log.w(TAG, "*Frame - onPause");
        // CyvilorSystem pauses before the framework pause, while the start and resume hooks run
        // after super.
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
    protected void onDestroy() {
        Log.w(TAG, "*Frame - onDestroy");
        // Destroy mirrors create: CyvilorSystem is told after the framework has torn down, just as
        // it was told after the framework had created.
        super.onDestroy();
        CyvilorSystem.onDestroy();
    }

    @Override    
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.w(TAG, "*Frame - onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Each focus change calls exactly one of the two CyvilorSystem focus hooks.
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

        // event catching
        if(CyvilorSystem.Updater != null) {
            // An Updater that returns true consumes the key; otherwise the framework default
            // handles it, and the log line and menu and back overrides below never run while an
            // Updater exists.
            if(CyvilorSystem.Updater.onKeyDown(keycode, event) == true) {
                return true;
            }
            return super.onKeyDown(keycode, event);
        }
        
        Log.w(TAG, "*Frame - onKeyDown " + event.getKeyCode());
        // key override
        if (keycode == KeyEvent.KEYCODE_MENU) {
            Log.w(TAG, "KeyEvent KEYCODE_MENU");
            // Menu presses are consumed with no action, so the framework's menu handling never
            // sees them.
            ret = true;
        }
        /// Catch Back Key... for Native Use Only...
        else if(keycode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "KeyEvent KEYCODE_BACK");
            // Back is reported to CyvilorSystem as a push event with these fixed arguments and
            // then consumed, so super.onKeyDown, and the framework's back handling through it, is
            // skipped.
            CyvilorSystem.onPushEvent(2, -22, 0);
            ret = true;
        }
        else {
            // Any other key keeps the framework's default result.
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
        // Framework handling runs only when CyvilorSystem reports the result as not handled.
        if(CyvilorSystem.onActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
