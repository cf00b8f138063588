/*
 * Stand-in for the app's missing native library libnative-lib.so (its source is not in the project,
 * and the value it returns is hidden). getValue() answers the key given by the system property
 * sydavel.native.key (the remote-config stand-in encrypts its tables with that same key);
 * without the setting it answers "".
 */
#include <jni.h>

static jstring key(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "sydavel.native.key"), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jstring JNICALL Java_in_sydavel_android_util_CryptoUtil_getValue(JNIEnv *env, jclass cls) {
    return key(env);
}

JNIEXPORT jstring JNICALL Java_in_sydavel_android_util_InitRequestBuilder_getValue(JNIEnv *env, jobject self) {
    return key(env);
}
