/*
 * Describes a session RSA public key built from a JCA RSAPublicKey. On top of label, class and
 * type, it adds the modulus and public exponent and marks the key for wrapping, so importKeyPair
 * can create it as a wrapping key.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import java.security.interfaces.RSAPublicKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

/**
 * Template of a public RSA key to create on the token, for wrapping.
 */
public class RSAPublicKeyTemplate extends AsymmKeyTemplate
{
    public RSAPublicKeyTemplate( String aLabel, RSAPublicKey aKey ) {
        super(aLabel, PKCS11Constants.CKO_PUBLIC_KEY, PKCS11Constants.CKK_RSA);
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, aKey.getModulus()));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, aKey.getPublicExponent()));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP, true));
    }
}
