/*
 * Checks whether a signature over data matches a public key.
 */
package crypto;

public interface SignatureVerifier {
    boolean verify(byte[] data, byte[] signature, byte[] publicKey);
}
