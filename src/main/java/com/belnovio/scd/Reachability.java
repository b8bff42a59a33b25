/*
 * Queries and switches the device's Wi-Fi radio and its hotspot (access point), and finds open
 * networks and hotspots whose SSID starts with "Moli.". Most calls go through the WifiManager
 * fetched in the constructor from MReliPlayerActivity's current instance. Hotspot calls reach
 * hidden WifiManager methods by reflection and report failure as false, null or
 * WIFI_AP_STATE_UNKNOWN. Status checks build on each other: getAPState feeds isAPEnabled, which
 * feeds the hotspot name lookups and revertOriginalWifi. checkOriginalWifi records the client
 * Wi-Fi state in static fields before the hotspot is used, so that revertOriginalWifi, called on
 * any later instance, can restore it.
 */
package com.belnovio.scd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import com.belnovio.ftpserver.Util;
import com.belnovio.share.ShareHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Reachability
{
	/**
	 * Builds a new object on each call rather than caching one; only the two static fields holding
	 * the original Wi-Fi state carry over between instances.
	 */
	public static Reachability getInstance() 
	{
		return new Reachability();
	}

	public enum WifiNetworkStatus
	{
		None,
		Connecting,
		Connected,
		Disconnected,
		Idle,
		SCANNING
	}
	
	/**
	 * Leaves _wifiMgr null when no activity instance exists; the getters that check for null then
	 * report unknown or false, while calls that use the manager directly need it to be set.
	 */
	Reachability()
	{
		MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
		if(activity != null){
			_wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		}	
	}	

    public boolean isWiFiConnected() 
    {
    	if (getWifiNetWorkStatus() == WifiNetworkStatus.Connected)
    	{
    		return true;
    	}   	
        return false;
    }
    
    public boolean isWifiConnecting()
    {
    	if (getWifiNetWorkStatus() == WifiNetworkStatus.Connecting)
    	{
    		return true;
    	}   	
        return false;
    }
           
    /**
     * Derives one status from the TYPE_WIFI NetworkInfo: available and connected gives Connected;
     * otherwise the detailed state picks the value, e.g. OBTAINING_IPADDR gives Connecting and
     * DISCONNECTING gives Disconnected. With no activity or no ConnectivityManager the info stays
     * null and the result is None.
     */
    public WifiNetworkStatus getWifiNetWorkStatus()
    {
		NetworkInfo wifiInfo = null;
		MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
		if(activity != null){
			ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager != null){
				wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
		}
		WifiNetworkStatus status = WifiNetworkStatus.None;
		if (wifiInfo == null)
		{
			status = WifiNetworkStatus.None;
		}
		else if (wifiInfo !=null && wifiInfo.isAvailable() && wifiInfo.isConnected())
		{
			status = WifiNetworkStatus.Connected;
		} 
		else
		{
			// Any detailed state not listed below, including CONNECTED while the network is
			// reported unavailable, falls through to None.
			DetailedState state = wifiInfo.getDetailedState();
			Utility.LogD("Debug", "state=" + state);
			
			if (state == DetailedState.AUTHENTICATING || state == DetailedState.CONNECTING || state == DetailedState.OBTAINING_IPADDR)
			{
				status = WifiNetworkStatus.Connecting;
			}
			else if (state == DetailedState.SCANNING)
			{
				status = WifiNetworkStatus.SCANNING;
			}
			else if (state == DetailedState.DISCONNECTED || state == DetailedState.DISCONNECTING)
			{
				status = WifiNetworkStatus.Disconnected;
			}
			else if (state == DetailedState.IDLE)
			{
				status = WifiNetworkStatus.Idle;
			}
			else
			{
				status = WifiNetworkStatus.None;
			}
			
		}		
		return status;
    }
    
    /**
     * Starts a scan and runs the callback 5000 ms later on a Handler tied to the calling thread's
     * Looper, so the caller must be on a Looper thread; the callback runs after that fixed delay
     * whether or not the scan has finished.
     */
    public void startScan(Runnable delayRunnable)
    {
    	this._wifiMgr.startScan();
    	new Handler().postDelayed(delayRunnable, 5000);
    }
    
    /**
     * Returns one map per open scan result whose SSID carries the "Moli." prefix, with keys SSID,
     * BSSID and Name; the list is empty when the platform returns no results.
     */
    public ArrayList<HashMap<String,String>> getNetworkList()
    {
    	ArrayList<HashMap<String,String>> networkList = new ArrayList<HashMap<String,String>>();
    	List<ScanResult> scanResults = _wifiMgr.getScanResults();
    	if (scanResults != null)
    	{
    		for (ScanResult result : scanResults)
    		{
    			Utility.LogD("Debug",
    						 String.format("SSID=%s, BSSID=%s, capabilities=%s", 
    								 result.SSID, 
    								 result.BSSID, 
    								 result.capabilities));
    			
    			// Accepts only empty capabilities or exactly "[ESS]" in any case, meaning no
    			// security flags; e.g. "Moli.Room1" with "[ESS]" passes and gets Name "Room1",
    			// while one with "[WPA2-PSK-CCMP][ESS]" is skipped.
    			if (result.SSID.startsWith("Moli.") && 
    			    (result.capabilities.length() <= 0 ||
    			     result.capabilities.equalsIgnoreCase("[ess]")))
    			{
	    			HashMap<String,String> info = new HashMap<String,String>();
	    			info.put("SSID", result.SSID);
	    			info.put("BSSID", result.BSSID);
	    			info.put("Name", result.SSID.substring(5));
	    			networkList.add(info);
    			}
    		}
    	}
    	
    	return networkList;
    }
    
    /**
     * Null when no activity instance existed at construction.
     */
    private WifiManager _wifiMgr;

	/**
	 * Returns WIFI_STATE_UNKNOWN instead of throwing when the manager is missing.
	 */
	public int getWiFiState()
	{
		return (_wifiMgr == null) ? WifiManager.WIFI_STATE_UNKNOWN : _wifiMgr.getWifiState();
	}
	
	public boolean isWiFiEnabled()
	{
		return (getWiFiState() == WifiManager.WIFI_STATE_ENABLED);
	}

	/**
	 * True only if the hidden getWifiApState method can be looked up and invoked; any reflection
	 * failure is printed and gives false. The returned state itself is ignored.
	 */
	public boolean isAPExists()
	{
		boolean result = false;
		if (_wifiMgr != null)
		{
	        try
	        {
		        Method method = _wifiMgr.getClass().getMethod("getWifiApState");
		        method.invoke(_wifiMgr);
		        
		        result = true;
	        }catch (Exception e)
	        {  
	            e.printStackTrace();
	        }
		}
        return result;
	}
	
	public boolean isAPEnabled()
	{
		return (getAPState() == WIFI_AP_STATE_ENABLED);
	}
	
	/**
	 * Local copies of the hotspot state codes, compared against getAPState, which returns -1 when
	 * the state cannot be read.
	 */
	public static final int WIFI_AP_STATE_DISABLING	= 0;
	public static final int WIFI_AP_STATE_DISABLED	= 1;
	public static final int WIFI_AP_STATE_ENABLING	= 2;
	public static final int WIFI_AP_STATE_ENABLED	= 3;
	public static final int WIFI_AP_STATE_FAILED	= 4;
	public static final int WIFI_AP_STATE_UNKNOWN	= -1;

	/**
	 * Invokes hidden getWifiApState by reflection; negative values become WIFI_AP_STATE_UNKNOWN
	 * and others are reduced modulo 10, so 13 and 3 both yield WIFI_AP_STATE_ENABLED. A missing
	 * manager or any exception leaves -1.
	 */
	public int getAPState()
	{
		int state = WIFI_AP_STATE_UNKNOWN;
		if (_wifiMgr != null)
		{
	        try
	        {
		        Method method = _wifiMgr.getClass().getMethod("getWifiApState");
		        state = (Integer)method.invoke(_wifiMgr);
		        
		        if (state < 0)
		        {
		        	state = WIFI_AP_STATE_UNKNOWN;
		        }
		        else
		        {
			        state %= 10;
		        }
	        }catch (Exception e)
	        {  
	            e.printStackTrace();
	        }
		}
        return state;		
	}
	
	/**
	 * True when the device is either a connected client or has its own hotspot turned on.
	 */
	public boolean checkWifiwork()
	{
		return (isWiFiConnected() || isAPEnabled());
	}
	
	/**
	 * Returns null unless Wi-Fi is enabled and an address is assigned; the int from WifiInfo is
	 * converted by Util.intToInet, and 0 means no address.
	 */
	public InetAddress getWifiIp()
	{
		InetAddress address = null;
		if(_wifiMgr != null && _wifiMgr.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
		{
			int ipAddress = _wifiMgr.getConnectionInfo().getIpAddress();
			if(ipAddress != 0)
				address = Util.intToInet(ipAddress);
		}
		return address;
	}
	
	/**
	 * Same rules as getWifiIp, applied to the DHCP gateway instead of the device address.
	 */
	public InetAddress getGatewayIp()
	{
		InetAddress address = null;
		if(_wifiMgr != null && _wifiMgr.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
		{
			int gateway = _wifiMgr.getDhcpInfo().gateway;
			if(gateway != 0)
				address = Util.intToInet(gateway);
		}
		return address;
	}
	
	/**
	 * Disabling reuses the hotspot's current configuration and returns the platform's result at
	 * once. Enabling first switches off client Wi-Fi or a running hotspot, then starts a new open
	 * hotspot named "Moli." plus ShareHelper.getApName(). Any exception, including a missing
	 * hidden method, gives false.
	 */
	public boolean setWifiApEnabled(boolean enable)
	{
		boolean result = false;
		if (_wifiMgr == null)
		{
			return result;
		}
		
        try
        {
        	if (!enable)
        	{
                Method methodGetConfig = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration netConfig = (WifiConfiguration) methodGetConfig.invoke(_wifiMgr);
    			Method method = _wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
    			result = (Boolean) method.invoke(_wifiMgr, netConfig, false);
    			return result;
        	}
        	
        	// Only one of the two is turned off here, whichever is found on first; the new
        	// configuration is applied afterwards in either case.
        	if (isWiFiEnabled())
        	{
        		_wifiMgr.setWifiEnabled(false);
        	}
        	else if (isAPEnabled())
        	{
        		Method methodGetConfig = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration netConfig = (WifiConfiguration) methodGetConfig.invoke(_wifiMgr);
    			Method methodDisable = _wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
    			methodDisable.invoke(_wifiMgr, netConfig, false);
        	}
        	
	        // Clears every allowed set so that only KeyMgmt.NONE is set, making the hotspot open;
	        // getMoliWifApName relies on that flag together with the prefix to recognise it.
	        WifiConfiguration config = new WifiConfiguration();
	        config.allowedAuthAlgorithms.clear();
	        config.allowedGroupCiphers.clear();
	        config.allowedKeyManagement.clear();
	        config.allowedPairwiseCiphers.clear();
	        config.allowedProtocols.clear();
	        
	        config.SSID = "Moli." + ShareHelper.getApName();
	        config.wepKeys[0] = "";
	        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        config.wepTxKeyIndex = 0;
        	if (config != null)
        	{
        		Method method = _wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
    			result = (Boolean) method.invoke(_wifiMgr, config, enable);
        	}

        }catch (Exception e)
        {  
            e.printStackTrace();
        }
        
        return result;
	}
	
	/**
	 * True when an enabled hotspot is open and its SSID carries the "Moli." prefix.
	 */
	public boolean isMoliWifiAp()
	{
		return ((getMoliWifApName() != null));
	}
	
	/**
	 * Returns the hotspot SSID without its prefix, e.g. "Moli.Room1" gives "Room1". It returns
	 * null when the hotspot is off, has another name or security, or reflection fails, because
	 * exceptions here are swallowed.
	 */
	public String getMoliWifApName()
	{
		String result = null;
		if (isAPEnabled())
		{
	        try
	        {
                Method methodGetConfig = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration netConfig = (WifiConfiguration) methodGetConfig.invoke(_wifiMgr);
                
                if (netConfig != null && netConfig.SSID.startsWith("Moli.") && netConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
                {
                	result = netConfig.SSID.substring("Moli.".length());
                }
	        }catch (Exception e)
	        {
	        }
		}
		
		return result;
	}
	
	/**
	 * Returns the full hotspot SSID with no prefix or security check; null in the same failure
	 * cases as getMoliWifApName.
	 */
	public String getWifiApName()
	{
		String result = null;
		if (isAPEnabled())
		{
	        try
	        {
                Method methodGetConfig = _wifiMgr.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration netConfig = (WifiConfiguration) methodGetConfig.invoke(_wifiMgr);
                
                if (netConfig != null)
                {
                	result = netConfig.SSID;
                }
	        }catch (Exception e)
	        {
	        }
		}
		
		return result;
	}
	
	/**
	 * True only when Wi-Fi is enabled and the current connection's SSID starts with "Moli."; a
	 * null or empty SSID gives false.
	 */
	public boolean isMoliWifi()
	{
		if (!isWiFiEnabled())
		{
			return false;
		}
		
		WifiInfo wifiInfo = _wifiMgr.getConnectionInfo();
		if (wifiInfo != null)
		{
			String ssid = wifiInfo.getSSID();
			if (!Utility.stringIsEmpty(ssid))
			{
				return ssid.startsWith("Moli.");
			}
		}
		
		return false;
	}
	
	/**
	 * Returns "" rather than null when Wi-Fi is off, no connection info exists, the SSID is empty
	 * or a SecurityException occurs; otherwise it returns getSSID's value unchanged.
	 */
	public String getCurrentSSID()
	{
		String result = "";
		if (isWiFiEnabled())
		{
			try {
				WifiInfo wifiInfo = _wifiMgr.getConnectionInfo();
				if (wifiInfo == null)
				{
					return result;
				}
				
				result = wifiInfo.getSSID();
				if (Utility.stringIsEmpty(result))
				{
					result = "";
				}
			}catch (SecurityException e)
			{
				Toast.makeText(MReliPlayerActivity.getCurrentInstance(), "Can't get wifi info..", Toast.LENGTH_SHORT).show();
			}
				
			
		}
		
		return result;
	}
	
	/**
	 * Static so the snapshot taken by checkOriginalWifi survives across the separate instances
	 * getInstance hands out.
	 */
	private static boolean _isWifiEnabled_Original = false;
	private static String _wifiSSID_Original = null;
	/**
	 * Call before starting the hotspot. When Wi-Fi is off only the enabled flag is updated, so an
	 * SSID saved by an earlier call is left in place.
	 */
	public void checkOriginalWifi()
	{
		_isWifiEnabled_Original = isWiFiEnabled();
		if (_isWifiEnabled_Original)
		{
			_wifiSSID_Original = getCurrentSSID();
		}
	}
	
	/**
	 * Acts only while the open "Moli." hotspot is up. It turns the hotspot off, then either
	 * disables Wi-Fi if it was off before, reconnects to the saved SSID if the device is now on a
	 * "Moli." network, or re-enables Wi-Fi and reconnects if it was on before but is now off.
	 */
	public void revertOriginalWifi()
	{
		if (isMoliWifiAp())
		{
			setWifiApEnabled(false);
			if (!_isWifiEnabled_Original && isWiFiEnabled())
			{
				setWifiEnabled(false);
			}
			else if(_isWifiEnabled_Original && isMoliWifi())
			{
				if (!Utility.stringIsEmpty(_wifiSSID_Original))
				{
					setNetwork(_wifiSSID_Original);
				}
			}
			else if (_isWifiEnabled_Original && !isWiFiEnabled())
			{
				setWifiEnabled(true);
				
				// Polls up to 10 times at 500 ms, blocking the calling thread for about 5 s at
				// most; reconnecting is still attempted if Wi-Fi is not enabled after the wait.
				int counting = 0;
				while (!isWiFiEnabled() && counting < 10)
				{
					Utility.LogD("Debug", "wifi enabling...");
					counting++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (isWiFiEnabled())
				{
					Utility.LogD("Debug", "wifi enabled");
				}
				if (!Utility.stringIsEmpty(_wifiSSID_Original))
				{
					setNetwork(_wifiSSID_Original);
				}
			}
		}
	}
	
	/**
	 * Enabling first turns off an active hotspot through setWifiApEnabled(false); a
	 * SecurityException is printed and gives false.
	 */
	public boolean setWifiEnabled(boolean enabled)
	{
		boolean result = false;
		if (_wifiMgr == null)
		{
			return result;
		}
		
		try {
			if (enabled)
			{
				if (isAPEnabled())
				{
					setWifiApEnabled(false);
				}
				result = _wifiMgr.setWifiEnabled(true);
			}
			else 
			{
				result = _wifiMgr.setWifiEnabled(false);
			}
		}catch (SecurityException ex)
		{
			System.out.println("java.lang.SecurityException:" + "Reachability.setWifiEnabled()");
		}
		
		return result;
	}
	
	/**
	 * Set current connected network
	 * @param SSID: Network SSID
	 * @return current connected success
	 */
	public boolean setNetwork(String SSID, String BSSID)
	{
		// Returns true at once when SSID already equals getCurrentSSID(). Otherwise it adds an
		// open configuration and enables it with disableOthers set to true; a -1 id from
		// addNetwork gives false.
		boolean result = false;
		if (SSID.equals(getCurrentSSID()))
		{
			return true;
		}
		
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID wrapped in double quotes, so callers pass
		// the name unquoted and the quotes are added here.
		config.SSID = "\"" + SSID + "\"";
		config.BSSID = BSSID;
		config.status = WifiConfiguration.Status.ENABLED;
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.wepKeys[0] = "";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.wepTxKeyIndex = 0;
		int networkId = this._wifiMgr.addNetwork(config);
		if (networkId != -1)
		{
			result = this._wifiMgr.enableNetwork(networkId, true);
		}
		
		return result;
	}
	
	/**
	 * Find exists network by SSID, then set it to connected
	 * @param SSID
	 * @return connect success
	 */
	public boolean setNetwork(String SSID)
	{
        // Enables the first saved configuration whose SSID equals the argument exactly, with no
        // quotes added, so the caller must pass the stored form. Gives false if nothing matches or
        // the list is null or empty.
        List<WifiConfiguration> existingConfigs = _wifiMgr.getConfiguredNetworks();
        if (existingConfigs != null && existingConfigs.size() > 0)
        {
            for (WifiConfiguration existingConfig : existingConfigs) {
              if (existingConfig.SSID.equals(SSID)) {
            	  return this._wifiMgr.enableNetwork(existingConfig.networkId, true);
              }
            }
         }
        return false;
	}
	
	
	/**
	 * Holds one ARP-table row. As an inner class it needs an enclosing Reachability instance, and
	 * its constructor needs a non-null address because it logs the host address.
	 */
	public class ClientScanResult
    {        
        private String _name;
        private String _mac;
        private InetAddress _address;
        private String _network;
        private boolean _isReachable;        
        
        public ClientScanResult(String name, String mac,InetAddress address, String network, boolean isReachable)
        {
        	_name = name;
        	_mac = mac;
        	_address = address;
        	_network = network;
        	_isReachable = isReachable;
        	Utility.LogD("Debug", String.format("ClientScanResult: %s, %s, %s, %s, %s", _name, _mac, _address.getHostAddress(), _network, String.valueOf(_isReachable)));
        }
        public String getName()
        {
        	return _name;
        }
        public String getMAC()
        {
        	return _mac;
        }
        public String getIpAddress()
        {
        	return _address != null ? _address.getHostAddress() : null;
        }
        
        public String getNetwork()
        {
        	return _network;
        }   
        
        public boolean isReachable()
        {
        	return _isReachable;
        }
    }
	
	/**
	 * Uses a 300 ms reachability timeout for each entry.
	 */
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables)
	{
		return getClientList(onlyReachables, 300);
	}
	
	/**
	 * Parses /proc/net/arp, splitting each line on runs of spaces so column 0 is the IP, 3 the MAC
	 * and 5 the device. Entries are probed one after another with isReachable, so a full scan can
	 * take up to the timeout times the number of rows. Any exception ends parsing and returns the
	 * rows collected so far.
	 */
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {                
        ArrayList<ClientScanResult> clients = new ArrayList();
 
        BufferedReader br = null;
        try {
        	br = new BufferedReader(new FileReader("/proc/net/arp"));                
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                	// Basic sanity check
                	String mac = splitted[3];                     
                	// The header line fails this pattern because its fourth field is a word, not
                	// six colon-separated pairs, so it is skipped.
                	if (mac.matches("..:..:..:..:..:..")) {
                		// The first column is a numeric address, so getByName parses it without a
                		// name lookup.
                		InetAddress address = InetAddress.getByName(splitted[0]);
                		boolean isReachable = address.isReachable(reachableTimeout);
                		if (onlyReachables == false || isReachable)
                		{
                			ClientScanResult clientScanResult = new ClientScanResult(splitted[0], splitted[3],address, splitted[5], isReachable);						
                			clients.add(clientScanResult);
                		}
                	}
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }        
        finally {
	        // Closes the reader on both normal and failed paths; a failure to close is printed and
	        // does not change the returned list.
	        try {
	        	if (br != null)
	        	{
	        		br.close();
	        	}
	        }	
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
        }                             
        return clients;
    }

}
