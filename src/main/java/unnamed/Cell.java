/*
 * One part of an ItemContainer, read from a stream: the constructor places the part at its packed
 * x/y slot, and the status methods combine its own state with the container's counters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Cell{

	public final byte shiftBits(byte turnsLive){
		return (byte)Glyph.extractBits(shape, turnsLive, 1);
	}

	/**
	 * Returns 1 for state 1, or for state 2 once the container's typeId equals its count;
	 * otherwise returns 3 for state 2 when board.canUse() holds, else 0.
	 */
	public final byte getStatus(){
		if(state==1)
			return 1;
		if(state==2 && board.typeId==board.count)
			return 1;
		if(state==2 && board.typeId!=board.count && board.canUse())
			return 3;

		return 0;
	}

	public final boolean isSet(){
		if(flags == 1)
			return true;
		if(state==2 && board.typeId==board.count)
			return true;
		return false;
	}
	
	public Cell(DataInputStream dis, ObjectList blueprints) throws IOException{
		packedPos = dis.readByte();
		board = (ItemContainer)blueprints.get(dis.readShort());
		shape = dis.readByte();
		state = dis.readByte();
		flags = dis.readByte();
		colorA = dis.readByte();
		colorB = dis.readByte();
		widthCells = dis.readByte();
		heightCells = dis.readByte();
		if(board.get(getX(), getY())==null){
			board.set(this, getX(), getY());
		}else{
			throw new RuntimeException("The part "+getX()+"/"+getY()+" of "+board+" is already set!");
		}
	}

	public byte colorA = 0;
	public byte colorB =0;
	public byte widthCells=32;
	public byte heightCells=32;
	/**
	 * 4 bits for x (low), 4 bits for y (high)
	 */
	private byte packedPos;

	private byte shape;
	/**
	 * 1: set
	 * 2: potentially set
	 */
	private byte state;
	private byte flags;

	public ItemContainer board;

	public final byte getX(){
		return (byte)(packedPos & 0x0F);
	}

	/**
	 * Masking before the shift drops the sign extension, so y stays within 0..15; for 0x35, x is 5
	 * and y is 3.
	 */
	public final byte getY(){
		return (byte)((packedPos & 0xf0)>>4);
	}


}
