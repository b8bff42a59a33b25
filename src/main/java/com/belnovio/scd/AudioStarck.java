/*
 * Parses a JSON byte buffer of audio tracks into index and language pairs. getGetAudioTracks
 * decodes the bytes to a string, reads the audiotracks array and builds one object per entry
 * through parseJsonString.
 */
package com.belnovio.scd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioStarck {
	public int index;
	public String language;
    
    /**
     * Returns null for null or empty input, or when parsing fails before the list is created. An
     * error inside the loop returns the tracks collected so far.
     */
    public static ArrayList<AudioStarck> getGetAudioTracks(byte[] audio){
    	ArrayList<AudioStarck> audioTracks = null;
    	if(audio==null || audio.length==0)
    		return audioTracks;
    	
    	String jsonString = bytesToString(audio);
    	if(jsonString != null)
    	{
    		try
    		{
    			JSONObject jbaseobj = new JSONObject(jsonString);
    			if(jbaseobj != null)
    			{
    				JSONArray jArray = jbaseobj.getJSONArray("audiotracks");
    			
    				if(jArray != null)
    				{
    					audioTracks = new ArrayList<AudioStarck>();
    					for(int i = 0; i < jArray.length(); i ++)
    					{
    						AudioStarck audioStrack = parseJsonString(jArray.getJSONObject(i));
    						if(audioStrack != null){
	    						audioTracks.add(audioStrack);
    						}
    					}
    					
    				}
    				
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    		}
    	}
    	return audioTracks;
    }
    
    private static AudioStarck parseJsonString(JSONObject jsonObject)
    {
    	AudioStarck audioStrack = null;
    	if(jsonObject != null)
    	{
    		// A missing field is only logged, leaving index at 0 or language at null, and the
    		// track is still added.
    		audioStrack = new AudioStarck();
    		try {
    			audioStrack.index = jsonObject.getInt("index");
    		} catch (JSONException e) { e.printStackTrace(); }
    		
    		try {
    			audioStrack.language = jsonObject.getString("language");
    		} catch (JSONException e) { e.printStackTrace(); }

    	}
    	return audioStrack;
    }
    
    public static String bytesToString(byte[] buf)
    {
    	if(null == buf)
    		return null;
    	// Decodes with the platform default charset.
    	return new String(buf, 0, buf.length);
    }
    
}
