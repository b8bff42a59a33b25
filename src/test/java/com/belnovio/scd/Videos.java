package com.belnovio.scd;

import java.io.File;
import java.io.IOException;

/** Makes short test videos with the ffmpeg command (over 100 KB, so the list does not hide them). */
public final class Videos {
	public static File make(File file, int seconds, boolean audio) throws IOException, InterruptedException {
		file.getParentFile().mkdirs();
		String src = "testsrc=duration=" + seconds + ":size=320x240:rate=25";
		ProcessBuilder pb = audio
				? new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", src, "-f", "lavfi",
						"-i", "sine=duration=" + seconds, "-b:v", "800k", "-shortest", file.getAbsolutePath())
				: new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", src, "-b:v", "800k",
						file.getAbsolutePath());
		if (pb.inheritIO().start().waitFor() != 0)
			throw new IOException("ffmpeg failed for " + file);
		return file;
	}
}
