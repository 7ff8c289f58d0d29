package ble;

import app.async.Promise;

import java.util.Map;

/*
 * Represents a Gatt Service.
 */
public interface BleService {

    /**
     * Only characteristics that were found appear in the map; missing UUIDs are absent keys.
     */
    Promise<Map<String, BleCharacteristic>> discoverCharacteristics(String[] uuids);
}
