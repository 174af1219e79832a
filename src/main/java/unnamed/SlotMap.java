/*
 * Small fixed-slot record: seven byte keys with short values and one key with an object value,
 * filled either from key and value arrays or from a stream laid out by kind. Lookups scan the
 * slots in order, so a missing key reads as 0 or null, while setShort throws for it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds up to seven short values and one object value, each stored under a byte key.
 */
public final class SlotMap{
	public static final SlotMap EMPTY = new SlotMap((byte)0, null, null);
	/**
	 * Every slot starts with key -1 and value 0.
	 */
	private byte keyA = -1; private short valueA;
	private byte keyB = -1 ;private short valueB;
	private byte keyC = -1; private short valueC;
	private byte keyD = -1; private short valueD;
	private byte keyE = -1; private short valueE;
	private byte keyF = -1; private short valueF;
	private byte keyG = -1; private short valueG;
	
	private final void setSlot(byte slot, byte key, Object value){
		switch(slot){
		case 0:{keyA=key;valueA=((Short)value).shortValue();return;}
		case 1:{keyB=key;valueB=((Short)value).shortValue();return;}
		case 2:{keyC=key;valueC=((Short)value).shortValue();return;}
		case 3:{keyD=key;valueD=((Short)value).shortValue();return;}
		case 4:{keyE=key;valueE=((Short)value).shortValue();return;}
		case 5:{keyF=key;valueF=((Short)value).shortValue();return;}
		case 6:{keyG=key;valueG=((Short)value).shortValue();return;}
		case 7:{refType = key;refValue = value;return;}
		}
		return;
	}
	
	private byte refType; private Object refValue;
	
	public final short getShort(byte key){
		if(keyA==key)
			return valueA;
		if(keyB==key)
			return valueB;
		if(keyC==key)
			return valueC;
		if(keyD==key)
			return valueD;
		if(keyE==key)
			return valueE;
		if(keyF==key)
			return valueF;
		if(keyG==key)
			return valueG;
		return 0;
	}
	public final Object getObject(byte key){
		if(refType==key)
			return refValue;
		return null;
	}
	
	public byte kind;
	
	/**
	 * Short values fill slots A to G in the order met, and any other value goes to the object
	 * slot; a second non-Short value reaches slot 8, which setSlot ignores, and an eighth Short
	 * lands in slot 7.
	 */
	public SlotMap(byte kind, byte[] keys, Object[] values){
		this.kind = kind;
		if(keys!=null){
			byte counterSh = (byte)0;
			byte counterObj = (byte)7;
			for(int i=0; i<keys.length; i++){
				if(values[i] instanceof Short){
					setSlot(counterSh, keys[i], values[i]);
					counterSh++;
				}else{
					setSlot(counterObj, keys[i], values[i]);
					counterObj++;
				}
			}
		}
	}
	
	/**
	 * Reads the values of the given kind from the stream.
	 */
	public SlotMap(DataInputStream dis, byte t) throws IOException{
		kind = t;
		// Each kind fixes which keys are set and whether each value is read as a byte or a short;
		// bytes are widened with their sign, and unlisted kinds read nothing. Key 9 holds an entry
		// of DataLoader.primaryTable looked up by a short index.
		switch(kind){
		case 2:
			refType=9;refValue=DataLoader.primaryTable.get(dis.readShort());
			keyA=6;valueA=dis.readByte();
		break;
		case 8:{
			keyA=22;valueA=dis.readShort();
			keyB=21;valueB=dis.readShort();
		break;}
		case 5:{
			keyA=11;valueA=dis.readShort();
			keyB=12;valueB=dis.readShort();
			keyC=0;valueC=dis.readShort();
			keyD=2;valueD=dis.readShort();
			keyE=3;valueE=dis.readShort();
			keyF=4;valueF=dis.readShort();
			keyG=13;valueG=dis.readByte();
		break;}
		case 6:{
			keyA=11;valueA=dis.readShort();
			keyB=12;valueB=dis.readShort();
			keyC=2;valueC=dis.readShort();
			keyD=5;valueD=dis.readByte();
		break;}
		case 3:
		case 4:{
			keyA=11;valueA=dis.readShort();
			keyB=12;valueB=dis.readShort();
			refType=9;refValue=DataLoader.primaryTable.get(dis.readShort());
			keyC=1;valueC=dis.readShort();
		break;}
		case 11:
		case 12:
		case 13:{
			keyA=11;valueA=dis.readShort();
			keyB=12;valueB=dis.readShort();
			keyC=2;valueC=dis.readShort();
		break;}
		case 15:{
			keyA=0;valueA=dis.readByte();
			keyB=2;valueB=dis.readShort();
		break;}
		case 16:
			// The keys are set first and the values read after, in stream order for keys 19, 18,
			// 17, 2 and 20.
			keyA=19;keyB=18;keyC=17;keyD=2;keyE=20;
			valueA=dis.readByte();valueB=dis.readShort();valueC=dis.readByte();valueD=dis.readShort();
			valueE = dis.readByte();
		break;
		case 18:
			keyA = 2; valueA = dis.readShort();
			keyB = 27; valueB = dis.readByte();
		break;
		}
	}
	
	
	/**
	 * Sets the value stored under the given key.
	 * @param key 
	 * @param value the new value.
	 */
	final void setShort(byte key, short value){
		if(keyA==key){
			valueA=value;
		}else if(keyB==key){
			valueB=value;
		}else if(keyC==key){
			valueC=value;
		}else if(keyD==key){
			valueD=value;
		}else if(keyE==key){
			valueE=value;
		}else if(keyF==key){
			valueF=value;
		}else if(keyG==key){
			valueG=value;
		}else{
			throw new RuntimeException("Error: "+key);
		}
	}

	/**
	 * Only the objects under key 9 are compared: both absent matches, one absent fails, and both
	 * present match only when their kinds agree.
	 */
	final boolean matches(byte templateKind, SlotMap template){
		ItemContainer match = (ItemContainer)getObject((byte)9);
		ItemContainer other = (ItemContainer)template.getObject((byte)9);
		if((other==null && match!=null) || (match==null && other!=null))
			return false;//only one of them is set
		else if(other!=null && match!=null && other.kind!=match.kind)
			return false;//both set, but of different kinds
		return true;
	}
}
