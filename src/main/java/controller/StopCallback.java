/*
 * Single-method callback that setController hands to actions for stopping them.
 */
package controller;

public interface StopCallback {
	void stop();
}
