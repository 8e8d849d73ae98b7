package org.welrano.video;

public interface IPlayerListener {
	
	/**
	 * Each callback receives the state that raised the event.
	 */
	public void play(PlayerState srcState);
	
	public void pause(PlayerState srcState);
	
	public void stop(PlayerState srcState);
	
	/** user has moved the position */
	public void positionChanged(
			PlayerState position, 
			double posNormalized);

	/**
	 * length was changed, maybe not consistent as we also support streams
	 * 
	 * @param lengthInMillis
	 */
	public void lengthInMillisChanged(PlayerState srcState, int lengthInMillis);
}
