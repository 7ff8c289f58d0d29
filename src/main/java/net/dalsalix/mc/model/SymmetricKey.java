package net.dalsalix.mc.model;

/**
 * A key and the reference the lock knows it by, with the names of the algorithms it is used with.
 */
public class SymmetricKey {
    private byte[] keyRef;
    private byte[] key;
    private String cipherAlgorithm;
    private String hashAlgorithm;

    public byte[] getKeyRef() {
        return keyRef;
    }

    public byte[] getKey() {
        return key;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }
}
