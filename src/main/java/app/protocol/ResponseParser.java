package app.protocol;

import java.util.Arrays;

/**
 * Reads the box state a trigger returns: one byte, 1 closed, 2 open, 3 drawer open.
 */
public final class ResponseParser {
    private ResponseParser() {
    }

    public static BoxState parse(byte[] data) {
        if (data == null || data.length != 1 || data[0] < 1 || data[0] > 3) {
            throw new IllegalArgumentException("Unexpected box state: " + Arrays.toString(data));
        }
        return new BoxState(data[0]);
    }

    public static final class BoxState {
        private final int state;

        BoxState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
}
