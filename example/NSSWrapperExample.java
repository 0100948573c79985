/*
 * Runs NSSWrapper against NSS's software token the way a host would. It sets up one SunPKCS11
 * provider, loads the same module through the JDK's PKCS11 wrapper, opens one session with a
 * SmartCard over it, and makes two AES-256 keys and an RSA-2048 pair with the provider. Five steps
 * each print a check: AES under AES, AES under RSA and back, an RSA private key under AES-CBC and
 * back, a key found only by label, and a refused algorithm.
 */
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.crypto.Wrapper;
import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.crypto.provider.nss.NSSWrapper;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

/**
 * Wraps and unwraps keys inside NSS's software token through NSSWrapper.
 */
public class NSSWrapperExample
{
    public static void main( String[] aArgs ) throws Exception {
        // the host's part: NSS through the JDK's SunPKCS11 provider, its module, a session, the card
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=NSS\nnssDbMode=noDb\nnssModule=crypto");
        // Loads the NSS softoken library through the JDK's PKCS11 wrapper; the final true skips
        // C_Initialize, since the provider above has already initialised the module.
        PKCS11 pkcs11 = PKCS11.getInstance("libsoftokn3.so", "C_GetFunctionList", null, true);
        // Opens a serial session on the first slot with a token present; every wrapper and card
        // call below shares this one handle.
        long session = pkcs11.C_OpenSession(pkcs11.C_GetSlotList(true)[0], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        SmartCard card = new SmartCard(pkcs11);
        KeyGenerator aes = KeyGenerator.getInstance("AES", provider);
        aes.init(256);
        SecretKey key = aes.generateKey();
        SecretKey kek = aes.generateKey();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", provider);
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        ParamsWithIV iv = new ParamsWithIV(new byte[16]);

        // an AES key under an AES key, read back with the provider's cipher
        byte[] wrapped = wrapper(WrapAlg.AES256, true, card, session, kek, null).wrap(key);
        // With no IV params the check expects AES256 to be plain AES-ECB without padding: a
        // 32-byte key wraps to 32 bytes, which decrypt under kek to the key's own bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.DECRYPT_MODE, kek);
        System.out.println("AES256 wrapped " + wrapped.length + " bytes, decrypts to the key: "
                           + Arrays.equals(cipher.doFinal(wrapped), key.getEncoded()));

        // under the RSA public key, unwrapped with the private key
        wrapped = wrapper(WrapAlg.RSA_PKCS1, true, card, session, pair.getPublic(), null).wrap(key);
        // Describes the secret key that unwrapping will create; the nanoTime suffix keeps the
        // label unique, because label lookups take the first match.
        KeyTemplate copy = new KeyTemplate("copy-" + System.nanoTime(), PKCS11Constants.CKO_SECRET_KEY, PKCS11Constants.CKK_AES);
        wrapper(WrapAlg.RSA_PKCS1, false, card, session, pair.getPrivate(), null).unwrap(wrapped, copy);
        // The unwrapped key is never read out; both keys are wrapped under kek instead, and the
        // bytes are equal only when the keys are.
        Wrapper underKek = wrapper(WrapAlg.AES256, true, card, session, kek, null);
        System.out.println("RSA_PKCS1 wrapped " + wrapped.length + " bytes, unwrapped the same key: "
                           + Arrays.equals(underKek.wrap(copy), underKek.wrap(key)));

        // the RSA private key under AES256_CBC, unwrapped again
        wrapped = wrapper(WrapAlg.AES256_CBC, true, card, session, kek, iv).wrap(pair.getPrivate());
        AsymmKeyTemplate privateCopy = new AsymmKeyTemplate("rsa-" + System.nanoTime(), PKCS11Constants.CKO_PRIVATE_KEY, PKCS11Constants.CKK_RSA);
        wrapper(WrapAlg.AES256_CBC, false, card, session, kek, iv).unwrap(wrapped, privateCopy);
        // Reads the modulus of the unwrapped key through the handle that unwrapping stored in
        // privateCopy, and compares it unsigned with the public modulus.
        CK_ATTRIBUTE[] modulus = { new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS) };
        card.getAttributeValue(session, privateCopy.getKeyId(), modulus);
        System.out.println("AES256_CBC wrapped the private key in " + wrapped.length + " bytes, unwrapped the same key: "
                           + new BigInteger(1, (byte[]) modulus[0].pValue).equals(((RSAPublicKey) pair.getPublic()).getModulus()));

        // a key found on the token by its label alone
        KeyTemplate byLabel = new KeyTemplate(copy.getLabel(), PKCS11Constants.CKO_SECRET_KEY, PKCS11Constants.CKK_AES);
        // byLabel has copy's label but no handle, so the key must be located on the token by
        // label; the result should match wrapping under key.
        System.out.println("Wrapping under the key found by label " + copy.getLabel() + " is wrapping under the key: "
                           + Arrays.equals(wrapper(WrapAlg.AES256, true, card, session, byLabel, null).wrap(kek),
                                           wrapper(WrapAlg.AES256, true, card, session, key, null).wrap(kek)));

        // a refusal
        try {
            // DES3 is none of WrapAlg's constants, so the wrap is expected to throw
            // CryptoException.
            wrapper(new WrapAlg("DES3"), true, card, session, kek, null).wrap(key);
        } catch ( CryptoException e ) {
            System.out.println("Refused: " + e.getMessage());
        }
    }

    /**
     * Builds an NSSWrapper for one mode on the shared card and session and initialises it; aParams
     * is null wherever no IV is used.
     */
    private static Wrapper wrapper( WrapAlg aAlg, boolean aWrapMode, SmartCard aCard, long aSessionId,
                                    java.security.Key aKey, ParamsWithIV aParams ) throws CryptoException {
        Wrapper wrapper = new NSSWrapper(aAlg, aWrapMode, aCard, aSessionId);
        wrapper.init(aKey, aParams);
        return wrapper;
    }
}
