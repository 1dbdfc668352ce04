package com.evvivo.tools.services;

public interface PlatformService {

	public enum State {
		STARTED, STOPPED
	}

	/**
	 * Prepares the service.
	 * 
	 * @param o service specific argument
	 * @return whether the service could be prepared
	 */
	public boolean prepare(Object o);

	/**
	 * Starts the service.
	 * 
	 * Also returns whether the service could be started
	 */
	public boolean start();

	public void stop();

	public void restart();

	/**
	 * Name the service reports; CameraPreview returns "camera".
	 */
	public String getName();

	/**
	 * True once start() has run and until stop(); says nothing about whether frames arrive.
	 */
	public boolean isStarted();

	public void onPause();

	public void onResume();
}
