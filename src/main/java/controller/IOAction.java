package controller;

import model.Cassette;

/**
 * This class is used to describe an action offered in the menu.
 */
public interface IOAction {
	/**
	 * Returns the menu path of this action.
	 * @return an array of Strings.
	 */
	public String[] getMenuPath();
	
	/**
	 * Returns true if this IOAction can be stopped.
	 * @return true if stop() can be called to interrupt the action.
	 */
	public boolean canStop();
	
	/**
	 * Interrupts the action. 
	 */
	public void stop();
	
	/**
	 * Sets the cassette to operate on and the callback used to stop the action.
	 * @param cst the cassette to operate on.
	 * @param callback a StopCallback to use.
	 */
	public void setController(Cassette cst, StopCallback callback);
	
	/**
	 * True if this action loads data onto the tape (Import, Open, etc),
	 * false if it transfers data off the tape (Export, Save, etc).
	 */
	public boolean isLoadingAction();
	
	/**
	 * Invoked to let the user choose the source.
	 * @return true if a source was chosen, false otherwise. 
	 */
	public boolean setSource(); 
	
	/**
	 * Called when actually executing the action.
	 */
	public void start(); 
	
	
}
