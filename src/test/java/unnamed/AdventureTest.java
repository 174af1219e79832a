/*
 * Checks that an Adventure built from a hand-written binary header takes its turn limit and player
 * ids from that header. It also checks that a header whose closing check string differs is refused
 * with a RuntimeException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AdventureTest {
	private static DataInputStream header(String check) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeShort(50);
		out.writeInt(7);
		for (int i = 0; i < 6; i++)
			out.writeShort(i);
		out.writeByte(2);
		out.writeShort(11);
		out.writeShort(12);
		// The check string is written last, after every field the test reads back, so the two
		// headers differ only in it.
		out.writeUTF(check);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void readsHeaderAndRefusesWrongCheckString() throws IOException {
		Adventure a = new Adventure(header("***ADVENTURE***"));
		assertEquals(50, a.turnLimit);
		assertEquals(12, a.playerIds[1]);
		try {
			new Adventure(header("***ADVENTUR***"));
			fail("wrong check string accepted");
		} catch (RuntimeException expected) {
		}
	}
}
