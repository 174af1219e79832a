package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The lines of a type 11 action: a short count, then per line a boolean that says whether a
 * condition set follows, the condition set, the player's text id and the reply's text id. A line
 * without a condition set is always shown.
 */
public final class Conversation {
	public ConditionSet[] conditions;
	public short[] playerLines;
	public short[] replyLines;

	public Conversation(DataInputStream is, ObjectList pList, ObjectList sList, ObjectList tList,
			ElementFactory binaryPartFactory) throws IOException {
		int count = is.readShort();
		conditions = new ConditionSet[count];
		playerLines = new short[count];
		replyLines = new short[count];
		for (int i = 0; i < count; i++) {
			if (is.readBoolean()) {
				conditions[i] = ElementFactory.readSequence(is, pList, sList, tList, binaryPartFactory);
			}
			playerLines[i] = is.readShort();
			replyLines[i] = is.readShort();
		}
	}
}
