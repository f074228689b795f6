/*
 * Stand-in for the maker's libnative.so: transport (framing in stub.h), the server requests
 * (getString), the push socket (initService, connectService, heartBeat, recvBuff, closeSocket)
 * and the soft-AP set-up calls (peizhi0, peizhi), all carried to the stand-in server.
 */
#include "stub.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_ralrilor_application_JNI_##name

pthread_mutex_t g_mx = PTHREAD_MUTEX_INITIALIZER;
static link_t *g_push;			/* the push link of connectService */

/* ---- helpers ---- */

long long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

char *jstr_utf8(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray arr = mid && cs ? (*env)->CallObjectMethod(env, s, mid, cs) : NULL;
	if ((*env)->ExceptionCheck(env) || arr == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	jsize n = (*env)->GetArrayLength(env, arr);
	char *p = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)p);
	p[n] = 0;
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cs);
	return p;
}

jstring utf8_jstr(JNIEnv *env, const char *p, int len)
{
	if (p == NULL)
		return NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID mid = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray arr = (*env)->NewByteArray(env, len);
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	if (arr == NULL || cs == NULL || mid == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)p);
	jstring s = (*env)->NewObject(env, cls, mid, arr, cs);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return s;
}

char *stub_prop(JNIEnv *env, const char *name, const char *def)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID mid = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	jstring key = (*env)->NewStringUTF(env, name);
	jstring v = mid && key ? (*env)->CallStaticObjectMethod(env, sys, mid, key) : NULL;
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	char *p = jstr_utf8(env, v);
	return p ? p : strdup(def);
}

int stub_port(JNIEnv *env)
{
	char *p = stub_prop(env, "stub.port", "7400");
	int port = atoi(p);
	free(p);
	return port > 0 ? port : 7400;
}

int tcp_connect(const char *host, int port, int timeout_ms)
{
	struct addrinfo hints = { 0 }, *res, *ai;
	char sport[16];
	int fd = -1;

	if (host == NULL || *host == 0)
		return -1;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(sport, sizeof sport, "%d", port);
	if (getaddrinfo(host, sport, &hints, &res) != 0)
		return -1;
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, 0);
		if (fd < 0)
			continue;
		int fl = fcntl(fd, F_GETFL);
		fcntl(fd, F_SETFL, fl | O_NONBLOCK);
		int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
		if (r < 0 && errno == EINPROGRESS) {
			struct pollfd pf = { fd, POLLOUT, 0 };
			int err = 0;
			socklen_t el = sizeof err;
			r = poll(&pf, 1, timeout_ms) == 1
				&& getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0 ? 0 : -1;
		}
		fcntl(fd, F_SETFL, fl);
		if (r < 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	if (fd >= 0) {
		int one = 1;
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	}
	return fd;
}

static int write_all(int fd, const void *p, size_t n)
{
	const char *c = p;
	while (n > 0) {
		ssize_t w = send(fd, c, n, MSG_NOSIGNAL);
		if (w < 0 && errno == EINTR)
			continue;
		if (w <= 0)
			return -1;
		c += w;
		n -= w;
	}
	return 0;
}

/* reads n bytes; each wait is bounded by timeout_ms (-1 = until data or close) */
static int read_all(int fd, void *p, size_t n, int timeout_ms)
{
	char *c = p;
	while (n > 0) {
		struct pollfd pf = { fd, POLLIN, 0 };
		int r = poll(&pf, 1, timeout_ms);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		ssize_t g = recv(fd, c, n, 0);
		if (g < 0 && errno == EINTR)
			continue;
		if (g <= 0)
			return -1;
		c += g;
		n -= g;
	}
	return 0;
}

static void put32(unsigned char *b, uint32_t v)
{
	b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v;
}

static uint32_t get32(const unsigned char *b)
{
	return (uint32_t)b[0] << 24 | (uint32_t)b[1] << 16 | (uint32_t)b[2] << 8 | b[3];
}

int send_frame(int fd, char kind, int32_t code, uint32_t seq, const void *p, uint32_t len)
{
	unsigned char h[13];
	h[0] = kind;
	put32(h + 1, (uint32_t)code);
	put32(h + 5, seq);
	put32(h + 9, len);
	if (write_all(fd, h, 13) < 0)
		return -1;
	return len ? write_all(fd, p, len) : 0;
}

int recv_frame(int fd, int timeout_ms, char *kind, int32_t *code, uint32_t *seq, char **payload, uint32_t *len)
{
	unsigned char h[13];
	struct pollfd pf = { fd, POLLIN, 0 };
	int r;
	while ((r = poll(&pf, 1, timeout_ms)) < 0 && errno == EINTR)
		;
	if (r == 0)
		return 1;
	if (r < 0 || read_all(fd, h, 13, 10000) < 0)
		return -1;
	uint32_t n = get32(h + 9);
	if (n > (64u << 20))
		return -1;
	char *p = malloc(n + 1);
	if (p == NULL || (n && read_all(fd, p, n, 10000) < 0)) {
		free(p);
		return -1;
	}
	p[n] = 0;
	*kind = h[0];
	*code = (int32_t)get32(h + 1);
	*seq = get32(h + 5);
	*len = n;
	*payload = p;
	return 0;
}

char *request(const char *host, int port, char kind, int code, const char *p, int len, uint32_t *rlen)
{
	int fd = tcp_connect(host, port, 3000);
	char k, *out = NULL;
	int32_t rc;
	uint32_t seq;
	if (fd < 0)
		return NULL;
	if (send_frame(fd, kind, code, 1, p, len) == 0
			&& recv_frame(fd, 15000, &k, &rc, &seq, &out, rlen) == 0 && (k != 'R' || rc != 0)) {
		free(out);
		out = NULL;
	}
	close(fd);
	return out;
}

link_t *link_new(int fd, int id)
{
	link_t *l = calloc(1, sizeof *l);
	l->fd = fd;
	l->id = id;
	l->refs = 1;
	pthread_mutex_init(&l->wlock, NULL);
	return l;
}

void link_put(link_t *l)
{
	int last;
	if (l == NULL)
		return;
	pthread_mutex_lock(&g_mx);
	last = --l->refs == 0;
	pthread_mutex_unlock(&g_mx);
	if (last) {
		close(l->fd);
		pthread_mutex_destroy(&l->wlock);
		free(l);
	}
}

void link_drop(link_t **slot, link_t *expect)
{
	pthread_mutex_lock(&g_mx);
	link_t *l = *slot;
	if (expect && l != expect)
		l = NULL;
	if (l) {
		*slot = NULL;
		l->closed = 1;
		shutdown(l->fd, SHUT_RDWR);
	}
	pthread_mutex_unlock(&g_mx);
	link_put(l);
}

void link_close(link_t **slot)
{
	link_drop(slot, NULL);
}

static link_t *link_get(link_t **slot)
{
	pthread_mutex_lock(&g_mx);
	link_t *l = *slot;
	if (l && !l->closed)
		l->refs++;
	else
		l = NULL;
	pthread_mutex_unlock(&g_mx);
	return l;
}

/* ---- server requests ---- */

JNIFN(jstring, getString)(JNIEnv *env, jclass c, jstring host, jchar cmd, jstring xml, jint len)
{
	char *h = jstr_utf8(env, host), *x = jstr_utf8(env, xml), *out = NULL;
	uint32_t n = 0;
	jstring r = NULL;
	if (h && x)
		out = request(h, stub_port(env), 'Q', cmd, x, strlen(x), &n);
	if (out)
		r = utf8_jstr(env, out, n);
	free(h);
	free(x);
	free(out);
	return r;
}

/* ---- soft-AP set-up: the device in set-up mode is played by the stand-in server ---- */

static jstring setup_call(JNIEnv *env, jchar cmd, const char *data, int len)
{
	char *host = stub_prop(env, "stub.host", "127.0.0.1");
	uint32_t n = 0;
	char *out = request(host, stub_port(env), 'S', cmd, data, len, &n);
	jstring r = out ? utf8_jstr(env, out, n) : NULL;
	free(host);
	free(out);
	return r;
}

JNIFN(jstring, peizhi0)(JNIEnv *env, jclass c, jchar cmd, jstring data, jint len)
{
	char *d = jstr_utf8(env, data);
	jstring r = d ? setup_call(env, cmd, d, strlen(d)) : NULL;
	free(d);
	return r;
}

JNIFN(jstring, peizhi)(JNIEnv *env, jclass c, jchar cmd, jbyteArray data, jint len)
{
	if (data == NULL)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, data);
	if (len >= 0 && len < n)
		n = len;
	char *d = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)d);
	jstring r = setup_call(env, cmd, d, n);
	free(d);
	return r;
}

/* ---- push socket ---- */

JNIFN(jint, initService)(JNIEnv *env, jclass c)
{
	return 0;
}

JNIFN(jint, connectService)(JNIEnv *env, jclass c, jstring host)
{
	char *h = jstr_utf8(env, host);
	int fd = h ? tcp_connect(h, stub_port(env), 3000) : -1;
	free(h);
	if (fd < 0)
		return -1;
	link_close(&g_push);
	pthread_mutex_lock(&g_mx);
	g_push = link_new(fd, 0);
	pthread_mutex_unlock(&g_mx);
	return fd > 0 ? fd : 1;
}

JNIFN(jint, heartBeat)(JNIEnv *env, jclass c, jchar cmd, jstring xml, jint len)
{
	link_t *l = link_get(&g_push);
	char *x = jstr_utf8(env, xml);
	int r = -1;
	if (l && x) {
		pthread_mutex_lock(&l->wlock);
		r = send_frame(l->fd, 'H', cmd, ++l->seq, x, strlen(x));
		pthread_mutex_unlock(&l->wlock);
	}
	free(x);
	link_put(l);
	return r;
}

JNIFN(jstring, recvBuff)(JNIEnv *env, jclass c, jobject out)
{
	link_t *l = link_get(&g_push);
	const char *word = "ERROR";
	char k = 0, *p = NULL;
	int32_t code = -1;
	uint32_t seq, n = 0;
	jstring r = NULL;

	if (l) {
		int got = recv_frame(l->fd, 1000, &k, &code, &seq, &p, &n);
		if (got == 1) {
			word = "EAGAIN";
			code = 0;
		} else if (got < 0 || l->closed) {
			code = -1;
		} else if (k == 'P') {
			r = utf8_jstr(env, p, n);
		} else {
			word = "EINTR";	/* not a push: nothing to hand on */
			code = 0;
		}
		if (got < 0)		/* a dropped link stays dropped until the next connect */
			link_drop(&g_push, l);
		link_put(l);
	}
	free(p);
	if (out != NULL) {
		jclass ic = (*env)->GetObjectClass(env, out);
		jfieldID f = (*env)->GetFieldID(env, ic, "value", "I");
		if (f)
			(*env)->SetIntField(env, out, f, code);
		(*env)->ExceptionClear(env);
	}
	return r ? r : (*env)->NewStringUTF(env, word);
}

JNIFN(jint, closeSocket)(JNIEnv *env, jclass c)
{
	link_close(&g_push);
	return 0;
}
