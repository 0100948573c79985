/*
 * Carries an IV as AlgorithmParams, keeping the caller's array itself.
 */
package tr.gov.norverix.uekae.esya.api.crypto.params;

public class ParamsWithIV implements AlgorithmParams
{
    private byte[] iv;

    public ParamsWithIV( byte[] aIV ) {
        iv = aIV;
    }

    public byte[] getIV() {
        return iv;
    }
}
