/*
 * Holds machine code as a plain array: decode stores the given array and encode returns it.
 */
package model;

public class PMachineCode extends PData {

	private short[] data = new short[0];
	
	public short[] encode() {
		return data;
	}

	public void decode(short[] data) {
		this.data = data;
	}

	public String getDefaultExtension() {
		return "bin";
	}

	@Override
	public char getFormat() {
		return 'M';
	}

}
