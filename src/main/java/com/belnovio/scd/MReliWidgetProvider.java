/*
 * Shows two video thumbnails on every instance of a home-screen widget and plays the tapped one.
 * The video list is a JSON array kept in shared preferences; each refresh picks the next pair from
 * it into static fields, draws them into one shared RemoteViews and pushes that view to all
 * instances. A repeating alarm sends the refresh broadcast, and each thumbnail's click sends a
 * play broadcast whose "seq" extra picks the file to open in the player activity. The current pair
 * must be chosen before the view is drawn, and the view must exist before it is changed or sent.
 */
package com.belnovio.scd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MReliWidgetProvider extends AppWidgetProvider {

	public static final String URI_SCHEME = "belnovio_widget";
	/**
	 * One view is shared by every instance; it is built once, changed in place on each update and
	 * then sent whole.
	 */
	private static RemoteViews _view;
	private static final String REFRESH_ACTION ="com.belnovio.android.action.widget.refresh";
	private static final String PLAY_ACTION ="com.belnovio.android.action.widget.play";
	/**
	 * Position in the stored list of the second video last shown; it is static, so it only lasts
	 * as long as the process.
	 */
	private static int _currentIndex = 0;
	private static JSONObject _currentFile1 = null;
	private static JSONObject _currentFile2 = null;
	
	public MReliWidgetProvider()
	{
		super();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManger,
			int[] appWidgetIds) {
		Utility.LogW("debug", "onUpdate");
		int count = appWidgetIds.length;
		// The pair is chosen once per call, so every instance shows the same two videos.
		setCurrentFiles(context);
		for(int i=0; i<count; i++)
		{
			int appWidgetId = appWidgetIds[i];
			MReliWidgetProvider.updateAppWidget(context, appWidgetManger, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 // The base class first passes the standard widget broadcasts on to onUpdate, onDeleted,
		 // onEnabled and onDisabled; the custom actions are handled below.
		 super.onReceive(context, intent);
		 Utility.LogW("debug", "onReceive");
		 String action = intent.getAction();
		 Utility.LogW("debug", "action = " + action);
		 
		 // A custom broadcast can arrive in a new process where the static view has not been built
		 // yet.
		 if(_view == null)
			 MReliWidgetProvider.initView(context);

		 if (action.equals(REFRESH_ACTION)) { 
             setCurrentFiles(context);
             AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context); 
             int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, MReliWidgetProvider.class));
             int count = appIds.length;
     		 for(int i=0; i<count; i++)
     		 {
     			int appWidgetId = appIds[i];
     			MReliWidgetProvider.updateAppWidget(context, appWidgetManger, appWidgetId);
     		 }
		 }else if(action.equals(PLAY_ACTION)){
			// A value of 1 comes from the first thumbnail; any other value, including the default
			// 0, plays the second file.
			int seq = intent.getIntExtra("seq", 0);
			if(seq == 1)
			{
				if(_currentFile1 != null)
				{
					Intent play = new Intent(context, MReliPlayerActivity.class);
					
					try {
						// If the entry has no "path" key, getString throws and no player is
						// started.
						play.putExtra("file", _currentFile1.getString("path"));
						// The activity is started from a receiver context rather than an activity,
						// which needs a new task.
						play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Utility.LogW("debug", "play file: " + _currentFile1.getString("path"));
						context.startActivity(play);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				if(_currentFile2 != null)
				{
					Intent play = new Intent(context, MReliPlayerActivity.class);
					
					try {
						play.putExtra("file", _currentFile2.getString("path"));
						play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Utility.LogW("debug", "play file: " + _currentFile2.getString("path"));
						context.startActivity(play);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else if(action.endsWith(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			// Update broadcasts that carry this widget's own URI scheme do not set up the alarm.
			if(!URI_SCHEME.equals(intent.getScheme()))
			{
				Intent alarm = new Intent(REFRESH_ACTION);  
			    // The same action and request code 0 with FLAG_UPDATE_CURRENT give back the same
			    // PendingIntent, so each update sets up the single alarm again instead of adding
			    // another one.
			    PendingIntent newPending = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
			    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);   
			    // The alarm fires at once and then every 10000 ms; ELAPSED_REALTIME does not wake
			    // a sleeping device.
			    alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000, newPending);
			}
		}
		 
		 // refresh widgets
		 AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context); 
         int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, MReliWidgetProvider.class));
         // This runs after every broadcast, whatever its action, and sends the shared view to all
         // instances.
         appWidgetManger.updateAppWidget(appIds, _view);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Utility.LogW("debug", "onDeleted");
	}

	@Override
	public void onDisabled(Context context) {
		Utility.LogW("debug", "onDisabled");
	
		// The alarm is shared by every instance, so it is cancelled only when the last one goes.
		// This must match the PendingIntent built in onReceive (same action, request code 0), or
		// cancel finds nothing.
		Intent alarm = new Intent(REFRESH_ACTION);  
    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);   
    	alarms.cancel(newPending);
	}
	
	@Override
	public void onEnabled(Context context) {
		Utility.LogW("debug", "onEnabled");
	}
	
	/**
	 * Moves two places through the list and stores the two entries. With 5 videos and an index of
	 * 0, the first call picks entries 1 and 2, the next picks 3 and 4, and the third wraps to 0
	 * and 1. With 1 video, both fields hold entry 0. If the list is missing or empty, the previous
	 * pair is kept.
	 */
	private static void setCurrentFiles(Context context)
	{
		JSONArray videos = getStoredVideos(context);
		int count;
		if(videos != null)
		{
			count = videos.length();
			Utility.LogW("debug", "setCurrentFiles, size = " + String.valueOf(count));

			if(count > 0)
			{
				try {
					// If the list has shrunk below the saved index, the pair starts again at entry
					// 0.
					if(_currentIndex >= count)
					{
						_currentIndex = 0;
					}else{
						_currentIndex++;
						_currentIndex %= count;
					}
					_currentFile1 = (JSONObject)videos.get(_currentIndex);
					_currentIndex++;
					_currentIndex %= count;
					_currentFile2 = (JSONObject)videos.get(_currentIndex);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the view and both click handlers only on the first call; later calls leave the
	 * existing view as it is.
	 */
	private static void initView(Context context)
	{
		if(_view == null)
		{
			_view = new RemoteViews(context.getPackageName(), R.layout.widget);
 
	    	Intent play1 = new Intent(PLAY_ACTION);  
	    	play1.putExtra("seq", 1);
		    PendingIntent pIntent1 = PendingIntent.getBroadcast(context, 0, play1, 0);
		    _view.setOnClickPendingIntent(R.id.VideoLayout1, pIntent1);
		           
	    	Intent play2 = new Intent(PLAY_ACTION);  
	    	play2.putExtra("seq", 2);
		    // separate request code, otherwise the first PendingIntent (seq 1) is reused
		    PendingIntent pIntent2 = PendingIntent.getBroadcast(context, 1, play2, 0);
		    _view.setOnClickPendingIntent(R.id.VideoLayout2, pIntent2);
		}
	}
	
    public static void updateAppWidget(Context context,
            AppWidgetManager appWidgeManger, int appWidgetId)
    {
    	Utility.LogW("debug", "updateAppWidget appWidgetId = " + String.valueOf(appWidgetId));

    	initView(context);

    	// A null entry leaves that slot's visibility and image as the last update set them on the
    	// shared view.
    	if(_currentFile1 != null)
    	{
    		String sample = null;
			try {
				// If the "sample" key is missing, sample stays null and goes through the emptiness
				// check below.
				sample = _currentFile1.getString("sample");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!Utility.stringIsEmpty(sample))
			{
				Utility.LogW("debug", "sample = " + sample);

				_view.setViewVisibility(R.id.VideoSample1, View.VISIBLE);
				_view.setImageViewUri(R.id.VideoSample1, Uri.parse(sample));
			}else{
				_view.setViewVisibility(R.id.VideoSample1, View.GONE);
			}
		}

    	if(_currentFile2 != null)
    	{
    		String sample = null;
			try {
				sample = _currentFile2.getString("sample");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!Utility.stringIsEmpty(sample))
			{
				Utility.LogW("debug", "sample = " + sample);

				_view.setViewVisibility(R.id.VideoSample2, View.VISIBLE);
				_view.setImageViewUri(R.id.VideoSample2, Uri.parse(sample));
			}else{
				_view.setViewVisibility(R.id.VideoSample2, View.GONE);
			}
		}

        // Only this one instance is sent the view here; onReceive sends it to all of them.
        appWidgeManger.updateAppWidget(appWidgetId, _view); 
    }
    
    /**
     * Returns null when nothing is stored or the stored text does not parse as a JSON array;
     * callers treat null as having no videos.
     */
    public static JSONArray getStoredVideos(Context context)
    {
    	JSONArray videos = null;
    	SharedPreferences setting = context.getSharedPreferences("moliwidget", Context.MODE_PRIVATE);
    	String data = setting.getString("video", "");

    	Utility.LogW("debug", "data = " + data);

    	if(!Utility.stringIsEmpty(data))
		{
			try {
				videos = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    	return videos;
    }
}
