/*
 * Stand-in for the SDK's native core (libtilt_sdk.so), which this repo does not hold. It implements
 * the external functions of technology.tilt.sdk.Native and drives the Host as the core does: it logs,
 * asks for the device snapshot, starts and stops the device streams and logs the events it receives.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jobject host; /* global reference while started, else NULL */

static void host_log(JNIEnv *env, const char *level, const char *message) {
  jclass cls = (*env)->GetObjectClass(env, host);
  jmethodID m = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;Ljava/lang/String;)V");
  jstring l = (*env)->NewStringUTF(env, level);
  jstring s = (*env)->NewStringUTF(env, message);
  (*env)->CallVoidMethod(env, host, m, l, s);
  (*env)->DeleteLocalRef(env, l);
  (*env)->DeleteLocalRef(env, s);
  (*env)->DeleteLocalRef(env, cls);
}

static void host_call(JNIEnv *env, const char *name) {
  jclass cls = (*env)->GetObjectClass(env, host);
  (*env)->CallVoidMethod(env, host, (*env)->GetMethodID(env, cls, name, "()V"));
  (*env)->DeleteLocalRef(env, cls);
}

/* Logs "<prefix><bytes>" at the given level; the bytes are UTF-8 text. */
static void log_bytes(JNIEnv *env, const char *level, const char *prefix, jbyteArray bytes) {
  jsize n = (*env)->GetArrayLength(env, bytes);
  size_t p = strlen(prefix);
  char *buf = malloc(p + (size_t)n + 1);
  memcpy(buf, prefix, p);
  (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)(buf + p));
  buf[p + n] = 0;
  host_log(env, level, buf);
  free(buf);
}

static void release(JNIEnv *env) {
  (*env)->DeleteGlobalRef(env, host);
  host = NULL;
}

JNIEXPORT jboolean JNICALL Java_technology_tilt_sdk_Native_start(JNIEnv *env, jclass cls, jobject h,
                                                                 jstring publicKey, jstring environment) {
  const char *key = (*env)->GetStringUTFChars(env, publicKey, NULL);
  int blank = 1;
  for (const char *c = key; *c; c++) blank &= isspace((unsigned char)*c) != 0;
  (*env)->ReleaseStringUTFChars(env, publicKey, key);
  if (blank) return JNI_FALSE;

  (*env)->DeleteGlobalRef(env, host);
  host = (*env)->NewGlobalRef(env, h);
  const char *name = (*env)->GetStringUTFChars(env, environment, NULL);
  char msg[256];
  snprintf(msg, sizeof msg, "native core started (environment: %s)", name);
  (*env)->ReleaseStringUTFChars(env, environment, name);
  host_log(env, "info", msg);

  jclass hc = (*env)->GetObjectClass(env, host);
  jmethodID collect = (*env)->GetMethodID(env, hc, "collectDeviceSnapshot", "()[B");
  jbyteArray snapshot = (*env)->CallObjectMethod(env, host, collect);
  (*env)->DeleteLocalRef(env, hc);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    host_log(env, "error", "device snapshot failed");
    release(env);
    return JNI_FALSE;
  }
  log_bytes(env, "info", "device snapshot: ", snapshot);
  host_call(env, "startDeviceStreams");
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_technology_tilt_sdk_Native_onDeviceEvent(JNIEnv *env, jclass cls, jbyteArray payload) {
  if (host) log_bytes(env, "debug", "device event: ", payload);
}

JNIEXPORT void JNICALL Java_technology_tilt_sdk_Native_stop(JNIEnv *env, jclass cls) {
  if (!host) return;
  host_call(env, "stopDeviceStreams");
  host_log(env, "info", "native core stopped");
  release(env);
}
