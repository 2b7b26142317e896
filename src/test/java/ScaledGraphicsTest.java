import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * While scaled is set, every position and size that ScaledGraphics is given is doubled; the road's
 * triangles, clipped to the screen, are filled whole through it.
 */
public class ScaledGraphicsTest
{
    @BeforeClass
    public static void device()
    {
        Emulator.start();
    }

    @After
    public void unscale()
    {
        ScaledGraphics.scaled = false;
    }

    private static int pixel( Image img, int x, int y )
    {
        int[] rgb = new int[1];
        img.getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void fillRectDoublesPositionAndSizeOnlyWhileScaled()
    {
        Image img = Image.createImage( 40, 40 );
        ScaledGraphics.graphics = img.getGraphics();
        ScaledGraphics.setColor( 0xFF0000 );
        ScaledGraphics.scaled = true;
        ScaledGraphics.fillRect( 5, 5, 5, 5 );
        assertEquals( 0xFF0000, pixel( img, 10, 10 ) );
        assertEquals( 0xFF0000, pixel( img, 19, 19 ) );
        assertEquals( 0xFFFFFF, pixel( img, 9, 9 ) );
        assertEquals( 0xFFFFFF, pixel( img, 20, 20 ) );

        ScaledGraphics.scaled = false;
        ScaledGraphics.setColor( 0x0000FF );
        ScaledGraphics.fillRect( 30, 30, 5, 5 );
        assertEquals( 0x0000FF, pixel( img, 34, 34 ) );
        assertEquals( 0xFFFFFF, pixel( img, 35, 35 ) );
    }

    @Test
    public void aTriangleClippedToTheScreenIsFilledWhole()
    {
        Image img = Image.createImage( 240, 320 );
        ScaledGraphics.graphics = img.getGraphics();
        ScaledGraphics.setColor( 0xFF0000 );
        // one corner on screen, clipped to five points: their middle lies in no strip triangle
        SelectionHandler.drawTriangle( 200, 250, 300, 200, 150, 400 );
        assertEquals( 0xFF0000, pixel( img, 215, 275 ) );
        assertEquals( 0xFFFFFF, pixel( img, 120, 160 ) );
        // no corner and no edge on screen, and the screen lies inside
        SelectionHandler.drawTriangle( -500, -500, 1000, -500, 120, 2000 );
        assertEquals( 0xFF0000, pixel( img, 120, 160 ) );
    }

    @Test
    public void drawImageDoublesTheImageAndItsPlace()
    {
        Image dst = Image.createImage( 40, 40 );
        int[] red = new int[4 * 4];
        for ( int i = 0; i < red.length; i++ )
        {
            red[i] = 0xFFFF0000;
        }
        Image src = Image.createRGBImage( red, 4, 4, false );
        ScaledGraphics g = new ScaledGraphics( dst.getGraphics() );
        ScaledGraphics.scaled = true;
        g.drawImage( src, 3, 3, 0 );
        assertEquals( 0xFF0000, pixel( dst, 6, 6 ) );
        assertEquals( 0xFF0000, pixel( dst, 13, 13 ) );
        assertEquals( 0xFFFFFF, pixel( dst, 5, 5 ) );
        assertEquals( 0xFFFFFF, pixel( dst, 14, 14 ) );
    }
}
