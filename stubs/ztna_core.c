/*
 * Stand-in for the native core ztna_core and the controller and gateway behind it; it carries no
 * traffic. The controller's policy is the file "policy" in the state directory, one "key value" a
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
#define BIG 8192

typedef struct {
  char account[N], password[N], tenant[N], vip[N], dns[N], fake[N], routes[BIG], domains[BIG];
  int full;
} policy_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char dir[1024], token[N], s_account[N], s_tenant[N], s_device[N], mode[8] = "SPLIT";
static char handed[3 * BIG], acked[3 * BIG];
static int connected, tun_fd = -1;
static jobject protector;

static char *jstr(JNIEnv *env, jstring s, char *buf) {
  buf[0] = 0;
  if (s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, N, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
  }
  return buf;
}

/* The string value of key in a flat JSON object that this core wrote; its values hold no quotes. */
static char *json_get(const char *json, const char *key, char *buf) {
  char pat[N];
  int len = 0;
  snprintf(pat, N, "\"%s\":\"", key);
  const char *p = strstr(json, pat);
  for (p = p ? p + strlen(pat) : ""; *p && *p != '"' && len < N - 1; p++) buf[len++] = *p;
  buf[len] = 0;
  return buf;
}

static FILE *open_file(const char *name, const char *how) {
  char path[1100];
  snprintf(path, sizeof path, "%s/%s", dir, name);
  return dir[0] ? fopen(path, how) : NULL;
}

static void add(char *list, const char *value) {
  size_t len = strlen(list);
  if (len + N + 4 < BIG) snprintf(list + len, BIG - len, "%s\"%s\"", len ? "," : "", value);
}

static int read_policy(policy_t *p) {
  char line[N], *v;
  memset(p, 0, sizeof *p);
  p->full = 1;
  FILE *f = open_file("policy", "r");
  if (!f) return 0;
  while (fgets(line, N, f)) {
    line[strcspn(line, "\r\n")] = 0;
    if (!(v = strchr(line, ' '))) continue;
    *v++ = 0;
    if (!strcmp(line, "account")) strcpy(p->account, v);
    if (!strcmp(line, "password")) strcpy(p->password, v);
    if (!strcmp(line, "tenant")) strcpy(p->tenant, v);
    if (!strcmp(line, "virtual_ip")) strcpy(p->vip, v);
    if (!strcmp(line, "dns")) strcpy(p->dns, v);
    if (!strcmp(line, "fake_ip")) strcpy(p->fake, v);
    if (!strcmp(line, "full")) p->full = strcmp(v, "no") != 0;
    if (!strcmp(line, "route")) add(p->routes, v);
    if (!strcmp(line, "domain")) add(p->domains, v);
  }
  fclose(f);
  return 1;
}

/* The tunnel status. Its layout, with whether FULL is allowed, is what nativeAckRouteRebuild
 * acknowledges next, so a policy push that leaves the interface as it is still asks for a rebuild. */
static jstring status(JNIEnv *env, const char *error) {
  policy_t p;
  static char out[4 * BIG];
  if (!read_policy(&p) && !error[0]) error = "无法连接控制器";
  snprintf(handed, sizeof handed, "\"virtual_ip\":\"%s\",\"tunnel_default_route\":%s,\"tunnel_dns\":\"%s\","
      "\"routes\":[%s],\"match_domains\":[%s],\"fake_ip_route\":\"%s\",\"full_allowed\":%s", p.vip,
      strcmp(mode, "FULL") ? "false" : "true", p.dns, p.routes, p.domains, p.fake, p.full ? "true" : "false");
  snprintf(out, sizeof out, "{\"state\":\"%s\",\"traffic_mode\":\"%s\",\"last_error\":\"%s\",%s,"
      "\"route_rebuild_required\":%s}", connected ? "CONNECTED" : "DISCONNECTED", mode, error,
      handed, connected && strcmp(handed, acked) ? "true" : "false");
  return (*env)->NewStringUTF(env, out);
}

static jstring answer(JNIEnv *env, const char *error) {
  char out[N] = "{\"ok\":true}";
  if (error) snprintf(out, N, "{\"ok\":false,\"error\":\"%s\"}", error);
  return (*env)->NewStringUTF(env, out);
}

static void open_session(const char *account, const char *tenant, const char *device) {
  unsigned char raw[16] = {0};
  FILE *f = fopen("/dev/urandom", "r");
  if (f) { fread(raw, 1, sizeof raw, f); fclose(f); }
  for (int i = 0; i < 16; i++) sprintf(token + 2 * i, "%02x", raw[i]);
  strcpy(s_account, account);
  strcpy(s_tenant, tenant);
  strcpy(s_device, device);
}

static void close_tun(void) {
  if (tun_fd >= 0) close(tun_fd);
  tun_fd = -1;
}

static void hex(JNIEnv *env, jbyteArray secret, char *out) {
  jsize len = secret ? (*env)->GetArrayLength(env, secret) : 0;
  jbyte *bytes = secret ? (*env)->GetByteArrayElements(env, secret, NULL) : NULL;
  out[0] = 0;
  for (jsize i = 0; i < len && i < N / 2 - 1; i++) sprintf(out + 2 * i, "%02x", (unsigned char) bytes[i]);
  if (bytes) (*env)->ReleaseByteArrayElements(env, secret, bytes, JNI_ABORT);
}

/* Every entry point holds one lock until it returns: the activity and the service call from their own threads. */
static void unlock(int *held) { pthread_mutex_unlock(&lock); }
#define LOCK int held __attribute__((cleanup(unlock))) = pthread_mutex_lock(&lock)
#define ENTRY(type, name, ...) JNIEXPORT type JNICALL Java_com_sydedor_app_ZtnaCore_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)

ENTRY(jstring, nativeInit, jstring state, jstring seal) {
  LOCK;
  char buf[N], value[N], account[N], tenant[N], device[N];
  if (state) jstr(env, state, dir);
  if (dir[0]) mkdir(dir, 0700);
  jstr(env, seal, buf);
  if (json_get(buf, "token", value)[0]) {
    open_session(json_get(buf, "account", account), json_get(buf, "tenant", tenant),
        json_get(buf, "device", device));
    strcpy(token, value);
  }
  return answer(env, NULL);
}

ENTRY(void, nativeSetProtector, jobject service) {
  LOCK;
  if (protector) (*env)->DeleteGlobalRef(env, protector);
  protector = service ? (*env)->NewGlobalRef(env, service) : NULL;
}

ENTRY(jstring, nativeLogin, jstring a, jstring s, jstring t, jstring purpose,
    jstring d) {
  LOCK;
  char account[N], secret[N], tenant[N], device[N];
  policy_t p;
  if (!jstr(env, a, account)[0] || !jstr(env, s, secret)[0] || !jstr(env, t, tenant)[0]) {
    return answer(env, "账号、密码和租户均不能为空");
  }
  if (!read_policy(&p)) return answer(env, "无法连接控制器");
  if (strcmp(account, p.account) || strcmp(secret, p.password) || strcmp(tenant, p.tenant)) {
    return answer(env, "账号、密码或租户错误");
  }
  open_session(account, tenant, jstr(env, d, device));
  return answer(env, NULL);
}

/* The seal is bound to the state directory: without a usable one the call throws. */
ENTRY(jstring, nativeTunnelHandoff) {
  LOCK;
  char out[12 * N];
  struct stat st;
  if (stat(dir, &st) || !S_ISDIR(st.st_mode)) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no state directory");
    return NULL;
  }
  if (!token[0]) return answer(env, "未登录或会话已结束，请重新登录");
  snprintf(out, sizeof out, "{\"ok\":true,\"handoff\":{\"token\":\"%s\"},\"seal\":{\"account\":\"%s\","
      "\"tenant\":\"%s\",\"device\":\"%s\",\"token\":\"%s\"}}", token, s_account, s_tenant, s_device, token);
  return (*env)->NewStringUTF(env, out);
}

ENTRY(jstring, nativeTunnelStart, jstring handoff) {
  LOCK;
  char buf[N], value[N];
  connected = token[0] && !strcmp(json_get(jstr(env, handoff, buf), "token", value), token);
  acked[0] = 0;
  return status(env, connected ? "" : "隧道凭据无效或已过期，请重新登录");
}

ENTRY(jstring, nativeSetTrafficMode, jstring m) {
  LOCK;
  char wanted[N];
  policy_t p;
  jstr(env, m, wanted);
  if (strcmp(wanted, "SPLIT") && strcmp(wanted, "FULL")) return status(env, "不支持的流量模式");
  if (!strcmp(wanted, "FULL") && read_policy(&p) && !p.full) return status(env, "当前账号未获授全局模式");
  strcpy(mode, wanted);
  return status(env, "");
}

ENTRY(jstring, nativeStatus) {
  LOCK;
  return status(env, "");
}

/* The stand-in gateway needs no reconnect, so a network change only reads the policy again. */
ENTRY(jstring, nativeOnNetworkChanged) {
  LOCK;
  return status(env, "");
}

ENTRY(jstring, nativeAttachTun, jint fd) {
  LOCK;
  if (fd < 0 || fcntl(fd, F_GETFD) == -1) return answer(env, "无效的虚拟网卡描述符");
  if (tun_fd != fd) close_tun();
  tun_fd = fd;
  return answer(env, NULL);
}

ENTRY(void, nativeDetachTun) {
  LOCK;
  close_tun();
}

ENTRY(void, nativeAckRouteRebuild) {
  LOCK;
  strcpy(acked, handed);
}

ENTRY(jstring, nativeLogout) {
  LOCK;
  token[0] = 0;
  connected = 0;
  close_tun();
  return answer(env, NULL);
}

ENTRY(jstring, nativeBiometricEnroll, jbyteArray secret) {
  LOCK;
  char value[N];
  hex(env, secret, value);
  if (!token[0]) return answer(env, "未登录或会话已结束，请重新登录");
  FILE *f = value[0] ? open_file("biometric", "a") : NULL;
  if (!f) return answer(env, "无法保存生物识别凭据");
  fprintf(f, "%s\t%s\t%s\t%s\n", s_account, s_tenant, s_device, value);
  fclose(f);
  return answer(env, NULL);
}

ENTRY(jstring, nativeBiometricLogin, jstring a, jstring t, jstring d,
    jbyteArray secret) {
  LOCK;
  char account[N], tenant[N], device[N], value[N], want[4 * N], line[4 * N];
  policy_t p;
  int found = 0;
  hex(env, secret, value);
  snprintf(want, sizeof want, "%s\t%s\t%s\t%s\n", jstr(env, a, account), jstr(env, t, tenant),
      jstr(env, d, device), value);
  if (!read_policy(&p)) return answer(env, "无法连接控制器");
  FILE *f = open_file("biometric", "r");
  while (f && !found && fgets(line, sizeof line, f)) found = value[0] && !strcmp(line, want);
  if (f) fclose(f);
  if (!found || strcmp(account, p.account) || strcmp(tenant, p.tenant)) {
    return answer(env, "生物识别凭据无效，请用密码登录");
  }
  open_session(account, tenant, device);
  return answer(env, NULL);
}
