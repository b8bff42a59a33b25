/*
 * Plays one video file on its own SurfaceView, and creates and prepares a MediaPlayer only once
 * that surface exists. Play may be called before preparation ends: it records a pending request
 * that onPrepared then carries out. Completion and video-size changes are passed as messages to
 * SegmentPlayer's handler. Setup and playback errors release the player and ask PlayerActivity's
 * handler to restart after 10 ms. While no player exists, Seek and Pause do nothing and GetPos
 * returns 0.
 */
package com.belnovio.scd;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class SegmentItemPlayer implements SurfaceHolder.Callback,OnPreparedListener, OnCompletionListener, OnVideoSizeChangedListener,OnSeekCompleteListener,
							 OnErrorListener,OnInfoListener{
	
	/**
	 * Null until the surface is created, and again after Close or an error.
	 */
	private MediaPlayer mPlayer = null;
	public SurfaceView mSurfaceView = null;
	private String mVideoFile = "";
	/**
	 * Set once asynchronous preparation finishes; mRequesttoplay remembers a Play call made before
	 * that point.
	 */
	public boolean mReadytoplay = false;
	private boolean mRequesttoplay = false;

	/**
	 * The view must be attached to a window before surfaceCreated fires and the player is built.
	 */
	public SegmentItemPlayer(String video ,PlayerActivity pAct){
		
		mVideoFile = video;
		mSurfaceView = new SurfaceView(pAct);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
		mSurfaceView.getHolder().addCallback(this);

	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The null check keeps a recreated surface from building a second player for the same
		// item.
		if(mPlayer == null){
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setScreenOnWhilePlaying(true);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDisplay(mSurfaceView.getHolder());
				mPlayer.setOnCompletionListener(this);
				mPlayer.setOnErrorListener(this);
				mPlayer.setDataSource(mVideoFile);
				mPlayer.setOnPreparedListener(this);
				mPlayer.setOnVideoSizeChangedListener(this);
	            mPlayer.setOnInfoListener(this);
	            mPlayer.setOnSeekCompleteListener(this);
	            mPlayer.prepareAsync();
			} catch (IOException e) {
				// Only an IOException from setup is handled here: the player is released and a
				// restart is requested through PlayerActivity's handler.
				if(mPlayer!=null){
					mPlayer.release();
					mPlayer = null;
				}
				
				Message tmpmsg = new Message();
				tmpmsg.arg1 = PlayerActivity.EVENT_RESTART_SWPLAYER; // playback error
				PlayerActivity.getInstance().MessageListener.sendMessageDelayed(tmpmsg, 10);
		
			}
		}
        
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the view reference is dropped; the player is kept, and later size changes skip the
		// resize.
		mSurfaceView = null;		
	}

	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {  
		
		Log.d("SegmentPlayer", "######## onError called");
		 if(mPlayer!=null){
			 mPlayer.release();
			 mPlayer = null;
			 
			 Message tmpmsg = new Message();
			 tmpmsg.arg1 = PlayerActivity.EVENT_RESTART_SWPLAYER; // playback error
			 PlayerActivity instance = PlayerActivity.getInstance();
			 
			 if(instance != null  && instance.MessageListener != null){
				 instance.MessageListener.sendMessageDelayed(tmpmsg, 10);
			 }
			
		 }
		 // Returning true marks the error as handled, so MediaPlayer does not also call
		 // onCompletion and the next segment is not started from here.
		 return true;  
    }

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
		// Zero sizes are not applied to the surface but are still passed on in arg1 and arg2.
		if(mSurfaceView != null && width>0 && height>0){
			mSurfaceView.getHolder().setFixedSize(width,height);
		}
		
		SegmentPlayer segmentPlayer = SegmentPlayer.getInstance();
		if(segmentPlayer!=null){
			Message msg = segmentPlayer.mSegmentPlayerHander.obtainMessage();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.what = SegmentPlayer.EVENT_VIDEOSIZE_CHANGED; // video size changed
			segmentPlayer.mSegmentPlayerHander.sendMessage(msg);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		SegmentPlayer segmentPlayer = SegmentPlayer.getInstance();
		if(segmentPlayer!=null){
			segmentPlayer.mSegmentPlayerHander.sendEmptyMessage(SegmentPlayer.EVENT_PLAYNEXT_ITEM); // segment finished
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		PlayOnReady();
	}

	/**
	 * Starts playback at once if Play was already requested; otherwise it waits for a later Play
	 * call.
	 */
	private void PlayOnReady(){
		
		mReadytoplay = true;
		if(mRequesttoplay){
			Play();
		}
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return true;
	}
	
	public void Seek(int pos){
		if(mPlayer!=null){
			mPlayer.seekTo(pos);
		}
	}
	
	public int GetPos(){
		if(mPlayer!=null){
			return mPlayer.getCurrentPosition();
		}
		return 0;
	}
	
	public void Play(){
		if(mReadytoplay){
			if(mPlayer!=null){
				mPlayer.start();
			}
		}
		else{
			mRequesttoplay = true;
		}
	}
	
	/**
	 * Releases the player; the view reference is cleared only when a player existed.
	 */
	public void Close(){
		if(mPlayer!=null){
			mPlayer.release();
			mPlayer = null;
			mSurfaceView = null;
		}
	}
	
	public void Pause(){
		if(mPlayer!=null){
			mPlayer.pause();
		}
	}
	
	/**
	 * Returns 0 before preparation or after an exception, so callers cannot tell an unknown
	 * duration from a zero-length one.
	 */
	public int GetDuration(){
		int duration = 0;
		try
		{
			if(mPlayer != null && mReadytoplay){
				duration = mPlayer.getDuration();
			}
		}catch(Exception e)
		{
			
		}
		
		return duration;
	}

}
