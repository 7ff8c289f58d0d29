package net.dalsalix.mc.model;

import java.io.Serializable;

public class Owner implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
