package unnamed;

/**
 * Pause, resume and destroy hooks shared by the audio, cache and tracking interfaces.
 */
public interface LifecycleComponent {
	/** Releases all resources. */
    void destroy();
    
    void pause();
    
    void resume();
}
