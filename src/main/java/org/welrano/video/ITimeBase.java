/*
 * Playback control with disposal and read and write access to the PlayerState.
 */
package org.welrano.video;

public interface ITimeBase {

	public void pause();
	
	public void play();
	
	public void stop();
	
	public void disposePlayer();

	public PlayerState getState();
	
	public void setState(PlayerState newState);
	
}
