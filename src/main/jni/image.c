/*
 * libimage: turns an NV21 camera preview frame into the pixels of an ARGB_8888 Bitmap
 * (org.me.media.FrameSaver.yuvToArgbBitmap). The pixels are written through Bitmap.setPixels.
 */
#include <jni.h>
#include <stdlib.h>

static int clamp(int value)
{
	return value < 0 ? 0 : (value > 255 ? 255 : value);
}

JNIEXPORT void JNICALL Java_org_me_media_FrameSaver_yuvToArgbBitmap(JNIEnv *env, jclass type,
		jbyteArray pixels, jobject bitmap, jint width, jint height)
{
	jsize length;
	jbyte *yuv;
	jint *argb;
	jintArray array;
	jclass bitmapClass;
	jmethodID setPixels;
	int frame = width * height;
	int row, column;

	if (pixels == NULL || bitmap == NULL || width <= 0 || height <= 0) {
		return;
	}
	length = (*env)->GetArrayLength(env, pixels);
	if (length < frame + frame / 2) {
		return;
	}
	argb = (jint *) malloc(sizeof(jint) * frame);
	if (argb == NULL) {
		return;
	}
	yuv = (*env)->GetByteArrayElements(env, pixels, NULL);
	for (row = 0; row < height; row++) {
		/* one V,U pair serves two rows and two columns */
		const unsigned char *vu = (const unsigned char *) yuv + frame + (row >> 1) * width;
		for (column = 0; column < width; column++) {
			int y = ((const unsigned char *) yuv)[row * width + column] - 16;
			int v = vu[column & ~1] - 128;
			int u = vu[(column & ~1) + 1] - 128;
			int c = 1192 * (y < 0 ? 0 : y);
			int r = clamp((c + 1634 * v) >> 10);
			int g = clamp((c - 833 * v - 400 * u) >> 10);
			int b = clamp((c + 2066 * u) >> 10);
			argb[row * width + column] = (jint) (0xff000000u | (r << 16) | (g << 8) | b);
		}
	}
	(*env)->ReleaseByteArrayElements(env, pixels, yuv, JNI_ABORT);

	array = (*env)->NewIntArray(env, frame);
	if (array != NULL) {
		(*env)->SetIntArrayRegion(env, array, 0, frame, argb);
		bitmapClass = (*env)->GetObjectClass(env, bitmap);
		setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
		if (setPixels != NULL) {
			(*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
		}
		(*env)->DeleteLocalRef(env, array);
	}
	free(argb);
}
