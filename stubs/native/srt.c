/*
 * Stand-in for the subtitle reader of the app's native decoder library (libanchor3jni): parses
 * SubRip (.srt) files in UTF-8 (a BOM and CR/LF line ends are accepted). Markup such as <i>...</i>
 * or {\an8} is dropped from the text, since Java shows it as plain text.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "srt.h"

/* Reads the whole file into a NUL-terminated buffer, or NULL. */
static char *read_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	size_t cap = 65536, len = 0;
	char *buf = malloc(cap + 1);
	while (buf) {
		size_t n = fread(buf + len, 1, cap - len, f);
		len += n;
		if (len < cap)
			break;
		cap *= 2;
		char *nb = realloc(buf, cap + 1);
		if (!nb)
			free(buf);
		buf = nb;
	}
	fclose(f);
	if (buf)
		buf[len] = '\0';
	return buf;
}

/*
 * Parses a time such as 00:01:02,500 (a dot is accepted for the comma) at *p and moves *p past it.
 * Returns milliseconds, or -1 when *p holds no time.
 */
static int parse_time(const char **p)
{
	const char *s = *p;
	long part[3] = { 0, 0, 0 };
	int n = 0;
	while (*s == ' ' || *s == '\t')
		s++;
	for (n = 0; n < 3; n++) {
		if (!isdigit((unsigned char)*s))
			return -1;
		while (isdigit((unsigned char)*s))
			part[n] = part[n] * 10 + (*s++ - '0');
		if (n < 2) {
			if (*s != ':')
				return -1;
			s++;
		}
	}
	long ms = 0;
	if (*s == ',' || *s == '.') {
		s++;
		// The fraction is read as decimal digits, so ",5" is 500 ms and ",500" too.
		long scale = 100;
		while (isdigit((unsigned char)*s)) {
			ms += (*s++ - '0') * scale;
			scale /= 10;
		}
	}
	*p = s;
	return (int)(((part[0] * 60 + part[1]) * 60 + part[2]) * 1000 + ms);
}

/* Copies len bytes of line to out without markup; returns the bytes written. */
static size_t copy_plain(char *out, const char *line, size_t len)
{
	size_t o = 0;
	for (size_t i = 0; i < len; i++) {
		char c = line[i];
		if (c == '<' || (c == '{' && i + 1 < len && line[i + 1] == '\\')) {
			char close = c == '<' ? '>' : '}';
			const char *end = memchr(line + i, close, len - i);
			if (end) {
				i = end - line;
				continue;
			}
		}
		out[o++] = c;
	}
	return o;
}

static int cue_cmp(const void *a, const void *b)
{
	const srt_cue *x = a, *y = b;
	return x->start_ms != y->start_ms ? (x->start_ms < y->start_ms ? -1 : 1) : 0;
}

int srt_load(const char *path, srt_track *track)
{
	track->cues = NULL;
	track->count = 0;
	char *buf = read_file(path);
	if (!buf)
		return 0;
	char *s = buf;
	if ((unsigned char)s[0] == 0xEF && (unsigned char)s[1] == 0xBB && (unsigned char)s[2] == 0xBF)
		s += 3;

	int cap = 0;
	srt_cue *cur = NULL;
	size_t text_len = 0;
	while (*s) {
		char *eol = s + strcspn(s, "\r\n");
		size_t len = eol - s;
		char *next = eol;
		if (*next == '\r')
			next++;
		if (*next == '\n')
			next++;

		if (cur) {
			if (len == 0 || strspn(s, " \t") == len) {
				// A blank line ends the cue text.
				cur = NULL;
			} else {
				char *text = realloc(cur->text, text_len + len + 2);
				if (text_len > 0)
					text[text_len++] = '\n';
				text_len += copy_plain(text + text_len, s, len);
				text[text_len] = '\0';
				cur->text = text;
			}
		} else {
			char *arrow = strstr(s, "-->");
			if (arrow && arrow < eol) {
				const char *p = s;
				int start = parse_time(&p);
				p = arrow + 3;
				int end = parse_time(&p);
				if (start >= 0 && end >= 0) {
					if (track->count == cap) {
						cap = cap ? cap * 2 : 256;
						track->cues = realloc(track->cues, cap * sizeof(srt_cue));
					}
					cur = &track->cues[track->count++];
					cur->start_ms = start;
					cur->end_ms = end > start ? end : start;
					cur->text = strdup("");
					text_len = 0;
				}
			}
			// Index numbers and stray lines outside a cue are skipped.
		}
		s = next;
	}
	free(buf);
	if (track->count > 1)
		qsort(track->cues, track->count, sizeof(srt_cue), cue_cmp);
	return track->count;
}

void srt_free(srt_track *track)
{
	for (int i = 0; i < track->count; i++)
		free(track->cues[i].text);
	free(track->cues);
	track->cues = NULL;
	track->count = 0;
}

int srt_active(const srt_track *track, int t_ms, int *idx, int max)
{
	int n = 0;
	// Binary search for the first cue starting after t_ms; only cues before it can be shown.
	int lo = 0, hi = track->count;
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		if (track->cues[mid].start_ms <= t_ms)
			lo = mid + 1;
		else
			hi = mid;
	}
	for (int i = 0; i < lo; i++) {
		if (t_ms < track->cues[i].end_ms) {
			if (n < max)
				idx[n] = i;
			n++;
		}
	}
	return n;
}
