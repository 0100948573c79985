package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

/**
 * Template of an asymmetric key on the token.
 */
public class AsymmKeyTemplate extends KeyTemplate
{
    /**
     * Adds no attributes; the type only marks the template as asymmetric.
     */
    public AsymmKeyTemplate( String aLabel, long aClass, long aKeyType ) {
        super(aLabel, aClass, aKeyType);
    }
}
