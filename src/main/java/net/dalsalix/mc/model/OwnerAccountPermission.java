package net.dalsalix.mc.model;

import java.io.Serializable;

public class OwnerAccountPermission implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ownerAccountId;
    private String role;

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public String getRole() {
        return role;
    }
}
