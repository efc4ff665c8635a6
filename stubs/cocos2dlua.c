/*
 * Stand-in for the Cocos2d-x engine's native library cocos2dlua: the engine's ends of the JNI
 * methods that the Java side calls. Each logs what it receives with android.util.Log.i under the
 * tag "cocos2dlua", which is where a run or a test sees what reached the engine.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_line(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "cocos2dlua");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

/* Returns a malloc'd copy of s, or of "null" when s is null. */
static char *copy(JNIEnv *env, jstring s)
{
    const char *chars;
    char *out;
    if (s == NULL)
        return strdup("null");
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    out = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

static void log_ints_text(JNIEnv *env, const char *name, jint a, jint b, jstring text)
{
    char *value = copy(env, text);
    size_t size = strlen(name) + strlen(value) + 32;
    char *line = malloc(size);
    snprintf(line, size, "%s %d %d %s", name, (int) a, (int) b, value);
    log_line(env, line);
    free(line);
    free(value);
}

JNIEXPORT void JNICALL Java_com_velverel_plugin_PluginUtils_onPluginResult(
    JNIEnv *env, jclass cls, jint requestCode, jint resultCode, jstring json)
{
    log_ints_text(env, "onPluginResult", requestCode, resultCode, json);
}

JNIEXPORT void JNICALL Java_com_velverel_lib_VelverelActivity_sendEvent(
    JNIEnv *env, jclass cls, jint type, jint subType, jstring value)
{
    log_ints_text(env, "sendEvent", type, subType, value);
}

JNIEXPORT void JNICALL Java_com_velverel_lib_VelverelActivity_setDeviceInfo(
    JNIEnv *env, jobject self, jstring key, jstring value)
{
    char *k = copy(env, key);
    char *v = copy(env, value);
    size_t size = strlen(k) + strlen(v) + 32;
    char *line = malloc(size);
    snprintf(line, size, "setDeviceInfo %s %s", k, v);
    log_line(env, line);
    free(line);
    free(k);
    free(v);
}
