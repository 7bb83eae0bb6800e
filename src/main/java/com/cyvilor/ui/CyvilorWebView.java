/*
 * Hosts a JavaScript-enabled InnerWebView of a given pixel size inside a ScrollView and loads
 * pages into it, showing a "Loading..." spinner from each page start until that page finishes.
 * Link clicks take one of two paths. URLs matching CyvilorGraphic.bannerURL, or any URL while
 * bForceOverrideURL is set, load in place. Every other URL goes to an ACTION_VIEW intent one
 * second later, and CyvilorGraphic records the click time and a click flag. JavaScript alerts
 * become modal dialogs.
 */
package com.cyvilor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyvilor.CyvilorGraphic;
import com.cyvilor.CyvilorSystem;

import java.util.Timer;
import java.util.TimerTask;

public class CyvilorWebView extends ScrollView
{
	static String TAG = "CyvilorWebView";
	private ProgressDialog mSpinner;
	private Context mContext = null;
    RelativeLayout.LayoutParams mPopupViewParams = null;
    RelativeLayout.LayoutParams mWebViewParams = null;
    static final RelativeLayout.LayoutParams FILL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.FILL_PARENT);
    
    private InnerWebView mWebView;
    
    /**
     * Daemon timer shared by every instance, so a pending link launch does not keep the process
     * alive, and all delayed launches run one after another on its single thread.
     */
    static Timer timer = new Timer(true);
    
    
    /**
     * Only this constructor builds the spinner and the inner view; the other two leave mWebView
     * and mSpinner null, so setUpWebView needs an instance made here.
     */
    public CyvilorWebView(Context context,int width,int height) 
    {
            super(context);
            Create(context,width,height);
    }

    public CyvilorWebView(Context context, AttributeSet attrs) 
    {
            super(context, attrs);
    }

    public CyvilorWebView(Context context, AttributeSet attrs, int defStyle) 
    {
            super(context, attrs, defStyle);
    }
    
    void Create(Context context,int width,int height)
    {
    	mContext = context;
        mSpinner = new ProgressDialog(mContext);
        // A window feature must be requested before the dialog is first shown, so the title bar is
        // removed here, before onPageStarted can show the spinner.
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        setFadingEdgeLength(0);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundResource(Color.TRANSPARENT);
        
        CreateWebview(width,height);
        
        setBackgroundDrawable(null);
        setFocusable(true);
    }

    void CreateWebview(int width,int height)
    {
        // The zero size is replaced just below by the requested width and height; zero margins put
        // the page at the scroll view's top-left.
        mWebViewParams = new RelativeLayout.LayoutParams(0,0);
        mWebViewParams.leftMargin = 0;
        mWebViewParams.topMargin = 0;

        mWebViewParams.width = width;
        mWebViewParams.height = height;
        
        
        mWebView = new InnerWebView(mContext);
        mWebView.setWebViewClient(new PopupWebViewClient());
        mWebView.setWebChromeClient(new PopupWebViewChromClient());
        mWebView.setVisibility(VISIBLE);
        mWebView.requestFocus();
        // A ScrollView accepts a single child, so CreateWebview may run only once per instance; a
        // second addView throws.
        addView(mWebView,mWebViewParams);
    }
    
    public void setUpWebView(String url) 
    {
            mUrl = url;
            // clearCache(false) drops only the in-memory cache and keeps cached files on disk.
            mWebView.clearCache(false);
            mWebView.loadUrl(mUrl);
    }

    
    String mUrl = null;


    
    private class PopupWebViewClient extends WebViewClient 
    {
           /**
            * Returning true in both branches stops the WebView from following the link by itself;
            * the first branch then loads it explicitly. String.matches needs the whole URL to
            * match the pattern, not just part of it.
            */
           public boolean shouldOverrideUrlLoading(WebView view, 
                                                   final String url) 
           {
        	   Log.w("InnerView", "shouldOverrideUrlLoading URL = " + url);
        	   if(CyvilorGraphic.bForceOverrideURL || url.matches(CyvilorGraphic.bannerURL))
        		{
   					view.loadUrl(url);
        		}
        	   else
        	   {
        		   // Open other links in an external viewer after a short delay
        		   CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
   				
        			   public void run() 
        			   {
        				   // The task is scheduled from the UI thread but runs one second later on
        				   // the timer's thread.
        				   timer.schedule( new TimerTask() 
                           {
                   	     
                               public void run() 
                               {
                           	   	CyvilorGraphic.mWebAdClickTime = System.currentTimeMillis();
                           	   	CyvilorGraphic.mWebAdClicked = true;
                           	   	Uri uri = Uri.parse(url);
                           	   	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                           	   	CyvilorSystem.GetActivity().startActivity(intent); 
                               }

                           }, 1000);
        			   }
   				});        	   
        		}
                return true;
           }
   
           public void onPageStarted(WebView view, String url, Bitmap favicon){
                   super.onPageStarted(view, url, favicon);
                   mSpinner.show();
           }
   
           public void onPageFinished(WebView view, String url) 
           {
                   super.onPageFinished(view, url);
   
                   CharSequence title = mWebView.getTitle();
                   if(title != null && title.length() > 0) 
                   {
                           
                   }
                   mSpinner.dismiss();
   
           }
    }
   
    private class PopupWebViewChromClient extends WebChromeClient
    {
           public void onReceivedTitle(WebView view, String title) 
           {
           }
   
           @Override
           public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
           {
                   // Returning true tells the WebView this alert is handled here, and the page's
                   // script waits until result.confirm(). Because the dialog cannot be cancelled,
                   // OK is the only way out, so confirm always runs.
                   new AlertDialog.Builder(mContext)
                   .setTitle("Cyvilor")
                   .setMessage(message)
                   .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() 
                           {
                           public void onClick(DialogInterface dialog, int which) 
                           {
                                   result.confirm();
                                   // Focus goes back to the web view so key input reaches the page
                                   // again.
                                   mWebView.requestFocus();
                           }
                           })
                           .setCancelable(false)
                           .create()
                           .show();
           
                           return true;
           };
           
    }
   
    

}
