package unnamed;

public final class StringRows {
	/**
	 * The name of this row set
	 */
	public String name;

	private String[][] rows = null;

	/**
	 * Never returns null. A set built with null rows reports zero rows, and that fresh empty array
	 * is not stored.
	 */
	public final String[][] getRows() {
		if (rows == null) {
			return new String[0][];
		}
		return rows;
	}

	public StringRows(String name, String[][] rows) {
		this.name = name;
		this.rows = rows;
	}

	public final void addRow(String[] langResult) {
		// Copy the rows into an array one row longer
		String[][] add = new String[getRows().length + 1][];
		System.arraycopy(getRows(), 0, add, 0, getRows().length);
		// The new array must be in place before the store below, which writes through getRows()
		// into its last slot.
		rows = add;

		// Store the new row in the last slot
		getRows()[getRows().length - 1] = langResult;
	}

}
