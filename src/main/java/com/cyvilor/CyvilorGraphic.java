package com.cyvilor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cyvilor.ui.EnterEditBox;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's content view: touches go to the event queue, and each frame hands the queued events
 * to the engine. With hardware acceleration on, the edit box is drawn as a GL texture.
 */
public class CyvilorGraphic extends GLSurfaceView implements GLSurfaceView.Renderer {
	// Links in the popup web view that match bannerURL, or every link when bForceOverrideURL is
	// set, load in place; the others mark an ad click.
	public static boolean bForceOverrideURL = false;
	public static String bannerURL = "";
	public static long mWebAdClickTime = 0;
	public static boolean mWebAdClicked = false;

	private Activity mActivity;
	EnterEditBox mEditBox = null;

	public CyvilorGraphic(Activity activity) {
		super(activity);
		mActivity = activity;
		setRenderer(this);
	}

	public void AddViews() {
		mEditBox = new EnterEditBox(mActivity);
		mActivity.addContentView(mEditBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CyvilorSystem.onPushTouchEvent(event);
		return true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new surface has lost the old texture names
		if (mEditBox != null)
			mEditBox.clearTexture();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		CyvilorSystem.onPopAllTouchEvent();
		if (CyvilorSystem.UseHardwareAccelerate && mEditBox != null)
			mEditBox.drawTexture(gl);
	}
}
