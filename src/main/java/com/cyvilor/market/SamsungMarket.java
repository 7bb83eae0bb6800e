/*
 * Activity that passes payment requests from the native layer to the Plasma in-app purchase
 * library and returns the results to it. A payment code comes in through OnRequestPayment or the
 * static SamsungBillRequest and is stored in static fields. A Runnable posted to the activity's
 * Handler then splits the code into a group ID and an item ID and starts a purchase. Plasma
 * reports the outcome to onPurchaseItemFinished, which logs the item and calls NativeFuntion's
 * complete, cancel or fail hook. SamsungBillRequest needs onCreate to have run first, because it
 * uses the static instance and the Runnable built there.
 */
package com.cyvilor.market;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cyvilor.CyvilorActivity;
import com.cyvilor.NativeFuntion;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;

public class SamsungMarket extends CyvilorActivity implements NativeFuntion.MarketEventListener, PlasmaListener
{
	private static final String 	TAG = "SamsungMarket";
	
	/**
	 * Set in onCreate so that the static SamsungBillRequest can reach this activity's Handler, and
	 * null until then.
	 */
	private static SamsungMarket 	Me;
    private        Plasma         	PlasmaBill  = null;
    
    // Bill
    private static String  			BillParam_Query = "";
    /**
     * These hold only the latest request, so a second call made before the Runnable runs
     * overwrites them, and both queued runs then use the newer values.
     */
    private static int     			BillParam_Flag  = 0;
    private        Handler 			BillHandler;
    private        Runnable			BillRunnable;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Log.w(TAG, "*Frame - onCreate");
    	
        super.onCreate(savedInstanceState);
        
        NativeFuntion.setMarketListener(this);
        
        Me = this;
        
        // The Handler is created in onCreate on the UI thread, so the posted Runnable and the
        // Plasma calls run there, whatever thread SamsungBillRequest was called from.
        BillHandler = new Handler();
        BillRunnable = new Runnable() 
        {
        	public void run() 
        	{
        		{
        			String 			ItemGroupID = "";
        			String 			ItemID      = "";
                    String         	paycode     = BillParam_Query;
                    int    			data        = BillParam_Flag;
                    // The first character is the separator: <sep>ItemGroupID<sep>ItemID<sep>
	            	char 			Division    = paycode.charAt(0);
	            	int    			index       = 0;
	            	
	        		// For "|grp|item|", index starts at 1 and builds "grp" until it hits the
	        		// separator at index 4, and the next loop builds "item". A code without the
	        		// closing separators throws StringIndexOutOfBoundsException, and any text
	        		// after the third separator is ignored.
	        		while(true) 
	        		{
	        			++index;
	        			
	        			if (paycode.charAt(index) == Division) 
	        			{
	        				break;
	        			}
	        			else 
	        			{
	        				ItemGroupID = ItemGroupID + paycode.charAt(index);
	        			}
	        		}
	        		
	        		while(true) 
	        		{
	        			++index;
	
	        			if (paycode.charAt(index) == Division) 
	        			{
	        				break;
	        			}
	        			else 
	        			{
	        				ItemID = ItemID + paycode.charAt(index);
	        			}
	        		}    
	        		
	                NativeFuntion.AddLog(TAG + ".SamsungBillRequest()->run() - ItemGroupID: " + ItemGroupID);
	                NativeFuntion.AddLog(TAG + ".SamsungBillRequest()->run() - ItemID: " + ItemID);
	                
	        		// Each request makes a new Plasma object and replaces the previous one. The
	        		// transaction ID is always 0, so callbacks cannot tell requests apart by that
	        		// ID.
	        		PlasmaBill = new com.samsungapps.plasma.Plasma(ItemGroupID, SamsungMarket.this);
	        		PlasmaBill.setPlasmaListener(SamsungMarket.this);
	    	        PlasmaBill.setDeveloperFlag(data);
	    	        PlasmaBill.requestPurchaseItem(0/*transactionID*/, ItemID);     
        		}
        	}
       	};
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();    
    }    

    // Bill
    public static int SamsungBillRequest(String paycode, int data) 
    {   	
    	BillParam_Query = paycode;
    	BillParam_Flag  = data;
    	
    	// Posting only queues the parse and purchase, so the return value of 1 says nothing about
    	// the purchase outcome.
    	Me.BillHandler.post(Me.BillRunnable);
    	
        return 1;
    }
	
    @Override
	public void StartDRM() 
	{

	}

	@Override
	public void OnRequestPayment(String paycode) 
	{
    	Log.w(TAG, "*OnRequestPayment - " + paycode);
		
		// Requests from the native listener always use developer flag 0.
		SamsungBillRequest(paycode, 0);
	}    	    
    
    @Override
	public void OnMarketEvent(int event) 
	{

	}
    
	@Override
	public void onItemInformationListReceived(int transactionId, int errCode, ArrayList<ItemInformation> itemInformationList)
	{
		
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int errCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList)
	{
		
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int errCode, PurchasedItemInformation purchasedItemInformation)
	{         
        NativeFuntion.AddLog(TAG + ".onPurchaseItemFinished() - Begin(" + purchasedItemInformation + ")");
        
        // The logging of item details is skipped when no purchase information is returned, for
        // example on an error.
        if( purchasedItemInformation != null )
        {
            NativeFuntion.AddLog(TAG + ".onPurchaseItemFinished() - ItemName: " + purchasedItemInformation.getItemName() + ", Price: " + getPriceStringWithCurrencyUnit(purchasedItemInformation) + ", ItemID: " + purchasedItemInformation.getItemId() + ", PaymentID: " + purchasedItemInformation.getPaymentId() + ", PurchaseDate: " + purchasedItemInformation.getPurchaseDate());
        }
        
        NativeFuntion.AddLog(TAG + ".onPurchaseItemFinished() - End");
        
        // The native fail hook gets the negated code, so 9000 is passed as -9000. Codes not listed
        // below reach no native callback at all.
        int result = -errCode;
        String message = "Unknown Error(" + errCode + ")";

        switch( errCode )
        {
            case 0:
                NativeFuntion.nativePuchaseComplete();
                break;
            case 100:
                // 결제 취소
                NativeFuntion.nativePuchaseCancel();
                break;
            case 200:
            case 4002:
            case 9000:
            case 9200:
            case 9201:
            case 9203:
            case 9205:
            case 9207:
            case 9211:
                // 결제 실패
                NativeFuntion.nativePuchaseFail(result);
                break;
            default:
                break;
        } 
	}

	/**
	 * The price has two decimals when the currency has pennies and none otherwise, so 1.5 becomes
	 * "1.50" or "2". The unit is then placed before or after the number. String.format uses the
	 * default locale, so the decimal separator follows the device settings.
	 */
	private String getPriceStringWithCurrencyUnit(ItemInformation itemInformation)
	{
	    String price = "";
	    String priceStringFormatString = "";
	    boolean hasPenny = itemInformation.getCurrencyUnitHasPenny();
	    if ( hasPenny == true ) priceStringFormatString = "%.2f"; else priceStringFormatString = "%.0f";
	    price = String.format(priceStringFormatString,	itemInformation.getItemPrice());

	    StringBuffer priceStringWithCurrencyUnitBuffer = new StringBuffer();
	    boolean prefix = itemInformation.getCurrencyUnitPrecedes();
	    if ( prefix == true )
	    {
	        priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
	        priceStringWithCurrencyUnitBuffer.append(price);
	    }
	    else
	    {
	        priceStringWithCurrencyUnitBuffer.append(price);
	        priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
	    }

	    return priceStringWithCurrencyUnitBuffer.toString();
	}

}
