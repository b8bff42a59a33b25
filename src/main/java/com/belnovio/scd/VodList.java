/*
 * Plain holder for a media URL together with a start offset and a duration.
 */
package com.belnovio.scd;

public class VodList {
	public String url;
	public double i_start;
	public double i_duration;

	public VodList(){		
	}
	
	public VodList(String url, double i_start, double i_duration){
		this.url = url;
		this.i_start = i_start;
		this.i_duration = i_duration;
	}
	
}
