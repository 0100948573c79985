/*
 * Tests NSSWrapper on NSS's software token, with provider, session, SmartCard, two AES-256 keys
 * and an RSA-2048 pair made once in setUp and shared by all tests. Results are checked by
 * decrypting with the provider's cipher, by re-wrapping an unwrapped key under kek and comparing
 * bytes, or by reading an unwrapped object's attributes through its template's handle. Labels end
 * in nanoTime so one test's label lookup never finds another's object.
 */
package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import static org.junit.Assert.*;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

import tr.gov.norverix.uekae.esya.api.crypto.Wrapper;
import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

/**
 * NSSWrapper's jobs on NSS's software token, set up as a host does.
 */
public class NSSWrapperTest
{
    /**
     * Static because setUp runs once per class; tests run in any order, so they only add session
     * objects and never change these fields.
     */
    private static Provider provider;
    private static SmartCard card;
    private static long session;
    private static SecretKey key;
    private static SecretKey kek;
    private static KeyPair pair;

    @BeforeClass
    public static void setUp() throws Exception {
        provider = Security.getProvider("SunPKCS11").configure("--name=NSS\nnssDbMode=noDb\nnssModule=crypto");
        PKCS11 pkcs11 = PKCS11.getInstance("libsoftokn3.so", "C_GetFunctionList", null, true);
        session = pkcs11.C_OpenSession(pkcs11.C_GetSlotList(true)[0], CKF_SERIAL_SESSION, null, null);
        card = new SmartCard(pkcs11);
        KeyGenerator aes = KeyGenerator.getInstance("AES", provider);
        aes.init(256);
        key = aes.generateKey();
        kek = aes.generateKey();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", provider);
        rsa.initialize(2048);
        pair = rsa.generateKeyPair();
    }

    @Test
    public void wrapsUnderAnAesKey() throws Exception {
        byte[] iv = new byte[16];
        // A nonzero first byte makes CBC output differ from ECB, so the CBC check passes only if
        // the wrapper really used this IV.
        iv[0] = 7;
        // Each name is used with the same 256-bit kek and must match the provider's AES with that
        // kek: ECB without params, CBC with them.
        for ( WrapAlg alg : new WrapAlg[] { WrapAlg.AES128, WrapAlg.AES192, WrapAlg.AES256 } ) {
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", provider);
            ecb.init(Cipher.DECRYPT_MODE, kek);
            assertArrayEquals(key.getEncoded(), ecb.doFinal(wrapper(alg, true, kek, null).wrap(key)));
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", provider);
            cbc.init(Cipher.DECRYPT_MODE, kek, new IvParameterSpec(iv));
            assertArrayEquals(key.getEncoded(), cbc.doFinal(wrapper(alg, true, kek, new ParamsWithIV(iv)).wrap(key)));
        }
    }

    @Test
    public void wrapsUnderAnRsaPublicKeyAndUnwrapsWithThePrivateKey() throws Exception {
        Wrapper wrapper = wrapper(WrapAlg.RSA_PKCS1, true, pair.getPublic(), null);
        // Wraps under RSA_PKCS1 and unwraps under RSA_ECB_PKCS1, so the two names are expected to
        // interoperate.
        Wrapper unwrapper = wrapper(WrapAlg.RSA_ECB_PKCS1, false, pair.getPrivate(), null);
        KeyTemplate copy = new KeyTemplate("copy-" + System.nanoTime(), CKO_SECRET_KEY, CKK_AES);
        unwrapper.unwrap(wrapper.wrap(key), copy);

        Wrapper underKek = wrapper(WrapAlg.AES256, true, kek, null);
        // Equal bytes under one kek show copy holds key's value without reading it.
        assertArrayEquals(underKek.wrap(key), underKek.wrap(copy));
        assertTrue(wrapper.isWrapper());
        assertFalse(unwrapper.isWrapper());
    }

    @Test
    public void wrapsAnRsaPrivateKeyUnderAesCbc() throws Exception {
        ParamsWithIV iv = new ParamsWithIV(new byte[16]);
        byte[] wrapped = wrapper(WrapAlg.AES256_CBC, true, kek, iv).wrap(pair.getPrivate());
        AsymmKeyTemplate copy = new AsymmKeyTemplate("rsa-" + System.nanoTime(), CKO_PRIVATE_KEY, CKK_RSA);
        wrapper(WrapAlg.AES256_CBC, false, kek, iv).unwrap(wrapped, copy);

        CK_ATTRIBUTE[] modulus = { new CK_ATTRIBUTE(CKA_MODULUS) };
        card.getAttributeValue(session, copy.getKeyId(), modulus);
        // Signum 1 reads the big-endian modulus bytes as unsigned; a leading byte of 0x80 or more
        // would otherwise turn negative.
        assertEquals(((RSAPublicKey) pair.getPublic()).getModulus(), new BigInteger(1, (byte[]) modulus[0].pValue));
    }

    @Test
    public void findsKeysOnTheTokenByTemplate() throws Exception {
        Wrapper underKek = wrapper(WrapAlg.AES256, true, kek, null);
        byte[] wrapped = underKek.wrap(key);
        KeyTemplate copy = new KeyTemplate("copy-" + System.nanoTime(), CKO_SECRET_KEY, CKK_AES);
        // unwrap is expected to return the very template it was given.
        assertSame(copy, wrapper(WrapAlg.AES256, false, kek, null).unwrap(wrapped, copy));
        KeyTemplate byLabel = new KeyTemplate(copy.getLabel(), CKO_SECRET_KEY, CKK_AES);

        // byLabel has copy's label and handle 0, so wrapping it must find copy on the token and
        // give key's wrapped bytes.
        assertArrayEquals(wrapped, underKek.wrap(byLabel));
        byte[] kekUnderKey = wrapper(WrapAlg.AES256, true, key, null).wrap(kek);
        // As wrapping keys too, key, copy and byLabel must each wrap kek to identical bytes.
        assertArrayEquals(kekUnderKey, wrapper(WrapAlg.AES256, true, copy, null).wrap(kek));
        assertArrayEquals(kekUnderKey, wrapper(WrapAlg.AES256, true, byLabel, null).wrap(kek));
    }

    @Test
    public void refusesWhatItCannotDo() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        Key ecKey = ec.generateKeyPair().getPublic();
        Wrapper underKek = wrapper(WrapAlg.AES256, true, kek, null);
        KeyTemplate nowhere = new KeyTemplate("nowhere-" + System.nanoTime(), CKO_SECRET_KEY, CKK_AES);

        // Each call must throw CryptoException with the given part in its message. The cases are
        // an EC key, an AES key built outside NSS, an unknown algorithm, an unwrap without a
        // template, a template of the wrong type, and a label not on the token.
        assertRefused("Key type not supported", () -> wrapper(WrapAlg.AES256, true, ecKey, null));
        assertRefused("not an NSS provider key", () -> wrapper(WrapAlg.AES256, true, new SecretKeySpec(new byte[16], "AES"), null));
        assertRefused("DES3", () -> wrapper(new WrapAlg("DES3"), true, kek, null).wrap(key));
        assertRefused("needs a key template", () -> underKek.unwrap(new byte[32]));
        assertRefused("not a template", () -> underKek.unwrap(new byte[32], "not a template"));
        assertRefused(nowhere.getLabel(), () -> underKek.wrap(nowhere));
    }

    @Test
    public void cardRefusesALabelAlreadyOnTheToken() throws Exception {
        RSAPublicKeyTemplate publicKey = new RSAPublicKeyTemplate("pub-" + System.nanoTime(), (RSAPublicKey) pair.getPublic());
        // Creates the public key and stores its handle in publicKey; a second template with the
        // same label must then be refused before anything is created.
        card.importKeyPair(session, new RSAKeyPairTemplate(publicKey, null));
        RSAKeyPairTemplate again = new RSAKeyPairTemplate(new RSAPublicKeyTemplate(publicKey.getLabel(), (RSAPublicKey) pair.getPublic()), null);
        assertThrows(SmartCardException.class, () -> card.importKeyPair(session, again));
    }

    private static void assertRefused( String aMessagePart, ThrowingRunnable aCall ) {
        // The message doubles as the failure text, so a wrong message shows in the report.
        String message = assertThrows(CryptoException.class, aCall).getMessage();
        assertTrue(message, message.contains(aMessagePart));
    }

    private static Wrapper wrapper( WrapAlg aAlg, boolean aWrapMode, Key aKey, ParamsWithIV aParams ) throws CryptoException {
        Wrapper wrapper = new NSSWrapper(aAlg, aWrapMode, card, session);
        wrapper.init(aKey, aParams);
        return wrapper;
    }
}
