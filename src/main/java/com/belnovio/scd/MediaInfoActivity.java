/*
 * Shows details for one video whose path, size, duration, media description and subtitle arrive as
 * intent extras, and offers play, play with the other decode, share, delete and subtitle-choice
 * actions. onCreate fills the text views, turning the media description into a DOM document for
 * resolution, codecs, channels and bitrate, then wires one listener per button. Playback is not
 * started here: both play buttons look up the player activity by the passed instance key, send it
 * TASK_PLAYERBEGIN with a bundle, and finish this screen. The subtitle dialog writes
 * _currentSubTitle, which the play button reads only when clicked, so a choice made first carries
 * into the next play.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.share.RemoteService;
import com.belnovio.share.SendListActivity;
import com.belnovio.share.ShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MediaInfoActivity extends Activity {
	/**
	 * Single toast reused by showMessage, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast _toast = null;
	/**
	 * Key from the extras that identifies the player activity to message; 0 when the intent has no
	 * extras or no such key.
	 */
	private Long _instanceKey = 0L;
	/**
	 * Subtitle sent with a plain play; starts as the SubTitle extra and is replaced by the
	 * subtitle dialog's OK button.
	 */
	private String _currentSubTitle = null;
	private String _filePath = null;
	
	private String[] playDecode;
	/**
	 * Decode value stored for this file in the database: 0 means follow the global setting, while
	 * 1 and any other value each pin one choice (see the mapping below); stays 0 when no record is
	 * found.
	 */
	int _currentPlayDedcode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Paired with removeContext in onDestroy.
		Utility.addContext(this);
		
		super.onCreate(savedInstanceState);
		
		//hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mediainfo_activity);
		
		// set dialog style parameters
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.75f; // 0-1
		
		String duration = null;
		String fileSize = null;
		String mediaInfo = null;
		String subTitle = null;

		// get data
		Bundle bundle = getIntent().getExtras();
		// Without extras _filePath stays null and the whole info section below is skipped.
		if (bundle != null) {
			_filePath = bundle.getString("FilePath");
			duration = bundle.getString("Duration");
			fileSize = bundle.getString("FileSize");
			mediaInfo = bundle.getString("MediaInfo");
			subTitle = bundle.getString("SubTitle");
			_instanceKey = bundle.getLong("InstanceKey");
		}
		
		// Global decode choice, read once; final so the click listeners can capture it.
		final int decode = Setting.getPlayDecodeIndex();
		if (_filePath != null) {
			TextView textView;
			textView = (TextView)findViewById(R.id.Info_FilePath);
			textView.setText(_filePath);
			
			textView = (TextView)findViewById(R.id.Info_FileSize);
			textView.setText(fileSize);
			
			textView = (TextView)findViewById(R.id.Info_Duration);
			textView.setText(duration);

			// An empty or missing description leaves resolution, codecs, channels and rate
			// untouched.
			if (mediaInfo != null && !mediaInfo.equals("")) {
				Document document = Utility.getDocument(mediaInfo);
				Node videoNode = Utility.getNode(document, "video");
				Node audioNode = Utility.getNode(document, "audio");
				Node mediaNode = Utility.getNode(document, "media");
				
				// resolution
				String width = Utility.getAttribute(videoNode, "width");
				String height = Utility.getAttribute(videoNode, "height");
				// Blank only when both sides are empty; if just one is present the text still
				// shows, e.g. "1280 x ".
				if ("".equals(width) && "".equals(height)) {
					textView = (TextView)findViewById(R.id.Info_Resolution);
					textView.setText("");
				} else {
					textView = (TextView)findViewById(R.id.Info_Resolution);
					textView.setText(width + " x " + height);
				}
				// video codec
				textView = (TextView)findViewById(R.id.Info_VideoCodec);
				textView.setText(Utility.getAttribute(videoNode, "type"));
				
				// audio codec
				textView = (TextView)findViewById(R.id.Info_AudioCodec);
				textView.setText(Utility.getAttribute(audioNode, "type"));
				
				// channels
				textView = (TextView)findViewById(R.id.Info_Channels);
				textView.setText(Utility.getAttribute(audioNode, "channels"));
				// rate
				int bitrate = 0;
				// A missing or non-numeric bitrate leaves 0, which is displayed as blank.
				try {
					bitrate = Integer.parseInt(Utility.getAttribute(mediaNode, "bitrate"));
				} catch (NumberFormatException e) {
				}
				// Integer division to kbps: 131072 gives 128; anything under 1024 becomes 0 and is
				// shown blank.
				bitrate = bitrate / 1024;
				textView = (TextView)findViewById(R.id.Info_Rate);
				textView.setText(bitrate == 0? "" : bitrate + " kbps");
			}
		}
		
		// The remote service is captured once here to pick the share button's mode below; the
		// connected-mode click checks the service again.
		ShareHelper _shareHelper = ShareHelper.getInstance();
		RemoteService _remoteService = null;
		if (_shareHelper != null) _remoteService = ShareHelper.getInstance().getRemoteService();

		// Fixed copy of the path that all the listeners below use.
		final String currentFilePath = _filePath;
		_currentSubTitle = subTitle;
		final Button btn_play = (Button)findViewById(R.id.Info_Btn_Play);
		final Button btn_play_decode = (Button)findViewById(R.id.Info_Btn_PlayWithDecode);
		btn_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On a missing file only a toast is shown and the screen stays open.
				if(!Utility.isFileExists(currentFilePath)){
					showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), currentFilePath));
					return;
				}
				// The player is looked up by key at click time; if it is gone, the click only logs
				// and this screen stays open.
				MReliPlayerActivity player  = MReliPlayerActivity.getInstance(_instanceKey);
	    		if (player != null) {
	    			Bundle value = new Bundle();
	    			value.putString("file", currentFilePath);
	    			value.putString("subtitle", _currentSubTitle);
	    			// Open with Decode
					value.putInt("decode", decode);
	    			player.SendMessage(MReliPlayerActivity.TASK_PLAYERBEGIN, value);
	    			// Close Activity
	    			MediaInfoActivity.this.finish();
	    		} else {
	    			Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
	    		}
			}
		});	
		
		// Stored record for this file, looked up by path; the helper is closed right after the
		// single query.
		FileItem fileItem = null;
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
		if (databaseHelper != null) {
			fileItem = databaseHelper.getVideoFileBySub(currentFilePath);
			databaseHelper.close();
		}
		
		if (fileItem != null) _currentPlayDedcode = fileItem.Decode;
		int  currentDecode;
		// Maps the stored value to a label index: 0 uses the global decode (global 1 gives index
		// 1), 1 gives index 0, anything else index 1.
		if(_currentPlayDedcode == 0)
		{
			currentDecode = decode;
		}
		else if(_currentPlayDedcode == 1)
		{
			currentDecode = 0;
		}
		else
		{
			currentDecode = 1;
		}
		
		playDecode = getResources().getStringArray(R.array.mreliplayer_playbydecode);
		btn_play_decode.setText(playDecode[currentDecode]);
		
		btn_play_decode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView textView;
				textView = (TextView)findViewById(R.id.Info_FilePath);
				// The path is read back from the path view, which onCreate filled with _filePath.
				String filePath = (String)textView.getText();
				int  currentDecodeContrary;
				// Chooses the decode to force; with global decode 0 or 1 it is the opposite of the
				// label index set above: stored 0 with global 0 labels index 0 and sends 1, stored
				// 1 labels 0 and sends 1, stored 2 labels 1 and sends 0.
				if(_currentPlayDedcode == 0)
				{
					if(decode == 0)
					{
						currentDecodeContrary = 1;
					}
					else
					{
						currentDecodeContrary = 0;
					}
				}
				else if(_currentPlayDedcode == 1)
				{
					currentDecodeContrary = 1;
				}
				else
				{
					currentDecodeContrary = 0;
				}
								
				if(!Utility.isFileExists(filePath)){
					showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), filePath));
					return;
				}
				MReliPlayerActivity player  = MReliPlayerActivity.getInstance(_instanceKey);
	    		if (player != null) {
	    			Bundle value = new Bundle();
	    			FileItem fileItem = null;
	    			DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
	    			if (databaseHelper != null) {
	    				// The stored play position is forwarded under "position"; without a record
	    				// no position key is set.
	    				fileItem = databaseHelper.getVideoFileByName(currentFilePath);
	    				databaseHelper.close();
	    			}
	    			value.putString("file", filePath);
	    			if (fileItem != null) {
				        value.putInt("position", fileItem.PlayPosition);
	    			}
	    			// Open with Decode
					value.putInt("decode", currentDecodeContrary);
					// Flag set only by this button; the plain play button never sends it.
					value.putBoolean("decodeContrary",true);
	    			player.SendMessage(MReliPlayerActivity.TASK_PLAYERBEGIN, value);
	    			// Close Activity
	    			MediaInfoActivity.this.finish();
	    		} else {
	    			Utility.LogE("error", "MReliPlayerActivity.getInstance(_instanceKey) == null");
	    		}
			}
		});		
		
		Button btn_share = (Button)findViewById(R.id.Info_Btn_Share);
		// Sharing is hidden entirely when Reachability's Wi-Fi check fails at creation time.
		if (!Reachability.getInstance().checkWifiwork())
			btn_share.setVisibility(View.GONE);
		else {
			btn_share.setVisibility(View.VISIBLE);
			// Connected mode: the label names the remote by nick, falling back to its name when
			// the nick is null.
			if (_remoteService != null && _remoteService.getConnected() && !_remoteService.getOffline()) {
				// Remote service connected
				btn_share.setText(String.format(getString(R.string.action_share), _remoteService.getNick() == null? _remoteService.getName() : _remoteService.getNick()));
				btn_share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Close Activity
						MediaInfoActivity.this.finish();
						// The screen is already finished; the connection and the file's VideoData
						// entry are checked again, and if either fails nothing is uploaded and no
						// message is shown.
						ShareHelper shareHelper = ShareHelper.getInstance();
						FileItem fileItem = VideoData.getContainsVideo(currentFilePath);
						if (shareHelper != null && shareHelper.getRemoteService() != null && shareHelper.getRemoteService().getConnected() && !shareHelper.getRemoteService().getOffline()  && fileItem != null) {
							ArrayList<FileItem> upArray = new ArrayList<FileItem>();
							upArray.add(fileItem);
							shareHelper.askForUploading(upArray);
						}
					}
				});
			} else {
				// Offline
				btn_share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Offline mode: sharing must be switched on in the settings, and the Wi-Fi
						// check is repeated at click time; failing it opens the network dialog
						// instead of the send list.
						boolean shareOpen=Setting.getSettingIsOpenShare();
						if(shareOpen){
							if (Reachability.getInstance().checkWifiwork()) {
								Intent intent = new Intent(MediaInfoActivity.this, SendListActivity.class);
								Bundle b = new Bundle();
								FileItem waitintForUpload =VideoData.getContainsVideo(currentFilePath);
					          
								// The FileItem goes inside a nested bundle under "bundel"; the
								// receiving activity must read it with these exact keys.
								b.putSerializable("waitintForUpload", waitintForUpload);
								intent.putExtra("bundel", b);
								MediaInfoActivity.this.startActivity(intent);
								MediaInfoActivity.this.finish();
							} else {
								showNetDialog();
							}
						}else
						Toast.makeText(MediaInfoActivity.this, R.string.share_open, Toast.LENGTH_LONG).show();
					}
				});
			}			
		}

		ImageButton btn_close = (ImageButton)findViewById(R.id.Info_Btn_Close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaInfoActivity.this.finish();
			}
		});
		
		Button btn_del = (Button)findViewById(R.id.Info_Btn_Delete);
		btn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion happens only after confirmation through the dialog's OK button.
				new MyDialog(MediaInfoActivity.this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.delete_file)
				.setMessage(R.string.delete_file_message)
				.setPositiveButton(R.string.ok, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// delete() returning false or throwing both count as failure and show the
						// failure dialog; nothing else is touched.
						boolean deleted = false;
						File file = new File(currentFilePath);
						try {
							deleted = file.delete();
						} catch (Exception e) {
							
						}
						if (deleted) {
							// Parent folder of the path; a file directly under the root, e.g.
							// "/a.mp4", yields "", so it is replaced with "/".
							String folderPath = currentFilePath.substring(0, currentFilePath.lastIndexOf("/"));
							if (folderPath.equals("")) folderPath = "/";
							String[] subTitles = Utility.getSubTitles(currentFilePath);
							if(subTitles != null && subTitles.length > 0)
							{
								for (String subTitle : subTitles) {
									// Each subtitle entry is appended as an extension to the video
									// name without its extension, in the same folder; failures
									// here are ignored since the video is already gone.
									file = new File(Utility.combinePath(folderPath, Utility.getFileNameWithoutExt(Utility.getVideoName(currentFilePath)) + "." + subTitle));
									try {
										file.delete();
									} catch (Exception e) {
									}
								}
							}
							// With the file gone, its database records and the cached video list
							// are refreshed, and the player is told to show its file list.
							DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
							databaseHelper.deleteVideoFile(currentFilePath);
							databaseHelper.deleteRecentVideoFile(currentFilePath);
							databaseHelper.close();
							VideoData.RefreshAllVideoFiles();
							MReliPlayerActivity player  = MReliPlayerActivity.getInstance(_instanceKey);
				    		if (player != null) player.SendMessage(MReliPlayerActivity.TASK_SHOWFILELIST);
							MediaInfoActivity.this.finish();
						} else {
							new MyDialog(MediaInfoActivity.this)
							.setIcon(R.drawable.dialog_info)
							.setTitle(R.string.delete_file)
							.setMessage(R.string.delete_file_failed_message)
							.setPositiveButton(R.string.ok, null)
							.create(null)
							.show();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create(null)
				.show();
			}
		});
		
		Button button = (Button) findViewById(R.id.Info_Btn_Subtitle);
		// Subtitle entries are sorted and the setting_subtitle_title text is appended as the final
		// choice.
		String[] subtitles = Utility.getSubTitles(_filePath);
		ArrayList<String> listSubtitle = new ArrayList<String>();
		if(subtitles != null && subtitles.length > 0)
		{
			Arrays.sort(subtitles);
			
			for(int i=0; i<subtitles.length; i++)
			{
				listSubtitle.add(subtitles[i]);
			}
			listSubtitle.add(getResources().getString(R.string.setting_subtitle_title));
		}
		
		subtitles = listSubtitle.toArray(new String[0]);
		// Two or more entries means at least one subtitle was found, since the appended title is
		// counted too; otherwise the button is hidden.
		if (subtitles.length >= 2) {
			button.setVisibility(View.VISIBLE);
			final String[] _subtitles = subtitles;
			button.setOnClickListener(new View.OnClickListener() {
				// Selection for this listener, updated by list clicks and read by OK.
				int _subtitleIndex = 0;
				@Override
				public void onClick(View v) {
					// Each dialog shows the first entry chosen, so the index starts there again.
					_subtitleIndex = 0;
					Dialog dialog = new MyDialog(MediaInfoActivity.this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.dialog_play_title)
					.setSingleChoiceItems(_subtitles, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_subtitleIndex = which;
						}
					})
					.setPositiveButton(R.string.ok, new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Any entry, including the appended title, can become the current
							// subtitle; it is also recorded through insertRecentVideoFile with 0
							// as the last argument.
							_currentSubTitle = _subtitles[_subtitleIndex];
							DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
							if (databaseHelper != null) {
								databaseHelper.insertRecentVideoFile(_filePath, _currentSubTitle, 0);
								databaseHelper.close();
							}
						}
					})
					.create(null);
					dialog.show();
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Offers a shortcut to the system wireless settings; the negative button just closes the
	 * dialog.
	 */
	public void showNetDialog() {
		MyDialog builder = new MyDialog(this).setIcon(R.drawable.dialog_err)
				.setTitle(R.string.link_title).setMessage(R.string.link_message)
				.setPositiveButton(R.string.link_setting,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								MediaInfoActivity.this.startActivity(intent);
							}
						}).setNegativeButton(R.string.link_exit, null);
		Dialog dialog = builder.create(null);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		super.onDestroy();
	}
	
	/**
	 * Cancels the visible toast before showing the new text; the toast is created on first use.
	 */
	private void showMessage(String message){
		if(_toast != null){
			_toast.cancel();
		}
		else{
			_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}	
		_toast.setText(message);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}
}
