package com.ixvolia.ello.recovery.impl;

import com.selnevan.ello.DateFormats;

import java.util.Date;

/**
 * One entry of the persisted start log.
 */
public class StartState {
	private long timeInMs;
	private State state;
	
	private String timeString;

	public StartState(long time, State astate) {
		super();
		// Goes through the setter so timeString always matches timeInMs.
		setTimeInMs(time);
		this.state = astate;
	}

	/**
	 * @return the state
	 */
	public State getState() {
		return state;
	}
	/**
	 * @return the time
	 */
	public long getTimeInMs() {
		return timeInMs;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(State state) {
		this.state = state;
	}
	/**
	 * @param time the time to set
	 */
	public void setTimeInMs(long time) {
		this.timeInMs = time;
		this.timeString = DateFormats.isoMillisFormat.format(new Date(time));
	}


	public enum State {
		START,
		RECOVERY,
		DONTSTART
	}
}
