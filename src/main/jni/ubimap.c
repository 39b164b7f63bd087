/*
 * libubimap: the native part of UbiRender (label, mark and icon placement) and of data.URLS
 * (download addresses). Matrices are column-major 4x4, as android.opengl.Matrix keeps them.
 */
#include <jni.h>
#include <stdio.h>

static jfieldID modelViewField;
static jfieldID staticMatrixField;
static jfieldID staticCountField;
static jfieldID staticCentersField;
static jfieldID startEndMatrixField;
static jfieldID startEndCentersField;

JNIEXPORT void JNICALL
Java_com_norralin_ubimaplib_UbiRender_initNative(JNIEnv *env, jclass cls) {
    modelViewField = (*env)->GetFieldID(env, cls, "ModelViewMatrix", "[F");
    staticMatrixField = (*env)->GetFieldID(env, cls, "ModelViewStaticMatrix", "[F");
    staticCountField = (*env)->GetFieldID(env, cls, "polygonStaticCount", "I");
    staticCentersField = (*env)->GetFieldID(env, cls, "polygonStaticCenterPointCache", "[F");
    startEndMatrixField = (*env)->GetFieldID(env, cls, "StartAndEndViewMatrix", "[F");
    startEndCentersField = (*env)->GetFieldID(env, cls, "startAndEndCenterPointCache", "[F");
}

/* out = M x (x, y, 0, 1), x and y only */
static void transform(const jfloat *m, jfloat x, jfloat y, jfloat *out) {
    out[0] = m[0] * x + m[4] * y + m[12];
    out[1] = m[1] * x + m[5] * y + m[13];
}

static jfloatArray floatArrayField(JNIEnv *env, jobject self, jfieldID field) {
    return (jfloatArray) (*env)->GetObjectField(env, self, field);
}

JNIEXPORT void JNICALL
Java_com_norralin_ubimaplib_UbiRender_translateStaticPolygonNative(JNIEnv *env, jobject self) {
    jfloat m[16], point[2];
    jfloatArray modelView = floatArrayField(env, self, modelViewField);
    jfloatArray matrices = floatArrayField(env, self, staticMatrixField);
    jfloatArray centers = floatArrayField(env, self, staticCentersField);
    jfloatArray startEnd = floatArrayField(env, self, startEndMatrixField);
    jfloatArray startEndCenters = floatArrayField(env, self, startEndCentersField);
    (*env)->GetFloatArrayRegion(env, modelView, 0, 16, m);

    /* labels and marks: moved to where M puts their centre, neither scaled nor turned */
    if (matrices != NULL && centers != NULL) {
        jint count = (*env)->GetIntField(env, self, staticCountField);
        jint byMatrices = (*env)->GetArrayLength(env, matrices) / 16;
        jint byCenters = (*env)->GetArrayLength(env, centers) / 2;
        if (count > byMatrices) count = byMatrices;
        if (count > byCenters) count = byCenters;
        jfloat *matrix = (*env)->GetFloatArrayElements(env, matrices, NULL);
        jfloat *center = (*env)->GetFloatArrayElements(env, centers, NULL);
        for (jint i = 0; i < count; i++) {
            transform(m, center[2 * i], center[2 * i + 1], point);
            matrix[i * 16 + 12] = point[0] - center[2 * i];
            matrix[i * 16 + 13] = point[1] - center[2 * i + 1];
        }
        (*env)->ReleaseFloatArrayElements(env, centers, center, JNI_ABORT);
        (*env)->ReleaseFloatArrayElements(env, matrices, matrix, 0);
    }

    /* start, end and highlight icons: placed at M x their point */
    if (startEnd != NULL && startEndCenters != NULL) {
        jfloat c[9];
        (*env)->GetFloatArrayRegion(env, startEndCenters, 0, 9, c);
        for (int k = 0; k < 3; k++) {
            transform(m, c[3 * k], c[3 * k + 1], point);
            (*env)->SetFloatArrayRegion(env, startEnd, k * 16 + 12, 2, point);
        }
    }
}

JNIEXPORT void JNICALL
Java_com_norralin_ubimaplib_UbiRender_destroyNative(JNIEnv *env, jobject self) {
    /* The native side keeps only field ids, which live as long as the class: nothing to free. */
    (void) env;
    (void) self;
}

JNIEXPORT jstring JNICALL
Java_com_norralin_ubimaplib_data_URLS_mapDownload(JNIEnv *env, jclass cls, jlong mapId) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                           (*env)->NewStringUTF(env, "ubimap.server"));
    if (base == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    const char *baseChars = (*env)->GetStringUTFChars(env, base, NULL);
    char url[1024];
    snprintf(url, sizeof url, "%s/maps/%lld", baseChars, (long long) mapId);
    (*env)->ReleaseStringUTFChars(env, base, baseChars);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL
Java_com_norralin_ubimaplib_data_URLS_res(JNIEnv *env, jclass cls, jint densityDpi) {
    const char *name;
    if (densityDpi <= 120) name = "res_ldpi.zip";
    else if (densityDpi <= 160) name = "res_mdpi.zip";
    else if (densityDpi <= 240) name = "res_hdpi.zip";
    else if (densityDpi <= 320) name = "res_xhdpi.zip";
    else if (densityDpi <= 480) name = "res_xxhdpi.zip";
    else name = "res_xxxhdpi.zip";
    return (*env)->NewStringUTF(env, name);
}
