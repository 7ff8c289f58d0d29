package protocol;

/** One item of a decoded lock reply. */
public interface ApduResponseItem {
}
