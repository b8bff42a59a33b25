/*
 * Loads images from file paths with BitmapFactory, but only while external storage is mounted.
 * Bitmaps and drawables are kept in SoftReference caches keyed by the path string. createDrawable
 * applies the same density-derived target density as the asset loader, reading the display density
 * once into a static field.
 */
package com.dradara.hz.p.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class FileBitmapLoader
{
	private static Map bitmapCache = new HashMap();
	
	private static Map drawableCache = new HashMap();
	
	/** 手机的像素密度 */
	private static int density;
	
	public static Bitmap loadBitmap(Context context, String fileName)
	{
		// The key is the exact path string, so two spellings of the same file are cached
		// separately.
		if (bitmapCache.containsKey(fileName) == true)
		{
			SoftReference ref = (SoftReference)bitmapCache.get(fileName);
			Bitmap bitmap = (Bitmap)ref.get();
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		
		Bitmap bitmap = decodeFromFile(context, fileName);
		if (bitmap != null)
		{
			bitmapCache.put(fileName, new SoftReference(bitmap));
		}
		
		return bitmap;
	}
	
	/**
	 * 根据输入的图片创建Drawable对象，并按手机的像素密度设置targetDensity属性
	 */
	public static Drawable createDrawable(Context context, Bitmap bitmap)
	{
		if (density == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			density = dm.densityDpi;
		}
		Drawable drawable = new BitmapDrawable(bitmap);
		// For example, a 480 dpi screen gives a scale of 2 and a target density of 960.
		float scale = 1.0f * density / DisplayMetrics.DENSITY_HIGH;
		int targetDensity = (int)(density * scale);
		((BitmapDrawable)drawable).setTargetDensity(targetDensity);
		return drawable;
	}
	
	public static Bitmap decodeFromFile(Context context, String fileName)
	{
		Bitmap bitmap = null;
		
		// The storage state is checked before the path, so every path returns null while external
		// storage is not mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
			return null;
		
		FileInputStream is = null;
		try
		{
			File file = new File(fileName);
			if (file.exists() == false)
				return null;
			
			is = new FileInputStream(fileName);
    		bitmap = BitmapFactory.decodeStream(is);
    		// Returning inside the try still runs the finally block, so the stream is closed
    		// before the bitmap is handed back.
    		return bitmap;
		}
		catch (IOException e)
		{
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory while decoding yields null after a garbage collection request.
			// Other runtime exceptions are not caught and reach the caller.
			System.gc();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return null;
	}
	
	public static Drawable loadDrawable(Context context, String fileName)
	{
		Drawable drawable = null;
		if (drawableCache.containsKey(fileName) == true)
		{
			SoftReference ref = (SoftReference)drawableCache.get(fileName);
			drawable = (Drawable)ref.get();
			if (drawable != null)
				return drawable;
		}
		
		// Decodes the file directly rather than through loadBitmap, so the bitmap cache is not
		// filled by this path.
		Bitmap bitmap = decodeFromFile(context, fileName);
		if (bitmap == null)
			return null;
		drawable = createDrawable(context, bitmap);
		drawableCache.put(fileName, new SoftReference(drawable));
		return drawable;
	}
}
