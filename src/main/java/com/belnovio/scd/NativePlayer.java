/*
 * Plays a media file through the native library singleton and exposes it through the BasePlayer
 * methods. The constructor opens the file at a start position and reads the video size and aspect.
 * It then builds a FrameLayout with the video surface centred and the control panel on top, and
 * installs it as the activity's content. Play, Pause and Close forward to the native handle and to
 * the library's shared AudioTrack, and record the player state. The Java side works in
 * milliseconds and the native calls in seconds. Each native call is guarded by a non-null library
 * and a positive handle, and falls back to a default otherwise.
 */
package com.belnovio.scd;

import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class NativePlayer extends BasePlayer
{
    /**
     * Native media handle; 0 or below means nothing is open, and Close resets it to 0.
     */
    private int media_handle=0;
    /**
     * May be null, in which case the constructor returns early and every method returns its
     * default.
     */
    private Anchor3JNILib mMyLib = Anchor3JNILib.getInstance();
    private int _mediaPlayerState = 0; // 0: closed, 2: playing, 3: paused

    public NativePlayer(PlayerActivity context,String videoFile, String subfile, int position, boolean paused)
    {
        super(context);
        if(mMyLib == null)
        	return;
                
        // Start position goes from milliseconds to seconds, e.g. 1500 becomes 1.5.
        media_handle=mMyLib.MediaOpen( videoFile, (double)position/1000.00, subfile, 1, mMyLib.SDKVersion);

		if(media_handle > 0)
		{
            // Get width and height of video
			_videoWidth=mMyLib.MediaGetVideoWidth(media_handle);
			_videoHeight=mMyLib.MediaGetVideoHeight(media_handle);
			_videoSAR = mMyLib.MediaGetVideoSAR(media_handle);
			_videosurface=new VoutSurfaceView(context,this);

            // Sizes the surface buffer to the decoded video resolution; the view may still display
            // it at a different size.
            _videosurface.holder.setFixedSize(_videoWidth, _videoHeight);

			LinearLayout vidlay=new LinearLayout(context);

			vidlay.setGravity(Gravity.CENTER);
			vidlay.addView(_videosurface);
			FrameLayout frame= new FrameLayout(context);

			frame.addView(vidlay);
			// Added after the video layout so the control panel is drawn above the video in the
			// FrameLayout.
			frame.addView(_controlpanel);
			context.setContentView(frame);
		}
		else
		{
			// A failed open leaves no surface and sets no content view.
			_videosurface=null;
		}
    }	        
    
    public void Play()
    {
    	
        super.Play();
        
        if(mMyLib != null )
        {
            Utility.LogD("NativePlayer","--- player play");
        	if(media_handle>0)
				mMyLib.MediaPlay(media_handle);    		
        	
        	// The AudioTrack lives on the library object; an IllegalStateException is ignored so
        	// the state is still set to playing.
        	if(mMyLib.mAudioTrack != null)
        	{
        		try
	        	{
        			mMyLib.mAudioTrack.play();
	        	}
	        	catch(IllegalStateException e)
	        	{
	        		
	        	}
        	}
        }
        
        // Set even when no media is open.
        _mediaPlayerState = MEDIAPLAYERSTATEPLAYING;
    }

    public void Pause()
    {
    	super.Pause();

	    if(mMyLib != null)
	    {    	
	    	if(media_handle>0)
	            mMyLib.MediaPause(media_handle);
	    	     
	    	if(mMyLib.mAudioTrack != null)
	    	{
	    		try
	            {
	    			mMyLib.mAudioTrack.pause();
	            }
	            catch(Exception e)
	            {
	            	
	            }
	    	}
        }
	    _mediaPlayerState = MEDIAPLAYERSTATEPAUSED;
    }

    public void Close()
    {
    	super.Close();

        if(mMyLib != null)
        {
        	if(media_handle>0)
			{
				mMyLib.MediaClose(media_handle);
        		// Zeroing the handle stops a second Close from closing it again and makes later
        		// calls return defaults.
        		media_handle=0;
                Utility.LogD("NativePlayer","--- player close");
			}
        	
        	if(mMyLib.mAudioTrack != null)
        	{
        		try
	        	{
        			// Stops, flushes and releases the track, then clears the field even if a step
        			// threw, so Play and Pause skip it afterwards.
        			mMyLib.mAudioTrack.stop();
	        		
	        		mMyLib.mAudioTrack.flush();
	        		
	        		mMyLib.mAudioTrack.release();
	        	}
	        	catch(IllegalStateException e)
	        	{
	        		
	        	}
	        	
	        	mMyLib.mAudioTrack = null;
        	}
        }
        _mediaPlayerState = MEDIAPLAYERSTATESTOPPED;
    }

    public int GetPos()
    {
    	if(mMyLib == null || media_handle <= 0)
    		return 0;
        double pos = mMyLib.MediaGetPos(media_handle);
        // Seconds to milliseconds with truncation, e.g. 12.3456 becomes 12345.
        return (int)(pos * 1000.0);
    }

    public int GetDuration()
    {
    	if(mMyLib == null || media_handle <= 0)
    		return 0;
    	    
        double duration = mMyLib.MediaGetDuration(media_handle);
        
        return (int)(duration * 1000.0);
    }

    public void Seek(int pos)
    {
    	if(mMyLib != null && media_handle > 0)    	
    		mMyLib.MediaSeek(media_handle, (double)pos / 1000.0);
    }

    public int GetPlayerType()
    {
        return TYPE_SOFTWARE_PLAYER;
    }

    public void OnSurfaceChange(SurfaceHolder holder, int width, int height)
    {
    	if(mMyLib != null && media_handle > 0)
    	{
	        if(holder != null)
	        	mMyLib.SetSurface(media_handle, holder.getSurface(), width, height);
	        else
	        	mMyLib.SetSurface(media_handle, null, 0, 0);
    	}
    }

    public int Capture()
    {
    	// Returns the capture id that the Capture methods below take; 0 means nothing was
    	// captured.
    	if(mMyLib != null && media_handle > 0)
    		return mMyLib.MediaCapture(media_handle);
    	else
    		return 0;
    }

    public byte[] CaptureBits(int capture_info)
    {
    	if(mMyLib != null && capture_info > 0)
    		return mMyLib.CaptureBits(capture_info);
    	else
    		return null;
    }

    public int CaptureWidth(int capture_info)
    {
    	if(mMyLib != null && capture_info > 0)
        	return mMyLib.CaptureWidth(capture_info);
        else
        	return 0;
    }

    public int CaptureHeight(int capture_info)
    {
    	if(mMyLib != null && capture_info > 0)
        	return mMyLib.CaptureHeight(capture_info);
        else
        	return 0;
    }

    public double CaptureSAR(int capture_info)
    {
    	if(mMyLib != null && capture_info > 0)
        	return mMyLib.CaptureSAR(capture_info);
        else
        	return 1.0;
    }

    public void CaptureClose(int capture_info)
    {
    	if(mMyLib != null && capture_info > 0)
        	mMyLib.CaptureClose(capture_info);
    }
    
    public int GetPlayerState()
    {
    	return _mediaPlayerState;
    }
    public float GetRate()
    {
    	
    	if(mMyLib != null && media_handle > 0)
    		return mMyLib.MediaGetRate(media_handle);
    	else
    		return 1.0f;
    }
    public void SetRate(float rate)
    {
    	if(mMyLib != null && media_handle > 0)
    		mMyLib.MediaSetRate(media_handle, rate);
    }
    public int GetAudioTrack()
    {
    	if(mMyLib != null && media_handle > 0)
    		return mMyLib.GetAudioTrack(media_handle);
    	else
    		return 0;
    }
    public byte[] GetAudioTracks()
    {
    	if(mMyLib != null && media_handle > 0)
    		return mMyLib.GetAudioTracks(media_handle);
    	else
    		return null;
    }
    public void SetAudioTrack(int trackId)
    {
    	if(mMyLib != null && media_handle > 0)
			mMyLib.SetAudioTrack(media_handle, trackId);
    }
}
