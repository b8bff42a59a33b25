/*
 * Stand-in for the app's FFmpeg library (libffmpeg_v7neon.so). It is linked against Debian's
 * FFmpeg (libavformat, libavcodec, libswscale, libavutil), so loading it loads FFmpeg, as the app
 * expects before it loads libanchor3jni.
 */
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/avutil.h>
#include <libswscale/swscale.h>

/* Versions of the FFmpeg libraries in use, one byte each of their major versions. */
unsigned ffmpeg_major_versions(void)
{
	return (AV_VERSION_MAJOR(avformat_version()) << 24) | (AV_VERSION_MAJOR(avcodec_version()) << 16)
			| (AV_VERSION_MAJOR(swscale_version()) << 8) | AV_VERSION_MAJOR(avutil_version());
}
