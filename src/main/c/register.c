/*
 * RegisterGUI.validateUser: checks a user name and password against the
 * system's password database (the shadow entry, or the passwd entry
 * where there is none) with crypt(3).
 */
#include <jni.h>
#include <crypt.h>
#include <pwd.h>
#include <shadow.h>
#include <string.h>

JNIEXPORT jboolean JNICALL
Java_RegisterGUI_validateUser(JNIEnv *env, jobject self, jstring u, jstring p)
{
	const char *user, *password, *hash = NULL, *result;
	struct spwd *sp;
	struct passwd *pw;
	jboolean ok = JNI_FALSE;

	if (u == NULL || p == NULL)
		return JNI_FALSE;
	user = (*env)->GetStringUTFChars(env, u, NULL);
	password = (*env)->GetStringUTFChars(env, p, NULL);

	if ((sp = getspnam(user)) != NULL)
		hash = sp->sp_pwdp;
	else if ((pw = getpwnam(user)) != NULL)
		hash = pw->pw_passwd;
	if (hash != NULL && hash[0] != '\0' && hash[0] != '!' && hash[0] != '*') {
		result = crypt(password, hash);
		ok = (result != NULL && strcmp(result, hash) == 0);
	}

	(*env)->ReleaseStringUTFChars(env, u, user);
	(*env)->ReleaseStringUTFChars(env, p, password);
	return ok;
}
