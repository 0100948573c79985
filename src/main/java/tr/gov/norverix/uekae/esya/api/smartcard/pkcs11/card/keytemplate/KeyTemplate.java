package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.Functions;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * A key on the token, described by its label, object class and key type,
 * and known by its handle once that is set.
 */
public class KeyTemplate implements Key
{
    private String label;
    private long keyType;
    private long keyId;
    protected List<CK_ATTRIBUTE> attributes = new ArrayList<>();

    /**
     * CKA_TOKEN false makes the objects created from this template session objects, which go when
     * the session closes. A null label throws here.
     */
    public KeyTemplate( String aLabel, long aClass, long aKeyType ) {
        label = aLabel;
        keyType = aKeyType;
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, aLabel.toCharArray()));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, aClass));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, aKeyType));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, false));
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns a fresh array on each call. Subclasses append after super, so their attributes
     * follow these four.
     */
    public CK_ATTRIBUTE[] getAttributes() {
        return attributes.toArray(new CK_ATTRIBUTE[0]);
    }

    /** the object's handle on the token, 0 while it is not known */
    public long getKeyId() {
        return keyId;
    }

    public void setKeyId( long aKeyId ) {
        keyId = aKeyId;
    }

    @Override
    public String getAlgorithm() {
        // The name comes from the key type only, so a secret key and a private key of one type
        // give the same name.
        return Functions.getKeyName(keyType);
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        // The key value stays on the token and is never exposed through Key.
        return null;
    }
}
