/*
 * Reads a media file's duration, thumbnail and XML metadata through a native-library handle and
 * stores them in public fields. The raw thumbnail bytes become an RGB_565 bitmap, which is scaled
 * to 120×90 and saved as a PNG in the app's private files directory. Nothing is filled in if the
 * library instance is null or the file does not open. The handle is closed in every case once it
 * has opened.
 */
package com.belnovio.scd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaInfo
{
	public String FilePath;
	public String IconPath;
	private Anchor3JNILib mMyLib = Anchor3JNILib.getInstance();
	public Bitmap Icon;
	public int Duration;
	public String XmlInfo;

	public MediaInfo(String fileName)
	{
		this.FilePath = fileName;
	}

	public void execMediaInfo()
	{
		if(mMyLib != null)
		{
			int mihandle = 0;

			String style = Setting.getPlayStyle();
			String scriptFolder = Setting.getIconFolder();
			if (!scriptFolder.endsWith("/"))
				scriptFolder += "/";
			scriptFolder = scriptFolder + style;
			
			String IconFolder = Setting.getIconFolder();
			if (!IconFolder.endsWith("/"))
				IconFolder += "/";
			
			// Only a handle above 0 counts as an opened file.
			mihandle = mMyLib.MInfoOpen(this.FilePath);

			if (mihandle > 0)
			{
				this.Duration = (int)mMyLib.MInfoGetDuration(mihandle);
				
				int width = mMyLib.MInfoGetThumnailWidth(mihandle);
				int height = mMyLib.MInfoGetThumnailHeight(mihandle);
				byte[] bytes = null;
				try
				{
					// Running out of memory here leaves bytes null, and the file gets no icon.
					bytes = mMyLib.MInfoGetThumnailBits(mihandle);
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}
				
				if(bytes != null)
				{
					try
					{
						// RGB_565 uses 2 bytes per pixel, so a 160×120 thumbnail needs 38400
						// bytes; a shorter buffer makes the copy throw, and Icon is set back to
						// null.
						this.Icon = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						Icon.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
						Icon = resizeBitmap(Icon, 120, 90);
					}
					catch (Exception e)
					{
						this.Icon = null;
						e.printStackTrace();
					}
				}
				
				try
				{
					if (this.Icon != null)
					{
						// The name comes from the current time in milliseconds, giving one new
						// file per call.
						this.IconPath = IconFolder + String.valueOf(System.currentTimeMillis()) + ".png";
						try
						{
							this.saveBitmap();
						}
						catch (IOException e)
						{
							// A failed save clears the path, so the icon stays in memory but no
							// file is pointed to.
							this.IconPath = null;
							e.printStackTrace();
						}
					}
					
					byte[] xmlBytes = mMyLib.MInfoGetMetadata(mihandle);
					if(xmlBytes != null)
						this.XmlInfo = new String(xmlBytes);
				}
				finally
				{
					mMyLib.MInfoClose(mihandle);
				}
			}
		}
	}

	private void saveBitmap() throws IOException
	{
		File file = new File(this.IconPath);
		FileOutputStream fOut = null;
		try
		{
			// Only the last part of IconPath is used as the file name, so the file is written to
			// the app's files directory rather than into the icon folder.
			fOut = MReliPlayerActivity.getCurrentInstance().openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw e;
		}
		
		// A failed write (storage full) makes compress return false.
		boolean written = this.Icon.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		try
		{
			fOut.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			fOut.close();
			throw e;
		}
		
		try
		{
			fOut.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		
		// The compress result is checked only after the stream is closed, so a failed write does
		// not leave the stream open.
		if (!written)
			throw new IOException("icon not written: " + file.getName());
	}

	private Bitmap resizeBitmap(Bitmap src, int new_width, int new_height)
	{
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		// 计算缩放比例
		float scaleWidth = (float) new_width / srcWidth;
		// For a 320×240 source and a 120×90 target, both factors are 0.375; different aspect
		// ratios are stretched rather than cropped.
		float scaleHeight = (float) new_height / srcHeight;

		// 创建操作图片用的Matrix对象
		Matrix matrix = new Matrix();
		// 缩放图片操作
		matrix.postScale(scaleWidth, scaleHeight);

		// Passing true applies bilinear filtering while scaling.
		Bitmap des = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
		// If createBitmap returns null, the unscaled source is used instead.
		if(des == null)
			des = src;
		
		return des;
	}

}
