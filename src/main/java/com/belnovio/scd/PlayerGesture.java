/*
 * Turns raw touch events on the player screen into control-panel actions, brightness changes and
 * volume changes. onTouchEvent is the working entry point; the other gesture callbacks are empty.
 * A down records the start point and the starting brightness and volume, and schedules a delayed
 * runnable. Moves are recognised only after enough events and pixels, and are then bound to one
 * zone for the rest of the gesture. Vertical drags on the left half step brightness and on the
 * right half step volume. An up that did not travel far enough counts as a tap. The handler also
 * holds off the control panel's auto-dismiss while a finger is down and restarts it on release.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

public class PlayerGesture
{
	/**
	 * Fractions of the display: the top 20% is the progress zone, and the left and right halves
	 * are the brightness and volume zones.
	 */
	private final float TopZone = 0.2f; 
	private final float LeftZone = 0.5f; 
	private final float RightZone = 0.5f; 
	
	private Activity _parent;
	private View _currentView;
	private int _startBrightness;
	private int _startVolume;
	private Point _startPoint;
	private Date _lastEventTime;
    private int _moveEventCount = 0;
	
	/**
	 * Pixels in either axis, counted from the start point, before a touch counts as a drag.
	 */
	private final int MIN_MOVE_DISTANCE = 10; 
	/**
	 * Move events needed before a drag is recognised.
	 */
	private final int MIN_MOVE_TIMES = 3; 
	/**
	 * Dead zone as a percent of screen height before brightness or volume changes.
	 */
	private final int MIN_MOVE_RELATIVE = 5; 
	/**
	 * Percent of screen height per step of brightness or volume.
	 */
	private final int MOVE_SCALE = 12; 
    
	/**
     * Delay in milliseconds before the long press runnable fires.
     */
    private final int LONG_PRESS_TIMEOUT = 1000;
    /**
     * Counts downs whose runnable has not yet fired; each down adds one and each runnable run
     * subtracts one.
     */
    private int mCounter;
    private Runnable mLongPressRunnable;
    private boolean isMoved;
    private boolean isReleased;
    /**
     * Zone the drag has locked to: -1 none yet, 0 brightness, 1 top horizontal, 2 volume, 3 other.
     */
    private int _startType;

	public PlayerGesture(PlayerActivity activity, View v)
	{
		_parent = activity;
		_currentView = v;
        mLongPressRunnable = new Runnable()
        {
            public void run()
            {
            	mCounter--;
            	
            	// The runnable is not cancelled on up; instead, when it fires it dismisses the
            	// panel view if the press was released or moved, or if a newer down is still
            	// pending. For example, two downs within one second leave the counter at 2, so the
            	// first run drops it to 1 and dismisses.
            	if((mCounter > 0 || isReleased || isMoved) && ControlpanelView.getInstance() != null)
            		ControlpanelView.getInstance().viewDismiss();
            	
                Utility.LogD("event","long press");
                Anchor3JNILib.getInstance();
            }
        };
	}
	
    public boolean onDown(MotionEvent e)
    {
        return false;
    }
    
    public void onLongPress(MotionEvent e)
    {
    	
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}
	
	public void onShowPress(MotionEvent e)
	{
        
	}
	
	public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
	
	public boolean onTouchEvent(View currentView,MotionEvent event)
	{
        PlayerActivity instance = PlayerActivity.getInstance(); 
        Anchor3JNILib mMyLib = Anchor3JNILib.getInstance();
        // Without the activity or the library there is nothing to act on, so the event is not
        // consumed.
        if(instance == null || mMyLib == null)
        	return false;
        ControlpanelView controlpanelinstance = ControlpanelView.getInstance();
        
        // Event time
        Date now = new Date();
        if(_lastEventTime == null)
        	_lastEventTime = now;
        
        // Touch zones for progress, brightness and volume
        DisplayMetrics dm = new DisplayMetrics();
        // The zone rectangles are rebuilt on every event from the current display size in pixels.
        _parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect progessRect = new Rect(0, 0, dm.widthPixels, (int)(dm.heightPixels * TopZone));
        Rect brightnessRect = new Rect(0, 0, (int)(dm.widthPixels * LeftZone), dm.heightPixels);
        Rect volumeRect = new Rect((int)(dm.widthPixels * RightZone), 0, dm.widthPixels, dm.heightPixels);

        //get x,y position
        int x = (int)event.getX();
        int y = (int)event.getY();
        
        int action = event.getAction();
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
            {
            	_startPoint = new Point(x, y);
            	
                _startBrightness = instance.getCurrentBrightness(); 
                _startVolume = instance.getPlayerVolumne(); 
                _startType = -1;
                _moveEventCount = 0;
                // Posts the runnable after LONG_PRESS_TIMEOUT.
                mCounter++;
                isReleased = false;
                isMoved = false;
                _currentView.postDelayed(mLongPressRunnable, LONG_PRESS_TIMEOUT);
                
                // Holding a finger down keeps the control panel from auto-dismissing.
                if(controlpanelinstance != null && controlpanelinstance._dismissControlpanelThread != null)
                	controlpanelinstance._controlpanelListnerHandler.removeCallbacks(controlpanelinstance._dismissControlpanelThread);
                
                // Video info is shown while the title is pressed, and the tap branch on up
                // dismisses it.
                if (currentView != null && controlpanelinstance != null && currentView.getTag() == controlpanelinstance.TITLE_TAG)
                { 
                    controlpanelinstance.displayVideoInfo();
                }
                Utility.LogD("event","ACTION_DOWN");                	
                break;
            }

            case MotionEvent.ACTION_UP:
            {
            	isReleased = true;
            	_lastEventTime = null;
            	
                if(controlpanelinstance != null && controlpanelinstance._dismissControlpanelThread != null)
                	controlpanelinstance._controlpanelListnerHandler.postDelayed(controlpanelinstance._dismissControlpanelThread,8000);

                // An up without a recorded down is ignored.
                if(_startPoint == null)
                	return false;
                
                // Same threshold as in moves; anything shorter is treated as a tap.
                if(_moveEventCount >= MIN_MOVE_TIMES && (Math.abs(x - _startPoint.x) > MIN_MOVE_DISTANCE || Math.abs(y - _startPoint.y) > MIN_MOVE_DISTANCE))
                {
                    Utility.LogD("event","ACTION_UP");
                }
                else
                {
                	ControlpanelView panel = ControlpanelView.getInstance();
                	
                	boolean controlpanelHidden = ControlpanelView.isControlpanelHidden();
                	
                	// tapped
					if(panel != null && currentView != null)
					{
						// The view tag is compared by reference with the panel's tag constants.
						// Taps on the bottom tag do nothing, and taps elsewhere toggle the panel.
						if(currentView instanceof ImageView)
						{
							panel.helpImageViewCicked();
						}
						else if(currentView.getTag() == panel.TITLE_TAG)
						{
							panel.dismissVideoInfo();
						}
						else if(currentView.getTag() == ControlpanelView.BOTTOM_TAG)
						{
							
						}
						
						else
						{
							if(!controlpanelHidden)
								panel.controlpanelDismiss();
							else
								panel.controlpanelAppear();
						}					
					}                	
                }
                break;
            }
            
            case MotionEvent.ACTION_MOVE:
            {
                _moveEventCount++;
                
                if(controlpanelinstance != null && controlpanelinstance._dismissControlpanelThread != null)
                	controlpanelinstance._controlpanelListnerHandler.removeCallbacks(controlpanelinstance._dismissControlpanelThread);
                
                if(_startPoint == null)
                	return false;
                
                if(_moveEventCount >= MIN_MOVE_TIMES && (Math.abs(x - _startPoint.x) > MIN_MOVE_DISTANCE || Math.abs(y - _startPoint.y) > MIN_MOVE_DISTANCE))
                {
	                Utility.LogD("event",String.format("ACTION_MOVE(x=%1$s,y=%2$s,sx=%3$s,sy=%4$s,count=%5$s)",x,y,_startPoint.x,_startPoint.y,_moveEventCount));
	                // isMoved is read by the delayed runnable to dismiss the panel after a drag.
	                if(Math.abs(_startPoint.x - x) > MIN_MOVE_DISTANCE || Math.abs(_startPoint.y - y) > MIN_MOVE_DISTANCE)
	                	isMoved = true;
	
	                if(Math.abs(x - _startPoint.x) > Math.abs(y - _startPoint.y))  //horizontal move
	                {
	                    // A horizontal drag only marks the top zone and changes nothing else.
	                    if(progessRect.contains(x, y)) //top 20% is touch progess bar
	                    {
	                    	Utility.LogD("event","Flying top");
	                        
	                        _startType = 1;
	                    }
	                }
	                else     //vertical move on the left or right side
	                {
	                    if(brightnessRect.contains(x, y) && !instance.isLock()) //left
	                    {
	                    	Utility.LogD("event","Flying left");
	                        
	                        // The first vertical zone reached binds the gesture, so a drag that
	                        // starts on the left and crosses to the right keeps adjusting
	                        // brightness only.
	                        if(_startType == -1)
	                        	_startType = 0;
	                        
	                        if(_startType == 0)
	                        {
	                        	// Percent of screen height moved, positive when dragging down,
	                        	// using integer division.
	                        	int currentProgress = (y - _startPoint.y) * 100 / dm.heightPixels;

	                        	if(Math.abs(currentProgress) > MIN_MOVE_RELATIVE)
	                        	{
		    		                if(currentProgress >0)
		    		                     currentProgress = currentProgress - MIN_MOVE_RELATIVE;                            
		    		                else
		    		                    currentProgress = currentProgress + MIN_MOVE_RELATIVE;                                    
	                        	    
		    		                int currentBrightness = instance.getCurrentBrightness(); 
		    		                int newBrightness;
	                        	    if(currentProgress > 0)
	                        	    {
	        		                    newBrightness = (int)(_startBrightness - Math.ceil(currentProgress/(double)MOVE_SCALE));
	                        	    }
	                        	    else
	                        	    {
	        		                    newBrightness = (int)(_startBrightness - Math.floor(currentProgress/(double)MOVE_SCALE));
	                        	    }
	
	        		                // Brightness is kept between 1 and 10.
	        		                if(newBrightness < 1)
	        		                    newBrightness = 1;
	        		                
	        		                else if(newBrightness > 10)
	        		                    newBrightness = 10;
	        
	        		                // Sends the change to the activity's handler with a 100 ms
	        		                // delay, and only when the level differs from the current one.
	        		                if(newBrightness != currentBrightness)
	        		                {
	        		                	Message msg = new Message();
	        		                	msg.arg1 = PlayerActivity.EVENT_BRIGHTNESSCHANGED;
	        		                	msg.arg2 = newBrightness;
	        		                	instance.MessageListener.sendMessageDelayed(msg, 100);
	        		                }
	        		                
	        		                if(controlpanelinstance != null)
	        		                	controlpanelinstance.updateBright(newBrightness);
	                        	}
	                        }
	                    }
	                    else if(volumeRect.contains(x, y) && !instance.isLock()) //right
	                    {
	                    	Utility.LogD("event","Flying right");
	                        
	                        if(_startType == -1)
	                        	_startType = 2;
	                        
	                        if(_startType == 2)
	                        {
	    	            		// Same dead zone and step rounding as brightness, measured from
	    	            		// the volume at the down.
	    	            		int currentProgress = (y - _startPoint.y) * 100 / dm.heightPixels;
	    	            		
	    	            		if(Math.abs(currentProgress) > MIN_MOVE_RELATIVE)
	    	            		{
	    		                    if(currentProgress >0)
	    		                         currentProgress = currentProgress - MIN_MOVE_RELATIVE;                            
	    		                    else
	    		                        currentProgress = currentProgress + MIN_MOVE_RELATIVE;                                    
	    		                    
	    		                    int currentVolume = instance.getCurrentVolume();
	    		                    int newVolume;
	                        	    if(currentProgress > 0)
	                        	    {
	       		                    	newVolume = (int)(_startVolume - Math.ceil(currentProgress/(double)MOVE_SCALE));
	                        	    }
	                        	    else
	                        	    {
	    		                    	newVolume = (int)(_startVolume - Math.floor(currentProgress/(double)MOVE_SCALE));
	                        	    }
	                        	    
	    		                    // Volume is kept between 0 and 10, so unlike brightness it can
	    		                    // reach zero.
	    		                    if(newVolume < 0)
	    		                    	newVolume = 0;
	    		                    
	    		                    else if(newVolume > 10)
	    		                    	newVolume = 10;
	    		                    
	    		                    // Volume is set directly on the activity rather than through a
	    		                    // message.
	    		                    if(newVolume != currentVolume)
	    		                    {
	    		                    	PlayerActivity.getInstance().setVolume(newVolume);
	    		                    }
	    		                    
	                        	    if(controlpanelinstance != null)
	                        	    	controlpanelinstance.updateVolume(newVolume);
	    	            		}                        	    
	                        }
	                    }
	                    else
	                    	_startType = 3; //click
	                }
                }
                break;
            }
        }
        _lastEventTime = now; 
        return false;
	}
	
	public void cannelThread()
	{
        // Removes any pending long-press callback from the view and drops the runnable.
        _currentView.removeCallbacks(mLongPressRunnable);
        mLongPressRunnable = null;
	}
}
