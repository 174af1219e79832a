package unnamed;

public final class EffectList extends ObjectList {
	/**
	 * Shared by every instance, so add(SlotMap) must not run concurrently or re-entrantly.
	 */
	private static ObjectList scratch = new ObjectList();

	/**
	 * Adds an effect to this list. If an existing effect is its counterpart,
	 * that one is removed instead and the new effect is not added. Otherwise
	 * existing effects that the new one supersedes are removed before it is
	 * added.
	 *
	 * @param effect
	 */
	public final void add(SlotMap effect) {

		// Counterpart pairs are 3 with 4, 9 cancelling 8, 12 cancelling 11, and 17 cancelling 16.
		// Only the newest matching counterpart is found.
		int match = -1;
		EffectList effects = this;
		// Search for a counterpart of the effect in this list
		for (int i = effects.size - 1; i >= 0; i--) {
			// Compare the taken effect to this existing one
			SlotMap m2 = (SlotMap) effects.get(i);

			boolean matchFound;
			switch (effect.kind) {
				case 3:
					matchFound = false;
					if (m2.kind == 4) {
						Object key = effect.getObject((byte) 9);
						Object otherKey = m2.getObject((byte) 9);
						// Effects where only one side has a key never match
						if (!(key == null && otherKey != null || key != null && otherKey == null)) {
							matchFound = (key == null && otherKey == null || effect.matches((byte) 9, m2))
									&& m2.getShort((byte) 1) == effect.getShort((byte) 1)
									&& m2.getShort((byte) 11) == effect.getShort((byte) 11)
									&& m2.getShort((byte) 12) == effect.getShort((byte) 12);
						}
					}
					break;

				case 4:
					matchFound = false;
					if (m2.kind == 3) {
						Object key = effect.getObject((byte) 9);
						Object otherKey = m2.getObject((byte) 9);
						// Effects where only one side has a key never match
						if (!(key == null && otherKey != null || key != null && otherKey == null)) {
							matchFound = (key == null && otherKey == null || effect.matches((byte) 9, m2))
									&& m2.getShort((byte) 1) == effect.getShort((byte) 1)
									&& m2.getShort((byte) 11) == effect.getShort((byte) 11)
									&& m2.getShort((byte) 12) == effect.getShort((byte) 12);
						}
					}
					break;
				case 9:
					matchFound = m2.kind == 8
							&& effect.getShort((byte) 22) == m2.getShort((byte) 22);
					break;
				case 12:
					matchFound = m2.kind == 11
							&& effect.getShort((byte) 2) == m2.getShort((byte) 2);
					break;
				case 17:
					matchFound = m2.kind == 16
							&& m2.getShort((byte) 19) == effect.getShort((byte) 19)
							&& m2.getShort((byte) 17) == effect.getShort((byte) 17)
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					break;
				default:
					matchFound = false;
					break;
			}

			if (matchFound) {
				match = i;
				break;
			}
		}

		// If there was a counterpart, remove the existing one and end
		if (match != -1) {
			// Only one counterpart is removed, and the new effect is dropped.
			removeAt(match);
			return;
		}

		// Otherwise, collect the existing effects that the new one supersedes
		scratch.clear();
		effects = this;
		for (int i = effects.size - 1; i >= 0; i--) {
			// Compare the taken effect to this existing one
			SlotMap m2 = (SlotMap) get(i);

			boolean matchFound;
			switch (effect.kind) {
				case 1:
					matchFound = m2.kind == 1;
					break;
				case 2:
					matchFound = m2.kind == 2
							&& m2.getObject((byte) 9) == effect.getObject((byte) 9);
					break;
				case 5:
					// Kind 5 compares the older effect's 11 and 12 with the new one's 3 and 4,
					// then takes over the older 3 and 4. It also supersedes kind 15 with the same
					// key 2.
					if (m2.kind == 5
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2)
							&& m2.getShort((byte) 11) == effect.getShort((byte) 3)
							&& m2.getShort((byte) 12) == effect.getShort((byte) 4)) {
						// Take over the values of the superseded effect
						effect.setShort((byte) 3, m2.getShort((byte) 3));
						effect.setShort((byte) 4, m2.getShort((byte) 4));
						matchFound = true;
					} else {
						matchFound = m2.kind == 15
								&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					}
					break;
				case 6:
					matchFound = false;
					if (m2.kind == 6
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2)) {
						// Add the amount of the superseded effect
						effect.setShort((byte) 5, (short) (effect.getShort((byte) 5) + m2.getShort((byte) 5)));
						matchFound = true;
					}
					break;
				case 11:
					matchFound = m2.kind == 11
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					break;
				case 13:
					matchFound = m2.kind == 13
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					break;
				case 15:
					matchFound = m2.kind == 15
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					break;
				case 16:
					matchFound = m2.kind == 16
							&& m2.getShort((byte) 19) == effect.getShort((byte) 19)
							&& m2.getShort((byte) 17) == effect.getShort((byte) 17)
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					break;
				case 18:
					matchFound = m2.kind == 18
							&& m2.getShort((byte) 2) == effect.getShort((byte) 2);
					break;
				default:
					matchFound = false;
					break;
			}

			if (matchFound) {
				scratch.add(m2);
			}
		}

		// Remove the superseded effects from the list
		for (int i = 0; i < scratch.size; i++) {
			// remove goes through indexOf, so each call removes the last element equal to the
			// collected one.
			remove(scratch.get(i));
		}

		// Add the new effect to the list
		super.add(effect);
	}

	/**
	 * Returns the newest effect of that kind, or -1 if none.
	 */
	public final int indexOfType(byte dataType) {
		EffectList effects = this;
		for (int i = size - 1; i >= 0; i--) {
			SlotMap effect = (SlotMap) effects.get(i);

			// If the types match, return this one
			if (effect.kind == dataType) {
				return i;
			}
		}

		return -1;
	}
}
