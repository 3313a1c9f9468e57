package com.jallerel.robo;

/** A class that is able to be iterated, much like a runnable interface */
public interface Updatable {
    /** Updates whatever you are trying to update */
	public void update();
}
