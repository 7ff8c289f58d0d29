package ble;

/*
 * Represents a BLE Gatt characteristic.
 */
public interface BleCharacteristic {

    /**
     * False selects write without response; true selects the default acknowledged write.
     */
    void setWriteWithResponse(boolean writeWithResponse);

    String getUuid();

    void setValue(byte[] value);

    byte[] getValue();
}
