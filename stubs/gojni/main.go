// Stand-in for gomobile's generated JNI glue (not available here): built with
// go build -buildmode=c-shared into libgojni, it exports the natives of platform.Platform that
// the Java code calls and hands them to the Go core, nadir/platform. A Java delegate is held by
// a global ref and called back by method name with the JSON string.
package main

/*
#include <jni.h>
#include <stdlib.h>

static jint getEnv(JavaVM *vm, JNIEnv **env) { return (*vm)->GetEnv(vm, (void **)env, JNI_VERSION_1_6); }
static jint attach(JavaVM *vm, JNIEnv **env) { return (*vm)->AttachCurrentThread(vm, (void **)env, NULL); }
static void detach(JavaVM *vm) { (*vm)->DetachCurrentThread(vm); }
static JavaVM *javaVM(JNIEnv *e) { JavaVM *vm = NULL; (*e)->GetJavaVM(e, &vm); return vm; }
static jsize arrayLen(JNIEnv *e, jarray a) { return (*e)->GetArrayLength(e, a); }
static void getBytes(JNIEnv *e, jbyteArray a, jsize n, void *dst) { (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)dst); }
static jsize strLen(JNIEnv *e, jstring s) { return (*e)->GetStringLength(e, s); }
static void getChars(JNIEnv *e, jstring s, jsize n, void *dst) { (*e)->GetStringRegion(e, s, 0, n, (jchar *)dst); }
static jstring newString(JNIEnv *e, void *u16, jsize n) { return (*e)->NewString(e, (jchar *)u16, n); }
static jobject newGlobal(JNIEnv *e, jobject o) { return (*e)->NewGlobalRef(e, o); }
static void delGlobal(JNIEnv *e, jobject o) { (*e)->DeleteGlobalRef(e, o); }
static void delLocal(JNIEnv *e, jobject o) { (*e)->DeleteLocalRef(e, o); }
static jmethodID methodID(JNIEnv *e, jobject o, const char *n) {
	jclass c = (*e)->GetObjectClass(e, o);
	jmethodID m = (*e)->GetMethodID(e, c, n, "(Ljava/lang/String;)V");
	(*e)->DeleteLocalRef(e, c);
	return m;
}
static void callVoidStr(JNIEnv *e, jobject o, jmethodID m, jstring s) { (*e)->CallVoidMethod(e, o, m, s); }
static void clearException(JNIEnv *e) { if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e); } // prints and clears
*/
import "C"

import (
	"runtime"
	"sync"
	"unicode/utf16"
	"unsafe"

	"nadir/platform"
)

var (
	vm                    *C.JavaVM // saved by _init
	measureDel, calibDel  *javaObject
)

// javaObject is a Java delegate held by a global ref until released.
type javaObject struct {
	mu  sync.Mutex
	obj C.jobject
}

func hold(env *C.JNIEnv, old *javaObject, o C.jobject) *javaObject {
	release(env, old)
	return &javaObject{obj: C.newGlobal(env, o)}
}

func release(env *C.JNIEnv, j *javaObject) {
	if j != nil {
		j.mu.Lock()
		if j.obj != 0 {
			C.delGlobal(env, j.obj)
			j.obj = 0
		}
		j.mu.Unlock()
	}
}

// call calls the delegate's method name(String json); a Java exception from it is cleared.
func (j *javaObject) call(name, json string) {
	runtime.LockOSThread() // attach, call and detach stay on one thread
	defer runtime.UnlockOSThread()
	j.mu.Lock()
	defer j.mu.Unlock()
	if j.obj == 0 {
		return
	}
	var env *C.JNIEnv
	if C.getEnv(vm, &env) == C.JNI_EDETACHED {
		if C.attach(vm, &env) != C.JNI_OK {
			return
		}
		defer C.detach(vm)
	}
	n := C.CString(name)
	defer C.free(unsafe.Pointer(n))
	u := append(utf16.Encode([]rune(json)), 0) // never empty
	s := C.newString(env, unsafe.Pointer(&u[0]), C.jsize(len(u)-1))
	C.callVoidStr(env, j.obj, C.methodID(env, j.obj, n), s)
	C.clearException(env)
	C.delLocal(env, C.jobject(s))
}

type measurementDelegate struct{ *javaObject }

func (d measurementDelegate) NewMeasurement(json string) { d.call("newMeasurement", json) }

type calibrationDelegate struct{ *javaObject }

func (d calibrationDelegate) FinishedCalibration(json string)  { d.call("finishedCalibration", json) }
func (d calibrationDelegate) NewCalibrationSample(json string) { d.call("newCalibrationSample", json) }

func goString(env *C.JNIEnv, s C.jstring) string {
	if s == 0 {
		return ""
	}
	n := C.strLen(env, s)
	if n == 0 {
		return ""
	}
	u := make([]uint16, n)
	C.getChars(env, s, n, unsafe.Pointer(&u[0]))
	return string(utf16.Decode(u))
}

func goBytes(env *C.JNIEnv, b C.jbyteArray) []byte {
	if b == 0 {
		return nil
	}
	n := C.arrayLen(env, C.jarray(b))
	if n == 0 {
		return nil
	}
	buf := make([]byte, n)
	C.getBytes(env, b, n, unsafe.Pointer(&buf[0]))
	return buf
}

//export Java_platform_Platform__1init
func Java_platform_Platform__1init(env *C.JNIEnv, cls C.jclass) { vm = C.javaVM(env) }

// The Java side never reads the SampleStats that addSamples returns: null is handed back.

//export Java_platform_Platform_addSamplesLEFloat32
func Java_platform_Platform_addSamplesLEFloat32(env *C.JNIEnv, cls C.jclass, b C.jbyteArray) C.jobject {
	platform.AddSamplesLEFloat32(goBytes(env, b))
	return 0
}

//export Java_platform_Platform_addSamplesBEFloat32
func Java_platform_Platform_addSamplesBEFloat32(env *C.JNIEnv, cls C.jclass, b C.jbyteArray) C.jobject {
	platform.AddSamplesBEFloat32(goBytes(env, b))
	return 0
}

//export Java_platform_Platform_clearBuffer
func Java_platform_Platform_clearBuffer(env *C.JNIEnv, cls C.jclass) { platform.ClearBuffer() }

//export Java_platform_Platform_calibrateStart
func Java_platform_Platform_calibrateStart(env *C.JNIEnv, cls C.jclass, d C.jobject, guessSPHour, sampleRate C.jlong) {
	calibDel = hold(env, calibDel, d)
	platform.CalibrateStart(calibrationDelegate{calibDel}, int64(guessSPHour), int64(sampleRate))
}

//export Java_platform_Platform_calibrateStop
func Java_platform_Platform_calibrateStop(env *C.JNIEnv, cls C.jclass) {
	platform.CalibrateStop()
	release(env, calibDel)
}

//export Java_platform_Platform_measureStart2
func Java_platform_Platform_measureStart2(env *C.JNIEnv, cls C.jclass, d C.jobject, dir C.jstring, sampleRate C.jlong, lockRate, writeSamples C.jboolean) {
	measureDel = hold(env, measureDel, d)
	platform.MeasureStart2(measurementDelegate{measureDel}, goString(env, dir), int64(sampleRate), lockRate != 0, writeSamples != 0)
}

//export Java_platform_Platform_measureStart3
func Java_platform_Platform_measureStart3(env *C.JNIEnv, cls C.jclass, d C.jobject, dir C.jstring, sampleRate C.jlong, lockRate, writeSamples C.jboolean, fileName C.jstring) {
	measureDel = hold(env, measureDel, d)
	platform.MeasureStart3(measurementDelegate{measureDel}, goString(env, dir), int64(sampleRate), lockRate != 0, writeSamples != 0, goString(env, fileName))
}

//export Java_platform_Platform_measureStop
func Java_platform_Platform_measureStop(env *C.JNIEnv, cls C.jclass) {
	platform.MeasureStop()
	release(env, measureDel)
}

//export Java_platform_Platform_setLA
func Java_platform_Platform_setLA(env *C.JNIEnv, cls C.jclass, la C.jdouble) { platform.SetLA(float64(la)) }

//export Java_platform_Platform_clearLA
func Java_platform_Platform_clearLA(env *C.JNIEnv, cls C.jclass) { platform.ClearLA() }

func main() {}
