/*
 * Map kept as two parallel lists, so index i of keys pairs with index i of values and insertion
 * order is kept, which keyAt and valueAt expose.
 */
package unnamed;

public final class ObjectMap{

	public ObjectList keys = new ObjectList();
	private ObjectList values = new ObjectList();

	/**
	 * Returns the value stored under the key, or null.
	 * @param key
	 * @return the value
	 */
	public final Object get(Object key){
		short u;
		if((u=keys.indexOf(key))==-1)
			return null;
		return values.get(u);
	}

	/**
	 * Appends without looking up the key, so putting a key twice stores a second entry.
	 */
	public final void put(Object key, Object value){
		keys.add(key);
		values.add(value);
	}
	
	public final void remove(Object key){
		short u;
		if((u=keys.indexOf(key))==-1)
			return;
		keys.removeAt(u);
		values.removeAt(u);
	}
	
	public final Object keyAt(int index){
		return keys.get(index);
	}
	public final Object valueAt(int index){
		return values.get(index);
	}
	public final void clear(){
		keys.clear();
		values.clear();
	}
}
