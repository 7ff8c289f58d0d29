/*
 * Serializable account record with an email, an id, an ipId and two lists, one of owner account
 * permissions and one of owner accounts. Setters store the list references and getters return them
 * directly, so edits to a returned list change this user.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable {
    /**
     * Explicit stream version keeps serialized users readable across compatible class changes.
     */
    private static final long serialVersionUID = 5376400971117167415L;

    private String email;
    private String id;
    private String ipId;
    private List<OwnerAccountPermission> ownerAccountPermissions;
    private List<Owner> ownerAccounts;

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getIpId() {
        return ipId;
    }

    public List<OwnerAccountPermission> getOwnerAccountPermissions() {
        return ownerAccountPermissions;
    }

    public List<Owner> getOwnerAccounts() {
        return ownerAccounts;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIpId(String value) {
        ipId = value;
    }

    public void setOwnerAccountPermissions(List<OwnerAccountPermission> ownerAccountPermissions) {
        this.ownerAccountPermissions = ownerAccountPermissions;
    }

    public void setOwnerAccounts(List<Owner> ownerAccounts) {
        this.ownerAccounts = ownerAccounts;
    }
}
