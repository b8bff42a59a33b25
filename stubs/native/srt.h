/*
 * Stand-in for the subtitle reader of the app's native decoder library (libanchor3jni): a SubRip
 * (.srt, UTF-8) parser used by anchor3jni.c.
 */
#ifndef SRT_H
#define SRT_H

/* One cue: shown from start_ms up to (not including) end_ms; text is UTF-8, lines joined by \n. */
typedef struct {
	int start_ms;
	int end_ms;
	char *text;
} srt_cue;

/* The cues of one file, sorted by start time. */
typedef struct {
	srt_cue *cues;
	int count;
} srt_track;

/* Reads and parses path; returns the number of cues (0 when unreadable or empty). */
int srt_load(const char *path, srt_track *track);

/* Frees the cues of track and empties it. */
void srt_free(srt_track *track);

/*
 * Writes into idx (at most max entries) the indexes of the cues shown at t_ms and returns how many
 * are shown (which may exceed max).
 */
int srt_active(const srt_track *track, int t_ms, int *idx, int max);

#endif
