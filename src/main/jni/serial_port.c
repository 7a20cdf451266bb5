/*
 * Native part of cc.fenlabex.library.utils.SerialPortControl: opens a tty raw at a baud rate and
 * hands its descriptor to Java as a java.io.FileDescriptor.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

/* The device opened read-write with flags, set raw at baudrate; NULL when any step fails. */
JNIEXPORT jobject JNICALL Java_cc_fenlabex_library_utils_SerialPortControl_open(
        JNIEnv *env, jobject thiz, jstring path, jint baudrate, jint flags) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0) {
        return NULL;
    }
    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(device, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, device);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, cls, "fd", "I"), fd);
    return descriptor;
}

/* Closes the descriptor that open gave to mFd. */
JNIEXPORT void JNICALL Java_cc_fenlabex_library_utils_SerialPortControl_close(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jobject descriptor = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;"));
    if (descriptor == NULL) {
        return;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    close((*env)->GetIntField(env, descriptor, fdField));
    (*env)->SetIntField(env, descriptor, fdField, -1);
}
