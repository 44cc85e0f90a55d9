/*
 * SerialJNI: the native half of com.dravalor.port.serial.jni.LKSerialPort.
 * OpenPort opens a serial device in raw mode at a standard baud rate and hands its descriptor to
 * Java; ClosePort closes the descriptor that LKSerialPort keeps in fileDes.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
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
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL
Java_com_dravalor_port_serial_jni_LKSerialPort_OpenPort(JNIEnv *env, jobject thiz, jstring path, jint baudrate)
{
	speed_t speed = to_speed(baudrate);
	struct termios cfg;
	const char *dev;
	int fd;

	if (speed == 0)
		return NULL;

	dev = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(dev, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, path, dev);
	if (fd < 0)
		return NULL;

	if (!isatty(fd) || tcgetattr(fd, &cfg) != 0) {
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

	jclass cFileDescriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID init = (*env)->GetMethodID(env, cFileDescriptor, "<init>", "()V");
	jfieldID descriptor = (*env)->GetFieldID(env, cFileDescriptor, "fd", "I");
	jobject fileDescriptor = (*env)->NewObject(env, cFileDescriptor, init);
	if (fileDescriptor == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, fileDescriptor, descriptor, (jint) fd);
	return fileDescriptor;
}

JNIEXPORT void JNICALL
Java_com_dravalor_port_serial_jni_LKSerialPort_ClosePort(JNIEnv *env, jobject thiz)
{
	jclass cSerialPort = (*env)->GetObjectClass(env, thiz);
	jfieldID fileDesId = (*env)->GetFieldID(env, cSerialPort, "fileDes", "Ljava/io/FileDescriptor;");
	jobject fileDes = (*env)->GetObjectField(env, thiz, fileDesId);
	if (fileDes == NULL)
		return;

	jclass cFileDescriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
	jfieldID descriptor = (*env)->GetFieldID(env, cFileDescriptor, "fd", "I");
	jint fd = (*env)->GetIntField(env, fileDes, descriptor);
	/* -1 means Java has closed it already */
	if (fd != -1) {
		close(fd);
		(*env)->SetIntField(env, fileDes, descriptor, -1);
	}
}
