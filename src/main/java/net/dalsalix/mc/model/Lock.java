/*
 * Mutable serializable record of one lock: ids for the lock, the physical lock, the lock type and
 * the owner account, a title and description, bind and unbind dates, and an rcl date with a serial
 * number. Every field is public and also has a getter and setter, so direct field writes and
 * setter calls change the same state.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class Lock implements Serializable {
    /**
     * Fixed stream version, so serialized locks stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public Date getBindDate() {
        return bindDate;
    }
    public String getDescription() {
        return description;
    }
    public String getId() {
        return id;
    }
    public LockType getLockType() {
        return lockType;
    }
    public String getLockTypeId() {
        return lockTypeId;
    }
    public String getOwnerAccountId() {
        return ownerAccountId;
    }
    public String getPhysicalLockId() {
        return physicalLockId;
    }
    public Date getRclDate() {
        return rclDate;
    }
    /**
     * Boxed Long, so an unset serial number reads as null rather than 0.
     */
    public Long getRclSerialNo() {
        return rclSerialNo;
    }
    public String getTitle() {
        return title;
    }
    public Date getUnbindDate() {
        return unbindDate;
    }
    public void setBindDate(Date bindDate) {
        this.bindDate = bindDate;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }
    public void setLockTypeId(String lockTypeId) {
        this.lockTypeId = lockTypeId;
    }
    public void setOwnerAccountId(String ownerAccountId) {
        this.ownerAccountId = ownerAccountId;
    }
    public void setPhysicalLockId(String physicalLockId) {
        this.physicalLockId = physicalLockId;
    }
    public void setRclDate(Date rclDate) {
        this.rclDate = rclDate;
    }
    public void setRclSerialNo(Long rclSerialNo) {
        this.rclSerialNo = rclSerialNo;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setUnbindDate(Date unbindDate) {
        this.unbindDate = unbindDate;
    }

    public Date bindDate;
    public String description;
    public String id;
    /**
     * lockType and lockTypeId are stored separately; setting one leaves the other unchanged.
     */
    public LockType lockType;
    public String lockTypeId;
    public String ownerAccountId;
    public String physicalLockId;
    public Date rclDate;
    public Long rclSerialNo;
    public String title;
    public Date unbindDate;
}
