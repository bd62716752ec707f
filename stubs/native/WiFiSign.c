/*
 * Stand-in for the native signing library libWiFiSign, which WiFiSign loads. It holds no secret:
 * the signature is the digest named by type ("SHA-1" or "SHA-256") of the key type, the
 * environment and each datum, joined by '&', as lowercase hex. Built by the build with gcc.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

static void update(JNIEnv *env, EVP_MD_CTX *ctx, jstring value, int first) {
    if (!first) {
        EVP_DigestUpdate(ctx, "&", 1);
    }
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        EVP_DigestUpdate(ctx, chars, strlen(chars));
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

JNIEXPORT jstring JNICALL
Java_com_sysaren_linkme_lib_upgrade_secure_WiFiSign_getSignatureUpgrade(
        JNIEnv *env, jobject self, jobject context, jstring environment, jstring key,
        jstring type, jobjectArray data) {
    const char *name = (*env)->GetStringUTFChars(env, type, NULL);
    const EVP_MD *md = EVP_get_digestbyname(name);
    (*env)->ReleaseStringUTFChars(env, type, name);
    if (md == NULL) {
        return NULL;
    }
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, md, NULL);
    update(env, ctx, key, 1);
    update(env, ctx, environment, 0);
    jsize count = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    for (jsize i = 0; i < count; i++) {
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, data, i);
        update(env, ctx, value, 0);
        (*env)->DeleteLocalRef(env, value);
    }
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    EVP_DigestFinal_ex(ctx, digest, &length);
    EVP_MD_CTX_free(ctx);

    static const char hex[] = "0123456789abcdef";
    char out[2 * EVP_MAX_MD_SIZE + 1];
    for (unsigned int i = 0; i < length; i++) {
        out[2 * i] = hex[digest[i] >> 4];
        out[2 * i + 1] = hex[digest[i] & 0x0f];
    }
    out[2 * length] = '\0';
    return (*env)->NewStringUTF(env, out);
}
