/*
 * Stand-in for the transit app's native library libnative-lib.so, which the first commit lacks
 * (tests and the start only; built by pom.xml with gcc into target/native, on java.library.path).
 * It exports the two JNI functions that es.talnetor.movil.nfc.NfcBalanceReader declares:
 * createAPI() makes the table of key A per sector of the stand-in card (ShadowMifareClassic: byte i of
 * sector s is s*16+i) and returns it as the handle; getKey(handle, sector) answers that sector's key
 * as hex text. It knows nothing of any real card.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define SECTORES 40
#define LONGITUD_CLAVE 6

typedef struct {
    unsigned char claves[SECTORES][LONGITUD_CLAVE];
} Api;

JNIEXPORT jlong JNICALL
Java_es_talnetor_movil_nfc_NfcBalanceReader_createAPI(JNIEnv *env, jobject lector) {
    Api *api = malloc(sizeof(Api));
    if (api == NULL) {
        return 0;
    }
    for (int s = 0; s < SECTORES; s++) {
        for (int i = 0; i < LONGITUD_CLAVE; i++) {
            api->claves[s][i] = (unsigned char) (s * 16 + i);
        }
    }
    return (jlong) (intptr_t) api;
}

JNIEXPORT jstring JNICALL
Java_es_talnetor_movil_nfc_NfcBalanceReader_getKey(JNIEnv *env, jobject lector, jlong ptr, jint sector) {
    Api *api = (Api *) (intptr_t) ptr;
    char hex[2 * LONGITUD_CLAVE + 1] = "";
    if (api != NULL && sector >= 0 && sector < SECTORES) {
        for (int i = 0; i < LONGITUD_CLAVE; i++) {
            snprintf(hex + 2 * i, 3, "%02x", api->claves[sector][i]);
        }
    }
    return (*env)->NewStringUTF(env, hex);
}
