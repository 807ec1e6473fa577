/*
 * Stand-in for the native core librallavio_android.so (the player's engine and its report sender).
 * The engine is not rebuilt here: this plays its part towards the app's Kotlin code so that the
 * player and the reports run on a desktop JVM (Robolectric). It keeps the movie it is handed, the
 * memory level and the proxy; its warm-up steps forward on each poll (preparing, then compiling n of
 * N, then done); a sent report is stored as a file in the reports directory, standing in for the
 * report server, and its number is returned. The build compiles it with gcc (see pom.xml).
 */
#include <dirent.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Warm-up: polls spent preparing, then shaders to compile, one per poll (WarmUpReading's phases). */
#define PREPARING_POLLS 3
#define SHADERS 16
#define PHASE_NONE 0
#define PHASE_PREPARING 1
#define PHASE_COMPILING 2
#define PHASE_DONE 4

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *reports_dir;
static char *movie;
static char *proxy;
static int memory_level;
static long polls = -1; /* -1: no movie yet */

/* A Java string as a new C string (NULL for null); the caller frees it. */
static char *copy(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

static void replace(char **slot, char *value) {
    free(*slot);
    *slot = value;
}

/* Appends text to a growing buffer. */
typedef struct { char *data; size_t length, size; } Buffer;

static void append(Buffer *buffer, const char *text) {
    size_t add = strlen(text);
    if (buffer->length + add + 1 > buffer->size) {
        buffer->size = (buffer->length + add + 1) * 2;
        buffer->data = realloc(buffer->data, buffer->size);
    }
    memcpy(buffer->data + buffer->length, text, add + 1);
    buffer->length += add;
}

/* Appends text as a JSON string literal, or null. */
static void append_quoted(Buffer *buffer, const char *text) {
    if (text == NULL) { append(buffer, "null"); return; }
    append(buffer, "\"");
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        char escaped[8];
        if (*c == '"' || *c == '\\') snprintf(escaped, sizeof escaped, "\\%c", *c);
        else if (*c < 0x20) snprintf(escaped, sizeof escaped, "\\u%04x", *c);
        else snprintf(escaped, sizeof escaped, "%c", *c);
        append(buffer, escaped);
    }
    append(buffer, "\"");
}

static void append_pair(Buffer *buffer, const char *label, const char *value) {
    append(buffer, buffer->length > 1 ? ",[" : "[");
    append_quoted(buffer, label);
    append(buffer, ",");
    append_quoted(buffer, value);
    append(buffer, "]");
}

JNIEXPORT void JNICALL Java_rs_rallavio_Reports_nativeInit(JNIEnv *env, jclass cls, jobject context, jstring dir) {
    pthread_mutex_lock(&lock);
    replace(&reports_dir, copy(env, dir));
    pthread_mutex_unlock(&lock);
}

/* The report as [label, value] pairs: what the app gives, and what the core knows of the player. */
JNIEXPORT jstring JNICALL Java_rs_rallavio_Reports_nativePreview(JNIEnv *env, jclass cls, jstring facts,
                                                                jstring reason, jstring game) {
    char *facts_text = copy(env, facts), *reason_text = copy(env, reason), *game_text = copy(env, game);
    char level[16];
    Buffer json = {0};
    append(&json, "[");
    pthread_mutex_lock(&lock);
    snprintf(level, sizeof level, "%d", memory_level);
    append_pair(&json, "Reason", reason_text);
    append_pair(&json, "Game", game_text);
    append_pair(&json, "Movie", movie ? movie : "none");
    append_pair(&json, "Memory level", level);
    append_pair(&json, "Proxy", proxy ? proxy : "none");
    append_pair(&json, "Facts", facts_text);
    pthread_mutex_unlock(&lock);
    append(&json, "]");
    jstring result = (*env)->NewStringUTF(env, json.data);
    free(json.data);
    free(facts_text);
    free(reason_text);
    free(game_text);
    return result;
}

/* The next report number: one past the highest report-N.json in the directory. */
static long next_number(const char *dir) {
    long highest = 0, number;
    DIR *listing = opendir(dir);
    if (listing == NULL) return -1;
    for (struct dirent *entry; (entry = readdir(listing)) != NULL;) {
        if (sscanf(entry->d_name, "report-%ld.json", &number) == 1 && number > highest) highest = number;
    }
    closedir(listing);
    return highest + 1;
}

/* Stores the report in the reports directory; its number, or -1 (failed) when it can't be stored. */
JNIEXPORT jlong JNICALL Java_rs_rallavio_Reports_nativeSend(JNIEnv *env, jclass cls, jstring facts, jstring reason,
                                                           jstring description, jstring game, jstring character,
                                                           jstring send_proxy, jstring send_exclusions) {
    const char *labels[] = {"reason", "description", "game", "character", "proxy", "exclusions"};
    jstring values[] = {reason, description, game, character, send_proxy, send_exclusions};
    long number = -1;
    pthread_mutex_lock(&lock);
    if (reports_dir != NULL && (number = next_number(reports_dir)) > 0) {
        char *facts_text = copy(env, facts);
        Buffer json = {0};
        append(&json, "{\"facts\":");
        append(&json, facts_text ? facts_text : "null");
        for (int i = 0; i < 6; i++) {
            char *value = copy(env, values[i]);
            append(&json, ",");
            append_quoted(&json, labels[i]);
            append(&json, ":");
            append_quoted(&json, value);
            free(value);
        }
        append(&json, ",\"movie\":");
        append_quoted(&json, movie);
        append(&json, "}\n");
        char path[4096];
        snprintf(path, sizeof path, "%s/report-%ld.json", reports_dir, number);
        FILE *file = fopen(path, "w");
        if (file == NULL || fputs(json.data, file) < 0) number = -1;
        if (file != NULL && fclose(file) != 0) number = -1;
        free(json.data);
        free(facts_text);
    }
    pthread_mutex_unlock(&lock);
    return number;
}

JNIEXPORT void JNICALL Java_rs_rallavio_PlayerActivity_nativeOpen(JNIEnv *env, jclass cls, jstring url) {
    pthread_mutex_lock(&lock);
    replace(&movie, copy(env, url));
    polls = 0;
    pthread_mutex_unlock(&lock);
}

/* One poll of the warm-up: the phase in bits 0-7, done in bits 8-31, total in bits 32-55. */
JNIEXPORT jlong JNICALL Java_rs_rallavio_PlayerActivity_nativeWarmUp(JNIEnv *env, jclass cls) {
    long long phase, done = 0, total = 0;
    pthread_mutex_lock(&lock);
    if (polls < 0) {
        phase = PHASE_NONE;
    } else if (polls < PREPARING_POLLS) {
        phase = PHASE_PREPARING;
    } else if (polls - PREPARING_POLLS <= SHADERS) {
        phase = PHASE_COMPILING;
        done = polls - PREPARING_POLLS;
        total = SHADERS;
    } else {
        phase = PHASE_DONE;
        done = total = SHADERS;
    }
    if (polls >= 0) polls++;
    pthread_mutex_unlock(&lock);
    return (jlong) (phase | done << 8 | total << 32);
}

JNIEXPORT void JNICALL Java_rs_rallavio_PlayerActivity_nativeMemoryLevel(JNIEnv *env, jclass cls, jint level) {
    pthread_mutex_lock(&lock);
    memory_level = level;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_rs_rallavio_PlayerActivity_nativeProxy(JNIEnv *env, jclass cls, jstring setting,
                                                                   jstring excluded) {
    pthread_mutex_lock(&lock);
    replace(&proxy, copy(env, setting));
    pthread_mutex_unlock(&lock);
}
