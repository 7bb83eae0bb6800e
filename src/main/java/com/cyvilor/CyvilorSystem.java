/*
 * Bridges an Android activity to a native game library and its platform services. The host
 * activity forwards its lifecycle calls to the static on* methods. onCreate sets up a full-screen
 * window, reads and saves preferences, and builds the graphic and audio views, then either starts
 * the updater or initialises the game at once. UpdateResult posts a code to UpdateResultHandler,
 * which tears the updater down and then inits the game, reinstalls an APK, or exits. Game init
 * loads the native library, bundled or downloaded, and passes it paths and screen size;
 * bLoadLibaray then gates the native pause, resume and done calls. Touch input and payment results
 * wait in two static queues until onPopAllTouchEvent drains them to native code, which calls back
 * through the listener methods.
 */
package com.cyvilor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.cyvilor.popup.CyvilorPopupWebDialog;
import com.boku.mobile.api.IntentProvider;
import com.facebook.android.Facebook;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fmod.FMODAudioDevice;

public class CyvilorSystem implements NativeFuntion.SystemEventListener, NativeFuntion.CyvilorPopupWebViewListener, NativeFuntion.CyvilorUpdateResultListener
	{
	public String PackageName = null;
	/**
	 * Path of the installed APK. extractFile and the extract methods open it as a zip, and
	 * onGameReady hands it to native code as the resource directory.
	 */
	public String PackageSourcePath = null;
	public CyvilorAudio mAudioSystem = null;
	public CyvilorGraphic mGraphicSystem = null;
	/**
	 * App private data directory, set in onCreate. It is the base for the update resource paths,
	 * the copied native library and every extraction target.
	 */
	public String DataFolder = null;
	public String ResourceFolder = null;
	/**
	 * Static so onGameInit and SetUseHardwareAccelerate can write through it; it is only assigned
	 * in onCreate, so those calls need onCreate to have run first.
	 */
	static SharedPreferences mPrefs;
	
	/**
	 * Shared by all payment launchers; each launch replaces it before starting its activity.
	 */
	Intent intent;
	/**
	 * Request codes matched in onActivityResult. BOKUPAY_RESULT and KSPAY_RESULT double as the
	 * event types stored in messageQueue, which onPopAllNativeMessage uses to pick the native
	 * callback.
	 */
	public final static int APKUPDATE_RESULT = 9005;
	public static final int BOKUPAY_RESULT = 9002;
	public static final int KSPAY_RESULT = 1;
	
	// KSPay 결제 종류
	static final int Credit = 0;
	static final int VirtualAccount = 1;
	static final int PhoneSMS = 2;
	
	public static int ArmResult = 0;
	/**
	 * -1 means unset. onGameReady replaces it with the screen size, and onPushTouchEvent scales
	 * every coordinate by content size over screen size.
	 */
	public static int iContentsWidth = -1;
	public static int iContentsHeight = -1;
	/**
	 * Filled from the default display in onCreate; onPushTouchEvent divides by these.
	 */
	public static int iScreenWidth = -1;
	public static int iScreenHeight = -1;
	public static String AdmobID = null;
	public static String CaulyID = null;
	public static String AdamID = null;
	public static FacebookManager fbm = null;
	public static Facebook mFacebook = null;


	private static CyvilorSystem _CyvilorSystem = null;
	
	private static Activity _activity = null;

	/**
	 * Base name only: System.loadLibrary adds the lib prefix and .so itself, while onGameReady
	 * builds the full file name libCyvilorLib.so by hand for the downloaded copy.
	 */
	public static String NativeLibName = "CyvilorLib";
	/**
	 * Name of the SharedPreferences file that holds the hardware flag, the DRM pass flag and the
	 * saved update subdomain and service.
	 */
	public static String RegisteryName = "CyvilorPref";
	/**
	 * Folder under external storage where downloaded APKs go when a card is mounted.
	 */
	public static String UpdateSystem_ExternalDownloadPathName = "Cyvilor";
	/**
	 * The value Cyvilor acts as a sentinel for this field and the next: onCreate uses them only
	 * when they differ from it, otherwise it takes the saved preference or the defaults banner and
	 * latest.
	 */
	public static String UpdateSystem_Subdomain = "Cyvilor";//banner
	public static String UpdateSystem_Service = "Cyvilor";//latest
	public static boolean UseHardwareAccelerate = false;
	/**
	 * True from onPause until the next onResume.
	 */
	public static boolean bForceReturn = false;
	/**
	 * Recomputed in onCreate from the USE_UPDATE_SYSTEM flag of the bundle it is given, so a null
	 * bundle turns the updater off.
	 */
	public static boolean bUseUpdateSystem = false;
	/**
	 * When true, onGameReady loads the bundled library even with the update system on.
	 */
	public static boolean bForceUseIncludeLibaray = false;
	/**
	 * When true, onCreate still fills the update paths but calls onGameInit directly instead of
	 * starting the updater.
	 */
	public static boolean bForceDoNotRunUpdate = false;

	public static boolean bMarketTestMode = false;
	public static String MarketAppID = null;
	
	// DRM을 사용할 것인지에 대여부
	public static boolean bUseDRM = false;
	// DRM 통과 여부
	public static boolean bPassDRM = false;
	
	public static boolean bTapJoy = false;
	/**
	 * Started in onStart and stopped in onStop, apart from the focus-driven pause and resume of
	 * mAudioSystem.
	 */
	public static FMODAudioDevice fmodDevice = new FMODAudioDevice();
	
	static {
		// Runs when the class initialises, before any method here, so the FMOD library is in place
		// before the game library loads in onGameReady.
		System.loadLibrary("fmodex");
	}
	
	// 업데이트 시스템 추가
	public static CyvilorActivityUpdate Updater = null;
	/**
	 * Holds the update paths, subdomain, service and listener. onCreate fills it and gives it to
	 * the updater, and onGameReady reads LibDestPath and ResDestPath from it.
	 */
	public static CyvilorActivityUpdate.UpdateProperty property = new CyvilorActivityUpdate.UpdateProperty();
	
	// 네이티브 라이브러리가 제대로 로드 되었는지 여부.
	static boolean bLoadLibaray = false;

	
	// 쓰레드 메시지 핸들러
	protected static String UpdateResultString = "";
	/**
	 * Bound to the Looper of the thread that creates the instance, normally the UI thread via
	 * onCreate, so results posted by UpdateResult are handled there. Code 0 means nothing to
	 * update, 1 an APK to reinstall, 2 failure. Updater must still be set when a message arrives.
	 */
	Handler UpdateResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 0)
        	{
	        	// 업데이트 종료..
        		Updater.Destroy();
        		// Cleared before onGameInit so onResume and onPause stop forwarding to a destroyed
        		// updater.
        		Updater = null;
        		// 업데이트가 없을때만 게임을 초기화 한다.
        		onGameInit();
			}
        	else if (msg.what == 1)
        	{
				// 업데이트 종료..
				Updater.ApkReinstall(UpdateResultString);
				// The game is not initialised on this path; only the reinstall is requested.
				Updater.Destroy();
				Updater = null;
			}
        	else if (msg.what == 2)
        	{
				// 업데이트 종료..
				Updater.Destroy();
				// No game init here either; the application is ended instead.
				Updater = null;
				// 업데이트를 취소하면 강제로 종료..
				NativeFuntion.OnExitApplication();
			}
        }
    };
    
    /**
     * Registers this instance for system and popup callbacks. Update results reach it separately,
     * through property.Listener set in onCreate.
     */
    public CyvilorSystem()
    {
    	Log.d("CyvilorSystem", "*CyvilorSystem() called...");
    	NativeFuntion.setSystemListener(this);
    	NativeFuntion.setCyvilorPopupWebViewListener(this);
    }
    
    /**
     * Returns the activity stored by onCreate, or null before that.
     */
    public static Activity GetActivity()
    {
    	return _activity;
    }
    
    /**
     * Must run before the other static entry points, which read _activity, _CyvilorSystem and
     * mPrefs set here. Any exception is printed and swallowed, which can leave later state unset
     * and the preference edits uncommitted.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
    	
    	try {
    		_activity = activity;
    		
    		Window win = _activity.getWindow();
    		// Window features must be requested before setContentView, which comes later in this
    		// method; Android rejects the request after content is set.
    		win.requestFeature(Window.FEATURE_NO_TITLE);
    		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    		win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    		// The raw display size becomes the default content size in onGameReady and the divisor
    		// in touch scaling.
    		iScreenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
    		iScreenHeight = _activity.getWindowManager().getDefaultDisplay().getHeight();
    		
    		// 멀티 터치 배열을 초기화 한다.
    		for(int i=0; i<MaxTrace; i++)
    		{
    			// Resets every pointer slot so touches from an earlier activity do not report
    			// stale previous positions.
    			lx[i] = 0;
    			ly[i] = 0;
    			bTouch[i] = false;
    		}
    		  		
    		// An existing instance is reused across activity recreation, so its handler and
    		// listeners stay bound to the first creation.
    		if (_CyvilorSystem == null)
    		 _CyvilorSystem = new CyvilorSystem();
    	
    		
    		_CyvilorSystem.PackageName = _activity.getPackageName();
    		_CyvilorSystem.PackageSourcePath = _activity.getPackageResourcePath();
    		_CyvilorSystem.DataFolder = _activity.getApplicationInfo().dataDir;
    		
    		// A null bundle, as on a plain first launch, leaves the update system off.
    		bUseUpdateSystem = savedInstanceState != null && savedInstanceState.getBoolean("USE_UPDATE_SYSTEM", false);
    		
    		// 프리퍼런스로 최초 한번만 결정하게 한다. 적어도 프리퍼런스는 갖고 있으니까 이것을 활용한다.
    		mPrefs = activity.getSharedPreferences(RegisteryName, Context.MODE_PRIVATE);
    		// Defaults to true on the first run; writing it back below makes later runs read the
    		// same value.
    		UseHardwareAccelerate = mPrefs.getBoolean("UseHardwareAccelerate", true);
    		
    		//DRM체크여부 맞으면 패스하는 변수 저장
    		bPassDRM = mPrefs.getBoolean("PassDRM", false);
    			
    		
    		
    		// Edits build up here and are committed only at the end of the try block, after the
    		// update branch adds the subdomain and service.
    		SharedPreferences.Editor mEditor = mPrefs.edit();
    		
    		mEditor.putBoolean("UseHardwareAccelerate", UseHardwareAccelerate);
    		mEditor.putBoolean("PassDRM",bPassDRM);
    		
    		
    		// The graphic view must exist before setContentView and before onGameStart adds its
    		// views.
    		_CyvilorSystem.mGraphicSystem = new CyvilorGraphic(_activity);
    		_CyvilorSystem.mAudioSystem = new CyvilorAudio();
			_activity.setContentView(_CyvilorSystem.mGraphicSystem);
    		
    		// 업데이트 시스템 활용이면 여기서 체크한다.
    		if (bUseUpdateSystem)
    		{
    			// 서비스명 저장
    			if (UpdateSystem_Subdomain.compareTo("Cyvilor") != 0)
    				property.Subdomain = new String(UpdateSystem_Subdomain);
    			else
    				property.Subdomain = mPrefs.getString("Subdomain", "banner");

    			// Example: with UpdateSystem_Service left as Cyvilor and no saved value, Service
    			// becomes latest, which is then saved below.
    			if (UpdateSystem_Service.compareTo("Cyvilor") != 0)
    				property.Service = new String(UpdateSystem_Service);
    			else
    				property.Service = mPrefs.getString("Service", "latest");
    	    		
    			
	    		// 다운로드 경로를 정한다.
            	String ExternalPath = "";
            	// On a mounted card APKs go to <external>/Cyvilor/update; otherwise to
            	// <dataDir>/download/update.
            	if( Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED) ){
            		ExternalPath = Environment.getExternalStorageDirectory() + File.separator + UpdateSystem_ExternalDownloadPathName;
            	}else{
            		ExternalPath = _CyvilorSystem.DataFolder + "/download";
            	}	
        		property.ApkDestPath = ExternalPath + "/update";
        		// 리소스와 네이티브 라이브러리는 앱 내부 저장소에 둔다.
        		property.ResDestPath = _CyvilorSystem.DataFolder + "/download/res";
        		// The path ends in armeabi; onGameReady appends -v7a on armv7 devices.
        		property.LibDestPath = property.ResDestPath + "/libs/armeabi";
    			
        		mEditor.putString("Subdomain", property.Subdomain);
        		mEditor.putString("Service", property.Service);
        		
        		// The updater reports back through UpdateResult on this instance.
        		property.Listener = _CyvilorSystem;
        		
        		 
        		// 업데이트를 실행하지 않도록 설정된 경우
        		if (bForceDoNotRunUpdate)
        		{
        			// The update paths are still filled, so onGameReady loads the library and
        			// extra resources from the update folders.
        			onGameInit();
        		}
        		else{

        			// 업데이트 화면용 이미지 추출
        			extractFile("assets/updatebutton.png",property.ResDestPath+"/updatebutton.png" );
		  			extractFile("assets/updateboard.png",property.ResDestPath+"/updateboard.png" );
		  			extractFile("assets/updatepopup.png",property.ResDestPath+"/updatepopup.png" );
        			
            		// 업데이트 쓰레드 생성 후 업데이트 시작
	        		Updater = new CyvilorActivityUpdate(_activity, property);
	        		// The game starts only later, when UpdateResult posts code 0 and the handler
	        		// calls onGameInit.
	        		if (Updater != null)
	        			Updater.Start();
        		}
    		}
    		else
    		{
    			// Without the update system the game is initialised at once, inside onCreate.
    			onGameInit();
    		}
			
    		// Single commit for all the preference edits made in this method.
    		mEditor.commit();

    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void onStart() {
    	if (fmodDevice != null)
			fmodDevice.start();
	}

	/**
	 * Order: the view resumes first, then the updater, then native audio and game only if the
	 * library loaded, because calling a native method before its library is loaded raises
	 * UnsatisfiedLinkError.
	 */
	public static void onResume() {
		if (_CyvilorSystem != null && _CyvilorSystem.mGraphicSystem != null)
			_CyvilorSystem.mGraphicSystem.onResume();

		if (Updater != null)
			Updater.Resume();
		
		bForceReturn = false;
		
		if (bLoadLibaray)
		{
			//resume audio device
			NativeFuntion.nativeResumeAudio();
			
			Log.e("onResume", "onResume");
			NativeFuntion.nativeResumeClet();
		}
	}
	
	/**
	 * Mirrors onResume: view, updater, then native pause only after a successful library load.
	 */
	public static void onPause() {
		if (_CyvilorSystem != null && _CyvilorSystem.mGraphicSystem != null)
			_CyvilorSystem.mGraphicSystem.onPause();

		if (Updater != null)
			Updater.Pause();
		
		if (bLoadLibaray)
		{
			//pause audio device
			NativeFuntion.nativePauseAudio();
			
			Log.e("onPause", "onPause");
			NativeFuntion.nativePauseClet();
		}
		
		bForceReturn = true;
	}
	
	/**
	 * Window focus drives mAudioSystem, while FMOD follows onStart and onStop.
	 */
	public static void onGainFocus() {
		if (_CyvilorSystem != null && _CyvilorSystem.mAudioSystem != null)
			_CyvilorSystem.mAudioSystem.onResume();
	}
	
	public static void onLoseFocus() {
		if (_CyvilorSystem != null && _CyvilorSystem.mAudioSystem != null)
			_CyvilorSystem.mAudioSystem.onPause();
	}
	
	public static void onStop() {
		if (fmodDevice != null)
			fmodDevice.stop();
	}
	
    /**
     * The updater is destroyed but not cleared here. nativeDone runs on the UI thread and only
     * after a successful library load.
     */
    public static void onDestroy() {
    	// 업데이트 쓰레드 종료..
		if (Updater != null)
    		Updater.Destroy();
		
		if (bLoadLibaray)
    		GetActivity().runOnUiThread(  
    				new Runnable() {       
    					public void run() {  
    						NativeFuntion.nativeDone();
    					}
    				}
    			);
	}
	
    /**
     * Called from onCreate or the update handler. With DRM on and not yet passed, only StartDRM
     * runs and the game is not readied here; otherwise the pass flag is saved and the library load
     * and view setup follow. Example: bUseDRM true, bPassDRM false leads to StartDRM only.
     */
    public static void onGameInit() {

    	try
    	{
    		if(bUseDRM && !bPassDRM)
    		{
    			NativeFuntion.StartDRM();
    		}
    		else
    		{
    			// DRM 퍼스한 경우 저장
    			if(bPassDRM)
    			{
    				// Saves the pass so the next onCreate reads PassDRM as true and skips the DRM
    				// step.
    				SharedPreferences.Editor mEditor = mPrefs.edit();
    				mEditor.putBoolean("PassDRM", bPassDRM);
    				mEditor.commit();
    			}
    			
    	    	// onGameReady must come first: it loads the library and sets the native paths
    	    	// before onGameStart adds the views.
    	    	onGameReady();
        		onGameStart();
    		}
    	}
    	
    	catch( Exception exception )
    	{
    		exception.printStackTrace();
    	}    	
	} 
    
    /**
     * Copies src over dst through a channel transfer. A missing src does nothing and leaves any
     * existing dst as it was; otherwise dst is deleted first and its parent folders are created.
     */
    static void CopyFile(String src, String dst) throws IOException{
    	File srcF = new File(src);
		File dstF = new File(dst);
		
		if(srcF.exists())
		{
			if(dstF.exists())
			{
				dstF.delete();
			}
			
			// FileOutputStream needs the parent folder to exist.
			dstF.getParentFile().mkdirs();
			FileChannel in = (new FileInputStream(src)).getChannel();
			FileChannel out = (new FileOutputStream(dst)).getChannel();
			
			try {
				in.transferTo(0, in.size(), out);
			} catch (IOException e) {
				e.printStackTrace();
				throw e; // a partial copy is not loaded
			} finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		}
    }
    
    /**
     * Content size falls back to screen size, so touch scaling is 1:1 unless it was set earlier.
     * Load errors are printed and swallowed; if loading fails, bLoadLibaray stays false and the
     * lifecycle native calls stay off.
     */
    private static void onGameReady() throws Exception {

    	if( iContentsWidth == -1 )
			iContentsWidth = iScreenWidth;
		
		if( iContentsHeight == -1 )
			iContentsHeight = iScreenHeight;
		
		try
		{
			// Include Library 사용을 하지 않는 경우만 업데이트 디렉토리의 라이브러리를 사용한다.
			if (bUseUpdateSystem && !bForceUseIncludeLibaray)
			{
				// Example: LibDestPath <dataDir>/download/res/libs/armeabi gives
				// <dataDir>/download/res/libs/armeabi/libCyvilorLib.so.
				String libFilePath = property.LibDestPath + File.separator + "lib" + NativeLibName +".so";
				// armv7 기기는 -v7a 디렉토리의 라이브러리를 사용한다.
		    	if (System.getProperty("os.arch").contains("7"))
		    	{
		    		// An os.arch such as armv7l contains 7, which selects
		    		// .../libs/armeabi-v7a/libCyvilorLib.so instead.
		    		libFilePath = property.LibDestPath+"-v7a" + File.separator + "lib" + NativeLibName +".so";
		    	}
		    	
				// System.load needs an absolute path. If the downloaded file is absent, CopyFile
				// does nothing, and the load uses any copy already in gamelib or fails with
				// UnsatisfiedLinkError.
				String dstLibPath = _activity.getApplicationInfo().dataDir+"/gamelib" + File.separator + "lib" + NativeLibName +".so";
				CopyFile(libFilePath, dstLibPath);
				System.load(dstLibPath);

			}
			else
			{
				System.loadLibrary(NativeLibName);
			}
			
			
			// Set only after a load succeeded; it gates the native calls in onResume, onPause and
			// onDestroy.
			bLoadLibaray = true;
			
			// These setters must follow the load, since their native code lives in the library
			// just loaded.
			NativeFuntion.nativeSetDeviceResolution(iScreenWidth, iScreenHeight);
			NativeFuntion.nativeSetResourceDirectory(_CyvilorSystem.PackageSourcePath);
			NativeFuntion.nativeSetDocumentDirectory(_CyvilorSystem.DataFolder);

			if (bUseUpdateSystem)
			{
				// 추가 리소스도 경로 지정
				NativeFuntion.nativeSetDataResourceDirectory(property.ResDestPath);
			}
			
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
		catch( Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Runs even when the library failed to load, because onGameReady swallows its errors.
	 */
	private static void onGameStart() {
   		if (_CyvilorSystem.mGraphicSystem != null)
   			_CyvilorSystem.mGraphicSystem.AddViews();
	}

	public static void onGameEnd() {
	}
	
	// 업데이트 시스템에서 업데이트 완료 후 성공여부 리턴함.
	@Override
	public void UpdateResult(int ResultCode, String ResultString) {

		// Stored before posting so the handler can read it on its own thread. Example: code -1
		// posts 2; code 0 with a non-empty string posts 1; code 0 with an empty string posts 0.
		UpdateResultString = ResultString;

		if (ResultCode < 0) // 업데이트 실패
		{
			UpdateResultHandler.sendEmptyMessage(2); 
		}
		else if (UpdateResultString.length() > 0) // 무언가 업데이트가 필우하다.
		{
			UpdateResultHandler.sendEmptyMessage(1);
		}
		else
		{
			// Application 정상 실행
			UpdateResultHandler.sendEmptyMessage(0);
		}
	}
    
    // 터치 이벤트 큐.
	static MessageQueue<NativeEventArg> eventQueue = new MessageQueue<NativeEventArg>();
	
	/**
	 * Size of the per-pointer arrays, which are indexed by pointer id, so ids must stay below 255.
	 */
	static final int MaxTrace = 255;
	/**
	 * Last position sent for each pointer, reported as the previous position in up and move
	 * events.
	 */
	static int lx[] = new int[MaxTrace];
	static int ly[] = new int[MaxTrace];
	static boolean bTouch[] = new boolean[MaxTrace];    
    
    
    /**
     * 터치이벤트를 모두 꺼내서 엔진에게 넘긴다. 그 전에 네이티브 메시지 큐도 처리한다.
     */
	   public static void onPopAllTouchEvent()
	    {
	    	// Payment results are delivered to native code before the touches of each drain.
	    	onPopAllNativeMessage();
	    	// 큐에 쌓인 터치 이벤트를 모두 전달한다.
		    try
	    	{
	    		// Sends events until poll gives null.
	    		if(!eventQueue.isEmpty())
		    	{
		    		NativeEventArg event = eventQueue.poll();
	    	
		    		while (event != null)
		    		{
						NativeFuntion.nativeHandleEvent(event.type, event.arg1, event.arg2, event.arg3, event.arg4);
						event = eventQueue.poll();
		    		}
		    	}
	    	}
	    	catch( Exception e){
	    		// On any error the remaining touches are discarded, or a fresh queue is made if it
	    		// was null.
	    		Log.e("CyvilorSystem","onPopAllTouchEvent : "+e.toString());
	    		if(eventQueue==null) 
	    		{
	    			eventQueue = new MessageQueue<NativeEventArg>();
	    		}else{
	    			eventQueue.clear();
	    		}
	    	}
	    }
	   
	   /**
	    * Short form pads the last two arguments with zeros.
	    */
	   public static void onPushEvent(int type, int arg1, int arg2)
	   {
		   eventQueue.addLast(new NativeEventArg(type, arg1, arg2, 0, 0));
	   }
	   
	   public static void onPushEvent(int type, int arg1, int arg2, int arg3, int arg4)
	   {
		   eventQueue.addLast(new NativeEventArg(type, arg1, arg2, arg3, arg4));
	   }
		    
		// 멀티 터치를 지원하도록 터치 엔진 수정
	   public static void onPushTouchEvent(MotionEvent motion)
	    {
	    	// A null event is ignored.
	    	if (motion != null)
	    	{
	    		// ACTION_MASK strips the pointer index bits, so a second finger going down
	    		// compares equal to ACTION_POINTER_DOWN.
	    		int eventType = motion.getAction() & MotionEvent.ACTION_MASK;
	    		
	    		int pointerIndex;
	    		int pointerId;
	    	    
	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) 
	    		{
	    			// getActionIndex requires API level 8
	    			pointerIndex = motion.getActionIndex();
	    			pointerId = motion.getPointerId(pointerIndex);
	    		}
	    		else
	    		{
	    			// Older path: the pointer id is taken from the action bits and mapped back to
	    			// an index.
	    			pointerId = (motion.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    			pointerIndex = motion.findPointerIndex(pointerId); 
	    		}
	    	
	    		// findPointerIndex returns -1 for an unknown id, which skips the event.
	    		if (pointerIndex >= 0 && pointerId >= 0)
	    		{
    	    		// The cast applies to getX alone, so the float is truncated before scaling.
    	    		// Example: content 480 wide, screen 720, x 359.9 gives 359*480/720 = 239.
    	    		int x = (int) motion.getX(pointerIndex) * iContentsWidth / iScreenWidth;
    	    		int y = (int) motion.getY(pointerIndex) * iContentsHeight / iScreenHeight;
    	    		
	    			if (eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_POINTER_DOWN) 
	    			{
    		    			// Type 23 is a press; the current point fills both position pairs
    		    			// because there is no earlier one.
    		    			eventQueue.add(new NativeEventArg(23, x, y, x, y));
		    	    		bTouch[pointerId] = true;
		    	    		lx[pointerId] = x;
		    	    		ly[pointerId] = y;
	    			}
	    			else if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_POINTER_UP) 
	    			{
	    					// Type 24 is a release; it carries the last stored position of that
	    					// pointer, then the slot is reset.
	    					eventQueue.add(new NativeEventArg(24, x, y, lx[pointerId], ly[pointerId]));
	    					bTouch[pointerId] = false;
		    	    		lx[pointerId] = 0;
		    	    		ly[pointerId] = 0;
	    			}
	    			else if (eventType == MotionEvent.ACTION_MOVE) 
	    	    	{
                        // A move event holds every active pointer, so each one is sent as type 26
                        // with its previous position, which is then updated.
                        int eventCount = motion.getPointerCount();
                   
                        for (int i=0; i<eventCount; i++) 
                        {
                        	// A pointer id, not an index, is the array key here.
                        	int idx = motion.getPointerId(i);
                        	x = (int)motion.getX(i) * iContentsWidth / iScreenWidth;
                        	y = (int)motion.getY(i) * iContentsHeight / iScreenHeight;
                        	
    			    		eventQueue.add(new NativeEventArg(26, x, y, lx[idx], ly[idx]));
    						// 저장해 두어야 한다.
							lx[idx] = x;
							ly[idx] = y;
                        } 
	    			}
	    		}
	    	} 
	    }
	   
	/**
	 * Holds payment results until onPopAllNativeMessage passes them on.
	 */
	static MessageQueue<NativeEventArg> messageQueue = new MessageQueue<NativeEventArg>();	   

	 /**
	  * Stops at the first result native code does not accept, or at an event of any other type;
	  * that polled event is not put back, and the rest wait for the next drain.
	  */
	 public static void onPopAllNativeMessage()
	    {
	    	try
	    	{
	    		
	    		if(!messageQueue.isEmpty())
		    	{
		    		NativeEventArg event = messageQueue.poll();
		    	
		    		while(event!=null)
		    		{
		    			boolean bSendComplete = false;
		    			if(event.type==KSPAY_RESULT)
		    			{
			    			bSendComplete = NativeFuntion.nativeKSPayResult(event.arg1);
		    			}
		    			else if(event.type==BOKUPAY_RESULT)
		    			{
		    				bSendComplete = NativeFuntion.nativeBoKuResult(event.arg1);
		    			}
		    			
		    			if(bSendComplete)
		    				event = messageQueue.poll();
		    			else
		    				event = null;
		    		}
		    	}
	    	}
	    	catch(Exception e) {
	    		Log.e("CyvilorSystem","onPopAllNativeMessage :"+e.toString());
	    		if(messageQueue==null)
	    		{ 
	    			messageQueue = new MessageQueue<NativeEventArg>();
	    		}else{
	    			messageQueue.clear();
	    		}
	    		
	    	}
	    }
	 
	 /**
	  * Queued rather than passed on directly, so native code receives it during the next drain.
	  */
	 public static void onPushKsPayResult(int result) {
		 messageQueue.addLast(new NativeEventArg(KSPAY_RESULT, result, 0,0,0));		 
	 }
	 
	 /**
	  * Same as the KSPay path, with the BOKUPAY_RESULT type.
	  */
	 public static void onPushBillResult( int result)
	 {
		 messageQueue.addLast(new NativeEventArg(BOKUPAY_RESULT, result, 0,0,0));	
	 }
	 
	 /*		 KSPay	 			 		 */
	 String sndEmail = "";
	 String sndMobile = "이동전화";
	 /**
	  * Store details sent with every KSPayStart until SetStoreInfo replaces them.
	  */
	 String StoreName = "예시상점";
	 String StoreNameEng = "ExampleStore";
	 String StoreDomain = "http://www.store.example/";
	 
	 /**
	  * Overwrites the store name, English name and domain used by later KSPayStart calls.
	  */
	 @Override
	 public void SetStoreInfo(String sndStoreName, String sndStoreNameEng, String sndStoreDomain)
	 {
		 StoreName = sndStoreName;
		 StoreNameEng = sndStoreNameEng;
		 StoreDomain = sndStoreDomain;		 
	 }
	 
	 /**
	  * authFlag 1 opens KSPayWeb in auth-only mode with just the user and device; platformCode is
	  * not added to the intent.
	  */
	 @Override
	 public void AuthOnly(String UserIDX, String DeviceID, String platformCode) {
		 
		    intent = new Intent (_activity.getApplicationContext(), KSPayWeb.class);
	        
		    intent.putExtra("UserIDX", UserIDX);
		    intent.putExtra("DeviceID", DeviceID);
	        intent.putExtra("authFlag", "1");
			_activity.startActivity(intent);
	 }
	 
	 // payType = 0 -> credit, 1 -> VirtualAccount, 그 외에는 결제 종류를 넘기지 않는다
	 @Override
	 public void KSPayWithAuth(String UserIDX, String DeviceID, String platform, String GameID, String appType, String itemID, int payType, String payCode, String itemFlag, String storeID) {
		 
		 	// authFlag 2 opens KSPayWeb with the item and store details for a payment.
		 	intent = new Intent (_activity.getApplicationContext(), KSPayWeb.class);
	        
	        intent.putExtra("UserIDX", UserIDX);
	        intent.putExtra("DeviceID", DeviceID);
	        
	        intent.putExtra("authFlag", "2");
	        intent.putExtra("platform", platform);
	        intent.putExtra("GameID", GameID);
	        intent.putExtra("appType", appType);
	        intent.putExtra("itemID", itemID);
	        // payType 0 sends Credit and 1 sends VirtualAccount; any other value, 2 included,
	        // leaves payType out of the intent.
	        switch(payType)
	        {
	        case 0:
	        	intent.putExtra("payType", "Credit");
	        	break;
	        case 1:
	        	intent.putExtra("payType", "VirtualAccount");
	        	break;
	        }
	        intent.putExtra("payCode", payCode);
	        intent.putExtra("itemFlag", itemFlag);
	        intent.putExtra("rtType", "android");
	        intent.putExtra("storeID", storeID);        	

			_activity.startActivity(intent);
	 }
	 
	 /**
	  * Maps PayType 0, 1 and 2 to fixed payment method strings for KSPayStart; other values start
	  * no payment.
	  */
	 @Override
	 public void KSPay(String StoreId,String GoodName, String Amount, String OrderName, String OrderNumber, String ResultPage, int PayType) {
		 switch(PayType)
		 {
		 case 0:
			 KSPayStart(StoreId,GoodName, Amount,  OrderName,  OrderNumber,  ResultPage, "1000000000");
			 break;
		 case 1:
			 KSPayStart(StoreId, GoodName, Amount,  OrderName,  OrderNumber,  ResultPage, "0100000000" );
			 break;
		 case 2:
			 KSPayStart(StoreId, GoodName, Amount,  OrderName,  OrderNumber,  ResultPage, "0000010000" );
			 break;
		 }
		 
	 }
	 
	 /**
	  * Builds the KSPayWeb intent from order details, the stored store info and the device line
	  * number, plus fixed interest, installment, card and return-type settings.
	  */
	 public void KSPayStart(String StoreId,String GoodName, String Amount, String OrderName, String OrderNumber, String ResultPage, String Paymethod) {

	        intent = new Intent (_activity.getApplicationContext(), KSPayWeb.class);

	        intent.putExtra("sndStoreid", StoreId);
	        intent.putExtra("sndOrdername", OrderName);
	        intent.putExtra("sndOrdernumber", OrderNumber);
	        intent.putExtra("sndAmount", Amount);
	        intent.putExtra("sndGoodname", GoodName);
	        intent.putExtra("sndEmail", sndEmail);
	        intent.putExtra("sndMobile", NativeFuntion.GetPhoneNumber());
	        intent.putExtra("sndPaymethod", Paymethod);
	        intent.putExtra("sndReply", ResultPage);
	        //무이자 할부 가맹점 설정
			intent.putExtra("sndInteresttype","NONE");
	        intent.putExtra("sndInstallmenttype","0:2:3:4:5:6:7:8:9:10:11:12");

	        intent.putExtra("sndStoreName", StoreName);
	        intent.putExtra("sndStoreNameEng", StoreNameEng);
	        intent.putExtra("sndStoreDomain", StoreDomain);


	        intent.putExtra("sndShowcard", "I,M");
	        intent.putExtra("sndGoodType", "1");
	        intent.putExtra("sndCallType", "1");
	        intent.putExtra("sndRtType", "android");
	        intent.putExtra("sndCurrencytype","WON");

			_activity.startActivity(intent);
	 }
	 
	 /*		 BokuPay			 */
	@Override
	public boolean BokuPay(String MerchantID, String ApiKey, String ServiceID, String MechantName, String ProductDesc, String REFId, String Currency, String Price, String Number, boolean bDebug) {
		
		NativeFuntion.AddLog("CyvilorSystem.BokuPay() - BokuPay");
		
		// Started for a result with BOKUPAY_RESULT so onActivityResult can queue the outcome.
		intent = IntentProvider.newIntent(_activity.getApplicationContext());
		intent.putExtra("com.boku.mobile.android.merchant-id", MerchantID);
		intent.putExtra("com.boku.mobile.android.api-key", ApiKey);
		intent.putExtra("com.boku.mobile.android.service-id", ServiceID);
		intent.putExtra("com.boku.mobile.android.sub-merchant-name", MechantName);
		intent.putExtra("com.boku.mobile.android.product-description", ProductDesc);
		
		// Optional fields are added only when non-empty; an empty string leaves the key out. These
		// strings must not be null, as length() is called on them.
		if(REFId.length() > 0)
			intent.putExtra("com.boku.mobile.android.row-ref", REFId);
		if(Currency.length() > 0)
			intent.putExtra("com.boku.mobile.android.currency", Currency);
		if(Price.length() > 0)
			intent.putExtra("com.boku.mobile.android.price-inc-salestax", Price);
		if(Number.length() > 0)
			intent.putExtra("com.boku.mobile.android.test-msisdn", Number);		
		
		intent.putExtra("com.boku.mobile.android.debug-logs", bDebug);
		NativeFuntion.AddLog("CyvilorSystem.BokuPay() - startActivityForResult");
		_activity.startActivityForResult(intent, BOKUPAY_RESULT);
		
		// Returns true whenever the launch call returns.
		return true;
	}
	
	/**
	 * The host activity forwards its results here; the return value tells it whether the request
	 * code was handled. data must be non-null and carry a numeric result code.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean bResult = false;
		
		if (requestCode == BOKUPAY_RESULT) {
			String Result_code = data.getStringExtra("com.boku.mobile.android.result-code");
            String Result_msg = data.getStringExtra("com.boku.mobile.android.result-message");
            String boku_trxid = data.getStringExtra("com.boku.mobile.android.transaction-id");
            
            NativeFuntion.AddLog("CyvilorSystem.onActivityResult() - [BOKUPAY] Code:" + Result_code + ", Message:" + Result_msg + ", BokuTrxID:" + boku_trxid);
			int rslt = Integer.parseInt(Result_code);
 
			// Inverts the Boku code for native code: result code 0 is queued as 1, and any other
			// code, such as 5, as 0.
			if (rslt==0) rslt=1; else rslt=0;
			onPushBillResult(rslt);
			
			bResult = true;
		}
		else if (requestCode == APKUPDATE_RESULT)
		{
			NativeFuntion.AddLog("CyvilorActivity.onActivityResult(APKUPDATE_RESULT, " + resultCode + ") ApkReinstall Canceled!");
			
			// Any result for the APK reinstall request, whatever resultCode, ends the application.
			NativeFuntion.OnExitApplication();
			
			bResult = true;
		}
		
		return bResult;
	}
    
    
	/**
	 * Logs name and size of each file in a DataFolder subfolder. listFiles returns null for a
	 * missing folder, so the folder must exist.
	 */
	public static void showDataFileList(String subpath)
	{
		File path = new File(GetInstance().DataFolder+File.separator+subpath);

		File[] list = path.listFiles();
		for (int i = 0; i < list.length; i++) {
			Log.w("list","file : " + subpath+File.separator+list[i].getName() + "   size : " + list[i].length());
		}
		
	}
	
	
	/**
	 * Copies one APK entry, named like assets/updatebutton.png, to dst, replacing any existing
	 * file. Errors are printed and swallowed.
	 */
	public static void extractFile(String src, String dst)
	{
		try{
			File localFile = new File(dst);
			// The mkdirs result is ignored; it is false when the folder already exists.
			if (localFile.getParentFile().mkdirs())
			{
			}
			
			ZipFile zipFile = new ZipFile(_CyvilorSystem.PackageSourcePath);
			ZipEntry zipEntry = zipFile.getEntry(src);
		
			InputStream fileContents = zipFile.getInputStream(zipEntry);
			BufferedInputStream in = new BufferedInputStream(fileContents, 8096);
		
			int CopyBufLen = 8096;
			byte[] buffer = new byte[CopyBufLen];
			
			int len = 0;
			
			// The old file is deleted only after the entry has opened, so a missing entry leaves
			// it in place.
			localFile.delete();
			localFile.createNewFile();
			OutputStream out = new FileOutputStream(localFile);
		
			len = in.read(buffer, 0, CopyBufLen);
			// read returns -1 at the end of the entry, which ends the loop.
			while (len > 0) {
				out.write(buffer, 0, len);
				len = in.read(buffer, 0, CopyBufLen);
			}
			
			out.close();
			in.close();
			zipFile.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Copies lib/armeabi/<iniPath> from the APK to <DataFolder>/lib/<iniPath>, then stamps it with
     * the entry time.
     */
    public void extractLib(String iniPath)
    {
    	try
    	{
    		File localFile = new File(DataFolder+"/lib/"+iniPath);
    		
    		ZipFile zipFile = new ZipFile(PackageSourcePath);
    		ZipEntry zipEntry = zipFile.getEntry("lib/armeabi/"+iniPath);
    		
    		if(localFile.exists())
    		{
    			Log.w("CyvilorActivity","File M2R File size :"+localFile.length());
    			Log.w("CyvilorActivity","Zip M2R File size :"+zipEntry.getSize());
    			
    			// Size alone decides the skip: a 1,024-byte local file and a 1,024-byte entry
    			// count as current even if their bytes differ.
    			if(localFile.length() == zipEntry.getSize())
    			{
    				Log.w("CyvilorActivity","File M2R File time :"+localFile.lastModified());
        			Log.w("CyvilorActivity","Zip M2R File time :"+zipEntry.getTime());
    				zipFile.close();
    				return;
    			}

    		}
    		
    		InputStream fileContents = zipFile.getInputStream(zipEntry);
    		BufferedInputStream in = new BufferedInputStream(fileContents, 8096);
    		
    		System.out.println("Got the input stream...");
    		
    		int CopyBufLen = 8096;
    		byte[] buffer = new byte[CopyBufLen];
    		
    		int len = 0;
    		
    		localFile.getParentFile().mkdirs();
    		localFile.createNewFile();
    		OutputStream out = new FileOutputStream(localFile);
    		
    		System.out.println("Got the output stream...");
    		
    		len = in.read(buffer, 0, CopyBufLen);
    		while (len > 0) {
    			out.write(buffer, 0, len);
    			len = in.read(buffer, 0, CopyBufLen);
    		}
    		
    		out.close();
    		in.close();
    		zipFile.close();
    		
    		System.out.println("Check File result");
    		
    		Log.w("CyvilorActivity","File M2R File size :"+localFile.length());
			Log.w("CyvilorActivity","Zip M2R File size :"+zipEntry.getSize());
			Log.w("CyvilorActivity","File M2R File time :"+localFile.lastModified());
			Log.w("CyvilorActivity","Zip M2R File time :"+zipEntry.getTime());
    		
    		// Gives the copy the entry time.
    		localFile.setLastModified(zipEntry.getTime());
    		Log.w("CyvilorActivity","File M2R File time set to:"+localFile.lastModified());
    	}catch( Exception e ){
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Unpacks every APK entry, not only assets, under <DataFolder>/<targetDir>, keeping entry
     * paths. Example: entry assets/a.png with targetDir x lands at <DataFolder>/x/assets/a.png.
     */
    public void extractAssetFileFromApk3(String sourceDir, String targetDir){
    	  
    	  try
    	  {
	    	  byte[] buffer = new byte[8096];
	    	  
			  ZipFile zipFile = new ZipFile(PackageSourcePath);
			  
			  Enumeration<? extends ZipEntry> files = zipFile.entries();
			  
			  while(files.hasMoreElements())
			  {
				  ZipEntry entry = files.nextElement();
				  
				  String entryName = entry.getName();
				  
				  String fileName = DataFolder+File.separator+targetDir+File.separator+entryName;
				  File entryFile = new File(fileName);
				  
				  if(entry.isDirectory())
				  {
					  if(!entryFile.exists())
					  {
						  Log.w("Unzip", "Mkdir : " + fileName);
						  entryFile.mkdirs();
					  }
					  
				  }
				  else
				  {
					  long compeSize = entry.getCompressedSize();
					  long orgSize = entry.getSize();

					  
					  // Nested entries need their parent folders; a failed mkdirs throws, and the
					  // catch below ends the whole extraction.
					  if(entryName.indexOf("/") != -1)
					  {
						  File parent = entryFile.getParentFile();
			
						  if (!parent.exists()) {
							// 폴더가 만들어 졌는지 확인
							if (!parent.mkdirs()) {
								throw new IOException("Unable to create folder " + parent);
							}
						  }
					  }
					  
					  // An existing file is kept whatever its size, so a half-written file from an
					  // earlier run is not replaced.
					  if(!entryFile.exists())
					  {
						
						  Log.i("Unzip", "Unzip Start : " + fileName);
						  InputStream fileContents =  zipFile.getInputStream(entry);
						  
						  BufferedInputStream bufferInputStream = new BufferedInputStream(fileContents, 8096);

			    		  
			    		  entryFile.createNewFile();
			    		  OutputStream fileOutputStream = new FileOutputStream(entryFile);
			    		  
			    		  int count = 0;
			    		  
			    		  count = bufferInputStream.read(buffer, 0, 8096);
			    		  while (count > 0) {
			    			fileOutputStream.write(buffer, 0, count);
			    			count = bufferInputStream.read(buffer, 0, 8096);
			    		  }
			    		  
			    		  fileOutputStream.close();
			    		  
			    		  bufferInputStream.close();
			    		 
			    		  Log.i("Unzip", "Unzip End : CompSize[" + compeSize + "] -> OrgSize[" + orgSize+"]");
					  }
				  }
			  }
    	  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
		  
    }
	/**
	 * Recursively copies an assets folder to destPath and returns true when the path lists
	 * children (a folder), false for a leaf or on error. Depth 0 uses bare names, deeper calls
	 * prefix the folder. Example: at depth 0 fonts lists a.ttf, so fonts/a.ttf has no children,
	 * returns false, and is copied to destPath/fonts/a.ttf.
	 */
	public boolean extractAllAssetFileFromApk2(String directory,int depth,String destPath) {

		boolean result = true;
		try
		{
		byte[] buffer = new byte[8096];
		String[] fileList;
		fileList = _activity.getAssets().list(directory); //assets 폴더 하위 목록을 불러옴
		
		if (fileList.length == 0) {
			//file
			result = false;
		}
		else
		{
		int count = fileList.length;
		
		for(int i=0; i < count; i++){
			String filename = null;
			if(depth == 0)
				filename = fileList[i]; // 현재파일
			
			else
				filename = directory+"/"+fileList[i]; // 하위리스트 파일
			
			Log.i("APKExtracter","File  :" + filename);
			//현재 파일이 디렉토리인지 파일인지 파악.
			if(extractAllAssetFileFromApk2(filename,depth+1,destPath))
			{
				//directory
				Log.i("APKExtracter","Folder  :" + filename);
				// Reached after the recursion copied this folder's contents, so the folder may
				// already exist.
				File f = new File(destPath+"/"+filename);
				if(!f.exists()){
					Log.d("APKExtracter","Mkdir :" + destPath+"/"+filename);
					f.mkdir();
				}
				
			}
			else 
			{
				//file
				File f = new File(destPath+"/"+filename);
				
				// Existing files are kept, whatever their size.
				if(!f.exists()){
					InputStream is = _activity.getAssets().open(filename);
				 
					BufferedInputStream bis = new BufferedInputStream(is);
					f.getParentFile().mkdirs();
					FileOutputStream fw = new FileOutputStream(destPath+"/"+filename);
					Log.d("APKExtracter","File  :" + destPath+"/"+filename );
		    		
		    		// Read 파일 읽기
		    		int size = 0;
					// Copies while available() reports buffered bytes; a read of zero or less also
					// stops the loop.
					while(bis.available() > 0){
						int read = bis.read(buffer);
						if (read <= 0)
							break;
						fw.write(buffer, 0, read);					
						size += read;
					}
						
		        
					fw.close();
					bis.close();
					// 저장된 파일의 길이를 체크하기 위해..
		            
					Log.d("APKExtracter","Complete : size = " + size);
				}
				
			}
		} 
		}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Copies the files directly under one assets folder into DataFolder flat, so the folder prefix
	 * is dropped. Example: data/a.bin goes to <DataFolder>/a.bin. Existing files are skipped and
	 * subfolders are not walked.
	 */
	private void extractAllAssetFileFromApk(String directory)
	{
		try
		{
    	byte[] buffer = new byte[8096];
		String[] fileList;
		fileList = _activity.getAssets().list(directory); //assets 폴더 하위 목록을 불러옴
		
		int count = fileList.length;
		
		for(int i=0; i < count; i++){
			Log.i("APKExtracter","Test  :" + directory+"/"+fileList[i]);
			
			File file = new File(DataFolder+"/"+fileList[i]);
			
			if(!file.exists())
			{
				InputStream is = _activity.getAssets().open(directory+"/"+fileList[i]);
	     
				BufferedInputStream bis = new BufferedInputStream(is);
				FileOutputStream fw = new FileOutputStream(DataFolder+"/"+fileList[i]);
				Log.d("APKExtracter","File  :" + fileList[i]);
		    		
		    		// Read 파일 읽기
					while(bis.available() > 0){
						int read = bis.read(buffer);
						if (read <= 0)
							break;
						fw.write(buffer, 0, read);						
					}
		        
					fw.close();
					bis.close();
		            
					Log.d("APKExtracter","Complete");
			}
		}    
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies assets/<iniPath> from the APK to <DataFolder>/<iniPath>, with the same size-based
	 * skip as extractLib. Parent folders are not created, and only IOException is caught here.
	 */
	private void extractAssetFileFromApk(String iniPath) {
		
		
		String m2rFile = DataFolder+"/"+iniPath;
		
		try {
    		File localFile = new File(m2rFile);
    		
    		ZipFile zipFile = new ZipFile(PackageSourcePath);
    		ZipEntry zipEntry = zipFile.getEntry("assets/"+iniPath);
    		
    		if(localFile.exists())
    		{
    			Log.w("CyvilorActivity","File M2R File size :"+localFile.length());
    			Log.w("CyvilorActivity","Zip M2R File size :"+zipEntry.getSize());
    			
    			if(localFile.length() == zipEntry.getSize())
    			{
    				Log.w("CyvilorActivity","File M2R File time :"+localFile.lastModified());
        			Log.w("CyvilorActivity","Zip M2R File time :"+zipEntry.getTime());
    				return;
    			}

    		}
    		
    		
    		InputStream fileContents = zipFile.getInputStream(zipEntry);
    		BufferedInputStream in = new BufferedInputStream(fileContents, 8096);
    		
    		System.out.println("Got the input stream...");
    		
    		int CopyBufLen = 8096;
    		byte[] buffer = new byte[CopyBufLen];
    		
    		int len = 0;
    		
    		localFile.createNewFile();
    		OutputStream out = new FileOutputStream(localFile);
    		
    		System.out.println("Got the output stream...");
    		
    		len = in.read(buffer, 0, CopyBufLen);
    		while (len > 0) {
    			out.write(buffer, 0, len);
    			len = in.read(buffer, 0, CopyBufLen);
    		}
    		
    		out.close();
    		in.close();
    		
    		System.out.println("Check File result");
    		
    		Log.w("CyvilorActivity","File M2R File size :"+localFile.length());
			Log.w("CyvilorActivity","Zip M2R File size :"+zipEntry.getSize());
			Log.w("CyvilorActivity","File M2R File time :"+localFile.lastModified());
			Log.w("CyvilorActivity","Zip M2R File time :"+zipEntry.getTime());
    		
    		localFile.setLastModified(zipEntry.getTime());
    		Log.w("CyvilorActivity","File M2R File time set to:"+localFile.lastModified());
    		
		}
		catch(IOException e) 
		{
			e.printStackTrace();
		}

	}
	
	//-------------------------------------------
   public static int chmod(File path, int mode)
           throws Exception
   {
       // Calls android.os.FileUtils.setPermissions through reflection with the given mode, -1 for
       // uid and gid, and returns its result. Any lookup or call failure propagates to the caller.
       Class<?> fileUtils = Class.forName("android.os.FileUtils");
       Method setPermissions = 
           fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);

       
       return (Integer)setPermissions.invoke(null, new Object[]{path.getAbsolutePath(), mode, -1, -1});
   }
   
   
	 /**
	 * 진동 발생시킨다.
	 * @param miliseconds 진동 지속 시간 - 1000분의 1초
	 */
	@Override
	public void CallVibration(int miliseconds) {
		// The length is in milliseconds, as the javadoc says.
		Vibrator v = (Vibrator)_activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(miliseconds);
	}

	/**
	 * 현재 비행기 모드 여부를 판정한다.
	 * @return 비행기모드 사용 시에는 트루를 리턴한다.
	 */
	@Override
	public boolean GetAirplaneModeState() {
		try {
            // Any value above 0 counts as on; a missing setting is printed and treated as off.
            if(Settings.System.getInt(_activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) > 0) {
               return true;
            }
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
	}
	/**
	 * 디바이스의 내부 IP주소를 가져온다.
	 * "et"로 시작하는 인터페이스의 주소를 우선 사용하고, 없으면 다른 인터페이스의 주소를 사용한다.
	 * @return 디바이스 내부 IP 문자열, 찾지 못하면 "127.0.0.1"
	 */
	@Override
	public String getLocalIpAddress() {
		String ipaddress = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				if (intf.getDisplayName().startsWith("et")) {
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
	                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress())
	                    	return inetAddress.getHostAddress();
					}
				}
				else {
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress())
							ipaddress = inetAddress.getHostAddress();
					}
				}
			}
			if (ipaddress == null)
				ipaddress = "127.0.0.1";
		} catch (Exception ex) {
			ipaddress = null;
		}
		return ipaddress;
	}
	/**
	 * su 실행이 가능하면 루팅된 기기로 판정한다.
	 * @return 루팅된 기기이면 T
	 */
	@Override
	public boolean GetCheckLooting() {
		boolean result = false;
		
		try{
			// exec throws when no su can be started, leaving false; a started process is destroyed
			// at once.
			Runtime.getRuntime().exec("su").destroy();
			result = true;
		}
		catch (Exception e){ }

		return result;
	}
	/**
	 * 시스템 국가 코드 정보 문자열을 돌려준다.
	 * @return 시스템 국가 코드 정보 문자열
	 */
	@Override
	public String GetCountryCode() {
		return Locale.getDefault().getCountry();
	}
	/**
	 * 디바이스 ID를 문자열로 돌려준다.
	 * 디바이스 ID를 가저올 수 없을 때는 대신 모델명을 리턴한다.
	 * @return 디바이스 ID 또는 모델명
	 */
	@Override
	public String GetDeviceID() {
		String deviceId = null;
		try{
			// A null id, or any exception such as a missing phone permission, falls back to the
			// model name.
			deviceId = ((TelephonyManager)_activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (deviceId == null)
				deviceId = Build.MODEL;
		}
		catch (Exception e){
			deviceId = Build.MODEL;
		}
		return deviceId;
	}
	/**
	 * 시스템 언어 코드 정보 문자열을 돌려준다.
	 * @return 시스템 언어 코드 정보 문자열
	 */
	@Override
	public String GetLanguageCode() {
		return Locale.getDefault().getLanguage();
	}
	/**
	 * 기기의 모델명을 문자열로 돌려준다.
	 * @return 모델명
	 */
	@Override
	public String GetModelType() {
		return Build.MODEL;
	}
	/**
	 * 기기의 전화번호를 문자열로 돌려준다
	 * @return 전화번호 문자열
	 */
	@Override
	public String GetPhoneNumber(){
       TelephonyManager telManager = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
	   // getLine1Number can return null or an empty string when the number is unknown.
	   return telManager.getLine1Number();
	}
	/**
	 * 데이터 통신이 연결된 상태이면 T, 아니면 F
	 */
	@Override
	public boolean IsEnableDataConnect() {
	   TelephonyManager telManager = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
	   return (telManager.getDataState() == TelephonyManager.DATA_CONNECTED);
	}
	/**
	 * 현재 Wifi가 켜져 있으면 T, 아니면 F
	 */
	@Override
	public boolean IsEnableWifi() {
	    WifiManager wifiManager = (WifiManager)_activity.getSystemService(Context.WIFI_SERVICE);	
    
	    return (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
	}
	/**
	 * Application 종료
	 */
	@Override
	public void OnExitApplication() {
		// finish runs on the UI thread whichever thread native code calls from.
		_activity.runOnUiThread(  
			new Runnable() {       
				public void run() {  
					Log.w("CyvilorActivity","*finish ");
					_activity.finish();
				}
			}
		);
	}

	@Override
	public void OnMessage(String msg) {
		Log.w("CyvilorActivity","*OnMessage : "+msg);
	}
	/**
	 * 웹 브라우저를 열어서 해당 URL을 디스플레이하게 한다.
	 * @param url 웹 브라우저를 열 주소 문자열
	 */
	@Override
	public void OnURLOpen(String url) {
		// startActivity throws ActivityNotFoundException when no app handles the URL.
		Uri uri = Uri.parse(url);
		Intent it  = new Intent(Intent.ACTION_VIEW,uri);
		_activity.startActivity(it);
	}
	/**
	 * 실행 중인 서비스와 프로세스를 로그로 남기고, 자신을 제외한 태스크를 킬하는 작업을 시작한다.
	 * @param exceptPackage	로그에만 남긴다.
	 */
	public void TaskClearAll(String exceptPackage) 
	{
		Log.e("TaskClearAll", "exceptPackage name = " + exceptPackage);
		// Caps how many running services are listed.
		int maxNum = 255;
		ActivityManager am = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServicesList = am.getRunningServices(maxNum);		
		int listSize = runningServicesList.size();
		
		for (int i=0; i<listSize; i++)
		{
		ActivityManager.RunningServiceInfo serviceInfo = runningServicesList.get(i);
		Log.d("RunningServiceInfo", "service.getPackageName() = " + serviceInfo.service.getPackageName() + " service.pid = " + serviceInfo.pid + " service.process = " + serviceInfo.process);
		}
		
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();  
		listSize = runningAppProcessesList.size();
		for (int i=0; i<listSize; i++)
		{
			ActivityManager.RunningAppProcessInfo Info = runningAppProcessesList.get(i);
			Log.d("RunningAppProcessInfo", "processName = " + Info.processName);
		}
		// Shown here with a 0 to 100 horizontal bar; TaskKiller advances it and dismisses it when
		// done.
		ProgressDialog		mProgress; 
	    mProgress = new ProgressDialog(_activity);
	    mProgress.setMax(100);
	    mProgress.setCancelable(false);
	    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgress.show();		
		new TaskKiller().execute(_activity, mProgress); 		
	}
	/**
	 * 실행 중인 태스크와 서비스의 패키지명을 구분자로 이어서 돌려준다.
	 */
	@Override
	public String GetRunApplicationPkgNameList(String seperator)
	 {
		// The result starts with the separator and each name is followed by one. Example:
		// separator ; with tasks a and b and service c gives ;a;b;c;. A package appears once per
		// task or service.
		String Result = new String();
		ActivityManager am = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningRunningTaskInfoList = am.getRunningTasks(255);		
		int listSize = runningRunningTaskInfoList.size();
		
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();  
		int appListSize = runningAppProcessesList.size();
		
		List<ActivityManager.RunningServiceInfo> runningServicesList = am.getRunningServices(255);
		int serviceListSize = runningServicesList.size();
		
		Result += seperator;
		for (int i=0; i<listSize; i++)
		{
			ActivityManager.RunningTaskInfo Info = runningRunningTaskInfoList.get(i);
			Log.d("RunningTaskInfo", "topActivity.getPackageName() = " + Info.topActivity.getPackageName());
			Result += Info.topActivity.getPackageName();
			Result += seperator;
		}
		
		for (int i=0; i<appListSize; i++)
		{
			ActivityManager.RunningAppProcessInfo info = runningAppProcessesList.get(i);
		}
		
		for (int i=0; i<serviceListSize; i++)
		{
			ActivityManager.RunningServiceInfo serviceInfo = runningServicesList.get(i);
			Log.d("RunningServiceInfo", "service.getPackageName() = " + serviceInfo.service.getPackageName());
			Result += serviceInfo.service.getPackageName();
			Result += seperator;			
		}
		
		return Result;
	}

	/*PUSH 테스트 코드*/
	public void testPushRegister() {		
		// Asks the C2DM service to register, passing a broadcast PendingIntent that identifies
		// this app.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(_activity, 0, new Intent(), 0));
		_activity.startService(registrationIntent);
    }
	
	public void testPushUnregister() {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(_activity, 0, new Intent(), 0));
        _activity.startService(unregIntent);
	}
	
	
    /**
     * Only REGISTRATION broadcasts lead to further handling.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        }
    }	
	private void handleRegistration(Context context, Intent intent) {
	    intent.getStringExtra("registration_id"); 
	    if (intent.getStringExtra("error") == null && intent.getStringExtra("unregistered") == null) {
	    }
	}



	/**
	 * Lazily creates the shared instance. Creating it on a thread without a Looper makes the
	 * handler field throw, so the first call should be on the UI thread.
	 */
	protected static CyvilorSystem GetInstance()
	{
		if (_CyvilorSystem == null)
			_CyvilorSystem = new CyvilorSystem();
		
		return _CyvilorSystem;
	}



	@Override
	public boolean GetUseHardwareAccelrate() {
		return UseHardwareAccelerate;
	}
	
	@Override
	public void SetUseHardwareAccelerate(boolean bUse) {
	    	// Saved at once so the next onCreate reads the new value.
	    	UseHardwareAccelerate = bUse;
	    	
	    	SharedPreferences.Editor mEditor = mPrefs.edit();
    		mEditor.putBoolean("UseHardwareAccelerate", bUse);
    		mEditor.commit();
						
	    	Log.e("CyvilorSystem", "*SetUseHardwareAccelerate UseHardwareAccelerate = " + UseHardwareAccelerate);
	}
	
	@Override
	public int GetBatteryLevel() {
		// A null receiver returns the last sticky battery broadcast without registering anything.
		// The level is raw, not divided by the scale extra, and -1 when missing.
		Intent batteryIntent = _activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return batteryIntent.getIntExtra("level", -1);
	}
	private int iBatteryLevel;


	@Override
	public void onCanceled() {
		// Certification outcome codes for native code: 1 success, 2 canceled, 3 failed.
		NativeFuntion.nativeCyvilorCerficationResult(2);
		
	}

	@Override
	public void onFailed() {

		NativeFuntion.nativeCyvilorCerficationResult(3);
	}

	@Override
	public void onSucceeced() {
		
		NativeFuntion.nativeCyvilorCerficationResult(1);
	}
	
	 static String tempUrl;
	
	@Override
	public void CreateCyvilorPopupWebView(final String url) {
		tempUrl = url;
		
		// The dialog must be built on the UI thread, so creation is posted there with the captured
		// url.
		_activity.runOnUiThread(  
				new Runnable() {       
					public void run() {
						CyvilorPopupWebDialog bp = new CyvilorPopupWebDialog(_activity, url);
						bp.show();					
			       } 
			    });
	}
	
	/**
	 * Works off the UI thread. For each running task of another package on API 8 or later, it
	 * looks for the process with the same name. If that process is visible, it kills it, asks for
	 * a background kill of the package and stops that process's services. Progress is the share of
	 * tasks handled.
	 */
	private class TaskKiller extends AsyncTask<Object, Integer, Long> 
	{
	ProgressDialog mProgress;
	Activity activity;
	    @Override
	    protected Long doInBackground(Object... params) 
	    {
	    	activity = (Activity)params[0];
	    	mProgress = (ProgressDialog)params[1];
	    	ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningRunningTaskInfoList = am.getRunningTasks(255);		
			int listSize = runningRunningTaskInfoList.size();
			
			List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();  
			int appListSize = runningAppProcessesList.size();
			
			List<ActivityManager.RunningServiceInfo> runningServicesList = am.getRunningServices(255);
			int serviceListSize = runningServicesList.size();
			String exceptPackage = activity.getPackageName();
			
			for (int i=0; i<listSize; i++)
			{
				ActivityManager.RunningTaskInfo Info = runningRunningTaskInfoList.get(i);
				Log.d("RunningTaskInfo", "topActivity.getPackageName() = " + Info.topActivity.getPackageName());
	
				// Skips this app's own task; before FROYO every task only gets the failure log.
				if (!(exceptPackage.compareTo(Info.topActivity.getPackageName()) == 0)&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
				{
					// killBackgroundProcesses는 API Level 8 이상에서만 사용할 수 있다.
					for (int j=0; j<appListSize; j++)
					{
						ActivityManager.RunningAppProcessInfo AppInfo = runningAppProcessesList.get(j);
						if( AppInfo.processName.compareTo(Info.topActivity.getPackageName()) == 0)
						{
							Log.d("RunningTaskInfo", "processName = " + AppInfo.processName+" pid = "+AppInfo.pid+" important"+AppInfo.importance+" reason pid"+AppInfo.importanceReasonPid);
			                // 화면에 보이는 프로세스일 경우에만 킬.
							if(AppInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
							{
								//kill process
								android.os.Process.killProcess(AppInfo.pid);
								
								//kill service
								am.killBackgroundProcesses(Info.topActivity.getPackageName()); 		
							
								
								for (int k=0; k<serviceListSize; k++)
								{
									ActivityManager.RunningServiceInfo serviceInfo = runningServicesList.get(k);
									if (serviceInfo.process.compareTo(Info.topActivity.getPackageName())==0) {
										Log.d("RunningServiceInfo", "service.getPackageName() = " + serviceInfo.service.getPackageName()+" service.pid = "+serviceInfo.pid+" service.process = "+serviceInfo.process);
										// The intent names the package as its action.
										Intent it = new Intent(Info.topActivity.getPackageName());
										CyvilorSystem._activity.stopService(it);  
									}
								}
							}
						}							
					}
				}
				else
				{
					// Task Kill이 불가능 한 경우
					Log.d("RunningTaskInfo", "Task kill failed || topActivity.getPackageName() = " + Info.topActivity.getPackageName());						
				}
	    	    // Integer share of tasks handled. Example: 3 tasks give 33, 66, 100. listSize is
	    	    // at least 1 whenever the loop body runs.
	    	    publishProgress(new Integer[]{(i+1) * 100 / listSize});
			}
	        return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... progress)
	    {
	    	// Also sets the activity's own window progress.
	    	CyvilorSystem._activity.setProgress(progress[0]);
	    	mProgress.setProgress(progress[0]);

	    	Log.d("ProgressTask","Progress = "+progress[0]+"%");
	    }
	    
	    @Override
	    protected void onPostExecute(Long result) 
	    {
	    	// Closes the dialog shown by TaskClearAll once every task is processed.
	    	mProgress.dismiss();
	    }
	}

	}
