/*
 * An EditText that, while CyvilorSystem.UseHardwareAccelerate is set, paints itself into an ARGB
 * bitmap instead of the screen. A GL caller then uploads that bitmap as a texture and draws it as
 * a quad over the box's screen rectangle. The order matters: draw fills the bitmap and sets
 * bUpdated, and only then can drawTexture upload it through updateTexture. The Done, Next and Send
 * editor actions become events pushed to CyvilorSystem instead of taking the usual TextView path.
 */
package com.cyvilor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilor.CyvilorSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class EnterEditBox extends EditText implements TextView.OnEditorActionListener
{
	public EnterEditBox(Context context) 
	{
		super(context);
		
		// Smallest power of two covering the screen width, at most 1024
		int n = 1024;
		// For example, a width of 480 gives 512 and 800 gives 1024. The height starts at 128 pixels;
		// UpdateBitmap grows the bitmap when the box is wider or taller.
		int width = 1024;
		for(int i=1;i<=n;i<<=1)
		{
			if(i>=CyvilorSystem.iScreenWidth)
			{
				width = i;
				break;
			}
		}
		bitmap = Bitmap.createBitmap(width , 128, Bitmap.Config.ARGB_8888);
		setOnEditorActionListener(this);
	}
	public Bitmap bitmap;
	@Override
	public void draw(Canvas canvas) 
	{
		// With acceleration on, nothing reaches the given canvas; the box is visible only through
		// the bitmap.
		if(CyvilorSystem.UseHardwareAccelerate)
			UpdateBitmap();
		else
			super.draw(canvas);
	}
	/**
	 * Set once the bitmap holds a rendering and never cleared afterwards, so after the first draw
	 * every updateTexture call re-uploads the current bitmap.
	 */
	boolean bUpdated = false;
	
	public void UpdateBitmap()
	{
		// Powers of two covering the box, so no text is clipped
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		while(width < getWidth()) width <<= 1;
		while(height < getHeight()) height <<= 1;
		// The size only grows. A 512x128 bitmap under a 600x150 box doubles to 1024x256 and is
		// recreated, while a smaller box keeps the old bitmap.
		if(width != bitmap.getWidth() || height != bitmap.getHeight())
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Clears to transparent so glyphs from the previous rendering do not remain.
		bitmap.eraseColor(0x0);
		Canvas canvas = new Canvas(bitmap);
		// Shifts left by the horizontal scroll offset so the visible part of scrolled text starts
		// at the bitmap's left edge.
		canvas.translate(-computeHorizontalScrollOffset(),0);
		super.draw(canvas);
		bUpdated = true;
	}
	
	
	int texture = 0;
	int[] textures = new int[1];
	public  boolean updateTexture(GL10 gl)
	{
		if(gl != null)
		{ 
			if(bitmap == null || ! bUpdated)
			{
				// Until draw has filled the bitmap, a redraw is asked for 100 ms later and false
				// makes drawTexture skip this frame.
				postInvalidateDelayed(100);
				bUpdated = false;
				return false;
			}
			
			// Zero means no GL name exists yet; clearTexture resets it, so the next call generates
			// and configures a fresh name.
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
				  // Edge clamping keeps linear filtering at the quad's borders from sampling the
				  // opposite side of the bitmap.
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE );
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE );
				  
				  GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				  return true;
			}
			
			  gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			  
			  // Uploading again redefines the texture from the current bitmap, so a bitmap
			  // enlarged by UpdateBitmap is taken with its new size.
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
			  pos[0]= pos[4] = l;
			  // Positions are screen pixels with y flipped: on an 800-pixel-high screen, top 100
			  // and bottom 150 give y 700 and 650. The strip order is top-left, top-right,
			  // bottom-left, bottom-right.
			  pos[1]= pos[3] = CyvilorSystem.iScreenHeight - t;
			  
			  pos[2]= pos[6] = r;
			  pos[5]= pos[7] = CyvilorSystem.iScreenHeight -b;
			  
			  uv[0]=uv[4] = 0;
			  uv[1]=uv[3] = 0;
			  // Only the rendered part is sampled: a 600-wide box in a 1024-wide bitmap gives u =
			  // 600/1024, about 0.586.
			  uv[2]=uv[6] = w / bitmap.getWidth();
			  uv[5]=uv[7] = h / bitmap.getHeight();
			  
			  // GL reads vertex arrays from direct, native-order buffers; both buffers are rebuilt
			  // on every call.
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
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		Log.e("EnterEditBox", "onEditorAction KeyEvent"+ event);
		
		// False hands the action on to TextView's default handling. This listener only sees
		// actions that the int overload below passes to super.
		return false;
	}
    
    /**
     * Next is treated as Done, so both push event (2, -5, 0), and Send pushes (2, -10, 0). Any
     * other action takes the standard TextView path, which includes the listener above.
     */
    public void onEditorAction(int actionCode) {
    	if(actionCode==EditorInfo.IME_ACTION_NEXT)
    			actionCode = EditorInfo.IME_ACTION_DONE;
    	if(actionCode==EditorInfo.IME_ACTION_DONE)
    		CyvilorSystem.onPushEvent(2, -5, 0);
    	else if (actionCode==EditorInfo.IME_ACTION_SEND)
    		CyvilorSystem.onPushEvent(2, -10, 0);
    	else
    		super.onEditorAction(actionCode);
    }
    public void onBeginBatchEdit() {
        super.onBeginBatchEdit();
    }

    public void onEndBatchEdit() {
        super.onEndBatchEdit();
        // When a batch of IME edits ends, a redraw is requested so draw refreshes the bitmap with
        // the new text.
        if(CyvilorSystem.UseHardwareAccelerate)
        	invalidate();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return super.onKeyDown(keyCode, event);
     }
    public boolean onKeyUp(int keyCode, KeyEvent event){
        return super.onKeyUp(keyCode, event);
     }
    
    
    
    public void onCommitCompletion(CompletionInfo text) {
        super.onCommitCompletion(text);
    }
}
