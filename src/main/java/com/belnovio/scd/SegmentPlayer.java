/*
 * Plays a video as a chain of segment files, one SegmentItemPlayer at a time, while a native
 * Anchor3JNILib handle opened on the source supplies the segment list. Each EVENT_ADDVIDEO_ITME
 * message sent to mSegmentPlayerHander pulls one item by index into mSegmentItems. The first item
 * builds the view tree, starts playback and starts a one-second timer. Near the current segment's
 * end the timer asks for the next one to be preloaded, and EVENT_PLAYNEXT_ITEM swaps that
 * preloaded player in. Positions are reported and sought across the whole chain by adding the
 * lengths of finished segments.
 */
package com.belnovio.scd;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SegmentPlayer extends BasePlayer {
	/**
	 * Holds the most recently constructed player; set in the constructor and not cleared here.
	 */
	private static SegmentPlayer mInstance = null;
	public static SegmentPlayer getInstance(){
		return mInstance;
	}
	
	private PlayerActivity mContext;
	private Anchor3JNILib mMyLib;
	
	private int mhandle=0;
	String _subfilename="";
	private boolean _paused=false;
	
	public SurfaceView mSurfaceView;
	
	public SegmentItemPlayer _itemPlayerPlaying=null;
	private SegmentItemPlayer _itemPlayerLoading=null; 
	private ArrayList<VodList> mSegmentItems=null;
	private int mPlayedPostion=0;
	
	private int duration=0;
	private boolean mRequesttoPlay=false;
	
	private LinearLayout mVodlay;
    
    public SegmentPlayer(PlayerActivity context, String filename, String subfilename, int threadcount,boolean paused){
        super(context);
        
        mContext=context;
        mInstance=this;
        mMyLib = Anchor3JNILib.getInstance();
        String cachedir = "";
        // Keeps the directory part with its trailing slash, e.g. "/sdcard/v/a.m3u8" gives
        // "/sdcard/v/"; a name without a slash gives an empty string.
        cachedir = filename.substring(0, filename.lastIndexOf("/") + 1);
        _videoSAR = 1.0;
        
        _paused=paused;
        _subfilename=subfilename;
        
        if (mMyLib != null) {
        	 // Without the library mhandle stays 0, and every later native call checks mhandle>0,
        	 // so those calls are then skipped.
        	 mhandle = mMyLib.TrsOpen(filename, cachedir, 0.0F, 30.0F, mMyLib.SDKVersion);
        }
        
        mSegmentItems=new ArrayList<VodList>();
        
    }
    
    /**
     * Runs on the looper of the thread that builds this player, so preload requests from the timer
     * thread become player and view changes here.
     */
    Handler mSegmentPlayerHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	switch (msg.what) {
			case EVENT_ADDVIDEO_ITME:{
				VodList itemList=new VodList();
				if(mMyLib!=null){
					mMyLib.TrsGetItemByIndex(mhandle, msg.arg1, itemList);
					addVideoItem(itemList);
				}
			}
				break;
			case EVENT_PLAYNEXT_ITEM:{
				// Checked before m_playingpos advances: when the segment that just ended is the
				// last listed one, the activity is told the media has ended.
				if(m_playingpos==mSegmentItems.size()-1){//play the last list item.
					PlayerActivity parentobj=PlayerActivity.getInstance();
					if(parentobj!=null){
						Message playInstanceMsg=new Message();
						playInstanceMsg.arg1=PlayerActivity.EVENT_MEDIA_END;
						parentobj.MessageListener.sendMessageDelayed(playInstanceMsg, 1);
					}
				}
				
				if(_itemPlayerPlaying!=null ){
					// Adds the finished segment's length so GetPos and Seek stay relative to the
					// whole chain.
					mPlayedPostion+=_itemPlayerPlaying.GetDuration();
					_itemPlayerPlaying.Close();
					_itemPlayerPlaying=null;
				}
				
				// If nothing was preloaded, the finished segment is still closed and nothing
				// replaces it.
				if(_itemPlayerLoading!=null){
					
					mSurfaceView=_itemPlayerLoading.mSurfaceView;
					mVodlay.removeAllViews();
					mVodlay.addView(mSurfaceView);
					
					_itemPlayerPlaying = _itemPlayerLoading;
					_itemPlayerPlaying.Play();
					
					_itemPlayerLoading.Close();
					_itemPlayerLoading = null;
					
					m_playingpos++;
				}
			}break;
			case EVENT_LOADNEXT_ITEM:{
				int i_next = msg.arg1;
				// An index past the list or an item with an empty url leaves _itemPlayerLoading
				// null, so the timer asks again on its next tick.
				if(mSegmentItems!= null && i_next < mSegmentItems.size()){
					VodList vItem = mSegmentItems.get(i_next);
					if(vItem!=null && !Utility.stringIsEmpty(vItem.url)){
						_itemPlayerLoading = new SegmentItemPlayer(vItem.url, mContext);
					}
				}
			}
			break;
			case EVENT_VIDEOSIZE_CHANGED:{
				// arg1 and arg2 carry the width and height; the control panel then recomputes the
				// aspect from this player.
				_videoWidth = msg.arg1;
		        _videoHeight = msg.arg2;
		        if (_controlpanel != null && mInstance!=null) {
		        	_controlpanel.SetVideoAspect(mInstance);
		        }				
			}
			default:
				break;
			}
        }
    };
    
	public static final int EVENT_ADDVIDEO_ITME=0;
    public static final int EVENT_PLAYNEXT_ITEM=1001;
    public static final int EVENT_LOADNEXT_ITEM=1002;
    public static final int EVENT_VIDEOSIZE_CHANGED=1003;
    
    private Timer m_progressTimer;
	private TimerTask m_progressTask;
    private int m_playingpos;
	/**
	 * Appends an item. Only the first one sets up the screen and starts playback; later ones just
	 * extend the list that the timer and EVENT_LOADNEXT_ITEM read.
	 */
	private void addVideoItem(VodList vodList){
		mSegmentItems.add(vodList);
		if(mSegmentItems.size()==1){
			m_playingpos=0;
			VodList item=mSegmentItems.get(m_playingpos);
			if(item!=null&&!Utility.stringIsEmpty(item.url)){
				_itemPlayerPlaying = new SegmentItemPlayer(item.url, mContext);
				mSurfaceView=_itemPlayerPlaying.mSurfaceView;
	        }
			mVodlay = new LinearLayout(mContext);
	        mVodlay.setGravity(Gravity.CENTER);
	        // A first item with an empty url leaves mSurfaceView null, so the layout is built
	        // without video.
	        if(mSurfaceView!=null)
	        	mVodlay.addView(mSurfaceView);
	        // basic player
	        FrameLayout frame = new FrameLayout(mContext);
	        frame.addView(mVodlay);     
	        frame.addView(this._controlpanel);
	        // add views to main window
	        mContext.setContentView(frame);	
	        super.Play();
	        
	        if(_itemPlayerPlaying!=null){
	        	if(!_paused){
                	_itemPlayerPlaying.Play();
                }else{
                	_itemPlayerPlaying.Pause();
                }
	        }
	        
	        // From here Play may drive the item player; before the first item arrives Play only
	        // starts the native handle.
	        mRequesttoPlay=true;
	        
	        // preload the next segment when the current one is within 10 seconds of its end
	        m_progressTimer = new Timer();
			m_progressTask = new TimerTask() {

				@Override
				public void run() {
					if(_itemPlayerPlaying!=null && _itemPlayerPlaying.GetDuration() > 0){
						int pos = _itemPlayerPlaying.GetPos() / 1000;
						int duration = _itemPlayerPlaying.GetDuration() / 1000;
						// Example: GetPos 52999 and GetDuration 60000 give 52 and 60 seconds, and
						// 52+10 > 60, so the next index is requested. The _itemPlayerLoading check
						// keeps it to one preload at a time.
						if(pos + 10 > duration && (_itemPlayerLoading == null) && mSegmentItems.size() > 1){
							int i_next=m_playingpos + 1;
							if(i_next < mSegmentItems.size()){
								Message msg = new Message();
								msg.what = EVENT_LOADNEXT_ITEM;
								msg.arg1 = i_next;
								mSegmentPlayerHander.sendMessage(msg);
							}
						}
					}
				}
			};
			// First check after one second, then every second until Close cancels it.
			m_progressTimer.schedule(m_progressTask, 1000, 1000);
		}
	}
	
	@Override
	public int GetPlayerType() {
		return 0;
	}	

	@Override
	public int GetPlayerState() {
		return 0;
	}

	@Override
	public void Play() {
		if(mhandle>0&&mMyLib!=null){
			mMyLib.TrsStart(mhandle);
		}
		// _paused is set only by the constructor, so a player created paused is paused again here.
		if(mRequesttoPlay&&_itemPlayerPlaying!=null){
			if(!_paused){
	        	_itemPlayerPlaying.Play();
	        }else{
	        	_itemPlayerPlaying.Pause();
	        }
		}
	}

	@Override
	public void Pause() {
		if(mhandle>0&&mMyLib!=null){
			mMyLib.TrsPause(mhandle);
		}
		if(_itemPlayerPlaying!=null){
			_itemPlayerPlaying.Pause();
		}
	}
	
	@Override
	public void Close() {
		super.Close();
		
		if(mhandle>0&&mMyLib!=null){
			mMyLib.TrsStop(mhandle);
		}
		
		if(mhandle>0&&mMyLib!=null){
			mMyLib.TrsClose(mhandle);
		}
		
		if(_itemPlayerPlaying!=null){
			_itemPlayerPlaying.Close();
		}
		
		if(m_progressTimer != null) {
			m_progressTimer.cancel();
	        m_progressTimer.purge();
	        m_progressTimer = null;
			
	        m_progressTask.cancel();
	        m_progressTask = null;
		}
		
		// Deletes every existing file named by an item's url, removing the cached segments when
		// playback closes.
		for(int i=0;i<mSegmentItems.size();i++){
			VodList itemNext=mSegmentItems.get(i);
			if(!Utility.stringIsEmpty(itemNext.url)){
				File videoFile=new File(itemNext.url);
				if(videoFile.exists()){
					videoFile.delete();
				}
			}
		}
	}

	@Override
	public void Seek(int pos) {
		if(mhandle>0&&mMyLib!=null){
			mMyLib.TrsSeek(mhandle, pos);
		}
		// The current segment takes the position within itself, after the segments played before it.
		if(_itemPlayerPlaying!=null){
			// Example: with 60000 ms already played, Seek(70000) moves the current segment to
			// 10000.
			_itemPlayerPlaying.Seek(pos - mPlayedPostion);
		}
	}
	
	@Override
	public int GetPos() {
		int playedPosInMilli=0;
		if(_itemPlayerPlaying!=null){
			playedPosInMilli=_itemPlayerPlaying.GetPos();
		}
		// Example: 60000 ms of finished segments plus 5000 in the current one gives 65000.
		return mPlayedPostion+playedPosInMilli;
	}
	
	@Override
	public int GetDuration() {
		if(mhandle>0&&mMyLib!=null){
			// The native duration is in seconds, so 12.5 becomes 12500 ms after truncation.
			// Without a handle, the last stored value is returned, which starts at 0.
			duration = (int) (mMyLib.TrsGetDuration(mhandle)*1000.0);
		}
		return duration;
	}
}
