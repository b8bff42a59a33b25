/*
 * Drives the player's on-screen control panel, a LinearLayout inflated from control_panel, which
 * has a top bar, a bottom bar with a seek bar and buttons, a center status picture, and dialogs
 * for playback speed, audio track and capture. The constructor starts the 8-second auto-hide.
 * inflateView then binds the BasePlayer, reads the file's media info, wires every click listener
 * and starts a one-second refresh runnable, so the controls only work after that call. All timed
 * work goes through _controlpanelListnerHandler: the refresh, the center-picture dismiss and the
 * panel auto-hide are each posted to it and removed from it. Play and pause changes are reported
 * to PlayerActivity through its MessageListener. finalizeContropanel stops every runnable and the
 * subtitle timer and drops all references.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ControlpanelView extends LinearLayout {
	/**
	 * Milliseconds before _dismissControlpanelThread hides the panel;
	 * reSetControlPanelDismissThread restarts this count on each user action.
	 */
	private static final int THREAD_CONTROLPANEL_DELAY = 8000;
	/**
	 * Milliseconds before DismissViewThread clears the center picture and state text shown for
	 * volume, brightness or lock feedback.
	 */
	private static final int THREAD_CENTERPICTUREDISMISS_DELAY = 1000;
	/**
	 * Opens a single-choice dialog of audio outputs. When _channels > 1, the R.array.audio rows
	 * come first; when there are at least two tracks, one row per track follows. The OK handler
	 * treats row indexes 0 to 2 as the channel rows. This listener is attached only under software
	 * decoding.
	 */
	class ClickAudioStrackImage implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Any tap on the audio control pushes the auto-hide back a full 8 seconds.
			reSetControlPanelDismissThread();
			if(_player != null){
				// _isCannotShorts stays true while the dialog is open; resetPlayState clears it
				// when either button is pressed.
				_isCannotShorts = true;
				// Cancel drops whatever row the radio list checked and derives _audioStrackIndex
				// again from the track the player is actually using.
				OnClickListener listenercancel = new OnClickListener(){
					@Override
					public void onClick(View v) {
						resetPlayState();
						initAudioStrackIndex();
					}
				};
				OnClickListener  listenerok=new OnClickListener(){
					@Override
					public void onClick(View v) {
						// With channel rows listed, rows 0 to 2 pick a channel on the shared
						// AudioTrack instead of changing the decoded track.
						if(_channels > 1 && _audioStrackIndex < 3 ){
							String audio = null;
							Resources res = getResources();
							AudioTrack  audioTrack =	Anchor3JNILib.getInstance().mAudioTrack;
							if(audioTrack != null){
								if(_audioStrackIndex == 0){
									// Full volume on both sides gives stereo; the next two
									// branches mute the right side or the left side.
									audioTrack.setStereoVolume(1.0f, 1.0f);
									audio = res.getString(R.string.audio_stereo);
								}else  if(_audioStrackIndex == 1){
									audioTrack.setStereoVolume(1.0f, 0);
									audio = res.getString(R.string.audio_leftchannel);
								}else  if(_audioStrackIndex == 2){
									audioTrack.setStereoVolume(0, 1.0f);
									audio = res.getString(R.string.audio_rightchannel);
								}
							}
							((TextView)findViewById(R.id.AudioStracktextView)).setText(audio);
							resetPlayState();
						}else{
							// Removes the three channel rows, when shown, so the index addresses
							// _audioStarcks.
							if(_channels > 1 && _audioStrackIndex >= 3)
								_audioStrackIndex = _audioStrackIndex - 3;
							if(_audioStarcks != null){
								
								String audio = _audioStarcks.get(_audioStrackIndex).language;
								// With no language tag, the label falls back to the item text
								// followed directly by the track's own index, e.g. item text plus
								// "2".
								if(audio == null || audio.length() == 0){
									audio = getResources().getString(R.string.controlpanel_audiostrack_item) + _audioStarcks.get(_audioStrackIndex).index;
								}
								
								if(_player != null){
									TextView audioView = (TextView)findViewById(R.id.AudioStracktextView);
									audioView.setText(audio);
									// SetAudioTrack takes the track's index field, not its
									// position in the list.
									_player.SetAudioTrack(_audioStarcks.get(_audioStrackIndex).index);
								}
								
								resetPlayState();
								
							}
						}
					}
				};
				String[] audioItems = getResources().getStringArray(R.array.audio);
				List<String> audioList = new ArrayList<String>();
				if(_channels > 1){
					for (int i = 0; i < audioItems.length; i++) {
						audioList.add(audioItems[i]);
					}
				}
				// Track rows appear only when there is more than one track. Each row reads "<item>
				// #<index>", or "<item> #<index>-<language>" when a language is known, e.g. index
				// 2 with "eng" gives item text plus " #2-eng".
				if(_audioStarcks.size() > 1){
					for (int i = 0; i < _audioStarcks.size(); i++) {
						String audio = _audioStarcks.get(i).language;
						if(audio == null || audio.length() == 0){
							audio = getResources().getString(R.string.controlpanel_audiostrack_item)  + " #" + _audioStarcks.get(i).index;
						}else{
							audio = getResources().getString(R.string.controlpanel_audiostrack_item) +
									" #" + _audioStarcks.get(i).index + "-" + _audioStarcks.get(i).language;
						}
						audioList.add(audio);
					}
				}
				// With the channel rows listed first, the current track's row is its position plus 3.
				if(_channels > 1 && _audioStarcks.size() > 1){
					// For example, if the current track sits at list position 1, the checked row
					// becomes 4, below the three channel rows.
					initAudioStrackIndex();
					_audioStrackIndex += 3;
				}
				
				// The radio listener only records the checked row. Nothing is applied until OK
				// runs listenerok.
				Dialog speedDialog = new MyDialog(getContext()).setIcon(R.drawable.dialog_info)
																					.setTitle(R.string.controlpanel_audiostrack_tip)
																					.setSingleChoiceItems(audioList.toArray(new String[0]), 
																							_audioStrackIndex,new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(DialogInterface dialog,int which) {
																							_audioStrackIndex = which;
																						}
																					})
																					.setPositiveButton(R.string.ok, listenerok)
																					.setNegativeButton(R.string.cancel, listenercancel).create(listenercancel);
				// The context is cast to Activity, and the dialog is shown only while that
				// activity is not finishing.
				if(getContext() != null && !((Activity)getContext()).isFinishing()){
					speedDialog.show();
				}
			}
		}
	}
	/**
	 * Asks PlayerActivity to switch between hardware and software decoding by sending
	 * EVENT_CONVERSION_DECODING and setting its _isdecodeFlag. It does nothing when there is no
	 * activity or handler.
	 */
	class ClickDecodingConversionButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			 PlayerActivity parentActivity = PlayerActivity.getInstance();
			 if (parentActivity != null && parentActivity.MessageListener != null){
				 Message msg = new Message();
				 msg.arg1 = PlayerActivity.EVENT_CONVERSION_DECODING;
				 parentActivity.MessageListener.sendMessage(msg);
				 parentActivity._isdecodeFlag = true;
			 }
		}
	}
	/**
	 * Opens the playback-speed dialog under software decoding. Labels come from
	 * R.array.controlpanle_playfasterspeed: rows below length / 2 are marked slower, the row at
	 * length / 2 normal, and later rows faster. With 11 entries, rows 0 to 4 are slower, 5 is
	 * normal and 6 to 10 are faster.
	 */
	class ClickPlaySpeedImageView implements OnClickListener{
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			if(_player != null )
			{
				if(_playSpeeds == null)
					_playSpeeds = getResources().getStringArray(R.array.controlpanle_playfasterspeed);
				String[] speeded = new String[_playSpeeds.length];
				for (int i = 0; i < _playSpeeds.length; i++) {
					if(i >= 0 && i < _playSpeeds.length / 2){
						speeded[i] = getContext().getString(R.string.controlpanel_speed_slower) + " " + _playSpeeds[i];
					}else if(i == _playSpeeds.length / 2){
						speeded[i] = getContext().getString(R.string.controlpanel_speed_normal) + " " + _playSpeeds[i];
					}else{
						speeded[i] = getContext().getString(R.string.controlpanel_speed_faster) + " " + _playSpeeds[i];
					}
					
				}
				
				_isCannotShorts = true;
				
 				OnClickListener listener = new OnClickListener(){
 					public void onClick(View v) {
 						resetPlayState();
 					}
 				};
 				// The dialog height is capped at 80% of the display height, e.g. 576 pixels on a
 				// 720-pixel-high screen.
 				int hight = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getHeight();
 				final MyDialog speedDialog = new MyDialog(getContext()).setIcon(R.drawable.dialog_info)
 																		.setTitle(R.string.controlpanel_speed_tip); 
 				speedDialog.setHeight((int)(hight * 0.8));
 				
 				// The created dialog is kept in a final local so the radio listener below can
 				// dismiss it; picking a row is the only way to apply a speed.
 				final Dialog  speedPopDialog  = speedDialog.create(listener);
				
 				speedDialog.setSingleChoiceItems(speeded, _playSpeedFlag, 
																	new DialogInterface.OnClickListener() {
 					
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if(speedPopDialog != null)
							speedPopDialog.dismiss();
						_playSpeedFlag = which;
						ImageView imageView = (ImageView)findViewById(R.id.PlaySpeedimageView);
						// Row 5 counts as normal speed here; it equals length / 2 when the array
						// has 10 or 11 entries.
						if(_playSpeedFlag == 5){
							imageView.setImageResource(R.drawable.playbackspeed_normal);
						}else{
							imageView.setImageResource(R.drawable.playbackspeed);
						}
						
						((TextView)findViewById(R.id.PlaySpeedtextView)).setText("x " + _playSpeeds[_playSpeedFlag ]);
 						// The new rate is the base rate read in inflateView times the chosen
 						// entry, e.g. a base of 1.0 with entry "1.5" gives SetRate(1.5).
 						float rateCount  = Float.valueOf(_playSpeeds[_playSpeedFlag]);
 						if(_player  != null)
 							_player.SetRate(_playspeed * rateCount);
						resetPlayState();
					}
				});
 				 if(getContext() != null && !((Activity)getContext()).isFinishing()){
 					speedPopDialog.show();
 				 }
 				
			}
		}
	}
	/**
	 * Tapping the media-info panel hides it and pushes back the auto-hide.
	 */
	class ClickCenterLayout implements OnClickListener{
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			dismissVideoInfo();
		}
	}
	/**
	 * Collapses the bottom bar back from its second button row (bottomlinearLayout3) to the first
	 * row (bottomlinearLayout2) and animates the row that appears. ClickmoreButton does the
	 * reverse.
	 */
	class ClickmoreContractionButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.contorlpanel_button_compression);
			LinearLayout fristLinearLayout = (LinearLayout)findViewById(R.id.bottomlinearLayout2);
			LinearLayout secondLinearLayout = (LinearLayout)findViewById(R.id.bottomlinearLayout3);
			secondLinearLayout.setVisibility(View.GONE);
			fristLinearLayout.startAnimation(anim);
			fristLinearLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Shows the help picture over the video. It hides both bars, pauses playback and the refresh
	 * runnable, but leaves _isPaused unchanged, so helpImageViewCicked can tell whether to resume.
	 */
	class ClickhelpButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			_isClickHelpImage = true;
			final ImageView helpImageView = (ImageView)findViewById(R.id.HelpbgImageView);
			final LinearLayout toplLinearLayout = (LinearLayout)findViewById(R.id.TopControlpanellinearLayout);
			final LinearLayout bottomLinearLayout = (LinearLayout)findViewById(R.id.BottomControlpanellinearLayout);
			
			toplLinearLayout.setVisibility(View.INVISIBLE);
			bottomLinearLayout.setVisibility(View.GONE);
			helpImageView.setVisibility(View.VISIBLE);
			String language = getResources().getConfiguration().locale.getCountry(); 
			// Only for a locale country other than CN, HK or TW is the picture replaced by
			// help_en; otherwise the layout's own image stays.
			if(!language.equalsIgnoreCase("CN") && !language.equalsIgnoreCase("HK")
					 && !language.equalsIgnoreCase("TW"))
				helpImageView.setImageResource(R.drawable.help_en);
			
			
			PlayerActivity parentActivity = PlayerActivity.getInstance();
			 
			if (parentActivity != null && parentActivity.MessageListener != null){
				Message pauseMsg = parentActivity.MessageListener.obtainMessage();
				pauseMsg.arg1 = PlayerActivity.EVENT_PLAYERSTATECHANGED;
				pauseMsg.arg2 = PlayerActivity.EVENT_MEDIA_PAUSE;
				parentActivity.MessageListener.sendMessage(pauseMsg);
			 }
			
			Pause();  //时间监听线程先暂停
			if(_player != null)
				_player.Pause();
			
			// Every touch on the help picture is handed to the gesture handler and consumed, so
			// nothing beneath it reacts.
			helpImageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(_gesture != null)
						_gesture.onTouchEvent(helpImageView, event);
					return true;
				}
			});
		}
	}
	class ClickSuccessSavedButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Builds a file URI from the saved capture path and asks the system to open it as an
			// image.
			Uri uri = Uri.parse("file://" + BasePlayer.iconPath);
            Intent intent = new Intent("android.intent.action.VIEW",uri);
            intent.setDataAndType(uri, "image/*");
            try{
            	getContext().startActivity(intent);
            }catch(Exception e){
            	// 找不到程序打开图片，不处理
            }
		}
		
	}
	/**
	 * Saves a frame when the configured capture path is a non-empty, existing directory and
	 * OnMediaCapture reports success. An empty path, a missing directory or a failed capture all
	 * open FileExplorerActivity with type 1 instead.
	 */
	class ClickshortsSaveimageButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			String path = Setting.getVideoCapturePath();
			boolean success = false;
			if(!Utility.stringIsEmpty(path)){
				File file = new File(path);
				if(file != null && file.exists() && file.isDirectory()){
					if(_player != null){
						if(_player.OnMediaCapture(path)){
							disPlaySaveSuccessful();
							success = true;
						}
					}
					
				}
			}
			if(!success){
				Intent intent = new Intent(getContext(),FileExplorerActivity.class);
				intent.putExtra("type", 1);
				getContext().startActivity(intent);
			}
		}
	}
	/**
	 * Holds the shutter-sound MediaPlayer made in ClickvideoShortsButton, which may be null, so
	 * exitCapture can release it when leaving capture mode.
	 */
	class ClickshortsBackimageButton implements OnClickListener{

		MediaPlayer  _mMediaPlayer;
		public ClickshortsBackimageButton(MediaPlayer mMediaPlayer){
			_mMediaPlayer = mMediaPlayer;
		}
		@Override
		public void onClick(View v) {
 			exitCapture(_mMediaPlayer);
		} 
	}
	/**
	 * Enters capture mode under software decoding. It flashes the panel white, animates the video
	 * surface, plays a shutter sound, hides both bars, and 300 ms later shows the save and back
	 * buttons and restores the original background. Playback is paused if it was running.
	 */
	class ClickvideoShortsButton implements OnClickListener{
 		@Override
		public void onClick(View v) {
			
			 // Drops any pending center-picture dismiss so it cannot change the center view during
			 // capture.
			 if(_dismissThread != null && _controlpanelListnerHandler != null)
				_controlpanelListnerHandler.removeCallbacks(_dismissThread);
			 
			// While _isShorts is true, DismissViewThread hides the center picture instead of
			// showing the pause icon, controlpanelDismiss uses GONE for the top bar, and
			// onTouchEvent stops passing touches to the gesture handler.
			_isShorts = true;
			
			((ImageView) findViewById (R.id.CenterimageView)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.StateChangedtextView)).setVisibility(View.GONE);
			dismissVideoInfo();
			dismissPlaySpeedLayout();

			
			if((_audioStarcks != null && _audioStarcks.size() >= 2) || _channels > 1)
				((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.GONE);
			
 			final RelativeLayout videoShortslayout = (RelativeLayout)findViewById(R.id.ToprelativeLayout_Videoshots);
 			
 			// The current background is captured before it turns white, so the delayed runnable
 			// can put it back.
 			final Drawable background = findViewById(R.id.controlpanel).getBackground();		
 			
 			((RelativeLayout)findViewById(R.id.controlpanel)).setBackgroundResource(R.color.color_white);
 			
 			final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.contorlpanel_short_anim);
 			
 			if(_player != null){
 				if(_player._videosurface != null){
 					_player._videosurface.startAnimation(anim);
 				} 
 			}
 			
 			MediaPlayer  mMediaPlayer;
 			try{
 				 // MediaPlayer.create returns null when the sound cannot be prepared; any
 				 // exception also leaves the player null, and the back button's null check covers
 				 // both.
 				 mMediaPlayer = MediaPlayer.create(getContext(), R.raw.camera_click); 
 				 if(mMediaPlayer != null)
 					 mMediaPlayer.start();
 			}
 			catch(Exception e){
 				mMediaPlayer = null;
 			}
			((RelativeLayout)findViewById(R.id.ToprelativeLayout)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.ControlPanelBottomView)).setVisibility(View.GONE);
			
			final Runnable videoInfo = new Runnable(){
				@Override
				public void run() {
 					videoShortslayout.setVisibility(View.VISIBLE);
 					((ImageButton)findViewById(R.id.VideoshotsSave)).setVisibility(View.VISIBLE);
 					((TextView)findViewById(R.id.VideoshotsSaveText)).setVisibility(View.VISIBLE);
 					((RelativeLayout)findViewById(R.id.controlpanel)).setBackgroundDrawable(background);
 				}
 				
 			};
 			
 			// The 300 ms delay keeps the white flash and the surface animation visible before the
 			// capture controls cover them.
 			videoShortslayout.postDelayed(videoInfo,300);
			
			// videoShortsPausing pauses without setting _isPaused, so exitCapture resumes only
			// when playback was running before capture.
			if(_isPaused == false)
				videoShortsPausing();
			
			if(_isPaused)
				((ImageView) findViewById (R.id.CenterimageView)).setVisibility(View.INVISIBLE);
			ImageButton shortsBackimageButton = (ImageButton)findViewById(R.id.VideoshotsBack);
			ImageButton shortsSaveimageButton = (ImageButton)findViewById(R.id.VideoshotsSave);
			// The back listener releases the shutter-sound player, when there is one, in
			// exitCapture().
			shortsBackimageButton.setOnClickListener(new ClickshortsBackimageButton(mMediaPlayer));
			shortsSaveimageButton.setOnClickListener(new ClickshortsSaveimageButton());
		}
	}
	/**
	 * Used under hardware decoding for both the capture button and the speed control. It offers to
	 * restart with the software player. No restores the current play or pause state; Yes copies
	 * _isPaused into the activity's _paused and sends EVENT_RESTART_SWPLAYER.
	 */
	class ClickHWvideoShortsButton implements OnClickListener{

		@Override
		public void onClick(View v) {
			_isCannotShorts = true;
			OnClickListener listenerno=new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					ImageButton playButton = (ImageButton)findViewById(R.id.PlayimageButton);
					if(_isPaused == false)  
		  			{
		  				Playing(playButton);
		  			}
		  			else
		  			{
		  				Pausing();
		  			}
					_isCannotShorts = false;

				}
			};
			OnClickListener  listeneryes=new OnClickListener(){
				@Override
				public void onClick(View v) {
					PlayerActivity parentActivity = PlayerActivity.getInstance();
					 if (parentActivity != null && parentActivity.MessageListener != null){
						 parentActivity._paused = _isPaused;
						 Message msg = new Message();
						 msg.arg1 = PlayerActivity.EVENT_RESTART_SWPLAYER;
						 parentActivity.MessageListener.sendMessage(msg);
					 }
				}
			};
			MyDialog errorDialog = new MyDialog(getContext()).setIcon(R.drawable.dialog_err)
					   													 .setTitle(R.string.controlpanel_cannotCapture_tip)
					   													 .setMessage(R.string.controlpanel_cannotCapture_tip_msg)
					   													 .setPositiveButton(R.string.controlpanel_cannotCapture_tip_yes, listeneryes)
					   													 .setNegativeButton(R.string.controlpanel_cannotCapture_tip_no, listenerno);
			 Dialog  eDialog = errorDialog.create(listenerno);
			 if(getContext() != null && !((Activity)getContext()).isFinishing()){
					eDialog.show();
			 }
		}
	}
	/**
	 * Asks PlayerActivity for the next file through the database helper; it does nothing if either
	 * the activity or the helper is missing.
	 */
	class ClicknextButton implements OnClickListener{

		@Override
		public void onClick(View v) {
			 PlayerActivity parentActivity = PlayerActivity.getInstance();
			 if (parentActivity != null ){
 				 DatabaseHelper dbHelper = DatabaseHelper.getInstance();
 				if (dbHelper != null)
 				{
 					parentActivity.getPlayNextOrPrevSubtitleExt(dbHelper, PlayerActivity.PLAY_NEXT);
 				}
			 }
		}
	}
	/**
	 * Same as ClicknextButton, but with PLAY_PREV.
	 */
	class ClickprevButton implements OnClickListener{
		 
		@Override
		public void onClick(View v) {
			 PlayerActivity parentActivity = PlayerActivity.getInstance();
			 if (parentActivity != null ){
 				 DatabaseHelper dbHelper = DatabaseHelper.getInstance();
 				if (dbHelper != null)
 				{
 					parentActivity.getPlayNextOrPrevSubtitleExt(dbHelper, PlayerActivity.PLAY_PREV);
 				}
			 }
		}
	}
	/**
	 * Expands the bottom bar to its second button row and sets the capture button's look for the
	 * current decoder.
	 */
	class ClickmoreButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();

			LinearLayout fristLinearLayout = (LinearLayout)findViewById(R.id.bottomlinearLayout2);
			LinearLayout secondLinearLayout = (LinearLayout)findViewById(R.id.bottomlinearLayout3);
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.contorlpanel_button_compression);
			fristLinearLayout.setVisibility(View.GONE);
			secondLinearLayout.startAnimation(anim);
			secondLinearLayout.setVisibility(View.VISIBLE);
			
			final ImageButton videoShortsButton = (ImageButton)findViewById(R.id.VideoShortsimageButton);
			// Under hardware decoding only the icon changes, and clicks still reach
			// ClickHWvideoShortsButton. Under software decoding with a music file, the button is
			// also disabled, since no frame can be captured.
			if(BasePlayer._swDecode == false)
				videoShortsButton.setImageResource(R.drawable.capture_f);
			else{
				if(_isMusic){
					videoShortsButton.setImageResource(R.drawable.capture_f);
					videoShortsButton.setEnabled(false);
				}
			}
		}
	}
	class ClickfastforwadButton implements OnClickListener{
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			fastForward();
		}
	}
 	
 	/**
 	 * Resumes playback when the center pause picture is tapped; the tap is ignored while the panel
 	 * is locked. The picture is set to GONE, unlike Playing, which uses INVISIBLE.
 	 */
 	class ClickPauseButton implements OnClickListener{
 		private ImageView _pauseButton = null;
 		private ImageButton _playButton = null;
 		public ClickPauseButton(ImageView pauseButton,ImageButton playButton){
 			_pauseButton = pauseButton;
 			_playButton = playButton;
 		}
		@Override
		public void onClick(View v) {
			if(!_islocked){
				_pauseButton.setVisibility(View.GONE);
				_playButton.setImageResource(R.drawable.pause);
	 
				 PlayerActivity parentActivity = PlayerActivity.getInstance();
				 
				 if (parentActivity != null && parentActivity.MessageListener != null){
					 
					 Message playMsg = parentActivity.MessageListener.obtainMessage();
					 playMsg.arg1 = PlayerActivity.EVENT_PLAYERSTATECHANGED;
					 playMsg.arg2 = PlayerActivity.EVENT_MEDIA_PLAY;
					 parentActivity.MessageListener.sendMessage(playMsg);
				 }
				 
				 if(_player != null)
					 _player.Play();
				 _isPaused = false;
				 Play();
			}
		}
	}
 	
 	/**
 	 * Toggles play and pause from the bottom-bar button, using _isPaused to decide the direction.
 	 */
 	class ClickplayButton implements OnClickListener{
 		ImageButton _playButton = null;
 		public ClickplayButton(ImageButton playButton){
 			_playButton = playButton;
 		}
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			// Drops any pending center-picture dismiss before the state changes and redraws the
			// center view.
			if(_controlpanelListnerHandler != null && _dismissThread != null)
			 	_controlpanelListnerHandler.removeCallbacks(_dismissThread);
			 	
			if(_isPaused == false)  
  			{
  				Pausing(); 
  			}
  			else
  			{
  				Playing(_playButton);
  			}
		} 
 	}
 	class ClickfasebackButton implements OnClickListener{
 		@Override
		public void onClick(View v) {
 			reSetControlPanelDismissThread();
 			fastback();
		} 
 	}
 	
 	/**
 	 * Cycles the video aspect through center, fit and fill, then resizes the surface through
 	 * SetVideoAspect.
 	 */
 	class ClickcentersizeButton implements OnClickListener{
 		ImageButton _centerSizeButton = null;
 		public ClickcentersizeButton(ImageButton centerSizeButton){
 			_centerSizeButton = centerSizeButton;
 		}
		@Override
		public void onClick(View v) {
			reSetControlPanelDismissThread();
			_videoaspect++;
			// The cycle wraps: from VIDEO_FILL (3), the increment gives 4, which resets to
			// VIDEO_CENTER (1).
			if(_videoaspect > VIDEO_FILL)
				_videoaspect = VIDEO_CENTER;
			switch(_videoaspect)
			{
				case VIDEO_CENTER:
					_centerSizeButton.setImageResource(R.drawable.size_center);
					break;
				case VIDEO_FIT:
					_centerSizeButton.setImageResource(R.drawable.size_fit);
					break;
				case VIDEO_FILL:
					_centerSizeButton.setImageResource(R.drawable.size_strech);
					break;
			}
			if(_player != null)
				SetVideoAspect(_player);
		} 
 	}
 	
 	/**
 	 * One refresh tick per second. It reposts itself only while both the handler and _updateThread
 	 * are non-null, so Pause, which removes it, and finalizeContropanel, which nulls them, end the
 	 * chain.
 	 */
 	class updateViewThread implements Runnable{
		public void run(){
			if(_controlpanelListnerHandler != null && _updateThread != null){
				updateControlView();
 				_controlpanelListnerHandler.postDelayed(_updateThread, THREAD_DELAY);
 			}
		}
	}
 
 	/**
 	 * Clears the center feedback after the 1-second delay. While paused and not capturing, it
 	 * leaves an enabled pause picture that ClickPauseButton can use to resume; otherwise it hides
 	 * the picture.
 	 */
 	class DismissViewThread implements Runnable{
		public void run(){
 			ImageView centerImageView = (ImageView)findViewById(R.id.CenterimageView);
 			TextView centerTextView = (TextView)findViewById(R.id.StateChangedtextView);
 			centerTextView.setVisibility(View.INVISIBLE);
 			if(_isPaused && _isShorts == false){
 				centerImageView.setImageResource(R.drawable.pause_f);
 				centerImageView.setEnabled(true);
 			}else{
 				centerImageView.setVisibility(View.INVISIBLE);
 			}
 			
 			// Removes any other queued copy, so one dismiss clears all pending ones.
 			if(_controlpanelListnerHandler != null && _dismissThread != null)
				_controlpanelListnerHandler.removeCallbacks(_dismissThread);
			 	
		}
	}
 	class DismissControlpanelViewThread implements Runnable{
		public void run(){
 			controlpanelDismiss();
		}
	}
 	/**
 	 * These views are looked up when the listener is built in inflateView, which happens after the
 	 * layout has been inflated.
 	 */
 	class SeekBarOnClick implements SeekBar.OnSeekBarChangeListener{
 		final TextView pogressPosText = (TextView)findViewById(R.id.progressChangerPos);
 		
 		final LinearLayout progressBarChangedLayout = (LinearLayout)findViewById(R.id.ProgressChangedTextLayout);
 		
 		@Override
		public void onStopTrackingTouch(SeekBar seekBar){
			// Progress is in milliseconds, since inflateView sets the maximum to GetDuration. On
			// release, the refresh is stopped, the player seeks, the time label is updated, the
			// bubble is hidden, and the auto-hide is restarted. The refresh resumes one second
			// later if playback is running.
			int pos = seekBar.getProgress(); 
			
			if(_controlpanelListnerHandler != null && _updateThread != null)
				_controlpanelListnerHandler.removeCallbacks(_updateThread);
			if(_player != null)
				_player.Seek(pos); 
			if(_videoPlayedTimeText != null)
				_videoPlayedTimeText.setText(Utility.getTimeString(pos / 1000)); 
			progressBarChangedLayout.setVisibility(View.GONE);
			if(_controlpanelListnerHandler != null && _dismissControlpanelThread != null)
	 		 	_controlpanelListnerHandler.postDelayed(_dismissControlpanelThread,THREAD_CONTROLPANEL_DELAY); 
			_isSeekBarPressed  = false;
			if(_isPaused == false)
				if(_controlpanelListnerHandler != null && _updateThread != null)
					_controlpanelListnerHandler.postDelayed(_updateThread, 1000);			
 		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(_controlpanelListnerHandler != null && _dismissControlpanelThread != null)
				_controlpanelListnerHandler.removeCallbacks(_dismissControlpanelThread);
  			
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// During a drag, the bubble's left padding puts its center over the thumb. For
			// example, with a 1280-pixel window, a 1000-pixel bar and pos 30000 of 120000, the
			// ratio is 0.25, the width is 250, and left is 140 + 250 minus half the text width.
			if(fromUser){
				_isSeekBarPressed = true;
				int pos = 0;
				int seekbarWidth = 0;
				if(_seekbar != null){
					pos = _seekbar.getProgress();
					seekbarWidth = _seekbar.getWidth();
				}
 				
				if(_videoPlayedTimeText != null)
					_videoPlayedTimeText.setText(Utility.getTimeString(pos / 1000));
				
				int left = 0;
				progressBarChangedLayout.setVisibility(View.VISIBLE);
				pogressPosText.setText(Utility.getTimeString(pos / 1000));				
				if(_player != null){
				
					double widthRate =  (1.0 * pos / _player.GetDuration());
					int width = (int)(seekbarWidth * widthRate);	
					left = ( _player._windowWidth - seekbarWidth)/2 + width - pogressPosText.getWidth() / 2;
					progressBarChangedLayout.setPadding(left, 0, 0, 0);
				}
			}else{
				int pos = 0;
				int duration = 0;
				if(_seekbar != null)
					pos = _seekbar.getProgress();
				if(_player != null)
					duration = _player.GetDuration();
				if(pos == duration){
					PlayerActivity parentActivity = PlayerActivity.getInstance();
					 
					if (parentActivity != null && parentActivity.MessageListener != null){
						Message msg = new Message();
						msg.arg1 = PlayerActivity.EVENT_MEDIA_END;
						parentActivity.MessageListener.sendMessageDelayed(msg,1);
					}
				}
			}
		}
 	}
 	/**
 	 * arg1 code the subtitle timer sends so the subtitle is hidden on the handler's thread rather
 	 * than the timer's.
 	 */
 	private static final int DISMISS_SUBTITLE = 104; 
 	public static final int UPDATE_VIEW = 101;
 	/**
 	 * Tag set on the bottom bar in setBottomView; TITLE_TAG marks the title. Both views are passed
 	 * to the gesture handler.
 	 */
 	public static final Object BOTTOM_TAG = 102;
 	/**
 	 * The panel most recently built by initView; closeInstance clears it.
 	 */
 	static ControlpanelView  _instance = null;
	/**
	 * Set to true by controlpanelDismiss() and finalizeContropanel(), and to false by
	 * controlpanelAppear() and a new panel. So true means the panel is hidden.
	 */
	private static boolean _isControlpanelHidden = false;
	private PlayerActivity context;
  	private PlayerGesture _gesture = null;
  	private SeekBar _seekbar = null; 
	private ProgressBar _playProgressBar = null; 
  	private TextView _videoPlayedTimeText = null;
  	private TextView _subtitle = null;
 	/**
 	 * Set by inflateView and nulled by finalizeContropanel; most methods check it before use.
 	 */
 	public BasePlayer _player = null;
 	/**
 	 * The file name given to inflateView. It is the key for the media-info lookups and the source
 	 * of the title text.
 	 */
 	private String _videoFile = "";
 	/**
 	 * Pausing() sets it to true and Playing() sets it to false. Every "_isPaused == false" test
 	 * below therefore means playback is running.
 	 */
 	private boolean _isPaused = false;
  	private Runnable _updateThread = null;
  	private Runnable _dismissThread = null;
  	public Runnable _dismissControlpanelThread = null;
 	/**
 	 * Created on the first subtitle in setSubtitle; its task counts down _f_hide_subtitle once a
 	 * second.
 	 */
 	private Timer _subtitleDismissTimer = null;
  	private TimerTask _subtitledimssTimerTask = null;
  	/**
  	 * True while locked after inflateView. It makes controlpanelDismiss and controlpanelAppear
  	 * work on the locked progress bar instead of the bottom bar.
  	 */
  	private boolean _isBottomView = false;
  	public boolean _islocked = false;
  	/**
  	 * True once inflateView has run. Only then does controlpanelAppear show the top bar and
  	 * lockAction build the locked progress bar.
  	 */
  	private boolean _isBegain = false;
  	/**
  	 * True during a seek-bar drag, so the refresh tick does not overwrite the thumb or the time
  	 * label.
  	 */
  	private boolean _isSeekBarPressed = false;
  	/**
  	 * True once the subtitle timer exists, so setSubtitle creates it only once per panel.
  	 */
  	private boolean _isFistgetSubtitle = false;
  	/**
  	 * Shared by the handler thread and the timer thread; it is changed under synchronized on this
  	 * panel, except in the DISMISS_SUBTITLE case.
  	 */
  	private boolean _isDismissSubtitle = false;
  	public  boolean _isClickHelpImage = false;
  	public  boolean _isShorts = false;
  	public  boolean _isCannotShorts = false;
  	/**
  	 * Set by a fast step and cleared by the next refresh tick, which skips updating the bar once
  	 * so the stepped position is not replaced by a stale GetPos.
  	 */
  	private boolean _isClickForwadOrBack = false;
 	private boolean _isMusic = false;
 	/**
 	 * Milliseconds left before the subtitle is hidden; each positive setSubtitle duration adds to
 	 * it.
 	 */
 	private double _f_hide_subtitle = 0;
 	private int _videoaspect = VIDEO_FIT;
	private static final int THREAD_DELAY = 1000;
 	public static final int VIDEO_CENTER = 1;
 	public static final int VIDEO_FIT = 2;
 	public static final int VIDEO_FILL = 3;
 	public final Object TITLE_TAG = 103;
 	/**
 	 * Base rate read from the player in inflateView; each chosen speed multiplies it.
 	 */
 	private float _playspeed = 0;
 	/**
 	 * Checked row of the speed dialog, starting at 5.
 	 */
 	private int  _playSpeedFlag  = 5;
 	private String[] _playSpeeds = null;
 	/**
 	 * Tracks built from the player's GetAudioTracks; it is null until inflateView runs with a
 	 * player.
 	 */
 	ArrayList<AudioStarck>  _audioStarcks = null;
 	private String audio0;
 	/**
 	 * Row checked in the audio dialog. Outside the dialog, it is the current track's position in
 	 * _audioStarcks.
 	 */
 	private int _audioStrackIndex;
 	
 	
 	public static final int TYPE_SYSTEM_PLAYER =  1;
 	public static final int TYPE_SOFTWARE_PLAYER  =  2;
 	/**
 	 * Audio channel count from the media info's "channels" attribute; it stays 0 when there is no
 	 * media info.
 	 */
 	private int  _channels = 0;
  	
 	/**
 	 * Runs on the looper of the thread that builds the panel. EVENT_MEDIA_SUBTITLE carries a
 	 * display time in arg2 and the text in obj.
 	 */
 	public Handler  _controlpanelListnerHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.arg1)
			{
			 
			case PlayerActivity.EVENT_MEDIA_SUBTITLE:
				{
					setSubtitle(msg.arg2,(String)msg.obj);
				}
				break;
		
			case DISMISS_SUBTITLE:
				{
					// Hiding here, on the handler thread, is why the timer task sends a message
					// instead of touching the view.
					_subtitle.setVisibility(View.INVISIBLE);
					_isDismissSubtitle = false;
				}
				break;
			}
		}
	};
	public static ControlpanelView getInstance()
	{
 		return _instance;
	}
	public static void closeInstance()
	{
		_instance = null;
	}
	/**
	 * Both constructors need a PlayerActivity, which is later used for the battery receiver and
	 * the time-format setting.
	 */
	public ControlpanelView(PlayerActivity context){
		super(context);
		this.context = context;
		initView(context);
	}
	public ControlpanelView(PlayerActivity context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}
	/**
	 * Inflates control_panel into this view and creates the gesture handler. It also registers
	 * this panel as the instance and queues the 8-second auto-hide.
	 */
	private void initView(PlayerActivity context) {
		LayoutInflater.from(context).inflate(R.layout.control_panel, this,true);
		_gesture = new PlayerGesture(context,this);
		_instance = this;
		// A new panel starts shown, whatever an earlier panel was left as.
		_isControlpanelHidden = false;
		_dismissThread = new DismissViewThread();
		_dismissControlpanelThread = new DismissControlpanelViewThread();
		_controlpanelListnerHandler.postDelayed(_dismissControlpanelThread, THREAD_CONTROLPANEL_DELAY);
		_seekbar = (SeekBar)findViewById(R.id.PlayseekBar);
		
		((RelativeLayout)findViewById(R.id.ToprelativeLayout)).setVisibility(View.INVISIBLE);
		// A maximum of 0 keeps the bar empty until inflateView sets the real duration.
		_seekbar.setMax(0);
	}

	/**
	 * Binds the player and file, works out music mode and the channel count from the media info,
	 * and sets up the speed and audio controls. It then fills the seek bar, wires all listeners
	 * and starts the refresh chain.
	 */
	public void inflateView(BasePlayer player,String videoFile){
		 
 		_player = player;
 		_videoFile = videoFile;
		_isBegain  = true;
		((RelativeLayout)findViewById(R.id.ToprelativeLayout)).setVisibility(View.VISIBLE);

 		if(_player != null)
			_playspeed =  _player.GetRate();
 
 		// Media info is looked up in the database first, then in VideoData; the MediaInfo text of
 		// the FileItem is parsed as an XML document.
 		Document childrenDoc = null;
 		FileItem fileItem  = null;
 		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
 		if(dbHelper != null){
 			 fileItem = dbHelper.getVideoFileByName(_videoFile);
 			 dbHelper.close();
 		}
		if(fileItem == null)
			fileItem = VideoData.getContainsVideo(_videoFile);
 		if (fileItem != null)
		{     
 			childrenDoc = Utility.getDocument( fileItem.MediaInfo);
 		} 

		if(childrenDoc != null){
    		Node videoNode = Utility.getNode(childrenDoc, "video");
     		Node audioNode = Utility.getNode(childrenDoc, "audio");
    		// For example, channels="6" gives _channels = 6, which puts the three channel rows
    		// into the audio dialog.
    		if(audioNode != null)
    			_channels = Integer.valueOf(Utility.getAttribute(audioNode, "channels"));
    		// A file with an audio node but no video node counts as music and shows the music
    		// background.
    		if(videoNode == null && audioNode != null){
    			_isMusic = true;
  				((RelativeLayout)findViewById(R.id.MusicbgFramelayout)).setVisibility(View.VISIBLE);
   			}
    	}else{
     		// Without media info, music mode is decided by the file extension alone.
     		String strExt = Utility.getExtension(videoFile);
     		if(Utility.isMusic(strExt)){
    			_isMusic = true;
  				((RelativeLayout)findViewById(R.id.MusicbgFramelayout)).setVisibility(View.VISIBLE);
     		}
     	}
		   
		if(_isMusic == false)
			((LinearLayout)findViewById(R.id.PlaySpeedControllinearLayout)).setVisibility(View.VISIBLE);
		
		if(_player != null){
			_audioStarcks = AudioStarck.getGetAudioTracks((_player.GetAudioTracks()));
			initAudioStrackIndex();
		}

		((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.GONE);
		
		// The audio control appears only under software decoding and only with two or more tracks
		// or more than one channel. Its label is the current track when there are several tracks,
		// or "stereo" for a multichannel file with one track.
		if((_audioStarcks != null && _audioStarcks.size() >= 2) || _channels > 1){
			if(BasePlayer._swDecode){
				((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.VISIBLE);
				if((_channels > 1 && _audioStarcks.size() > 1) ||
						(_channels <= 1 && _audioStarcks.size() > 1)){
					String audio0 = _audioStarcks.get(_audioStrackIndex).language;
					if(audio0 == null || audio0.length() == 0){
						audio0 = getResources().getString(R.string.controlpanel_audiostrack_item)+ _audioStarcks.get(_audioStrackIndex).index;
					}
					((TextView)findViewById(R.id.AudioStracktextView)).setText(audio0);
				}
				if(_channels > 1 && _audioStarcks.size() <= 1){
					Resources res = getResources();
					((TextView)findViewById(R.id.AudioStracktextView)).setText(res.getString(R.string.audio_stereo));
				}
			}
		}
		_videoPlayedTimeText = (TextView)findViewById(R.id.VideoPlyedTime);
		_subtitle = (TextView)findViewById(R.id.Subtitle);	
		// The seek bar works in player milliseconds, e.g. a 90-minute file gives a maximum of
		// 5400000.
		_seekbar.setMax(_player.GetDuration());  
		_seekbar.setProgress(_player.GetPos());
		_seekbar.setOnSeekBarChangeListener(new SeekBarOnClick());
			
		ImageButton centersizeButton = (ImageButton)findViewById(R.id.Center_sizeimageButton);
		ImageButton fasebackButton = (ImageButton)findViewById(R.id.FastbackimageButton);
		ImageButton playButton = (ImageButton)findViewById(R.id.PlayimageButton);
		ImageButton fastforwadButton = (ImageButton)findViewById(R.id.FastforwadimageButton);
		ImageButton moreButton = (ImageButton)findViewById(R.id.MoreimageButton);
 		ImageButton prevButton = (ImageButton)findViewById(R.id.PrevimageButton);
		ImageButton nextButton = (ImageButton)findViewById(R.id.NextimageButton);
		ImageButton videoShortsButton = (ImageButton)findViewById(R.id.VideoShortsimageButton);
		ImageButton helpButton = (ImageButton)findViewById(R.id.HelpimageButton);
		ImageButton decodingConversionButton = (ImageButton)findViewById(R.id.DecodingConversionimageButton);
		ImageButton moreContractionButton = (ImageButton)findViewById(R.id.MoreContractionimageButton);

		
		ImageView playspeedImageView = (ImageView)findViewById(R.id.PlaySpeedimageView);
		ImageView audioStrackImageView = (ImageView)findViewById(R.id.AudioStrackimageView);
		
		ImageView centerpauseImageView = (ImageView)findViewById(R.id.CenterimageView);
		RelativeLayout videoInfolinearLayout = (RelativeLayout)findViewById(R.id.VideoInfolinearLayout);
		
		
		centersizeButton.setOnClickListener(new ClickcentersizeButton(centersizeButton));
		nextButton.setOnClickListener(new ClicknextButton());
		playButton.setOnClickListener(new ClickplayButton(playButton));
		helpButton.setOnClickListener(new ClickhelpButton());
		moreButton.setOnClickListener(new ClickmoreButton());
		prevButton.setOnClickListener(new ClickprevButton());
		fasebackButton.setOnClickListener(new ClickfasebackButton());
		// Software decoding gets real capture. Hardware decoding gets the switch prompt for
		// non-music files. Hardware-decoded music gets no capture listener.
		if(BasePlayer._swDecode)
			videoShortsButton.setOnClickListener(new ClickvideoShortsButton());
		else if(_isMusic == false)
			videoShortsButton.setOnClickListener(new ClickHWvideoShortsButton());
		fastforwadButton.setOnClickListener(new ClickfastforwadButton());
		decodingConversionButton.setOnClickListener(new ClickDecodingConversionButton());
		moreContractionButton.setOnClickListener(new ClickmoreContractionButton());
		
		centerpauseImageView.setOnClickListener(new ClickPauseButton(centerpauseImageView,playButton));
		videoInfolinearLayout.setOnClickListener(new ClickCenterLayout());
		
		// Under hardware decoding, the speed control also opens the switch-to-software prompt
		// instead of a speed dialog.
		if(BasePlayer._swDecode) {

			decodingConversionButton.setImageResource(R.drawable.swdecode);
			playspeedImageView.setOnClickListener(new ClickPlaySpeedImageView());
		}
		else{

			decodingConversionButton.setImageResource(R.drawable.hwdecode);
			playspeedImageView.setOnClickListener(new ClickHWvideoShortsButton());
		}
		if(BasePlayer._swDecode)
			audioStrackImageView.setOnClickListener(new ClickAudioStrackImage());
		// This order matters because updateControlView writes to _videoPlayedTimeText, which is
		// assigned above.
		setTopView();
		updateControlView();
		setBottomView();
		_playSpeeds = getResources().getStringArray(R.array.controlpanle_playfasterspeed);
 		
		// The first post runs a refresh at once; each tick then reposts itself every second.
		_updateThread = new updateViewThread();
		_controlpanelListnerHandler.post(_updateThread);

		// If _islocked was already set, lock mode is applied again after the controls are rebuilt.
		if(_islocked) lockAction();
	}
	/**
	 * Finds the list position whose track index equals the player's current track. If none
	 * matches, _audioStrackIndex keeps its old value.
	 */
	private void initAudioStrackIndex(){
 		int index = _player.GetAudioTrack();
		if(_audioStarcks != null)
		for (int i = 0; i < _audioStarcks.size(); i++) {
			AudioStarck  audioStarck = _audioStarcks.get(i);
			if(audioStarck != null)
				if(audioStarck.index == index){
					_audioStrackIndex = i;
					break;
				}
		}
	}
	/**
	 * Hides the panel. The top bar becomes INVISIBLE, or GONE in capture mode. The bottom bar is
	 * hidden, or in lock mode only the locked bar and its bubble are. The speed and audio controls
	 * are hidden, and the pending auto-hide is cancelled.
	 */
	public void controlpanelDismiss()
	{
		if(_isShorts == false)
			((RelativeLayout)findViewById(R.id.ToprelativeLayout)).setVisibility(View.INVISIBLE);
		else
			((RelativeLayout)findViewById(R.id.ToprelativeLayout)).setVisibility(View.GONE);
			
		if(_isBottomView==false){
			((LinearLayout)findViewById(R.id.BottomControlpanellinearLayout)).setVisibility(View.GONE);
		}
		else{
			((LinearLayout)findViewById(R.id.LockedProgressBarTextLayout)).setVisibility(View.INVISIBLE);
			((ProgressBar)findViewById(R.id.PlayProgressBar)).setVisibility(View.INVISIBLE);
		}
		
		if(_isMusic == false)
			dismissPlaySpeedLayout();
 		if((_audioStarcks != null && _audioStarcks.size() >= 2) || _channels > 1)
 			((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.GONE);

		_isControlpanelHidden = true; 
 		if(_controlpanelListnerHandler != null && _dismissControlpanelThread != null)
			_controlpanelListnerHandler.removeCallbacks(_dismissControlpanelThread);
	}
	public void channelDismiss(){
		((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.GONE);
	}
	/**
	 * Shows the panel again, using the locked bar instead of the bottom bar in lock mode, and
	 * queues a new 8-second auto-hide.
	 */
	public void controlpanelAppear()
	{
		if(_isBegain)
			((RelativeLayout)findViewById(R.id.ToprelativeLayout)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.ControlPanelBottomView)).setVisibility(View.VISIBLE);
 		if(_isBottomView == false){
			((LinearLayout)findViewById(R.id.BottomControlpanellinearLayout)).setVisibility(View.VISIBLE);
			if(_isMusic == false)
				((LinearLayout)findViewById(R.id.PlaySpeedControllinearLayout)).setVisibility(View.VISIBLE);
			
 			if(((_audioStarcks != null && _audioStarcks.size() >= 2) || _channels > 1))
 				if(BasePlayer._swDecode)
 					((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.VISIBLE);
		}
		else{
			((LinearLayout)findViewById(R.id.LockedProgressBarTextLayout)).setVisibility(View.VISIBLE);
			((ProgressBar)findViewById(R.id.PlayProgressBar)).setVisibility(View.VISIBLE);
		}
		
		_isControlpanelHidden = false;
		
 		if(_controlpanelListnerHandler != null && _dismissControlpanelThread != null)
			_controlpanelListnerHandler.postDelayed(_dismissControlpanelThread,THREAD_CONTROLPANEL_DELAY); 
	}
	/**
	 * Shows the subtitle and adds its display time to the countdown. For example, 2500 ms counts
	 * down through 1500 and 500, then falls below zero, is reset to 0 and the subtitle is hidden
	 * after about 3 seconds. A new subtitle before then extends the time rather than replacing it.
	 */
	private void setSubtitle(int i_duration,String subtitle)
	{
		double f_duration = i_duration;
		String sz_text = subtitle;
		try
		{
			if(_subtitle != null)
			{
				_subtitle.setVisibility(View.VISIBLE);
			
				if(sz_text != null)
				{
					sz_text = sz_text.trim();
				
				}
				_subtitle.setText(sz_text);
				
				if(!_isFistgetSubtitle)
				{
					int fontSize=Setting.getPlayFontSize();
					_subtitle.setTextSize(fontSize);
					_subtitleDismissTimer = new Timer();
					_subtitledimssTimerTask = new TimerTask(){
						@Override
						public void run() {
							// Locks the same object as the synchronized(this) below, so the
							// countdown and the additions cannot interleave.
							synchronized(ControlpanelView.this){
	 							if(_isDismissSubtitle && _f_hide_subtitle > 0)
			 					{
									_f_hide_subtitle -= 1000;
			 						if(_f_hide_subtitle <= 0 &&  _isDismissSubtitle)
									{
										_f_hide_subtitle = 0;
										if(_controlpanelListnerHandler != null){
											Message msg = _controlpanelListnerHandler.obtainMessage();
											msg.arg1 = DISMISS_SUBTITLE;
											_controlpanelListnerHandler.sendMessage(msg);
										}
									
									}
			 					}
							}
						}
					}; 
						// Ticks start one second after creation and repeat every second until
						// finalizeContropanel cancels the timer.
						_subtitleDismissTimer.schedule(_subtitledimssTimerTask, 1000, 1000);
					_isFistgetSubtitle = true;
				}
			}
			if(f_duration > 0)
			{
				synchronized(this){
					_isDismissSubtitle = true;
					_f_hide_subtitle += f_duration;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
 	}
	/**
	 * The volume is in tenths: 7 shows "70%" and 0 shows "0%" with the muted icon.
	 */
	public void updateVolume(int volume)
	{
		LinearLayout centerpiclinearLayout = (LinearLayout)findViewById(R.id.CenterpiclinearLayout);
 		centerpiclinearLayout.setVisibility(View.VISIBLE);
		ImageView volumeImageView = (ImageView)findViewById(R.id.CenterimageView);
		
		TextView volumeTextView = (TextView)findViewById(R.id.StateChangedtextView);
		volumeImageView.setVisibility(View.VISIBLE);
		volumeTextView.setVisibility(View.VISIBLE);
		String volumeCount;
		if(volume!=0){
			volumeCount=volume+"0%";
		}else{
			volumeCount="0%";
		}
		// A disabled picture gets no clicks, so feedback taps do not reach ClickPauseButton;
		// DismissViewThread and Pausing enable it again.
		volumeImageView.setEnabled(false);
 		volumeTextView.setText(volumeCount);
		if(volume > 0){
			volumeImageView.setImageResource(R.drawable.sound_s);
		}else{
			volumeImageView.setImageResource(R.drawable.sound_x);
		}
		
	}
	/**
	 * Brightness is in tenths like volume, e.g. 5 shows "50%", with the same disabled center
	 * picture.
	 */
	public void updateBright(int bright)
	{
		LinearLayout centerpiclinearLayout = (LinearLayout)findViewById(R.id.CenterpiclinearLayout);
 		centerpiclinearLayout.setVisibility(View.VISIBLE);
 		ImageView brightImageView = (ImageView)findViewById(R.id.CenterimageView);
		TextView brightTextView = (TextView)findViewById(R.id.StateChangedtextView);
		brightImageView.setVisibility(View.VISIBLE);
		brightTextView.setVisibility(View.VISIBLE);
		brightTextView.setText(bright+"0%");
		
		brightImageView.setEnabled(false);
		
		brightImageView.setImageResource(R.drawable.light_sun);
 	}
	
	/**
	 * Queues the 1-second center-picture dismiss, typically after volume or brightness feedback.
	 */
	public void viewDismiss(){
		if(_controlpanelListnerHandler != null && _dismissThread != null)
			_controlpanelListnerHandler.postDelayed(_dismissThread,THREAD_CENTERPICTUREDISMISS_DELAY);
	}
	public static boolean isControlpanelHidden(){
		return _isControlpanelHidden;
	}
	/**
	 * Enters lock mode. It stores lock state 1 in Setting, shows the lock picture and title, and
	 * hides the bottom bar, speed, info and audio controls. Once inflated, it shows a thin
	 * progress bar with a position bubble, then shows the panel and queues the center dismiss.
	 */
	public void lockAction()
	{
		_islocked = true;
		Setting.setLockedState(1);
		ImageView lockImageView = (ImageView)findViewById(R.id.LockimageView);
		TextView lockTextView = (TextView)findViewById(R.id.videoTitle);
		LinearLayout bottomLinearLayout = (LinearLayout)findViewById(R.id.BottomControlpanellinearLayout);

 		ImageView centerImageView = (ImageView)findViewById(R.id.CenterimageView);
		centerImageView.setImageResource(R.drawable.lock1);
		centerImageView.setVisibility(View.VISIBLE);
		
		TextView centerTextView = (TextView)findViewById(R.id.StateChangedtextView);
		centerTextView.setText(getResources().getString(R.string.controlpanel_menulock_title));
 		
 		lockTextView.setTextSize(17);
		
		centerTextView.setVisibility(View.VISIBLE);
		
		lockImageView.setVisibility(View.VISIBLE);
		lockTextView.setText(getResources().getString(R.string.controlpanel_lock_title));
		bottomLinearLayout.setVisibility(View.GONE);
 		dismissPlaySpeedLayout();
		dismissVideoInfo();
		((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.GONE);

		if(_isBegain){
			_isBottomView = true;
			
			_playProgressBar = (ProgressBar)findViewById(R.id.PlayProgressBar);

			_playProgressBar.setVisibility(View.VISIBLE);
			
			_playProgressBar.setMax(_player.GetDuration());
			_playProgressBar.setProgress(_player.GetPos());
			
			
			
			LinearLayout progressBarPosLayout = (LinearLayout)findViewById(R.id.LockedProgressBarTextLayout);
					
			TextView pogressPosText = (TextView)findViewById(R.id.LockPlayPos);		
			
			// For example, pos 60000 of 240000 in a 1280-pixel window gives a ratio of 0.25, a
			// left of 320 and a padding of 299.
			double playedRatio =  1.0 * _player.GetPos() / _player.GetDuration();
			int left = (int)(_player._windowWidth * playedRatio);
			progressBarPosLayout.setPadding(left -21 , 0, 0, 0);
			
			pogressPosText.setText(Utility.getTimeString(_player.GetPos() / 1000));		
			
			progressBarPosLayout.setVisibility(View.VISIBLE);
 		}
		// _isBottomView is already true here, so controlpanelAppear shows the locked bar instead
		// of the bottom bar.
		controlpanelAppear();
		 		
		if( _controlpanelListnerHandler != null && _dismissThread != null)
			_controlpanelListnerHandler.postDelayed(_dismissThread,THREAD_CENTERPICTUREDISMISS_DELAY);
 		
	}
	/**
	 * Leaves lock mode. It stores state 0, restores the title and audio control, and brings back
	 * the full bottom bar.
	 */
	public void unlockAction()
	{
		_islocked = false;
 		// This must be false before controlpanelAppear so the full bottom bar returns.
 		_isBottomView = false;

		
		Setting.setLockedState(0);
		ImageView lockImageView = (ImageView)findViewById(R.id.LockimageView);
		TextView lockTextView = (TextView)findViewById(R.id.videoTitle);
 		
		LinearLayout progressBarPosLayout = (LinearLayout)findViewById(R.id.LockedProgressBarTextLayout);
		progressBarPosLayout.setVisibility(View.INVISIBLE);
		
		 ImageView centerImageView = (ImageView)findViewById(R.id.CenterimageView);
		centerImageView.setImageResource(R.drawable.lock0);
		centerImageView.setVisibility(View.VISIBLE);
		
		TextView centerTextView = (TextView)findViewById(R.id.StateChangedtextView);
		centerTextView.setText(getResources().getString(R.string.controlpanel_menuunlock_title));
		centerTextView.setVisibility(View.VISIBLE);
		
		lockTextView.setTextSize(14);
		
		lockImageView.setVisibility(View.GONE);
		lockTextView.setText(Utility.getVideoName(_videoFile));
		
 		
		if((_audioStarcks != null && _audioStarcks.size() >= 2) || _channels > 1)
			if(BasePlayer._swDecode)
				((LinearLayout)findViewById(R.id.AudioStrackControllinearLayout)).setVisibility(View.VISIBLE);
		if(_playProgressBar != null)
			_playProgressBar.setVisibility(View.INVISIBLE);
		
		controlpanelAppear();
		// Nulling it after controlpanelAppear stops updateControlView from moving the locked bar.
		_playProgressBar = null;
		if( _controlpanelListnerHandler != null && _dismissThread != null)
			_controlpanelListnerHandler.postDelayed(_dismissThread,THREAD_CENTERPICTUREDISMISS_DELAY);
	}
	/**
	 * Removing before reposting leaves exactly one pending hide, 8 seconds from now.
	 */
	private void reSetControlPanelDismissThread(){
		if(_controlpanelListnerHandler != null && _dismissControlpanelThread != null){
				_controlpanelListnerHandler.removeCallbacks(_dismissControlpanelThread);
				 _controlpanelListnerHandler.postDelayed(_dismissControlpanelThread, THREAD_CONTROLPANEL_DELAY);
		}
	}
	private void setTopView() 
	{
		 // In lock mode the title shows the lock text set by lockAction, so the file name is not
		 // written over it.
		 if(_islocked == false)
		 {
			final TextView videoTitleText = (TextView)findViewById(R.id.videoTitle);
			videoTitleText.setText(Utility.getVideoName(_videoFile));
			videoTitleText.setTag(TITLE_TAG);
			videoTitleText.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (_gesture!=null)
	     						_gesture.onTouchEvent(videoTitleText,event); 
					return true;
				}
			});
		 }
   
		 TextView decodeTitleText = (TextView)findViewById(R.id.currentDecodetextView);
		 String[] playDecode = getResources().getStringArray(R.array.controlpanle_playdecode);
		 // Array index 1 is used for software decoding and 0 for hardware.
		 int decode = BasePlayer._swDecode ? 1 : 0;
		 decodeTitleText.setText(playDecode[decode]);
		 
		 updateTopView();
		 
		 IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
		 // Registering a null receiver for the sticky battery broadcast just returns the last
		 // battery intent. A status of charging or full shows the charge icon in place of the
		 // percentage.
		 Intent batteryStatus = context.registerReceiver(null, ifilter);
		 int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1); 
		 showBatteryCharegeImageView(status == BatteryManager.BATTERY_STATUS_CHARGING || status ==  BatteryManager.BATTERY_STATUS_FULL);
	}
	/**
	 * The one-second refresh updates the clock and battery, the seek bar and time label, and the
	 * locked bar when it exists.
	 */
	private void updateControlView(){
		updateTopView();
		int pos = 0;
		
		if(_player != null)
			pos = _player.GetPos();
		
		// For music, a position past the duration is replaced by the bar's current progress, so
		// the bar does not jump beyond its maximum.
		if(_player != null)
			if(_isMusic == true)
				if(pos >  _player.GetDuration())
					pos = _seekbar.getProgress();
 
		if(_isSeekBarPressed == false && _isClickForwadOrBack == false)
			_seekbar.setProgress(pos);
		
		if(_isClickForwadOrBack == false)
			if(_isSeekBarPressed == false)
				_videoPlayedTimeText.setText(Utility.getTimeString(pos / 1000));
		
		// Cleared here, so only the tick right after a fast step is skipped.
		_isClickForwadOrBack = false;
		
		if(_playProgressBar != null){
	
												
			LinearLayout progressBarPosLayout = (LinearLayout)findViewById(R.id.LockedProgressBarTextLayout);
					
			TextView pogressPosText = (TextView)findViewById(R.id.LockPlayPos);		
			
			double playedRatio =  1.0 * pos / _player.GetDuration();
			int left = (int)(_player._windowWidth * playedRatio);
			pogressPosText.setText(Utility.getTimeString(pos / 1000));	
			_playProgressBar.setProgress(pos);
			// The bubble is centered on the played fraction of the window width, e.g. 0.5 of 1280
			// gives 640 minus half the text width.
			progressBarPosLayout.setPadding(left -pogressPosText.getWidth() / 2 , 0, 0, 0);
			
			
		}
		
		
	}
	
	private void updateTopView(){
		TextView currentTimeText = (TextView)findViewById(R.id.CurrentTime);
		ImageView batteryImage = (ImageView)findViewById(R.id.BatteryimageView);
		TextView batteryText = (TextView)findViewById(R.id.batterytextView);
 		
		// A null or "24" setting gives 24-hour time. Otherwise a localized AM or PM prefix is
		// added, with underscores in the resource text turned into spaces.
		String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		Date current = new Date();
		
		if(strTimeFormat == null || strTimeFormat.equals("24")){
	      	String currentTime = Utility.getTime_24ToString(current);
			currentTimeText.setText(currentTime);
		}else{
			String am = context.getResources().getString(R.string.time_am);
			String pm = context.getResources().getString(R.string.time_pm);
			if(am == null)
				am = "A.M.";
			else
				am = am.replace("_", " ");
			if(pm == null)
				pm = "P.M.";
			else
				pm = pm.replace("_", " ");
 			
	      	String currentTime = Utility.getTime_12ToString(current);
	      	if(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM){
	      		
	      		currentTimeText.setText(pm + currentTime);
	      	}else{
	      		currentTimeText.setText(am + currentTime);
	      	}
		}
		
		PlayerActivity instance=PlayerActivity.getInstance();
		int currentBatteryNum = 0;
		if(instance != null){
			currentBatteryNum = instance.getCurrentBattery();
		}
		batteryText.setText(""+currentBatteryNum);
		// Battery icon bands are: 90 and up full, 65 to 89, 30 to 64, 5 to 29, and below 5 empty.
		// For example, 70 shows power_8per, and 0 when there is no activity shows empty.
		if(currentBatteryNum >= 90){
			batteryImage.setImageResource(R.drawable.power_bj);
		}else if(currentBatteryNum<90 && currentBatteryNum>=65 ){
			batteryImage.setImageResource(R.drawable.power_8per);
		}else if(currentBatteryNum<65 && currentBatteryNum>=30 ){
			batteryImage.setImageResource(R.drawable.power_half);
		}else if(currentBatteryNum<30 && currentBatteryNum>=5 ){
			batteryImage.setImageResource(R.drawable.power_low);
		}else{
			batteryImage.setImageResource(R.drawable.power_empty);
		}		
 	}
	private void setBottomView()
	{
		 TextView videoTotalLengthText = (TextView)findViewById(R.id.VideoTotalTime);
		 if(_player != null)
			{	
 			  
 			 // When the activity is resuming from pause, the played time comes from the position
 			 // saved in VideoData rather than from the player.
 			 if(PlayerActivity.getInstance() != null && PlayerActivity.getInstance()._paused){
 			  FileItem fileItem = VideoData.getContainsVideo(_videoFile);
 			  if(fileItem != null){
 					_videoPlayedTimeText.setText(Utility.getTimeString(fileItem.PlayPosition / 1000));
 			  }
 			 }else
				_videoPlayedTimeText.setText(Utility.getTimeString(_player.GetPos() / 1000));
			 videoTotalLengthText.setText(Utility.getTimeString(_player.GetDuration() / 1000));
		 }
		
		 final LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.BottomControlpanellinearLayout);
		 
		 bottomLayout.setTag(BOTTOM_TAG);
		 
		 // Touches on the bottom bar go to the gesture handler and are consumed.
		 bottomLayout.setOnTouchListener(new OnTouchListener() {
		
			public boolean onTouch(View v, MotionEvent event) {
			
				if (_gesture!=null)
    						_gesture.onTouchEvent(bottomLayout,event);
				return true;
			}
		});
	}	
 	/**
 	 * Marks the panel paused and shows an enabled center pause picture, then lets
 	 * videoShortsPausing do the actual pause.
 	 */
 	public void Pausing()
 	{
 		_isPaused = true;
 		ImageView centerpauseImageView = (ImageView)findViewById(R.id.CenterimageView);
		ImageButton playButton = (ImageButton)findViewById(R.id.PlayimageButton);
		playButton.setImageResource(R.drawable.play);
		centerpauseImageView.setImageResource(R.drawable.pause_f);
		centerpauseImageView.setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.StateChangedtextView)).setVisibility(View.INVISIBLE);
		centerpauseImageView.setEnabled(true);
 		videoShortsPausing();
 	}
	/**
	 * Pauses without touching _isPaused or the buttons. It syncs the bar to the last position,
	 * tells the activity, stops the refresh, drops the center dismiss, and pauses the player.
	 * Capture mode uses it alone so it can tell later whether to resume.
	 */
	public void videoShortsPausing(){
 		
 		if(_player != null)
  			if(_seekbar != null)
 				_seekbar.setProgress(_player.GetPos());
 		PlayerActivity instance= PlayerActivity.getInstance();
		if(instance != null && instance.MessageListener != null){
			Message pauseMsg = instance.MessageListener.obtainMessage();
			pauseMsg.arg1 = PlayerActivity.EVENT_PLAYERSTATECHANGED;
			pauseMsg.arg2 = PlayerActivity.EVENT_MEDIA_PAUSE;
			instance.MessageListener.sendMessage(pauseMsg);
		}
		Pause();  //时间监听线程先暂停
		if( _controlpanelListnerHandler != null && _dismissThread != null)
			_controlpanelListnerHandler.removeCallbacks(_dismissThread);

		
 		if(_player != null)
 			_player.Pause();
	}
 	/**
 	 * Resumes playback. The button gets the pause icon, the center picture hides, the activity is
 	 * told, the player plays, and the refresh chain restarts.
 	 */
 	private void Playing(ImageButton playButton){
 		ImageView centerpauseImageView = (ImageView)findViewById(R.id.CenterimageView);
		((TextView)findViewById(R.id.StateChangedtextView)).setVisibility(View.INVISIBLE);
		if(playButton != null)
			playButton.setImageResource(R.drawable.pause);
		centerpauseImageView.setVisibility(View.INVISIBLE);
		
		PlayerActivity instance= PlayerActivity.getInstance();
		if(instance != null && instance.MessageListener != null){
			Message playMsg = instance.MessageListener.obtainMessage();
			playMsg.arg1 = PlayerActivity.EVENT_PLAYERSTATECHANGED;
			playMsg.arg2 = PlayerActivity.EVENT_MEDIA_PLAY;
			instance.MessageListener.sendMessage(playMsg);
		}
		
		if(_player != null)
			_player.Play();
		_isPaused = false;
		Play();
 	}
 	/**
 	 * Leaves capture mode. It releases the shutter sound, shows the panel, and resumes only if
 	 * playback was running before capture; otherwise it leaves the pause picture. The center
 	 * picture's click is rebound to ClickPauseButton, because disPlaySaveSuccessful pointed it at
 	 * the saved image.
 	 */
 	public void exitCapture(MediaPlayer  mMediaPlayer){
 		
			_isShorts = false;
 			((RelativeLayout)findViewById(R.id.ToprelativeLayout_Videoshots)).setVisibility(View.GONE);
			
			if(mMediaPlayer != null)
				mMediaPlayer.release();
			
			controlpanelAppear();
    		ImageView pausImageView = (ImageView)findViewById(R.id.CenterimageView);
    		ImageButton  playButton = (ImageButton)findViewById(R.id.PlayimageButton);
    		if(_isPaused == false){
    			((TextView)findViewById(R.id.capture_donetip)).setVisibility(View.GONE);
 				Playing(playButton);
  			}
			else{
    			pausImageView.setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.StateChangedtextView)).setVisibility(View.INVISIBLE);
    			((TextView) findViewById(R.id.capture_donetip)).setVisibility(View.GONE);
    			pausImageView.setImageResource(R.drawable.pause_f);
    		}
    		pausImageView.setOnClickListener(new ClickPauseButton(pausImageView,playButton));
   
 	}
 	/**
 	 * Replaces the save button with a done picture and the save-path text. From then on, tapping
 	 * the center picture opens the saved image.
 	 */
 	public void disPlaySaveSuccessful(){
 		((ImageButton) findViewById(R.id.VideoshotsSave)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.VideoshotsSaveText)).setVisibility(View.GONE);
		ImageView  saveImageView = (ImageView) findViewById(R.id.CenterimageView);
		TextView saveTextView = (TextView) findViewById(R.id.StateChangedtextView);
		TextView doTextView = (TextView) findViewById(R.id.capture_donetip);
		
		saveImageView.setVisibility(View.VISIBLE);
		saveTextView.setVisibility(View.VISIBLE);
 		doTextView.setVisibility(View.VISIBLE);
		
		saveImageView.setImageResource(R.drawable.done);
		saveTextView.setText(getResources().getString(R.string.controlpanel_cannotCapture_successtip));
		
		// The path is shown converted by Utility when needCovertPath says so, and raw otherwise.
		String capturePath = Setting.getVideoCapturePath();
 		doTextView.setText(getResources().getString(R.string.setting_videoCapture_desc) 
				+ (Utility.needCovertPath(capturePath) ? Utility.getCovertPath(capturePath) : capturePath));
		
		saveImageView.setEnabled(true);
		
		saveImageView.setOnClickListener(new ClickSuccessSavedButton());
 	}
 	/**
 	 * Fills the media-info panel with duration, resolution, codecs and sample rate, using the same
 	 * database-then-VideoData lookup as inflateView. The panel is hidden when there is no media
 	 * info.
 	 */
 	public void displayVideoInfo()
	{
 			reSetControlPanelDismissThread();
			RelativeLayout videoInfoLinearLayout = (RelativeLayout)findViewById(R.id.VideoInfolinearLayout);
			videoInfoLinearLayout.setVisibility(View.VISIBLE);

 			TextView videoLengthText  = (TextView)findViewById(R.id.textView1);
			TextView videoTypeText  = (TextView)findViewById(R.id.textView2);
			TextView videoSizeText  = (TextView)findViewById(R.id.textView3);
			TextView audioTypeText  = (TextView)findViewById(R.id.textView4);
			TextView audioRateText  = (TextView)findViewById(R.id.textView5);
			
			Document doc = null;
			FileItem fileItem  = null;
 			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
 			if(dbHelper != null){
 				 fileItem = dbHelper.getVideoFileByName(_videoFile);
 				 dbHelper.close();
 			}
			if(fileItem == null)
				fileItem = VideoData.getContainsVideo(_videoFile);
 			if (fileItem != null)
			{     
	 			doc = Utility.getDocument( fileItem.MediaInfo);
	 		}
			if(doc != null){
				
				/*************************文件长度*******************************/
				String duration = getResources().getString(R.string.info_duration) 
						+ Utility.getTimeString(_player.GetDuration() / 1000);
				videoLengthText.setText(duration);
				
				/*************************视频大小*******************************/
				Node videoNode = Utility.getNode(doc, "video");
				
				Node audioNode = Utility.getNode(doc, "audio");
 				
				String widthString = Utility.getAttribute(videoNode, "width");
				String heightString = Utility.getAttribute(videoNode, "height");
				if(widthString == "" && heightString == ""){
					videoSizeText.setText("" + getResources().getString(R.string.info_resolution));
				}else{
					videoSizeText.setText(getResources().getString(R.string.info_resolution)
						+ widthString + " x " + heightString );
				}
				
				/*************************视频编码类型*******************************/
				String videotype = Utility.getAttribute(videoNode, "type");	
				if(videotype == null || videotype == ""){
					videotype = "";
				}
				videoTypeText.setText(getResources().getString(R.string.info_videocodec) + videotype);
				
				/*************************音频编码类型*******************************/
				String audiotype = Utility.getAttribute(audioNode, "type");
				
				if(audiotype == null || audiotype == ""){
					audiotype = "";
				}
				audioTypeText.setText(getResources().getString(R.string.info_audiocodec) + audiotype);
				
				/*************************音频采样率*******************************/
				String audioRate = Utility.getAttribute(audioNode, "rate");
				if(audioRate == null || audioRate == ""){
					audioRate = "";
				}
				audioRateText.setText(getResources().getString(R.string.info_rate) + audioRate);
			}else{
				videoInfoLinearLayout.setVisibility(View.GONE);
			}
	}
 	public void dismissVideoInfo(){
		((RelativeLayout)findViewById(R.id.VideoInfolinearLayout)).setVisibility(View.GONE);
 	}
 	public void dismissPlaySpeedLayout(){
 		((LinearLayout)findViewById(R.id.PlaySpeedControllinearLayout)).setVisibility(View.GONE);
 	}
 	/**
 	 * Re-applies the current play or pause state after a dialog closes. It clears _isCannotShorts,
 	 * shows the panel and restarts the auto-hide.
 	 */
 	private void resetPlayState(){
 		ImageButton playButton = (ImageButton)findViewById(R.id.PlayimageButton);
		if(_isPaused == false)  
			Playing(playButton);
		else   
			Pausing();
		_isCannotShorts = false;
		controlpanelAppear();
		reSetControlPanelDismissThread();
 	}
 	/**
 	 * Closes the help picture and restores the bars. In lock mode it restores the lock title and
 	 * keeps the bottom bar hidden.
 	 */
 	public void helpImageViewCicked(){
		_isClickHelpImage = false;
		ImageView helpImageView = (ImageView)findViewById(R.id.HelpbgImageView);
		LinearLayout toplLinearLayout = (LinearLayout)findViewById(R.id.TopControlpanellinearLayout);
		LinearLayout bottomLinearLayout = (LinearLayout)findViewById(R.id.BottomControlpanellinearLayout);
		if(_islocked){
			TextView lockTextView = (TextView)findViewById(R.id.videoTitle);
			lockTextView.setText(getResources().getString(R.string.controlpanel_lock_title));
			bottomLinearLayout.setVisibility(View.GONE);
		}
		else
			bottomLinearLayout.setVisibility(View.VISIBLE);
			 
		helpImageView.setVisibility(View.GONE);
		toplLinearLayout.setVisibility(View.VISIBLE);
		// The help button pauses the player without touching _isPaused. So false here means
		// playback was running before help opened and is resumed now.
		if(_isPaused == false)
		{
			 PlayerActivity instance= PlayerActivity.getInstance();
			 
			Message playMsg = instance.MessageListener.obtainMessage();
			playMsg.arg1 = PlayerActivity.EVENT_PLAYERSTATECHANGED;
			playMsg.arg2 = PlayerActivity.EVENT_MEDIA_PLAY;
			instance.MessageListener.sendMessage(playMsg);
		
			_player.Play();
			Play();
 		}
 	}
 	
	/**
	 * Posts the refresh runnable to run at once; after that it reposts itself each second.
	 */
	public void Play(){
		if( _controlpanelListnerHandler != null && _updateThread != null){
			_controlpanelListnerHandler.post(_updateThread);
 		}
	}
	/**
	 * Removes the queued refresh, which ends the once-a-second chain until Play posts it again.
	 */
	public void Pause(){
		if( _controlpanelListnerHandler != null && _updateThread != null)
			_controlpanelListnerHandler.removeCallbacks(_updateThread);
	}
 

	/**
	 * Steps forward. Under software decoding while paused, the step starts from the bar's
	 * progress, so repeated steps add up; otherwise it starts from GetPos. The Setting index picks
	 * an entry clamped to the array's last one.
	 */
	public void fastForward(){
		_isClickForwadOrBack = true;
		double fastscaleByPercent = 0.05;
		int pos = 0;
		int len = 0;
		if(_player != null){
			if(BasePlayer._swDecode && _isPaused && _seekbar != null)
				pos = _seekbar.getProgress();
			else
				pos = _player.GetPos();
			len = _player.GetDuration();
		}
		
		int index = Setting.getPlayInterval();
		int index_playInterval=index;
		int index_playInterval_seconds=index;
		Boolean intervalBypercent_checked=Setting.getFastByChoice();
		if(intervalBypercent_checked)
		{
			String[] playInterval = getResources().getStringArray(R.array.setting_interval);
			if(playInterval.length<=index_playInterval)
			{
				index_playInterval=playInterval.length-1;
			}
	
			// In percent mode, entry 0 means 5% and any other value means that percent of the
			// length; e.g. 10 on 600000 adds 60000.
			int scale = Integer.parseInt(playInterval[index_playInterval]);
			if(scale==0)
			{
				pos = (int)(pos + len * fastscaleByPercent);
			}
			else
			{
				pos = (int)(pos + scale*len/100.0);
			}
			
		}
		else
		{
			String[] playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
			if(playInterval_seconds.length<=index_playInterval_seconds)
			{
				index_playInterval_seconds=playInterval_seconds.length-1;
			}
			
			// In seconds mode, entry 0 means 5 seconds and any other value means that many
			// seconds, e.g. 30 adds 30000.
			int scale = Integer.parseInt(playInterval_seconds[index_playInterval_seconds]);
			if(scale==0)
			{
				pos += 5 * 1000;
			}
			else
			{
				pos += scale*1000;
			}
		}
		// The result is clamped to 0 through the length before seeking, so stepping past the end
		// lands exactly on the duration.
		if(pos < 0)
			pos = 0;
		if(pos > len)
			pos = len;
	
		if(_player != null)
			_player.Seek(pos);
		if(_videoPlayedTimeText != null)
			_videoPlayedTimeText.setText(Utility.getTimeString(pos / 1000));
		if(_seekbar != null)
			_seekbar.setProgress(pos);
	}
	/**
	 * Mirror of fastForward going backwards. A negative setting index falls back to entry 2, and
	 * an empty array returns without seeking.
	 */
	public void fastback(){
		_isClickForwadOrBack = true;
		double fastscaleByPercent = 0.05;
		int pos = 0;
		int len = 0;
		if(_player != null){
			if(BasePlayer._swDecode && _isPaused && _seekbar != null)
				pos = _seekbar.getProgress();
			else
				pos = _player.GetPos();
			len = _player.GetDuration();
		}
		
		int scale = Setting.getPlayInterval();
		Boolean intervalBypercent_checked=Setting.getFastByChoice();
		if(intervalBypercent_checked)
		{
			String[] playInterval = getResources().getStringArray(R.array.setting_interval);
			if(playInterval.length == 0) return;
			if(scale < 0) scale = 2;
			if(scale >= playInterval.length) scale = playInterval.length - 1;
			scale = Integer.parseInt(playInterval[scale]);
			if(scale == 0)
			{
				pos = (int)(pos - len * fastscaleByPercent);
			}
			else
			{
				pos = (int)(pos - scale*len/100.0);
			}
			
		}
		else
		{
			String[] playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
			
			if(playInterval_seconds.length == 0) return ;
			if(scale < 0) scale = 2;
			if(scale >= playInterval_seconds.length) scale=playInterval_seconds.length - 1;
			scale = Integer.parseInt(playInterval_seconds[scale]);
			if(scale == 0)
			{
				pos -= 5000;
			}
			else
				pos -= scale * 1000;
		}
		// For example, pos 20000 minus a 30-second entry gives -10000, which is clamped to 0.
		if(pos < 0)
			pos = 0;
		if(pos > len)
			pos = len;
	
		if(_player != null)
			_player.Seek(pos);
		if(_videoPlayedTimeText != null)
			_videoPlayedTimeText.setText(Utility.getTimeString(pos / 1000));
		if(_seekbar != null)
			_seekbar.setProgress(pos);
	}
   
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Outside capture mode, every touch on the panel goes to the gesture handler and is
		// consumed; in capture mode, default handling applies.
		if(_gesture!=null &&_isShorts == false)
			_gesture.onTouchEvent(this,event);
		else
			return super.onTouchEvent(event);
		
 		return true;
	}
	 
	/**
	 * Tears the panel down: the three runnables are removed, the subtitle timer is cancelled, the
	 * panel is marked hidden, and the gesture thread is stopped. Nulling the handler and runnables
	 * makes the null checks elsewhere skip any later work.
	 */
	public void finalizeContropanel()
	{
		 
		if(_controlpanelListnerHandler != null)
		{
			if(_updateThread != null)
				_controlpanelListnerHandler.removeCallbacks(_updateThread);
			if(_dismissControlpanelThread != null)
				_controlpanelListnerHandler.removeCallbacks(_dismissControlpanelThread);
			if(_dismissThread != null)
				_controlpanelListnerHandler.removeCallbacks(_dismissThread);
		}
		if(_subtitleDismissTimer != null)
		{
			_subtitleDismissTimer.cancel();
			_subtitleDismissTimer.purge();
		}
		
		_isControlpanelHidden = true;
  		_subtitledimssTimerTask = null;
		if(_subtitleDismissTimer != null)
			_subtitleDismissTimer.cancel();
		_subtitleDismissTimer = null;
		_updateThread = null;
 		_dismissThread = null;
		_dismissControlpanelThread = null;
		if(_gesture != null)
			_gesture.cannelThread();
  		_seekbar = null;
 		_gesture = null;
 		_player = null;
		_controlpanelListnerHandler = null;
	}
	
	/**
	 * Sizes the video surface for the current aspect mode. Center uses the video's own size scaled
	 * by its sample aspect ratio. Fill uses the window size. Fit keeps the ratio inside the
	 * window.
	 */
	public void SetVideoAspect(BasePlayer player){
 		LayoutParams localLayoutParams = null;
		if(player != null){
 			double vidaspect = 0.0d;
 			switch(_videoaspect)
 			{
				case VIDEO_CENTER:
				{
					localLayoutParams = new LayoutParams((int)(player._videoWidth * player._videoSAR), player._videoHeight);
		 
					break;
				}
				case VIDEO_FIT:
				{
					if(player._videoHeight > 0){
	 					float dpyaspect = player._windowWidth / (float)player._windowHeight;
 						if(player._videoHeight > 0) vidaspect = player._videoWidth * player._videoSAR / player._videoHeight;
 						// For example, a 1920x1080 window (ratio 1.78) with 1440x1080 video at SAR
 						// 1 (ratio 1.33) gives 1440x1080. A wider video instead takes the full
 						// width, and a video height of 0 leaves the surface unchanged.
 						if (dpyaspect > vidaspect) {
 							localLayoutParams = new LayoutParams((int)(player._windowHeight * vidaspect), player._windowHeight);
							break;
						}else {
							localLayoutParams = new LayoutParams(player._windowWidth, (int)(player._windowWidth / vidaspect));
							break;
						}
 					}else
 						return;
 				}
				case VIDEO_FILL:
				{
 					localLayoutParams = new LayoutParams(player._windowWidth, player._windowHeight);
		 			break;
				}
 			}
 			
 			if(player != null && player._videosurface != null)
				player._videosurface.setLayoutParams(localLayoutParams);
		}
	}
 	
 	/**
 	 * The charge icon and the battery percentage text are never shown together.
 	 */
 	public void showBatteryCharegeImageView(boolean show){
 		findViewById(R.id.BatteryChargeImageView).setVisibility(show ? View.VISIBLE : View.GONE);
 		findViewById(R.id.batterytextView).setVisibility(show ? View.GONE : View.VISIBLE);
 	}

}
