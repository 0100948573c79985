/*
 * Names a key wrapping algorithm by a plain string and nothing more. The constants cover RSA
 * PKCS#1 and AES at three key sizes, with or without CBC. Any other name can be built, as the
 * example's DES3 is.
 */
package tr.gov.norverix.uekae.esya.api.crypto.alg;

/**
 * A key wrapping algorithm, known by its name.
 */
public class WrapAlg
{
    public static final WrapAlg RSA_PKCS1 = new WrapAlg("RSA/NONE/PKCS1");
    public static final WrapAlg RSA_ECB_PKCS1 = new WrapAlg("RSA/ECB/PKCS1");
    public static final WrapAlg AES128 = new WrapAlg("AES128");
    public static final WrapAlg AES192 = new WrapAlg("AES192");
    public static final WrapAlg AES256 = new WrapAlg("AES256");
    public static final WrapAlg AES128_CBC = new WrapAlg("AES128/CBC");
    public static final WrapAlg AES192_CBC = new WrapAlg("AES192/CBC");
    public static final WrapAlg AES256_CBC = new WrapAlg("AES256/CBC");

    private String name;

    public WrapAlg( String aName ) {
        name = aName;
    }

    public String getName() {
        return name;
    }
}
