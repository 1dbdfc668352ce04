package unnamed;

/**
 * A Java facade that owns the handle of its native implementation.
 */
public interface NativeHandleOwner extends NativeComponent {
}
