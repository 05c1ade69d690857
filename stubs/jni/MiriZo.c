/*
 * Stand-in for libMiriZo.so, the camera maker's native face and liveness library, which can't be had.
 * It implements only the natives that com.peltanex.AliveDInterFace calls, with plain rules on the pixels
 * it is given (see README). There is no camera to read a licence from: init_In always refuses (-1).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SIDE 150
#define CHANNELS 4

typedef struct {
    int width, height;
    jint *pixels;
} Image;

typedef struct {
    int left, top, right, bottom;
} Box;

static int detectLevel = 0;

static int gray(jint p) {
    return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
}

/* reads an android.graphics.Bitmap through getWidth/getHeight/getPixels; 0 when bitmap is null */
static int readImage(JNIEnv *env, jobject bitmap, Image *image) {
    if (bitmap == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    image->width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    image->height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jsize n = image->width * image->height;
    jintArray array = (*env)->NewIntArray(env, n);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, image->width, 0, 0, image->width, image->height);
    image->pixels = malloc(sizeof(jint) * (n > 0 ? n : 1));
    (*env)->GetIntArrayRegion(env, array, 0, n, image->pixels);
    return 1;
}

/* reads both images; 0 when either is null */
static int readImages(JNIEnv *env, jobject rgbBitmap, jobject nirBitmap, Image *rgb, Image *nir) {
    rgb->pixels = nir->pixels = NULL;
    return readImage(env, rgbBitmap, rgb) & readImage(env, nirBitmap, nir);
}

static void freeImages(Image *rgb, Image *nir) {
    free(rgb->pixels);
    free(nir->pixels);
}

/* the bounding box of the NIR pixels whose gray is at least 128; 0 when there is none */
static int detect(const Image *nir, Box *box) {
    box->left = nir->width; box->top = nir->height; box->right = 0; box->bottom = 0;
    for (int y = 0; y < nir->height; y++) {
        for (int x = 0; x < nir->width; x++) {
            if (gray(nir->pixels[y * nir->width + x]) >= 128) {
                if (x < box->left) box->left = x;
                if (y < box->top) box->top = y;
                if (x >= box->right) box->right = x + 1;
                if (y >= box->bottom) box->bottom = y + 1;
            }
        }
    }
    return box->right > box->left;
}

/* 0: live, 1: no face, 2: not live; the box is first kept inside both images */
static int alive(const Image *rgb, const Image *nir, Box *box) {
    if (box->left < 0) box->left = 0;
    if (box->top < 0) box->top = 0;
    if (box->right > nir->width) box->right = nir->width;
    if (box->bottom > nir->height) box->bottom = nir->height;
    if (box->right > rgb->width) box->right = rgb->width;
    if (box->bottom > rgb->height) box->bottom = rgb->height;
    if (box->right <= box->left || box->bottom <= box->top) return 1;
    long sum = 0;
    int uniform = 1;
    jint first = rgb->pixels[box->top * rgb->width + box->left];
    for (int y = box->top; y < box->bottom; y++) {
        for (int x = box->left; x < box->right; x++) {
            sum += gray(nir->pixels[y * nir->width + x]);
            if (rgb->pixels[y * rgb->width + x] != first) uniform = 0;
        }
    }
    long mean = sum / ((long) (box->right - box->left) * (box->bottom - box->top));
    return (mean >= 100 + 10 * detectLevel && !uniform) ? 0 : 2;
}

/* the face box scaled to 150x150 by nearest neighbour: R, G, B of rgb and the NIR gray, each / 255 */
static void tensor(JNIEnv *env, const Image *rgb, const Image *nir, Box box, jfloatArray result) {
    jfloat *values = malloc(sizeof(jfloat) * SIDE * SIDE * CHANNELS);
    int width = box.right - box.left, height = box.bottom - box.top;
    for (int y = 0; y < SIDE; y++) {
        for (int x = 0; x < SIDE; x++) {
            int sx = box.left + x * width / SIDE, sy = box.top + y * height / SIDE;
            jint p = rgb->pixels[sy * rgb->width + sx];
            jfloat *v = values + (y * SIDE + x) * CHANNELS;
            v[0] = ((p >> 16) & 0xFF) / 255.0f;
            v[1] = ((p >> 8) & 0xFF) / 255.0f;
            v[2] = (p & 0xFF) / 255.0f;
            v[3] = gray(nir->pixels[sy * nir->width + sx]) / 255.0f;
        }
    }
    (*env)->SetFloatArrayRegion(env, result, 0, SIDE * SIDE * CHANNELS, values);
    free(values);
}

static int tooShort(JNIEnv *env, jfloatArray result) {
    return result == NULL || (*env)->GetArrayLength(env, result) < SIDE * SIDE * CHANNELS;
}

/* alive's code; on 0 it fills result with the face tensor, when a result is given */
static int aliveFloat(JNIEnv *env, const Image *rgb, const Image *nir, Box box, jfloatArray result) {
    int code = alive(rgb, nir, &box);
    if (code == 0 && result != NULL) tensor(env, rgb, nir, box, result);
    return code;
}

/* the same for the face that detect finds */
static int aliveIn(JNIEnv *env, jobject rgbBitmap, jobject nirBitmap, jfloatArray result) {
    Image rgb, nir;
    Box box;
    int code = 1;
    if (readImages(env, rgbBitmap, nirBitmap, &rgb, &nir) && detect(&nir, &box))
        code = aliveFloat(env, &rgb, &nir, box, result);
    freeImages(&rgb, &nir);
    return code;
}

JNIEXPORT jlong JNICALL Java_com_peltanex_AliveDInterFace_nativeCreate(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_com_peltanex_AliveDInterFace_nativeDestroy(JNIEnv *env, jobject thiz, jlong id) {
    free((void *) (intptr_t) id);
}

/* the real library reads the licence from the camera's flash; there is no camera, so nothing is read */
JNIEXPORT jstring JNICALL Java_com_peltanex_AliveDInterFace_nativeCameraFlashOperate(JNIEnv *env, jclass cls,
        jlong id, jint vendorId, jint productId, jint fileDescriptor, jint busNum, jint devAddr, jstring usbfs) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_peltanex_AliveDInterFace_init_1In(JNIEnv *env, jobject thiz, jstring dir) {
    if (dir == NULL || (*env)->GetStringUTFLength(env, dir) == 0) return 1;
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    char *file = malloc(strlen(path) + 32);
    int code = -1;
    sprintf(file, "%s/fd_2_00.dat", path);
    if (access(file, F_OK) != 0) code = 2;
    sprintf(file, "%s/pd_2_00_pts5.dat", path);
    if (code == -1 && access(file, F_OK) != 0) code = 3;
    free(file);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return code;
}

JNIEXPORT jobjectArray JNICALL Java_com_peltanex_AliveDInterFace_FaceDetect(JNIEnv *env, jobject thiz,
        jobject rgbBitmap, jobject nirBitmap) {
    jclass faceClass = (*env)->FindClass(env, "com/serenegiant/cdpids/CMIdsFace");
    Image rgb, nir;
    Box box;
    int found = readImages(env, rgbBitmap, nirBitmap, &rgb, &nir) && detect(&nir, &box);
    freeImages(&rgb, &nir);
    jobjectArray faces = (*env)->NewObjectArray(env, found, faceClass, NULL);
    if (found) {
        jobject face = (*env)->NewObject(env, faceClass, (*env)->GetMethodID(env, faceClass, "<init>", "()V"));
        (*env)->SetIntField(env, face, (*env)->GetFieldID(env, faceClass, "left", "I"), box.left);
        (*env)->SetIntField(env, face, (*env)->GetFieldID(env, faceClass, "top", "I"), box.top);
        (*env)->SetIntField(env, face, (*env)->GetFieldID(env, faceClass, "right", "I"), box.right);
        (*env)->SetIntField(env, face, (*env)->GetFieldID(env, faceClass, "bottom", "I"), box.bottom);
        (*env)->SetObjectArrayElement(env, faces, 0, face);
    }
    return faces;
}

JNIEXPORT jboolean JNICALL Java_com_peltanex_AliveDInterFace_setDetectLevel(JNIEnv *env, jobject thiz, jint level) {
    if (level < 0 || level > 10) return JNI_FALSE;
    detectLevel = level;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_peltanex_AliveDInterFace_AliveDetects_1In(JNIEnv *env, jobject thiz,
        jobject rgbBitmap, jobject nirBitmap) {
    return aliveIn(env, rgbBitmap, nirBitmap, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_peltanex_AliveDInterFace_AliveDetects(JNIEnv *env, jobject thiz,
        jobject rgbBitmap, jobject nirBitmap) {
    return aliveIn(env, rgbBitmap, nirBitmap, NULL) == 0;
}

JNIEXPORT jint JNICALL Java_com_peltanex_AliveDInterFace_AliveDetects_1InFloat(JNIEnv *env, jobject thiz,
        jobject rgbBitmap, jobject nirBitmap, jfloatArray result) {
    if (tooShort(env, result)) return 3;
    return aliveIn(env, rgbBitmap, nirBitmap, result);
}

JNIEXPORT jint JNICALL Java_com_peltanex_AliveDInterFace_AliveDetects_1InFloatWithPosition(JNIEnv *env, jobject thiz,
        jobject rgbBitmap, jobject nirBitmap, jobjectArray faces, jfloatArray result) {
    if (tooShort(env, result)) return 3;
    jobject face = (faces != NULL && (*env)->GetArrayLength(env, faces) > 0)
            ? (*env)->GetObjectArrayElement(env, faces, 0) : NULL;
    Image rgb, nir;
    int code = 1;
    if (readImages(env, rgbBitmap, nirBitmap, &rgb, &nir) && face != NULL) {
        jclass faceClass = (*env)->GetObjectClass(env, face);
        Box box = {
            (*env)->GetIntField(env, face, (*env)->GetFieldID(env, faceClass, "left", "I")),
            (*env)->GetIntField(env, face, (*env)->GetFieldID(env, faceClass, "top", "I")),
            (*env)->GetIntField(env, face, (*env)->GetFieldID(env, faceClass, "right", "I")),
            (*env)->GetIntField(env, face, (*env)->GetFieldID(env, faceClass, "bottom", "I"))
        };
        code = aliveFloat(env, &rgb, &nir, box, result);
    }
    freeImages(&rgb, &nir);
    return code;
}
