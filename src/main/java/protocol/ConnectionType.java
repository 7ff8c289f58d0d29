package protocol;

/** The transport a tag session runs over. */
public enum ConnectionType {
	BLE,
	NFC_RW,
	NFC_HCE
}
