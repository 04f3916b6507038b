/* Stand-in for the SDK core's native library (INTLCore) behind com.fenvitix.api.tool.INTLTools:
 * host lookups really resolve (getaddrinfo) into a small cache, network detection resolves the
 * name it is given, bind rewards are kept in memory; answers go to the observers as JSON. */
#include <jni.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define SLOTS 16
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char hosts[SLOTS][256], ips[SLOTS][64], region[64], bound[1024];
static jobject network_observer, dns_observer, reward_observer;

static void set_observer(JNIEnv *env, jobject *slot, jobject observer) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = observer ? (*env)->NewGlobalRef(env, observer) : NULL;
}

static void notify(JNIEnv *env, jobject observer, const char *method, const char *json) {
    if (!observer) return;
    jclass cls = (*env)->GetObjectClass(env, observer);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
    if (id) (*env)->CallVoidMethod(env, observer, id, (*env)->NewStringUTF(env, json));
}

/* Copies text into out without quotes or backslashes, so it can sit inside a JSON string. */
static const char *clean(const char *text, char *out, size_t size) {
    size_t n = 0;
    for (; text && *text && n + 1 < size; text++) if (*text != '"' && *text != '\\') out[n++] = *text;
    out[n] = 0;
    return out;
}

/* The host's address from the cache, else resolved and cached; "" when it does not resolve. */
static void resolve(const char *host, char *ip) {
    int free_slot = -1;
    ip[0] = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        if (hosts[i][0] && strcmp(hosts[i], host) == 0) { strcpy(ip, ips[i]); pthread_mutex_unlock(&lock); return; }
        if (!hosts[i][0] && free_slot < 0) free_slot = i;
    }
    pthread_mutex_unlock(&lock);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, NULL, &hints, &res) != 0 || !res) return;
    void *addr = res->ai_family == AF_INET ? (void *) &((struct sockaddr_in *) res->ai_addr)->sin_addr
                                           : (void *) &((struct sockaddr_in6 *) res->ai_addr)->sin6_addr;
    inet_ntop(res->ai_family, addr, ip, 64);
    freeaddrinfo(res);
    pthread_mutex_lock(&lock);
    if (free_slot >= 0 && strlen(host) < 256) { strcpy(hosts[free_slot], host); strcpy(ips[free_slot], ip); }
    pthread_mutex_unlock(&lock);
}

#define STR(name) const char *name = (*env)->GetStringUTFChars(env, j_##name, NULL)
#define FREE(name) (*env)->ReleaseStringUTFChars(env, j_##name, name)
#define TOOLS(ret, name) JNIEXPORT ret JNICALL Java_com_fenvitix_api_tool_INTLTools_##name

TOOLS(void, setDetectNetworkObserver)(JNIEnv *env, jclass c, jobject o) { set_observer(env, &network_observer, o); }
TOOLS(void, setDNSObserver)(JNIEnv *env, jclass c, jobject o) { set_observer(env, &dns_observer, o); }
TOOLS(void, SetBindRewardObserver)(JNIEnv *env, jclass c, jobject o) { set_observer(env, &reward_observer, o); }

TOOLS(jstring, getIpByHost)(JNIEnv *env, jclass c, jstring j_host) {
    char ip[64];
    STR(host);
    resolve(host, ip);
    FREE(host);
    return (*env)->NewStringUTF(env, ip);
}

TOOLS(void, queryIpByHost)(JNIEnv *env, jclass c, jstring j_host) {
    char ip[64], name[256], json[512];
    STR(host);
    resolve(host, ip);
    snprintf(json, sizeof json, "{\"host\":\"%s\",\"ip\":\"%s\",\"region\":\"%s\",\"ret_code\":%d}",
             clean(host, name, sizeof name), ip, region, ip[0] ? 0 : 4);
    FREE(host);
    notify(env, dns_observer, "onDNSNotify", json);
}

TOOLS(void, removeHostCache)(JNIEnv *env, jclass c, jstring j_host) {
    STR(host);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) if (strcmp(hosts[i], host) == 0) hosts[i][0] = 0;
    pthread_mutex_unlock(&lock);
    FREE(host);
}

TOOLS(void, setDNSRegion)(JNIEnv *env, jclass c, jstring j_name) {
    STR(name);
    clean(name, region, sizeof region);
    FREE(name);
}

TOOLS(void, detectNetwork)(JNIEnv *env, jclass c, jstring j_name) {
    char ip[64], host[256], json[512];
    STR(name);
    resolve(name, ip);
    snprintf(json, sizeof json, "{\"network\":\"%s\",\"ip\":\"%s\",\"ret_code\":%d}",
             clean(name, host, sizeof host), ip, ip[0] ? 0 : 4);
    FREE(name);
    notify(env, network_observer, "onDetectNetworkNotify", json);
}

static void reward_answer(JNIEnv *env, const char *method, const char *who) {
    char json[1600];
    pthread_mutex_lock(&lock);
    snprintf(json, sizeof json, "{\"method\":\"%s\",\"who\":\"%s\",\"bound\":\"%s\",\"ret_code\":0}", method, who, bound);
    pthread_mutex_unlock(&lock);
    notify(env, reward_observer, "onBindRewardNotify", json);
}

TOOLS(void, sendBindReward)(JNIEnv *env, jclass c, jstring j_channel, jstring j_extra) {
    char id[128];
    STR(channel);
    clean(channel, id, sizeof id);
    FREE(channel);
    pthread_mutex_lock(&lock);
    if (strlen(bound) + strlen(id) + 2 < sizeof bound) { if (bound[0]) strcat(bound, ","); strcat(bound, id); }
    pthread_mutex_unlock(&lock);
    reward_answer(env, "sendBindReward", id);
}

TOOLS(void, queryBindRewardStatus)(JNIEnv *env, jclass c, jstring j_body) {
    reward_answer(env, "queryBindRewardStatus", "");
}

TOOLS(void, QueryBindRewardListStatus)(JNIEnv *env, jclass c, jstring j_player, jstring j_extra) {
    char id[128];
    STR(player);
    clean(player, id, sizeof id);
    FREE(player);
    reward_answer(env, "QueryBindRewardListStatus", id);
}

TOOLS(jstring, getChannelVersion)(JNIEnv *env, jclass c, jstring j_extra) {
    return (*env)->NewStringUTF(env, "1.17.04.867");
}
