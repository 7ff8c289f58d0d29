package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A user as stored on this device: the server's user plus the id of this device's mobile
 * registration and the time of the last sign-in.
 */
public class InternalUser extends User {
    private static final long serialVersionUID = 1L;

    private String mobileId;
    private Date signInTime;

    public InternalUser() {
    }

    /**
     * Null until the mobile is registered.
     */
    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public void setSignInTime(Date signInTime) {
        this.signInTime = signInTime;
    }
}
