/*
 * Keeps a block's bytes unchanged: decode stores the given array and encode returns it.
 */
package model;

public class PRawData extends PData {

	private short[] data = new short[0];
	
	public short[] getData() {
		return data;
	}

	public void setData(short[] data) {
		this.data = data;
	}

	public short[] encode() {
		return data;
	}

	public void decode(short[] data) {
		this.data = data;
	}

	/**
	 * Returns only the stored bytes, without the leader and header that the base method adds.
	 */
	@Override
	public short[] encodeFull() {
		return encode();
	}

	public String getDefaultExtension() {
		return "dat";
	}

	@Override
	public char getFormat() {
		return (char)0;
	}

}
