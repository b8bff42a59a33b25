/*
 * Accepts non-hidden, non-directory files whose extension is in VideoData's fixed video list.
 */
package com.belnovio.scd;

import java.io.File;
import java.io.FileFilter;

public class VideoFileFilter implements FileFilter {
	
	@Override
	public boolean accept(File pathname) {
		if(pathname.isHidden()||pathname.isDirectory())
		{
			return false;
		}
		return VideoData.isVideo(pathname.getAbsolutePath());
	}

}
