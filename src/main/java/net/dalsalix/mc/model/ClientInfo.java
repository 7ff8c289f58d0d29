/*
 * An immutable description of the client, with every field fixed once by the constructor and no
 * getters.
 */
package net.dalsalix.mc.model;

/**
 * Describes this client; sent as JSON in a request header.
 */
public class ClientInfo {
    private final String clientType;
    private final String appVersion;
    private final String clientOs;
    /**
     * A primitive int, so unlike the String fields it can never be null.
     */
    private final int apiLevel;
    private final String deviceModel;

    public ClientInfo(String clientType, String appVersion, String clientOs, int apiLevel, String deviceModel) {
        this.clientType = clientType;
        this.appVersion = appVersion;
        this.clientOs = clientOs;
        this.apiLevel = apiLevel;
        this.deviceModel = deviceModel;
    }
}
