/*
 * Parses the binary nine-patch chunk attached to a decoded bitmap into stretch divisions, region
 * colors and content padding, reading in the platform's native byte order. BitmapLoader passes the
 * parsed padding to NinePatchDrawable.
 */
package com.dradara.hz.p.resource;

import android.graphics.Rect;

import com.example.strings.EncodedStrings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchInfo
{
	public int[] xDivs;

	public int[] yDivs;

	public int[] colors;

	public Rect padding = new Rect();
	
	/**
	 * 解析nine patch chunk信息
	 */
	public static NinePatchInfo parse(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// The first byte is a flag; zero means the chunk is not in deserialized form, and null is
		// returned.
		int wasDeserialized = buffer.get();
		if (wasDeserialized == 0)
		{
			return null;
		}
		
		NinePatchInfo info = new NinePatchInfo();
		// The three counts are single signed bytes, so a count above 127 reads as negative and
		// array creation throws.
		info.xDivs = new int[buffer.get()];
		info.yDivs = new int[buffer.get()];
		info.colors = new int[buffer.get()];
		
		checkDivCount(info.xDivs.length);
		checkDivCount(info.yDivs.length);
		
		// After the four leading bytes come two skipped ints, the padding as left, right, top,
		// bottom, one more skipped int, and then the x divisions, y divisions and colors.
		buffer.getInt(); // skip
		buffer.getInt(); // skip
		
		info.padding.left = buffer.getInt();
		info.padding.right = buffer.getInt();
		info.padding.top = buffer.getInt();
		info.padding.bottom = buffer.getInt();
		
		buffer.getInt(); // skip
		
		readInts(info.xDivs, buffer);
		readInts(info.yDivs, buffer);
		readInts(info.colors, buffer);
		
		return info;
	}

	private static void checkDivCount(int length)
	{
		// Division counts must be even and non-zero; for example, 2 or 4 pass while 0 or 3 throw.
		// The color count is not checked.
		if ((length == 0) || ((length & 0x01) != 0))
		{
			throw new RuntimeException(EncodedStrings.text198 + ":" + length);
		}
	}

	private static void readInts(int[] array, ByteBuffer buffer)
	{
		int N = array.length;
		for (int i = 0; i < N; i++)
		{
			array[i] = buffer.getInt();
		}
	}
}
