/*
 * Stand-in for the maker's native library libnative.so (com.ralrilor.application.JNI), shared part.
 * The server side, the P2P device and the soft-AP set-up are played by the stand-in server
 * (stubs/server/java/stub/StubServer.java), reached over TCP:
 *   host  getString/connectService: the address the app passes; P2P and soft-AP: JVM property
 *         stub.host (default 127.0.0.1, the device's peer is the stand-in server)
 *   port  JVM property stub.port (default 7400), read at each connect
 * Framing (the project's own, the same in StubServer.java): every message is a 13-byte header
 *   kind u8 | code i32 | seq u32 | len u32   (big-endian)   followed by len payload bytes.
 * kinds  app -> server: 'Q' getString (code = cmd, payload = request XML, one reply, then closed)
 *                       'S' soft-AP set-up (code = cmd, payload = data, one reply, then closed)
 *                       'H' heartbeat on the push link (code = cmd, payload = XML)
 *                       'C' P2P connect (payload = DID), then on that link 'D' device command
 *                       (code = cmd, payload = data), 'G' fetch the selected picture, 'T' PTZ,
 *                       'V' talk-back audio (G.711 u-law, no reply)
 *        server -> app: 'R' reply (code 0 = ok, -1 = no answer; seq = the request's), 'P' push
 *                       (code = push code, payload = XML)
 * Text payloads are UTF-8.
 */
#ifndef STUB_H
#define STUB_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

/* one TCP link shared by several Java threads; refs counts the users, the table holds one */
typedef struct link {
	int fd, refs, closed, id;
	uint32_t seq;
	pthread_mutex_t wlock;		/* one request/reply at a time */
} link_t;

extern pthread_mutex_t g_mx;		/* guards refs/closed and the link tables */

char *jstr_utf8(JNIEnv *env, jstring s);			/* malloc'd UTF-8, NULL for null */
jstring utf8_jstr(JNIEnv *env, const char *p, int len);	/* NULL on failure */
char *stub_prop(JNIEnv *env, const char *name, const char *def);
int stub_port(JNIEnv *env);
long long now_ms(void);

int tcp_connect(const char *host, int port, int timeout_ms);
int send_frame(int fd, char kind, int32_t code, uint32_t seq, const void *p, uint32_t len);
/* 0 = frame read (payload malloc'd, NUL-terminated), 1 = nothing within timeout_ms, -1 = closed/error */
int recv_frame(int fd, int timeout_ms, char *kind, int32_t *code, uint32_t *seq, char **payload, uint32_t *len);
/* connect, send one frame, read the reply; returns its payload when its code is 0, else NULL */
char *request(const char *host, int port, char kind, int code, const char *p, int len, uint32_t *rlen);

link_t *link_new(int fd, int id);
void link_put(link_t *l);		/* drops one reference; the last one closes the socket */
void link_close(link_t **slot);		/* takes it out of its slot, wakes its blocked readers */
void link_drop(link_t **slot, link_t *expect);	/* the same, only if the slot still holds expect */

int p2p_alive(int session);		/* 1 while the P2P session is connected */
link_t *p2p_get(int session);		/* with a reference, or NULL */
void frames_reset(void);

#endif
