package com.belnovio.scd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;
import com.belnovio.share.ShareHelpActivitys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/** The video list's jobs, run from the app's start on real video files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {
	private Phone phone;
	private MReliPlayerActivity main;
	private ListView list;

	/** A fresh process: the app's static media-info walk and list caches start empty. */
	@Before
	@After
	public void newProcess() throws Exception {
		if (phone != null)
			for (Activity a; (a = phone.top()) != null; phone.run(200))
				a.finish();
		for (String name : new String[] { "_refreshMediaInfo", "_refreshMediaInfoTask" }) {
			Field f = MReliPlayerActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		VideoData.RefreshAllVideoFiles();
		VideoData.RefreshVideoFolders();
	}

	static File ffmpeg(File out, String... args) throws IOException, InterruptedException {
		out.getParentFile().mkdirs();
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg";
		cmd[1] = "-y";
		cmd[2] = "-loglevel";
		cmd[3] = "error";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 1] = out.getAbsolutePath();
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/** Starts the app; on first use presses Back on the help, which leaves the search dialog. */
	private void launch() throws Exception {
		phone = new Phone();
		Phone.linkDataDir();
		main = phone.start(MReliPlayerActivity.class, null);
		list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		phone.run(1300);
		if (phone.top() instanceof ShareHelpActivitys)
			phone.back();
		waitFor(() -> list.getAdapter() != null || main.findViewById(R.id.NoVideoLayout).getVisibility() == View.VISIBLE);
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			phone.run(100);
		assertTrue("timed out", done.getAsBoolean());
	}

	private List<String> rows() {
		return Phone.rows(list);
	}

	private String text(int id) {
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		assertNotNull("no dialog", d);
		d.findViewById(id).performClick();
	}

	private static String dialogText(Dialog d) {
		return d == null ? "" : String.join(" | ", Phone.texts(d.getWindow().getDecorView()));
	}

	/** Job 1: each video gets its duration, thumbnail and media info, past a small file. */
	@Test
	public void mediaInfoFillsTheRows() throws Exception {
		File dcim = new File(Phone.storage(), "DCIM");
		ffmpeg(new File(dcim, "small.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120", "-b:v", "50k");
		File clip = Videos.make(new File(dcim, "sub/clip.mp4"), 4, true);
		File tone = ffmpeg(new File(dcim, "sub/tone.mp3"), "-f", "lavfi", "-i", "sine=duration=8", "-b:a", "192k");
		launch();
		click(Phone.dialog(), R.id.DialogButton3); // no search: DCIM was registered
		waitFor(() -> VideoData.getContainsVideo(tone.getPath()) != null && VideoData.getContainsVideo(tone.getPath()).MediaInfo != null);
		main.findViewById(R.id.TabRecent).performClick();
		main.findViewById(R.id.TabVideo).performClick();
		waitFor(() -> rows().size() == 2 && rows().get(0).endsWith("00:00:04"));
		System.out.println(rows());
		assertTrue(rows().toString(), rows().get(0).startsWith("clip.mp4 | SD card/DCIM/sub | "));
		FileItem item = VideoData.getContainsVideo(clip.getPath());
		Bitmap thumb = BitmapFactory.decodeFile(item.Sample);
		assertEquals(120, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
		assertNotNull(((ImageView)list.getAdapter().getView(1, null, list).findViewById(R.id.VideoSample)).getDrawable());
		assertTrue(item.MediaInfo, item.MediaInfo.contains("<video width=\"320\" height=\"240\""));
		assertFalse(VideoData.isAudio(clip.getPath()));
		assertTrue(VideoData.isAudio(tone.getPath()));
		assertEquals("(2)", text(R.id.Count_AllVideos));
	}
}
