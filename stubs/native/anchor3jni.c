/*
 * Stand-in for the app's native decoder library (libanchor3jni_v7neon_16.so): the JNI side of
 * com.belnovio.scd.Anchor3JNILib, built against Debian's FFmpeg. FFmpeg reads durations, streams,
 * metadata, thumbnails and captured frames. Playback is a clock only: the position advances in real
 * time times the rate while playing, nothing is drawn to the Surface and no sound is made. A thread
 * per opened media feeds SubRip cues to Java (FeedSubtitle) and reports the end of the media
 * (NativeNofify with sub 304).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#include "srt.h"

#define JNIFN(name) Java_com_belnovio_scd_Anchor3JNILib_##name

/* Notification sub id for the end of the media (PlayerActivity.EVENT_MEDIA_END). */
#define EVENT_MEDIA_END 304
/* Box a thumbnail is fitted into, keeping the display aspect. */
#define THUMB_MAX_W 320
#define THUMB_MAX_H 240
/* Tick of the per-media thread. */
#define TICK_MS 20
#define MAX_SLOTS 256
#define MAX_SHOWN 8

enum { H_MINFO = 1, H_MEDIA, H_SUBTITLE, H_CAPTURE };

/* A decoded frame as RGB_565 (little endian, as Android's Bitmap keeps it), w*h*2 bytes. */
typedef struct {
	int w, h;
	double sar;
	uint8_t *bits;
} picture;

/* What a probe of a file finds. */
typedef struct {
	double duration;	/* seconds, 0 when unknown */
	int width, height;	/* of the main video stream, 0 without video */
	double sar;
	int *audio_index;	/* container indexes of the audio streams */
	char **audio_lang;
	int audio_count;
	int audio_best;		/* container index of the default audio stream, -1 without audio */
	int audio_rate, audio_channels;	/* of the default audio stream */
	char *xml;		/* MInfoGetMetadata text */
} probe_info;

/* A MInfoOpen handle. */
typedef struct {
	probe_info info;
	picture thumb;
} minfo;

/* A MediaOpen or MediaOpenSubtitle handle (the latter has no path and no thread). */
typedef struct {
	int id;
	char *path;
	probe_info info;
	int audio_cur;
	int playing, ended;
	double base_pos, base_time;	/* position at base_time (monotonic seconds) */
	float rate;
	srt_track sub;
	int shown[MAX_SHOWN];	/* cues fed last */
	int shown_count;
	jobject surface;
	int surface_w, surface_h;
	pthread_t thread;
	int has_thread, quit;
	pthread_cond_t cond;
} media;

typedef struct {
	int id;
	int type;
	void *p;
} slot;

static slot g_slots[MAX_SLOTS];
static int g_next_id = 1;
/* Guards the handle table and every media state; never held while calling Java. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static JavaVM *g_vm;
static jclass g_class;
static jmethodID g_get_instance, g_feed_subtitle, g_native_notify;

/* ---------------------------------------------------------------- helpers */

static double now_seconds(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Java string to standard UTF-8 (malloc'd), NULL for null. */
static char *jstring_utf8(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	char *out = malloc((size_t)n * 3 + 1);
	size_t o = 0;
	for (jsize i = 0; i < n; i++) {
		uint32_t u = c[i];
		if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		if (u < 0x80) {
			out[o++] = u;
		} else if (u < 0x800) {
			out[o++] = 0xC0 | (u >> 6);
			out[o++] = 0x80 | (u & 0x3F);
		} else if (u < 0x10000) {
			out[o++] = 0xE0 | (u >> 12);
			out[o++] = 0x80 | ((u >> 6) & 0x3F);
			out[o++] = 0x80 | (u & 0x3F);
		} else {
			out[o++] = 0xF0 | (u >> 18);
			out[o++] = 0x80 | ((u >> 12) & 0x3F);
			out[o++] = 0x80 | ((u >> 6) & 0x3F);
			out[o++] = 0x80 | (u & 0x3F);
		}
	}
	out[o] = '\0';
	(*env)->ReleaseStringChars(env, s, c);
	return out;
}

/* Standard UTF-8 to a Java string; invalid bytes become U+FFFD. */
static jstring utf8_jstring(JNIEnv *env, const char *s)
{
	size_t len = strlen(s);
	jchar *out = malloc((len + 1) * sizeof(jchar));
	jsize o = 0;
	const unsigned char *p = (const unsigned char *)s, *end = p + len;
	while (p < end) {
		uint32_t u = *p;
		int extra = u < 0x80 ? 0 : (u & 0xE0) == 0xC0 ? 1 : (u & 0xF0) == 0xE0 ? 2 : (u & 0xF8) == 0xF0 ? 3 : -1;
		if (extra < 0 || p + extra >= end) {
			out[o++] = 0xFFFD;
			p++;
			continue;
		}
		u = extra ? u & (0x3F >> extra) : u;
		int ok = 1;
		for (int k = 1; k <= extra; k++) {
			if ((p[k] & 0xC0) != 0x80) {
				ok = 0;
				break;
			}
			u = (u << 6) | (p[k] & 0x3F);
		}
		if (!ok) {
			out[o++] = 0xFFFD;
			p++;
			continue;
		}
		p += extra + 1;
		if (u >= 0x10000) {
			u -= 0x10000;
			out[o++] = 0xD800 + (u >> 10);
			out[o++] = 0xDC00 + (u & 0x3FF);
		} else {
			out[o++] = u;
		}
	}
	jstring js = (*env)->NewString(env, out, o);
	free(out);
	return js;
}

static jbyteArray bytes_array(JNIEnv *env, const void *data, size_t len)
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
	if (a && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, (jsize)len, data);
	return a;
}

/* Appends printf output to a growing string. */
static void str_appendf(char **s, size_t *len, const char *fmt, ...)
{
	va_list ap, ap2;
	va_start(ap, fmt);
	va_copy(ap2, ap);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	*s = realloc(*s, *len + n + 1);
	vsnprintf(*s + *len, n + 1, fmt, ap2);
	va_end(ap2);
	*len += n;
}

/* Appends text with the characters special to JSON strings and XML attributes escaped. */
static void str_append_escaped(char **s, size_t *len, const char *text, int json)
{
	for (const char *p = text; *p; p++) {
		unsigned char c = *p;
		if (json && (c == '"' || c == '\\'))
			str_appendf(s, len, "\\%c", c);
		else if (json && c < 0x20)
			str_appendf(s, len, "\\u%04x", c);
		else if (!json && c == '"')
			str_appendf(s, len, "&quot;");
		else if (!json && c == '&')
			str_appendf(s, len, "&amp;");
		else if (!json && c == '<')
			str_appendf(s, len, "&lt;");
		else
			str_appendf(s, len, "%c", c);
	}
}

/* ---------------------------------------------------------------- handle table */

static int slot_add(int type, void *p)
{
	int id = 0;
	pthread_mutex_lock(&g_lock);
	for (int i = 0; i < MAX_SLOTS; i++) {
		if (g_slots[i].id == 0) {
			id = g_next_id++;
			if (g_next_id <= 0)
				g_next_id = 1;
			g_slots[i].id = id;
			g_slots[i].type = type;
			g_slots[i].p = p;
			if (type == H_MEDIA || type == H_SUBTITLE)
				((media *)p)->id = id;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	return id;
}

/* Looks a handle up; call with g_lock held. */
static void *slot_get(int id, int type)
{
	if (id <= 0)
		return NULL;
	for (int i = 0; i < MAX_SLOTS; i++)
		if (g_slots[i].id == id && g_slots[i].type == type)
			return g_slots[i].p;
	return NULL;
}

/* Looks a media or subtitle handle up; call with g_lock held. */
static media *media_get(int id)
{
	media *m = slot_get(id, H_MEDIA);
	return m ? m : slot_get(id, H_SUBTITLE);
}

/* Clears the table entry of a handle; call with g_lock held. */
static void slot_clear(int id)
{
	for (int i = 0; i < MAX_SLOTS; i++) {
		if (g_slots[i].id == id) {
			g_slots[i].id = 0;
			g_slots[i].p = NULL;
		}
	}
}

/* Takes a handle of the given type out of the table and returns its object, or NULL. */
static void *slot_take(int id, int type)
{
	pthread_mutex_lock(&g_lock);
	void *p = slot_get(id, type);
	if (p)
		slot_clear(id);
	pthread_mutex_unlock(&g_lock);
	return p;
}

/* ---------------------------------------------------------------- FFmpeg work */

static void probe_free(probe_info *info)
{
	for (int i = 0; i < info->audio_count; i++)
		free(info->audio_lang[i]);
	free(info->audio_lang);
	free(info->audio_index);
	free(info->xml);
	memset(info, 0, sizeof(*info));
}

/* The main video stream, leaving out cover pictures; -1 when there is none. */
static int main_video_stream(AVFormatContext *fmt)
{
	int best = -1;
	int64_t best_area = -1;
	for (unsigned i = 0; i < fmt->nb_streams; i++) {
		AVCodecParameters *par = fmt->streams[i]->codecpar;
		if (par->codec_type != AVMEDIA_TYPE_VIDEO || (fmt->streams[i]->disposition & AV_DISPOSITION_ATTACHED_PIC))
			continue;
		int64_t area = (int64_t)par->width * par->height;
		if (area > best_area) {
			best = i;
			best_area = area;
		}
	}
	return best;
}

/* Opens path with FFmpeg and fills info; returns 0 when FFmpeg cannot read it. */
static int probe_file(const char *path, probe_info *info)
{
	AVFormatContext *fmt = NULL;
	memset(info, 0, sizeof(*info));
	info->audio_best = -1;
	info->sar = 1.0;
	if (!path || avformat_open_input(&fmt, path, NULL, NULL) < 0)
		return 0;
	if (avformat_find_stream_info(fmt, NULL) < 0) {
		avformat_close_input(&fmt);
		return 0;
	}

	if (fmt->duration != AV_NOPTS_VALUE && fmt->duration > 0) {
		info->duration = fmt->duration / (double)AV_TIME_BASE;
	} else {
		for (unsigned i = 0; i < fmt->nb_streams; i++) {
			AVStream *st = fmt->streams[i];
			if (st->duration != AV_NOPTS_VALUE && st->duration > 0)
				info->duration = fmax(info->duration, st->duration * av_q2d(st->time_base));
		}
	}

	int vs = main_video_stream(fmt);
	info->audio_best = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	if (vs < 0 && info->audio_best < 0) {
		// Neither video nor audio (a subtitle file, for one): not media.
		avformat_close_input(&fmt);
		return 0;
	}
	if (info->audio_best < 0)
		info->audio_best = -1;
	AVCodecParameters *vpar = vs >= 0 ? fmt->streams[vs]->codecpar : NULL;
	if (vpar) {
		info->width = vpar->width;
		info->height = vpar->height;
		AVRational sar = av_guess_sample_aspect_ratio(fmt, fmt->streams[vs], NULL);
		if (sar.num > 0 && sar.den > 0)
			info->sar = av_q2d(sar);
	}

	info->audio_index = calloc(fmt->nb_streams + 1, sizeof(int));
	info->audio_lang = calloc(fmt->nb_streams + 1, sizeof(char *));
	for (unsigned i = 0; i < fmt->nb_streams; i++) {
		if (fmt->streams[i]->codecpar->codec_type != AVMEDIA_TYPE_AUDIO)
			continue;
		AVDictionaryEntry *lang = av_dict_get(fmt->streams[i]->metadata, "language", NULL, 0);
		info->audio_index[info->audio_count] = i;
		info->audio_lang[info->audio_count] = strdup(lang && lang->value[0] ? lang->value : "und");
		info->audio_count++;
	}

	int64_t bitrate = fmt->bit_rate;
	if (bitrate <= 0 && info->duration > 0) {
		int64_t size = fmt->pb ? avio_size(fmt->pb) : -1;
		if (size > 0)
			bitrate = (int64_t)(size * 8 / info->duration);
	}
	size_t len = 0;
	str_appendf(&info->xml, &len, "<media bitrate=\"%lld\">", (long long)(bitrate > 0 ? bitrate : 0));
	if (vpar) {
		str_appendf(&info->xml, &len, "<video width=\"%d\" height=\"%d\" type=\"", vpar->width, vpar->height);
		str_append_escaped(&info->xml, &len, avcodec_get_name(vpar->codec_id), 0);
		str_appendf(&info->xml, &len, "\"/>");
	}
	if (info->audio_best >= 0) {
		AVCodecParameters *apar = fmt->streams[info->audio_best]->codecpar;
		info->audio_rate = apar->sample_rate;
		info->audio_channels = apar->ch_layout.nb_channels;
		str_appendf(&info->xml, &len, "<audio type=\"");
		str_append_escaped(&info->xml, &len, avcodec_get_name(apar->codec_id), 0);
		str_appendf(&info->xml, &len, "\" channels=\"%d\" rate=\"%d\"/>", apar->ch_layout.nb_channels,
				apar->sample_rate);
	}
	str_appendf(&info->xml, &len, "</media>");

	avformat_close_input(&fmt);
	return 1;
}

/* Converts frame to RGB_565 of size w x h into pic->bits; returns 0 on failure. */
static int frame_to_rgb565(AVFrame *frame, int w, int h, picture *pic)
{
	struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format, w, h,
			AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
	if (!sws)
		return 0;
	uint8_t *dst[4];
	int dst_lines[4];
	int ok = 0;
	if (av_image_alloc(dst, dst_lines, w, h, AV_PIX_FMT_RGB565LE, 32) >= 0) {
		sws_scale(sws, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height, dst, dst_lines);
		pic->bits = malloc((size_t)w * h * 2);
		for (int y = 0; y < h; y++)
			memcpy(pic->bits + (size_t)y * w * 2, dst[0] + (size_t)y * dst_lines[0], (size_t)w * 2);
		pic->w = w;
		pic->h = h;
		ok = 1;
		av_freep(&dst[0]);
	}
	sws_freeContext(sws);
	return ok;
}

/*
 * Decodes the video frame shown at t seconds (the last frame when t is past the end; a cover
 * picture for audio files that have one). With max_w > 0 the frame is fitted into max_w x max_h at
 * its display aspect (sar becomes 1); otherwise it keeps its coded size and sar. Returns 0 when
 * there is no video or nothing decodes.
 */
static int decode_picture(const char *path, double t, int max_w, int max_h, picture *pic)
{
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	AVPacket *pkt = NULL;
	AVFrame *frame = NULL, *kept = NULL;
	int ok = 0, have = 0;
	memset(pic, 0, sizeof(*pic));
	pic->sar = 1.0;

	if (avformat_open_input(&fmt, path, NULL, NULL) < 0)
		return 0;
	if (avformat_find_stream_info(fmt, NULL) < 0)
		goto done;
	int vs = main_video_stream(fmt);
	if (vs < 0)
		vs = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	if (vs < 0)
		goto done;
	AVStream *st = fmt->streams[vs];
	const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
	if (!codec || !(dec = avcodec_alloc_context3(codec)))
		goto done;
	if (avcodec_parameters_to_context(dec, st->codecpar) < 0 || avcodec_open2(dec, codec, NULL) < 0)
		goto done;
	for (unsigned i = 0; i < fmt->nb_streams; i++)
		if ((int)i != vs)
			fmt->streams[i]->discard = AVDISCARD_ALL;

	int64_t start = st->start_time != AV_NOPTS_VALUE ? st->start_time : 0;
	double tb = av_q2d(st->time_base);
	if (st->disposition & AV_DISPOSITION_ATTACHED_PIC)
		t = 0;
	if (t > 0) {
		int64_t ts = start + (int64_t)(t / tb);
		if (av_seek_frame(fmt, vs, ts, AVSEEK_FLAG_BACKWARD) >= 0)
			avcodec_flush_buffers(dec);
	}
	// A frame counts as the one shown at t when it starts no later than half a frame after t.
	double half = 0.02;
	if (st->avg_frame_rate.num > 0 && st->avg_frame_rate.den > 0)
		half = 0.5 / av_q2d(st->avg_frame_rate);

	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	kept = av_frame_alloc();
	if (!pkt || !frame || !kept)
		goto done;
	int eof = 0, reached = 0, packets = 0;
	while (!reached) {
		if (!eof) {
			// A bound on the packets read keeps a failed seek in a long file from decoding it all.
			if (av_read_frame(fmt, pkt) < 0 || ++packets > 20000) {
				eof = 1;
				avcodec_send_packet(dec, NULL);
			} else {
				int mine = pkt->stream_index == vs;
				if (mine)
					avcodec_send_packet(dec, pkt);
				av_packet_unref(pkt);
				if (!mine)
					continue;
			}
		}
		int r;
		while ((r = avcodec_receive_frame(dec, frame)) >= 0) {
			av_frame_unref(kept);
			av_frame_move_ref(kept, frame);
			have = 1;
			int64_t pts = kept->best_effort_timestamp;
			if (pts == AV_NOPTS_VALUE || (pts - start) * tb + half >= t) {
				reached = 1;
				break;
			}
		}
		if (eof && !reached)
			break;
	}
	if (!have)
		goto done;

	AVRational sar = av_guess_sample_aspect_ratio(fmt, st, kept);
	double sar_value = sar.num > 0 && sar.den > 0 ? av_q2d(sar) : 1.0;
	int w = kept->width, h = kept->height;
	if (max_w > 0) {
		double dw = w * sar_value;
		double scale = fmin(1.0, fmin(max_w / dw, max_h / (double)h));
		w = (int)lround(dw * scale);
		h = (int)lround(h * scale);
		if (w < 1)
			w = 1;
		if (h < 1)
			h = 1;
		sar_value = 1.0;
	}
	ok = frame_to_rgb565(kept, w, h, pic);
	pic->sar = sar_value;

done:
	av_frame_free(&frame);
	av_frame_free(&kept);
	av_packet_free(&pkt);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	return ok;
}

/* ---------------------------------------------------------------- Java callbacks */

/* Finds the Java class and methods once, from the class loader that loaded the library or thiz. */
static void bind_class(JNIEnv *env, jclass cls)
{
	if (g_class || !cls)
		return;
	jmethodID get_instance = (*env)->GetStaticMethodID(env, cls, "getInstance", "()Lcom/belnovio/scd/Anchor3JNILib;");
	jmethodID feed = (*env)->GetMethodID(env, cls, "FeedSubtitle", "(ILjava/lang/String;)V");
	jmethodID notify = (*env)->GetMethodID(env, cls, "NativeNofify", "(III)V");
	if (!get_instance || !feed || !notify) {
		(*env)->ExceptionClear(env);
		return;
	}
	g_get_instance = get_instance;
	g_feed_subtitle = feed;
	g_native_notify = notify;
	g_class = (*env)->NewGlobalRef(env, cls);
}

static void bind_from(JNIEnv *env, jobject thiz)
{
	if (g_class || !thiz)
		return;
	pthread_mutex_lock(&g_lock);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	bind_class(env, cls);
	(*env)->DeleteLocalRef(env, cls);
	pthread_mutex_unlock(&g_lock);
}

static jobject java_instance(JNIEnv *env)
{
	if (!g_class)
		return NULL;
	jobject obj = (*env)->CallStaticObjectMethod(env, g_class, g_get_instance);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return obj;
}

/* Calls Anchor3JNILib.getInstance().FeedSubtitle(duration_ms, text). */
static void java_feed_subtitle(JNIEnv *env, int duration_ms, const char *text)
{
	jobject obj = java_instance(env);
	if (!obj)
		return;
	jstring js = utf8_jstring(env, text);
	(*env)->CallVoidMethod(env, obj, g_feed_subtitle, (jint)duration_ms, js);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, js);
	(*env)->DeleteLocalRef(env, obj);
}

/* Calls Anchor3JNILib.getInstance().NativeNofify(msg, sub, data). */
static void java_notify(JNIEnv *env, int msg, int sub, int data)
{
	jobject obj = java_instance(env);
	if (!obj)
		return;
	(*env)->CallVoidMethod(env, obj, g_native_notify, (jint)msg, (jint)sub, (jint)data);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, obj);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env = NULL;
	g_vm = vm;
	av_log_set_level(AV_LOG_ERROR);
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	// From here FindClass uses the loader of the class that loaded this library (the app's loader),
	// which a native thread could not reach.
	jclass cls = (*env)->FindClass(env, "com/belnovio/scd/Anchor3JNILib");
	if (cls) {
		bind_class(env, cls);
		(*env)->DeleteLocalRef(env, cls);
	} else {
		(*env)->ExceptionClear(env);
	}
	return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- media clock and subtitles */

/* Current position in seconds; call with g_lock held. */
static double media_pos(media *m)
{
	double pos = m->base_pos;
	if (m->playing)
		pos += (now_seconds() - m->base_time) * m->rate;
	if (m->info.duration > 0 && pos > m->info.duration)
		pos = m->info.duration;
	return pos < 0 ? 0 : pos;
}

/* Moves the clock to pos, keeping the play state; call with g_lock held. */
static void media_set_pos(media *m, double pos)
{
	if (pos < 0)
		pos = 0;
	if (m->info.duration > 0 && pos > m->info.duration)
		pos = m->info.duration;
	m->base_pos = pos;
	m->base_time = now_seconds();
	if (m->info.duration <= 0 || pos < m->info.duration)
		m->ended = 0;
}

/*
 * Works out the cues shown at t. When they differ from the ones fed last (or force is set), returns
 * 1 with *text (malloc'd, "" when no cue is shown) and *duration_ms (time left of the shortest
 * shown cue). Call with g_lock held.
 */
static int subtitle_update(media *m, double t, int force, char **text, int *duration_ms)
{
	if (m->sub.count == 0)
		return 0;
	int t_ms = (int)lround(t * 1000.0);
	int idx[MAX_SHOWN];
	int n = srt_active(&m->sub, t_ms, idx, MAX_SHOWN);
	if (n > MAX_SHOWN)
		n = MAX_SHOWN;
	if (!force && n == m->shown_count && memcmp(idx, m->shown, n * sizeof(int)) == 0)
		return 0;
	memcpy(m->shown, idx, n * sizeof(int));
	m->shown_count = n;

	size_t len = 0;
	*text = strdup("");
	int left = 0;
	for (int i = 0; i < n; i++) {
		srt_cue *cue = &m->sub.cues[idx[i]];
		str_appendf(text, &len, "%s%s", i > 0 ? "\n" : "", cue->text);
		int cue_left = cue->end_ms - t_ms;
		if (i == 0 || cue_left < left)
			left = cue_left;
	}
	*duration_ms = left;
	return 1;
}

/* Per-media thread: feeds subtitle cues as the clock moves and reports the end of the media. */
static void *media_thread(void *arg)
{
	media *m = arg;
	JNIEnv *env = NULL;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "anchor3jni-media", NULL };
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK)
		env = NULL;

	pthread_mutex_lock(&g_lock);
	while (!m->quit) {
		double pos = media_pos(m);
		int end = 0;
		if (m->playing && m->info.duration > 0 && pos >= m->info.duration && !m->ended) {
			m->base_pos = m->info.duration;
			m->playing = 0;
			m->ended = 1;
			end = 1;
		}
		char *text = NULL;
		int duration_ms = 0;
		int feed = subtitle_update(m, pos, 0, &text, &duration_ms);
		int id = m->id;
		if ((end || feed) && env) {
			pthread_mutex_unlock(&g_lock);
			if (feed)
				java_feed_subtitle(env, duration_ms, text);
			if (end)
				java_notify(env, id, EVENT_MEDIA_END, 0);
			pthread_mutex_lock(&g_lock);
		}
		free(text);
		if (m->quit)
			break;
		struct timespec until;
		clock_gettime(CLOCK_MONOTONIC, &until);
		until.tv_nsec += TICK_MS * 1000000L;
		if (until.tv_nsec >= 1000000000L) {
			until.tv_sec++;
			until.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&m->cond, &g_lock, &until);
	}
	pthread_mutex_unlock(&g_lock);

	if (env)
		(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static media *media_new(void)
{
	media *m = calloc(1, sizeof(media));
	m->rate = 1.0f;
	m->shown_count = 0;
	m->audio_cur = -1;
	m->info.sar = 1.0;
	m->info.audio_best = -1;
	pthread_condattr_t attr;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&m->cond, &attr);
	pthread_condattr_destroy(&attr);
	return m;
}

static void media_free(JNIEnv *env, media *m)
{
	if (m->surface)
		(*env)->DeleteGlobalRef(env, m->surface);
	srt_free(&m->sub);
	probe_free(&m->info);
	pthread_cond_destroy(&m->cond);
	free(m->path);
	free(m);
}

/* ---------------------------------------------------------------- MInfo */

JNIEXPORT jint JNICALL JNIFN(MInfoOpen)(JNIEnv *env, jobject thiz, jstring filename)
{
	char *path = jstring_utf8(env, filename);
	minfo *mi = calloc(1, sizeof(minfo));
	int id = 0;
	if (path && probe_file(path, &mi->info)) {
		// The thumbnail is the frame at 1 s, or the middle of shorter files.
		double t = mi->info.duration > 2.0 ? 1.0 : mi->info.duration / 2;
		decode_picture(path, t, THUMB_MAX_W, THUMB_MAX_H, &mi->thumb);
		id = slot_add(H_MINFO, mi);
	}
	if (id <= 0) {
		probe_free(&mi->info);
		free(mi->thumb.bits);
		free(mi);
	}
	free(path);
	return id;
}

JNIEXPORT jlong JNICALL JNIFN(MInfoGetDuration)(JNIEnv *env, jobject thiz, jint worker)
{
	jlong ms = 0;
	pthread_mutex_lock(&g_lock);
	minfo *mi = slot_get(worker, H_MINFO);
	if (mi)
		ms = (jlong)llround(mi->info.duration * 1000.0);
	pthread_mutex_unlock(&g_lock);
	return ms;
}

JNIEXPORT jint JNICALL JNIFN(MInfoGetThumnailWidth)(JNIEnv *env, jobject thiz, jint worker)
{
	int w = 0;
	pthread_mutex_lock(&g_lock);
	minfo *mi = slot_get(worker, H_MINFO);
	if (mi && mi->thumb.bits)
		w = mi->thumb.w;
	pthread_mutex_unlock(&g_lock);
	return w;
}

JNIEXPORT jint JNICALL JNIFN(MInfoGetThumnailHeight)(JNIEnv *env, jobject thiz, jint worker)
{
	int h = 0;
	pthread_mutex_lock(&g_lock);
	minfo *mi = slot_get(worker, H_MINFO);
	if (mi && mi->thumb.bits)
		h = mi->thumb.h;
	pthread_mutex_unlock(&g_lock);
	return h;
}

JNIEXPORT jbyteArray JNICALL JNIFN(MInfoGetThumnailBits)(JNIEnv *env, jobject thiz, jint worker)
{
	jbyteArray a = NULL;
	pthread_mutex_lock(&g_lock);
	minfo *mi = slot_get(worker, H_MINFO);
	if (mi && mi->thumb.bits)
		a = bytes_array(env, mi->thumb.bits, (size_t)mi->thumb.w * mi->thumb.h * 2);
	pthread_mutex_unlock(&g_lock);
	return a;
}

JNIEXPORT jbyteArray JNICALL JNIFN(MInfoGetMetadata)(JNIEnv *env, jobject thiz, jint worker)
{
	jbyteArray a = NULL;
	pthread_mutex_lock(&g_lock);
	minfo *mi = slot_get(worker, H_MINFO);
	if (mi && mi->info.xml)
		a = bytes_array(env, mi->info.xml, strlen(mi->info.xml));
	pthread_mutex_unlock(&g_lock);
	return a;
}

JNIEXPORT void JNICALL JNIFN(MInfoClose)(JNIEnv *env, jobject thiz, jint worker)
{
	minfo *mi = slot_take(worker, H_MINFO);
	if (!mi)
		return;
	probe_free(&mi->info);
	free(mi->thumb.bits);
	free(mi);
}

/* ---------------------------------------------------------------- Media */

JNIEXPORT jint JNICALL JNIFN(MediaOpen)(JNIEnv *env, jobject thiz, jstring filename, jdouble pos,
		jstring subtitle, jint rendertype, jint sdk_version)
{
	bind_from(env, thiz);
	media *m = media_new();
	m->path = jstring_utf8(env, filename);
	if (!m->path || !probe_file(m->path, &m->info)) {
		media_free(env, m);
		return 0;
	}
	m->audio_cur = m->info.audio_best;
	char *sub_path = jstring_utf8(env, subtitle);
	if (sub_path && sub_path[0])
		srt_load(sub_path, &m->sub);
	free(sub_path);
	media_set_pos(m, pos);

	int id = slot_add(H_MEDIA, m);
	if (id <= 0) {
		media_free(env, m);
		return 0;
	}
	if (pthread_create(&m->thread, NULL, media_thread, m) == 0)
		m->has_thread = 1;
	// The sound output is the app's AudioTrack, made through its newAudioTrack (nothing is
	// written to it here).
	if (m->info.audio_best >= 0) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		jmethodID make = (*env)->GetMethodID(env, cls, "newAudioTrack", "(III)Landroid/media/AudioTrack;");
		jobject track = make ? (*env)->CallObjectMethod(env, thiz, make, (jint)m->info.audio_rate,
				(jint)m->info.audio_channels, (jint)4096) : NULL;
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		if (track)
			(*env)->DeleteLocalRef(env, track);
		(*env)->DeleteLocalRef(env, cls);
	}
	return id;
}

JNIEXPORT jint JNICALL JNIFN(MediaOpenSubtitle)(JNIEnv *env, jobject thiz, jstring filename, jdouble start,
		jint sdk_version)
{
	bind_from(env, thiz);
	media *m = media_new();
	char *path = jstring_utf8(env, filename);
	int cues = path ? srt_load(path, &m->sub) : 0;
	free(path);
	if (cues <= 0) {
		media_free(env, m);
		return 0;
	}
	// The start value comes in milliseconds (the player's start position); SetSubtitleClock moves
	// the clock from then on.
	media_set_pos(m, start / 1000.0);
	int id = slot_add(H_SUBTITLE, m);
	if (id <= 0)
		media_free(env, m);
	return id;
}

JNIEXPORT void JNICALL JNIFN(SetSubtitleClock)(JNIEnv *env, jobject thiz, jint worker, jdouble pos, jboolean reset)
{
	bind_from(env, thiz);
	char *text = NULL;
	int duration_ms = 0, feed = 0;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m) {
		// A subtitle-only handle takes its clock from here; a media handle keeps its own.
		if (!m->has_thread)
			media_set_pos(m, pos);
		feed = subtitle_update(m, pos, reset, &text, &duration_ms);
	}
	pthread_mutex_unlock(&g_lock);
	if (feed)
		java_feed_subtitle(env, duration_ms, text);
	free(text);
}

JNIEXPORT void JNICALL JNIFN(MediaClose)(JNIEnv *env, jobject thiz, jint handle)
{
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m) {
		slot_clear(handle);
		m->quit = 1;
		pthread_cond_signal(&m->cond);
	}
	pthread_mutex_unlock(&g_lock);
	if (!m)
		return;
	if (m->has_thread)
		pthread_join(m->thread, NULL);
	media_free(env, m);
}

JNIEXPORT void JNICALL JNIFN(MediaPlay)(JNIEnv *env, jobject thiz, jint handle)
{
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m && !m->playing) {
		m->base_time = now_seconds();
		m->playing = 1;
		pthread_cond_signal(&m->cond);
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNIFN(MediaPause)(JNIEnv *env, jobject thiz, jint handle)
{
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m && m->playing) {
		m->base_pos = media_pos(m);
		m->base_time = now_seconds();
		m->playing = 0;
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNIFN(MediaSeek)(JNIEnv *env, jobject thiz, jint handle, jdouble pos)
{
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m) {
		media_set_pos(m, pos);
		pthread_cond_signal(&m->cond);
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jdouble JNICALL JNIFN(MediaGetPos)(JNIEnv *env, jobject thiz, jint handle)
{
	double pos = 0;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m)
		pos = media_pos(m);
	pthread_mutex_unlock(&g_lock);
	return pos;
}

JNIEXPORT jdouble JNICALL JNIFN(MediaGetDuration)(JNIEnv *env, jobject thiz, jint handle)
{
	double d = 0;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m)
		d = m->info.duration;
	pthread_mutex_unlock(&g_lock);
	return d;
}

JNIEXPORT jfloat JNICALL JNIFN(MediaGetRate)(JNIEnv *env, jobject thiz, jint handle)
{
	float rate = 1.0f;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m)
		rate = m->rate;
	pthread_mutex_unlock(&g_lock);
	return rate;
}

JNIEXPORT void JNICALL JNIFN(MediaSetRate)(JNIEnv *env, jobject thiz, jint handle, jfloat rate)
{
	pthread_mutex_lock(&g_lock);
	media *m = media_get(handle);
	if (m && rate > 0) {
		// The clock is rebased so the time played so far keeps the old rate.
		m->base_pos = media_pos(m);
		m->base_time = now_seconds();
		m->rate = rate;
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL JNIFN(MediaGetVideoWidth)(JNIEnv *env, jobject thiz, jint worker)
{
	int w = 0;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m)
		w = m->info.width;
	pthread_mutex_unlock(&g_lock);
	return w;
}

JNIEXPORT jint JNICALL JNIFN(MediaGetVideoHeight)(JNIEnv *env, jobject thiz, jint worker)
{
	int h = 0;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m)
		h = m->info.height;
	pthread_mutex_unlock(&g_lock);
	return h;
}

JNIEXPORT jdouble JNICALL JNIFN(MediaGetVideoSAR)(JNIEnv *env, jobject thiz, jint worker)
{
	double sar = 1.0;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m)
		sar = m->info.sar;
	pthread_mutex_unlock(&g_lock);
	return sar;
}

JNIEXPORT void JNICALL JNIFN(SetSurface)(JNIEnv *env, jobject thiz, jint id, jobject surface, jint width, jint height)
{
	// The surface is only kept (nothing is drawn); a null surface detaches the old one.
	jobject ref = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
	jobject old = ref;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(id);
	if (m) {
		old = m->surface;
		m->surface = ref;
		m->surface_w = surface ? width : 0;
		m->surface_h = surface ? height : 0;
	}
	pthread_mutex_unlock(&g_lock);
	if (old)
		(*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT jbyteArray JNICALL JNIFN(GetAudioTracks)(JNIEnv *env, jobject thiz, jint worker)
{
	jbyteArray a = NULL;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m) {
		char *json = NULL;
		size_t len = 0;
		str_appendf(&json, &len, "{\"audiotracks\":[");
		for (int i = 0; i < m->info.audio_count; i++) {
			str_appendf(&json, &len, "%s{\"index\":%d,\"language\":\"", i > 0 ? "," : "", m->info.audio_index[i]);
			str_append_escaped(&json, &len, m->info.audio_lang[i], 1);
			str_appendf(&json, &len, "\"}");
		}
		str_appendf(&json, &len, "]}");
		a = bytes_array(env, json, len);
		free(json);
	}
	pthread_mutex_unlock(&g_lock);
	return a;
}

JNIEXPORT jint JNICALL JNIFN(GetAudioTrack)(JNIEnv *env, jobject thiz, jint worker)
{
	int cur = -1;
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m)
		cur = m->audio_cur;
	pthread_mutex_unlock(&g_lock);
	return cur;
}

JNIEXPORT void JNICALL JNIFN(SetAudioTrack)(JNIEnv *env, jobject thiz, jint worker, jint id)
{
	pthread_mutex_lock(&g_lock);
	media *m = media_get(worker);
	if (m) {
		// Only the index of an audio stream of this media is taken.
		for (int i = 0; i < m->info.audio_count; i++)
			if (m->info.audio_index[i] == id)
				m->audio_cur = id;
	}
	pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------- Capture */

JNIEXPORT jint JNICALL JNIFN(MediaCapture)(JNIEnv *env, jobject thiz, jint worker)
{
	char *path = NULL;
	double pos = 0;
	pthread_mutex_lock(&g_lock);
	media *m = slot_get(worker, H_MEDIA);
	if (m && m->info.width > 0) {
		path = strdup(m->path);
		pos = media_pos(m);
	}
	pthread_mutex_unlock(&g_lock);
	if (!path)
		return 0;

	picture *pic = calloc(1, sizeof(picture));
	int id = 0;
	if (decode_picture(path, pos, 0, 0, pic))
		id = slot_add(H_CAPTURE, pic);
	if (id <= 0) {
		free(pic->bits);
		free(pic);
	}
	free(path);
	return id;
}

JNIEXPORT jbyteArray JNICALL JNIFN(CaptureBits)(JNIEnv *env, jobject thiz, jint worker)
{
	jbyteArray a = NULL;
	pthread_mutex_lock(&g_lock);
	picture *pic = slot_get(worker, H_CAPTURE);
	if (pic)
		a = bytes_array(env, pic->bits, (size_t)pic->w * pic->h * 2);
	pthread_mutex_unlock(&g_lock);
	return a;
}

JNIEXPORT jint JNICALL JNIFN(CaptureWidth)(JNIEnv *env, jobject thiz, jint worker)
{
	int w = 0;
	pthread_mutex_lock(&g_lock);
	picture *pic = slot_get(worker, H_CAPTURE);
	if (pic)
		w = pic->w;
	pthread_mutex_unlock(&g_lock);
	return w;
}

JNIEXPORT jint JNICALL JNIFN(CaptureHeight)(JNIEnv *env, jobject thiz, jint worker)
{
	int h = 0;
	pthread_mutex_lock(&g_lock);
	picture *pic = slot_get(worker, H_CAPTURE);
	if (pic)
		h = pic->h;
	pthread_mutex_unlock(&g_lock);
	return h;
}

JNIEXPORT jdouble JNICALL JNIFN(CaptureSAR)(JNIEnv *env, jobject thiz, jint worker)
{
	double sar = 1.0;
	pthread_mutex_lock(&g_lock);
	picture *pic = slot_get(worker, H_CAPTURE);
	if (pic)
		sar = pic->sar;
	pthread_mutex_unlock(&g_lock);
	return sar;
}

JNIEXPORT void JNICALL JNIFN(CaptureClose)(JNIEnv *env, jobject thiz, jint worker)
{
	picture *pic = slot_take(worker, H_CAPTURE);
	if (!pic)
		return;
	free(pic->bits);
	free(pic);
}
