/*
 * Receives each block that Cassette.addBlock adds with dispatch set.
 */
package model;

public interface CassetteListener {
	public void blockAdded(PData data);
}
