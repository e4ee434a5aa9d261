/*
 * STAND-IN for libsrcom.so.2, the Sun Ray reader device library behind
 * SRCOM's native methods: each of them is forwarded to the stand-in
 * device class SRCOMdevice (stubs/), whose exceptions pass through.
 */
#include <jni.h>

#define DEVICE	"com/sun/opencard/terminal/sunray/SRCOMdevice"
#define FN(name)	Java_com_sun_opencard_terminal_sunray_SRCOM_##name

static jclass
device(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
	jclass d = (*env)->FindClass(env, DEVICE);

	*m = (d == NULL) ? NULL : (*env)->GetStaticMethodID(env, d, name, sig);
	return (*m == NULL) ? NULL : d;
}

JNIEXPORT void JNICALL
FN(initN)(JNIEnv *env, jclass c, jobject sel, jstring lib)
{
	jmethodID m;
	jclass d = device(env, "init",
	    "(Lcom/sun/opencard/terminal/sunray/SRCOMeventListener;Ljava/lang/String;)V", &m);

	if (d != NULL)
		(*env)->CallStaticVoidMethod(env, d, m, sel, lib);
}

JNIEXPORT jlong JNICALL
FN(allocateN)(JNIEnv *env, jclass c, jstring reader)
{
	jmethodID m;
	jclass d = device(env, "allocate", "(Ljava/lang/String;)J", &m);

	return (d == NULL) ? 0 : (*env)->CallStaticLongMethod(env, d, m, reader);
}

JNIEXPORT void JNICALL
FN(deallocateN)(JNIEnv *env, jclass c, jlong h)
{
	jmethodID m;
	jclass d = device(env, "deallocate", "(J)V", &m);

	if (d != NULL)
		(*env)->CallStaticVoidMethod(env, d, m, h);
}

JNIEXPORT jstring JNICALL
FN(getATRN)(JNIEnv *env, jclass c, jlong h, jint mode)
{
	jmethodID m;
	jclass d = device(env, "getATR", "(JI)Ljava/lang/String;", &m);

	return (d == NULL) ? NULL : (*env)->CallStaticObjectMethod(env, d, m, h, mode);
}

JNIEXPORT jstring JNICALL
FN(exchangeAPDUN)(JNIEnv *env, jclass c, jlong h, jstring apdu, jint timeout)
{
	jmethodID m;
	jclass d = device(env, "exchangeAPDU", "(JLjava/lang/String;I)Ljava/lang/String;", &m);

	return (d == NULL) ? NULL : (*env)->CallStaticObjectMethod(env, d, m, h, apdu, timeout);
}

JNIEXPORT jint JNICALL
FN(getCardStateN)(JNIEnv *env, jclass c, jlong h, jint flags)
{
	jmethodID m;
	jclass d = device(env, "getCardState", "(JI)I", &m);

	return (d == NULL) ? 0 : (*env)->CallStaticIntMethod(env, d, m, h, flags);
}

JNIEXPORT void JNICALL
FN(cardControlN)(JNIEnv *env, jclass c, jlong h, jint code, jint attr)
{
	jmethodID m;
	jclass d = device(env, "cardControl", "(JII)V", &m);

	if (d != NULL)
		(*env)->CallStaticVoidMethod(env, d, m, h, code, attr);
}
