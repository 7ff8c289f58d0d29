/*
 * A BleConnection that also exposes an integer id through getId.
 */
package channel;

import d5.BleConnection;

public interface IdentifiedConnection extends BleConnection {
    int getId();
}
