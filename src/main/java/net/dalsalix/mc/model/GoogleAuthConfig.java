package net.dalsalix.mc.model;

import java.io.Serializable;

/** Read from JSON; nothing reads its fields yet. */
public class GoogleAuthConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clientId;
}
