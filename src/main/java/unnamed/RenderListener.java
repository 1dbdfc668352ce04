package unnamed;

/**
 * Told by the render view on the GL thread, each time after the native gameplay has handled the
 * same event.
 */
public interface RenderListener {
	void onSurfaceCreated();

	void onSurfaceChanged();

	/**
	 * Runs on the GL thread every frame, so time spent here delays the frame.
	 */
	void onDrawFrame();
}
