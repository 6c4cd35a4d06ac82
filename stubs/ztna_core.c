/*
 * Stand-in for the native core ztna_core, with the controller and gateway behind it. Not the real
 * core: it carries no traffic. Built by the Maven build into target/native and loaded by ZtnaCore.
 * The controller's policy is the text file "policy" in the state directory, one "key value" a
 * line (account, password, tenant, virtual_ip, dns, route, domain, fake_ip, full), read again at
 * each sign-in, status and network change. Biometric enrolments are kept in "biometric" beside it.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define N 256
#define MAX_LIST 32

typedef struct {
  char account[N], password[N], tenant[N], vip[N], dns[N], fake[N];
  char routes[MAX_LIST][N], domains[MAX_LIST][N];
  int nroutes, ndomains, full;
} policy_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char state_dir[1024];
static char token[N], s_account[N], s_tenant[N], s_device[N];
static char mode[8] = "SPLIT";
static int connected, tun_fd = -1;
static char handed[8192], acked[8192];
static jobject protector;

static const char *jstr(JNIEnv *env, jstring s, char *buf, size_t n) {
  buf[0] = 0;
  if (s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
  }
  return buf;
}

/* Appends s to out as a JSON string. */
static void put_str(char *out, size_t n, const char *s) {
  size_t len = strlen(out);
  if (len + 1 < n) out[len++] = '"';
  for (; *s && len + 3 < n; s++) {
    if (*s == '"' || *s == '\\') out[len++] = '\\';
    out[len++] = (unsigned char) *s < 0x20 ? ' ' : *s;
  }
  if (len + 1 < n) out[len++] = '"';
  out[len] = 0;
}

static void put(char *out, size_t n, const char *s) { strncat(out, s, n - strlen(out) - 1); }

/* Reads the string value of key from a flat JSON object that this core wrote. */
static const char *json_get(const char *json, const char *key, char *buf, size_t n) {
  char pat[N];
  size_t len = 0;
  buf[0] = 0;
  snprintf(pat, sizeof pat, "\"%s\":\"", key);
  const char *p = strstr(json, pat);
  if (!p) return buf;
  for (p += strlen(pat); *p && *p != '"' && len + 1 < n; p++) {
    if (*p == '\\' && p[1]) p++;
    buf[len++] = *p;
  }
  buf[len] = 0;
  return buf;
}

static void path(char *buf, size_t n, const char *name) { snprintf(buf, n, "%s/%s", state_dir, name); }

static int read_policy(policy_t *p) {
  char file[1100], line[N + 32];
  memset(p, 0, sizeof *p);
  p->full = 1;
  path(file, sizeof file, "policy");
  FILE *f = state_dir[0] ? fopen(file, "r") : NULL;
  if (!f) return 0;
  while (fgets(line, sizeof line, f)) {
    line[strcspn(line, "\r\n")] = 0;
    char *v = strchr(line, ' ');
    if (!v) continue;
    *v++ = 0;
    if (!strcmp(line, "account")) snprintf(p->account, N, "%s", v);
    else if (!strcmp(line, "password")) snprintf(p->password, N, "%s", v);
    else if (!strcmp(line, "tenant")) snprintf(p->tenant, N, "%s", v);
    else if (!strcmp(line, "virtual_ip")) snprintf(p->vip, N, "%s", v);
    else if (!strcmp(line, "dns")) snprintf(p->dns, N, "%s", v);
    else if (!strcmp(line, "fake_ip")) snprintf(p->fake, N, "%s", v);
    else if (!strcmp(line, "full")) p->full = strcmp(v, "no") != 0;
    else if (!strcmp(line, "route") && p->nroutes < MAX_LIST) snprintf(p->routes[p->nroutes++], N, "%s", v);
    else if (!strcmp(line, "domain") && p->ndomains < MAX_LIST) snprintf(p->domains[p->ndomains++], N, "%s", v);
  }
  fclose(f);
  return 1;
}

static void put_list(char *out, size_t n, const char *key, char list[][N], int count) {
  put(out, n, ",\"");
  put(out, n, key);
  put(out, n, "\":[");
  for (int i = 0; i < count; i++) {
    if (i) put(out, n, ",");
    put_str(out, n, list[i]);
  }
  put(out, n, "]");
}

/* The tunnel status; the layout part is remembered so that nativeAckRouteRebuild acknowledges it. */
static jstring status(JNIEnv *env, const char *error) {
  policy_t p;
  char layout[8192] = "", out[8192] = "{\"state\":";
  int known = read_policy(&p);
  put(layout, sizeof layout, ",\"virtual_ip\":");
  put_str(layout, sizeof layout, p.vip);
  put(layout, sizeof layout, strcmp(mode, "FULL") ? ",\"tunnel_default_route\":false" : ",\"tunnel_default_route\":true");
  put(layout, sizeof layout, ",\"tunnel_dns\":");
  put_str(layout, sizeof layout, p.dns);
  put_list(layout, sizeof layout, "routes", p.routes, p.nroutes);
  put_list(layout, sizeof layout, "match_domains", p.domains, p.ndomains);
  put(layout, sizeof layout, ",\"fake_ip_route\":");
  put_str(layout, sizeof layout, p.fake);
  put_str(out, sizeof out, connected ? "CONNECTED" : "DISCONNECTED");
  put(out, sizeof out, ",\"traffic_mode\":");
  put_str(out, sizeof out, mode);
  put(out, sizeof out, ",\"last_error\":");
  put_str(out, sizeof out, error[0] || known ? error : "无法连接控制器");
  put(out, sizeof out, layout);
  put(out, sizeof out, connected && strcmp(layout, acked) ? ",\"route_rebuild_required\":true}"
      : ",\"route_rebuild_required\":false}");
  snprintf(handed, sizeof handed, "%s", layout);
  return (*env)->NewStringUTF(env, out);
}

static jstring answer(JNIEnv *env, const char *error) {
  char out[1024] = "{\"ok\":false,\"error\":";
  if (!error) return (*env)->NewStringUTF(env, "{\"ok\":true}");
  put_str(out, sizeof out, error);
  put(out, sizeof out, "}");
  return (*env)->NewStringUTF(env, out);
}

static void open_session(const char *account, const char *tenant, const char *device) {
  unsigned char raw[16] = {0};
  FILE *f = fopen("/dev/urandom", "r");
  if (f) { fread(raw, 1, sizeof raw, f); fclose(f); }
  for (int i = 0; i < 16; i++) sprintf(token + 2 * i, "%02x", raw[i]);
  snprintf(s_account, N, "%s", account);
  snprintf(s_tenant, N, "%s", tenant);
  snprintf(s_device, N, "%s", device);
}

static void close_tun(void) {
  if (tun_fd >= 0) close(tun_fd);
  tun_fd = -1;
}

#define LOCKED(type, name, ...) \
  static type name##_locked(JNIEnv *env, __VA_ARGS__); \
  JNIEXPORT type JNICALL Java_com_sydedor_app_ZtnaCore_##name(JNIEnv *env, jclass cls, __VA_ARGS__) { \
    pthread_mutex_lock(&lock); \
    type r = name##_locked(env, ARGS_##name); \
    pthread_mutex_unlock(&lock); \
    return r; \
  } \
  static type name##_locked(JNIEnv *env, __VA_ARGS__)

#define ARGS_nativeInit dir, seal
LOCKED(jstring, nativeInit, jstring dir, jstring seal) {
  char buf[4096], value[N];
  if (dir) jstr(env, dir, state_dir, sizeof state_dir);
  if (state_dir[0]) mkdir(state_dir, 0700);
  jstr(env, seal, buf, sizeof buf);
  if (json_get(buf, "token", value, sizeof value)[0]) {
    char account[N], tenant[N], device[N];
    json_get(buf, "account", account, N);
    json_get(buf, "tenant", tenant, N);
    json_get(buf, "device", device, N);
    open_session(account, tenant, device);
    snprintf(token, N, "%s", value);
  }
  return answer(env, NULL);
}

JNIEXPORT void JNICALL Java_com_sydedor_app_ZtnaCore_nativeSetProtector(JNIEnv *env, jclass cls, jobject service) {
  pthread_mutex_lock(&lock);
  if (protector) (*env)->DeleteGlobalRef(env, protector);
  protector = service ? (*env)->NewGlobalRef(env, service) : NULL;
  pthread_mutex_unlock(&lock);
}

#define ARGS_nativeLogin a, s, t, purpose, d
LOCKED(jstring, nativeLogin, jstring a, jstring s, jstring t, jstring purpose, jstring d) {
  char account[N], secret[N], tenant[N], device[N];
  policy_t p;
  jstr(env, a, account, N); jstr(env, s, secret, N); jstr(env, t, tenant, N); jstr(env, d, device, N);
  if (!account[0] || !secret[0] || !tenant[0]) return answer(env, "账号、密码和租户均不能为空");
  if (!read_policy(&p)) return answer(env, "无法连接控制器");
  if (strcmp(account, p.account) || strcmp(secret, p.password) || strcmp(tenant, p.tenant)) {
    return answer(env, "账号、密码或租户错误");
  }
  open_session(account, tenant, device);
  return answer(env, NULL);
}

JNIEXPORT jstring JNICALL Java_com_sydedor_app_ZtnaCore_nativeTunnelHandoff(JNIEnv *env, jclass cls) {
  char out[2048] = "{\"ok\":true,\"handoff\":{\"token\":";
  pthread_mutex_lock(&lock);
  if (!token[0]) {
    pthread_mutex_unlock(&lock);
    return answer(env, "未登录或会话已结束，请重新登录");
  }
  put_str(out, sizeof out, token);
  put(out, sizeof out, "},\"seal\":{\"account\":");
  put_str(out, sizeof out, s_account);
  put(out, sizeof out, ",\"tenant\":");
  put_str(out, sizeof out, s_tenant);
  put(out, sizeof out, ",\"device\":");
  put_str(out, sizeof out, s_device);
  put(out, sizeof out, ",\"token\":");
  put_str(out, sizeof out, token);
  put(out, sizeof out, "}}");
  pthread_mutex_unlock(&lock);
  return (*env)->NewStringUTF(env, out);
}

#define ARGS_nativeTunnelStart handoff
LOCKED(jstring, nativeTunnelStart, jstring handoff) {
  char buf[2048], value[N];
  json_get(jstr(env, handoff, buf, sizeof buf), "token", value, N);
  connected = token[0] && !strcmp(value, token);
  acked[0] = 0;
  return status(env, connected ? "" : "隧道凭据无效或已过期，请重新登录");
}

#define ARGS_nativeSetTrafficMode m
LOCKED(jstring, nativeSetTrafficMode, jstring m) {
  char wanted[N];
  policy_t p;
  jstr(env, m, wanted, N);
  if (strcmp(wanted, "SPLIT") && strcmp(wanted, "FULL")) return status(env, "不支持的流量模式");
  if (!strcmp(wanted, "FULL") && read_policy(&p) && !p.full) return status(env, "当前账号未获授全局模式");
  strcpy(mode, wanted);
  return status(env, "");
}

JNIEXPORT jstring JNICALL Java_com_sydedor_app_ZtnaCore_nativeStatus(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  jstring r = status(env, "");
  pthread_mutex_unlock(&lock);
  return r;
}

/* The stand-in's gateway needs no reconnect, so a network change only re-reads the policy. */
JNIEXPORT jstring JNICALL Java_com_sydedor_app_ZtnaCore_nativeOnNetworkChanged(JNIEnv *env, jclass cls) {
  return Java_com_sydedor_app_ZtnaCore_nativeStatus(env, cls);
}

JNIEXPORT jstring JNICALL Java_com_sydedor_app_ZtnaCore_nativeAttachTun(JNIEnv *env, jclass cls, jint fd) {
  if (fd < 0 || fcntl(fd, F_GETFD) == -1) return answer(env, "无效的虚拟网卡描述符");
  pthread_mutex_lock(&lock);
  if (tun_fd != fd) close_tun();
  tun_fd = fd;
  pthread_mutex_unlock(&lock);
  return answer(env, NULL);
}

JNIEXPORT void JNICALL Java_com_sydedor_app_ZtnaCore_nativeDetachTun(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  close_tun();
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sydedor_app_ZtnaCore_nativeAckRouteRebuild(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  snprintf(acked, sizeof acked, "%s", handed);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_sydedor_app_ZtnaCore_nativeLogout(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  token[0] = 0;
  connected = 0;
  close_tun();
  pthread_mutex_unlock(&lock);
  return answer(env, NULL);
}

static void hex(JNIEnv *env, jbyteArray secret, char *out, size_t n) {
  jsize len = secret ? (*env)->GetArrayLength(env, secret) : 0;
  jbyte *bytes = secret ? (*env)->GetByteArrayElements(env, secret, NULL) : NULL;
  out[0] = 0;
  for (jsize i = 0; i < len && 2 * (size_t) i + 2 < n; i++) sprintf(out + 2 * i, "%02x", (unsigned char) bytes[i]);
  if (bytes) (*env)->ReleaseByteArrayElements(env, secret, bytes, JNI_ABORT);
}

#define ARGS_nativeBiometricEnroll secret
LOCKED(jstring, nativeBiometricEnroll, jbyteArray secret) {
  char file[1100], value[N];
  hex(env, secret, value, N);
  if (!token[0]) return answer(env, "未登录或会话已结束，请重新登录");
  if (!value[0]) return answer(env, "生物识别凭据为空");
  path(file, sizeof file, "biometric");
  FILE *f = fopen(file, "a");
  if (!f) return answer(env, "无法保存生物识别凭据");
  fprintf(f, "%s\t%s\t%s\t%s\n", s_account, s_tenant, s_device, value);
  fclose(f);
  return answer(env, NULL);
}

#define ARGS_nativeBiometricLogin a, t, d, secret
LOCKED(jstring, nativeBiometricLogin, jstring a, jstring t, jstring d, jbyteArray secret) {
  char account[N], tenant[N], device[N], value[N], want[4 * N + 8], line[4 * N + 8], file[1100];
  policy_t p;
  int found = 0;
  jstr(env, a, account, N); jstr(env, t, tenant, N); jstr(env, d, device, N);
  hex(env, secret, value, N);
  if (!read_policy(&p)) return answer(env, "无法连接控制器");
  snprintf(want, sizeof want, "%s\t%s\t%s\t%s\n", account, tenant, device, value);
  path(file, sizeof file, "biometric");
  FILE *f = fopen(file, "r");
  while (f && !found && fgets(line, sizeof line, f)) found = value[0] && !strcmp(line, want);
  if (f) fclose(f);
  if (!found || strcmp(account, p.account) || strcmp(tenant, p.tenant)) {
    return answer(env, "生物识别凭据无效，请用密码登录");
  }
  open_session(account, tenant, device);
  return answer(env, NULL);
}
