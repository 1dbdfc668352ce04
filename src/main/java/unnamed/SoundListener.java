/*
 * Player events: a play started with plays remaining, a play finished in a slot, a preload
 * finished, or an error for a sound.
 */
package unnamed;

public interface SoundListener {
	
	void onSoundStartsPlaying(final String url, final int soundID, final int playsRemaining);


	void onSoundFinishedPlaying(final String url, final int soundID, final int slotID);
	
	void onSoundFinishedLoading(final String url);
    
	void onSoundError(final String url, final int soundID, final String errorMessage);
}
