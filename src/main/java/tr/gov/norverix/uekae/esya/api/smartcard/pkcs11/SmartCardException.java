/*
 * Checked exception for token refusals such as duplicate or unknown labels.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public class SmartCardException extends Exception
{
    public SmartCardException( String aMessage ) {
        super(aMessage);
    }
}
