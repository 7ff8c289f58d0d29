/*
 * A grant with its id, the start of its validity and the lock it is bound to, all exposed through
 * getters only.
 */
package net.dalsalix.mc.model;

import java.util.Date;

public class Grant {
    private String id;
    private Date validFrom;
    private Lock boundLock;

    public String getId() {
        return id;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Lock getBoundLock() {
        return boundLock;
    }
}
