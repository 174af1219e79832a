/*
 * Level header read from a data stream: the constructor consumes every field in a fixed order and
 * ends on a check string that confirms the layout matched.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Adventure {
	public short turnLimit; 
	public short[] playerIds;
	public int seed;
	public byte mapId;
	public short minPlayers;
	public short maxPlayers;
	public byte seasonCount;
	public byte startDay;
	public byte startHour;

	protected Adventure(){
	}

	/**
	 * Most one-byte fields are stored as shorts and narrowed by a cast, so stored values outside
	 * -128..127 wrap; a trailing string other than the expected marker throws RuntimeException.
	 */
	public Adventure(DataInputStream dis) throws IOException{
		//save version, not used
		dis.readInt();
		turnLimit = dis.readShort();

		seed = dis.readInt();
		
		mapId = (byte)dis.readShort();
		
		seasonCount = (byte)dis.readShort();
		startDay = (byte)dis.readShort();
		startHour = (byte)dis.readShort();
		
		maxPlayers=(byte)dis.readShort();
		minPlayers=(byte)dis.readShort();
		
		byte count = dis.readByte();
		playerIds = new short[count];
		for(byte i=0;i<count;i++)
			playerIds[i] = dis.readShort();
		String check;
		if(!(check=dis.readUTF()).equals("***ADVENTURE***"))
			throw new RuntimeException("Error while reading adventure from file. Checkstring " +
					"***ADVENTURE*** was not ok.");
	}
}
