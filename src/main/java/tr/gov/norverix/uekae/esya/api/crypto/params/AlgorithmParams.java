package tr.gov.norverix.uekae.esya.api.crypto.params;

/**
 * Parameters of an algorithm.
 */
public interface AlgorithmParams
{
}
