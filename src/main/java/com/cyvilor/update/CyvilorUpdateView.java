/*
 * Runs an update check and download on a background thread, draws its progress full-screen and
 * reports the outcome to a listener. The constructor starts a worker that calls CyvilorUpdate in
 * order: CheckDownload, three image loads, CreateDownloadA, a wait for the popup tap,
 * CreateDownloadB, RunDownload, then a wait until onDraw has drawn the finished totals. Progress
 * lives in static fields guarded by DownloadSync; the static Reset/Run/Backup/RollbackProgress
 * methods write them and onDraw reads them. A 50 ms timer posts redraws and enforces a 10-second
 * timeout armed by ResetTimeOut. Outcomes go out as an ExitRunnableCode posted to the main-thread
 * Handler, where ExitRunnable calls the listener or shows a dialog.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.cyvilor.NativeFuntion;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor re-creates the static locks, handler, dialog and progress fields, so a new
 * instance replaces the shared state of any earlier one. The static methods must not run before
 * the first instance exists, because DownloadSync, TimeOutSync and MyHandler are only assigned
 * there.
 */
public class CyvilorUpdateView extends View implements NativeFuntion.CyvilorViewListener
{
	protected CyvilorUpdate Update;
	protected NativeFuntion.CyvilorUpdateResultListener Listener;
	protected Bitmap BG;
	protected Bitmap BGPopup;
	protected Bitmap BGButton;
	/**
	 * Eased pixel width of the current-file bar, from 0 to 394, stepped once per onDraw.
	 * ProgressAniSum does the same for the total bar.
	 */
	protected float ProgressAni;
	protected float ProgressAniSum;
	/**
	 * Frame counter that drives the pulsing bar colour.
	 */
	protected int ColorAni;
	protected Paint Color;
	/**
	 * DownloadPos is the byte count done in the current item and DownloadLen is that item's size.
	 * DownloadPosSum adds up the lengths of finished items, and DownloadLenSum is the total for
	 * the batch. The Real variants count only items marked real, for the speed figure.
	 */
	protected static int DownloadPos;
	protected static int DownloadPosSum;
	protected static int DownloadPosSumReal;
	protected static int DownloadLen;
	protected static int DownloadLenReal;
	protected static int DownloadLenSum;
	/**
	 * DownloadNumber is the 1-based number of the current item after the first new progress.
	 * DownloadCount is the number of items in the batch.
	 */
	protected static int DownloadNumber;
	protected static int DownloadCount;
	protected static String DownloadName;
	protected static String DownloadTitle;
	protected static String DownloadErrorMessage;
	protected static ProgressDialog DownloadErrorDialog;
	protected static String DownloadLauncherName;
	/**
	 * Start time in ms for the speed figure. resumeThread moves it forward by the paused span,
	 * which DownloadPause records.
	 */
	protected static long DownloadBegin;
	protected static long DownloadPause;
	/**
	 * Set once the worker is past image loading. Until then, and while any bitmap is null, onDraw
	 * shows only the waiting message.
	 */
	protected static boolean DownloadVisible;
	/**
	 * True while the confirm popup is up. The worker sets it once all three images load, and
	 * onDraw clears it after the tap is confirmed.
	 */
	protected static boolean DownloadIsPopupShow;
	protected static boolean DownloadIsPopupPush;
	/**
	 * Button hit area. onDraw writes it in screen coordinates and onTouchEvent reads it.
	 */
	protected static Rect DownloadPopupRect;
	/**
	 * Set by onTouchEvent when a press and release both land in the popup button. The worker polls
	 * it before it starts downloading.
	 */
	protected static boolean DownloadCheckDone;
	/**
	 * Set by onDraw once it has drawn a complete total. The worker waits for it before reporting
	 * success.
	 */
	protected static boolean DownloadDoneByDraw;
	/**
	 * Snapshot of the ten progress fields, taken by BackupProgress and restored by
	 * RollbackProgress.
	 */
	protected static int BackupPos;
	protected static int BackupPosSum;
	protected static int BackupPosSumReal;
	protected static int BackupLen;
	protected static int BackupLenReal;
	protected static int BackupLenSum;
	protected static int BackupNumber;
	protected static int BackupCount;
	protected static String BackupName;
	protected static String BackupTitle;
	protected static Object DownloadSync;
	protected Thread DownloadThread;
	protected Runnable InvalidateRunnable;
	/**
	 * Guards TimeOutConnection and TimeOutBegin. A TimeOutBegin of -1 means no timeout is armed.
	 */
	protected static Object TimeOutSync;
	protected static HttpURLConnection TimeOutConnection;
	protected static long TimeOutBegin;
	
	/**
	 * -9999 means no outcome yet. Each code is posted only while it is still -9999, so the worker
	 * and the back key cannot both post an outcome. The cancel button of the -2 dialog restores
	 * -9999.
	 */
	protected int ExitRunnableCode;
	protected Runnable ExitRunnable;
	protected static Runnable ErrorRunnable;
	protected static Handler MyHandler;
	
	protected Timer DownloadTimer;
	protected TimerTask DownloadAnimation;
	
	public CyvilorUpdateView( Activity activity, NativeFuntion.CyvilorUpdateResultListener listener, String domain, String subdomain, String service, String apkfolder, String resfolder )
	{
		super( activity );
		
		Listener = listener;
		Update = new CyvilorUpdate( activity, domain, subdomain, service, apkfolder, resfolder );
		
		ProgressAni = 0.0f;
		ProgressAniSum = 0.0f;
		ColorAni = 0;
		Color = new Paint();
		Color.setTypeface( Typeface.defaultFromStyle( Typeface.BOLD ) );
		Color.setAntiAlias( true );
		
		DownloadPos = 0;
		DownloadPosSum = 0;
		DownloadPosSumReal = 0;
		DownloadLen = 0;
		DownloadLenReal = 0;
		DownloadLenSum = 0;
		DownloadNumber = 0;
		DownloadCount = 0;
		DownloadName = "";
		DownloadTitle = "";
		// Non-cancelable, untitled dialog. ErrorRunnable swaps its message and shows or hides it.
		DownloadErrorDialog = new ProgressDialog( activity );
		DownloadErrorDialog.setCancelable( false );
		DownloadErrorDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		DownloadErrorDialog.setMessage( "" );
		DownloadErrorMessage = "";
		DownloadLauncherName = "";
		DownloadBegin = 0L;
		DownloadPause = 0L;
		DownloadVisible = false;
		DownloadIsPopupShow = false;
		DownloadIsPopupPush = false;
		DownloadPopupRect = new Rect( 0, 0, 0, 0 );
		DownloadCheckDone = false;
		DownloadDoneByDraw = false;
		DownloadSync = new Object();
		
		// Created here but started only after MyHandler, TimeOutSync and the runnables are
		// assigned, because the worker uses all of them.
		DownloadThread = new Thread( new Runnable() {
			@Override
			public void run()
			{
				NativeFuntion.AddLog( "CyvilorUpdateView() DownloadThread Begin" );
				
				// A false check skips everything and posts LastSendedExitCode, with -9999 mapped
				// to 0.
				if ( Update.CheckDownload() == true )
				{
					if ( Update.IsLastError() == true )
					{
						// After a check error, control still falls through to DownloadVisible and
						// then to the -1 exit below.
						ErrorProgress( "\uCD5C\uC2E0\uC131\uAC80\uC0AC \uC2E4\uD328" );
					}
					else
					{
						// Each image loads only if the one before it succeeded. Any failure posts
						// an error and leaves bitmaps null, so onDraw keeps the waiting screen.
						// The popup is shown only when all three load.
						String ResNameBG = Update.CertifyResFile( Update.GetSubjectName(), "r00000000n.updateboard.png", 117538, false, true );
						if ( Update.IsLastError() == false )
						{
							BG = BitmapFactory.decodeFile( ResNameBG );
							String ResNameBGPopup = Update.CertifyResFile( Update.GetSubjectName(), "r00000000n.updatepopup.png", 140347, false, true );
							if ( Update.IsLastError() == false )
							{
								BGPopup = BitmapFactory.decodeFile( ResNameBGPopup );
								String ResNameBGButton = Update.CertifyResFile( Update.GetSubjectName(), "r00000000n.updatebutton.png", 8829, false, true );
								if ( Update.IsLastError() == false )
								{
									BGButton = BitmapFactory.decodeFile( ResNameBGButton );
									DownloadIsPopupShow = true;
								}
								else
								{
									ErrorProgress( "GUI\uAD6C\uC131 \uC2E4\uD328(B1)" );
								}
							}
							else
							{
								ErrorProgress( "GUI\uAD6C\uC131 \uC2E4\uD328(B2)" );
							}
						}
						else
						{
							ErrorProgress( "GUI\uAD6C\uC131 \uC2E4\uD328(B3)" );
						}
					}
					// Set even on error. The waiting screen stays because at least one bitmap is
					// still null.
					DownloadVisible = true;
					
					if ( Update.IsLastError() == true )
					{
						if ( ExitRunnableCode == -9999 )
						{
							ExitRunnableCode = -1;
							MyHandler.post( ExitRunnable );
						}
						
						NativeFuntion.AddLog( "CyvilorUpdateView() DownloadThread Ended(1)" );
					}
					else
					{
						// The result decides only whether CreateDownloadB runs. The popup wait
						// below happens either way.
						boolean IsVaildCreateDownloadA = Update.CreateDownloadA();
						if ( Update.IsLastError() == true )
						{
							if ( ExitRunnableCode == -9999 )
							{
								ExitRunnableCode = -1;
								MyHandler.post( ExitRunnable );
							}
							
							NativeFuntion.AddLog( "CyvilorUpdateView() DownloadThread Ended(3)" );
							return;
						}
						
						// Wait until the user confirms the popup
						boolean ProcessCheckDone = DownloadCheckDone;
						// Polls every 500 ms. RunDownload never starts without the user's tap.
						while ( ProcessCheckDone == false )
						{
							NativeFuntion.AddLog( "CyvilorUpdateView() Waiting DownloadCheckDone..." );
							try { Thread.sleep( 500 ); }
							catch ( Exception e ) {}
							
							synchronized ( TimeOutSync )
							{
								ProcessCheckDone = DownloadCheckDone;
							}
						}
						
						if ( IsVaildCreateDownloadA )
						{
							Update.CreateDownloadB();
							if ( Update.IsLastError() == true )
							{
								if ( ExitRunnableCode == -9999 )
								{
									ExitRunnableCode = -1;
									MyHandler.post( ExitRunnable );
								}
								
								NativeFuntion.AddLog( "CyvilorUpdateView() DownloadThread Ended(4)" );
								return;
							}
						}
						
						// Stamped right before RunDownload so the speed counts only transfer time.
						synchronized ( DownloadSync )
						{
							DownloadBegin = System.currentTimeMillis();
						}
						
						Update.RunDownload();
						if ( Update.IsLastError() == true )
						{
							if ( ExitRunnableCode == -9999 )
							{
								ExitRunnableCode = -1;
								MyHandler.post( ExitRunnable );
							}
						}
						else
						{
							// DoBreak is set by closeThread. A stopped download posts no success
							// code, because the listener already got -2.
							if ( Update.DoBreak == false )
							{
								// Wait until the completed progress has been drawn
								boolean ProcessDoneByDraw = false;
								while ( ProcessDoneByDraw == false )
								{
									NativeFuntion.AddLog( "CyvilorUpdateView() Waiting DownloadDoneByDraw..." );
									try { Thread.sleep( 500 ); }
									catch ( Exception e ) {}
									
									synchronized ( DownloadSync )
									{
										ProcessDoneByDraw = DownloadDoneByDraw;
									}
								}
								
								// Code 1 is posted only after the full bar has been drawn, so the
								// user sees completion before the view is left.
								if ( ExitRunnableCode == -9999 )
								{
									ExitRunnableCode = 1;
									MyHandler.post( ExitRunnable );
								}
							}
						}
						
						// Clears the control flags so a later pause or close does not act on a
						// finished run.
						Update.DoSleep = false;
						Update.DoBreak = false;
						
						NativeFuntion.AddLog( "CyvilorUpdateView() DownloadThread Ended" );
					}
				}
				else
				{
					if ( ExitRunnableCode == -9999 )
					{
						// For example, a last sent code of -3 is posted as -3 and opens the store
						// dialog in ExitRunnable.
						ExitRunnableCode = ( Update.LastSendedExitCode() == -9999 ? 0 : Update.LastSendedExitCode() );
						MyHandler.post( ExitRunnable );
					}
					
					NativeFuntion.AddLog( "CyvilorUpdateView() DownloadThread Ended(2)" );
				}
			}
		} );
		
		TimeOutSync = new Object();
		TimeOutConnection = null;
		TimeOutBegin = -1L;
		MyHandler = new Handler();
		// Runs on the main thread every 50 ms. It requests a redraw, then disarms and disconnects
		// an armed connection once more than 10000 ms have passed since ResetTimeOut. For example,
		// if the timeout is armed at t=0, the tick at t=10050 disconnects it.
		InvalidateRunnable = new Runnable() {
			@Override
			public void run()
			{
				postInvalidate();
				
				synchronized ( TimeOutSync )
				{
					if ( TimeOutConnection != null && TimeOutBegin != -1L && 10000L < System.currentTimeMillis() - TimeOutBegin )
					{
						NativeFuntion.AddLog( "##### Recv TimeOut(10000) #####" );
						
						TimeOutConnection.disconnect();
						TimeOutConnection = null;
						TimeOutBegin = -1L;
					}
				}
			}
		};
		ExitRunnableCode = -9999;
		// First clears the error dialog. Codes 1 and 0 go straight to the listener with the
		// CertifyApkInstall result. Codes -1 to -4 show non-cancelable alerts, and only their
		// buttons call the listener. Any other code only dismisses the error dialog.
		ExitRunnable = new Runnable() {
			@Override
			public void run()
			{
				NativeFuntion.AddLog( "##### ExitRunnable #####" );
				
				DownloadErrorDialog.setMessage( "" );
				if ( DownloadErrorDialog.isShowing() == true ) { DownloadErrorDialog.dismiss(); }
				
				if ( ExitRunnableCode == 1 )
				{
					NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(1)" );
					Listener.UpdateResult( 1, Update.CertifyApkInstall() );
				}
				else if ( ExitRunnableCode == 0 )
				{
					NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(0)" );
					Listener.UpdateResult( 0, Update.CertifyApkInstall() );
				}
				else if ( ExitRunnableCode == -1 )
				{
					AlertDialog.Builder Alert = new AlertDialog.Builder( Update.MyActivity );
					Alert.setCancelable( false );
					Alert.setTitle( "\uC811\uC18D\uC624\uB958" );
					Alert.setMessage( "\uC5F0\uACB0\uC5D0 \uC2E4\uD328 \uD558\uC600\uC2B5\uB2C8\uB2E4. \uB124\uD06C\uC6CC\uD06C \uC0C1\uD0DC\uB97C \uD655\uC778 \uD6C4 \uB2E4\uC2DC \uC2DC\uB3C4\uD574 \uC8FC\uC138\uC694." );
					Alert.setPositiveButton( "\uD655\uC778", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(-1)" );
							Listener.UpdateResult( -1, "" );
						}
					} );
					Alert.show();
				}
				else if ( ExitRunnableCode == -2 )
				{
					// Back-key exit prompt. The worker is paused before the alert shows. Confirm
					// stops it and reports -2. Cancel resumes it and resets the code so the back
					// key can ask again.
					AlertDialog.Builder Alert = new AlertDialog.Builder( Update.MyActivity );
					Alert.setCancelable( false );
					Alert.setTitle( "\uAC8C\uC784\uC885\uB8CC" );
					Alert.setMessage( "\uB2E4\uC6B4\uB85C\uB4DC\uAC00 \uC9C4\uD589\uC911\uC785\uB2C8\uB2E4. \uAC8C\uC784\uC744 \uC885\uB8CC\uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?" );
					Alert.setPositiveButton( "\uD655\uC778", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							closeThread();
							NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(-2)" );
							Listener.UpdateResult( -2, "" );
						}
					} );
					Alert.setNegativeButton( "\uCDE8\uC18C", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							resumeThread();
							ExitRunnableCode = -9999;
						}
					} );
					
					pauseThread();
					Alert.show();
				}
				else if ( ExitRunnableCode == -3 )
				{
					// Both buttons report -3; only confirm first opens the URI from
					// LastSendedExitParam.
					AlertDialog.Builder Alert = new AlertDialog.Builder( Update.MyActivity );
					Alert.setCancelable( false );
					Alert.setTitle( "\uCD5C\uC2E0\uBC84\uC804 \uC5C5\uB370\uC774\uD2B8" );
					Alert.setMessage( "\uAD6C\uBC84\uC804\uC740 \uC11C\uBE44\uC2A4 \uC774\uC6A9\uC774 \uBD88\uAC00\uB2A5\uD558\uC5EC \uC7AC\uC124\uCE58\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4. \uC2A4\uD1A0\uC5B4\uB85C \uC774\uB3D9\uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?" );
					Alert.setPositiveButton( "\uD655\uC778", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							Update.RunUri( Update.LastSendedExitParam() );
							NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(-3)" );
							Listener.UpdateResult( -3, "" );
						}
					} );
					Alert.setNegativeButton( "\uCDE8\uC18C", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(-3)" );
							Listener.UpdateResult( -3, "" );
						}
					} );
					Alert.show();
				}
				else if ( ExitRunnableCode == -4 )
				{
					// Confirm calls UninstallMyself without calling the listener. Cancel reports
					// -4.
					AlertDialog.Builder Alert = new AlertDialog.Builder( Update.MyActivity );
					Alert.setCancelable( false );
					Alert.setTitle( "\uC5B4\uD50C\uB9AC\uCF00\uC774\uC158 \uBC84\uC804 \uC624\uB958" );
					Alert.setMessage( "\uCD5C\uC2E0\uBC84\uC804\uC774 \uC124\uCE58\uB418\uC5B4 \uC788\uC2B5\uB2C8\uB2E4. \uD604\uC7AC\uBC84\uC804\uC744 \uC0AD\uC81C\uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?" );
					Alert.setPositiveButton( "\uD655\uC778", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							Update.UninstallMyself();
						}
					} );
					Alert.setNegativeButton( "\uCDE8\uC18C", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							dialog.dismiss();
							
							NativeFuntion.AddLog( "CyvilorUpdateView() Call UpdateResult(-4)" );
							Listener.UpdateResult( -4, "" );
						}
					} );
					Alert.show();
				}
			}
		};
		// Acts only while no outcome is posted, so an error cannot reappear over an exit dialog. A
		// non-empty message shows the dialog and an empty one hides it.
		ErrorRunnable = new Runnable() {
			@Override
			public void run()
			{
				if ( ExitRunnableCode == -9999 )
				{
					DownloadErrorDialog.setMessage( DownloadErrorMessage );
					if ( DownloadErrorMessage.length() > 0 )
					{
						if ( DownloadErrorDialog.isShowing() == false )
						{
							DownloadErrorDialog.show();
						}
					}
					else
					{
						if ( DownloadErrorDialog.isShowing() == true )
						{
							DownloadErrorDialog.dismiss();
						}
					}
				}
			}
		};
		
		DownloadTimer = new Timer();
		// Runs on the Timer's own thread and hands each tick to MyHandler, so the redraw and the
		// timeout check run on the handler's thread.
		DownloadAnimation = new TimerTask() {
			@Override
			public void run()
			{
				MyHandler.post( InvalidateRunnable );
			}
		};
		
		// Daemon so it never keeps the process alive.
		DownloadThread.setDaemon( true );
		DownloadThread.setPriority( Thread.MAX_PRIORITY );
		DownloadThread.start();
		// The first tick runs at once and then every 50 ms, about 20 frames a second. The easing
		// and the pulse in onDraw advance per frame, so their speed follows this rate.
		DownloadTimer.schedule( DownloadAnimation, 0, 50 );
	}
	
	@Override
	public View getView()
	{
		return this;
	}
	
	/**
	 * Records when the pause began so resumeThread can exclude it from the speed. For example,
	 * with begin at 1000, a pause at 5000 and a resume at 8000, begin becomes 4000.
	 */
	@Override
	public void pauseThread()
	{
		synchronized ( DownloadSync )
		{
			DownloadPause = System.currentTimeMillis();
		}
		if ( DownloadThread.isAlive() == true )
		{
			Update.DoSleep = true;
		}
	}
	
	@Override
	public void resumeThread()
	{
		synchronized ( DownloadSync )
		{
			DownloadBegin = DownloadBegin + ( System.currentTimeMillis() - DownloadPause );
		}
		if ( DownloadThread.isAlive() == true )
		{
			Update.DoSleep = false;
		}
	}
	
	/**
	 * DoBreak asks a running worker to stop. Cancelling the Timer ends redraws and timeout checks
	 * for good, because a cancelled Timer cannot be rescheduled.
	 */
	@Override
	public void closeThread()
	{
		if ( DownloadThread.isAlive() == true )
		{
			Update.DoBreak = true;
		}
		DownloadTimer.cancel();
	}
	
	/**
	 * Hands the message to the static ApkReinstallRequest with a second argument of 0.
	 */
	@Override
	public void process( String message)
	{
		CyvilorUpdate.ApkReinstallRequest(message, 0);
	}

	/**
	 * A tap counts only if both the press and the release fall inside the button area while the
	 * popup shows. Releasing outside clears the press without confirming. Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent e )
	{
		int Action = e.getAction();
		int X = ( int )e.getX();
		int Y = ( int )e.getY();
		
		if ( Action == MotionEvent.ACTION_DOWN )
		{
			synchronized ( DownloadSync )
			{
				if ( DownloadIsPopupShow == true && DownloadPopupRect.contains( X, Y ) == true )
				{
					DownloadIsPopupPush = true;
				}
			}
		}
		else if ( Action == MotionEvent.ACTION_UP )
		{
			synchronized ( DownloadSync )
			{
				if ( DownloadIsPopupShow == true && DownloadPopupRect.contains( X, Y ) == true && DownloadIsPopupPush == true )
				{
					DownloadCheckDone = true;
				}
				DownloadIsPopupPush = false;
			}
		}
		return true;
	}
	
	/**
	 * The back key is always consumed. It posts -2 only after the popup was confirmed and while no
	 * outcome exists, so before confirmation it does nothing.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean Result = false;
		
		NativeFuntion.AddLog( "CyvilorUpdateView.onKeyDown() keyCode=" + keyCode );
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if ( DownloadCheckDone == true && ExitRunnableCode == -9999 )
			{
				ExitRunnableCode = -2;
				MyHandler.post( ExitRunnable );
			}
			
			Result = true;
		}
		else
		{
			Result = super.onKeyDown( keyCode, event );
		}
		
		return Result;
	}
	
	/**
	 * Builds the text that onDraw shows in the lower-right corner.
	 */
	public static void SetLauncherVersion( String Version )
	{
		synchronized ( DownloadSync )
		{
			DownloadLauncherName = "BiLauncher " + Version;
		}
	}
	
	/**
	 * Starts a batch of Count items totalling LenSumParam bytes. DownloadNumber starts at 0 and
	 * becomes 1 at the first new progress.
	 */
	public static void ResetProgress( String Title, int LenSumParam, int Count )
	{
		synchronized ( DownloadSync )
		{
			DownloadPos = 0;
			DownloadPosSum = 0;
			DownloadPosSumReal = 0;
			DownloadLen = 0;
			DownloadLenReal = 0;
			DownloadLenSum = LenSumParam;
			DownloadNumber = 0;
			DownloadCount = Count;
			DownloadName = "";
			DownloadTitle = Title;
		}
	}
	
	/**
	 * With IsNewProgress set, the previous item's length is added to the running sums before the
	 * new one is stored. For example, with a total of 300 and items of 100 and 200,
	 * RunProgress(0,100,..,true,..) gives sum 0 and number 1. RunProgress(0,200,..,true,..) then
	 * gives sum 100 and number 2, and Pos 200 reaches 300, which is complete. IsRealProgress false
	 * keeps the item out of the real sum.
	 */
	public static void RunProgress( int Pos, int Len, String Name, boolean IsNewProgress, boolean IsRealProgress )
	{
		synchronized ( DownloadSync )
		{
			if ( IsNewProgress == true )
			{
				DownloadPosSum += DownloadLen;
				DownloadPosSumReal += DownloadLenReal;
				DownloadNumber++;
			}
			DownloadPos = Pos;
			DownloadLen = Len;
			DownloadLenReal = ( IsRealProgress == true ? Len : 0 );
			DownloadName = Name;
		}
	}
	
	/**
	 * Copies all ten fields under one lock, so a rollback restores one consistent state.
	 */
	public static void BackupProgress()
	{
		synchronized ( DownloadSync )
		{
			BackupPos = DownloadPos;
			BackupPosSum = DownloadPosSum;
			BackupPosSumReal = DownloadPosSumReal;
			BackupLen = DownloadLen;
			BackupLenReal = DownloadLenReal;
			BackupLenSum = DownloadLenSum;
			BackupNumber = DownloadNumber;
			BackupCount = DownloadCount;
			BackupName = DownloadName;
			BackupTitle = DownloadTitle;
		}
	}
	
	/**
	 * Restores the BackupProgress snapshot under the lock, so onDraw never sees a mix of old and
	 * new values.
	 */
	public static void RollbackProgress()
	{
		synchronized ( DownloadSync )
		{
			DownloadPos = BackupPos;
			DownloadPosSum = BackupPosSum;
			DownloadPosSumReal = BackupPosSumReal;
			DownloadLen = BackupLen;
			DownloadLenReal = BackupLenReal;
			DownloadLenSum = BackupLenSum;
			DownloadNumber = BackupNumber;
			DownloadCount = BackupCount;
			DownloadName = BackupName;
			DownloadTitle = BackupTitle;
		}
	}
	
	/**
	 * Can be called from any thread; the dialog change runs on the handler's thread. An empty
	 * message hides the dialog.
	 */
	public static void ErrorProgress( String Message )
	{
		DownloadErrorMessage = Message;
		MyHandler.post( ErrorRunnable );
	}
	
	/**
	 * Arms the 10-second window for this connection. Calling it again restarts the window from
	 * now.
	 */
	public static void ResetTimeOut( HttpURLConnection Connection )
	{
		synchronized ( TimeOutSync )
		{
			TimeOutConnection = Connection;
			TimeOutBegin = System.currentTimeMillis();
		}
	}
	
	/**
	 * Disarms the timeout so InvalidateRunnable no longer disconnects anything.
	 */
	public static void ClearTimeOut()
	{
		synchronized ( TimeOutSync )
		{
			TimeOutConnection = null;
			TimeOutBegin = -1L;
		}
	}
	
	/**
	 * Copies every shared value under DownloadSync, draws without the lock, then writes back the
	 * hit area and state flags. A progress value of 394 equals the inner bar width, 437 minus 43,
	 * so pos 512 of 1024 gives 197 px. A batch with LenSum 0, items and a Len of 0 is drawn as
	 * deletion, where Pos 1 marks it done.
	 */
	@Override
	protected void onDraw( Canvas canvas )
	{
		Rect PopupRect = null;
		boolean IsDrawed = false;
		boolean IsComplete;
		boolean IsCompleteSum;
		boolean IsDeleteProcess;
		boolean IsDeleteProcessDone;
		boolean IsPopupShow;
		boolean IsPopupPush;
		int Progress;
		int ProgressSum;
		int ProgressNumber;
		int ProgressCount;
		String ProgressName;
		String ProgressTitle;
		String ProcessLauncherName;
		boolean ProgressVisible;
		int ProgressSpeed;
		
		synchronized ( DownloadSync )
		{
			IsComplete = ( DownloadPos == DownloadLen ? true : false );
			IsCompleteSum = ( DownloadPosSum + DownloadPos == DownloadLenSum ? true : false );
			IsDeleteProcess = ( DownloadLenSum == 0 && DownloadCount > 0 && DownloadLen == 0 ? true : false );
			IsDeleteProcessDone = ( IsDeleteProcess == true && DownloadPos == 1 ? true : false );
			IsPopupShow = DownloadIsPopupShow;
			IsPopupPush = DownloadIsPopupPush;
			Progress = ( DownloadLen == 0 ? 0 : ( int )( ( 394.0 * DownloadPos ) / DownloadLen ) );
			ProgressSum = ( DownloadLenSum == 0 ? 0 : ( int )( ( 394.0 * ( DownloadPosSum + DownloadPos ) ) / DownloadLenSum ) );
			ProgressNumber = DownloadNumber;
			ProgressCount = DownloadCount;
			ProgressName = DownloadName;
			ProgressTitle = DownloadTitle;
			ProcessLauncherName = DownloadLauncherName;
			ProgressVisible = DownloadVisible;
			
			// Speed is bytes per second since DownloadBegin. Within the first second it is -1. For
			// example, 2,000,000 real bytes plus a pos of 48,000 over 4 s gives 512,000, shown as
			// 500KB/S.
			int SPan = ( int ) ( ( System.currentTimeMillis() - DownloadBegin ) / 1000L );
			if ( SPan > 0 )
			{
				ProgressSpeed = ( DownloadPosSumReal + DownloadPos ) / SPan;
			}
			else
				ProgressSpeed = -1;
		}
		
		// Ease the progress bars toward their targets
		ProgressAni = ( Progress < ProgressAni ? Progress : !IsComplete ? ( ( Progress * 1 ) + ( ProgressAni * 9.0f ) ) / 10.0f : Progress );
		ProgressAniSum = ( ProgressSum < ProgressAniSum ? ProgressSum : !IsCompleteSum ? ( ( ProgressSum * 1 ) + ( ProgressAniSum * 9.0f ) ) / 10.0f : ProgressSum );
		ColorAni++;
		// The loop runs a single pass; break leaves it after either screen is drawn.
		do
		{
			if ( ProgressVisible == false || BG == null || BGPopup == null || BGButton == null )
			{
				Color.setARGB( 224, 0, 0, 0 );
				canvas.drawRect( 0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), Color );
				
				Color.setTextSize( 25.0f );
				Color.setARGB( 255, 128, 128, 128 );
				String LauncherMessage = "\uC5C5\uB370\uC774\uD2B8 \uD655\uC778\uC911...";
				Rect LauncherMessageBound = new Rect();
				Color.getTextBounds( LauncherMessage, 0, LauncherMessage.length(), LauncherMessageBound );
				canvas.drawText( LauncherMessage, ( canvas.getWidth() - LauncherMessageBound.width() ) / 2, ( canvas.getHeight() + LauncherMessageBound.height() ) / 2, Color );
				
				IsDrawed = true;
				break;
			}
			else
			{
				Color.setARGB( 224, 0, 0, 0 );
				canvas.drawRect( 0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), Color );
				
				// Centres the board and translates the canvas, so bar and text coordinates below
				// are relative to the board.
				int PosX = ( canvas.getWidth() - BG.getWidth() ) / 2;
				int PosY = ( canvas.getHeight() - BG.getHeight() ) / 2;
				canvas.drawBitmap( BG, PosX, PosY, null );
				
				canvas.translate( PosX, PosY );
				
				Color.setTextSize( 15.0f );
				Color.setARGB( 255, 255, 255, 255 );
				
				if ( ProgressTitle.length() > 0 )
				{
					String NameString = ProgressTitle;
					
					if ( ProgressName.length() > 0 )
					{
						// Shorten long file names
						String TargetName = ProgressName;
						// Names longer than 7 characters keep their first 5 and add "..", so
						// "textures.pak" shows as "textu..".
						if ( 7 < ProgressName.length() )
						{
							TargetName = ProgressName.substring( 0, 5 ) + "..";
						}
						
						if ( IsDeleteProcess == true )
						{
							NameString += "(" + TargetName + ( IsDeleteProcessDone == true ? ", Deleting)" : ")" );
						}
						else
						{
							NameString += "(" + TargetName + ", " + ( DownloadPos / 1024 ) + "KB)";
						}
					}
					
					Rect NameBound = new Rect();
					Color.getTextBounds( NameString, 0, NameString.length(), NameBound );
					canvas.drawText( NameString, 40, 225, Color );
				}
				
				if ( ProgressCount > 0 )
				{
					String CountString;
					
					if ( IsDeleteProcess == true )
					{
						CountString = "[" + ProgressNumber + "/" + ProgressCount + "]";
					}
					else
					{
						// A speed of -1 shows as 0KB/S, because -1 / 1024 is 0 in integer
						// division.
						CountString = Update.UpdateProcessID + "(" + ( ProgressSpeed / 1024 ) + "KB/S) [" + ProgressNumber + "/" + ProgressCount + "]";
					}
					
					// Right-aligned to the bar's end
					Rect CountBound = new Rect();
					Color.getTextBounds( CountString, 0, CountString.length(), CountBound );
					canvas.drawText( CountString, 400 + 40 - CountBound.width(), 225, Color );
				}
				
				// Pulsing brightness while a bar is still running
				int AniValue;
				// The pulse cycles 5,4,3,2,1,0,1,2,3,4 over ten frames. A complete bar holds 5,
				// which is full brightness.
				if ( IsComplete == true )
				{
					AniValue = 5;
				}
				else
				{
					AniValue = ( ColorAni % 10 ) - 5;
					if ( AniValue < 0 ) { AniValue = -AniValue; }
				}
				int AniValueSum;
				if ( IsCompleteSum == true )
				{
					AniValueSum = 5;
				}
				else
				{
					AniValueSum = ( ColorAni % 10 ) - 5;
					if ( AniValueSum < 0 ) { AniValueSum = -AniValueSum; }
				}
				
				// Total progress bar
				Color.setARGB( 255, 76, 94, 120 );
				// Outer frame 40–440, white border 42–438, dark inner 43–437 (394 px). The fill
				// runs from 43 to 43 plus the eased width.
				canvas.drawRect( 40.0f, 230.0f, 440.0f, 245.0f, Color );
				Color.setARGB( 255, 255, 255, 255 );
				canvas.drawRect( 42.0f, 232.0f, 438.0f, 243.0f, Color );
				Color.setARGB( 255, 62, 48, 34 );
				canvas.drawRect( 43.0f, 233.0f, 437.0f, 242.0f, Color );
				// (15 + v) / 20 scales the base colour from 75% at v=0 to 100% at v=5.
				Color.setARGB( 255, ( ( 15 + AniValueSum ) * 249 / 20 ), ( ( 15 + AniValueSum ) * 139 / 20 ), ( ( 15 + AniValueSum ) * 72 / 20 ) );
				canvas.drawRect( 43.0f, 233.0f, 43.0f + ProgressAniSum, 242.0f, Color );
				// Current file progress bar
				Color.setARGB( 255, 76, 94, 120 );
				canvas.drawRect( 40.0f, 250.0f, 440.0f, 270.0f, Color );
				Color.setARGB( 255, 255, 255, 255 );
				canvas.drawRect( 42.0f, 252.0f, 438.0f, 268.0f, Color );
				Color.setARGB( 255, 62, 48, 34 );
				canvas.drawRect( 43.0f, 253.0f, 437.0f, 267.0f, Color );
				Color.setARGB( 255, ( ( 15 + AniValue ) * 118 / 20 ), ( ( 15 + AniValue ) * 175 / 20 ), ( ( 15 + AniValue ) * 252 / 20 ) );
				canvas.drawRect( 43.0f, 253.0f, 43.0f + ProgressAni, 267.0f, Color );
				
				// Undoes the board offset so the popup is centred on the whole canvas.
				canvas.translate( -PosX, -PosY );
				
				if ( IsPopupShow == true )
				{
					Color.setARGB( 128, 0, 0, 0 );
					canvas.drawRect( 0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), Color );
					
					PosX = ( canvas.getWidth() - BGPopup.getWidth() ) / 2;
					PosY = ( canvas.getHeight() - BGPopup.getHeight() ) / 2;
					canvas.drawBitmap( BGPopup, PosX, PosY, null );
					
					int ResSize = Update.GetResSize();
					// A negative size hides the line. The figure is whole megabytes by integer
					// division.
					if ( -1 < ResSize )
					{
						Color.setTextSize( 15.0f );
						Color.setARGB( 255, 143, 129, 129 );
						String ResSizeMessage = "(\uCD5C\uCD08 \uC2E4\uD589\uC2DC " + ( ResSize / ( 1024 * 1024 ) ) + "MByte\uB97C \uBC1B\uC2B5\uB2C8\uB2E4.)";
						Rect ResSizeMessageBound = new Rect();
						Color.getTextBounds( ResSizeMessage, 0, ResSizeMessage.length(), ResSizeMessageBound );
						canvas.drawText( ResSizeMessage, ( ( BGPopup.getWidth() - ResSizeMessageBound.width() ) / 2 ) + PosX, ( BGPopup.getHeight() - 100 ) + PosY, Color );
					}
					
					// Button position inside the popup
					PosX += 101;
					PosY += 175;
					
					if ( IsPopupPush == true )
					{
						// The button image is drawn only while pressed.
						canvas.drawBitmap( BGButton, PosX, PosY, null );
					}
					
					// Touch area of the button, with a margin
					PopupRect = new Rect( PosX - 20, PosY - 20, PosX + BGButton.getWidth() + 20 + 2, PosY + BGButton.getHeight() + 20 );
				}
				
				IsDrawed = true;
				break;
			}
		} while ( true );
		
		// Drawn on both screens, 10 px in from the bottom-right corner.
		if ( IsDrawed == true && ProcessLauncherName.length() > 0 )
		{
			Color.setTextSize( 20.0f );
			Color.setARGB( 255, 96, 96, 96 );
			Rect LauncherNameBound = new Rect();
			Color.getTextBounds( ProcessLauncherName, 0, ProcessLauncherName.length(), LauncherNameBound );
			canvas.drawText( ProcessLauncherName, canvas.getWidth() - LauncherNameBound.width() - 10, canvas.getHeight() - 10, Color );
		}
		
		// The hit area feeds onTouchEvent from the next event onward.
		synchronized ( DownloadSync )
		{
			if ( PopupRect != null )
			{
				DownloadPopupRect.left = PopupRect.left;
				DownloadPopupRect.top = PopupRect.top;
				DownloadPopupRect.right = PopupRect.right;
				DownloadPopupRect.bottom = PopupRect.bottom;
			}
			
			// The popup disappears on the first frame drawn after the tap.
			if ( DownloadCheckDone == true && DownloadIsPopupShow == true )
			{
				DownloadIsPopupShow = false;
			}
			
			// The total must be complete in this frame's snapshot, and the worker waits for this
			// flag before posting success.
			if ( ProgressCount > 0 && IsCompleteSum == true )
			{
				DownloadDoneByDraw = true;
			}
		}
	}
}
