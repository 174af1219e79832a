package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Header {
	public byte kind;

	private Species[] children = null;
	public byte value;

	protected Header(byte t) {
		kind = t;
	}

	/**
	 * Never null: any kind other than 2 yields a fresh empty array.
	 */
	public final Species[] getChildren() {
		// If there are no children, return an empty array
		if (children == null) {
			return new Species[0];
		}

		// Otherwise, return the array of children
		return children;
	}

	public Header(DataInputStream is, ObjectList pList) throws IOException {
		kind = is.readByte();

		switch (kind) {
			case 2:
				// Get the number of children, and read all parts
				children = new Species[is.readByte()];

				// A byte counter is enough because the length came from one signed byte and is at
				// most 127.
				for (byte i = 0; i < children.length; i++) {
					// Read the list index of this child
					short key = is.readShort();

					// Store the selected species in the array
					children[i] = (Species) pList.get(key);
				}
				break;
			case 4:
				// Read the value
				value = is.readByte();
				break;
			default:
				break;
		}
	}
}
