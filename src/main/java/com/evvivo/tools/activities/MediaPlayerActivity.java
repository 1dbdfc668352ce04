/*
 * Sets up one full-screen VideoView in onCreate, with the activity as its completion and error
 * listener. After each play, onCompletion either restarts the same view or closes the activity.
 * playsLeft is the only state the two share. The extras are read once, at creation.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays the video in the "mediaUri" extra full screen "mediaPlayTimes" times (once if missing,
 * without end if negative), then closes; a playback error closes it at once.
 */
public class MediaPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private VideoView videoView;
	private int playsLeft;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView; the framework rejects them
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		playsLeft = getIntent().getIntExtra("mediaPlayTimes", 1);
		videoView = new VideoView(this);
		final FrameLayout root = new FrameLayout(this);
		root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(root);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("mediaUri")));
		videoView.start();
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// With mediaPlayTimes 2, the first completion drops playsLeft to 1 and plays again, and
		// the second drops it to 0 and finishes. A negative value short-circuits before the
		// decrement, so it never reaches zero. A value of 0 becomes -1 and finishes after one
		// play.
		if (playsLeft < 0 || --playsLeft > 0) {
			videoView.start();
		} else {
			finish();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which could restart playback.
		return true;
	}
}
