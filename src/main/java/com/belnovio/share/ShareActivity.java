/*
 * Runs the sharing screen: it finds nearby share peers, shows them, and helps the user join or
 * create a Wi-Fi network first. onCreate restarts browsing on the ShareHelper singleton, binds the
 * views in init, then initContent picks one of three layouts: a starter panel when not browsing, a
 * message log when a remote service is connected, or the device list. The network buttons start a
 * chain of messages in MessageListener that re-post themselves with delays to poll Reachability
 * until the Wi-Fi, access point or joined network settles. stopShare then waits on a background
 * thread for sharing to stop before posting its callback back to the handler. The static _instance
 * lets timers, adapters and other classes reach the live activity until onDestroy clears it.
 */
package com.belnovio.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.NetworkStatusView;
import com.belnovio.scd.R;
import com.belnovio.scd.Reachability;
import com.belnovio.scd.Reachability.WifiNetworkStatus;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Codes 200 to 207 are message ids for MessageListener, whose switch also receives the ShareHelper
 * and MReliPlayerActivity codes.
 */
public class ShareActivity extends Activity {
	public static final int LINK_SUCCESS = 200;
	public static final int TASK_REFRESHSERVICE = 201;
	public static final int TASK_CHECKWIFISTATE = 202;
	public static final int TASK_CHECKNETWORKSTATE = 203;
	public static final int TASK_CHECKAPSTATE = 204;
	public static final int TASK_SCANCOMPLETED = 205;
	public static final int TASK_WIFIOK = 206;
	public static final int TASK_CANCELAP = 207;
	/**
	 * Set in onCreate and cleared in onDestroy, so every timer or callback that reaches the
	 * activity through it checks for null first.
	 */
	private static ShareActivity _instance;
	private Button _backBtn;
	private ImageButton _refreshBtn;
	private LinearLayout _shareStarterView;
	private LinearLayout _connectedLayout;
	private LayoutInflater _layoutInflater;		
	private TextView _remoteName;
	private TextView _remoteDesc;
	private ImageButton _disconnectButton;
	/**
	 * The only write shown here is the reset to false at the end of onDestroy.
	 */
	public static boolean willStart;
	private PopupWindow _progressDialog;
	private PopupWindow _apPopup;
	private TextView _deviceNum;
	private TextView _ssidText;
	/**
	 * Counts polling rounds and is reset to 0 before each round of polling starts.
	 * TASK_CHECKNETWORKSTATE gives up after more than 40 rounds; TASK_CANCELAP stops waiting after
	 * more than 20.
	 */
	private int _checkNetworkTimes;
	/**
	 * Counts polls that saw SCANNING or Idle; once it reaches 5, those states no longer defer the
	 * connected check.
	 */
	private int _checkNetworkIdleTimes;
	private LinearLayout _networkBtnLayout;
	private Button _networkCreateBtn;
	private Button _networkSearchBtn;
	private NetworkStatusView _statusView;
	
	private LinearLayout _DevideList;
	private ListView _listView;
	private listAdapter _adapter;
	private ShareHelper _help;
	private Timer _refreshServiceTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Paired with Utility.removeContext in onDestroy.
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_activity);
        
		_instance = this;
		// Stopping before starting makes browsing restart from scratch, and it only restarts while
		// the share setting is on.
		_help = ShareHelper.getInstance();
		if(_help != null) {
			_help.stopBrowsing();
			if (Setting.getIsOpenShare()) {
				_help.startBrowsing();
			}
		}
		// init must run first, because initContent reads the views that init binds.
		init();
		initContent();
		Reachability.getInstance().checkWifiwork();
	}

	public static ShareActivity getInstance() {
		return _instance;
	}
	
	/**
	 * Cancelling any earlier timer keeps at most one refresh pending. The task runs once, 3
	 * seconds later, on the timer thread, and hands off to the handler so refresh runs on the main
	 * thread.
	 */
	public void startRefreshServiceTimer() {
		if(_refreshServiceTimer != null) {
			_refreshServiceTimer.cancel();
			_refreshServiceTimer.purge();
			_refreshServiceTimer = null;
		}
		_refreshServiceTimer = new Timer();
		_refreshServiceTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Skips the message if the activity was destroyed (_instance null) or is finishing
				// while the timer waited.
				if(_instance != null && !_instance.isFinishing())
					_instance.MessageListener.sendEmptyMessage(TASK_REFRESHSERVICE);
			}
		}, 3 * 1000);
	}
	
	public void init() {
		_listView = (ListView)findViewById(R.id.share_listView);
		_backBtn = (Button)findViewById(R.id.backTextView);
		_refreshBtn = (ImageButton)findViewById(R.id.refresh);
		_shareStarterView = (LinearLayout)findViewById(R.id.ShareStarterView);
		_DevideList = (LinearLayout)findViewById(R.id.deviceList);
		_connectedLayout = (LinearLayout)findViewById(R.id.connectedLayout);
		_remoteName = (TextView)findViewById(R.id.remoteName);
		_remoteDesc = (TextView)findViewById(R.id.remoteDesc);
		_disconnectButton = (ImageButton)findViewById(R.id.disconnectionButton);
		_deviceNum = (TextView)findViewById(R.id.myphone_num);
		_ssidText = (TextView)findViewById(R.id.NetworkSSID);
		_networkBtnLayout = (LinearLayout)findViewById(R.id.NetworkLayout);
		_networkCreateBtn = (Button)findViewById(R.id.NetworkCreateBtn);
		_networkSearchBtn = (Button)findViewById(R.id.NetworkSearchBtn);
		_statusView = (NetworkStatusView)findViewById(R.id.NetworkStatusView);
		TextView myPhone = (TextView) findViewById(R.id.myphone);
		TextView myPhone_des = (TextView) findViewById(R.id.myphone_des);
		ImageView shakeImageView = (ImageView) findViewById(R.id.shake_image);

		myPhone.setText(Setting.getShareName());
		shakeImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_help != null) {
					_help.stopBrowsing();
					if (Setting.getIsOpenShare()) {
						_help.startBrowsing();
					}
				}
				initContent();
                          
			}
		    
		});
		
		// Free space is computed in long to avoid int overflow. Example: block size 4096 and
		// 1,000,000 free blocks give 4,096,000,000 bytes, which is 3906 MB after two divisions.
		// That is above 1024, so 3906/1024 = 3.81 is printed as "3.8 GB".
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdRoot = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(sdRoot.getPath());
			long blockSize = statFs.getBlockSize();
			long blockCount = statFs.getAvailableBlocks();
			// share_sd is a format string with one %s slot, filled with the size text built below.
			String availableSpace = _instance.getString(R.string.share_sd);
			Long space = new Long(blockCount * blockSize / 1024 / 1024);
			int spaceMB = space.intValue();
			if (spaceMB > 1024) {
				Float space_f = new Integer(spaceMB).floatValue() / 1024;
				availableSpace = String.format(availableSpace,
						String.format("%3.1f GB", space_f));
			} else {
				availableSpace = String.format(availableSpace,
						String.format("%d MB", spaceMB));
			}
			myPhone_des.setText(availableSpace);
		} else {//no SD card
			myPhone_des.setText(_instance.getString(R.string.share_no_sd));
		}
		 
		_backBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// The header is hidden at once, and the posted message makes initContent rebuild the
		// screen from the helper's new state.
		_disconnectButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (ShareHelper.getInstance() != null) {
					ShareHelper.getInstance().disconnect();
				}
				_connectedLayout.setVisibility(View.GONE);
				if(ShareActivity.getInstance() != null) {
					// MESSAGE_GETDEVICELIST is handled in MessageListener by redrawing through initContent.
					ShareActivity.getInstance().MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
				}
			}
		});
		
		_refreshBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		findViewById(R.id.ShareTipWiFiBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				ShareActivity.this.startActivity(intent);
			}
		});
		
		// The tag is "0" when the button creates an access point and "1" when it cancels one.
		// initContent and TASK_CANCELAP set it.
		_networkCreateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored while the status view shows a waiting operation, so two polling
				// chains can't run at once.
				if(!_statusView.isWaiting()) {
					int tag = Utility.parseInt(v.getTag());
					if(tag == 0) {
						_statusView.showText(getString(R.string.network_ap_opening), true);				
						// When the enable request is accepted, the AP state is first checked after
						// 5 seconds and then every second through TASK_CHECKAPSTATE.
						if(Reachability.getInstance().setWifiApEnabled(true)) {
							MessageListener.sendEmptyMessageDelayed(TASK_CHECKAPSTATE, 5000); 
						}
						else {
							_statusView.showText(getString(R.string.network_ap_failed), false);
							MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
							if(activity != null)
								activity.checkNetwork();
						}
					}
					else {
						// Cancel path: turn the AP off and Wi-Fi on, stop sharing, and only then
						// start polling TASK_CANCELAP once a second with a fresh counter.
						Reachability reach = Reachability.getInstance();
						reach.setWifiApEnabled(false);
						reach.setWifiEnabled(true);
						_statusView.showText(getString(R.string.network_cancelling), true);						
						stopShare(new Runnable() {
							
							@Override
							public void run() {
								_checkNetworkTimes = 0;
								MessageListener.sendEmptyMessageDelayed(TASK_CANCELAP, 1000);
							}
						});
					}
					
				}
			}
		});
		
		_networkSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If Wi-Fi is already on, the scan step runs almost at once. Otherwise Wi-Fi is
				// switched on and its state is polled from 5 seconds later.
				if(!_statusView.isWaiting()) {
					_statusView.showText(getString(R.string.network_wifi_checking), true);
					Reachability reach = Reachability.getInstance();
					if(reach.isWiFiEnabled())
						MessageListener.sendEmptyMessageDelayed(TASK_WIFIOK, 10);
					else {
						_statusView.showText(getString(R.string.network_wifi_opening), true);
						reach.setWifiEnabled(true);
						MessageListener.sendEmptyMessageDelayed(TASK_CHECKWIFISTATE, 5000);
					}
				}
			}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every case below runs on
	 * the main looper and can touch views.
	 */
	public Handler MessageListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// All three codes only redraw, because initContent derives the whole screen from the
			// helper's current state.
			case MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED:
			case ShareHelper.MESSAGE_GETDEVICELIST:
			case ShareHelper.MESSAGE_SHOWLOG:
				initContent();
				break;
			case TASK_REFRESHSERVICE:
				refresh();
				break;
			case TASK_CHECKWIFISTATE:
				// Re-polls every second only while Wi-Fi is still ENABLING. Any other state,
				// including a failure, moves on to the scan step.
				if(Reachability.getInstance().getWiFiState() == WifiManager.WIFI_STATE_ENABLING) {
					MessageListener.sendEmptyMessageDelayed(TASK_CHECKWIFISTATE, 1000); 
				}
				else {
					MessageListener.sendEmptyMessage(TASK_WIFIOK);					
				}
				break;
			case TASK_CHECKAPSTATE:
				// ENABLING keeps polling each second, ENABLED finishes the setup, and any other
				// state is reported as a failure.
				int apState = Reachability.getInstance().getAPState();
				Utility.LogD("Debug", "apState = " + apState);
				if(apState == Reachability.WIFI_AP_STATE_ENABLING) {
					MessageListener.sendEmptyMessageDelayed(TASK_CHECKAPSTATE, 1000); 
				}
				else if(apState == Reachability.WIFI_AP_STATE_ENABLED) {
					// Sharing is stopped before the player activity re-checks the network. The
					// status view hides after 1 second and the device list refreshes after 5
					// seconds, to give discovery time on the new network.
					stopShare(new Runnable() {
						
						@Override
						public void run() {
							MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
							if(activity != null)
								activity.checkNetwork();
							MessageListener.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									ShareActivity.this._statusView.setVisibility(View.GONE);
								}
							}, 1000);
							MessageListener.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									refresh();
								}
							}, 5000);
						}
					});					
				}
				else {
					_statusView.showText(getString(R.string.network_ap_failed), false);
					MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
					if(activity != null)
						activity.checkNetwork();
				}
				break;
			case TASK_SCANCOMPLETED:
				break;
			// Scans, then the callback branches on how many networks were found: none redraws if
			// Wi-Fi already works, one is joined directly, and two or more open a chooser popup.
			case TASK_WIFIOK: {
				final Reachability reach = Reachability.getInstance();	
				_statusView.showText(getString(R.string.network_scanning), true);				
				reach.startScan(new Runnable() {				
					@Override
					public void run() {
						ArrayList<HashMap<String, String>> networks = reach.getNetworkList();
						if(networks.size() == 0) {
							// With no candidates but a working Wi-Fi, browsing is restarted on the
							// existing network and the old device adapter is dropped.
							if(reach.checkWifiwork()) {
								_statusView.setVisibility(View.GONE);
								if(ShareActivity.this._help != null) {
									if(_help.isBrowsing){
										_help.stopBrowsing();
									}
                                    recycle();
                                    _adapter = null;
									if (Setting.getIsOpenShare())
										_help.startBrowsing();
                                    
								}
                                
                                initContent();
							}
							else
								_statusView.showText(getString(R.string.network_no_network), false);
						}
						else if(networks.size() == 1) {
							// Each network map carries "Name" for display, and "SSID" and "BSSID"
							// to join it.
							HashMap<String, String> network = networks.get(0);
							_statusView.showText(String.format(getString(R.string.network_joining), network.get("Name")), true);
							reach.setNetwork(network.get("SSID"), network.get("BSSID"));
							_checkNetworkTimes = 0;
							// The first connection check runs 5 seconds after the join request,
							// then every second.
							MessageListener.sendEmptyMessageDelayed(TASK_CHECKNETWORKSTATE, 1000 * 5);
						}
						else {
							_statusView.showText(String.format(getString(R.string.network_aplist_result), networks.size()), false);
							// The chooser fills the whole display and dismisses itself through
							// Cancel, a row tap, a key event or onBackPressed. Each path sets
							// _apPopup back to null.
							View popupView = LayoutInflater.from(ShareActivity.this).inflate(R.layout.aplist, null);
							popupView.findViewById(R.id.APListCancelBtn).setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View v) {
									try {
										_statusView.setVisibility(View.GONE);
										_apPopup.dismiss();
									}
									catch(Exception e) {
										
									}
									finally {
										_apPopup = null;
									}
								}
							});
							ListView apListView = (ListView)popupView.findViewById(R.id.APListView);
							apListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapter,
										View view, int position, long id) {
									HashMap<String, String> network = (HashMap<String, String>)adapter.getItemAtPosition(position);
									_statusView.showText(String.format(getString(R.string.network_joining), network.get("Name")), true);
									Reachability.getInstance().setNetwork(network.get("SSID"), network.get("BSSID"));
									try {
										_apPopup.dismiss();
									}
									catch(Exception e) {
										
									}
									finally {
										_apPopup = null;
									}
									_checkNetworkTimes = 0;
									MessageListener.sendEmptyMessageDelayed(TASK_CHECKNETWORKSTATE, 1000 * 5);
								}
							});
							// Any key event closes the chooser, and returning false lets the event
							// continue its normal handling.
							apListView.setOnKeyListener(new OnKeyListener() {
								
								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event) {
									try {
										_statusView.setVisibility(View.GONE);
										_apPopup.dismiss();
									}
									catch(Exception e) {
										
									}
									finally {
										_apPopup = null;
									}
									return false;
								}
							});
							SimpleAdapter adapter = new SimpleAdapter(ShareActivity.this, 
									networks, 
									R.layout.ap_item,
									new String[]{"Name"},
									new int[]{R.id.ApName});
							apListView.setAdapter(adapter);
							Display display = getWindowManager().getDefaultDisplay();
							// Setting it focusable lets the popup take key events, including the
							// back key.
							_apPopup = new PopupWindow(popupView, display.getWidth(), display.getHeight());
							_apPopup.setFocusable(true);
							_apPopup.setAnimationStyle(-1);	
							_apPopup.showAtLocation((View)findViewById(R.id.RootLayout), Gravity.CENTER, 0, 0);
						}
					}
				});				
				break;
			}
			// Each round adds one to the counter. With the first check at 5 seconds and then one
			// per second, more than 40 rounds is about 45 seconds. Giving up needs isMoliWifi to
			// be false; when it is true, polling continues in the else branch.
			case TASK_CHECKNETWORKSTATE:
				_checkNetworkTimes++;
				Reachability reach = Reachability.getInstance();
				WifiNetworkStatus status = reach.getWifiNetWorkStatus();
				if(_checkNetworkTimes > 40 && !reach.isMoliWifi()) {
					MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
					if(activity != null)
						activity.checkNetwork();
					_statusView.showText(ShareActivity.this.getString(R.string.network_join_failed), false);
					MessageListener.postDelayed(new Runnable() {						
						@Override
						public void run() {
							refresh();							
						}
					}, 10 * 1000);
					
				}
				else {
					// Keeps polling while the link is still Disconnected or Connecting, or while
					// isMoliWifi is false.
					if(status == WifiNetworkStatus.Disconnected ||
						status == WifiNetworkStatus.Connecting ||
						!Reachability.getInstance().isMoliWifi()) {
						MessageListener.sendEmptyMessageDelayed(TASK_CHECKNETWORKSTATE, 1000 * 1);
					}
					else {
						// SCANNING or Idle can defer the decision for up to five extra one-second
						// polls before a connected result is accepted.
						if((status == WifiNetworkStatus.SCANNING || status == WifiNetworkStatus.Idle) && _checkNetworkIdleTimes < 5) {
							_checkNetworkIdleTimes++;
							MessageListener.sendEmptyMessageDelayed(TASK_CHECKNETWORKSTATE, 1000 * 1);
						}
						else if(reach.isMoliWifi()) {
							// Same finish as the access-point path: stop sharing, re-check the
							// player's network, hide the status after 1 second and refresh after
							// 5.
							stopShare(new Runnable() {								
								@Override
								public void run() {
									MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
									if(activity != null)
										activity.checkNetwork();
									MessageListener.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											_statusView.setVisibility(View.GONE);
										}
									}, 1000);
									MessageListener.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											refresh();
										}
									}, 5000);
								}
							});
						}
						else
							MessageListener.sendEmptyMessageDelayed(TASK_CHECKNETWORKSTATE, 1000 * 1);
					}
				}
				break;
			// Polls once a second until Wi-Fi reports enabled or more than 20 rounds pass. After 2
			// more seconds it puts the create button back in create mode and re-enables search.
			case TASK_CANCELAP:				
				_checkNetworkTimes++;
				Reachability reachability = Reachability.getInstance();
				if(reachability.isWiFiEnabled() || _checkNetworkTimes > 20) {
					MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
					if(activity != null)
						activity.checkNetwork();
					MessageListener.postDelayed(new Runnable() {					
						@Override
						public void run() {
							_networkCreateBtn.setTag("0");
							_networkCreateBtn.setText(R.string.network_create_ap);
							_networkSearchBtn.setEnabled(true);
							_statusView.setVisibility(View.GONE);
						}
					}, 2000);
				}
				else
					MessageListener.sendEmptyMessageDelayed(TASK_CANCELAP, 1000);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Picks one of three layouts: the starter panel when not browsing, the log view when the
	 * remote service reports connected, and the device list otherwise.
	 */
	private void initContent(){
		
		if (_help != null) {
            Reachability reachability = Reachability.getInstance();
            // While isMoliWifiAp is true, the create button switches to cancel mode (tag "1") and
            // search is disabled.
            if(reachability.isMoliWifiAp()){
            	_networkCreateBtn.setText(R.string.network_create_ap_cancel);
            	_networkCreateBtn.setTag("1");
                _networkSearchBtn.setEnabled(false);
            }
            else {
            	_networkCreateBtn.setText(R.string.network_create_ap);
            	_networkCreateBtn.setTag("0");
                _networkSearchBtn.setEnabled(true);
			}
			boolean isOpenShare = Setting.getIsOpenShare(); 
				// Starts sharing if the setting is on and the helper has not started. Browsing is
				// only restarted when it is not already running, so redraws don't interrupt
				// discovery.
				if (isOpenShare && !_help.isStarted())
					MReliPlayerActivity.startShare();
				if (!_help.isBrowsing) {
					_help.stopBrowsing();
					if (isOpenShare)
						_help.startBrowsing();
				}	                        
				
			// When getIsOpenShare is false, getSettingIsOpenShare decides what shows. If it is
			// false, the open-share text shows and the network buttons hide. If it is true, the
			// no-Wi-Fi tip shows instead.
			if(!_help.isBrowsing) {
				_shareStarterView.setVisibility(View.VISIBLE);
				_DevideList.setVisibility(View.GONE);
				_deviceNum.setVisibility(View.GONE);
                _ssidText.setVisibility(View.GONE);
				_connectedLayout.setVisibility(View.GONE);    
				_networkBtnLayout.setVisibility(View.VISIBLE);
				ImageView shareImage = (ImageView) findViewById(R.id.shake_image);  
				TextView shareText = (TextView) findViewById(R.id.openorcloseshare); 
				View tipTextView = findViewById(R.id.ShareTipNoWifi);
				if(isOpenShare) {
					shareImage.setImageResource(R.drawable.img_shakeshare);
					shareText.setText(R.string.share_tip_shareclose);
					shareText.setVisibility(View.VISIBLE);
					tipTextView.setVisibility(View.GONE);
				}
				else  {
					shareImage.setImageResource(R.drawable.un);
					if(!Setting.getSettingIsOpenShare()) {
						shareText.setText(R.string.share_tip_shareopen);
						shareText.setVisibility(View.VISIBLE);
						tipTextView.setVisibility(View.GONE);
						_networkBtnLayout.setVisibility(View.GONE);
					}
					else {
						shareText.setVisibility(View.GONE);
						tipTextView.setVisibility(View.VISIBLE);
					}  
				}
			} 
			else if(_help.getRemoteService() != null && _help.getRemoteService().getConnected()) {
				_shareStarterView.setVisibility(View.GONE);
				_DevideList.setVisibility(View.VISIBLE);
				_deviceNum.setVisibility(View.GONE);
                _ssidText.setVisibility(View.GONE);
				_connectedLayout.setVisibility(View.VISIBLE);    
				_networkBtnLayout.setVisibility(View.GONE);
				showShareLogs();   
			}
			else {
				_shareStarterView.setVisibility(View.GONE);
				_DevideList.setVisibility(View.VISIBLE);
				_deviceNum.setVisibility(View.VISIBLE);
                _ssidText.setVisibility(View.VISIBLE);
				String ssid = "";
				// The name falls back from getMoliWifApName, to getWifiApName when that is empty,
				// to "" when both give nothing.
				if(reachability.isAPEnabled()
						) {
					String apName = reachability.getMoliWifApName();
					if(Utility.stringIsEmpty(apName))
						apName = reachability.getWifiApName();
					if(apName == null)
						apName = "";
					ssid = getString(R.string.share_me) + String.format(" ( %s )", apName);
				}
				else {
					ssid = reachability.getCurrentSSID();
					if(reachability.isMoliWifi())
						ssid = ssid.substring(5);
				}
                _ssidText.setText(getString(R.string.network_current_network) + ssid);
				_connectedLayout.setVisibility(View.GONE);
				_networkBtnLayout.setVisibility(View.VISIBLE);
				showDeviceList();
			}
		}
	}
	
	/**
	 * Only one loading popup exists at a time; a non-null _progressDialog makes later calls
	 * return. If the window can't be shown yet, the method returns before starting the animation.
	 */
	public void showProgressBar() {
		if(_progressDialog != null || _shareStarterView == null)
			return;
		
		View parent = (View)_shareStarterView.getParent();
		if(parent == null)
			return;
		
		View view = LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);
		Display display = this.getWindowManager().getDefaultDisplay(); 
		_progressDialog = new PopupWindow(parent, display.getWidth(), display.getHeight());
		_progressDialog.setContentView(view);
		try {
			_progressDialog.showAtLocation(parent, Gravity.CENTER, 0, 0);
		} catch (WindowManager.BadTokenException e) {
			return;
		}
		
		Animation anim = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
		anim.setInterpolator(new LinearInterpolator());         
		anim.setRepeatCount(Animation.INFINITE);
		view.findViewById(R.id.PopupLoading).startAnimation(anim);		
	}
	
	/**
	 * Dismissal is delayed 300 ms. The Handler binds to the calling thread's looper, so the caller
	 * needs a looper thread such as the main thread.
	 */
	public void closeProgressBar() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				try{
					if(_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}, 300);
	}
	
	/**
	 * Returns the map's keys in HashMap iteration order, so row order is not fixed between
	 * rebuilds. A null map gives an empty list.
	 */
	public ArrayList<String> getDeviceNameList(HashMap<String, RemoteService> map){
		ArrayList<String> list = new ArrayList<String>();
		if(map != null){
			Set<String> keySet = map.keySet();
			for(Iterator<String> it = keySet.iterator(); it.hasNext();){
				list.add(it.next());
			}
		}
		return list;
	}
	
	/**
	 * Detaches the device adapter and restarts browsing, then redraws 500 ms later through the
	 * list view's message queue. Nothing is redrawn if the views are not bound.
	 */
	public void refresh(){
		if (_help != null) {
			_help.stopBrowsing();
			recycle();
			_adapter = null;
			if (Setting.getIsOpenShare())
				_help.startBrowsing();
		}
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				initContent();				
			}
		};
		if(_listView != null)
			_listView.postDelayed(runnable, 500);
	}
		
	/**
	 * Builds the device adapter only when no remote service is connected. A null service list
	 * becomes an empty map, so the count reads 0.
	 */
	public void showDeviceList() {
		if (_instance != null) {
			ShareHelper help = ShareHelper.getInstance();

			boolean isconnect = false;
			if (help != null)
				if (help.getRemoteService() != null
						&& help.getRemoteService().getConnected())
					isconnect = true;

			if (!isconnect) {
				HashMap<String, RemoteService> serviceList = _help.getServiceList();
				if (serviceList == null) {
					serviceList = new HashMap<String, RemoteService>();
				}
					_adapter = new listAdapter(serviceList);
					_listView.setAdapter(_adapter);
				String str = _instance.getString(R.string.share_device_num);
				str = String.format(str, "" + serviceList.size());
				_deviceNum.setText(str);
				_listView.setDivider(new ColorDrawable(Color.BLACK));
			}
		}
	}
	
	/**
	 * A list with headers or footers wraps its adapter in HeaderViewListAdapter, so that wrapper
	 * is opened first. Only a listAdapter is detached; the log adapter stays.
	 */
	public void recycle() {
		ListAdapter adapter = _listView.getAdapter();
        if(adapter != null && adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		if (adapter != null && adapter instanceof listAdapter) {
			_listView.setAdapter(null);
		}
	}
	
	public boolean isWaiting() {
		return _statusView.isWaiting();
	}
	
	/**
	 * Asks the player activity to stop sharing if it has started, then waits off the main thread.
	 * Sleeping happens before each check and the loop ends after n passes 20, so it waits at most
	 * 21 one-second sleeps. If the helper instance is gone, it returns without running r;
	 * otherwise r is posted to the main thread.
	 */
	public void stopShare(final Runnable r) {
		ShareHelper help = ShareHelper.getInstance();
		if(help != null && help.isStarted())
			MReliPlayerActivity.stopShare();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// wait up to about 20 seconds for sharing to stop
				int n = 0;
				ShareHelper helper;
				do {
					n++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					helper = ShareHelper.getInstance();
					if(helper == null)
						return;
				} while(helper.isStarted() && n <= 20);
				MessageListener.post(r);
			}
		});
		thread.start();
	}
	
	/**
	 * Takes a snapshot of the service names when built. Each row looks up its service by name in
	 * the map it was given.
	 */
	public class listAdapter extends BaseAdapter{
		private HashMap<String, RemoteService> deviceList;
		private ArrayList<String> list;
		
		
		public listAdapter( HashMap<String, RemoteService> serviceList){
			_layoutInflater = LayoutInflater.from(ShareActivity._instance);
			deviceList = serviceList;
			list = getDeviceNameList(serviceList);
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		/**
		 * Returns the row index rather than the service.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int myPosition = position;
			final RemoteService service = deviceList.get(list.get(myPosition));
			if(service != null){
				ViewHolder holder;
				// Rows are reused through the ViewHolder kept in the view's tag, so views are
				// looked up only when a row is first inflated.
				if(convertView == null) {
					convertView = _layoutInflater.inflate(R.layout.share_list_item, null);
					holder = new ViewHolder();
					convertView.setTag(holder);
					TextView name = (TextView) convertView.findViewById(R.id.phone_name);
					TextView des = (TextView) convertView.findViewById(R.id.phone_des);
					ImageView phone = (ImageView) convertView.findViewById(R.id.phone_pic);
					holder.name = name;
					holder.des = des;
					holder.phone = phone;
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
				// With a nickname, the row shows nickname over name; without one, it shows name
				// over IP.
				if(service.getNick() != null){
					holder.name.setText(service.getNick());
					holder.des.setText(service.getName());
				
				}else{
					holder.name.setText(service.getName());
					holder.des.setText(service.getIP());
				}
				Log.d("test", "service.getDeviceType()="+service.getDeviceType());
				// Two exact type strings get their own icons, any other type gets the Android
				// icon, and a null type gets the same icon as the second string.
				if(service.getDeviceType()!=null){
					if(service.getDeviceType().equals("iPad")){
						holder.phone.setBackgroundResource(R.drawable.icon_ipad);
					}else if(service.getDeviceType().equals("iPhone")){
						holder.phone.setBackgroundResource(R.drawable.icon_iphone);
					}else {
						holder.phone.setBackgroundResource(R.drawable.icon_android);
					}
				} else {
					holder.phone.setBackgroundResource(R.drawable.icon_iphone);
				}
				// The click connects only while checkWifiwork is true; without a working Wi-Fi the
				// screen is redrawn instead. The connected header is filled in before the
				// connection is confirmed.
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Reachability reach = Reachability.getInstance();	
						if(reach.checkWifiwork()) {
							if (service.getIP() == null)
								Toast.makeText(ShareActivity._instance,
										"\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd", Toast.LENGTH_SHORT)
										.show();
							else{								
								_help.connectTo(service);
							}							
							_remoteName.setText(service.getNick());
							_remoteDesc.setText(list.get(myPosition));
						}
						else
							initContent();
					}
				});
				
				return convertView;
			}
			return null;
		}

	}
	
	/**
	 * Shared by both adapters: device rows use name, des and phone, and log rows use leftButton
	 * and rightButton.
	 */
	public class ViewHolder {
		TextView name;
		TextView des;
		ImageView phone;
		Button leftButton;
		Button rightButton;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}
	
	/**
	 * Removing every pending message and callback stops the delayed polling chains from touching
	 * views after destroy. Clearing _instance makes the timer task and other callers see null.
	 */
	protected void onDestroy() {
		Utility.removeContext(this);
		if(_help != null){
		}
		recycle();
		MessageListener.removeCallbacksAndMessages(null);
		_instance = null;
		_adapter = null;
		super.onDestroy();
		willStart = false;
	};
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Back first closes an open network chooser along with the status view; only when no chooser
	 * is open does it leave the screen.
	 */
	public void onBackPressed() {		
		if(_apPopup != null) {
			try {
				_statusView.setVisibility(View.GONE);
				_apPopup.dismiss();
			}
			catch(Exception e) {
				
			}
			finally  {
				_apPopup = null;
			}
		}
		else
			super.onBackPressed();		
	}
	
	/**
	 * Shows the helper's message log with one button per entry; the button's side depends on the
	 * entry's direction.
	 */
	public class ShareLogListAdapter extends BaseAdapter {
		ArrayList<ShareLog> shareLogListList = new ArrayList<ShareLog>();
		
		public ShareLogListAdapter( ArrayList<ShareLog> shareLogList){
			// It writes the activity-wide _layoutInflater field, the same one listAdapter sets.
			_layoutInflater = (LayoutInflater) ShareActivity._instance
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			shareLogListList = shareLogList;
		}
		@Override
		public int getCount() {
			return shareLogListList != null ? shareLogListList.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				convertView = _layoutInflater.inflate(R.layout.share_log_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				Button leftBtn = (Button) convertView.findViewById(R.id.leftButton);
				Button rightBtn = (Button) convertView.findViewById(R.id.rightButton);
				holder.leftButton = leftBtn;
				holder.rightButton = rightBtn;
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			ShareLog shareLog = shareLogListList.get(position);
			int direction = shareLog.direction;
			// Direction 0 shows the entry in the right-hand button; any other value uses the
			// left-hand button.
			if (direction == 0){
				holder.rightButton.setVisibility(View.VISIBLE);
				holder.leftButton.setVisibility(View.GONE);
				holder.rightButton.setText(shareLog.message);
			}
			else{
				holder.leftButton.setVisibility(View.VISIBLE);
				holder.rightButton.setVisibility(View.GONE);
				holder.leftButton.setText(shareLog.message);
			}
			return convertView;
		}

	}
	
	/**
	 * Fills the connected header (name, IP, type icon, offline mark) only while the remote service
	 * reports connected. It then drops the list divider and swaps in the log adapter, which
	 * recycle leaves in place.
	 */
	public void showShareLogs(){
		ShareHelper help = ShareHelper.getInstance();
		if(help != null){
			ArrayList<ShareLog> shareLogList = help.getShareLogs();
			ImageView imageView = (ImageView)findViewById(R.id.connectedDeviceImage);
			ImageView offlineImageView = (ImageView)findViewById(R.id.connectedOfflineImage);
			RemoteService remote = _help.getRemoteService();
			if(_help != null && remote != null && remote.getConnected()){
				_remoteName.setText(_help.getRemoteService().getName());
				_remoteDesc.setText(_help.getRemoteService().getIP());
				if (remote.getDeviceType() != null) {
					if (remote.getDeviceType().equalsIgnoreCase("ipad"))
						imageView.setImageResource(R.drawable.icon_ipad);
					else if (remote.getDeviceType().equalsIgnoreCase("iphone"))
						imageView.setImageResource(R.drawable.icon_iphone);
					else
						imageView.setImageResource(R.drawable.icon_android);
				} else {
					imageView.setImageResource(R.drawable.icon_iphone);
				}
				if (remote.getOffline())
					offlineImageView.setVisibility(View.VISIBLE);
				else
					offlineImageView.setVisibility(View.GONE);
			}
			_listView.setDivider(null);
			_listView.setAdapter(new ShareLogListAdapter(shareLogList));
		}
	}
	

}
