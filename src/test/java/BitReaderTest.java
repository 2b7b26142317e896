/*
 * Writes two pack files beside the compiled test class, then checks BitReader's static reader
 * against them: unsigned bytes, signed big-endian shorts, skips, byte ranges, whole-entry reads,
 * and a text table queried after its pack is closed. Reads share BitReader's static position, so
 * each test opens its pack and entry first. The random and sine-table tests need no pack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BitReader on two small packs that the test writes next to its class on the class path. */
public class BitReaderTest
{
    private static File folder;

    @BeforeClass
    public static void writePacks() throws Exception
    {
        // The class is in the default package, so this directory is a class path root and the
        // names "/bitreader-test-a" and "/bitreader-test-b" resolve to the files written here.
        folder = new File(BitReaderTest.class.getResource("BitReaderTest.class").toURI()).getParentFile();
        // In entry 1, 0xff reads as unsigned 255, 0x80 0x00 as the short -32768, then 0x1234, two
        // bytes to skip, three to copy and 0x2a as a marker.
        writePack("bitreader-test-a", new byte[][] {
            { 7, 8 },
            { (byte) 0xff, (byte) 0x80, 0x00, 0x12, 0x34, 1, 2, 3, 4, 5, 0x2a },
            { 9, 10, 11 } });
        // Entry 0 gives 0xc8 = 200 and 0xfffe = -2; entry 1 is a three-text table whose last text
        // is empty.
        writePack("bitreader-test-b", new byte[][] {
            { (byte) 0xc8, (byte) 0xff, (byte) 0xfe },
            textTable(new String[] { "T0", "HELLO", "" }) });
    }

    @AfterClass
    public static void deletePacks()
    {
        new File(folder, "bitreader-test-a").delete();
        new File(folder, "bitreader-test-b").delete();
    }

    @Test
    public void readsEntriesOfTheCurrentPack() throws Exception
    {
        BitReader.openPack("/bitreader-test-a");
        BitReader.openEntry(1);
        assertEquals(255, BitReader.readByte());
        assertEquals(-32768, BitReader.readShort());
        assertEquals(0x1234, BitReader.readShort());
        BitReader.skip(2);
        byte[] bytes = new byte[4];
        // Copies 3 bytes into indexes 1 to 3, so index 0 stays zero; after skipping 1 and 2 these
        // are 3, 4, 5.
        BitReader.readBytes(bytes, 1, 3);
        assertArrayEquals(new byte[] { 0, 3, 4, 5 }, bytes);
        assertArrayEquals(new byte[] { 9, 10, 11 }, BitReader.readEntry(2));
        assertEquals("readEntry leaves the position", 0x2a, BitReader.readByte());
        BitReader.openEntry(0);
        assertEquals(7, BitReader.readByte());

        // Opening another pack while one is open makes it current.
        BitReader.openPack("/bitreader-test-b");
        BitReader.openEntry(0);
        assertEquals(200, BitReader.readByte());
        assertEquals(-2, BitReader.readShort());
        BitReader.closePack();
    }

    @Test
    public void looksUpTextsById() throws Exception
    {
        BitReader.openPack("/bitreader-test-b");
        // Loads the table from entry 1 of the current pack, and its texts stay readable after
        // closePack.
        BitReader.loadText(1, -1, -1);
        BitReader.closePack();
        assertEquals("HELLO", BitReader.getString(1));
        assertEquals("HELLO", BitReader.getLongText(1));
        assertEquals("", BitReader.getString(2));
        assertArrayEquals("T0".getBytes("US-ASCII"), BitReader.getTextBytes(0));
    }

    @Test
    public void randomKeepsMinAndStaysBelowMax()
    {
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 2000; i++)
        {
            // The upper bound is exclusive: 2000 draws from -2 to 2 must hit all of -2 to 1, and
            // the range 3 to 4 gives only 3.
            int value = BitReader.random(-2, 2);
            assertTrue(value >= -2 && value < 2);
            seen[value + 2] = true;
            assertEquals(3, BitReader.random(3, 4));
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }

    @Test
    public void sineTableTurnsIn2048StepsScaledBy4096()
    {
        // A turn is 2048 steps, so 512 is a quarter and 256 an eighth: 4096 × cos 45° ≈ 2896.3,
        // held as 2896.
        assertEquals(4096, BitReader.sineTable[0]);
        assertEquals(0, BitReader.sineTable[512]);
        assertEquals(-4096, BitReader.sineTable[1024]);
        assertEquals(0, BitReader.sineTable[1536]);
        assertEquals(2896, BitReader.sineTable[256]);
    }

    /**
     * Layout: entry count as a short, then count + 1 int offsets from 0, where entry i spans
     * offsets i to i + 1, then the entry bytes; pack a gets offsets 0, 2, 13, 16.
     */
    private static void writePack(String name, byte[][] entries) throws Exception
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)));
        out.writeShort(entries.length);
        int offset = 0;
        out.writeInt(0);
        for (int i = 0; i < entries.length; i++)
        {
            offset += entries[i].length;
            out.writeInt(offset);
        }
        for (int i = 0; i < entries.length; i++)
        {
            out.write(entries[i]);
        }
        out.close();
    }

    /**
     * Layout: count as a short, then per text a short length and one byte per char, so "" is just
     * 0x0000.
     */
    private static byte[] textTable(String[] texts) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++)
        {
            out.writeShort(texts[i].length());
            out.writeBytes(texts[i]);
        }
        return bytes.toByteArray();
    }
}
