/*
 * Stand-in for the phone's Node.js runtime (libnative-lib.so). On a phone this library runs Node
 * inside the app; here OasisActivity.startNodeWithArguments runs the machine's node with exactly
 * the given arguments and returns only when node exits. Node's output goes to stderr, and node is
 * killed when the JVM goes away.
 */
#include <jni.h>
#include <errno.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT void JNICALL
Java_com_zenrazo_oasis_OasisActivity_startNodeWithArguments(JNIEnv *env, jobject self, jobjectArray arguments)
{
    jsize count = (*env)->GetArrayLength(env, arguments);
    char **argv = calloc(count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, arguments, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    pid_t parent = getpid();
    pid_t pid = fork();
    if (pid == 0) {
        /* The forking thread waits below until node exits, so this fires only when the JVM dies. */
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != parent) _exit(1);
        dup2(2, 1);
        execvp(argv[0], argv);
        _exit(127);
    }
    if (pid > 0) {
        int status;
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {}
    }
    for (jsize i = 0; i < count; i++) free(argv[i]);
    free(argv);
}
