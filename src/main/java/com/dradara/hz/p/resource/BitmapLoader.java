/*
 * Loads images packed back to back in one asset file, cuts each out using a table of byte offsets,
 * and decodes it with BitmapFactory. Bitmaps and drawables are cached per id in static maps of
 * SoftReferences, so entries can be reclaimed under memory pressure and are then decoded again.
 * Drawables get a target density derived from the screen density, which is read once into a static
 * field. loadNinePatch reuses the bitmap cache and parses the embedded nine-patch chunk to build a
 * NinePatchDrawable.
 */
package com.dradara.hz.p.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.example.strings.EncodedStrings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapLoader
{
	/**
	 * Image id k spans from chunkOffsets[k-1] up to chunkOffsets[k], so valid ids run from 1 to 15
	 * and the values must increase. For example, id 2 covers the 0x400 bytes from 0xb5f to 0xf5f.
	 */
	private static final int[] chunkOffsets = new int[] { 0x0, 0xb5f, 0xf5f, 
		0x1374, 0x16a8, 0x1b2b, 0x2faa, 0x4489, 0x522a, 0x7087, 
		0xa28a, 0xa438, 0xb0d0, 0xbc33, 0xd3f5, 0xec43
	};
	
	private static Map bitmapCache = new HashMap();

	private static Map drawableCache = new HashMap();

	private static Map ninePatchCache = new HashMap();
	
	/** 手机的像素密度 */
	private static int density;
	
	public static Bitmap loadBitmap(Context context, int resourceId)
	{
		// A cleared soft reference falls through to a fresh decode, which replaces the stale map
		// entry.
		if (bitmapCache.containsKey(resourceId) == true)
		{
			SoftReference ref = (SoftReference)bitmapCache.get(resourceId);
			Bitmap bitmap = (Bitmap)ref.get();
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		
		Bitmap bitmap = decodeFromAssets(context, resourceId);
		if (bitmap != null)
		{
			bitmapCache.put(resourceId, new SoftReference(bitmap));
		}
		
		return bitmap;
	}
	
	/**
	 * 根据输入的图片创建Drawable对象，并按手机的像素密度设置targetDensity属性
	 */
	public static Drawable createDrawable(Context context, Bitmap bitmap)
	{
		// Density is read from the display only once, and the result is shared with loadNinePatch.
		if (density == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			density = dm.densityDpi;
		}
		Drawable drawable = new BitmapDrawable(bitmap);
		// Scale is density divided by 240 dpi, and the target is density times scale. For example,
		// 240 dpi keeps 240, 320 dpi gives 426 (320 × 1.333, truncated), and 160 dpi gives 106.
		float scale = 1.0f * density / DisplayMetrics.DENSITY_HIGH;
		int targetDensity = (int)(density * scale);
		((BitmapDrawable)drawable).setTargetDensity(targetDensity);
		return drawable;
	}
	
	public static Bitmap decodeFromAssets(Context context, int resourceId)
	{
		Bitmap bitmap = null;
		InputStream is = null;
		try
		{
			is = context.getAssets().open(EncodedStrings.text028);
			DataInputStream in = new DataInputStream(is);
			// The asset is reopened for every decode and read sequentially up to the wanted chunk;
			// for id 2 it skips 0xb5f bytes, then fills a 0x400-byte array.
			in.skipBytes(chunkOffsets[resourceId - 1]);
			byte[] byteArray = new byte[chunkOffsets[resourceId] - chunkOffsets[resourceId - 1]];
			in.readFully(byteArray, 0, byteArray.length);
    		bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}
		catch (Exception e)
		{
			// An exception, for example an index error from an id outside 1..15, leaves the bitmap
			// null, so callers get null.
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
		
		return bitmap;
	}
	
	public static Drawable loadDrawable(Context context, int drawableId)
	{
		Drawable drawable = null;
		if (drawableCache.containsKey(drawableId) == true)
		{
			SoftReference ref = (SoftReference)drawableCache.get(drawableId);
			drawable = (Drawable)ref.get();
			if (drawable != null)
				return drawable;
		}
		
		// Decodes straight from the asset rather than through loadBitmap, so only the drawable
		// cache gets an entry.
		Bitmap bitmap = decodeFromAssets(context, drawableId);
		if (bitmap == null)
			return null;
		drawable = createDrawable(context, bitmap);
		drawableCache.put(drawableId, new SoftReference(drawable));
		return drawable;
	}
	
	public static NinePatchDrawable loadNinePatch(Context context, int drawableId)
	{
		NinePatchDrawable drawable = null;
		try
		{
			Bitmap bitmap = loadBitmap(context, drawableId);
			// A bitmap without nine-patch data fails the check and returns null. A bitmap that
			// failed to load throws here, and the catch also turns that into null.
			byte[] data = bitmap.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(data) == false)
				return null;
			
			Rect padding = new Rect();
			// The parsed padding seeds the drawable. A parse that returns null or throws ends in
			// the catch with a null result.
			NinePatchInfo info = NinePatchInfo.parse(data);
			drawable = new NinePatchDrawable(bitmap, data, info.padding, null);
			drawable.getPadding(padding);
			
			if (density == 0)
			{
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				density = dm.densityDpi;
			}
			float scale = 1.0f * density / DisplayMetrics.DENSITY_HIGH;
			int targetDensity = (int)(density * scale);
			// Uses the same density formula as createDrawable, so nine-patches and plain drawables
			// scale alike.
			drawable.setTargetDensity(targetDensity);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return drawable;
	}
}
