package unnamed;

public class ObjectList {

	public Object[] elements;
	public short size = 0;
	private short growStep;

	public ObjectList() {
		this(5, 5);
	}

	public ObjectList(int startSize, int padSize) {
		growStep = (short) padSize;
		elements = new Object[startSize];
	}

	/**
	 * The bounds check uses capacity, not size. Slots between size and capacity are always null,
	 * since new arrays start empty and removeAt and clear null out vacated slots.
	 */
	public final Object get(int index) {
		if (index < 0 || index >= elements.length)
			return null;
		return elements[index];
	}

	public final void add(Object item) {
		if (size == elements.length) {
			// Grows by growStep. With a pad size of 0 a full list keeps its length, and the store
			// below throws.
			Object[] add = new Object[elements.length + growStep];
			System.arraycopy(elements, 0, add, 0, elements.length);
			elements = add;
		}
		elements[size] = item;
		size++;
	}

	public final short indexOf(Object e) {
		// Search from the last element towards the first
		for (short i = (short) (size - 1); i >= 0; i--) {
			// Searching from the end returns the last match. Stored elements must be non-null,
			// since equals is called on each one.
			if (elements[i].equals(e)
					|| (e != null && e.equals(elements[i]))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The index must lie in [0, size); on an empty list the last-slot clear throws.
	 */
	public final void removeAt(int index) {
		// Remove the element by sliding all subsequent elements 1 space back
		for (int i = index + 1; i < size; i++) {
			elements[i - 1] = elements[i];
		}

		// Clear the now unused last slot
		elements[size - 1] = null;
		size--;
	}

	public final void remove(Object e) {
		// If the object can be found in this list, remove it
		short index = indexOf(e);
		if (index != -1) {
			removeAt(index);
		}
	}

	public final void clear() {
		// Clear all used slots
		for (int i = size - 1; i >= 0; i--) {
			elements[i] = null;
		}

		size = 0;
	}

	public final void addAll(ObjectList other) {
		// Add all elements of the other object list to this one
		for (short i = 0; i < other.size; i++) {
			add(other.get(i));
		}
	}

}
