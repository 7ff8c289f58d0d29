/*
 * Implements RemoteApi as a plain holder: the five public final fields are set once in the
 * constructor, and there are no getters.
 */
package app.ble;

import d1.RemoteApi;

/**
 * Only stores the registrar, the device info and the version values passed in.
 */
public class RemoteApiClient implements RemoteApi
{

    public final CloudMessagingRegistrar registrar;
    public final DeviceInfo deviceInfo;
    public final int dataVersionNumber;
    public final String appVersion;
    public final String javaVersion;

    /**
     * No argument is checked, so a null registrar or device info is stored as given.
     */
    public RemoteApiClient(CloudMessagingRegistrar registrar, DeviceInfo deviceInfo, int dataVersionNumber, String appVersion, String javaVersion)
    {
        this.registrar = registrar;
        this.deviceInfo = deviceInfo;
        this.dataVersionNumber = dataVersionNumber;
        this.appVersion = appVersion;
        this.javaVersion = javaVersion;
    }
}
