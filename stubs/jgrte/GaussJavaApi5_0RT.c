/*
 * STAND-IN for the native engine library GaussJavaApi5_0RT. It is not the engine: the real
 * library is the maker's matrix-language runtime, which cannot be had here. This file only lets
 * the Java API run: it keeps the engine settings and a table of workspaces holding globals and
 * procedures, saves and restores workspaces in a file layout of its own, and runs a small language
 * (see README.md) whose results are computed from the caller's input.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GAUSS(type, name) JNIEXPORT type JNICALL Java_com_calbevex_gaussApi5_10_Gauss_JNI_1##name
#define WS(type, name) JNIEXPORT type JNICALL Java_com_calbevex_gaussApi5_10_GaussWorkspace_JNI_1##name
#define PKG "com/calbevex/gaussApi5_0/"
#define ERR (errno ? errno : EIO)

/* Symbol types, as Gauss declares them. */
#define MATRIX 6
#define PROCEDURE 8
#define STRING 13
#define STRING_ARRAY 15

/* Magic bytes at the start of a workspace file of this stand-in. */
static const char MAGIC[8] = "SWSP\1\0\0\0";

/* A value: a matrix (all real parts, then all imaginary parts), a string, or a string array. */
typedef struct { int type, rows, cols, cplx; size_t len; double *d; char *s; char **sa; } Val;
/* A global of a workspace, or a parameter of a running procedure. */
typedef struct Sym { char *name; Val v; struct Sym *next; } Sym;
typedef struct Proc { char *name, *body, **params; int nret, nparams; struct Proc *next; } Proc;
typedef struct { char *name; Sym *globals; Proc *procs; } Workspace;
typedef struct { char *s; size_t n; } Buf;

/* Engine settings and the workspace table: the Java side serialises every change to them. */
static char *home, *homeVar, *logName;
static FILE *logFile;
static int sysErr = 1, maxWs;
static Workspace **table;
static char *taken;

static char *dupn(const char *s, size_t n) {
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

static void put(Buf *b, const char *s, size_t n) {
    b->s = realloc(b->s, b->n + n + 1);
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

/* The bytes of a Java byte[] as a C string (NULL for null); names come 0-terminated. */
static char *cstr(JNIEnv *env, jbyteArray a, size_t *len) {
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
    s[n] = 0;
    if (len) *len = n;
    return s;
}

static jbyteArray jbytes(JNIEnv *env, const char *s, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
    return a;
}

static jbyteArray jcstr(JNIEnv *env, const char *s) {
    return s ? jbytes(env, s, strlen(s)) : NULL;
}

/* A failure outside the language: throws GaussException(byte[], int). */
static void fail(JNIEnv *env, int code, const char *fmt, ...) {
    char msg[1400];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, PKG "GaussException");
    jobject e = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BI)V"),
                                  jcstr(env, msg), code);
    if (e) (*env)->Throw(env, e);
}

/* Hands bytes to one of GaussWorkspace's static byte[] upcalls. */
static void upcall(JNIEnv *env, const char *method, const char *s, size_t n) {
    jclass c = (*env)->FindClass(env, PKG "GaussWorkspace");
    jbyteArray a = jbytes(env, s, n);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, method, "([B)V"), a);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
}

/* An engine error: to the Java error log, the log file, and stderr while that is enabled. */
static void report(JNIEnv *env, const char *fmt, ...) {
    char msg[1400];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg - 1, fmt, ap);
    va_end(ap);
    strcat(msg, "\n");
    if (logFile) { fputs(msg, logFile); fflush(logFile); }
    if (sysErr) { fputs(msg, stderr); fflush(stderr); }
    upcall(env, "outputErrorGaussBytes", msg, strlen(msg));
}

/* ---- values ---- */

static size_t ndoubles(const Val *v) { return (size_t) v->rows * v->cols * (v->cplx ? 2 : 1); }

static void vfree(Val *v) {
    if (v->sa) for (int i = 0; i < v->rows * v->cols; i++) free(v->sa[i]);
    free(v->d);
    free(v->s);
    free(v->sa);
    memset(v, 0, sizeof *v);
}

static void freeVals(Val *v, int n) {
    for (int i = 0; i < n; i++) vfree(&v[i]);
    free(v);
}

static Val vmatrix(int rows, int cols, int cplx) {
    Val v = {MATRIX, rows, cols, cplx};
    v.d = calloc(ndoubles(&v) + 1, sizeof(double));
    return v;
}

static Val vcopy(const Val *src) {
    Val v = *src;
    if (src->type == MATRIX) {
        v.d = malloc(ndoubles(src) * sizeof(double) + 1);
        memcpy(v.d, src->d, ndoubles(src) * sizeof(double));
    }
    if (src->type == STRING) v.s = dupn(src->s, src->len);
    if (src->type == STRING_ARRAY) {
        v.sa = malloc(src->rows * src->cols * sizeof(char *) + 1);
        for (int i = 0; i < src->rows * src->cols; i++) v.sa[i] = strdup(src->sa[i]);
    }
    return v;
}

/* ---- workspaces ---- */

static Sym **findSym(Workspace *w, const char *name) {
    Sym **p = &w->globals;
    while (*p && strcmp((*p)->name, name)) p = &(*p)->next;
    return p;
}

static Val *global(Workspace *w, const char *name) {
    Sym *s = *findSym(w, name);
    return s ? &s->v : NULL;
}

/* Stores v under name; the workspace takes v over. */
static void setGlobal(Workspace *w, const char *name, Val v) {
    Sym **p = findSym(w, name);
    if (*p) vfree(&(*p)->v);
    else { *p = calloc(1, sizeof(Sym)); (*p)->name = strdup(name); }
    (*p)->v = v;
}

static void clearGlobal(Workspace *w, const char *name) {
    Sym **p = findSym(w, name), *s = *p;
    if (!s) return;
    *p = s->next;
    vfree(&s->v);
    free(s->name);
    free(s);
}

static Proc **findProc(Workspace *w, const char *name) {
    Proc **p = &w->procs;
    while (*p && strcmp((*p)->name, name)) p = &(*p)->next;
    return p;
}

static void freeProc(Proc *p) {
    for (int i = 0; i < p->nparams; i++) free(p->params[i]);
    free(p->params);
    free(p->name);
    free(p->body);
    free(p);
}

static void addProc(Workspace *w, Proc *p) {
    Proc **q = findProc(w, p->name);
    if (*q) { p->next = (*q)->next; freeProc(*q); }
    *q = p;
}

static void clearAll(Workspace *w) {
    while (w->globals) clearGlobal(w, w->globals->name);
    while (w->procs) { Proc *p = w->procs; w->procs = p->next; freeProc(p); }
}

static Workspace *newWorkspace(const char *name) {
    Workspace *w = calloc(1, sizeof *w);
    w->name = strdup(name);
    return w;
}

static void freeWorkspace(Workspace *w) {
    if (!w) return;
    clearAll(w);
    free(w->name);
    free(w);
}

static Workspace *workspace(JNIEnv *env, jint h) {
    if (h >= 0 && h < maxWs && table[h]) return table[h];
    fail(env, 1, "Invalid workspace handle %d", (int) h);
    return NULL;
}

/* ---- Java values ---- */

static jclass cls(JNIEnv *env, const char *name) { return (*env)->FindClass(env, name); }

/* new String(bytes): the default charset, as the Java side encodes. */
static jobject jstringOf(JNIEnv *env, const char *s, size_t n) {
    jclass c = cls(env, "java/lang/String");
    jbyteArray a = jbytes(env, s, n);
    jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([B)V"), a);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

/* String.getBytes() of a Java string; "" for null. */
static char *bytesOf(JNIEnv *env, jobject s, size_t *n) {
    if (!s) { *n = 0; return strdup(""); }
    jclass c = cls(env, "java/lang/String");
    jbyteArray a = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, c, "getBytes", "()[B"));
    char *r = cstr(env, a, n);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

static jobject toJava(JNIEnv *env, const Val *v) {
    if (v->type == STRING) return jstringOf(env, v->s, v->len);
    if (v->type == MATRIX) {
        jclass c = cls(env, PKG "GaussMatrix");
        jbyteArray a = jbytes(env, (const char *) v->d, ndoubles(v) * sizeof(double));
        return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(II[BZ)V"),
                                 v->rows, v->cols, a, (jboolean) v->cplx);
    }
    jclass sc = cls(env, "java/lang/String");
    jobjectArray rows = (*env)->NewObjectArray(env, v->rows, cls(env, "[Ljava/lang/String;"), NULL);
    for (int i = 0; i < v->rows; i++) {
        jobjectArray row = (*env)->NewObjectArray(env, v->cols, sc, NULL);
        for (int j = 0; j < v->cols; j++) {
            const char *e = v->sa[i * v->cols + j];
            jobject s = jstringOf(env, e, strlen(e));
            (*env)->SetObjectArrayElement(env, row, j, s);
            (*env)->DeleteLocalRef(env, s);
        }
        (*env)->SetObjectArrayElement(env, rows, i, row);
        (*env)->DeleteLocalRef(env, row);
    }
    jclass c = cls(env, PKG "GaussStringArray");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([[Ljava/lang/String;)V"), rows);
}

static jobjectArray toJavaArray(JNIEnv *env, Val *v, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, cls(env, "java/lang/Object"), NULL);
    for (int i = 0; i < n; i++) {
        jobject o = toJava(env, &v[i]);
        (*env)->SetObjectArrayElement(env, a, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return a;
}

/* A GaussMatrix, String or GaussStringArray as a value. */
static Val fromJava(JNIEnv *env, jobject o) {
    Val v = {0};
    jclass m = cls(env, PKG "GaussMatrix");
    if ((*env)->IsInstanceOf(env, o, m)) {
        v.type = MATRIX;
        v.rows = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, m, "getRows", "()I"));
        v.cols = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, m, "getCols", "()I"));
        v.cplx = (*env)->CallBooleanMethod(env, o, (*env)->GetMethodID(env, m, "isComplex", "()Z"));
        jbyteArray a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, m, "gaussNativeBytes", "[B"));
        v.d = (double *) cstr(env, a, NULL);
    } else if ((*env)->IsInstanceOf(env, o, cls(env, "java/lang/String"))) {
        v.type = STRING;
        v.s = bytesOf(env, o, &v.len);
    } else {
        jclass c = cls(env, PKG "GaussStringArray");
        jobjectArray rows = (*env)->CallObjectMethod(env, o,
            (*env)->GetMethodID(env, c, "getStrings", "()[[Ljava/lang/String;"));
        v.type = STRING_ARRAY;
        v.rows = (*env)->GetArrayLength(env, rows);
        v.sa = malloc(sizeof(char *));
        for (int i = 0; i < v.rows; i++) {
            jobjectArray row = (*env)->GetObjectArrayElement(env, rows, i);
            if (i == 0) {
                v.cols = (*env)->GetArrayLength(env, row);
                v.sa = realloc(v.sa, v.rows * v.cols * sizeof(char *) + 1);
            }
            for (int j = 0; j < v.cols; j++) {
                size_t n;
                jobject s = (*env)->GetObjectArrayElement(env, row, j);
                v.sa[i * v.cols + j] = bytesOf(env, s, &n);
                (*env)->DeleteLocalRef(env, s);
            }
            (*env)->DeleteLocalRef(env, row);
        }
    }
    return v;
}

/* ---- the language ---- */

enum { T_END, T_NUM, T_STR, T_NAME, T_CAT, T_BAD };

/* The state of one program, expression or procedure call. */
typedef struct {
    JNIEnv *env;
    Workspace *w;
    int ro, err;
    const char *src;
    size_t pos;
    int tok;               /* the current token: a T_ value or a punctuation character */
    const char *ts;
    size_t tl;
    double num;
    int inProc, nret;      /* in a procedure returning nret values */
    Sym *locals;           /* its parameters */
    int returned, nrets;   /* set by retp */
    Val *rets;
} Ctx;

static const char *KEYWORDS[] = {"print", "clearg", "new", "proc", "endp", "retp",
                                 "cons", "key", "keyw", "keyav", NULL};

static void expr(Ctx *c, Val *v);

static void lex(Ctx *c) {
    const char *s = c->src;
    size_t p = c->pos, q = p;
    while (isspace((unsigned char) s[p])) p++;
    c->ts = s + p;
    q = p + 1;
    if (!s[p]) { c->tok = T_END; q = p; }
    else if (isalpha((unsigned char) s[p]) || s[p] == '_') {
        while (isalnum((unsigned char) s[q]) || s[q] == '_') q++;
        c->tok = T_NAME;
    } else if (isdigit((unsigned char) s[p]) || (s[p] == '.' && isdigit((unsigned char) s[p + 1]))) {
        q = p;
        while (isdigit((unsigned char) s[q])) q++;
        if (s[q] == '.') for (q++; isdigit((unsigned char) s[q]); q++);
        if ((s[q] == 'e' || s[q] == 'E') && (isdigit((unsigned char) s[q + 1])
                || ((s[q + 1] == '+' || s[q + 1] == '-') && isdigit((unsigned char) s[q + 2]))))
            for (q += 2; isdigit((unsigned char) s[q]); q++);
        char *t = dupn(s + p, q - p);
        c->num = strtod(t, NULL);
        free(t);
        c->tok = T_NUM;
    } else if (s[p] == '"') {
        const char *e = strchr(s + p + 1, '"');
        c->tok = e ? T_STR : T_BAD;
        if (e) q = e - s + 1;
    } else if (s[p] == '$' && s[p + 1] == '+') { c->tok = T_CAT; q = p + 2; }
    else c->tok = strchr(";,(){}=+-*/", s[p]) ? s[p] : T_BAD;
    c->tl = q - p;
    c->pos = q;
}

static int is(Ctx *c, const char *word) {
    return c->tok == T_NAME && c->tl == strlen(word) && !strncmp(c->ts, word, c->tl);
}

static int keyword(Ctx *c) {
    for (int i = 0; KEYWORDS[i]; i++) if (is(c, KEYWORDS[i])) return 1;
    return 0;
}

static int plainName(Ctx *c) { return c->tok == T_NAME && !keyword(c); }

/* True when the current name is followed by '(': a procedure call. */
static int callAhead(Ctx *c) {
    const char *s = c->src + c->pos;
    while (isspace((unsigned char) *s)) s++;
    return plainName(c) && *s == '(';
}

static void err(Ctx *c, const char *fmt, ...) {
    char msg[1400];
    va_list ap;
    if (c->err) return;
    c->err = 1;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    report(c->env, "%s", msg);
}

static void syntax(Ctx *c) {
    if (c->tok == T_END) err(c, "Syntax error: unexpected end of program");
    else err(c, "Syntax error at '%.*s'", (int) c->tl, c->ts);
}

static int expect(Ctx *c, int tok) {
    if (c->tok != tok) { syntax(c); return 0; }
    lex(c);
    return 1;
}

/* A pending Java exception from an upcall ends the run. */
static int javaFailed(Ctx *c) {
    if (!(*c->env)->ExceptionCheck(c->env)) return 0;
    c->err = 1;
    return 1;
}

static int writable(Ctx *c, const char *what) {
    if (c->ro) err(c, "%s changes the workspace: not allowed in a read-only call", what);
    return !c->ro;
}

static int real(Ctx *c, const Val *v) {
    if (v->type == MATRIX && !v->cplx) return 1;
    err(c, "Operands must be real matrices");
    return 0;
}

/* a = a op b, element by element or (for '*' of two non-scalars) the matrix product; frees b. */
static void arith(Ctx *c, int op, Val *a, Val *b) {
    if (real(c, a) && real(c, b)) {
        int as = a->rows == 1 && a->cols == 1, bs = b->rows == 1 && b->cols == 1;
        Val r;
        if (op == '*' && !as && !bs) {
            if (a->cols != b->rows) {
                err(c, "Nonconformable matrices: %dx%d * %dx%d", a->rows, a->cols, b->rows, b->cols);
                goto done;
            }
            r = vmatrix(a->rows, b->cols, 0);
            for (int i = 0; i < a->rows; i++)
                for (int j = 0; j < b->cols; j++)
                    for (int k = 0; k < a->cols; k++)
                        r.d[i * r.cols + j] += a->d[i * a->cols + k] * b->d[k * b->cols + j];
        } else {
            if (!as && !bs && (a->rows != b->rows || a->cols != b->cols)) {
                err(c, "Nonconformable matrices: %dx%d %c %dx%d", a->rows, a->cols, op, b->rows, b->cols);
                goto done;
            }
            r = vmatrix(as ? b->rows : a->rows, as ? b->cols : a->cols, 0);
            for (size_t n = 0; n < ndoubles(&r); n++) {
                double x = a->d[as ? 0 : n], y = b->d[bs ? 0 : n];
                r.d[n] = op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y;
            }
        }
        vfree(a);
        *a = r;
    }
done:
    vfree(b);
}

/* After '{': signed numbers parted by spaces, rows parted by commas. */
static void matrixLiteral(Ctx *c, Val *v) {
    double *d = NULL;
    int n = 0, rows = 0, cols = 0, inRow = 0;
    for (;;) {
        double sign = c->tok == '-' ? -1 : 1;
        if (c->tok == '-' || c->tok == '+') {
            lex(c);
            if (c->tok != T_NUM) { syntax(c); break; }
        }
        if (c->tok == T_NUM) {
            d = realloc(d, (n + 1) * sizeof(double));
            d[n++] = sign * c->num;
            inRow++;
            lex(c);
        } else if ((c->tok == ',' || c->tok == '}') && inRow > 0) {
            if (rows > 0 && inRow != cols) { err(c, "Matrix rows differ in length"); break; }
            cols = inRow;
            rows++;
            inRow = 0;
            if (c->tok == '}') {
                lex(c);
                *v = vmatrix(rows, cols, 0);
                memcpy(v->d, d, n * sizeof(double));
                break;
            }
            lex(c);
        } else { syntax(c); break; }
    }
    free(d);
}

/* After '(': "e1, ..., en)"; returns n, or -1 after an error. */
static int exprList(Ctx *c, Val **vals) {
    int n = 0;
    *vals = NULL;
    if (c->tok != ')') for (;;) {
        *vals = realloc(*vals, (n + 1) * sizeof(Val));
        expr(c, &(*vals)[n++]);
        if (c->err || c->tok != ',') break;
        lex(c);
    }
    if (!c->err) expect(c, ')');
    if (!c->err) return n;
    freeVals(*vals, n);
    *vals = NULL;
    return -1;
}

static void run(Ctx *c);

/* Runs procedure p on args (taken over); returns the number of values put in rets, or -1. */
static int callProc(Ctx *c, Proc *p, Val *args, int nargs, Val **rets) {
    if (nargs != p->nparams) {
        err(c, "Wrong number of arguments to %s: %d expected, %d given", p->name, p->nparams, nargs);
        freeVals(args, nargs);
        return -1;
    }
    /* The body and names are copied: the procedure may clear or redefine itself. */
    Ctx s = {c->env, c->w, c->ro};
    char *body = strdup(p->body), *name = strdup(p->name);
    s.src = body;
    s.inProc = 1;
    s.nret = p->nret;
    for (int i = nargs - 1; i >= 0; i--) {
        Sym *l = calloc(1, sizeof(Sym));
        l->name = strdup(p->params[i]);
        l->v = args[i];
        l->next = s.locals;
        s.locals = l;
    }
    free(args);
    run(&s);
    if (!s.err && !s.returned && s.nret > 0) err(&s, "Procedure %s ended without retp", name);
    while (s.locals) { Sym *l = s.locals; s.locals = l->next; vfree(&l->v); free(l->name); free(l); }
    free(body);
    free(name);
    c->err = s.err;
    if (s.err) { freeVals(s.rets, s.nrets); return -1; }
    *rets = s.rets;
    return s.nrets;
}

/* name(args) at the current token; returns the number of values, or -1. */
static int callNamed(Ctx *c, Val **rets) {
    char *name = dupn(c->ts, c->tl);
    Val *args;
    int n = -1;
    lex(c);
    lex(c);
    int nargs = exprList(c, &args);
    Proc *p = nargs < 0 ? NULL : *findProc(c->w, name);
    if (nargs >= 0 && !p) { err(c, "Procedure not found: %s", name); freeVals(args, nargs); }
    if (p) n = callProc(c, p, args, nargs, rets);
    free(name);
    return n;
}

/* Calls one of GaussWorkspace's key upcalls: a 1x1 matrix with the key code. */
static void keyCode(Ctx *c, Val *v) {
    char method[8];
    snprintf(method, sizeof method, "%.*s", (int) c->tl, c->ts);
    lex(c);
    jclass k = (*c->env)->FindClass(c->env, PKG "GaussWorkspace");
    jint code = (*c->env)->CallStaticIntMethod(c->env, k, (*c->env)->GetStaticMethodID(c->env, k, method, "()I"));
    (*c->env)->DeleteLocalRef(c->env, k);
    if (javaFailed(c)) return;
    *v = vmatrix(1, 1, 0);
    v->d[0] = code;
}

/* cons: at most 1024 bytes read through GaussWorkspace.getBytes. */
static void cons(Ctx *c, Val *v) {
    lex(c);
    jclass k = (*c->env)->FindClass(c->env, PKG "GaussWorkspace");
    jbyteArray a = (*c->env)->CallStaticObjectMethod(c->env, k,
        (*c->env)->GetStaticMethodID(c->env, k, "getBytes", "(I)[B"), 1024);
    (*c->env)->DeleteLocalRef(c->env, k);
    if (javaFailed(c)) return;
    v->type = STRING;
    v->s = a ? cstr(c->env, a, &v->len) : strdup("");
    if (v->len > 1024) v->s[v->len = 1024] = 0;
}

static Val *lookup(Ctx *c, const char *name) {
    for (Sym *l = c->locals; l; l = l->next) if (!strcmp(l->name, name)) return &l->v;
    return global(c->w, name);
}

static void primary(Ctx *c, Val *v) {
    memset(v, 0, sizeof *v);
    if (c->tok == T_NUM) {
        *v = vmatrix(1, 1, 0);
        v->d[0] = c->num;
        lex(c);
    } else if (c->tok == T_STR) {
        v->type = STRING;
        v->len = c->tl - 2;
        v->s = dupn(c->ts + 1, v->len);
        lex(c);
    } else if (c->tok == '{') {
        lex(c);
        matrixLiteral(c, v);
    } else if (c->tok == '(') {
        lex(c);
        expr(c, v);
        if (!c->err) expect(c, ')');
    } else if (is(c, "cons")) cons(c, v);
    else if (is(c, "key") || is(c, "keyw") || is(c, "keyav")) keyCode(c, v);
    else if (callAhead(c)) {
        const char *ts = c->ts;
        int tl = (int) c->tl;
        Val *rets;
        int n = callNamed(c, &rets);
        if (n == 0) err(c, "Procedure %.*s returns no value", tl, ts);
        if (n > 0) *v = rets[0];
        if (n >= 0) { for (int i = 1; i < n; i++) vfree(&rets[i]); free(rets); }
    } else if (plainName(c)) {
        char *name = dupn(c->ts, c->tl);
        Val *g = lookup(c, name);
        if (g) *v = vcopy(g);
        else err(c, "Undefined symbol: %s", name);
        free(name);
        lex(c);
    } else syntax(c);
    if (c->err) vfree(v);
}

static void unary(Ctx *c, Val *v) {
    if (c->tok != '-') { primary(c, v); return; }
    lex(c);
    unary(c, v);
    if (!c->err && real(c, v)) for (size_t i = 0; i < ndoubles(v); i++) v->d[i] = -v->d[i];
    if (c->err) vfree(v);
}

static void term(Ctx *c, Val *v) {
    unary(c, v);
    while (!c->err && (c->tok == '*' || c->tok == '/')) {
        int op = c->tok;
        Val b;
        lex(c);
        unary(c, &b);
        if (!c->err) arith(c, op, v, &b);
    }
    if (c->err) vfree(v);
}

static void expr(Ctx *c, Val *v) {
    term(c, v);
    while (!c->err && (c->tok == '+' || c->tok == '-' || c->tok == T_CAT)) {
        int op = c->tok;
        Val b;
        lex(c);
        term(c, &b);
        if (c->err) break;
        if (op != T_CAT) arith(c, op, v, &b);
        else if (v->type != STRING || b.type != STRING) { err(c, "Operands of $+ must be strings"); vfree(&b); }
        else {
            v->s = realloc(v->s, v->len + b.len + 1);
            memcpy(v->s + v->len, b.s, b.len + 1);
            v->len += b.len;
            vfree(&b);
        }
    }
    if (c->err) vfree(v);
}

static void print(Ctx *c, const Val *v) {
    Buf b = {0};
    char num[80];
    put(&b, "", 0);
    if (v->type == STRING) { put(&b, v->s, v->len); put(&b, "\n", 1); }
    else for (int i = 0; i < v->rows; i++) {
        for (int j = 0; j < v->cols; j++) {
            size_t k = (size_t) i * v->cols + j;
            if (j) put(&b, " ", 1);
            if (v->type == STRING_ARRAY) { put(&b, v->sa[k], strlen(v->sa[k])); continue; }
            if (v->cplx) snprintf(num, sizeof num, "%g%+gi", v->d[k], v->d[(size_t) v->rows * v->cols + k]);
            else snprintf(num, sizeof num, "%g", v->d[k]);
            put(&b, num, strlen(num));
        }
        put(&b, "\n", 1);
    }
    upcall(c->env, "outputGaussBytes", b.s, b.n);
    free(b.s);
}

/* proc (n) = name(p1, ..., pk); statements; endp */
static void defineProc(Ctx *c) {
    if (c->inProc) { err(c, "proc inside a procedure"); return; }
    if (!writable(c, "proc")) return;
    lex(c);
    if (!expect(c, '(')) return;
    if (c->tok != T_NUM) { syntax(c); return; }
    int nret = (int) c->num;
    lex(c);
    if (!expect(c, ')') || !expect(c, '=')) return;
    if (!plainName(c)) { syntax(c); return; }
    Proc *p = calloc(1, sizeof *p);
    p->name = dupn(c->ts, c->tl);
    p->nret = nret;
    lex(c);
    if (expect(c, '(')) {
        if (c->tok != ')') for (;;) {
            if (!plainName(c)) { syntax(c); break; }
            p->params = realloc(p->params, (p->nparams + 1) * sizeof(char *));
            p->params[p->nparams++] = dupn(c->ts, c->tl);
            lex(c);
            if (c->tok != ',') break;
            lex(c);
        }
        if (!c->err && expect(c, ')')) expect(c, ';');
    }
    if (!c->err) {
        const char *start = c->ts;
        while (c->tok != T_END && !is(c, "endp") && !is(c, "proc")) lex(c);
        if (c->tok == T_END) err(c, "Missing endp for procedure %s", p->name);
        else if (is(c, "proc")) err(c, "proc inside a procedure");
        else {
            p->body = dupn(start, c->ts - start);
            lex(c);
            addProc(c->w, p);
            return;
        }
    }
    freeProc(p);
}

static void retp(Ctx *c) {
    Val *vals = NULL;
    int n = 0;
    if (!c->inProc) { err(c, "retp outside a procedure"); return; }
    lex(c);
    if (c->tok == '(') {
        lex(c);
        if ((n = exprList(c, &vals)) < 0) return;
    }
    if (n != c->nret) {
        err(c, "retp returns %d values, the procedure declares %d", n, c->nret);
        freeVals(vals, n);
        return;
    }
    c->rets = vals;
    c->nrets = n;
    c->returned = 1;
}

static void assign(Ctx *c, const char *name, Val v) {
    Sym *l = c->locals;
    while (l && strcmp(l->name, name)) l = l->next;
    if (l) { vfree(&l->v); l->v = v; }
    else if (writable(c, "Assigning a global")) setGlobal(c->w, name, v);
    else vfree(&v);
}

static void stmt(Ctx *c) {
    if (is(c, "print")) {
        Val v;
        lex(c);
        expr(c, &v);
        if (!c->err) print(c, &v);
        vfree(&v);
    } else if (is(c, "clearg")) {
        lex(c);
        if (!writable(c, "clearg")) return;
        for (;;) {
            if (!plainName(c)) { syntax(c); return; }
            char *name = dupn(c->ts, c->tl);
            clearGlobal(c->w, name);
            free(name);
            lex(c);
            if (c->tok != ',') break;
            lex(c);
        }
    } else if (is(c, "new")) {
        lex(c);
        if (writable(c, "new")) clearAll(c->w);
    } else if (is(c, "proc")) defineProc(c);
    else if (is(c, "retp")) retp(c);
    else if (plainName(c)) {
        char *name = dupn(c->ts, c->tl);
        Val v;
        lex(c);
        if (c->tok != '=') syntax(c);
        else {
            lex(c);
            expr(c, &v);
            if (!c->err) assign(c, name, v);
        }
        free(name);
    } else syntax(c);
}

/* Statements parted by ';' until the end, the first error, or retp. */
static void run(Ctx *c) {
    lex(c);
    while (!c->err && !c->returned && c->tok != T_END) {
        if (c->tok == ';') { lex(c); continue; }
        stmt(c);
        if (c->err || c->returned) break;
        if (c->tok == ';') lex(c);
        else if (c->tok != T_END) syntax(c);
    }
}

static void program(JNIEnv *env, jint h, const char *text, jboolean ro) {
    Ctx c = {env, workspace(env, h), ro};
    c.src = text;
    if (c.w) run(&c);
}

/* ---- files ---- */

static char *readFile(JNIEnv *env, const char *fn, size_t *n) {
    FILE *f = fopen(fn, "rb");
    if (!f) { fail(env, ERR, "Cannot read %s: %s", fn, strerror(errno)); return NULL; }
    Buf b = {0};
    char chunk[4096];
    size_t k;
    put(&b, "", 0);
    while ((k = fread(chunk, 1, sizeof chunk, f)) > 0) put(&b, chunk, k);
    fclose(f);
    *n = b.n;
    return b.s;
}

static void writeFile(JNIEnv *env, const char *fn, const char *s, size_t n) {
    FILE *f = fopen(fn, "wb");
    int ok = f && fwrite(s, 1, n, f) == n;
    if (f && fclose(f)) ok = 0;
    if (!ok) fail(env, ERR, "Cannot write %s: %s", fn, strerror(errno));
}

static void copyFile(JNIEnv *env, jbyteArray src, jbyteArray dest) {
    char *s = cstr(env, src, NULL), *d = cstr(env, dest, NULL), *text;
    size_t n;
    if ((text = readFile(env, s, &n))) writeFile(env, d, text, n);
    free(text);
    free(s);
    free(d);
}

static void wr32(FILE *f, uint32_t x) { fwrite(&x, 4, 1, f); }
static void wrStr(FILE *f, const char *s, size_t n) { wr32(f, n); fwrite(s, 1, n, f); }

typedef struct { FILE *f; int bad; } Reader;

static uint32_t rd32(Reader *r) {
    uint32_t x = 0;
    if (fread(&x, 4, 1, r->f) != 1) r->bad = 1;
    return x;
}

static char *rdStr(Reader *r, size_t *len) {
    uint32_t n = rd32(r);
    if (r->bad || n > (1u << 30)) { r->bad = 1; n = 0; }
    char *s = calloc(n + 1, 1);
    if (fread(s, 1, n, r->f) != n) r->bad = 1;
    if (len) *len = n;
    return s;
}

/* Restores a workspace file's globals and procedures into w; returns the saved engine name, or
 * NULL when the file is not a workspace file. */
static char *restore(Workspace *w, FILE *f) {
    Reader r = {f, 0};
    char magic[8];
    if (fread(magic, 1, 8, f) != 8 || memcmp(magic, MAGIC, 8)) return NULL;
    char *name = rdStr(&r, NULL);
    for (uint32_t i = 0, n = rd32(&r); i < n && !r.bad; i++) {
        char *gname = rdStr(&r, NULL);
        Val v = {0};
        uint32_t type = rd32(&r), rows = rd32(&r), cols = rd32(&r), cplx = rd32(&r);
        if ((uint64_t) rows * cols > (1u << 27)) r.bad = 1;
        else {
            v.type = type; v.rows = rows; v.cols = cols; v.cplx = cplx != 0;
            if (type == MATRIX) {
                v.d = malloc(ndoubles(&v) * sizeof(double) + 1);
                if (fread(v.d, sizeof(double), ndoubles(&v), f) != ndoubles(&v)) r.bad = 1;
            } else if (type == STRING) v.s = rdStr(&r, &v.len);
            else if (type == STRING_ARRAY) {
                v.sa = calloc(rows * cols + 1, sizeof(char *));
                for (uint32_t k = 0; k < rows * cols; k++) v.sa[k] = rdStr(&r, NULL);
            } else r.bad = 1;
        }
        if (!r.bad) setGlobal(w, gname, v);
        else vfree(&v);
        free(gname);
    }
    for (uint32_t i = 0, n = rd32(&r); i < n && !r.bad; i++) {
        Proc *p = calloc(1, sizeof *p);
        p->name = rdStr(&r, NULL);
        p->nret = rd32(&r);
        uint32_t np = rd32(&r);
        if (np > 1024) r.bad = 1;
        else p->params = calloc(np + 1, sizeof(char *));
        for (; !r.bad && (uint32_t) p->nparams < np; p->nparams++) p->params[p->nparams] = rdStr(&r, NULL);
        p->body = rdStr(&r, NULL);
        if (r.bad) freeProc(p);
        else addProc(w, p);
    }
    if (!r.bad) return name;
    free(name);
    return NULL;
}

/* ---- the natives of Gauss ---- */

GAUSS(jboolean, GetByteOrder)(JNIEnv *env, jclass cl) {
    union { uint16_t i; unsigned char c[2]; } u = {1};
    return u.c[0] == 0;
}

GAUSS(jbyteArray, GetJNIVersion)(JNIEnv *env, jclass cl) {
    return jcstr(env, "engine stand-in 1.0");
}

GAUSS(void, SetSystemErrOutput)(JNIEnv *env, jclass cl, jboolean enable) { sysErr = enable; }

GAUSS(void, SetHome)(JNIEnv *env, jclass cl, jbyteArray dir) { free(home); home = cstr(env, dir, NULL); }

GAUSS(void, SetHomeVar)(JNIEnv *env, jclass cl, jbyteArray var) { free(homeVar); homeVar = cstr(env, var, NULL); }

GAUSS(jbyteArray, GetHome)(JNIEnv *env, jclass cl) {
    return jcstr(env, home ? home : homeVar ? getenv(homeVar) : NULL);
}

GAUSS(jbyteArray, GetHomeVar)(JNIEnv *env, jclass cl) { return jcstr(env, homeVar); }

GAUSS(jbyteArray, GetLogFile)(JNIEnv *env, jclass cl) { return jcstr(env, logName); }

GAUSS(void, SetLogFile)(JNIEnv *env, jclass cl, jbyteArray name, jbyteArray mode) {
    char *n = cstr(env, name, NULL), *m = cstr(env, mode, NULL);
    FILE *f = n ? fopen(n, m) : NULL;
    if (n && !f) {
        fail(env, ERR, "Cannot open log file %s: %s", n, strerror(errno));
        free(n);
    } else {
        if (logFile) fclose(logFile);
        logFile = f;
        free(logName);
        logName = n;
    }
    free(m);
}

GAUSS(void, Initialize)(JNIEnv *env, jclass cl, jint max) {
    maxWs = max;
    table = calloc(max, sizeof *table);
    taken = calloc(max, 1);
    if (logName && !logFile) logFile = fopen(logName, "a");
}

GAUSS(void, Shutdown)(JNIEnv *env, jclass cl) {
    for (int i = 0; i < maxWs; i++) freeWorkspace(table[i]);
    free(table);
    free(taken);
    table = NULL;
    taken = NULL;
    maxWs = 0;
    if (logFile) fclose(logFile);
    logFile = NULL;
}

GAUSS(jint, GetFreeWorkspaceHandle)(JNIEnv *env, jclass cl) {
    for (int i = 0; i < maxWs; i++) if (!taken[i]) { taken[i] = 1; return i; }
    fail(env, 1, "No free workspace handle: all of the maximum of %d workspaces are in use", maxWs);
    return -1;
}

GAUSS(void, ReleaseWorkspaceHandle)(JNIEnv *env, jclass cl, jint h) {
    if (h >= 0 && h < maxWs) taken[h] = 0;
}

GAUSS(void, FreeWorkspace)(JNIEnv *env, jclass cl, jint h) {
    if (h >= 0 && h < maxWs) { freeWorkspace(table[h]); table[h] = NULL; }
}

GAUSS(void, CreateWorkspace)(JNIEnv *env, jclass cl, jbyteArray name, jint h) {
    char *n = cstr(env, name, NULL);
    table[h] = newWorkspace(n);
    free(n);
}

GAUSS(void, LoadWorkspace)(JNIEnv *env, jclass cl, jbyteArray name, jbyteArray file, jint h) {
    char *n = cstr(env, name, NULL), *fn = cstr(env, file, NULL);
    FILE *f = fopen(fn, "rb");
    if (!f) fail(env, ERR, "Cannot read %s: %s", fn, strerror(errno));
    else {
        Workspace *w = newWorkspace(n);
        char *saved = restore(w, f);
        fclose(f);
        if (!saved) { freeWorkspace(w); fail(env, 1, "Not a workspace file: %s", fn); }
        else { free(w->name); w->name = saved; table[h] = w; }
    }
    free(n);
    free(fn);
}

/* The stand-in has no data-loop translator: the statements pass through unchanged. */
GAUSS(jint, TranslateDataLoop)(JNIEnv *env, jclass cl, jbyteArray src, jbyteArray dest) {
    copyFile(env, src, dest);
    return 0;
}

/* ---- the natives of GaussWorkspace ---- */

WS(jobjectArray, CompileExecuteExpression)(JNIEnv *env, jobject self, jint h, jbyteArray bytes,
                                          jboolean preExtract, jboolean ro) {
    Ctx c = {env, workspace(env, h), ro};
    if (!c.w) return NULL;
    char *text = cstr(env, bytes, NULL);
    Val *vals = NULL;
    int n = -1;
    c.src = text;
    lex(&c);
    /* A procedure call on its own gives all its values; anything else one value. */
    Ctx ahead = c;
    int depth = 0;
    if (callAhead(&ahead)) {
        lex(&ahead);
        do {
            depth += ahead.tok == '(' ? 1 : ahead.tok == ')' ? -1 : 0;
            lex(&ahead);
        } while (depth > 0 && ahead.tok != T_END);
        if (ahead.tok == ';') lex(&ahead);
    }
    if (depth == 0 && ahead.tok == T_END && callAhead(&c)) n = callNamed(&c, &vals);
    else {
        vals = calloc(1, sizeof(Val));
        expr(&c, vals);
        n = c.err ? 0 : 1;
    }
    if (!c.err && c.tok == ';') lex(&c);
    if (!c.err && c.tok != T_END) syntax(&c);
    jobjectArray r = c.err ? NULL : toJavaArray(env, vals, n);
    freeVals(vals, n > 0 ? n : 0);
    free(text);
    return r;
}

WS(void, CompileExecuteProgram)(JNIEnv *env, jobject self, jint h, jbyteArray bytes,
                                jboolean loadAndExtract, jboolean ro, jboolean preExtract) {
    char *text = cstr(env, bytes, NULL);
    program(env, h, text, ro);
    free(text);
}

WS(void, CompileExecuteProgramFile)(JNIEnv *env, jobject self, jint h, jbyteArray file,
                                    jboolean loadAndExtract, jboolean ro) {
    char *fn = cstr(env, file, NULL), *text;
    size_t n;
    if ((text = readFile(env, fn, &n))) program(env, h, text, ro);
    free(text);
    free(fn);
}

/* The stand-in's compiled form is the program text itself. */
WS(void, CompileSaveProgram)(JNIEnv *env, jobject self, jint h, jbyteArray bytes, jboolean extract,
                             jboolean ro, jboolean preExtract, jbyteArray out) {
    char *text = cstr(env, bytes, NULL), *fn = cstr(env, out, NULL);
    writeFile(env, fn, text, strlen(text));
    free(text);
    free(fn);
}

WS(void, CompileSaveProgramFile)(JNIEnv *env, jobject self, jint h, jbyteArray file, jboolean extract,
                                 jboolean ro, jbyteArray out) {
    copyFile(env, file, out);
}

WS(void, LoadExecuteProgramFile)(JNIEnv *env, jobject self, jint h, jbyteArray file) {
    Workspace *w = workspace(env, h);
    char *fn = cstr(env, file, NULL);
    FILE *f = w ? fopen(fn, "rb") : NULL;
    if (w && !f) fail(env, ERR, "Cannot read %s: %s", fn, strerror(errno));
    if (f) {
        char *saved = restore(w, f);
        fclose(f);
        if (!saved) report(env, "Not a workspace file: %s", fn);
        free(saved);
    }
    free(fn);
}

WS(void, SaveWorkspace)(JNIEnv *env, jobject self, jint h, jbyteArray file) {
    Workspace *w = workspace(env, h);
    char *fn = cstr(env, file, NULL);
    FILE *f = w ? fopen(fn, "wb") : NULL;
    if (w && !f) fail(env, ERR, "Cannot write %s: %s", fn, strerror(errno));
    if (f) {
        uint32_t n = 0;
        fwrite(MAGIC, 1, 8, f);
        wrStr(f, w->name, strlen(w->name));
        for (Sym *s = w->globals; s; s = s->next) n++;
        wr32(f, n);
        for (Sym *s = w->globals; s; s = s->next) {
            Val *v = &s->v;
            wrStr(f, s->name, strlen(s->name));
            wr32(f, v->type);
            wr32(f, v->rows);
            wr32(f, v->cols);
            wr32(f, v->cplx);
            if (v->type == MATRIX) fwrite(v->d, sizeof(double), ndoubles(v), f);
            if (v->type == STRING) wrStr(f, v->s, v->len);
            if (v->type == STRING_ARRAY)
                for (int k = 0; k < v->rows * v->cols; k++) wrStr(f, v->sa[k], strlen(v->sa[k]));
        }
        n = 0;
        for (Proc *p = w->procs; p; p = p->next) n++;
        wr32(f, n);
        for (Proc *p = w->procs; p; p = p->next) {
            wrStr(f, p->name, strlen(p->name));
            wr32(f, p->nret);
            wr32(f, p->nparams);
            for (int k = 0; k < p->nparams; k++) wrStr(f, p->params[k], strlen(p->params[k]));
            wrStr(f, p->body, strlen(p->body));
        }
        if (ferror(f) | fclose(f)) fail(env, ERR, "Cannot write %s: %s", fn, strerror(errno));
    }
    free(fn);
}

static void setValue(JNIEnv *env, jint h, jbyteArray name, Val v) {
    Workspace *w = workspace(env, h);
    char *n = cstr(env, name, NULL);
    if (w) setGlobal(w, n, v);
    else vfree(&v);
    free(n);
}

WS(void, SetMatrix)(JNIEnv *env, jobject self, jint h, jbyteArray name, jobject m) {
    setValue(env, h, name, fromJava(env, m));
}

WS(void, SetStringArray)(JNIEnv *env, jobject self, jint h, jbyteArray name, jobject sa) {
    setValue(env, h, name, fromJava(env, sa));
}

/* A String value comes as its bytes, without a terminator. */
WS(void, SetString)(JNIEnv *env, jobject self, jint h, jbyteArray name, jbyteArray s) {
    Val v = {STRING};
    v.s = cstr(env, s, &v.len);
    setValue(env, h, name, v);
}

/* The named global, or NULL after reporting an engine error. */
static Val *known(JNIEnv *env, Workspace *w, const char *name) {
    Val *v = w ? global(w, name) : NULL;
    if (w && !v) report(env, "Undefined symbol: %s", name);
    return v;
}

WS(jobject, GetGlobal)(JNIEnv *env, jobject self, jint h, jbyteArray name) {
    char *n = cstr(env, name, NULL);
    Val *v = known(env, workspace(env, h), n);
    free(n);
    return v ? toJava(env, v) : NULL;
}

WS(jobject, GetMatrixInfo)(JNIEnv *env, jobject self, jint h, jbyteArray name) {
    char *n = cstr(env, name, NULL);
    Val *v = known(env, workspace(env, h), n);
    jobject r = NULL;
    if (v && v->type != MATRIX) report(env, "Not a matrix: %s", n);
    else if (v) {
        jclass c = cls(env, PKG "GaussMatrixInfo");
        r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IIZ)V"),
                              v->rows, v->cols, (jboolean) v->cplx);
    }
    free(n);
    return r;
}

WS(jint, GetSymbolType)(JNIEnv *env, jobject self, jint h, jbyteArray name) {
    Workspace *w = workspace(env, h);
    char *n = cstr(env, name, NULL);
    Val *v = w ? global(w, n) : NULL;
    jint type = v ? v->type : w && *findProc(w, n) ? PROCEDURE : 0;
    free(n);
    return type;
}

WS(void, CopyGlobal)(JNIEnv *env, jobject self, jint from, jbyteArray fromName, jint to, jbyteArray toName) {
    Workspace *w = workspace(env, from), *t = workspace(env, to);
    char *fn = cstr(env, fromName, NULL), *tn = cstr(env, toName, NULL);
    Val *v = t ? known(env, w, fn) : NULL;
    if (v) setGlobal(t, tn, vcopy(v));
    free(fn);
    free(tn);
}

WS(jobjectArray, CallProcedure)(JNIEnv *env, jobject self, jint h, jbyteArray name, jobjectArray args,
                                jboolean ro) {
    Ctx c = {env, workspace(env, h), ro};
    char *n = cstr(env, name, NULL);
    Proc *p = c.w ? *findProc(c.w, n) : NULL;
    jobjectArray r = NULL;
    if (c.w && !p) report(env, "Procedure not found: %s", n);
    if (p) {
        int nargs = (*env)->GetArrayLength(env, args), nrets;
        Val *vals = calloc(nargs + 1, sizeof(Val)), *rets;
        for (int i = 0; i < nargs; i++) {
            jobject o = (*env)->GetObjectArrayElement(env, args, i);
            vals[i] = fromJava(env, o);
            (*env)->DeleteLocalRef(env, o);
        }
        if ((nrets = callProc(&c, p, vals, nargs, &rets)) >= 0) {
            r = toJavaArray(env, rets, nrets);
            freeVals(rets, nrets);
        }
    }
    free(n);
    return r;
}

WS(jbyteArray, GetGaussName)(JNIEnv *env, jclass cl, jint h) {
    Workspace *w = workspace(env, h);
    return w ? jcstr(env, w->name) : NULL;
}

WS(void, SetGaussName)(JNIEnv *env, jobject self, jint h, jbyteArray name) {
    Workspace *w = workspace(env, h);
    if (!w) return;
    free(w->name);
    w->name = cstr(env, name, NULL);
}
