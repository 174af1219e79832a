package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static entry points that build elements straight from the stream. Each constructor reads from
 * the stream's current position, so calls must follow the order of the data.
 */
public final class ElementFactory {

	/**
	 * Reads a QuestStep from the stream.
	 * 
	 * @see QuestStep
	 * @param is
	 * @param pList
	 * @param sList
	 * @param tList
	 * @param binaryPartFactory
	 * @return
	 * @throws IOException
	 */
	public static QuestStep readAnimation(DataInputStream is, ObjectList pList, ObjectList sList, ObjectList tList,
			ElementFactory binaryPartFactory) throws IOException {
		// The three lists and this factory are passed to the QuestStep constructor unchanged.
		return new QuestStep(is, pList, sList, tList, binaryPartFactory);
	}

	public static Adventure readPalette(DataInputStream is, ElementFactory binaryPartFactory)
			throws IOException {
		return new Adventure(is);
	}

	/**
	 * Reads a ConditionSet from the stream.
	 *
	 * @param is
	 * @param pList
	 * @param sList
	 * @param tList
	 * @return
	 * @throws IOException
	 */
	public static ConditionSet readSequence(DataInputStream is, ObjectList pList, ObjectList sList, ObjectList tList,
			ElementFactory binaryPartFactory) throws IOException {
		return new ConditionSet(is, pList, sList, tList, binaryPartFactory);
	}

}
