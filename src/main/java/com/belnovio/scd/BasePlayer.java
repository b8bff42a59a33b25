/*
 * Abstract base for a system-decoding and a software-decoding player. Create picks the subclass
 * from the sw flag and records the file and decode mode in static fields. The constructor reads
 * the display size and creates a control panel. Play then sizes the video surface to the video's
 * aspect ratio and inflates that panel, once. Capture, rate and audio-track methods have no-op
 * defaults for subclasses to override, and OnMediaCapture chains the capture ones to save a frame
 * as PNG. The static _self, set through setPlayer, is the player the panel binds to, and Close
 * clears it.
 */
package com.belnovio.scd;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class BasePlayer {
	// Player type
	public static final int TYPE_SYSTEM_PLAYER      =1;
	public static final int TYPE_SOFTWARE_PLAYER    =2;

	public abstract int    GetDuration();
	public abstract int    GetPlayerState();
	public abstract int    GetPlayerType();
	public abstract int    GetPos();	
	public abstract void   Seek(int pos);
	public        void     Pause(){};	
	public static void setPlayer(BasePlayer s){_self = s;}	

	// player state
	public static final int   MEDIAPLAYERSTATESTOPPED      =0;
	public static final int   MEDIAPLAYERSTATEPREPARETOPLAY=1;
	public static final int   MEDIAPLAYERSTATEPLAYING      =2;
	public static final int   MEDIAPLAYERSTATEPAUSED       =3;	

	protected static BasePlayer _self = null;	
	
	protected static Boolean _swDecode 		= false;
	protected static String  _vidoeFile 		= null;
	protected ControlpanelView _controlpanel= null;

	protected VoutSurfaceView  _videosurface= null;	
	protected int    _windowWidth 			= 0;
	protected int    _windowHeight  		= 0;
	protected int    _videoWidth  			= 0;
	protected double _videoSAR    			= 1.0;
	protected int    _videoHeight 			= 0;	
	
    /**
     * Returns a SystemPlayer when sw is false. Otherwise it returns a NativePlayer, or null if
     * that player has no video surface. The static file and decode flag are overwritten on each
     * call.
     */
    public static BasePlayer Create(PlayerActivity playerCtx,
    								String videoFile,
    								String prepend,
    								int    position,
    								boolean paused,
    								boolean sw){

		_swDecode = sw;
		_vidoeFile= videoFile;
    	BasePlayer bp = null;		    	
    	
        // Choose system or software decoding/render
        if(sw == false)
        {   		    		

			bp = new SystemPlayer(playerCtx,videoFile,prepend,position,paused);
    		_swDecode = false;
        }
        else
        {        	
			bp = new NativePlayer(playerCtx,videoFile,prepend,position,paused);
        	if(bp._videosurface==null)
        		bp = null;
        		    		
    		_swDecode = true;
        }
        return bp;	    	    	
    }
    
    /**
     * Takes the window size from the default display; SetVideoAspect later fits the video into it.
     */
    public BasePlayer(PlayerActivity playerCtx){

		Display dpy = playerCtx.getWindowManager().getDefaultDisplay();
    	_windowWidth  = dpy.getWidth();
    	_windowHeight = dpy.getHeight();
    	
    	_controlpanel = new ControlpanelView(playerCtx);
    }

    /**
     * _playCount starts equal to PLAY_COUNT, so only the first call sizes the surface and inflates
     * the panel. The count then moves past PLAY_COUNT, even when _self was null, so later calls
     * never inflate the panel.
     */
    public void Play(){
    	if (_playCount == PLAY_COUNT){
        	if (_controlpanel != null){
        		SetVideoAspect();
        		if (_self != null)
        			_controlpanel.inflateView(_self,_vidoeFile);
        	}
        	_playCount ++;
    	}
    }

    public void Close(){
        	ControlpanelView cpv = ControlpanelView.getInstance();
        	if (cpv != null)
        		cpv.finalizeContropanel();
        	ControlpanelView.closeInstance();
        	_controlpanel = null;
    	_self = null;    	
    }
    
    /**
     * Fits the video into the window, keeping its aspect ratio after widening by SAR. With a
     * 1920x1080 window and 640x480 video at SAR 1, 1.78 > 1.33, so the size is 1440x1080. A 2.4
     * video in an 800x480 window gives 800x333. Nothing changes while the video height is 0.
     */
    public void SetVideoAspect(){
    	
		if(_videoHeight > 0)
		{
			// video aspect ratio
			double dpyaspect = (double)_windowWidth/(double)_windowHeight;
			double vidaspect = 0;
			
			if(_videoHeight > 0)
				vidaspect = _videoWidth*_videoSAR/(double)_videoHeight;
			LinearLayout.LayoutParams localLayoutParams;
			
			if(dpyaspect > vidaspect)
				localLayoutParams = 
					new LinearLayout.LayoutParams((int)(_windowHeight*vidaspect), _windowHeight);
			else
				localLayoutParams = 
					new LinearLayout.LayoutParams(_windowWidth, (int)(_windowWidth/vidaspect));				

			if(_videosurface != null)
			{
		    	_videosurface.setLayoutParams(localLayoutParams);
			}
		}    	
    }
    
	public void  OnSurfaceChange(SurfaceHolder holder, int width,int height){		
	}
	
    /**
     * Default capture hooks give handle 0 and null bits, so OnMediaCapture returns false unless a
     * subclass overrides them.
     */
    public int Capture(){		
		return 0;
	}
    
    public byte[] CaptureBits(int capture_info){
		return null;
	}
    
    public int CaptureWidth(int capture_info){
		return 0;
	}
    
    public int CaptureHeight(int capture_info){
		return 0;
	}
    
    public double CaptureSAR(int capture_info){
		return 1.0;
	}
    
    public void CaptureClose(int capture_info){
	}

    /**
     * Rate and audio-track defaults report speed 1.0 and track 0, and their setters do nothing.
     */
    public float GetRate(){
		return 1.0f;
	}
    
    public void SetRate(float rate){
	}
    
    public byte[] GetAudioTracks(){
		return null;
	}
    
    public int GetAudioTrack(){
		return 0;
	}
    
    public void  SetAudioTrack(int index){
	}
    
    
    /**
     * Grabs a frame through the capture hooks, closing the capture before decoding, and writes it
     * as a PNG under Path. Returns false when any step yields nothing or fails.
     */
    public boolean OnMediaCapture(String Path){
	
	int 	   capture_info = Capture();
	int 	   width  = CaptureWidth (capture_info);	
	int 	   height = CaptureHeight(capture_info);
	double     aspect = CaptureSAR   (capture_info);	
	byte[]	   image  = CaptureBits  (capture_info);

	CaptureClose(capture_info);
	if(image != null){
		Bitmap     Icon   = null;			
		try{
			// RGB_565 uses 2 bytes per pixel, so the bytes must cover width*height*2; a shorter
			// buffer throws and false is returned.
			Icon = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
			Icon.copyPixelsFromBuffer(ByteBuffer.wrap(image));
			// A SAR other than 1.0 stretches only the width: 720 pixels wide at SAR 1.185 becomes
			// 853.
			if (aspect != 1.0)
				Icon = resizeBitmap(Icon,(int)((double)width * aspect),height);
		}
		catch(Exception e)
		{
			return false;
		}
		if (Icon != null){
			File fileDir = new File(Path);
			// mkdir creates only the last path component; if it fails, opening the file fails and
			// false is returned.
			if (!fileDir.exists())
				fileDir.mkdir();					
			String IconPath = Path + "/moli-" + String.valueOf(System.currentTimeMillis()) +".png";	
			// The static path is set before saving, so it names the attempted file even when
			// saving fails.
			iconPath = IconPath;
			try {
				if (saveBitmap(Icon,IconPath)){
					Icon.recycle();
					return true;
				} else {
					Icon.recycle();
					return false;
				}
			} catch (IOException e) {
				Icon.recycle();
				return false;
			}			
		} else {
			return false;
		}
		
	} else {
		return false;
	}
}
public static String iconPath;	
/**
 * Returns false when the file can't be opened or flushing fails, and throws when closing fails;
 * the stream is closed either way. The result of compress is not checked.
 */
private Boolean saveBitmap(Bitmap Icon,String IconPath) throws IOException{
	File f = new File(IconPath);	
	BufferedOutputStream bos = null;
	try{
		bos = new BufferedOutputStream(
	    new FileOutputStream(f));		
	}
	catch(FileNotFoundException ffe){
		return false;
	}
	Icon.compress(
	    Bitmap.CompressFormat.PNG, 100, bos);	
	try{
		bos.flush();
	}
	catch(IOException ioe){
		return false;
	}
	finally{
		bos.close();
	}
	return true;
}
/**
 * Scales by separate x and y factors with filtering, and returns the source if createBitmap gives
 * null.
 */
private Bitmap resizeBitmap(Bitmap src,int newWidth,int newHeight){
	  int srcWidth = src.getWidth();
	  int srcHeight = src.getHeight();
	  float scaleWidth = ((float)newWidth) / srcWidth;
	  float scaleHeight = ((float)newHeight) / srcHeight;
	  Matrix matrix = new Matrix();
	  matrix.postScale(scaleWidth, scaleHeight);
	 
	  Bitmap des = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
	  if (des == null)
		  des = src;
	  return des;
}	
/**
 * PLAY_COUNT is both the start value of _playCount and the only count at which Play acts.
 */
private static final int PLAY_COUNT = 1;	
private int _playCount = PLAY_COUNT;
}
