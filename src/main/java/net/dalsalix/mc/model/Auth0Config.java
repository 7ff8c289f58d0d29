package net.dalsalix.mc.model;

import java.io.Serializable;

public class Auth0Config implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clientId;
    private String domain;

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }
}
