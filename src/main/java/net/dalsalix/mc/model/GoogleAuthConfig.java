package net.dalsalix.mc.model;

import java.io.Serializable;

public class GoogleAuthConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clientId;

    public String getClientId() {
        return clientId;
    }
}
