/*
 * Reads a counted list of condition clauses from a stream and tests whether all of them hold
 * against the saved units, map objects and gold. The constructor fills the array once.
 * allSatisfied then evaluates the clauses in order, inverts a negated clause's result, and stops
 * at the first clause that fails, so an empty set counts as satisfied.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionSet {
	private ConditionClause[] conditions = new ConditionClause[0];

	protected ConditionSet() {}

	public ConditionSet(DataInputStream reader, ObjectList surfaces, ObjectList onMap,
						ObjectList items, ElementFactory factory) throws IOException {

		// The leading short is the clause count, and each clause reads its own fields from the
		// same stream, so the clauses must be read in order.
		conditions = new ConditionClause[reader.readShort()];

		for (short i = 0; i < conditions.length; i++) {
			conditions[i] = new ConditionClause(reader, surfaces, onMap, items);
		}
	}

	public final boolean allSatisfied() {
		boolean fullfilled = true;
		// The loop ends once a clause fails, so later clauses are skipped and an unknown kind
		// after a failure never throws.
		for (int i = 0; i < conditions.length && fullfilled; i++) {
			ConditionClause condition = conditions[i];
			boolean satisfied = false;
			switch (condition.kind) {
				case 0:
					if (condition.argument == null) {
						int count = 0;
						Creature unit = null;
						Species item = condition.target;
						// Items are matched by reference across each unit's equipment and
						// inventory. The scan stops after the unit where the count first reaches
						// direction, and a direction of 0 or less is satisfied without scanning.
						for (int sq = 0; sq < SaveManager.countUnits() && count < condition.direction; sq++) {
							unit = SaveManager.getUnit(sq);
							for (int j = 0; j < unit.equipment.length; j++) {
								if (unit.equipment[j] == item) count++;
							}
							for (int j = 0; j < unit.inventory.size; j++) {
								if (unit.inventory.get(j) == item) count++;
							}
						}
						satisfied = count >= condition.direction;
					} else if (condition.argument instanceof ItemContainer) {
						ItemContainer search = (ItemContainer)condition.argument;
						Species item = condition.target;
						for (short j = 0; j < search.getItemCount(); j++) {
							if (search.getItem(j) == item) satisfied = true;
						}
					}
					break;
				case 1:
					// count selects how typeId is compared with direction: 0 equal, 1 at least, 2
					// greater, 3 at most, 4 less, 5 not equal. Any other code leaves the clause
					// unsatisfied.
					switch (condition.count) {
						case 0:
							satisfied = condition.part.typeId == condition.direction;
							break;
						case 1:
							satisfied = condition.part.typeId >= condition.direction;
							break;
						case 2:
							satisfied = condition.part.typeId > condition.direction;
							break;
						case 3:
							satisfied = condition.part.typeId <= condition.direction;
							break;
						case 4:
							satisfied = condition.part.typeId < condition.direction;
							break;
						case 5:
							satisfied = condition.part.typeId != condition.direction;
							break;
						default: break;
					}
					break;
				case 2:
					satisfied = condition.clauseRef.pathState == condition.count;
					break;
				case 3:
					satisfied = false;
					for (int sq = 0; sq < SaveManager.countUnits(); sq++) {
						UnitData unit = SaveManager.getUnit(sq);
						// Satisfied when the AND of some unit's sizeCode with value is positive.
						if ((unit.sizeCode & condition.value) > 0) satisfied = true;
					}
					break;
				case 4:
					satisfied = SaveManager.gold >= condition.value;

					break;
				default:
					throw new RuntimeException("Could not interpret condition-type " + condition.kind);
			}
			if (condition.negated) {
				fullfilled &= !satisfied;
			} else fullfilled &= satisfied;
		}

		return fullfilled;
	}
}
