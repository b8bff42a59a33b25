/*
 * Full-screen landscape playback screen: it reads a video path, start position, subtitle extension
 * and decode choice from its launching intent, builds a BasePlayer through BasePlayer.Create and
 * drives it through the activity lifecycle. onStart creates the player and registers the
 * screen-off, battery and power receivers. onStop, or a screen-off broadcast, saves the position
 * to the database on a background thread, closes the player and unregisters the receivers. The
 * decode mode is tracked in _currentPlayDedcode, which the decode helpers and the next, previous
 * and decode-switch paths share. Other components reach the screen through the static getInstance
 * and the MessageListener handler. Non-UTF8 subtitles are re-encoded into a UTF-8 temporary file,
 * which is deleted on destroy or before the next subtitle is prepared.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Most lifecycle callbacks check getKeyLocked first, so while the keyguard restricts input the
 * player is neither created, paused nor stopped by them.
 */
public class PlayerActivity extends Activity {

	/**
	 * Null before the first startPlayer and after savePlayPosition closes it; most callers check
	 * for null, but play() assumes it is set.
	 */
	private BasePlayer mPlayer = null;
	/**
	 * Set in onCreate and cleared in onDestroy only when the keyguard is not restricting input, so
	 * it can outlive a destroyed instance.
	 */
	private static PlayerActivity _instance = null;
	/**
	 * Static, so it carries over between activity instances; savePlayPosition sets it to -1 when
	 * playback reached the end.
	 */
	private static int _currentPosition = 0;
	private String _currentVideo;
	private AudioManager _audioManager = null;

	/**
	 * Filled once in startPlayer from the music stream; volume arithmetic divides by it, so those
	 * paths rely on startPlayer having run.
	 */
	public int MAX_VOLUME;
	private KeyguardManager _keyguardManager = null;

	public static final int EVENT_PLAYERVOLUMECHANGED = 0;
	public static final int EVENT_PLAYERBRIGHTNESSCHANGED = 1;// 亮度被改变
	public static final int EVENT_PLAYERLOCKED = 2;// 播放界面锁屏
	public static final int EVENT_PLAYERMSGCLICKED = 3;// 短信图标被点击

	public static final int EVENT_BRIGHTNESSCHANGED = 900; // 亮度被改变
	public static final int EVENT_HANDLEERROR = 920; // 处理播放错误
	public static final int EVENT_BATTERY_CHANGED = 502;

	public static final int EVENT_MEDIA_END = 304;// 播放结束
	public static final int EVENT_MEDIA_ERROR = 305;// 播放错误
	
	public static final int EVENT_MEDIA_SUBTITLE = 306;//切换字幕 
	public static final int EVENT_PLAYNEXT = 802; //下一个
	public static final int EVENT_PLAYPREVIOUS = 801;//上一个
	public static final int EVENT_PLAYERSTATECHANGED = 803;//状态切换 
	public static final int EVENT_RESTART_SWPLAYER = 804;//软解重启
	public static final int EVENT_CONVERSION_DECODING = 805;//切换解码方式
	
	public static final int EVENT_MEDIA_PLAY = 300;// 播放后台部分处理
	public static final int EVENT_MEDIA_STOP = 301;// 播放后台部分处理
	public static final int EVENT_MEDIA_PAUSE = 302;// 播放后台部分处理
	public static final int EVENT_MEDIA_POSCHANGE = 303;// 播放后台部分处理

	
	/**
	 * True only while _subfileConverted names a temporary UTF-8 file written by
	 * getSubtitleConvert; removeSubtitleConverted deletes the file only when this is set.
	 */
	private boolean _b_subfileConverted;
	private String _subfileConverted;
	private String _subtitleFullPath;
	/**
	 * Brightness level on a 1 to 10 scale, mapped to a window brightness fraction by
	 * setBrightness.
	 */
	private int _currentBrightness;
	private boolean _isError = false;
	private boolean _isEnd = false;
	/**
	 * True when the intent's "decode" extra is 1, or, before next/previous, when
	 * Setting.getPlayDecodeIndex() is 1; it becomes the decode flag passed to BasePlayer.Create.
	 */
	private boolean _decodeMethd = false;
	boolean _isdecodeFlag = false;
	public static final int TASK_NEWSMS = 0;
	/**
	 * Key used to look up the MReliPlayerActivity that launched this screen; when it stays 0,
	 * onCreate skips brightness setup.
	 */
	private Long _instanceKey = 0L;
	
	int _subtitleIndex = 0;
	
	private boolean _haveRegisterReceiver = false;
	public static final String SCREENOFFURI = "android.intent.action.SCREEN_OFF";
	public boolean _paused;
	
	private int osVersion;
	public static final int REQUESTORIENTATION_LANDSCAPE = 6;
	public static final int PLAY_NEXT = 1;
	public static final int PLAY_PREV = 2;
	/**
	 * 1 while the control panel is locked; onBackPressed ignores back in that state.
	 */
	private int _playerLocked = 0;
	
	/**
	 * When true, the next decode choice follows _decodeMethd rather than the stored or configured
	 * one.
	 */
	boolean _isdecodeContrary;
	/**
	 * Set when the end of media triggers auto-play, so play() restores the saved lock state on the
	 * new player.
	 */
	boolean _isautoplayerNext = false;
	private Anchor3JNILib mMyLib;
	
	public void onCreate(Bundle savedInstanceState) {
		Utility.LogW("Trace", "onCreate");
		_instance = this;
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try { // 动态获取当前手机的Android版本
			// Build.VERSION.SDK is a string; if parsing fails osVersion stays 0 and no orientation
			// is requested.
			osVersion = Integer.parseInt(Build.VERSION.SDK);
			if (osVersion > 8)
				setRequestedOrientation(REQUESTORIENTATION_LANDSCAPE);
		} catch (Exception e) {
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// While the keyguard restricts input, no intent extras are read, so nothing is set up for
		// playback.
		if (!getKeyLocked()) {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				_currentVideo = bundle.getString("video");
				_currentPosition = bundle.getInt("position");
				_subtitleExt = bundle.getString("subtitle");
				_isdecodeContrary = bundle.getBoolean("decodeContrary");
				// Must run after _currentVideo and _subtitleExt are read, because it builds the
				// subtitle path from both and converts the file.
				getSutitlePath();
				_decodeMethd = bundle.getInt("decode") == 1 ? true : false;
				_instanceKey = bundle.getLong("InstanceKey", 0); 
			}
			// A recreated activity restores position and subtitle from the saved state and starts
			// paused; onWindowFocusChanged then pauses it once it plays.
			if (_currentVideo != null && _instanceKey != 0) {
				// 有的时候会重新调用oncreate函数
				if (savedInstanceState != null) {
					_currentPosition = savedInstanceState.getInt("position");
					_subtitleFullPath = savedInstanceState.getString("subtitle");
					_paused = true;
				}
				_currentBrightness = Setting.getBrightness();
				// Passing true applies the saved level to the window without writing it back to
				// Setting.
				setBrightness(true);
				// Suspends the list screen's refresh thread during playback; onDestroy resumes it
				// with TASK_REFRESHMEDIAINFOTHREAD.
				if (MReliPlayerActivity.getInstance(_instanceKey) != null)
					MReliPlayerActivity.getInstance(_instanceKey)
							.SuspendRefreshMediaInfoThread();
			} 
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Utility.LogW("Trace", "onWindowFocusChanged");
		// The whole method does nothing while the control panel is in shorts mode.
		if(mPlayer == null || mPlayer._controlpanel == null || !mPlayer._controlpanel._isShorts) {
			if(!hasFocus) {
				// Losing focus only records the paused state; the player itself is paused in
				// onPause.
				_paused = true;
				if(mPlayer != null && mPlayer._controlpanel != null && mPlayer._controlpanel._isCannotShorts) {
					mPlayer._controlpanel.videoShortsPausing();
				}
			} else if(hasFocus && (mPlayer == null || mPlayer._controlpanel == null|| !mPlayer._controlpanel._isCannotShorts)){
				// Regaining focus creates the player if onStart did not, starts it, and re-pauses
				// it when the screen was paused before.
				if(mPlayer == null) {
					startPlayer();
				}
				if (mPlayer != null) {
					play();
					if (_paused) {
						// 等待播放器进入播放状态后再暂停
						int count = 10;
						while(count >= 0 && mPlayer.GetPlayerState() != BasePlayer.MEDIAPLAYERSTATEPLAYING) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							-- count;
						}
						if(mPlayer.GetPlayerState() == BasePlayer.MEDIAPLAYERSTATEPLAYING) {
							if (mPlayer._controlpanel != null)
								mPlayer._controlpanel.Pausing();
							mPlayer.Pause();
						}
					} 
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Utility.LogD("", "");
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utility.LogW("Trace", "onKeyDown");
		// Starts true, so keys handled below, and every key except search while mMyLib is still
		// null, are consumed without reaching the default handling.
		boolean result = true;
		ControlpanelView controlpanelInstance = ControlpanelView.getInstance();
		if (keyCode == KeyEvent.KEYCODE_SEARCH) { // 屏蔽搜索键功能

		} else {
			if (mMyLib != null) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (controlpanelInstance != null && !controlpanelInstance._islocked) {
						// Steps the raw stream volume up until its rounded 0 to 10 level changes:
						// with MAX_VOLUME 15 and volume 7 the level is 5, 8 still gives 5, and 9
						// gives 6, so the volume becomes 9 and the panel shows 6.
						int currentVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						int vol = Math.round(currentVolume * 10f / MAX_VOLUME);
						while (vol == Math.round(currentVolume * 10f / MAX_VOLUME))
							currentVolume++;
						if (currentVolume > MAX_VOLUME)
							currentVolume = MAX_VOLUME;
						_audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, currentVolume, 0);
						
						int value = Math.round(currentVolume * 10f / MAX_VOLUME);
						controlpanelInstance.updateVolume(value);
						controlpanelInstance.viewDismiss();
					}
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (controlpanelInstance != null && !controlpanelInstance._islocked) {

						
						// Mirror of volume up: with MAX_VOLUME 15 and volume 7 (level 5), 6 gives
						// level 4, so the volume becomes 6; at 0 the loop reaches -1 and the clamp
						// brings it back to 0.
						int currentVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						int vol = Math.round(currentVolume * 10f / MAX_VOLUME);
						while (vol == Math.round(currentVolume * 10f / MAX_VOLUME))
							currentVolume--;
						if (currentVolume < 0)
							currentVolume = 0;
						_audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, currentVolume, 0);
						
						int value = Math.round(currentVolume * 10f / MAX_VOLUME);
						controlpanelInstance.updateVolume(value);
						controlpanelInstance.viewDismiss();
					}
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					// In shorts mode back leaves capture; when the panel is locked back is
					// consumed and does nothing.
					if (controlpanelInstance != null && controlpanelInstance._isShorts) {
						controlpanelInstance.exitCapture(null);
					} else if (controlpanelInstance != null && !controlpanelInstance._islocked) {
						finish();
					}
				} else if (keyCode == KeyEvent.KEYCODE_MENU && controlpanelInstance != null
						&& !controlpanelInstance._isShorts && !controlpanelInstance._isClickHelpImage) {
					// 点击锁键事件
					if (!controlpanelInstance._islocked) {
						// The menu key toggles the lock: locking pins the screen to landscape, and
						// unlocking restores the orientation constant that onCreate requests.
						controlpanelInstance.lockAction(); // 隐藏控制面板
						_playerLocked = 1;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						controlpanelInstance.unlockAction();
						_playerLocked = 0;
						try { // 动态获取当前手机的Android版本
							if (osVersion > 8)
								setRequestedOrientation(REQUESTORIENTATION_LANDSCAPE);
						} catch (Exception e) {
						}
					}
				} else {
					result = super.onKeyDown(keyCode, event);
				}
			}
		}
		return result;
	}
	
	public static PlayerActivity getInstance(){
		return _instance;
	}
	
	public boolean is_paused() {
		return _paused;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onDestroy() {
		Utility.removeContext(this);
		super.onDestroy();
		// Runs even under the keyguard, so the temporary subtitle file is always removed when the
		// activity is destroyed.
		removeSubtitleConverted();
		Utility.LogW("Trace", "onDestroy");
		if (!getKeyLocked()) { // 锁屏状态不返回
			_instance = null;
			MReliPlayerActivity mInstance = MReliPlayerActivity.getInstance(_instanceKey);
			if(mInstance != null) {
				// When launched from outside, the list screen is finished too; otherwise it
				// rescans video folders, resumes its refresh thread and is told playback ended.
				if(mInstance.IsFromOuter()) {
					mInstance.finish();
				} else {
					// Resume
					mInstance.startScanVideoFoldersTask(true);// 开启扫描视频文件夹更新列表
					mInstance.SendMessage(MReliPlayerActivity.TASK_REFRESHMEDIAINFOTHREAD);
					mInstance.SendMessage(MReliPlayerActivity.TASK_PLAYEREND);
				}
			} else {
				Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
			}
		}
	}

	protected void onStop() {
		super.onStop();
		Utility.LogW("Trace", "onStop");
		if (!getKeyLocked()) { // 锁屏状态不返回
			// Saves the position, closes the player and unregisters receivers; onStart builds a
			// new player, so each start/stop pair owns one player.
			stopPlayer();
		}
	}
	protected void onPause() {
		super.onPause();
		Utility.LogW("Trace", "onPause");
		if(!getKeyLocked()) { // 锁屏状态不返回
			if (mPlayer != null) {
				// Only pauses; the position is saved and the player closed later in onStop.
				mPlayer.Pause();
			}
		}
	}
	protected void onResume() {
		super.onResume();
		Utility.LogW("Trace", "onResume");
		if (getKeyLocked()) {
		}
	}

	protected void onStart() {
		super.onStart();
		Utility.LogW("Trace", "onStart");
		if (!getKeyLocked()) {
			startPlayer();
		}
	}

	protected void onRestart() {
		Utility.LogW("Trace", "onRestart");
		super.onRestart();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		Utility.LogW("Trace", "onSaveInstanceState");
		if (mPlayer != null) {
			// The position read here is stored in the bundle; marking the screen paused makes a
			// recreated player start paused, and the lock is reset.
			_currentPosition = mPlayer.GetPos();
			savedInstanceState.putInt("position", _currentPosition);
			savedInstanceState.putString("subtitle", _subtitleFullPath);
		}
		_paused = true;
		_playerLocked = 0;
		super.onSaveInstanceState(savedInstanceState);
	}

	public void setVolume(int volume) {
		_currentVolume = volume;
		// Maps a 0 to 10 level onto the stream range: with MAX_VOLUME 15, level 7 gives 105 / 10 =
		// 10 (integer division); the result is clamped to 0..MAX_VOLUME.
		int realVolume = MAX_VOLUME * volume / 10;
		if (realVolume > MAX_VOLUME)
			realVolume = MAX_VOLUME;
		if (realVolume < 0)
			realVolume = 0;
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, realVolume, 0);// 播放器音量
	}

	/**
	 * Cached 0 to 10 level; -1 until setVolume or the first getCurrentVolume call, which reads the
	 * stream level once.
	 */
	private int _currentVolume = -1;
	public int getCurrentVolume() {
		if(_currentVolume < 0) {
			_currentVolume = getPlayerVolumne();
		}
		return _currentVolume;
	}

	public int getPlayerVolumne() {
		// Returns 0 when the audio manager has not been fetched yet; otherwise raw 8 of 15 gives
		// round(5.33) = 5.
		int currentLevel = 0;
		if (_audioManager != null) {
			currentLevel = _audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			currentLevel = Math.round(currentLevel * 10f / MAX_VOLUME);
		}
		return currentLevel;
	}

	public void setBrightness(boolean isInit) {
		// Only 0 is raised to 1 and values above 10 are capped; negative values pass through
		// unchanged.
		if (_currentBrightness < 1 && _currentBrightness >= 0)
			_currentBrightness = 1;
		if (_currentBrightness > 10)
			_currentBrightness = 10;
		Utility.LogW("event", "brightness=" + _currentBrightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Level 10 gives 200 / 210, about 0.95, and level 1 gives about 0.095, so the window never
		// gets full brightness.
		lp.screenBrightness = _currentBrightness * 20f /210;
		getWindow().setAttributes(lp);
		// Only user changes (isInit false) are persisted to Setting.
		if (!isInit) {
			Setting.setBrightness(_currentBrightness);
		}

	}

	public int getCurrentBrightness() {
		return _currentBrightness;
	}

	public int getIsVideo() {
		// Returns 0 for audio files and 1 for anything else.
		return VideoData.isAudio(_currentVideo) ? 0 : 1;
	}
	
	
	/**
	 * 0 means no decode mode known yet, 1 means decode flag false and 2 means decode flag true; it
	 * is written to the recent-files table with each play.
	 */
	int _currentPlayDedcode;
	/**
	 * Loads the decode code stored for the current video, or 0 when the database helper or the
	 * record is missing.
	 */
	private void convertDecode() {
		FileItem _video = null;
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper != null) {
			_video = helper.getVideoFileBySub(_currentVideo);
			helper.close();
		}
		if(_video != null) {
			_currentPlayDedcode = _video.Decode;
		} else {
			_currentPlayDedcode = 0;
		}
	}

	/**
	 * Used when the video is unchanged: an unknown code takes _decodeMethd; a pending contrary
	 * request also takes _decodeMethd and clears the request; otherwise the stored code decides.
	 * Example: code 0 with _decodeMethd true sets code 2 and returns true.
	 */
	private boolean getDecodeNotNextorPre() { 
		boolean result ;
		if(_currentPlayDedcode == 0){
			_currentPlayDedcode = _decodeMethd? 2:1;
			result = _decodeMethd;
		} else {
			if(_isdecodeContrary) {
				result = _decodeMethd;
				_currentPlayDedcode= result ? 2:1 ;
				_isdecodeContrary = false;
			} else {
				if(_currentPlayDedcode == 2) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;

	}
	
	/**
	 * Used for next/previous: a contrary request wins and stays set; an unknown code takes
	 * Setting.getPlayDecodeIndex() (1 means true); otherwise code 2 means true and 1 means false.
	 */
	private boolean getDecode() { 
		boolean result ;
		if(_isdecodeContrary){ 
			result = _decodeMethd;
			_currentPlayDedcode= result ? 2:1 ;  //反向
		} else {
			if(_currentPlayDedcode == 0) { //正方向 第一次切换
				int decodeFlag = Setting.getPlayDecodeIndex();
				result = decodeFlag == 1 ? true:false;
				_currentPlayDedcode= result ? 2:1 ;
			} else {//获取当前 解码方式 0；第一次获取
				if(_currentPlayDedcode == 2) {
					result = true;
				} else {
					result = false;
				}
			} 
		} 
		return result;
	}
	private void startPlayer() {
		// Captured because the thread may run after _currentVideo has moved to another file.
		final String videoFile = _currentVideo;
		convertDecode();
		// Sets _currentPlayDedcode, which the recent-file thread below records.
		boolean decodeMethod = getDecodeNotNextorPre();
		Thread t = new Thread(new Runnable() {
			public void run() {
				DatabaseHelper helper = DatabaseHelper.getInstance();
				if (helper != null) {
					helper.insertRecentVideoFile(videoFile, _subtitleExt,_currentPlayDedcode);
					helper.close();
				}
			}
		});
		t.start();
		mMyLib = Anchor3JNILib.getInstance();
		mPlayer = BasePlayer.Create(this, _currentVideo, _subfileConverted,	_currentPosition, _paused,decodeMethod);
		// A null player shows the error dialog only when the decode flag was true; with false
		// nothing is reported here.
		if (mPlayer == null && decodeMethod) {
			handleError();
		}

		// Registration happens once per start; stopPlayer clears the flag so the next onStart
		// registers again. The audio manager and MAX_VOLUME are fetched lazily here.
		if (!_haveRegisterReceiver) {
			if (_audioManager == null) {
				_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				MAX_VOLUME = _audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			registerReceiver(_screenOffReceiver, new IntentFilter(
					Intent.ACTION_SCREEN_OFF));
			registerReceiver(_batteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));

			registerReceiver(_powerConnectionReceiver, new IntentFilter(
					Intent.ACTION_POWER_CONNECTED));
			registerReceiver(_powerConnectionReceiver, new IntentFilter(
					Intent.ACTION_POWER_DISCONNECTED));

			_haveRegisterReceiver = true;
		}
	}
//软解重启
	private void restartSWPlayer(){
		// Reopens the current file with the decode flag set to true at the saved position; a
		// player is created only when the current choice was false, and code 2 is then recorded.
		if (mPlayer != null) {
			mPlayer.Close();
			mPlayer = null; 
		}
		boolean decodeMthd = getDecodeNotNextorPre();
		if (!decodeMthd) {
			mPlayer = BasePlayer.Create(this, _currentVideo, _subfileConverted, _currentPosition,_paused, !decodeMthd);
		} 
		
		_currentPlayDedcode= 2 ; 
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper != null) {
			helper.insertRecentVideoFile(_currentVideo, _subtitleExt, _currentPlayDedcode);
			helper.close();
			// Play or error reporting happens only when a database helper is available.
			if(mPlayer != null){
				play();
			}else {
				handleError();
			}
		}
	}
	private void handleError() { 
		// Setting _isError makes the next savePlayPosition skip writing the position once.
		_isError = true;
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog's back button leaves through onBackPressed, so a locked screen can
				// still block it.
				onBackPressed();
			}
		};
		Dialog playErrorDialog = new MyDialog(this)
				.setIcon(R.drawable.dialog_err)
				.setTitle(R.string.dialog_play_error_title)
				.setHtml(getString(R.string.dialog_play_error_msg))
				.setNegativeButton(
						R.string.back, buttonOnClickListener)
				.create(buttonOnClickListener);
		// The dialog is shown only while an instance exists and is not finishing; exceptions from
		// show are ignored.
		if (PlayerActivity.getInstance() != null){
			if (!PlayerActivity.getInstance().isFinishing()) {
				try {
					playErrorDialog.show();
				} catch (Exception e) {	}
			}
		}
	}
	
	
	/**
	 * Flips the decode mode and reopens the file at the current position: stored code 2 (true)
	 * becomes false with code 1, anything read as false becomes true with code 2. Nothing happens
	 * when no database helper is available.
	 */
	private void conversionDecodingPlayer(){
		convertDecode();
		boolean _decodeMthd = getDecodeNotNextorPre(); 
		
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper != null) { 
			if (mPlayer != null) {
				_currentPosition = mPlayer.GetPos(); 
				mPlayer.Close();
				mPlayer = null; 
			}
			if(_decodeMthd) {
				_decodeMthd = false;
				_currentPlayDedcode = 1;
			} else {
				_decodeMthd = true; 
				_currentPlayDedcode= 2 ; 
			}
			// When switching to decode flag false, the control panel's channel view is dismissed.
			if(!_decodeMthd) {
				ControlpanelView controlpanelInstance = ControlpanelView.getInstance();
				if(controlpanelInstance != null) {
					controlpanelInstance.channelDismiss();
				}
			}
			mPlayer = BasePlayer.Create(this, _currentVideo, _subfileConverted, _currentPosition,	_paused, _decodeMthd);
			helper.insertRecentVideoFile(_currentVideo, _subtitleExt, _currentPlayDedcode);
			helper.close();
			if(mPlayer != null){
				play();
			}else {
				handleError();
			}
		}
	}
	
	private void stopPlayer() { 
		// Closes the player and saves its position; receivers are then unregistered one by one so
		// a failure on one does not stop the others.
		savePlayPosition(500);
		if (_haveRegisterReceiver) {
			try {
				if (_screenOffReceiver != null)
					unregisterReceiver(_screenOffReceiver);
			} catch (IllegalArgumentException e) {
			}
			try {
				if (_batteryReceiver != null)
					unregisterReceiver(_batteryReceiver);
			} catch (IllegalArgumentException e) {
			}
			try {
				if (_batteryReceiver != null)
					unregisterReceiver(_powerConnectionReceiver);
			} catch (IllegalArgumentException e) {
			}

			_haveRegisterReceiver = false;
		}
	}

	public void setIsEnd() {
		_isEnd = true;
	}

	/**
	 * The position is read before Close; an end-of-media flag stores -1 instead and is cleared. A
	 * pending error suppresses one save, and position 0 is never written.
	 */
	private void savePlayPosition(long time){
		if (mPlayer != null) {
			_currentPosition = mPlayer.GetPos();
			if(_isEnd) {
				_currentPosition = -1;
				_isEnd = false;
			}
			mPlayer.Close();
			mPlayer = null;
		}
		_playerLocked = 0;
		if (_isError) {
			_isError = false;
		} else {
			if (_currentPosition != 0) {
				final String videoFile = _currentVideo;
				final int pos = _currentPosition;
				// Database writes run on a new thread with captured values, so later changes to
				// the fields do not affect what is saved.
				Thread t = new Thread(new Runnable() {
					public void run() {
						DatabaseHelper helper = DatabaseHelper.getInstance();
						if (helper != null) {
							helper.updateVideoPlayPosition(videoFile, pos);// 保存播放位置
							helper.updateRecentVideoPlayPosition(videoFile, pos);// 保存播放位置
							helper.close();
						}
					}
				});
				t.start();
			}
		}
	}
	
	private BroadcastReceiver _screenOffReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Screen off stops playback the same way onStop does, without finishing the activity.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				stopPlayer();
			}
		}
	};

	/**
	 * Expects _currentVideo to already name the file to play; getPlayNextOrPrevSubtitleExt
	 * switches it and closes the old player first. It returns true whenever a database helper
	 * exists, even if the player could not be created.
	 */
	public boolean playNext() { 
		boolean isPlayNext = false;
		if(_currentVideo != null) {
			boolean decodeMthd = getDecode();

		DatabaseHelper helper = DatabaseHelper.getInstance();
		if (helper != null) {
				helper.insertRecentVideoFile(_currentVideo, _subtitleExt, _currentPlayDedcode);
			helper.close();
				// Each new file starts at 0 and unpaused, and the subtitle path is rebuilt for it
				// before the player is created.
				_currentPosition = 0;
				_paused = false;
			getSutitlePath();
				mPlayer = BasePlayer.Create(this, _currentVideo, _subfileConverted, _currentPosition,_paused,decodeMthd);
				if (mPlayer != null) {
					play();
				} else {
					if(decodeMthd) {
						handleError();
					}
				}
				mMyLib = Anchor3JNILib.getInstance();
				isPlayNext = true;
			}
		}
		return isPlayNext;
	}
	
	/**
	 * Same steps as playNext; both are reached from playVideoByType or directly from
	 * MessageListener.
	 */
	public boolean playPrevious() { 
		boolean isPlayNext = false;
		if(_currentVideo != null) {
			boolean decodeMthd = getDecode();
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if (helper != null) {
				helper.insertRecentVideoFile(_currentVideo, _subtitleExt, _currentPlayDedcode);
				helper.close();
				_currentPosition = 0;
				_paused = false;
				getSutitlePath();
				mPlayer = BasePlayer.Create(this, _currentVideo, _subfileConverted, _currentPosition,_paused,decodeMthd);
				if (mPlayer != null) {
					play();
				} else {
					if(decodeMthd) {
						handleError();
					}
				}
				mMyLib = Anchor3JNILib.getInstance();
				isPlayNext = true;
			}
		}
		return isPlayNext;
	}
	
	private void play(){
		// For auto-played files, the saved lock state from Setting is applied to the new control
		// panel.
		if(_isautoplayerNext) {
			if(mPlayer._controlpanel != null) {
				mPlayer._controlpanel._islocked = Setting.getLockedState() == 1 ? true : false;
			}
		}
		// Registers the player through BasePlayer.setPlayer before starting it; mPlayer must not
		// be null here.
		BasePlayer.setPlayer(mPlayer);
		mPlayer.Play();
		_isautoplayerNext = false;
	}
	
	// 非UTF8编码的字幕文件转换为UTF8临时文件
	private void getSubtitleConvert() { 

		// Defaults to no subtitle; when a path exists it is used as is unless re-encoding
		// succeeds.
		_subfileConverted = "";
		_b_subfileConverted = false;

		if (_subtitleFullPath != null && _subtitleFullPath.length() > 0) {
			_subfileConverted = _subtitleFullPath;
			try {
				File file = new File(_subtitleFullPath);
				FileInputStream fis = new FileInputStream(file);
				byte[] textdata = new byte[(int) file.length()];
				if(fis.read(textdata) == -1) {
					Utility.LogD("subtitle", "read file error!\n");
				}
				fis.close();
				String psz_encode = "";
				// Leading byte-order marks pick the charset; a file without one is decoded as GBK.
				if(textdata.length >= 3 && textdata[0] == (byte)0xEF && textdata[1] == (byte)0xBB && textdata[2] == (byte)0xBF) {
					psz_encode = "UTF8";
				} else if(textdata.length >= 2 && textdata[0] == (byte)0xFF && textdata[1] == (byte)0xFE) {
					psz_encode = "UTF16";
				} else if(textdata.length >= 2 && textdata[0] == (byte)0xFE && textdata[1] == (byte)0xFF) {
					psz_encode = "UTF16";
				} else if(textdata.length >= 4 && textdata[0] == 0 && textdata[1] == 0 && textdata[2] == (byte)0xFE && textdata[3] == (byte)0xFF) {
					psz_encode = "UTF32";
				} else if(textdata.length >= 4 && textdata[0] == (byte)0xFF && textdata[1] == (byte)0xFE && textdata[2] == 0 && textdata[3] == 0) {
					psz_encode = "UTF32";
				} else {
					psz_encode = "GBK";
				}
				// Anything not UTF8 is decoded with the detected charset and written as UTF-8 into
				// the app's subtitle folder, with the extension replaced by "msub", e.g.
				// "/sd/a.srt" becomes ".../subtitle/a.msub".
				if(psz_encode != null && psz_encode.length() > 0 && !psz_encode.equalsIgnoreCase("UTF8")) {
					String path = "/data/data/" + Setting.getPackageName() + "/subtitle/";
					String filename = _subtitleFullPath.substring(_subtitleFullPath.lastIndexOf("/") + 1);
					filename = filename.replace(_subtitleFullPath.substring(_subtitleFullPath.lastIndexOf(".") + 1), "msub");
					_subfileConverted = path + filename;
					File subdir = new File(path);
					subdir.mkdir();
					File o_file = new File(_subfileConverted);
					o_file.createNewFile();
					FileOutputStream fos = new FileOutputStream(o_file);
					Writer writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
					String str_encoded = new String(textdata, psz_encode);
					writer.write(str_encoded);
					writer.flush();
					writer.close();
					_b_subfileConverted = true;
				}
			} catch (IOException e) {
				// On any I/O failure the original subtitle path is used and nothing is marked for
				// deletion.
				_b_subfileConverted = false;
				_subfileConverted = _subtitleFullPath;
			}
		}

	}
	
	private void removeSubtitleConverted() {
		// Deletes only files this class created, i.e. those flagged as converted and ending in
		// "msub"; delete failures are ignored.
		if(_subfileConverted != null && _subfileConverted.length() > 0 && _b_subfileConverted) {
			String _my_ext = _subfileConverted.substring(_subfileConverted.lastIndexOf(".") + 1);
			_b_subfileConverted = false;
			if(_my_ext.equalsIgnoreCase("msub")) {
				try {
					File temp_file = new File(_subfileConverted);
					temp_file.delete();
				} catch(Exception e) {
				}
				_subfileConverted = "";
			}
		}
	}

	private String _subtitleExt;
	private void getSutitlePath() {
		if (_subtitleExt != null && _currentVideo != null) {
			// The subtitle path is the video path with its extension (after the last '.') replaced,
			// e.g. "/sd/mp4/a.mp4" with "srt" gives "/sd/mp4/a.srt". A path that does not exist becomes "".
			_subtitleFullPath = _currentVideo.substring(0, _currentVideo.lastIndexOf(".") + 1)
					+ _subtitleExt;
			if (!Utility.isFileExists(_subtitleFullPath)) {
				_subtitleFullPath = "";
			}
		} else {
			_subtitleFullPath = "";
		}
		// The previous temporary file is removed before getSubtitleConvert overwrites
		// _subfileConverted.
		removeSubtitleConverted();
		getSubtitleConvert();
	}
	
	public void getPlayNextOrPrevSubtitleExt(DatabaseHelper helper ,final int type) {
		// Closes the current player and saves its position before switching files.
		savePlayPosition(5000); 
		String nextorPrevVideo = "";
		if(type == PLAY_NEXT) {
			nextorPrevVideo = VideoData.getNextVideo(_currentVideo); 
		} else if(type == PLAY_PREV) {
			nextorPrevVideo = VideoData.getPreVideo(_currentVideo); 
			Utility.LogD("nextorPrevVideo", nextorPrevVideo);
		}
		// When there is no neighbour the current file is kept and replayed.
		if(nextorPrevVideo !=null) { 
			_currentVideo = nextorPrevVideo;
		}
		if(_currentVideo != null) {
			// Without a contrary request the decode flag is reset to the configured default for
			// the new file.
			if(!_isdecodeContrary) {
				int decodeFlag = Setting.getPlayDecodeIndex();
				_decodeMethd = decodeFlag == 1 ? true : false;
			}
			convertDecode();
			FileItem _video = helper.getVideoFileBySub(_currentVideo);
			helper.close();
			_subtitleExt = "";
			// A database record supplies the subtitle extension directly; otherwise the user picks
			// from subtitles found next to the video.
			if (_video != null) {
				if(_video.subtitle != null) {
					_subtitleExt = _video.subtitle;
				}
				playVideoByType(type);
			} else {
				_subtitleIndex = 0;
				String[] subtitle = Utility.getSubTitles(_currentVideo);
				Arrays.sort(subtitle);
				ArrayList<String> subtitleaArrayList = new ArrayList<String>();
				if (subtitle != null && subtitle.length> 0) {
					for (int i = 0; i < subtitle.length ; i++) {
							subtitleaArrayList.add(subtitle[i]);
					}
					// A final entry labelled with setting_subtitle_title means no subtitle;
					// choosing it gives an empty extension.
					subtitleaArrayList.add(getResources().getString(R.string.setting_subtitle_title));
				}
				final String[] subtitles = subtitleaArrayList.toArray(new String[0]);
				// The dialog appears when at least one subtitle was found (the list then has two
				// or more entries); otherwise playback starts with no subtitle.
				if (subtitles.length >= 2) {
					Dialog inforDlg = new MyDialog(this).setIcon(R.drawable.dialog_info)
							.setTitle(R.string.dialog_play_title)
							.setSingleChoiceItems(subtitles, 0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									_subtitleIndex = which;
								}
							})
							.setPositiveButton(R.string.ok, new View.OnClickListener() {
								public void onClick(View arg0) {
									_subtitleExt = subtitles[_subtitleIndex];
									if (_subtitleExt.equals(getResources().getString(R.string.setting_subtitle_title))) {
										_subtitleExt = "";
									}
									playVideoByType(type);
								}
							}).create(null);
					inforDlg.show();
				} else {
					playVideoByType(type);
				}
			}
			
		}
		
	}

	private void playVideoByType(final int type) {
		// Any type other than PLAY_NEXT plays the previous file.
		if(type == PLAY_NEXT){
			playNext();
		}else{
			playPrevious();
		}
	}

	public Handler MessageListener = new Handler() {
		public void handleMessage(Message msg) {
			// arg1 selects the event and arg2 carries its value.
			switch (msg.arg1) {
			case EVENT_PLAYNEXT:
				playNext();
				break;
			case EVENT_PLAYPREVIOUS:
				playPrevious();
				break;
			case EVENT_PLAYERMSGCLICKED: {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// arg2 is appended to the SMS/MMS conversations URI to open that conversation.
				intent.setDataAndType(Uri.parse("content://mms-sms/conversations/"
						+ msg.arg2), "vnd.android-dir/mms-sms");
				startActivity(intent);
			}
				break; 
			case EVENT_MEDIA_END:
				// Marks the end so the saved position becomes -1; with auto-play on, the next file
				// is chosen, otherwise the screen closes.
				setIsEnd();
				if(Setting.getAutoPlayNext()) {//自动播放下一个
					_isautoplayerNext = true;
					DatabaseHelper helper = DatabaseHelper.getInstance();
					if(helper != null) {
						getPlayNextOrPrevSubtitleExt(helper,PLAY_NEXT);
					}
				} else {
				finish();
				}
				break;
			case EVENT_BRIGHTNESSCHANGED:
			{
				// arg2 is the new 1 to 10 level, persisted because setBrightness gets false.
				_currentBrightness = msg.arg2;
				setBrightness(false);
			}
			break;
			case EVENT_HANDLEERROR:
			{ 
				handleError();
				break;
			}
			case EVENT_RESTART_SWPLAYER: 
			{ 
				restartSWPlayer(); 
			}
			break;
			case EVENT_CONVERSION_DECODING: 
			{  
				conversionDecodingPlayer();
			}
			break;
			case EVENT_PLAYERSTATECHANGED:
				// Tracks play and pause so onWindowFocusChanged knows whether to re-pause.
				if(msg.arg2 == EVENT_MEDIA_PLAY) {
					_paused = false;
				} else if(msg.arg2 == EVENT_MEDIA_PAUSE) {
					_paused = true;
				}
				break;
			}
			

		}
	};

	private BroadcastReceiver _batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int rawlevel = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Percentage from level and scale: level 45 with scale 50 gives 90; the value
				// stays 100 until the first broadcast.
				_currentBattery = (rawlevel * 100) / scale;
			}
		}
	};

	private int _currentBattery = 100;
	public int getCurrentBattery() {
		return _currentBattery;
	}

	/**
	 * One receiver handles both connect and disconnect, showing or hiding the charging icon.
	 */
	private BroadcastReceiver _powerConnectionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Utility.LogD("Debug", "powerConnectionReceiver action=" + action);
			ControlpanelView controlpane = ControlpanelView.getInstance();
			if (controlpane != null) {
				if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
					controlpane.showBatteryCharegeImageView(true);
				} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					controlpane.showBatteryCharegeImageView(false);
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false keeps the options menu from opening; the menu key toggles the lock in
		// onKeyDown instead.
		return false;
	}
	
	public void onBackPressed() {
		// Back is ignored only while locked and after the native library has been obtained.
		if (_playerLocked != 1 || mMyLib == null) {// 没有锁屏时才响应返回键
			super.onBackPressed();
		}
	}
	public void lock(int playerLocked) {
		_playerLocked  = playerLocked;
	}
	public boolean isLock() {
		return _playerLocked == 1;
	}
	
	@SuppressWarnings("deprecation")
	public boolean getKeyLocked() {
		if (_keyguardManager == null) {
			_keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		}
		return _keyguardManager.inKeyguardRestrictedInputMode();
	}

}
