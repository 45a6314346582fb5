package unnamed;

/** Something that holds a value within a range. */
public interface RangeSource {
}
