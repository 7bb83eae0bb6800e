/*
 * Overlays a square layout on the activity and fills it with an update view loaded by reflection.
 * The constructor adds the layout; Start then loads and places the view, and Pause, Resume and
 * Destroy pass on to the view's thread control. ApkReinstall and onKeyDown use UpdateView without
 * a null check, so they must follow a successful Start.
 */
package com.cyvilor;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.File;

public class CyvilorActivityUpdate {

    private Activity _activity;
    private UpdateProperty updateProperty;
    RelativeLayout UpdateLayout = null;
    NativeFuntion.CyvilorViewListener UpdateView = null;
    /**
     * Longer screen side, e.g. 1280 for 1280x720, so the square layout covers the screen in either
     * orientation.
     */
    private int screensize;
    
    public CyvilorActivityUpdate(Activity activity, UpdateProperty property) {
        updateProperty = property;
        _activity = activity;

        UpdateLayout = new RelativeLayout(_activity);
        screensize = CyvilorSystem.iScreenWidth>CyvilorSystem.iScreenHeight?CyvilorSystem.iScreenWidth:CyvilorSystem.iScreenHeight;
        _activity.addContentView(UpdateLayout, new RelativeLayout.LayoutParams(screensize, screensize));
    }

    /**
     * Any exception from loading, Init or adding the view is caught and dropped; if loading or
     * Init fails, UpdateView stays null, which Pause, Resume and Destroy allow for.
     */
    public void Start(){
        try {
            // Loaded by name, so the loader class is needed only at run time.
            String className = "com.cyvilor.update.CyvilorUpdateViewLoader";
            Class<?> loadertype = Class.forName(className);
            NativeFuntion.CyvilorLoaderListener loader = (NativeFuntion.CyvilorLoaderListener)loadertype.newInstance();
            // Each destination path gets a trailing separator, e.g. "a/b" becomes "a/b/".
            UpdateView = (NativeFuntion.CyvilorViewListener)loader.Init(_activity, updateProperty.Listener, "nowcdn.co.kr", updateProperty.Subdomain, updateProperty.Service, updateProperty.ApkDestPath + File.separator, updateProperty.ResDestPath  + File.separator);

            UpdateLayout.addView(UpdateView.getView(), new RelativeLayout.LayoutParams(screensize, screensize));

            /// Magnify update view
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = screensize;
            lp.height = screensize;
            UpdateLayout.updateViewLayout(UpdateView.getView(), lp);
        }
        catch(Exception e) {
        }
    }
    
    public void Pause(){
        if(UpdateView!=null){
            UpdateView.pauseThread();
        }
    }
    
    public void Resume(){
        if(UpdateView!=null){
            UpdateView.resumeThread();
        }
    }
    
    /**
     * Views are removed, but UpdateLayout itself stays attached to the activity.
     */
    public void Destroy(){
        if(UpdateView!=null){
            UpdateView.closeThread();
        }
        if(UpdateLayout!=null) {
            UpdateLayout.removeAllViews();
        }
    }

    public void ApkReinstall(String jarPath) {
        UpdateView.process(jarPath);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return UpdateView.getView().onKeyDown(keyCode, event);
    }
    
    public static class UpdateProperty {
        public String Subdomain;
        public String Service;
        public String LibDestPath;
        public String ApkDestPath;
        public String ResDestPath;
        public NativeFuntion.CyvilorUpdateResultListener Listener;
    }

}
