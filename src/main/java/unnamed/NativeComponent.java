package unnamed;

/**
 * A Java object with a native counterpart: createNative makes it and returns its pointer,
 * destroyNative frees it.
 */
public interface NativeComponent {
	long createNative();

	/**
	 * Pass the pointer createNative returned, and free each pointer once.
	 */
	void destroyNative(long nativePointer);
}
