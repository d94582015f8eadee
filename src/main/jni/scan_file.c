/*
 * scan_file: the native category scan that JNIClass.categoryFromJNI declares.
 * Walks startPath, skipping blacklisted folders, folders holding .nomedia and, unless the
 * scan's settings index them (FillCategoryData.isIndexHidden), hidden entries, and returns a FileItemMethod (path, cate) for every file that FileOperator.getFileCate places
 * in a category; images under pathFlag (the lower-cased DCIM folder) get category 7.
 */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    char **paths;
    int *cates;
    int count, cap;
} Found;

typedef struct {
    JNIEnv *env;
    jclass operator;
    jmethodID getFileCate;
    char **blackList;
    int blackCount;
    const char *pathFlag;
    jboolean indexHidden;
    Found found;
} Scan;

static int isBlacklisted(Scan *s, const char *path) {
    for (int i = 0; i < s->blackCount; i++) {
        if (strcasecmp(s->blackList[i], path) == 0) return 1;
    }
    return 0;
}

static int underFlag(const char *path, const char *flag) {
    size_t n = strlen(flag);
    if (n == 0 || strlen(path) < n) return 0;
    for (size_t i = 0; i < n; i++) {
        if (tolower((unsigned char) path[i]) != flag[i]) return 0;
    }
    return path[n] == '\0' || path[n] == '/';
}

static int fileCate(Scan *s, const char *path) {
    jstring jpath = (*s->env)->NewStringUTF(s->env, path);
    int cate = (*s->env)->CallStaticIntMethod(s->env, s->operator, s->getFileCate, jpath);
    (*s->env)->DeleteLocalRef(s->env, jpath);
    if ((*s->env)->ExceptionCheck(s->env)) {
        (*s->env)->ExceptionClear(s->env);
        return -1;
    }
    if (cate == 2 && underFlag(path, s->pathFlag)) cate = 7;
    return cate;
}

static void add(Found *f, const char *path, int cate) {
    if (f->count == f->cap) {
        f->cap = f->cap ? f->cap * 2 : 64;
        f->paths = realloc(f->paths, f->cap * sizeof(char *));
        f->cates = realloc(f->cates, f->cap * sizeof(int));
    }
    f->paths[f->count] = strdup(path);
    f->cates[f->count] = cate;
    f->count++;
}

static void walk(Scan *s, const char *dir) {
    char nomedia[4096];
    snprintf(nomedia, sizeof nomedia, "%s/.nomedia", dir);
    if (access(nomedia, F_OK) == 0) return;
    DIR *d = opendir(dir);
    if (d == NULL) return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        if (e->d_name[0] == '.' && !s->indexHidden) continue;
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        struct stat st;
        if (stat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) {
            if (!isBlacklisted(s, path)) walk(s, path);
        } else if (S_ISREG(st.st_mode)) {
            int cate = fileCate(s, path);
            if (cate != -1) add(&s->found, path, cate);
        }
    }
    closedir(d);
}

JNIEXPORT jobjectArray JNICALL
Java_com_pelravik_androidmaster_filemanager_jni_JNIClass_categoryFromJNI(
        JNIEnv *env, jobject thiz, jstring startPath, jobjectArray extensions, jstring pathFlag) {
    Scan s;
    memset(&s, 0, sizeof s);
    s.env = env;
    s.operator = (*env)->FindClass(env, "com/pelravik/androidmaster/filemanager/methods/FileOperator");
    if (s.operator == NULL) return NULL;
    s.getFileCate = (*env)->GetStaticMethodID(env, s.operator, "getFileCate", "(Ljava/lang/String;)I");
    jclass itemClass = (*env)->FindClass(env, "com/pelravik/androidmaster/filemanager/methods/FileItemMethod");
    if (s.getFileCate == NULL || itemClass == NULL) return NULL;
    jclass fillClass = (*env)->FindClass(env, "com/pelravik/androidmaster/filemanager/methods/FillCategoryData");
    if (fillClass == NULL) return NULL;
    jobject fill = (*env)->GetStaticObjectField(env, fillClass, (*env)->GetStaticFieldID(env, fillClass,
            "fillCategoryData", "Lcom/pelravik/androidmaster/filemanager/methods/FillCategoryData;"));
    if (fill != NULL) {
        s.indexHidden = (*env)->GetBooleanField(env, fill, (*env)->GetFieldID(env, fillClass, "isIndexHidden", "Z"));
    }
    jmethodID init = (*env)->GetMethodID(env, itemClass, "<init>", "()V");
    jfieldID pathField = (*env)->GetFieldID(env, itemClass, "path", "Ljava/lang/String;");
    jfieldID cateField = (*env)->GetFieldID(env, itemClass, "cate", "I");

    if (extensions != NULL) {
        s.blackCount = (*env)->GetArrayLength(env, extensions);
        s.blackList = calloc(s.blackCount ? s.blackCount : 1, sizeof(char *));
        for (int i = 0; i < s.blackCount; i++) {
            jstring js = (jstring) (*env)->GetObjectArrayElement(env, extensions, i);
            const char *c = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
            s.blackList[i] = strdup(c ? c : "");
            if (c) (*env)->ReleaseStringUTFChars(env, js, c);
        }
    }
    const char *flag = pathFlag ? (*env)->GetStringUTFChars(env, pathFlag, NULL) : NULL;
    s.pathFlag = flag ? flag : "";
    const char *start = (*env)->GetStringUTFChars(env, startPath, NULL);
    size_t len = strlen(start);
    char *root = strdup(start);
    while (len > 1 && root[len - 1] == '/') root[--len] = '\0';
    walk(&s, root);
    free(root);
    (*env)->ReleaseStringUTFChars(env, startPath, start);
    if (flag) (*env)->ReleaseStringUTFChars(env, pathFlag, flag);

    jobjectArray result = (*env)->NewObjectArray(env, s.found.count, itemClass, NULL);
    for (int i = 0; i < s.found.count; i++) {
        jobject item = (*env)->NewObject(env, itemClass, init);
        jstring jpath = (*env)->NewStringUTF(env, s.found.paths[i]);
        (*env)->SetObjectField(env, item, pathField, jpath);
        (*env)->SetIntField(env, item, cateField, s.found.cates[i]);
        (*env)->SetObjectArrayElement(env, result, i, item);
        (*env)->DeleteLocalRef(env, jpath);
        (*env)->DeleteLocalRef(env, item);
        free(s.found.paths[i]);
    }
    free(s.found.paths);
    free(s.found.cates);
    for (int i = 0; i < s.blackCount; i++) free(s.blackList[i]);
    free(s.blackList);
    return result;
}
