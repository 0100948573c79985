package tr.gov.norverix.uekae.esya.api.crypto;

import java.security.Key;

import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.AlgorithmParams;

/**
 * Wraps keys under a key, or unwraps them with it.
 */
public interface Wrapper
{
    /**
     * Same as init with no algorithm parameters.
     */
    void init( Key aKey ) throws CryptoException;

    void init( Key aKey, AlgorithmParams aParams ) throws CryptoException;

    /**
     * Only valid on a wrapper made to wrap; see isWrapper.
     */
    byte[] wrap( Key aKeyToBeWrapped ) throws CryptoException;

    Key unwrap( byte[] aWrappedKey ) throws CryptoException;

    /**
     * The template is an Object, so a wrong type is found only at run time.
     */
    Key unwrap( byte[] aWrappedKey, Object aKeyTemplate ) throws CryptoException;

    /** true for a wrapper made to wrap, false for one made to unwrap */
    boolean isWrapper();
}
