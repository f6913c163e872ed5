package app.bitstream;

/**
 * The optional extra reference of a ".wow" {@link RecordHeader}.
 * Its body layout is not known either: it is read as a {@link Slot}.
 */
public class Extension extends Slot {
}
