/*
 * Condition read from a stream: a negation flag, a kind byte, then fields that depend on the kind,
 * with short indexes resolved against the given lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionClause{

	public ConditionClause(DataInputStream dis, ObjectList spells, ObjectList blueprints, ObjectList npcs) throws IOException{
		negated = dis.readBoolean();
		kind = dis.readByte();
		// Kinds 3 and 4 carry only a value; an unknown kind throws RuntimeException.
		switch(kind){
		case 3:case 4:
			value = dis.readShort();
		break;
		case 2:
			count = dis.readByte();
			clauseRef = (Pawn)npcs.get(dis.readShort());
		break;
		case 0:
			target = (Species)blueprints.get(dis.readShort());
			// An index of -1 leaves argument null.
			short argIndex;if((argIndex=dis.readShort())!=-1)
				argument = spells.get(argIndex);
			direction = dis.readByte();
		break;
		case 1:
			direction = dis.readByte();
			count = dis.readByte();
			part = (ItemContainer)spells.get(dis.readShort());
		break;
			default:
				throw new RuntimeException("Could not load conditionClause-type "+kind);
		}
	}
	
	protected byte kind;
	protected boolean negated;
	protected Species target = null;
	protected Object argument = null;
	
	protected ItemContainer part;
	protected byte direction;
	protected Pawn clauseRef;

	protected  byte count;
	protected short value;
}
