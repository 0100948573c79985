/*
 * Turns an existing JCA key into a KeyTemplate under a given label. The algorithm name picks the
 * AES or RSA key type, and any other name throws IllegalArgumentException. A PrivateKey then gets
 * a private-key AsymmKeyTemplate and every other key a secret-key KeyTemplate. For example, an RSA
 * private key yields an AsymmKeyTemplate with CKO_PRIVATE_KEY and CKK_RSA.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import java.security.Key;
import java.security.PrivateKey;

import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class KeyTemplateFactory
{
    /**
     * The template of an existing key: a private key, or else a secret key.
     */
    public static KeyTemplate getKeyTemplate( String aLabel, Key aKey ) {
        long keyType;
        if ( "AES".equals(aKey.getAlgorithm()) ) {
            keyType = PKCS11Constants.CKK_AES;
        } else if ( "RSA".equals(aKey.getAlgorithm()) ) {
            keyType = PKCS11Constants.CKK_RSA;
        } else {
            throw new IllegalArgumentException("Unsupported key algorithm: " + aKey.getAlgorithm());
        }
        if ( aKey instanceof PrivateKey )
            return new AsymmKeyTemplate(aLabel, PKCS11Constants.CKO_PRIVATE_KEY, keyType);
        return new KeyTemplate(aLabel, PKCS11Constants.CKO_SECRET_KEY, keyType);
    }
}
