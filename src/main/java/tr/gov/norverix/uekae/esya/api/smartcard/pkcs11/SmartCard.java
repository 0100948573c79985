/*
 * Runs key operations on a PKCS#11 module through the JDK's PKCS11 wrapper, always in a session
 * handle the caller passes in. Keys are named by KeyTemplate: a template's handle is used if it is
 * set, and is otherwise looked up by label. Import and unwrap store the new object's handle back
 * in the template, so later calls skip the lookup. Module errors surface as PKCS11Exception, and a
 * duplicate or unknown label as SmartCardException.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;

/**
 * Key operations on a PKCS#11 token, in sessions that the caller opened.
 */
public class SmartCard
{
    private PKCS11 pkcs11;

    public SmartCard( PKCS11 aPKCS11 ) {
        pkcs11 = aPKCS11;
    }

    /**
     * Creates the public half, then the private half, skipping a null half. A label already on the
     * token stops the import before that half is created, so a public key made first stays if the
     * private label clashes.
     */
    public void importKeyPair( long aSessionId, RSAKeyPairTemplate aTemplate ) throws PKCS11Exception, SmartCardException {
        for ( KeyTemplate key : new KeyTemplate[] { aTemplate.getPublicKeyTemplate(), aTemplate.getPrivateKeyTemplate() } ) {
            if ( key == null )
                continue;
            if ( find(aSessionId, key.getLabel()) != 0 )
                throw new SmartCardException("Label already on the token: " + key.getLabel());
            key.setKeyId(pkcs11.C_CreateObject(aSessionId, key.getAttributes()));
        }
    }

    public byte[] wrapKey( long aSessionId, CK_MECHANISM aMechanism, KeyTemplate aWrapperKey, KeyTemplate aKeyToBeWrapped )
            throws PKCS11Exception, SmartCardException {
        return pkcs11.C_WrapKey(aSessionId, aMechanism, objectOf(aSessionId, aWrapperKey), objectOf(aSessionId, aKeyToBeWrapped));
    }

    public long unwrapKey( long aSessionId, CK_MECHANISM aMechanism, KeyTemplate aUnwrapperKey, byte[] aWrappedKey, KeyTemplate aNewKey )
            throws PKCS11Exception, SmartCardException {
        long keyId = pkcs11.C_UnwrapKey(aSessionId, aMechanism, objectOf(aSessionId, aUnwrapperKey), aWrappedKey, aNewKey.getAttributes());
        aNewKey.setKeyId(keyId);
        return keyId;
    }

    public void getAttributeValue( long aSessionId, long aObjectId, CK_ATTRIBUTE[] aAttributes ) throws PKCS11Exception {
        pkcs11.C_GetAttributeValue(aSessionId, aObjectId, aAttributes);
    }

    /**
     * Handle 0 is PKCS#11's invalid handle, so it is taken as unset and the label is searched
     * instead.
     */
    private long objectOf( long aSessionId, KeyTemplate aKey ) throws PKCS11Exception, SmartCardException {
        if ( aKey.getKeyId() != 0 )
            return aKey.getKeyId();
        long keyId = find(aSessionId, aKey.getLabel());
        if ( keyId == 0 )
            throw new SmartCardException("No key labelled " + aKey.getLabel());
        return keyId;
    }

    /**
     * Matches on label alone, not class or type, and fetches at most one handle, so the first
     * match wins and 0 means none. The search is finalised before returning, as a session holds
     * one active search.
     */
    private long find( long aSessionId, String aLabel ) throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(aSessionId, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, aLabel.toCharArray()) });
        long[] found = pkcs11.C_FindObjects(aSessionId, 1);
        pkcs11.C_FindObjectsFinal(aSessionId);
        return found.length == 0 ? 0 : found[0];
    }
}
