/*
 * Performs a purchase by binding a remote billing socket service and exchanging one fixed-layout
 * request and reply with a billing server. OnRequestPayment records the game ID, platform ID and
 * pay code, requires a connected mobile network, and binds the service. onServiceConnected then
 * runs Connect, Write and Read in that order on a new thread, and unbinds on each exit path. Read
 * reports completion to native code only when the reply echoes the pay code; several failure paths
 * report a cancel instead. billSockAPI and the stored fields are shared between the UI thread and
 * that worker thread.
 */
package com.cyvilor.market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.cyvilor.CyvilorActivity;
import com.cyvilor.NativeFuntion;
import com.lguplus.common.bill.IBillSocket;

public class LGUOldMarket extends CyvilorActivity implements NativeFuntion.MarketEventListener {
	
	private IBillSocket billSockAPI;
	
	public static String AppID = null;
	/**
	 * The interface's fully qualified class name is used as the intent action that binds the
	 * service.
	 */
	private final String BILL_API_ACTION = IBillSocket.class.getName();
	public static String GameID = null;
	public static String PlatformID = null;
	/**
	 * Server endpoint passed to billSockAPI.connect along with AppID.
	 */
	private final String mAddr = "203.0.113.10";		// 접속할 IP
	private final int mPort = 15090;					// 접속할 Port
	private final String NETWORK_MODE = "3G";			// 접속할 NetworkType
	/**
	 * Pay code of the pending request, written by OnRequestPayment and read on the worker thread
	 * by Write and Read.
	 */
	private String Paycode =new String();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Fetched once at creation; Connect sends it with every request.
		AppID = NativeFuntion.nativeGetLGUAppID();
		NativeFuntion.setMarketListener(this);
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	this.unbindService(serviceConn);
    }
	
	@Override
	public void StartDRM() {
	}

	@Override
	public void OnMarketEvent(int what) {
	}

	public void OnRequestPayment(String paycode) 
	{
		GameID =  NativeFuntion.nativeGetGameID();
		PlatformID = NativeFuntion.nativeGetPlatformID(); 
		Paycode = paycode;
        Log.w("LGTMarket", "*OnRequestPayment paycode = "+paycode);
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Only the mobile network's state is checked; when it is not connected a toast is shown
    	// and the request ends without any native callback.
    	NetworkInfo mNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if( !mNetwork.isConnected() ) {
            //3G 접속중인지 Check
    		Toast.makeText(this, "3G 네트워크만 연결하세요.", Toast.LENGTH_SHORT).show();
    	}else {
    		try{
    			Intent serviceintent = new Intent(BILL_API_ACTION);
    			// BIND_AUTO_CREATE starts the service if needed; a false return or a thrown
    			// exception is reported to native code as a cancel.
    			if(this.bindService(serviceintent , serviceConn, Context.BIND_AUTO_CREATE)) {
    				Log.w("LGTMarket", "Succes Connect");
    			}else{
    	    		NativeFuntion.nativePuchaseCancel();
    			}
    		}catch(Exception e){
    			NativeFuntion.nativePuchaseCancel();
    		}
    	}
	}
	 
    private ServiceConnection serviceConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.w("serviceConn", "serviceConn Create");
            billSockAPI = IBillSocket.Stub.asInterface(service);
            
    		// The socket calls block, so they run off the main thread.
    		Thread thread = new Thread() {
    			public void run() {
    				// A failed connect skips Close because no connection is open, and Connect has
    				// already sent the cancel.
    				if ( !Connect()	) {
    					unbindService(serviceConn);
    					Log.w("Connect", "Connect Fail");
    				}else {
    					Log.w("Connect", "Connect Success");
    					if( !Write() ) {
    						Close();
    						Log.w("Write", "Write Fail");
    						unbindService(serviceConn);
    					}else {
    						Log.w("Write", "Write Success");
    						if( !Read() ) {
    							Close();
        						Log.w("Read", "Read Fail");
		    					unbindService(serviceConn);
    						}else {
    							Log.w("Read", "Read Success");
    							Close();
	    						unbindService(serviceConn);
    							super.run();
    						}	    						
    					}
    				}
    			}
    		};
    		thread.start();
    		// end thread
        }//end public void onServiceConnected
        public void onServiceDisconnected(ComponentName className) {
        	NativeFuntion.nativePuchaseCancel();        	
        }//end public void onServiceDisconnected
    };//end new ServiceConnection
	
	boolean Connect() {
		try{
			// A false result and a RemoteException both fall through to the cancel below.
			if( billSockAPI.connect(AppID, mAddr,
					mPort) == true ) {

				return true;
			}
		  } catch (RemoteException e) {
		  }
			NativeFuntion.nativePuchaseCancel();
		  return false;
	}

	boolean Write() {
		// Layout: bytes 0-3 hold a big-endian 32, 4-15 the phone number, 16-19 the game ID, 20-23
		// the platform ID and 24-34 the pay code; byte 35 stays zero. Each source must supply at
		// least the copied byte count or arraycopy throws.
		byte sendbuf[] = new byte[36];		
		try{
			Log.w("LGTMarket", "*Send data");
			//Memo: Header(32) + Phone Number(12) + Game ID(4) + Platform ID(4) + Paycode(11)
			System.arraycopy(toByteArray(32), 0, sendbuf, 0, 4);
			// In "$10" Java reads group 1 followed by a literal 0, since no group 10 exists, so a
			// 0 is inserted after the first three digits: three digits plus eight more become
			// those three, a 0 and the eight, exactly the 12 bytes copied.
			System.arraycopy(((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number().replaceFirst("(\\d\\d\\d)","$10").getBytes(), 0, sendbuf, 4, 12);
			System.arraycopy(GameID.getBytes(), 0, sendbuf, 16, 4);
			System.arraycopy(PlatformID.getBytes(), 0, sendbuf, 20, 4);
			//결제코드
			System.arraycopy(Paycode.getBytes(), 0, sendbuf, 24, 11);			
			if( billSockAPI.writeBytes(sendbuf) == true )	return true;
		} catch (RemoteException e) {
			NativeFuntion.nativePuchaseCancel();
		}
		  return false;
	}
	
	boolean Read() {
			byte readbuf[] = new byte[15];
			try{		
				Log.w("LGTMarket read", "소켓으로부터 데이터를 받고 있습니다.");
				// A return of -1 from readBytes is treated as a failed read.
				if( (billSockAPI.readBytes(readbuf) )==-1) {
					NativeFuntion.nativePuchaseCancel();
					return false;
				}else {
					Log.w("LGTMarket", "소켓으로부터 데이터를 받았습니다.");
			}
			} catch (RemoteException e) {
					Log.w("LGTMarket", "소켓으로부터 데이터를 받는 과정에서 실패했습니다.");
				return false;
			}
			
			for(int i=0; i<15; i++)
				Log.w("LGTMarket", "readbuf[" + i + "] = " + readbuf[i]);
			//결제코드
			String Str = new String(readbuf, 4, 11);
			Log.w("LGTMarket", "Str ="+Str+"=");
			Log.w("LGTMarket", "Paycode ="+Paycode+"=");
			
			if(Str.compareTo(Paycode) == 0)		
			{
				NativeFuntion.nativePuchaseComplete();
				return true;
			}else {
				Log.w("LGTMarket", "PayMoney Fail");
				NativeFuntion.nativePuchaseCancel();
				return false;
			}
	}

	void Close() {
		try {			
			// Logs the service's last error, if any, before closing; a RemoteException from either
			// call is ignored.
			if(billSockAPI.getLastErrorMsg() != null) {
				Log.w("과금", billSockAPI.getLastErrorMsg());
			}
			billSockAPI.close();
		} catch (RemoteException e) {
			}
		}
	/**
	 * Big-endian encoding: 32 becomes {0, 0, 0, 32}; the cast keeps only the low byte of each
	 * shifted, masked value.
	 */
	final byte[] toByteArray(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) ((n & 0xff000000) >> 24);
		b[1] = (byte) ((n & 0x00ff0000) >> 16);
		b[2] = (byte) ((n & 0x0000ff00) >> 8);
		b[3] = (byte) (n & 0x000000ff);
		return b;
	}
	final int toInt(byte b1, byte b2, byte b3, byte b4) {
		// Masking with 0xff undoes sign extension, so byte -1 contributes 255; toInt(0, 0, 0, 32)
		// returns 32, inverting toByteArray.
		int n1 = b1 & 0xff;
		int n2 = b2 & 0xff;
		int n3 = b3 & 0xff;
		int n4 = b4 & 0xff;
		return ((n1 << 24) | (n2 << 16) | (n3 << 8) | n4);
	}
}
