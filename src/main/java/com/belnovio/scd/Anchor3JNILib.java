/*
 * Java side of a native media library. It declares native methods for playback, media info, frame
 * capture and transcoding, and keeps one shared instance for them. It also builds and owns the PCM
 * AudioTrack that audio is streamed to. Three event methods turn integer codes into Android
 * messages for the control panel, the segment player or the player activity.
 */
package com.belnovio.scd;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Message;
import android.view.Surface;

public class Anchor3JNILib  {
	private boolean	mIsInitialized	= false;  

	static private Anchor3JNILib sInstance = null;
	private Anchor3JNILib()
	{
		SDKVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
	}
	
	/**
	 * Lazily creates the single instance on the first call and returns that same object
	 * afterwards.
	 */
	static public Anchor3JNILib getInstance()
	{
		if (sInstance == null) {
			sInstance = new Anchor3JNILib();
		}
		return sInstance;
	}

	/**
	 * Field initializers run before the constructor body, so this 0 is replaced by the SDK level
	 * parsed in the constructor.
	 */
	public int SDKVersion = 0;
	/**
	 * The one track this class owns; newAudioTrack stops, flushes and releases it before building
	 * a replacement.
	 */
	public AudioTrack mAudioTrack=null;
	/**
	 * Returns a 16-bit PCM music-stream track. A channels value of 2 selects stereo and any other
	 * value selects mono. A frequency of zero or below falls back to 44100 Hz.
	 */
	public AudioTrack newAudioTrack(int freqence, int channels,int bufsize){
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.flush();
			mAudioTrack.release();
			mAudioTrack = null;
			}
    int channelConfiguration =(channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    if(freqence<=0)
    	freqence = 44100;
    int minBufSize = AudioTrack.getMinBufferSize(freqence,channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
    // The buffer is the larger of the platform minimum and bufsize*channels. For example,
    // bufsize 4096 in stereo gives 8192 when that exceeds the minimum.
    if (minBufSize < bufsize*channels)
    	minBufSize = bufsize*channels;

	// The track buffer is twice the chosen size, so the 8192 example yields 16384 bytes.
	mAudioTrack = new AudioTrack(

			   AudioManager.STREAM_MUSIC, freqence, 

			   channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, minBufSize*2, AudioTrack.MODE_STREAM);

			  // play is called before returning, so the caller gets a track that is already
			  // started for streaming writes.
			  mAudioTrack.play();
	return mAudioTrack;

	}

	public void setThreadPriority(int priority)
	{
		android.os.Process.setThreadPriority(priority);
	}
	/**
	 * Posts the subtitle text as msg.obj and its duration as arg2 to the control panel's handler;
	 * with no control panel instance the subtitle is dropped.
	 */
	public void FeedSubtitle(int i_duration,String sub){
		ControlpanelView controlpanelViewinstance=ControlpanelView.getInstance();
		if (controlpanelViewinstance!=null){
		    Message msg = controlpanelViewinstance._controlpanelListnerHandler.obtainMessage();
		    msg.arg1 = PlayerActivity.EVENT_MEDIA_SUBTITLE;			    
		    msg.arg2=i_duration;
		    msg.obj = sub; 
		    controlpanelViewinstance._controlpanelListnerHandler.sendMessage(msg);		
		}

	}
	/**
	 * Acts only on sub_id 0, posting EVENT_ADDVIDEO_ITME with the time in arg1 to the segment
	 * player's handler; msg_id and dest are not read, and other sub_ids are ignored.
	 */
	public void TrsEvent(int msg_id,int sub_id,int time,int dest){
		SegmentPlayer 	sPlayer	= null;
		sPlayer = SegmentPlayer.getInstance();
		switch(sub_id){
		case 0:
			if (sPlayer != null){
				android.os.Message msg = new android.os.Message();
				msg.what=SegmentPlayer.EVENT_ADDVIDEO_ITME;
				msg.arg1 = time;
				sPlayer.mSegmentPlayerHander.sendMessage(msg);
			}			
			break;

		default:
			break;
		}
	}
	/**
	 * Acts only on sub_id 304, posting EVENT_MEDIA_END with msg_id in arg2 to the player activity
	 * after a 1 ms delay; nothing happens without an activity instance.
	 */
	public void NativeNofify(int msg_id,int sub_id,int data){
		PlayerActivity pActivity = null;
		pActivity = PlayerActivity.getInstance();
		switch(sub_id){
		case 304:
			 if (pActivity != null){
			 	Message msg = new Message();
				msg.arg1 = PlayerActivity.EVENT_MEDIA_END;
				msg.arg2 = msg_id;
				pActivity.MessageListener.sendMessageDelayed(msg,1);
			}			
			break;			
		default:
			break;
		}
	}

    /**
     * Declared native, so each needs a native implementation bound at runtime; apart from the
     * methods taking a file path, each takes an int handle, worker or id.
     */
    public native void MInfoClose(int worker);
    public native double CaptureSAR(int worker);
	public native int CaptureHeight(int worker);
	public native int CaptureWidth(int worker);
    public native byte[] CaptureBits(int worker);
    public native void CaptureClose(int worker);
    public native int TrsCanWrok(String filepath);
    public native double TrsGetDuration(int handle);
    public native void TrsGetItemByIndex(int handle, int index,VodList pItem);
    public native int TrsOpen(String strfromat, String homedir, float zoom, float sar,int duration);
    public native void TrsSeek(int handle,double duration);
    public native void TrsStop(int handle);
    public native void TrsStart(int handle);
    public native void TrsPause(int handle);
    public native void TrsClose(int handle);
    public native double MediaGetVideoSAR(int worker);
	public native int MediaCapture(int worker);
    public native float MediaGetRate(int handle);
    public native void MediaSetRate(int handle,float rate);
	public native double MediaGetDuration(int handle);
	public native double MediaGetPos(int handle);
	public native void MediaPause(int handle);
    public native void MediaSeek(int handle,double pos);
    public native void MediaPlay(int handle);
    public native void MediaClose(int handle);
	public native int MInfoOpen(String filename);
	public native long MInfoGetDuration(int worker);
	public native byte[] MInfoGetThumnailBits(int worker);
	public native int MInfoGetThumnailWidth(int worker);
	public native int MInfoGetThumnailHeight(int worker);
	public native int MInfoGetBitRate(int worker);
	public native byte[] MInfoGetMetadata(int worker);
	public native void SetSubtitleClock(int worker, double pos, boolean display);
	public native int MediaOpen(String filename,double pos,String prepend,int rendertype,int duration);
	public native int MediaOpenSubtitle(String filename, double sar, int duration);
    public native void SetSurface(int id, Surface surface, int width, int height);
	public native int MediaGetVideoWidth(int worker);
	public native int MediaGetVideoHeight(int worker);
	public native int GetAudioTrack(int worker);
	public native byte[] GetAudioTracks(int worker);
	public native void  SetAudioTrack(int worker,int id);
}
