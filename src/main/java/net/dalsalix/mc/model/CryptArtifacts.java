/*
 * Holds one set of lock key artifacts as read from the server: identifiers, the end of validity,
 * the server time, the revocation list with its serial number, the symmetric key and two lists of
 * byte arrays. The identifier and time fields have getters only. The serial number, revocation
 * list, key and both byte-array lists also have setters, so they can be replaced after reading.
 */
package net.dalsalix.mc.model;

import java.util.Date;

/**
 * The key material the server issues for one lock. validBefore is kept as ISO-8601 text and
 * parsed by its readers; now is the server time of the answer.
 */
public class CryptArtifacts {
    private String id;
    private String lockId;
    private String grantId;
    private String validBefore;
    private Date now;
    /**
     * A primitive, so an instance that never set it holds 0 rather than null.
     */
    private long rclSerialNumber;
    private byte[] revocationList;
    private SymmetricKey key;
    /**
     * Each inner array is one artifact; the getter and setter hand the outer array over as is,
     * without copying it.
     */
    private byte[][] mobileArtifacts;
    private byte[][] serverItems;

    public String getId() {
        return id;
    }

    public String getLockId() {
        return lockId;
    }

    public String getGrantId() {
        return grantId;
    }

    public String getValidBefore() {
        return validBefore;
    }

    public Date getNow() {
        return now;
    }

    public long getRclSerialNumber() {
        return rclSerialNumber;
    }

    public void setRclSerialNumber(long rclSerialNumber) {
        this.rclSerialNumber = rclSerialNumber;
    }

    public byte[] getRevocationList() {
        return revocationList;
    }

    public void setRevocationList(byte[] revocationList) {
        this.revocationList = revocationList;
    }

    public SymmetricKey getKey() {
        return key;
    }

    public void setKey(SymmetricKey key) {
        this.key = key;
    }

    public byte[][] getMobileArtifacts() {
        return mobileArtifacts;
    }

    public void setMobileArtifacts(byte[][] mobileArtifacts) {
        this.mobileArtifacts = mobileArtifacts;
    }

    public byte[][] getServerItems() {
        return serverItems;
    }

    public void setServerItems(byte[][] serverItems) {
        this.serverItems = serverItems;
    }
}
