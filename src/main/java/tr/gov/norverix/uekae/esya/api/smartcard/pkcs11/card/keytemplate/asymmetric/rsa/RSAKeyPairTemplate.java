/*
 * Pairs a public RSA key template with an optional private one for SmartCard.importKeyPair, which
 * skips whichever half is null. Both references are stored as given.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

/**
 * An RSA key pair to import; the private half may be null.
 */
public class RSAKeyPairTemplate
{
    private RSAPublicKeyTemplate publicKeyTemplate;
    private AsymmKeyTemplate privateKeyTemplate;

    public RSAKeyPairTemplate( RSAPublicKeyTemplate aPublicKeyTemplate, AsymmKeyTemplate aPrivateKeyTemplate ) {
        publicKeyTemplate = aPublicKeyTemplate;
        privateKeyTemplate = aPrivateKeyTemplate;
    }

    public RSAPublicKeyTemplate getPublicKeyTemplate() {
        return publicKeyTemplate;
    }

    public AsymmKeyTemplate getPrivateKeyTemplate() {
        return privateKeyTemplate;
    }
}
