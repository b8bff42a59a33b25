/*
 * Tests three resource helpers. FileBitmapLoader must decode a PNG from mounted storage, cache the
 * bitmap and the drawable per path, and return null when the file is missing or the storage is
 * unmounted. NinePatchInfo.parse must read a nine-patch chunk built here in the framework's byte
 * layout. It returns null for an unmarked chunk and throws when a div count is odd. StringDecoder
 * must return the inner text of a value wrapped in "k" and "j", and an empty string for anything
 * else.
 */
package com.dradara.hz.p.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ResourceTest {
	/** Writes a w x h PNG of one colour (0xRRGGBB) to the storage. */
	private static File png(String name, int w, int h, int rgb) throws Exception {
		// TYPE_INT_RGB has no alpha, so pixels read back fully opaque.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		// The file goes under the phone's storage root; parent folders are created first so a
		// nested name such as "Pictures/cover.png" can be written.
		File f = new File(Phone.storage(), name);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
		return f;
	}

	@Test
	public void fileBitmapLoaderLoadsAndCachesAPngFromMountedStorage() throws Exception {
		new Phone(); // mounts the storage
		Context context = RuntimeEnvironment.getApplication();
		String path = png("Pictures/cover.png", 6, 4, 0x3366cc).getPath();
		Bitmap bitmap = FileBitmapLoader.loadBitmap(context, path);
		assertEquals(6, bitmap.getWidth());
		assertEquals(4, bitmap.getHeight());
		// The colour 0x3366cc written without alpha reads back as 0xff3366cc.
		assertEquals(0xff3366cc, bitmap.getPixel(2, 1));
		assertSame(bitmap, FileBitmapLoader.loadBitmap(context, path));
		BitmapDrawable drawable = (BitmapDrawable)FileBitmapLoader.loadDrawable(context, path);
		assertEquals(6, drawable.getBitmap().getWidth());
		assertSame(drawable, FileBitmapLoader.loadDrawable(context, path));

		// A path with no file behind it yields null.
		assertNull(FileBitmapLoader.loadBitmap(context, new File(Phone.storage(), "Pictures/none.png").getPath()));
		String other = png("Pictures/other.png", 2, 2, 0xffffff).getPath();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// "other.png" exists but has never been loaded, so no cached copy applies, and unmounted
		// storage alone makes the result null.
		assertNull(FileBitmapLoader.loadBitmap(context, other));
	}

	/** A chunk laid out as the framework serialises Res_png_9patch, in native byte order. */
	private static byte[] chunk(int wasDeserialized, int[] xDivs, int[] yDivs, int[] colors, Rect padding) {
		// The header is 32 bytes: four one-byte fields, two int offsets, four padding ints and a
		// colours offset. It is followed by 4 bytes per value. For two xDivs, four yDivs and three
		// colours that gives 32 + 4 * 9 = 68 bytes.
		ByteBuffer b = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors.length)).order(ByteOrder.nativeOrder());
		// The flag and the three counts take one byte each.
		b.put((byte)wasDeserialized).put((byte)xDivs.length).put((byte)yDivs.length).put((byte)colors.length);
		b.putInt(0).putInt(0); // xDivs and yDivs offsets
		// Written in the order left, right, top, bottom. new Rect(4, 6, 5, 8) has left 4, top 6,
		// right 5 and bottom 8, so it is written as 4, 5, 6, 8.
		b.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
		b.putInt(0); // colors offset
		// The values follow the header in the order xDivs, yDivs, colours.
		for (int[] a : new int[][] { xDivs, yDivs, colors })
			for (int v : a)
				b.putInt(v);
		return b.array();
	}

	@Test
	public void ninePatchInfoParsesAChunkAndRejectsAnOddDivCount() {
		int[] xDivs = { 3, 9 }, yDivs = { 2, 5, 7, 11 }, colors = { 1, 0, 0xff00ff00 };
		NinePatchInfo info = NinePatchInfo.parse(chunk(1, xDivs, yDivs, colors, new Rect(4, 6, 5, 8)));
		assertArrayEquals(xDivs, info.xDivs);
		assertArrayEquals(yDivs, info.yDivs);
		assertArrayEquals(colors, info.colors);
		// Padding read back equals the Rect it was built from, so the field order above matches
		// the parser.
		assertEquals(new Rect(4, 6, 5, 8), info.padding);

		// A chunk whose first byte is 0 parses to null.
		assertNull(NinePatchInfo.parse(chunk(0, xDivs, yDivs, colors, new Rect())));
		try {
			// Three yDivs is an odd count, so parsing throws; the message ends with that count,
			// ":3".
			NinePatchInfo.parse(chunk(1, xDivs, new int[] { 2, 5, 7 }, colors, new Rect()));
			fail("odd div count accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().endsWith(":3"));
		}
	}

	@Test
	public void stringDecoderUnwrapsKJValuesWithItsKey() {
		// The key is the placeholder { 0x00 }: wrapping a text is "k" + text + "j".
		assertEquals("Videos", StringDecoder.decode("kVideosj"));
		assertEquals("视频 1", StringDecoder.decode("k视频 1j"));
		assertEquals("", StringDecoder.decode("kj"));
		// Without both the leading "k" and the trailing "j", or with null, the result is an empty
		// string rather than an exception.
		assertEquals("", StringDecoder.decode("Videosj"));
		assertEquals("", StringDecoder.decode("kVideos"));
		assertEquals("", StringDecoder.decode(null));
	}
}
