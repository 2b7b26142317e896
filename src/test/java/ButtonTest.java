/*
 * Builds sprite data in memory, loads it into Button and paints onto white images so single pixels
 * can be checked. The first test covers frame bounds under flipping, painting from the run-length
 * module pixels, decoding into the shared buffer, painting from a cached palette after the source
 * is freed, and loading only some modules. The second uses a two-glyph sprite as a font to check
 * measuring, wrapping, anchors and character ranges. Both depend on the emulator start and the
 * static buffer set up once before the class.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ButtonTest
{
    /**
     * Opaque white as getRGB returns it, the colour of every pixel that nothing was drawn on.
     */
    private static final int W = 0xFFFFFFFF;
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int GREEN = 0xFF00FF00;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int BLACK = 0xFF000000;

    @BeforeClass
    public static void setUp()
    {
        Emulator.start();
        // decodePart's output is read back from this static buffer, so it is allocated before any
        // test runs.
        Button.sharedBuffer = new int[15000];
    }

    /**
     * Sprite bytes after a 3-byte prefix. palettes: {clear, p[0], p[1]} each; modules: {w, h,
     * runs...} with runs as length, colour pairs; frames: parts of module, x, y, flags.
     */
    private static byte[] sprite( int[][] palettes, int[][] modules, int[][][] frames ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        // Filler that every load call skips by passing offset 3.
        out.write( new byte[] { 9, 9, 9 } );
        out.writeShort( palettes.length );
        for ( int i = 0; i < palettes.length; i++ )
        {
            out.writeShort( palettes[i].length );
            for ( int c = 0; c < palettes[i].length; c++ )
            {
                out.writeInt( palettes[i][c] );
            }
        }
        out.writeShort( modules.length );
        for ( int i = 0; i < modules.length; i++ )
        {
            out.writeShort( modules[i][0] );
            out.writeShort( modules[i][1] );
            // Each run is a length and a colour index, so a module row of n ints after w and h
            // holds n / 2 runs.
            out.writeShort( ( modules[i].length - 2 ) / 2 );
            for ( int r = 2; r < modules[i].length; r += 2 )
            {
                out.writeShort( modules[i][r] );
                out.writeByte( modules[i][r + 1] );
            }
        }
        out.writeShort( frames.length );
        for ( int i = 0; i < frames.length; i++ )
        {
            out.writeShort( frames[i].length );
            for ( int p = 0; p < frames[i].length; p++ )
            {
                out.writeShort( frames[i][p][0] );
                out.writeShort( frames[i][p][1] );
                out.writeShort( frames[i][p][2] );
                out.writeByte( frames[i][p][3] );
            }
        }
        // One animation of two steps, frame 1 then frame 0, each followed by a byte 5;
        // getAnimLength and getAnimFrame read it back.
        out.writeShort( 1 );
        out.writeShort( 2 );
        out.writeShort( 1 );
        out.writeByte( 5 );
        out.writeShort( 0 );
        out.writeByte( 5 );
        return bytes.toByteArray();
    }

    private static Image blank( int w, int h )
    {
        Image img = Image.createImage( w, h );
        Graphics g = img.getGraphics();
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, w, h );
        return img;
    }

    private static int pixel( Image img, int x, int y )
    {
        int[] rgb = new int[1];
        img.getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[0];
    }

    @Test
    public void loadsAndPaintsFramesFromSourceAndCache() throws Exception
    {
        // Module 0 is 3x2 with rows {1,0,0} and {2,2,2}; module 1 is 2x2 of colour 1.
        byte[] data = sprite( new int[][] { { 0, RED, BLUE }, { 0, GREEN, YELLOW } },
                              new int[][] { { 3, 2, 1, 1, 2, 0, 3, 2 }, { 2, 2, 4, 1 } },
                              new int[][][] { { { 0, -3, -2, 0 }, { 1, 2, 0, 0 } }, { { 0, 0, 0, 1 } } } );
        Button b = new Button();
        b.load( data, 3, 0, -1 );
        assertEquals( 2, b.getAnimLength( 0 ) );
        assertEquals( 1, b.getAnimFrame( 0, 0 ) );
        int[] bounds = new int[4];
        b.getFrameBounds( bounds, 0, 10, 10, 1 );
        // Unflipped, frame 0 spans x -3 to 4 around its origin, module 1 ending at 2 + 2; flag 1
        // mirrors that to -4 to 3, so at x 10 the bounds are 6 and 13.
        assertEquals( "flipped left", 6, bounds[0] );
        assertEquals( "flipped right", 13, bounds[2] );

        // No cache yet: palette 0 is decoded from the module pixels.
        Image img = blank( 20, 20 );
        b.paintFrame( new ScaledGraphics( img.getGraphics() ), 0, 10, 10, 0 );
        // Module 0 lands at (7, 8): its first row draws red at x 7 and leaves index-0 pixels
        // untouched, its second row is blue; module 1 fills x 12 to 13, y 10 to 11.
        assertEquals( RED, pixel( img, 7, 8 ) );
        assertEquals( W, pixel( img, 8, 8 ) );
        assertEquals( BLUE, pixel( img, 9, 9 ) );
        assertEquals( RED, pixel( img, 13, 11 ) );
        assertEquals( W, pixel( img, 14, 11 ) );

        b.decodePart( 0, 1 );
        // The buffer holds module 0 mirrored, three pixels a row: {1,0,0} becomes {0,0,red}, so
        // index 2 is red and index 3 starts the blue row.
        assertEquals( RED, Button.sharedBuffer[2] );
        assertEquals( BLUE, Button.sharedBuffer[3] );

        // Cached palette 1 after the source is freed: frame 0 flipped vertically, frame 1 holds
        // module 0 mirrored.
        b.buildCache( 1, 0, -1, -1 );
        b.freeSource();
        b.palette = 1;
        img = blank( 20, 20 );
        ScaledGraphics g = new ScaledGraphics( img.getGraphics() );
        // Flag 2 flips vertically: module 0 moves from y -2..-1 to 0..1 with rows swapped, putting
        // yellow at y 10 and green at y 11, and module 1 moves to y -2..-1, covering y 8.
        b.paintFrame( g, 0, 10, 10, 2 );
        b.paintFrame( g, 1, 0, 0, 0 );
        assertEquals( YELLOW, pixel( img, 7, 10 ) );
        assertEquals( GREEN, pixel( img, 7, 11 ) );
        assertEquals( W, pixel( img, 8, 11 ) );
        assertEquals( GREEN, pixel( img, 12, 8 ) );
        // Frame 1 draws module 0 at the origin with flag 1, so its first row becomes {0,0,1} and
        // green sits at x 2.
        assertEquals( GREEN, pixel( img, 2, 0 ) );
        assertEquals( W, pixel( img, 0, 0 ) );

        // Keeping the pixels of module 1 only: module 0 draws nothing.
        b = new Button();
        b.load( data, 3, 1, -1 );
        img = blank( 20, 20 );
        b.paintFrame( new ScaledGraphics( img.getGraphics() ), 0, 10, 10, 0 );
        assertEquals( W, pixel( img, 7, 8 ) );
        assertEquals( RED, pixel( img, 12, 10 ) );
    }

    @Test
    public void measuresAndDrawsTextWithAnchorsAndRanges() throws Exception
    {
        // Glyph 0 is 4x6, glyph 1 is 2x6; 'A' maps to 0 and 'I' to 1.
        Button font = new Button();
        font.load( sprite( new int[][] { { 0, BLACK } }, new int[][] { { 4, 6, 24, 1 }, { 2, 6, 12, 1 } },
                           new int[][][] { { { 0, 0, 0, 0 } }, { { 1, 0, 0, 0 } } } ), 3, 0, -1 );
        // Unset entries stay 0 and map to glyph 0, which is how 'A' gets it.
        font.charMap = new short[560];
        font.charMap['I'] = 1;
        font.glyphMetrics = new short[] { 1, 0, 8, 3 };

        // With these metrics an advance is glyph width plus one (5 for 'A', 3 for 'I'), a space
        // advances 3 and a line is 8 tall, as the checks below bear out.
        font.measure( "AI A", 0, 4 );
        assertEquals( "5 + 3 + space 3 + 5", 16, Button.lastWidth );
        // Range 1 to 7 measures "I\nA AI": 3 for the first line, 16 for the second.
        font.measure( "AI\nA AI", 1, 7 );
        assertEquals( "widest line", 16, Button.lastWidth );

        Image img = blank( 40, 40 );
        ScaledGraphics g = new ScaledGraphics( img.getGraphics() );
        // Centred lines below y 0: "AI" (8 wide) from x 16, "A" (5 wide) from x 18.
        assertEquals( 16, font.drawWrapped( g, "AI\nA", 20, 0, 17 ) );
        assertEquals( 8, Button.lastWidth );
        assertEquals( 18, Button.baseX );
        assertEquals( BLACK, pixel( img, 16, 5 ) );
        assertEquals( W, pixel( img, 20, 0 ) );
        // 'A' covers x 16 to 19 and 'I' x 21 to 22, with x 20 the gap; the second line starts at y
        // 8.
        assertEquals( BLACK, pixel( img, 22, 0 ) );
        assertEquals( W, pixel( img, 17, 8 ) );
        assertEquals( BLACK, pixel( img, 18, 13 ) );

        // Only character 1 of "AIA", right-aligned at 39.
        Button.rangeStart = 1;
        Button.rangeEnd = 2;
        // Anchor 24 is RIGHT | TOP; only 'I' is counted, so its 3-pixel advance ends at 39 and the
        // glyph starts at 36.
        font.drawString( g, "AIA", 39, 20, 24, false );
        // The range fields are static, so they are reset before the next draw.
        Button.rangeStart = -1;
        Button.rangeEnd = -1;
        assertEquals( 3, Button.lastWidth );
        assertEquals( BLACK, pixel( img, 36, 20 ) );
        assertEquals( W, pixel( img, 35, 20 ) );

        // Vertically centred on y 34: the 8-pixel line starts at 30.
        font.drawString( g, "A", 0, 34, 6 );
        assertEquals( BLACK, pixel( img, 0, 30 ) );
        assertEquals( W, pixel( img, 0, 29 ) );
    }
}
