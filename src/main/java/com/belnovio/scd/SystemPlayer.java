/*
 * Plays one video file through Android's MediaPlayer on a SurfaceView and keeps a native subtitle
 * handle from Anchor3JNILib in step with it. The constructor only builds the layout and registers
 * for surface callbacks. surfaceCreated makes the MediaPlayer and prepares it asynchronously;
 * onPrepared records the duration and PlayOnReady marks the player ready, runs any Play that
 * arrived earlier and opens the subtitle handle. _mediaPlayerState, _readytoplay and
 * _requesttoplay are shared by Play, Pause, Close and the surface callbacks so that calls made
 * before preparation are remembered. Errors release the player and post a restart event to the
 * activity.
 */
package com.belnovio.scd;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SystemPlayer extends BasePlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	private MediaPlayer _mediaplayer = null;
	private String _videofile;
	/**
	 * Millisecond position sought once after a player starts; surfaceDestroyed updates it so a
	 * rebuilt player resumes there.
	 */
	private int _startpos = 0;
	private int _duration = 0;
	/**
	 * Set only by PlayOnReady, once the duration is positive; surfaceDestroyed clears it.
	 */
	private boolean _readytoplay = false;
	/**
	 * Remembers a Play that came before preparation, for PlayOnReady to act on.
	 */
	private boolean _requesttoplay = false;
	/**
	 * Lets the start seek happen once per player.
	 */
	private boolean _seekonstart = true;
	/**
	 * Set by onSeekComplete and consumed by the next GetPos, which then asks for a subtitle clock
	 * reset.
	 */
	private boolean _seekcomplete = false;
	/**
	 * Start-paused request from the constructor, used once by the first real Play.
	 */
	private boolean _paused = false;
	/**
	 * True while the subtitle handle is paused, so the next Play resumes it.
	 */
	private boolean _media_paused = false;
	private int _mediaPlayerState = 0;
	/**
	 * Zero means no subtitle handle is open.
	 */
	private int media_handle = 0;
	String _subfilename = "";
	private Anchor3JNILib mMyLib = null;

	/**
	 * No MediaPlayer exists yet; it is built in surfaceCreated once the surface is ready.
	 */
	public SystemPlayer(PlayerActivity context, String videoFile,
			String subfilename, int position, boolean paused) {
		super(context);
		mMyLib = Anchor3JNILib.getInstance();
		_videoSAR = 1;
		_paused = paused;
		_subfilename = subfilename;
		_videofile = videoFile;
		_startpos = position;
		_videosurface = new VoutSurfaceView(context, this);
		_videosurface.holder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		_videosurface.holder.addCallback(this);
		LinearLayout vidlay = new LinearLayout(context);
		vidlay.setGravity(Gravity.CENTER);
		vidlay.addView(_videosurface);
		FrameLayout frame = new FrameLayout(context);
		frame.addView(vidlay);
		// The control panel is added after the video layout, so it is drawn over the video.
		frame.addView(_controlpanel);
		context.setContentView(frame);
	}

	@Override
	public void Play() {
		// A Play before preparation only records the request and sets the prepare-to-play state.
		if (_readytoplay) {
			if (_mediaPlayerState == MEDIAPLAYERSTATEPLAYING) {

			} else {
				if (_mediaplayer != null) {
					super.Play();
					_mediaplayer.start();
					// The seek follows start and runs once per player, and only for a positive
					// position: with _startpos 0 nothing is sought and _seekonstart stays true.
					if (_seekonstart) {
						if (_startpos > 0) {
							_seekonstart = false;
							_mediaplayer.seekTo(_startpos);
						}
					}
				}
				_mediaPlayerState = MEDIAPLAYERSTATEPLAYING;
				// For a start-paused request, playback is started and at once paused through
				// Pause; clearing _paused makes later Play calls resume normally.
				if (_paused) {
					Pause();
					if (_controlpanel != null)
						_controlpanel.Pausing();
					_paused = false;
					_media_paused = true;
				} else {
					// Resumes the subtitle handle only if Pause had paused it.
					if (_media_paused) {
						_media_paused = false;
						if (media_handle > 0 && mMyLib != null) {
							mMyLib.MediaPlay(media_handle);
						}
					}
				}
			}
		} else {
			_requesttoplay = true;
			_mediaPlayerState = MEDIAPLAYERSTATEPREPARETOPLAY;
		}
	}

	@Override
	public void Pause() {
		super.Pause();
		// Pausing acts while playing, and before preparation withdraws the play request; a
		// repeated call changes nothing here.
		if (_mediaPlayerState == MEDIAPLAYERSTATEPREPARETOPLAY) {
			_requesttoplay = false;
			_mediaPlayerState = MEDIAPLAYERSTATEPAUSED;
		}
		if (_mediaPlayerState == MEDIAPLAYERSTATEPLAYING) {
			if (_mediaplayer != null) {
				_mediaplayer.pause();
			}
			if (media_handle > 0 && mMyLib != null) {
				mMyLib.MediaPause(media_handle);
			}
			_media_paused = true;
			_mediaPlayerState = MEDIAPLAYERSTATEPAUSED;
		}
	}

	@Override
	public void Close() {
		super.Close();
		// The stopped state makes repeated Close calls do nothing.
		if (_mediaPlayerState != MEDIAPLAYERSTATESTOPPED) {
			
			if (media_handle > 0 && mMyLib != null) {
				mMyLib.MediaClose(media_handle);
				media_handle = 0;
			}
			if (_mediaplayer != null) {
				try {
					_mediaplayer.stop();
				} catch (Exception e) {
					_mediaplayer.release();
				}
				_mediaplayer.release();
				_mediaplayer = null;
			}
			_mediaPlayerState = MEDIAPLAYERSTATESTOPPED;
		}
	}

	@Override
	public int GetPos() {
		int pos = 0;
		try {
			// With no player this throws, and the catch leaves pos at 0.
			pos = _mediaplayer.getCurrentPosition();
			if (media_handle > 0 && mMyLib != null) {
				boolean b_reset = false;
				if ( _seekcomplete ) {
					b_reset = true;
					_seekcomplete = false;
				}
				// The clock is passed in seconds: 12500 ms becomes 12.5. The reset flag is true
				// only for the first call after a seek completes.
				mMyLib.SetSubtitleClock(media_handle, (double) pos / 1000, b_reset);
			}

		} catch (Exception e) {
		}

		return pos;
	}

	@Override
	public int GetDuration() {
		// Stays 0 until onPrepared reports a duration.
		return _duration;
	}

	public MediaPlayer get_mediaplayer() {
		return _mediaplayer;
	}

	@Override
	public void Seek(int pos) {
		// Ignored while no player exists; completion is reported later through onSeekComplete.
		if (_mediaplayer != null) {
			_mediaplayer.seekTo(pos);
		}
	}

	@Override
	public int GetPlayerType() {
		return TYPE_SYSTEM_PLAYER;
	}

	// ////////////////////////SurfaceHolder.Callback methods
	// begin//////////////////////////////////////
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_mediaplayer = new MediaPlayer();
		try {
			_mediaplayer.setScreenOnWhilePlaying(true);
			_mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mediaplayer.setDisplay(_videosurface.holder);
			_mediaplayer.setOnErrorListener(this);
			_mediaplayer.setOnCompletionListener(this);
			_mediaplayer.setDataSource(_videofile);
			_mediaplayer.setOnVideoSizeChangedListener(this);
			_mediaplayer.setOnPreparedListener(this);
			_mediaplayer.setOnSeekCompleteListener(this);
			_mediaplayer.setOnInfoListener(this);
			// Preparation finishes in onPrepared; failure reports arrive in onError.
			_mediaplayer.prepareAsync();
		} catch (Exception e) {
			// On failure the half-built player is released and the activity is asked, after 10 ms,
			// to restart playback.
			Utility.LogD("SystemPlayer", e.getMessage());
			if (_mediaplayer != null) {
				_mediaplayer.release();
				_mediaplayer = null;
			}
			PlayerActivity instance = PlayerActivity.getInstance();
			if (instance != null && instance.MessageListener != null) {
				Message msg = new Message();
				msg.arg1 = PlayerActivity.EVENT_RESTART_SWPLAYER;
				instance.MessageListener.sendMessageDelayed(msg, 10);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player goes with its surface. The one surfaceCreated builds for the next surface
		// starts where this one was, and plays once prepared if this one was playing.
		if (_mediaplayer != null) {
			if (_readytoplay)
				_startpos = _mediaplayer.getCurrentPosition();
			_seekonstart = true;
			_requesttoplay = _mediaPlayerState == MEDIAPLAYERSTATEPREPARETOPLAY || _mediaPlayerState == MEDIAPLAYERSTATEPLAYING;
			if (_requesttoplay)
				_mediaPlayerState = MEDIAPLAYERSTATEPREPARETOPLAY;
			_readytoplay = false;
			_mediaplayer.release();
			_mediaplayer = null;
			// The next player's preparation opens the subtitle again.
			if (media_handle > 0 && mMyLib != null) {
				mMyLib.MediaClose(media_handle);
				media_handle = 0;
			}
		}
	}

	// ////////////////////////SurfaceHolder.Callback methods
	// end//////////////////////////////////////

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		_videoWidth = width;
		_videoHeight = height;
		// A zero width or height means the size is still unknown, so the surface is resized only
		// for positive values.
		if (_videoWidth > 0 && _videoHeight > 0 && _controlpanel != null) {
			_videosurface.holder.setFixedSize(_videoWidth, _videoHeight);
			_controlpanel.SetVideoAspect(SystemPlayer.this);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// MediaPlayer gives -1 when the duration is unknown; PlayOnReady then does nothing and the
		// player never becomes ready.
		_duration = mp.getDuration();
		PlayOnReady();
	}

	private void PlayOnReady() { // starts a requested playback and opens the
									// subtitle once the duration is known
		if (_duration > 0) {
			_readytoplay = true;
			if (_requesttoplay)
				Play();
			
			if (mMyLib != null && _subfilename.length() > 0) {
				media_handle = mMyLib.MediaOpenSubtitle(_subfilename, _startpos, mMyLib.SDKVersion);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The end of media is passed to the activity as an event message rather than handled here.
		PlayerActivity instance = PlayerActivity.getInstance();
		if (instance != null && instance.MessageListener != null) {
			Message msg = new Message();
			msg.arg1 = PlayerActivity.EVENT_MEDIA_END;
			instance.MessageListener.sendMessageDelayed(msg, 1);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only the first error while a player exists acts; the player is dropped and a restart
		// event is posted after 10 ms.
		if (_mediaplayer != null) {
			_mediaplayer.release();
			_mediaplayer = null;
			Message msg = new Message();
			msg.arg1 = PlayerActivity.EVENT_RESTART_SWPLAYER;
			PlayerActivity instance = PlayerActivity.getInstance();
			if (instance != null && instance.MessageListener != null) {
				instance.MessageListener.sendMessageDelayed(msg, 10);
				// The prompt dialog appears once per set flag, since the flag is cleared after
				// showing it.
				if (instance._isdecodeFlag) {
					String showstring = instance.getResources()
							.getString(R.string.mreliplayer_ultrasnow_prompt);
					Dialog seldlg = new MyDialog(instance).setMessage(
							showstring).setNegativeButton(R.string.ok, null)
							.create(null);
					seldlg.show();
					instance._isdecodeFlag = false;
				}

			}
		}
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// for it.
		return true;

	}

	/**
	 * Prepares synchronously on the caller's thread; a file without video height or with unknown
	 * duration yields false, as does any exception.
	 */
	public static boolean CanPlay(String videoFile) {
		MediaPlayer mp = new MediaPlayer();
		boolean ret = false;
		try {
			mp.setDataSource(videoFile);
			mp.prepare();
			if (mp.getVideoHeight() <= 0 || mp.getDuration() <= 0)
				ret = false;
			else
				ret = true;
		} catch (Exception e) {

		}
		// Released on every path, including failures.
		mp.release();
		return ret;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Info events are consumed without any action.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		_seekcomplete = true;
	}

	@Override
	public int GetPlayerState() {
		return _mediaPlayerState;
	}
}
