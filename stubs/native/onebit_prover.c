/*
 * Stand-in for the native zero-knowledge prover library (libonebit_prover.so), which no served
 * package gives. It does not evaluate circuits and proves nothing: it checks its inputs as the
 * real library does (a non-empty witness, a non-empty SRS file), then returns the real output
 * layout (a 4-byte big-endian count, one 32-byte big-endian public field below the BN254 modulus,
 * proof bytes), every byte computed from a hash of the circuit text and the witness.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define PROOF_LEN 256

static void fail(JNIEnv *env, const char *msg) {
    jclass ex = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (ex) (*env)->ThrowNew(env, ex, msg);
}

/* FNV-1a, 64 bits, continued from h. */
static uint64_t fnv(uint64_t h, const char *s, size_t n) {
    for (size_t i = 0; i < n; i++) { h ^= (unsigned char) s[i]; h *= 0x100000001b3ULL; }
    return h;
}

/* splitmix64 finalizer: spreads one lane into the next output word. */
static uint64_t mix(uint64_t z) {
    z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9ULL;
    z = (z ^ (z >> 27)) * 0x94d049bb133111ebULL;
    return z ^ (z >> 31);
}

JNIEXPORT jbyteArray JNICALL Java_onebit_wallet_NativeProver_prove(
        JNIEnv *env, jclass cls, jstring circuit, jstring witness, jstring srsPath, jboolean flag) {
    if (!circuit || !witness || !srsPath) { fail(env, "null argument"); return NULL; }
    const char *w = (*env)->GetStringUTFChars(env, witness, NULL);
    size_t wn = strlen(w);
    if (wn == 0) { (*env)->ReleaseStringUTFChars(env, witness, w); fail(env, "empty witness"); return NULL; }

    const char *path = (*env)->GetStringUTFChars(env, srsPath, NULL);
    FILE *f = fopen(path, "rb");
    long srsLen = -1;
    if (f) { fseek(f, 0, SEEK_END); srsLen = ftell(f); fclose(f); }
    (*env)->ReleaseStringUTFChars(env, srsPath, path);
    if (srsLen <= 0) {
        (*env)->ReleaseStringUTFChars(env, witness, w);
        fail(env, srsLen < 0 ? "SRS file missing" : "SRS file empty");
        return NULL;
    }

    const char *c = (*env)->GetStringUTFChars(env, circuit, NULL);
    uint64_t h = fnv(0xcbf29ce484222325ULL, c, strlen(c));
    h = fnv(h, "\n", 1);
    h = fnv(h, w, wn);
    (*env)->ReleaseStringUTFChars(env, circuit, c);
    (*env)->ReleaseStringUTFChars(env, witness, w);

    unsigned char out[4 + 32 + PROOF_LEN];
    out[0] = 0; out[1] = 0; out[2] = 0; out[3] = 1;          /* one public field */
    for (int i = 4; i < (int) sizeof out; i += 8) {
        uint64_t v = mix(h + (uint64_t) i + (flag ? 0x9e3779b97f4a7c15ULL : 0));
        for (int j = 0; j < 8 && i + j < (int) sizeof out; j++) out[i + j] = (unsigned char) (v >> (56 - 8 * j));
    }
    out[4] &= 0x1f;                                          /* below 2^253 < the BN254 modulus */

    jbyteArray r = (*env)->NewByteArray(env, sizeof out);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, sizeof out, (const jbyte *) out);
    return r;
}
