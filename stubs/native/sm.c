/*
 * sm.c: a replacement (stand-in) for the native library "sm" of com.android.sm (SM2, SM3, SM4),
 * not the original. Written on OpenSSL 3.0 libcrypto from the Java callers and GB/T 32918 (SM2),
 * GB/T 32905 (SM3) and GB/T 32907 (SM4); the Maven build compiles it into libsm.so.
 * Encodings:
 *  - Text (SM3 input, SM2 ID and message) is the string's characters taken one byte each
 *    (ISO-8859-1), so that a String can carry any bytes. A length argument of 0
 *    (or <0, or past the end) means the whole string, otherwise its first len bytes.
 *  - All else is hex, read in either case, written in upper case:
 *    SM3 digest 64 hex; SM2 private key 64 hex, public key Px and Py 64 hex each, digest 64 hex;
 *    SM2 signature r||s, 128 hex;
 *    sm2Encrypt: data is hex (any bytes, at least one), randomStr is the random k (64 hex,
 *    1 <= k < n); the ciphertext is C1||C3||C2 with C1 = 04||x1||y1 (GB/T 32918.4-2016 order);
 *    sm2Decrypt gives the data back as hex.
 *  - SM4: buf, key (32 hex) and iv in hex; iv null or empty: ECB, else CBC (iv 32 hex);
 *    padding != 0: PKCS#7, else buf must be whole blocks; sm4BufSize is the number of bytes of
 *    buf to process (0: all of it); the result is hex.
 *  - int results: 1 done/valid, 0 otherwise. Bad or null input gives null or 0.
 * The SM3 and the SM2 pre-compute (SM3(Z_A || M)) states are kept in one static context each,
 * as the calls go Init, Update..., Final.
 * Not provided: sm2KeyExchange (it takes no peer static public key, which SM2 key exchange
 * needs) and unimplementedStringFromJNI (unimplemented, as its name says).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/ec.h>
#include <openssl/bn.h>
#include <openssl/obj_mac.h>

typedef unsigned char u8;

/* the string's ISO-8859-1 bytes (malloc'ed, one spare byte), or NULL */
static u8 *latin1(JNIEnv *env, jstring s, int *len)
{
	jmethodID m;
	jbyteArray a;
	u8 *b;

	if (s == NULL)
		return NULL;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
	a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "ISO-8859-1"));
	if (a == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	*len = (*env)->GetArrayLength(env, a);
	if ((b = malloc(*len + 1)) != NULL)
		(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)b);
	return b;
}

static int cut(int len, int n)
{
	return n > 0 && n < len ? n : len;
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'F' ? c - 'A' + 10 : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

/* the bytes a hex string gives (malloc'ed), or NULL */
static u8 *hexget(JNIEnv *env, jstring s, int *n)
{
	int len, i, h, l;
	u8 *t = latin1(env, s, &len);

	if (t == NULL)
		return NULL;
	for (i = 0; i < len / 2; i++) {
		h = hexval(t[2 * i]);
		l = hexval(t[2 * i + 1]);
		if (h < 0 || l < 0)
			break;
		t[i] = h << 4 | l;
	}
	if (len % 2 || i < len / 2) {
		free(t);
		return NULL;
	}
	*n = len / 2;
	return t;
}

/* exactly n bytes of hex into out: 1, else 0 */
static int hexfix(JNIEnv *env, jstring s, u8 *out, int n)
{
	int len, ok;
	u8 *b = hexget(env, s, &len);

	if (b == NULL)
		return 0;
	if ((ok = len == n))
		memcpy(out, b, n);
	free(b);
	return ok;
}

static jstring hexout(JNIEnv *env, const u8 *b, int n)
{
	char *s = malloc(2 * n + 1);
	jstring r;
	int i;

	if (s == NULL)
		return NULL;
	for (i = 0; i < n; i++) {
		s[2 * i] = "0123456789ABCDEF"[b[i] >> 4];
		s[2 * i + 1] = "0123456789ABCDEF"[b[i] & 15];
	}
	s[2 * n] = 0;
	r = (*env)->NewStringUTF(env, s);
	free(s);
	return r;
}

/* ---- SM3 ---- */

static EVP_MD_CTX *sm3c, *zac;	/* SM3 state; SM2 pre-compute state */
static int sm3on, zaon;

static int mdinit(EVP_MD_CTX **c)
{
	if (*c == NULL)
		*c = EVP_MD_CTX_new();
	return *c != NULL && EVP_DigestInit_ex(*c, EVP_sm3(), NULL);
}

static int mdupdate(JNIEnv *env, EVP_MD_CTX *c, int on, jstring s, int n)
{
	int len, ok;
	u8 *b;

	if (!on || (b = latin1(env, s, &len)) == NULL)
		return 0;
	ok = EVP_DigestUpdate(c, b, cut(len, n));
	free(b);
	return ok;
}

static jstring mdfinal(JNIEnv *env, EVP_MD_CTX *c, int *on)
{
	u8 h[32];
	int ok = *on && EVP_DigestFinal_ex(c, h, NULL);

	*on = 0;
	return ok ? hexout(env, h, 32) : NULL;
}

JNIEXPORT void JNICALL Java_com_android_sm_SM3_sm3Init(JNIEnv *env, jobject o)
{
	sm3on = mdinit(&sm3c);
}

JNIEXPORT void JNICALL Java_com_android_sm_SM3_sm3Update(JNIEnv *env, jobject o, jstring in, jint n)
{
	sm3on = mdupdate(env, sm3c, sm3on, in, n);
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM3_sm3Final(JNIEnv *env, jobject o)
{
	return mdfinal(env, sm3c, &sm3on);
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM3_sm3(JNIEnv *env, jobject o, jstring in, jint n)
{
	u8 h[32], *b;
	int len, ok;

	if ((b = latin1(env, in, &len)) == NULL)
		return NULL;
	ok = EVP_Digest(b, cut(len, n), h, NULL, EVP_sm3(), NULL);
	free(b);
	return ok ? hexout(env, h, 32) : NULL;
}

/* ---- SM2 ---- */

static const EC_GROUP *grp(void)
{
	static EC_GROUP *g;

	if (g == NULL)
		g = EC_GROUP_new_by_curve_name(NID_sm2);
	return g;
}

/* x||y (64 bytes) of a point other than infinity: 1, else 0 */
static int xyof(const EC_POINT *q, u8 *xy, BN_CTX *bc)
{
	u8 b[65];

	if (EC_POINT_point2oct(grp(), q, POINT_CONVERSION_UNCOMPRESSED, b, 65, bc) != 65)
		return 0;
	memcpy(xy, b + 1, 64);
	return 1;
}

/* the curve point x||y (64 bytes), or NULL when not on the curve */
static EC_POINT *point(const u8 *xy, BN_CTX *bc)
{
	u8 b[65] = { 4 };
	EC_POINT *q = EC_POINT_new(grp());

	memcpy(b + 1, xy, 64);
	if (q != NULL && !EC_POINT_oct2point(grp(), q, b, 65, bc)) {
		EC_POINT_free(q);
		q = NULL;
	}
	return q;
}

/* private key d, 1 <= d < n: 1, else 0 */
static int prikey(JNIEnv *env, jstring s, BIGNUM *d)
{
	u8 b[32];

	return hexfix(env, s, b, 32) && BN_bin2bn(b, 32, d) && !BN_is_zero(d) && BN_cmp(d, EC_GROUP_get0_order(grp())) < 0;
}

/* starts c on SM3(Z_A || ...), Z_A = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
static int zinit(EVP_MD_CTX **c, const u8 *id, int idlen, const u8 *pub)
{
	u8 b[2 + 192], z[32];
	BIGNUM *a = BN_new(), *bb = BN_new(), *x = BN_new(), *y = BN_new();
	const EC_GROUP *g = grp();
	int ok = idlen < 8192 && a && bb && x && y && g && EC_GROUP_get_curve(g, NULL, a, bb, NULL)
		&& EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), x, y, NULL)
		&& BN_bn2binpad(a, b + 2, 32) == 32 && BN_bn2binpad(bb, b + 34, 32) == 32
		&& BN_bn2binpad(x, b + 66, 32) == 32 && BN_bn2binpad(y, b + 98, 32) == 32;

	BN_free(a);
	BN_free(bb);
	BN_free(x);
	BN_free(y);
	b[0] = idlen * 8 >> 8;
	b[1] = idlen * 8;
	memcpy(b + 130, pub, 64);
	return ok && mdinit(c) && EVP_DigestUpdate(*c, b, 2) && EVP_DigestUpdate(*c, id, idlen)
		&& EVP_DigestUpdate(*c, b + 2, 192) && EVP_DigestFinal_ex(*c, z, NULL)
		&& mdinit(c) && EVP_DigestUpdate(*c, z, 32);
}

/* signature r||s of digest e with private key d (GB/T 32918.2), fresh random k */
static jstring sign(JNIEnv *env, const u8 *e, const BIGNUM *d)
{
	const EC_GROUP *g = grp();
	const BIGNUM *n = EC_GROUP_get0_order(g);
	BN_CTX *bc = BN_CTX_new();
	BIGNUM *k = BN_new(), *r = BN_new(), *s = BN_new(), *t = BN_new();
	EC_POINT *q = EC_POINT_new(g);
	u8 xy[64], rs[64];
	int ok = 0;

	while (bc && k && r && s && t && q) {
		if (!BN_priv_rand_range(k, n))
			break;
		if (BN_is_zero(k))
			continue;
		if (!EC_POINT_mul(g, q, k, NULL, NULL, bc) || !xyof(q, xy, bc) || !BN_bin2bn(xy, 32, t)
		    || !BN_bin2bn(e, 32, r) || !BN_mod_add(r, r, t, n, bc) || !BN_add(t, r, k))
			break;
		if (BN_is_zero(r) || BN_cmp(t, n) == 0)
			continue;
		/* s = (1 + d)^-1 (k - r d) mod n */
		if (!BN_mod_mul(t, r, d, n, bc) || !BN_mod_sub(s, k, t, n, bc) || !BN_add(t, d, BN_value_one())
		    || !BN_mod_inverse(t, t, n, bc) || !BN_mod_mul(s, s, t, n, bc))
			break;
		if (BN_is_zero(s))
			continue;
		ok = BN_bn2binpad(r, rs, 32) == 32 && BN_bn2binpad(s, rs + 32, 32) == 32;
		break;
	}
	BN_CTX_free(bc);
	BN_clear_free(k);
	BN_free(r);
	BN_free(s);
	BN_free(t);
	EC_POINT_free(q);
	return ok ? hexout(env, rs, 64) : NULL;
}

JNIEXPORT jint JNICALL Java_com_android_sm_SM2_sm2PreComputeDigestInfoInit(JNIEnv *env, jobject o, jstring id, jstring px, jstring py)
{
	u8 xy[64], *b;
	int len;

	zaon = 0;
	if (!hexfix(env, px, xy, 32) || !hexfix(env, py, xy + 32, 32) || (b = latin1(env, id, &len)) == NULL)
		return 0;
	zaon = zinit(&zac, b, len, xy);
	free(b);
	return zaon;
}

JNIEXPORT jint JNICALL Java_com_android_sm_SM2_sm2PreComputeDigestInfoUpdate(JNIEnv *env, jobject o, jstring info, jint n)
{
	return zaon = mdupdate(env, zac, zaon, info, n);
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM2_sm2PreComputeDigestInfoFinal(JNIEnv *env, jobject o)
{
	return mdfinal(env, zac, &zaon);
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM2_sm2SignDigestMessage(JNIEnv *env, jobject o, jstring digest, jstring key)
{
	u8 e[32];
	BIGNUM *d = BN_secure_new();
	jstring r = NULL;

	if (d && hexfix(env, digest, e, 32) && prikey(env, key, d))
		r = sign(env, e, d);
	BN_clear_free(d);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM2_sm2SignMessageWithID(JNIEnv *env, jobject o, jstring id, jstring msg, jstring key)
{
	BIGNUM *d = BN_secure_new();
	BN_CTX *bc = BN_CTX_new();
	EC_POINT *q = EC_POINT_new(grp());
	EVP_MD_CTX *c = NULL;
	u8 xy[64], e[32], *i = NULL, *m = NULL;
	int il, ml;
	jstring r = NULL;

	if (d && bc && q && prikey(env, key, d) && (i = latin1(env, id, &il)) && (m = latin1(env, msg, &ml))
	    && EC_POINT_mul(grp(), q, d, NULL, NULL, bc) && xyof(q, xy, bc) && zinit(&c, i, il, xy)
	    && EVP_DigestUpdate(c, m, ml) && EVP_DigestFinal_ex(c, e, NULL))
		r = sign(env, e, d);
	BN_clear_free(d);
	BN_CTX_free(bc);
	EC_POINT_free(q);
	EVP_MD_CTX_free(c);
	free(i);
	free(m);
	return r;
}

JNIEXPORT jint JNICALL Java_com_android_sm_SM2_sm2Verify(JNIEnv *env, jobject o, jstring digest, jstring sig, jstring px, jstring py)
{
	const EC_GROUP *g = grp();
	const BIGNUM *n = EC_GROUP_get0_order(g);
	BN_CTX *bc = BN_CTX_new();
	BIGNUM *r = BN_new(), *s = BN_new(), *t = BN_new();
	EC_POINT *p = NULL, *q = EC_POINT_new(g);
	u8 e[32], rs[64], xy[64];
	int ok = 0;

	if (bc && r && s && t && q && hexfix(env, digest, e, 32) && hexfix(env, sig, rs, 64)
	    && hexfix(env, px, xy, 32) && hexfix(env, py, xy + 32, 32) && (p = point(xy, bc))
	    && BN_bin2bn(rs, 32, r) && BN_bin2bn(rs + 32, 32, s)
	    && !BN_is_zero(r) && !BN_is_zero(s) && BN_cmp(r, n) < 0 && BN_cmp(s, n) < 0
	    && BN_mod_add(t, r, s, n, bc) && !BN_is_zero(t)
	    && EC_POINT_mul(g, q, s, p, t, bc) && xyof(q, xy, bc)	/* (x1, y1) = sG + tP */
	    && BN_bin2bn(xy, 32, t) && BN_bin2bn(e, 32, s) && BN_mod_add(t, t, s, n, bc))
		ok = BN_cmp(t, r) == 0;
	BN_CTX_free(bc);
	BN_free(r);
	BN_free(s);
	BN_free(t);
	EC_POINT_free(p);
	EC_POINT_free(q);
	return ok;
}

/* m ^= KDF(x2||y2, len) with SM3; 0 when the KDF output is all zero */
static int kdfxor(u8 *m, int len, const u8 *xy)
{
	u8 in[68], h[32], any = 0;
	unsigned ct;
	int i;

	memcpy(in, xy, 64);
	for (i = 0; i < len; i++) {
		if (i % 32 == 0) {
			ct = i / 32 + 1;
			in[64] = ct >> 24;
			in[65] = ct >> 16;
			in[66] = ct >> 8;
			in[67] = ct;
			if (!EVP_Digest(in, 68, h, NULL, EVP_sm3(), NULL))
				return 0;
		}
		any |= h[i % 32];
		m[i] ^= h[i % 32];
	}
	return any != 0;
}

/* C3 = SM3(x2 || M || y2) */
static int c3(const u8 *xy, const u8 *m, int len, u8 *h)
{
	EVP_MD_CTX *c = NULL;
	int ok = mdinit(&c) && EVP_DigestUpdate(c, xy, 32) && EVP_DigestUpdate(c, m, len)
		&& EVP_DigestUpdate(c, xy + 32, 32) && EVP_DigestFinal_ex(c, h, NULL);

	EVP_MD_CTX_free(c);
	return ok;
}

static jstring pxy(JNIEnv *env, jobject pub, const char *name)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pub), name, "Ljava/lang/String;");

	return f ? (*env)->GetObjectField(env, pub, f) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM2_sm2Encrypt(JNIEnv *env, jobject o, jstring data, jobject pub, jstring rnd)
{
	const EC_GROUP *g = grp();
	BN_CTX *bc = BN_CTX_new();
	BIGNUM *k = BN_new();
	EC_POINT *p = NULL, *q = EC_POINT_new(g);
	u8 xy[64], kb[32], *m = NULL, *out = NULL;
	int n = 0;
	jstring r = NULL;

	if (bc && k && q && pub && hexfix(env, pxy(env, pub, "Px"), xy, 32) && hexfix(env, pxy(env, pub, "Py"), xy + 32, 32)
	    && hexfix(env, rnd, kb, 32) && BN_bin2bn(kb, 32, k) && !BN_is_zero(k) && BN_cmp(k, EC_GROUP_get0_order(g)) < 0
	    && (p = point(xy, bc)) && (m = hexget(env, data, &n)) && n > 0 && (out = malloc(97 + n))
	    && EC_POINT_mul(g, q, k, NULL, NULL, bc) && xyof(q, out + 1, bc)	/* C1 = kG */
	    && EC_POINT_mul(g, q, NULL, p, k, bc) && xyof(q, xy, bc)		/* (x2, y2) = kP */
	    && c3(xy, m, n, out + 65) && kdfxor(m, n, xy)) {
		out[0] = 4;
		memcpy(out + 97, m, n);
		r = hexout(env, out, 97 + n);
	}
	BN_CTX_free(bc);
	BN_clear_free(k);
	EC_POINT_free(p);
	EC_POINT_free(q);
	free(m);
	free(out);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM2_sm2Decrypt(JNIEnv *env, jobject o, jstring enc, jstring key)
{
	BN_CTX *bc = BN_CTX_new();
	BIGNUM *d = BN_secure_new();
	EC_POINT *p = NULL, *q = EC_POINT_new(grp());
	u8 xy[64], h[32], *c = NULL;
	int n = 0;
	jstring r = NULL;

	if (bc && d && q && prikey(env, key, d) && (c = hexget(env, enc, &n)) && n > 97 && c[0] == 4
	    && (p = point(c + 1, bc)) && EC_POINT_mul(grp(), q, NULL, p, d, bc) && xyof(q, xy, bc)	/* d C1 */
	    && kdfxor(c + 97, n - 97, xy) && c3(xy, c + 97, n - 97, h) && !memcmp(h, c + 65, 32))
		r = hexout(env, c + 97, n - 97);
	BN_CTX_free(bc);
	BN_clear_free(d);
	EC_POINT_free(p);
	EC_POINT_free(q);
	free(c);
	return r;
}

/* ---- SM4 ---- */

JNIEXPORT jstring JNICALL Java_com_android_sm_SM4_sm4EnDecrypt(JNIEnv *env, jobject o, jstring buf, jstring key, jstring iv, jint dec, jint pad, jint size)
{
	u8 k[16], v[16], *in = NULL, *out = NULL;
	int n = 0, ol = 0, fl = 0, cbc = iv != NULL && (*env)->GetStringLength(env, iv) > 0;
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	jstring r = NULL;

	if (c && (dec == 0 || dec == 1) && size >= 0 && hexfix(env, key, k, 16) && (!cbc || hexfix(env, iv, v, 16))
	    && (in = hexget(env, buf, &n)) && size <= n && (out = malloc(n + 16))
	    && EVP_CipherInit_ex(c, cbc ? EVP_sm4_cbc() : EVP_sm4_ecb(), NULL, k, cbc ? v : NULL, !dec)
	    && EVP_CIPHER_CTX_set_padding(c, pad != 0)
	    && EVP_CipherUpdate(c, out, &ol, in, size ? size : n) && EVP_CipherFinal_ex(c, out + ol, &fl))
		r = hexout(env, out, ol + fl);
	EVP_CIPHER_CTX_free(c);
	free(in);
	free(out);
	return r;
}

/* ---- JNI test ---- */

static jstring loaded(JNIEnv *env)
{
	return (*env)->NewStringUTF(env, "sm: SM2/SM3/SM4 on OpenSSL libcrypto (replacement library), loaded");
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM2_stringFromJNI(JNIEnv *env, jobject o)
{
	return loaded(env);
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM3_stringFromJNI(JNIEnv *env, jobject o)
{
	return loaded(env);
}

JNIEXPORT jstring JNICALL Java_com_android_sm_SM4_stringFromJNI(JNIEnv *env, jobject o)
{
	return loaded(env);
}
