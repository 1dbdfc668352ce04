package unnamed;

/**
 * Combines field values into a hash code, one field per call: hash(hash(seed, a), b).
 */
public class HashCodeHelper {

	private static final int ODD_PRIME = 37;

	HashCodeHelper() {
	}

	public static int hash(final int seed, final int value) {
		// Overflow wraps silently, which only changes the hash. For example, hash(17, 5) = 37 * 17
		// + 5 = 634.
		return ODD_PRIME * seed + value;
	}

	public static int hash(final int seed, final boolean value) {
		return hash(seed, value ? 1 : 0);
	}

	/**
	 * A null object counts as 0.
	 */
	public static int hash(final int seed, final Object value) {
		return hash(seed, value == null ? 0 : value.hashCode());
	}
}
