/*
 * A serializable description of a lock model: an id, a model name and a manufacturer id that may
 * be absent, each readable only through its getter.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;

public class LockType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String modelName;
    private Integer manufacturerId;

    public String getId() {
        return id;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Null when the server sent none.
     */
    public Integer getManufacturerId() {
        return manufacturerId;
    }
}
