/*
 * Stand-in for the app's CPU detection library (libanchor3jnicpudetect.so): the JNI side of
 * com.belnovio.scd.Anchor3JNICpudetect. It emulates an ARMv7 device with NEON (as Robolectric
 * emulates armeabi-v7a): the answers are read from the /proc/cpuinfo text of such a device, the
 * way the detector reads a real one.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define JNIFN(name) Java_com_belnovio_scd_Anchor3JNICpudetect_##name

/* The /proc/cpuinfo of the emulated device. */
static const char CPUINFO[] =
	"Processor\t: ARMv7 Processor rev 0 (v7l)\n"
	"BogoMIPS\t: 996.14\n"
	"Features\t: swp half thumb fastmult vfp edsp neon vfpv3 tls\n"
	"CPU implementer\t: 0x41\n"
	"CPU architecture: 7\n"
	"CPU variant\t: 0x2\n"
	"CPU part\t: 0xc08\n"
	"CPU revision\t: 0\n"
	"\n"
	"Hardware\t: Robolectric\n"
	"Revision\t: 0000\n";

/* Copies the value of the "key: value" line of CPUINFO into out; returns 0 when the key is missing. */
static int cpuinfo_value(const char *key, char *out, size_t size)
{
	size_t klen = strlen(key);
	for (const char *line = CPUINFO; *line; ) {
		const char *eol = strchr(line, '\n');
		if (!eol)
			eol = line + strlen(line);
		const char *colon = memchr(line, ':', eol - line);
		if (colon && strncmp(line, key, klen) == 0 && strspn(line + klen, " \t") == (size_t)(colon - line - klen)) {
			const char *v = colon + 1;
			while (*v == ' ' || *v == '\t')
				v++;
			size_t n = eol - v;
			if (n >= size)
				n = size - 1;
			memcpy(out, v, n);
			out[n] = '\0';
			return 1;
		}
		line = *eol ? eol + 1 : eol;
	}
	out[0] = '\0';
	return 0;
}

/* Whether the Features line lists flag as a whole word. */
static jboolean has_feature(const char *flag)
{
	char features[256];
	if (!cpuinfo_value("Features", features, sizeof(features)))
		return JNI_FALSE;
	size_t flen = strlen(flag);
	for (char *word = strtok(features, " \t"); word; word = strtok(NULL, " \t"))
		if (strlen(word) == flen && strcmp(word, flag) == 0)
			return JNI_TRUE;
	return JNI_FALSE;
}

/* Family from the CPU implementer code (0x41 is ARM Ltd). */
JNIEXPORT jstring JNICALL JNIFN(getCPUFamily)(JNIEnv *env, jobject thiz)
{
	char implementer[32];
	cpuinfo_value("CPU implementer", implementer, sizeof(implementer));
	return (*env)->NewStringUTF(env, strcmp(implementer, "0x41") == 0 ? "ARM" : "unknown");
}

JNIEXPORT jstring JNICALL JNIFN(getCPUArch)(JNIEnv *env, jobject thiz)
{
	char arch[32];
	cpuinfo_value("CPU architecture", arch, sizeof(arch));
	return (*env)->NewStringUTF(env, arch);
}

JNIEXPORT jstring JNICALL JNIFN(getCPUProcessor)(JNIEnv *env, jobject thiz)
{
	char processor[128];
	cpuinfo_value("Processor", processor, sizeof(processor));
	return (*env)->NewStringUTF(env, processor);
}

JNIEXPORT jboolean JNICALL JNIFN(isSupportNeon)(JNIEnv *env, jobject thiz)
{
	return has_feature("neon");
}

JNIEXPORT jboolean JNICALL JNIFN(isSupportVFPV3)(JNIEnv *env, jobject thiz)
{
	return has_feature("vfpv3");
}

JNIEXPORT jboolean JNICALL JNIFN(isSupportVFP)(JNIEnv *env, jobject thiz)
{
	return has_feature("vfp");
}
