/*
 * Stand-in for the maker's libnative.so: the P2P session with the doorbell (P2Pinit, P2PDeinit,
 * P2Pconnect, P2PCheck, P2PDisconnect, cmdFromP2P, recvPicFromP2P, PTZ, pauseCmd,
 * encodeAudioG711). A session is a TCP link to the stand-in server, which plays the device whose
 * DID was given (framing in stub.h). After P2PDisconnect or P2PDeinit every call blocked on the
 * session returns.
 */
#include "stub.h"

#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_ralrilor_application_JNI_##name
#define MAXS 16

static link_t *g_sess[MAXS];
static int g_inited, g_deinits, g_next_id = 1;
static volatile int g_abort;

static link_t **slot_of(int id)		/* call with g_mx held */
{
	for (int i = 0; i < MAXS; i++)
		if (g_sess[i] && g_sess[i]->id == id)
			return &g_sess[i];
	return NULL;
}

link_t *p2p_get(int id)
{
	pthread_mutex_lock(&g_mx);
	link_t **s = slot_of(id), *l = s && !(*s)->closed ? *s : NULL;
	if (l)
		l->refs++;
	pthread_mutex_unlock(&g_mx);
	return l;
}

static int peer_alive(link_t *l)
{
	char b;
	ssize_t r = recv(l->fd, &b, 1, MSG_PEEK | MSG_DONTWAIT);
	return !l->closed && (r > 0 || (r < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)));
}

int p2p_alive(int id)
{
	link_t *l = p2p_get(id);
	int a = l && peer_alive(l);
	link_put(l);
	return a;
}

/* one request and its reply on a session; 0 = reply with code 0 (payload in *out) */
static int transact(int id, char kind, int code, const char *p, int len, char **out, uint32_t *olen)
{
	link_t *l = p2p_get(id);
	int r = -1, abort0 = g_abort;
	if (l == NULL)
		return -1;
	pthread_mutex_lock(&l->wlock);
	uint32_t seq = ++l->seq;
	if (send_frame(l->fd, kind, code, seq, p, len) == 0) {
		long long end = now_ms() + 10000;
		while (!l->closed && g_abort == abort0 && now_ms() < end) {
			char k, *pl = NULL;
			int32_t rc;
			uint32_t rs, n;
			int g = recv_frame(l->fd, 100, &k, &rc, &rs, &pl, &n);
			if (g < 0)
				break;
			if (g == 0 && k == 'R' && rs == seq) {	/* replies to aborted requests are skipped */
				if (rc == 0 && out) {
					*out = pl;
					*olen = n;
					pl = NULL;
				}
				r = rc == 0 ? 0 : -1;
				free(pl);
				break;
			}
			free(pl);
		}
	}
	pthread_mutex_unlock(&l->wlock);
	link_put(l);
	return r;
}

JNIFN(jint, P2Pinit)(JNIEnv *env, jclass c, jstring key)
{
	pthread_mutex_lock(&g_mx);
	int r = g_inited ? -2 : 0;
	g_inited = 1;
	pthread_mutex_unlock(&g_mx);
	return r;
}

JNIFN(jint, P2PDeinit)(JNIEnv *env, jclass c)
{
	for (int i = 0; i < MAXS; i++)
		link_close(&g_sess[i]);
	pthread_mutex_lock(&g_mx);
	g_inited = 0;
	g_deinits++;
	pthread_mutex_unlock(&g_mx);
	return 0;
}

JNIFN(jint, P2Pconnect)(JNIEnv *env, jclass c, jstring did)
{
	char *d = jstr_utf8(env, did), *host = stub_prop(env, "stub.host", "127.0.0.1");
	int fd = d && *d ? tcp_connect(host, stub_port(env), 3000) : -1, id = -1;
	char k, *p = NULL;
	int32_t rc = -1;
	uint32_t seq, n;
	int deinits = g_deinits;

	if (fd >= 0 && send_frame(fd, 'C', 0, 0, d, strlen(d)) == 0
			&& recv_frame(fd, 5000, &k, &rc, &seq, &p, &n) == 0 && k == 'R' && rc == 0) {
		pthread_mutex_lock(&g_mx);	/* not after a P2PDeinit, nor without P2Pinit */
		for (int i = 0; i < MAXS && id < 0 && g_inited && deinits == g_deinits; i++)
			if (g_sess[i] == NULL) {
				id = g_next_id++;
				g_sess[i] = link_new(fd, id);
			}
		pthread_mutex_unlock(&g_mx);
	}
	if (id < 0 && fd >= 0)
		close(fd);
	free(p);
	free(d);
	free(host);
	return id;
}

JNIFN(jint, P2PCheck)(JNIEnv *env, jclass c, jint id)
{
	return p2p_alive(id) ? 0 : -1;
}

JNIFN(jint, P2PDisconnect)(JNIEnv *env, jclass c, jint id)
{
	pthread_mutex_lock(&g_mx);
	link_t **s = slot_of(id), *l = s ? *s : NULL;
	pthread_mutex_unlock(&g_mx);
	if (l)
		link_drop(s, l);
	return 0;
}

JNIFN(jstring, cmdFromP2P)(JNIEnv *env, jclass c, jint id, jint ch, jint cmd, jstring data, jint len)
{
	char *d = jstr_utf8(env, data), *out = NULL;
	uint32_t n = 0;
	jstring r = NULL;
	if (d && transact(id, 'D', cmd, d, strlen(d), &out, &n) == 0)
		r = utf8_jstr(env, out, n);
	free(d);
	free(out);
	return r;
}

JNIFN(jint, PTZ)(JNIEnv *env, jclass c, jint id, jint ch, jint cmd, jstring data, jint len)
{
	char *d = jstr_utf8(env, data);
	int r = transact(id, 'T', cmd, d ? d : "", d ? strlen(d) : 0, NULL, NULL);
	free(d);
	return r;
}

JNIFN(jint, recvPicFromP2P)(JNIEnv *env, jclass c, jint id, jint ch, jobject buf)
{
	char *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL, *out = NULL;
	jlong cap = dst ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
	uint32_t n = 0;
	int r = -1;
	if (dst && transact(id, 'G', ch, NULL, 0, &out, &n) == 0 && n > 0 && n <= cap) {
		memcpy(dst, out, n);
		r = n;
	}
	free(out);
	return r;
}

JNIFN(jint, pauseCmd)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&g_mx);
	g_abort++;
	pthread_mutex_unlock(&g_mx);
	return 0;
}

/* talk-back: PCM16 to G.711 u-law, sent to the device */
static unsigned char ulaw(int s)
{
	int sign = s < 0 ? 0x80 : 0, exp = 7;
	if (s < 0)
		s = -s;
	if (s > 32635)
		s = 32635;
	s += 0x84;
	while (exp > 0 && !(s & (0x4000 >> (7 - exp))))
		exp--;
	return ~(sign | exp << 4 | ((s >> (exp + 3)) & 0x0F));
}

JNIFN(jint, encodeAudioG711)(JNIEnv *env, jclass c, jint id, jint ch, jbyteArray data, jint len)
{
	if (data == NULL)
		return -1;
	jsize n = (*env)->GetArrayLength(env, data);
	if (len >= 0 && len < n)
		n = len;
	jbyte *pcm = malloc(n + 1);
	unsigned char *g = malloc(n / 2 + 1);
	(*env)->GetByteArrayRegion(env, data, 0, n, pcm);
	for (int i = 0; i + 1 < n; i += 2)
		g[i / 2] = ulaw((int16_t)((pcm[i] & 0xFF) | pcm[i + 1] << 8));
	link_t *l = p2p_get(id);
	int r = -1;
	if (l) {
		pthread_mutex_lock(&l->wlock);
		r = send_frame(l->fd, 'V', ch, 0, g, n / 2) == 0 ? n / 2 : -1;
		pthread_mutex_unlock(&l->wlock);
		link_put(l);
	}
	free(pcm);
	free(g);
	return r;
}
