/*
 * Bridges native in-app purchase requests to an in-app billing library. onCreate registers the
 * activity as the native market listener and sets the library up once. OnRequestPayment retries
 * that setup, then posts the pay code to mHandler, which opens the library's purchase dialog. The
 * library answers through mClientListener: its completion, error and cancel callbacks forward to
 * the matching native calls, and its other callbacks only log in test mode. bInitMarket and
 * setting are shared between these steps, and a purchase is posted only after setting has been
 * built.
 */
package com.cyvilor.market;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvilor.CyvilorLGUActivity;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFuntion;
import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;

public class LGUMarket extends CyvilorLGUActivity implements NativeFuntion.MarketEventListener {

	/**
	 * Message codes read by mHandler; they evaluate to 1, 2, 3, 4 and 99.
	 */
	public final static int Puchase = 1;
	public final static int ItemAuth = Puchase+1;
	public final static int WholeAuth = Puchase+2;
	public final static int ItemUse = Puchase+3;
	public final static int ExitApplication = Puchase+98;
	
	private IAPLibSetting setting = null;
	
	/**
	 * Passed unchanged into IAPLibSetting and the purchase dialog; nothing in this class assigns
	 * them, so they keep these initial values.
	 */
	private String mTestBpIP		= null;
	private String mTestBpPort		= "0";
	private String mTestBpUri		= null;
	private String mTestBpData		= null;
	
	/**
	 * Inverse of the test flag: true selects the non-test server mode given to IAPLibSetting.
	 */
	private boolean serverType = false;
	
	/**
	 * Guards InitMarket so the library is set up at most once; OnRequestPayment reads it to choose
	 * between posting a purchase and reporting failure.
	 */
	boolean bInitMarket = false;
	
    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * activity, so the library calls below run there rather than on the caller's thread.
     */
    Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
        	Log.w("LGUMarket", "*handleMessage - Message :"+msg);
			if(msg.what == Puchase) {
				String paycode = (String)msg.obj;
				lguIABpopPurchaseDlg(LGUMarket.this, CyvilorSystem.MarketAppID, paycode, mTestBpUri, mTestBpData, setting);
			}
			else if(msg.what == ItemAuth) {
				String AppID = (String)msg.obj;
				lguIABsendItemAuth(AppID);
			}
			else if(msg.what == WholeAuth) {

			}
			else if(msg.what == ItemUse) {
				String paycode = (String)msg.obj;
				lguIABsendItemUse(paycode, CyvilorSystem.MarketAppID);
			}
			else if(msg.what == ExitApplication) {

			}
		}
    };
    
    public void InitMarket(boolean bTest)
    {
		// A test request (bTest true) yields serverType false, and the reverse.
		if (bTest)
			serverType = false;
		else
			serverType = true;
		
		// With a null MarketAppID nothing is set up and bInitMarket stays false, so a later call
		// retries.
		if (!bInitMarket && CyvilorSystem.MarketAppID != null) {
			// mClientListener is already assigned here because field initializers run at
			// construction, before onCreate.
			setting = new IAPLibSetting(this, CyvilorSystem.MarketAppID, mTestBpIP, mTestBpPort, serverType, mClientListener);
			LguIAPLibInit(setting);
			
			bInitMarket = true;
		}
    }


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NativeFuntion.setMarketListener(this);
	    		
		InitMarket(CyvilorSystem.bMarketTestMode);
	}

	@Override
	public void StartDRM() {
	}

	@Override
	public void OnMarketEvent(int what) {
	}

	public void OnRequestPayment(String paycode) 
	{
		// Retried on every request, so payments start working once MarketAppID is available; while
		// it is still null the native side gets a failure with code 0.
		InitMarket(CyvilorSystem.bMarketTestMode);
		
		if (bInitMarket)
		{
			if(CyvilorSystem.bMarketTestMode) Log.w("LGUMarket", "*OnRequestPayment paycode = "+paycode);
	    	Message msg = new Message();
	    	msg.obj = new String(paycode);
	    	msg.what = Puchase;
	        mHandler.sendMessage(msg);
		}
		else
		{
			NativeFuntion.nativePuchaseFail(0);
		}			
	}

	/**
	 * Completion, error and cancel each forward exactly one native call.
	 */
	private LguIAPLib.OnClientListener mClientListener = new LguIAPLib.OnClientListener() {
		//상품 쿼리 결과 처리 Listener
		@Override
		public boolean lguIABonItemQueryComplete() {
			if(CyvilorSystem.bMarketTestMode) Log.e("LGUMarket", "onItemQueryComplete!!");
			return true;
		}
		//결제완료 처리 Listener
		@Override
		public void lguIABonItemPurchaseComplete() {
			if(CyvilorSystem.bMarketTestMode) Log.e("LGUMarket", "onItemPurchaseComplete!!");
			NativeFuntion.nativePuchaseComplete();
		}
		
		//에러 처리 Listener
		@Override
		public void lguIABonError(int resultCode, int status) {
			if(CyvilorSystem.bMarketTestMode) {
				String message = String.format("onError ResultCode=%d Status=%d", resultCode, status);
				Log.e("LGUMarket", message);
			}
			// The library's result code is passed through unchanged, unlike the fixed 0 sent when
			// setup is missing.
			NativeFuntion.nativePuchaseFail(resultCode);
		}
		
		//전체 상품 쿼리 결과 처리 Listener
		@Override
		public void lguIABonWholeQuery(List<ProductItemInfo> productList) {
			if(CyvilorSystem.bMarketTestMode) {
				Log.e("LGUMarket", "onWholeQuery!!");
				String strOut = "value : ";
				for(ProductItemInfo productItem : productList){
					strOut += productItem.getPid() +" : "+productItem.getProductName()+"\n";
				}			
			}
		}
		
		//상품 소비 쿼리 결과 처리 Listener
		@Override
		public void lguIABonItemUseQuery(UseItemInfo useItem) {
			if(CyvilorSystem.bMarketTestMode) {
				String strOut = "value : ";
				strOut += "ID :" + useItem.getPid() +"\n";
				strOut += "NAME: " + useItem.getProductName()+"\n";
				strOut += "COUNT: " + useItem.getCnt();
				Log.e("LGUMarket", strOut);
			}
		}
		
		//아이템 만료일 결과 처리 Listener
		@Override
		public void lguIABonItemAuthInfo(ProductItemInfo productItem) {
			if(CyvilorSystem.bMarketTestMode) {
				String strOut = "[endDate]\n";
				// The end date needs at least eight characters, split into 4-, 2- and 2-character
				// year, month and day fields; a shorter string makes substring throw.
				strOut += "year : " + productItem.getEndDate().substring(0, 4) + "\n";
				strOut += "month : " + productItem.getEndDate().substring(4, 6) + "\n";
				strOut += "day : " + productItem.getEndDate().substring(6, 8);
				Log.e("LGUMarket", strOut);
			}
		}

		//구매취소 처리 Listener
		@Override
		public void lguIABonDlgPurchaseCancel() {
			if(CyvilorSystem.bMarketTestMode) {
				Log.e("LGUMarket", "onDlgPurchaseCancel..!!");
			}
			
			NativeFuntion.nativePuchaseCancel();
		}		
		
		@Override
		public void lguIABonDlgClick() {
		}
	};	
}
