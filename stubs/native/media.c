/*
 * Stand-in for the maker's libnative.so: the doorbell's picture and sound, made here instead of
 * decoded from the device's stream (getFrameSize, getFrame, recvVencFromP2P, recvAudioFromP2P,
 * getAudioFrame, DecodeInit, DecodeRelease, initVencBuf), the recording (initRecord, loopRecord,
 * stopRecord: an uncompressed AVI that grows with each frame).
 * The picture is a moving test card in RGB_565, 25 frames a second while the session that
 * receives the stream (recvVencFromP2P) is connected; the sound a 440 Hz triangle tone, PCM16 mono 8 kHz.
 */
#include "stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_ralrilor_application_JNI_##name
#define W 320
#define H 240
#define REC_FPS 5

static pthread_mutex_t g_media = PTHREAD_MUTEX_INITIALIZER;
static volatile int g_venc = -1, g_audio = -1, g_audio_size = 320;
static long long g_last_frame, g_last_audio;
static unsigned g_frame_no;
static int g_phase;

static uint16_t rgb565(int r, int g, int b)
{
	return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
}

/* colour bars, a grey ramp that scrolls and a box that bounces, all moving with frame number t */
static void make_frame(uint16_t *px, int w, int h, unsigned t)
{
	static const int bars[8][3] = { {255,255,255}, {255,255,0}, {0,255,255}, {0,255,0},
		{255,0,255}, {255,0,0}, {0,0,255}, {0,0,0} };
	int bw = w / 8 ? w / 8 : 1, span = w > 40 ? w - 40 : 1, bx = t * 4 % (2 * span);
	if (bx >= span)
		bx = 2 * span - bx;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			const int *c = bars[x / bw > 7 ? 7 : x / bw];
			uint16_t v = y < h * 2 / 3 ? rgb565(c[0], c[1], c[2])
				: rgb565((x + t * 3) & 255, (x + t * 3) & 255, (x + t * 3) & 255);
			if (x >= bx && x < bx + 40 && y >= h / 3 && y < h / 3 + 40)
				v = rgb565(255, 128, 0);
			px[y * w + x] = v;
		}
}

JNIFN(jint, DecodeInit)(JNIEnv *env, jclass c) { return 0; }
JNIFN(jint, DecodeRelease)(JNIEnv *env, jclass c) { return 0; }

JNIFN(jint, initVencBuf)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&g_media);
	g_last_frame = 0;
	pthread_mutex_unlock(&g_media);
	return 0;
}

JNIFN(jint, getFrameSize)(JNIEnv *env, jclass c, jobject w, jobject h)
{
	if (w == NULL || h == NULL)
		return -1;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, w), "value", "I");
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	(*env)->SetIntField(env, w, f, W);
	(*env)->SetIntField(env, h, f, H);
	return 0;
}

JNIFN(jint, getFrame)(JNIEnv *env, jclass c, jobject buf)
{
	uint16_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	if (dst == NULL || (*env)->GetDirectBufferCapacity(env, buf) < W * H * 2)
		return -1;
	if (!p2p_alive(g_venc))
		return 0;
	pthread_mutex_lock(&g_media);
	long long t = now_ms();
	int due = t - g_last_frame >= 40;
	unsigned n = g_frame_no;
	if (due) {
		g_last_frame = t;
		g_frame_no++;
	}
	pthread_mutex_unlock(&g_media);
	if (!due)
		return 0;
	make_frame(dst, W, H, n);
	return W * H * 2;
}

/* the stream of a session is received until it is disconnected */
static int wait_session(int id)
{
	if (!p2p_alive(id))
		return -1;
	while (p2p_alive(id))
		usleep(50000);
	return 0;
}

JNIFN(jint, recvVencFromP2P)(JNIEnv *env, jclass c, jint id, jint ch)
{
	g_venc = id;
	return wait_session(id);
}

JNIFN(jint, recvAudioFromP2P)(JNIEnv *env, jclass c, jint id, jint ch, jint size)
{
	g_audio_size = size > 0 && size <= 2048 ? size : 320;
	g_audio = id;
	return wait_session(id);
}

JNIFN(jint, getAudioFrame)(JNIEnv *env, jclass c, jobject buf)
{
	int16_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	if (dst == NULL || !p2p_alive(g_audio))
		return -1;
	int n = g_audio_size, cap = (*env)->GetDirectBufferCapacity(env, buf) / 2;
	if (n > cap)
		n = cap;
	pthread_mutex_lock(&g_media);
	long long t = now_ms();
	int due = t - g_last_audio >= n / 8;	/* 8 samples a millisecond */
	if (due) {
		g_last_audio = t;
		for (int i = 0; i < n; i++) {	/* triangle wave: phase in 1/8000 of a cycle */
			g_phase = (g_phase + 440) % 8000;
			dst[i] = ((g_phase < 4000 ? g_phase : 8000 - g_phase) - 2000) * 3 / 2;
		}
	}
	pthread_mutex_unlock(&g_media);
	return due ? 0 : -1;
}

/* ---- recording: RIFF AVI, one video stream of uncompressed 24-bit frames ---- */

static pthread_mutex_t g_rec = PTHREAD_MUTEX_INITIALIZER;
static struct { FILE *f; int w, h, frames, stop, looping, watch; unsigned t; } rec;

static void le32(unsigned char *b, uint32_t v)
{
	b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24;
}

static void at32(long pos, uint32_t v)
{
	unsigned char b[4];
	le32(b, v);
	fseek(rec.f, pos, SEEK_SET);
	fwrite(b, 1, 4, rec.f);
}

static void rec_header(void)
{
	uint32_t stride = (rec.w * 3 + 3) & ~3u, fsize = stride * rec.h;
	unsigned char hd[224] = { 0 };
	uint32_t v[][2] = {	/* offset, value; FOURCCs are written as text below */
		{4, 0}, {16, 192}, {28, 56}, {32, 1000000 / REC_FPS}, {36, fsize * REC_FPS},
		{56, 1}, {60, fsize}, {64, rec.w}, {68, rec.h}, {92, 116}, {104, 56},
		{128, 1}, {132, REC_FPS}, {144, fsize}, {148, 0xFFFFFFFF}, {168, 40},
		{172, 40}, {176, rec.w}, {180, rec.h}, {192, fsize}, {216, 4} };
	const struct { int off; const char *fourcc; } cc[] = { {0, "RIFF"}, {8, "AVI "}, {12, "LIST"}, {20, "hdrl"},
		{24, "avih"}, {88, "LIST"}, {96, "strl"}, {100, "strh"}, {108, "vids"},
		{112, "DIB "}, {164, "strf"}, {212, "LIST"}, {220, "movi"} };
	for (size_t i = 0; i < sizeof v / sizeof v[0]; i++)
		le32(hd + v[i][0], v[i][1]);
	for (size_t i = 0; i < sizeof cc / sizeof cc[0]; i++)
		memcpy(hd + cc[i].off, cc[i].fourcc, 4);
	hd[184] = 1;		/* biPlanes */
	hd[186] = 24;		/* biBitCount */
	le32(hd + 160, (uint32_t)rec.h << 16 | rec.w);	/* rcFrame right, bottom (16 bits each) */
	fwrite(hd, 1, sizeof hd, rec.f);
}

static void rec_frame(void)
{
	uint32_t stride = (rec.w * 3 + 3) & ~3u, fsize = stride * rec.h;
	uint16_t *px = malloc((size_t)rec.w * rec.h * 2);
	unsigned char *out = calloc(1, fsize + 8);
	make_frame(px, rec.w, rec.h, rec.t);
	rec.t += 25 / REC_FPS;
	memcpy(out, "00db", 4);
	le32(out + 4, fsize);
	for (int y = 0; y < rec.h; y++)		/* bottom-up BGR rows */
		for (int x = 0; x < rec.w; x++) {
			uint16_t p = px[(rec.h - 1 - y) * rec.w + x];
			unsigned char *d = out + 8 + y * stride + x * 3;
			d[0] = (p & 31) << 3;
			d[1] = (p >> 5 & 63) << 2;
			d[2] = (p >> 11) << 3;
		}
	fseek(rec.f, 0, SEEK_END);
	fwrite(out, 1, fsize + 8, rec.f);
	rec.frames++;
	long end = ftell(rec.f);
	at32(4, end - 8);			/* RIFF size */
	at32(48, rec.frames);			/* avih total frames */
	at32(140, rec.frames);			/* strh length */
	at32(216, end - 220);			/* movi list size */
	fflush(rec.f);
	free(px);
	free(out);
}

static void rec_finish(void)		/* with g_rec held */
{
	if (rec.f == NULL)
		return;
	uint32_t fsize = ((rec.w * 3 + 3) & ~3u) * rec.h;
	fseek(rec.f, 0, SEEK_END);
	unsigned char e[16];
	fwrite("idx1", 1, 4, rec.f);
	le32(e, rec.frames * 16);
	fwrite(e, 1, 4, rec.f);
	for (int i = 0; i < rec.frames; i++) {
		memcpy(e, "00db", 4);
		le32(e + 4, 0x10);		/* key frame */
		le32(e + 8, 4 + i * (fsize + 8));
		le32(e + 12, fsize);
		fwrite(e, 1, 16, rec.f);
	}
	long end = ftell(rec.f);
	at32(4, end - 8);
	at32(44, 0x10);				/* AVIF_HASINDEX */
	fclose(rec.f);
	rec.f = NULL;
}

JNIFN(jint, initRecord)(JNIEnv *env, jclass c, jstring path, jint w, jint h)
{
	char *p = jstr_utf8(env, path);
	int r = -1;
	pthread_mutex_lock(&g_rec);
	if (p && rec.f == NULL) {
		char *name = malloc(strlen(p) + 5);
		sprintf(name, "%s.avi", p);
		rec.f = fopen(name, "wb+");
		free(name);
		if (rec.f) {
			rec.w = w > 0 && w <= 1920 ? w : W;
			rec.h = h > 0 && h <= 1080 ? h : H;
			rec.frames = rec.stop = rec.looping = 0;
			rec.watch = g_venc;
			rec_header();
			rec_frame();
			r = 0;
		}
	}
	pthread_mutex_unlock(&g_rec);
	free(p);
	return r;
}

/* writes frames until stopRecord, or until the session being shown is disconnected */
JNIFN(jint, loopRecord)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&g_rec);
	if (rec.f == NULL || rec.looping) {
		pthread_mutex_unlock(&g_rec);
		return -1;
	}
	rec.looping = 1;
	while (!rec.stop && (rec.watch < 0 || p2p_alive(rec.watch))) {
		pthread_mutex_unlock(&g_rec);
		usleep(1000000 / REC_FPS);
		pthread_mutex_lock(&g_rec);
		if (!rec.stop)
			rec_frame();
	}
	rec_finish();
	rec.looping = 0;
	pthread_mutex_unlock(&g_rec);
	return 0;
}

JNIFN(jint, stopRecord)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&g_rec);
	rec.stop = 1;
	if (!rec.looping)
		rec_finish();
	pthread_mutex_unlock(&g_rec);
	return 0;
}
