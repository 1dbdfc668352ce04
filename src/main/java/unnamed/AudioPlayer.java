package unnamed;

/**
 * Each play call returns a new ID for that one playback. Pass that ID to stop, pauseSound and
 * resumeSound.
 */
public interface AudioPlayer extends LifecycleComponent {
	 /**
	  * Returns the ID of the mediaplayer.
	  * 
	  * @param url	A URL of a local file or a remote file.
	  */
    int play(final String url);

	/**
	 * Returns the ID of the mediaplayer.
	 * 
	 * @param url	A URL of a local file or a remote file.
	 * @param timesToPlay	Number of times to play.
	 */
    int playTimes(final String url, final int timesToPlay);

    
	void stop(final int soundID);
	
    /**
     * Returns the ID of the mediaplayer. Will play repeatedly until stopped.
     * 
     * @param url A URL of a local file or a remote file.
     */
    int playLooped(final String url);

    
    /**
     * @param soundID must be the ID returned by play, playLooped or playTimes, otherwise nothing will happen.
     */
    void pauseSound(final int soundID);

    /**
     * Acts on every playback started for the URL, unlike the ID-based calls.
     */
    void stopSound(final String url);
    
    /**
     * @param soundID must be the ID returned by play, playLooped or playTimes, otherwise nothing will happen.
     */
    void resumeSound(final int soundID);

    /**
     * Preloads a URL.
     * 
     * @param url	A URL of a local file or a remote file.
     */
    void preload(final String url);
}
