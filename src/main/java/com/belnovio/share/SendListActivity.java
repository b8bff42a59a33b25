package com.belnovio.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.scd.FileItem;
import com.belnovio.scd.R;
import com.belnovio.scd.Reachability;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the devices ShareHelper has found, grouped as iPhone, iPad and Android, so that one file
 * can be sent to one of them. Started with the extra "bundel" holding the FileItem
 * "waitintForUpload"; picking a device hands the file to ShareHelper.askForUploading and closes
 * the list.
 */
public class SendListActivity extends Activity {
	private static final int TASK_GETDEVICELIST = ShareHelper.MESSAGE_GETDEVICELIST;
	private static final int TASK_REFRESHSERVICE = 201;
	private static final int TASK_CONNECTIONACCEPTED = 202;
	
	private static SendListActivity _instance;
	private ShareHelper _help;
	private FileItem _waitingForUpload;
	private LayoutInflater _layoutInflater;
	private Timer _refreshServiceTimer = null;
	
	private View _deviceListLayout;
	private View _iphoneLayout;
	private View _ipadLayout;
	private View _androidLayout;
	private ViewGroup _iphoneList;
	private ViewGroup _ipadList;
	private ViewGroup _androidList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_list);
		_instance = this;
		_layoutInflater = LayoutInflater.from(this);
		
		Bundle bundle = getIntent().getBundleExtra("bundel");
		if(bundle != null)
		{
			Serializable item = bundle.getSerializable("waitintForUpload");
			if(item instanceof FileItem)
				_waitingForUpload = (FileItem)item;
		}
		// nothing to send: there is no point in choosing a device
		if(_waitingForUpload == null)
		{
			leave();
			return;
		}
		
		init();
		_help = ShareHelper.getInstance();
		if(_help != null)
		{
			_help.stopBrowsing();
			if(Setting.getIsOpenShare())
				_help.startBrowsing();
		}
		showDeviceList();
	}
	
	public static SendListActivity getInstance()
	{
		return _instance;
	}
	
	private void init()
	{
		_deviceListLayout = findViewById(R.id.layout_device_list);
		_iphoneLayout = findViewById(R.id.layout_iphone);
		_ipadLayout = findViewById(R.id.layout_ipad);
		_androidLayout = findViewById(R.id.layout_android);
		_iphoneList = (ViewGroup)findViewById(R.id.share_iphone);
		_ipadList = (ViewGroup)findViewById(R.id.share_ipad);
		_androidList = (ViewGroup)findViewById(R.id.share_android);
		
		findViewById(R.id.backTextView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
		findViewById(R.id.refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
	
	/**
	 * Cancels any earlier timer so only one refresh is pending; the refresh runs 3 s later on the
	 * main thread, unless the list is closing by then.
	 */
	public void startRefreshServiceTimer()
	{
		if(_refreshServiceTimer != null)
		{
			_refreshServiceTimer.cancel();
			_refreshServiceTimer.purge();
			_refreshServiceTimer = null;
		}
		_refreshServiceTimer = new Timer();
		_refreshServiceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				SendListActivity instance = _instance;
				if(instance != null && !instance.isFinishing())
					instance.MessageListener.sendEmptyMessage(TASK_REFRESHSERVICE);
			}
		}, 3 * 1000);
	}
	
	/**
	 * 100: the device list changed; 201: browse again; 202: this device accepted a connection,
	 * so there is nobody left to choose.
	 */
	public Handler MessageListener = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;
			switch(msg.what) {
			case TASK_GETDEVICELIST:
				showDeviceList();
				break;
			case TASK_REFRESHSERVICE:
				refresh();
				break;
			case TASK_CONNECTIONACCEPTED:
				leave();
				break;
			}
		}
	};
	
	/**
	 * Browses again from an empty list and redraws half a second later.
	 */
	public void refresh()
	{
		if(_help != null)
		{
			_help.stopBrowsing();
			if(Setting.getIsOpenShare())
				_help.startBrowsing();
		}
		MessageListener.removeMessages(TASK_GETDEVICELIST);
		MessageListener.sendEmptyMessageDelayed(TASK_GETDEVICELIST, 500);
	}
	
	/**
	 * Rebuilds the three groups from ShareHelper's service list, sorted by shown name; a group
	 * without devices is hidden, and so is the whole list when it is empty.
	 */
	public void showDeviceList()
	{
		if(_deviceListLayout == null)
			return;
		_iphoneList.removeAllViews();
		_ipadList.removeAllViews();
		_androidList.removeAllViews();
		
		ArrayList<RemoteService> services = getServices();
		for(RemoteService service : services)
		{
			String type = service.getDeviceType();
			if(type == null || type.equals("iPhone"))
				_iphoneList.addView(createRow(_iphoneList, service));
			else if(type.equals("iPad"))
				_ipadList.addView(createRow(_ipadList, service));
			else
				_androidList.addView(createRow(_androidList, service));
		}
		_iphoneLayout.setVisibility(_iphoneList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		_ipadLayout.setVisibility(_ipadList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		_androidLayout.setVisibility(_androidList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		_deviceListLayout.setVisibility(services.size() > 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A copy of the known devices with an address, except the one this device is connected to.
	 */
	private ArrayList<RemoteService> getServices()
	{
		ArrayList<RemoteService> services = new ArrayList<RemoteService>();
		ShareHelper help = ShareHelper.getInstance();
		if(help == null)
			return services;
		HashMap<String, RemoteService> serviceList = help.getServiceList();
		if(serviceList == null)
			return services;
		services = new ArrayList<RemoteService>(serviceList.values());
		RemoteService connected = help.getRemoteService();
		for(int i = services.size() - 1; i >= 0; i--)
		{
			RemoteService service = services.get(i);
			if(service == null || service == connected || Utility.stringIsEmpty(service.getIP()))
				services.remove(i);
		}
		Collections.sort(services, new Comparator<RemoteService>() {
			@Override
			public int compare(RemoteService a, RemoteService b) {
				return shownName(a).compareToIgnoreCase(shownName(b));
			}
		});
		return services;
	}
	
	private static String shownName(RemoteService service)
	{
		String name = service.getNick() != null ? service.getNick() : service.getName();
		return name == null ? "" : name;
	}
	
	/**
	 * A share_list_item row as ShareActivity draws it: nick over name, or name over address.
	 */
	private View createRow(ViewGroup parent, final RemoteService service)
	{
		View row = _layoutInflater.inflate(R.layout.share_list_item, parent, false);
		TextView name = (TextView)row.findViewById(R.id.phone_name);
		TextView des = (TextView)row.findViewById(R.id.phone_des);
		ImageView phone = (ImageView)row.findViewById(R.id.phone_pic);
		if(service.getNick() != null)
		{
			name.setText(service.getNick());
			des.setText(service.getName());
		}
		else
		{
			name.setText(service.getName());
			des.setText(service.getIP());
		}
		String type = service.getDeviceType();
		if("iPad".equals(type))
			phone.setBackgroundResource(R.drawable.icon_ipad);
		else if(type == null || "iPhone".equals(type))
			phone.setBackgroundResource(R.drawable.icon_iphone);
		else
			phone.setBackgroundResource(R.drawable.icon_android);
		
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Reachability.getInstance().checkWifiwork())
					sendTo(service);
				else
					showDeviceList();
			}
		});
		return row;
	}
	
	/**
	 * Closes the list first, so that the upload dialogs open on the screen below, then asks the
	 * device to take the file.
	 */
	private void sendTo(RemoteService service)
	{
		ShareHelper help = ShareHelper.getInstance();
		ArrayList<FileItem> files = new ArrayList<FileItem>(1);
		files.add(_waitingForUpload);
		leave();
		if(help != null)
			help.askForUploading(files, service);
	}
	
	/**
	 * Leaves the activity stack of Utility at once, not only on onDestroy, which comes later.
	 */
	private void leave()
	{
		Utility.removeContext(this);
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		Utility.removeContext(this);
		if(_refreshServiceTimer != null)
		{
			_refreshServiceTimer.cancel();
			_refreshServiceTimer.purge();
			_refreshServiceTimer = null;
		}
		MessageListener.removeCallbacksAndMessages(null);
		if(_instance == this)
			_instance = null;
		super.onDestroy();
	}
}
