/*
 * A WebView with JavaScript on, zoom off, no scrollbars and a 100 percent initial scale, which can
 * also be drawn through GL. On that path, updateTexture posts UpdateBitmap to the UI thread.
 * UpdateBitmap snapshots the drawing cache and scales it to 512x512, and updateTexture uploads the
 * most recent snapshot as a texture. drawTexture then stretches it back over the view's screen
 * rectangle. The GL code follows EnterEditBox, except that the texture always spans the whole
 * bitmap.
 */
package com.cyvilor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvilor.CyvilorSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class InnerWebView extends WebView
{
	public Bitmap bitmap;
	
	public InnerWebView(Context context) 
	{
		super(context);
		WebSettings wsettings = getSettings();
		
		wsettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Lets page scripts open new windows without a user gesture.
		wsettings.setJavaScriptCanOpenWindowsAutomatically(true);
		wsettings.setJavaScriptEnabled(true);
		wsettings.setSupportZoom(false);
		wsettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	    
		
		// The view starts hidden. CyvilorWebView makes it visible after creating it.
		setVisibility(INVISIBLE);
		// The scale is in percent, so pages start at 100 percent.
		setInitialScale(100);
		
		setScrollbarFadingEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFocusable(true);
		
	}
	@Override
	public void draw(Canvas canvas) 
	{
		super.draw(canvas);
	}
	
	public void UpdateBitmap()
	{
		setDrawingCacheEnabled(true);
		setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		
		if (isDrawingCacheEnabled()) 
		{
			
			// getDrawingCache may return null, for example for a zero-sized view; bitmap then
			// becomes null and nothing is drawn. Any aspect is stretched to 512x512, so a 480x320
			// view is scaled up both ways and drawTexture later stretches it back.
			if(getDrawingCache()!=null)
				bitmap = Bitmap.createScaledBitmap(getDrawingCache(), 512, 512, true);
				else 
					bitmap = null;
		} else 
		{
			bitmap = null;
		}
	}
	
	
	int texture = 0;
	int[] textures = new int[1];
	public  boolean updateTexture(GL10 gl)
	{
		if(gl != null)
		{ 
			// A fresh snapshot and bitmap are made on the UI thread for every call; this frame
			// uploads the latest one, read once as the UI thread may replace it.
			post(new Runnable() { public void run() { UpdateBitmap(); } });
			Bitmap bitmap = this.bitmap;
			
			// Until a posted UpdateBitmap has run, bitmap is null and this returns false, so early
			// frames draw nothing.
			if(bitmap == null )
			{
				return false;
			}
			
			// Zero means no GL name exists yet; clearTexture resets it so the next call generates
			// and configures a fresh one.
			if(texture == 0)
			{
				  // Generate one texture name
				  gl.glGenTextures(1, textures, 0);
				  // ...and bind it
				  texture = textures[0];
				  gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
				
				  
				  // Linear filtered, edge-clamped texture
				  gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE );
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE );
				  
				  GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				  
				  return true;
			}
			
			  gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			  
			  // The whole bitmap is uploaded again on every call, since each call may bring a new
			  // snapshot.
			  GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			
			return true;
		}
		return false;
	}
	public void clearTexture()
	{
		texture =0;
	}
	
	float[] pos=new float[8];
	float[] uv=new float[8];
	public void drawTexture(GL10 gl)
	{
		if(updateTexture(gl))
		{
			 
		  float l = getLeft();
		  float r = getRight();
		  float t = getTop();
		  float b = getBottom();
		  
		  float w = getWidth();
		  float h = getHeight();
		  // GL y axis points up, view y axis points down
		  pos[0]=pos[4] = l;
		  // Positions are screen pixels with y flipped against iScreenHeight: on an 800-pixel-high
		  // screen, a top of 100 gives y 700.
		  pos[1]=pos[3] = CyvilorSystem.iScreenHeight - t;
		  
		  pos[2]=pos[6] = r;
		  pos[5]=pos[7] = CyvilorSystem.iScreenHeight -b;
		  
		  uv[0]=uv[4] = 0;
		  uv[1]=uv[3] = 0;
		  // The full 0 to 1 range is used because the snapshot was scaled to fill the entire
		  // 512x512 bitmap.
		  uv[2]=uv[6] = 1.0f;
		  uv[5]=uv[7] = 1.0f;
		  
		  // GL reads vertex arrays from direct, native-order buffers; both are rebuilt on every
		  // call.
		  ByteBuffer vbb = ByteBuffer.allocateDirect(pos.length * 4); 
		  vbb.order(ByteOrder.nativeOrder());
		  
		  ByteBuffer byteBuf = ByteBuffer.allocateDirect(uv.length * 4);
		  byteBuf.order(ByteOrder.nativeOrder());
		  
		  FloatBuffer mFVertexBuffer = vbb.asFloatBuffer();
		  mFVertexBuffer.put(pos);
		  mFVertexBuffer.position(0);
		  
		  FloatBuffer ufBuf = byteBuf.asFloatBuffer();
		  ufBuf.put(uv);
		  ufBuf.position(0);
		  
	      gl.glEnable(GL10.GL_TEXTURE_2D);

	      gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
	      gl.glActiveTexture(GL10.GL_TEXTURE0);
	      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	      
	      gl.glVertexPointer(2, GL10.GL_FLOAT, 0,mFVertexBuffer);
	      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,ufBuf);
	      gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
	      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4); 
		}
	}
}
