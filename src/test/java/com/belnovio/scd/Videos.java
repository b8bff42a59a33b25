package com.belnovio.scd;

import com.belnovio.scd.host.Phone;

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

	/** The file's size as the list shows it under 1 MB: whole KB. */
	public static String size(File file) {
		return file.length() / 1024 + "K";
	}

	/** The container's bit rate as ffprobe reads it from the file, in kbps as MediaInfo shows it. */
	public static String kbps(File file) throws IOException, InterruptedException {
		return Long.parseLong(Phone.probe(file, "bit_rate")) / 1024 + " kbps";
	}
}
