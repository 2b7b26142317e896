/*
 * Wraps one shared MIDP Graphics so game code can draw in base coordinates and, when scaled is
 * set, have every position and size doubled on the device. Images and RGB blocks are enlarged by
 * pixel doubling into new images kept in a Hashtable cache keyed by the source Image or by a
 * caller id; drawImage, drawRegion2 and drawCachedRGB with an id first empty the whole cache once
 * cacheBytes passes cacheLimitBytes. Scaled lines and rectangle outlines are drawn twice so their
 * strokes are two pixels thick. The graphics field must be set before any draw call, and a
 * constructor must run before the cache is used.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics
{
    /**
     * Target of every call; being static, each instance and every static method draws to the last
     * Graphics stored here.
     */
    public static Graphics graphics;
    /**
     * When true, all coordinates and sizes are multiplied by two before they reach graphics, and
     * images pass through the doubling cache.
     */
    public static boolean scaled = false;

    /**
     * Maps a source Image, or an Integer id from drawCachedRGB, to its doubled Image; only the
     * constructors create it, so it is null until one of them runs.
     */
    private static Hashtable imageCache;
    /**
     * Sum of width * height of the source of every cached entry, so a count of pixels, not bytes:
     * a 100x50 image adds 5000. clearCache leaves it unchanged, so its callers reset it to zero
     * themselves.
     */
    public static int cacheBytes = 0;
    public static int cacheLimitBytes = 200000;
    /**
     * When false, doubled images are still built but not stored, so each scaled draw rebuilds
     * them.
     */
    public static boolean cacheEnabled = true;

    /**
     * Each constructor replaces the shared cache with an empty one but leaves cacheBytes as it
     * was.
     */
    public ScaledGraphics()
    {
        graphics = null;
        imageCache = new Hashtable();
    }

    public ScaledGraphics( Graphics g2d )
    {
        graphics = g2d;
        imageCache = new Hashtable();
    }

    public static void clearCache()
    {
        imageCache.clear();
    }

    /**
     * Drops the doubled copy of img and subtracts its source pixel count; entries stored by
     * drawCachedRGB are keyed by an Integer and cannot be removed here. Any exception, such as
     * from a null cache or null img, is ignored.
     */
    public static void uncacheImage( Image img )
    {
        try
        {
            if ( imageCache.remove( img ) != null )
            {
                cacheBytes -= img.getWidth() * img.getHeight();
            }
        }
        catch ( Exception _ex )
        {
        }
    }

    /**
     * Draws img at (x, y) with anchor innit, or when scaled its doubled copy at (2x, 2y). The
     * first scaled draw of an Image reads all its pixels and builds the copy; later draws of the
     * same Image object reuse it until the cache is cleared.
     */
    public final void drawImage( Image img, int x, int y, int innit )
    {
        // The limit is checked before the new entry is added, so the cache can stay above it until
        // the next cached draw.
        if ( cacheBytes > cacheLimitBytes )
        {
            clearCache();
            cacheBytes = 0;
        }

        if ( scaled )
        {
            Image bigImg = (Image)imageCache.get( img );

            if ( bigImg == null )
            {
                int[] rgb = new int[img.getWidth() * img.getHeight()];
                img.getRGB( rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );
                bigImg = createDoubledImage( rgb, img.getWidth(), img.getHeight() );
                if ( cacheEnabled )
                {
                    imageCache.put( img, bigImg );
                    cacheBytes += img.getWidth() * img.getHeight();
                }
            }
            // Failures while drawing the doubled image are printed and swallowed so the frame goes
            // on; the unscaled branch has no such guard.
            try
            {
                graphics.drawImage( bigImg, x * 2, y * 2, innit );
            }
            catch ( Exception _ex )
            {
                System.out.println( "Error drawing images" );
            }
        }
        else
        {
            graphics.drawImage( img, x, y, innit );
        }
    }

    /**
     * Same cache path as drawImage, but the source rectangle and the destination are doubled as
     * well, so the region is cut from the enlarged image: a 16x16 tile at (32, 0) becomes a 32x32
     * cut at (64, 0).
     */
    public final void drawRegion2( Image img, int srcX, int srcY, int width, int height, int trans, int destX, int destY, int innit )
    {
        if ( cacheBytes > cacheLimitBytes )
        {
            clearCache();
            cacheBytes = 0;
        }

        if ( scaled )
        {
            Image bigImg = (Image)imageCache.get( img );
            if ( bigImg == null )
            {
                int[] rgb = new int[img.getWidth() * img.getHeight()];
                img.getRGB( rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );
                bigImg = createDoubledImage( rgb, img.getWidth(), img.getHeight() );
                if ( cacheEnabled )
                {
                    imageCache.put( img, bigImg );
                    cacheBytes += img.getWidth() * img.getHeight();
                }
            }

            try
            {
                graphics.drawRegion( bigImg, srcX * 2, srcY * 2, width * 2, height * 2, trans, destX * 2, destY * 2, innit );
            }
            catch ( Exception _ex )
            {
                System.out.println( "Error drawing regions" );
            }
        }
        else
        {
            graphics.drawRegion( img, srcX, srcY, width, height, trans, destX, destY, innit );
        }
    }

    /**
     * Enlarges srcArray, width * height row-major pixels, into a packed (2 * width) x (2 * height)
     * array by writing each pixel twice across and copying each widened row into the line below.
     * For width 3 and height 2: destWidth is 6, row 0 fills 0..5 and is copied to 6..11, row 1
     * fills 12..17 and is copied to 18..23, 24 entries in all. Prints the error and returns null
     * if srcArray holds fewer than width * height pixels.
     */
    private static int[] doubleRgbPixels( int[] srcArray, int width, int height )
    {
        int[] dest = new int[srcArray.length * 4];
        try
        {
            int destWidth = width * 2;
            int row1Index = 0;
            int row2Index = row1Index + destWidth;

            int srcIndex = 0;

            // Each source row yields two destination lines, so both row starts advance by twice
            // the doubled width.
            int rowWidth = destWidth << 1;

            for ( int y = 0; y < height; y++ )
            {
                int currentRow1 = row1Index;

                for ( int x = 0; x < width; x++ )
                {
                    int pixel = srcArray[srcIndex + x];

                    dest[currentRow1++] = pixel;
                    dest[currentRow1++] = pixel;
                }

                // Duplicate the widened row into the line below it
                System.arraycopy( dest, row1Index, dest, row2Index, destWidth );

                row1Index += rowWidth;
                row2Index += rowWidth;

                srcIndex += width;
            }

            return dest;
        }
        catch ( Exception _ex )
        {
            System.out.println( "Error resizing" );
            _ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same doubling as doubleRgbPixels, wrapped in an RGB image with alpha kept; srcRgb must hold
     * width * height pixels from index 0, and the result is null when doubling fails.
     */
    private static Image createDoubledImage( int[] srcRgb, int width, int height )
    {
        int[] dst = new int[srcRgb.length * 4];
        try
        {
            int dstWidth = width * 2;
            int dstRow1 = 0;
            int dstRow2 = dstRow1 + dstWidth;
            int srcPos = 0;
            int rowWidth = dstWidth << 1;

            for ( int y = 0; y < height; y++ )
            {
                int rowOffset = dstRow1;

                for ( int x = 0; x < width; x++ )
                {
                    int pixel = srcRgb[srcPos + x];
                    dst[rowOffset++] = pixel;
                    dst[rowOffset++] = pixel;
                }

                System.arraycopy(dst, dstRow1, dst, dstRow2, dstWidth );

                dstRow1 += rowWidth;
                dstRow2 += rowWidth;
                srcPos += width;
            }

            return Image.createRGBImage( dst, width * 2, height * 2, true );
        }
        catch ( Exception _ex )
        {
            System.out.println( "Error resizing" );
            _ex.printStackTrace();
            return null;
        }
    }

    /**
     * When scaled, the pixels within offset and scanlength are doubled first into a packed array,
     * so offset becomes zero and scanlength the doubled width.
     */
    public final void drawRGB( int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha )
    {
        Graphics g;
        int[] pixels;
        int newX;
        int newY;
        int newWidth;
        int newHeight;

        if ( scaled )
        {
            g = graphics;
            int[] src = rgb;
            // Repacks the rectangle so doubling sees width * height contiguous pixels; with offset
            // 10, scanlength 40 and width 20, row r is copied from index 10 + 40r to 20r.
            if ( offset != 0 || scanlength != width )
            {
                src = new int[width * height];
                for ( int row = 0; row < height; row++ )
                {
                    System.arraycopy( rgb, offset + row * scanlength, src, row * width, width );
                }
            }
            pixels = doubleRgbPixels( src, width, height );
            offset = 0;
            scanlength = width * 2;
            newX = x * 2;
            newY = y * 2;
            newWidth = width * 2;
            newHeight = height * 2;
        }
        else
        {
            g = graphics;
            pixels = rgb;
            newX = x;
            newY = y;
            newWidth = width;
            newHeight = height;
        }

        // After scaling, offset is 0 and scanlength equals newWidth, so every scaled alpha draw
        // goes through an image; unscaled, only a packed array starting at 0 does. Anchor 20 is
        // TOP | LEFT.
        if ( processAlpha && offset == 0 && scanlength == newWidth )
        {
            // MicroEmulator's drawRGB into an Image copies the pixels without blending them; an
            // RGB image drawn with drawImage is blended.
            g.drawImage( Image.createRGBImage( pixels, newWidth, newHeight, true ), newX, newY, 20 );
            return;
        }
        g.drawRGB( pixels, offset, scanlength, newX, newY, newWidth, newHeight, processAlpha );
    }

    /**
     * Id -1 draws directly through drawRGB with no caching. Any other id is a cache key: when
     * scaled, the first call doubles rgb and later calls with that id reuse the stored image
     * whatever pixels they pass, so an id must keep naming the same picture until the cache is
     * cleared. Unscaled calls go straight to graphics and cache nothing.
     */
    public final void drawCachedRGB( int[] rgb, int offset,
    								 int scanlength, int x,
    								 int y, int width,
    								 int height, boolean processAlpha,
    								 int id )
    {
        if ( id == -1 )
        {
            drawRGB( rgb, offset, scanlength, x, y, width, height, processAlpha );
        }
        else
        {
            Integer key = new Integer( id );
            if ( cacheBytes > cacheLimitBytes )
            {
                clearCache();
                cacheBytes = 0;
            }

            if ( scaled )
            {
                Image img = (Image)imageCache.get( key );

                if ( img == null )
                {
                    img = createDoubledImage( rgb, width, height );
                    if ( cacheEnabled )
                    {
                        imageCache.put( key, img );
                        cacheBytes += width * height;
                    }
                }

                try
                {
                    graphics.drawImage( img, x * 2, y * 2, 20 );
                }
                catch ( Exception _ex )
                {
                    System.out.println( "drawRegion() - src wasn´t loaded..." );
                }
            }
            else
            {
                graphics.drawRGB( rgb, offset, scanlength, x, y, width, height, processAlpha );
            }
        }
    }

    static void setColor(int rgb)
    {
        graphics.setColor( rgb );
    }


    /**
     * Scales the offset like every coordinate so later calls in base units still line up; it adds
     * to any earlier translation, as Graphics.translate does.
     */
    static void translate( int x, int y )
    {
        Graphics g;
        int newX;
        int newY;

        if ( scaled )
        {
            g = graphics;
            newX = x * 2;
            newY = y * 2;
        }
        else
        {
            g = graphics;
            newX = x;
            newY = y;
        }

        g.translate( newX, newY );
    }

    /**
     * The clip getters return graphics values as they are, in device pixels, so when scaled they
     * are twice the base units that setClip and clipRect take.
     */
    static int getClipX()
    {
        return graphics.getClipX();
    }

    static int getClipY()
    {
        return graphics.getClipY();
    }

    static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public static void clipRect( int x, int y, int width, int height )
    {
        Graphics g;
        int newX;
        int newY;
        int newWidth;
        int newHeight;

        if ( scaled )
        {
            g = graphics;
            newX = x * 2;
            newY = y * 2;
            newWidth = width * 2;
            newHeight = height * 2;
        }
        else
        {
            g = graphics;
            newX = x;
            newY = y;
            newWidth = width;
            newHeight = height;
        }

        g.clipRect( newX, newY, newWidth, newHeight );
    }

    public static void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        Graphics g;
        int newX;
        int newY;
        int newWidth;
        int newHeight;

        if ( scaled )
        {
            g = graphics;
            newX = x * 2;
            newY = y * 2;
            newWidth = width * 2;
            newHeight = height * 2;
        }
        else
        {
            g = graphics;
            newX = x;
            newY = y;
            newWidth = width;
            newHeight = height;
        }

        g.drawArc( newX, newY, newWidth, newHeight, startAngle, arcAngle );
    }

    public static void drawLine( int x1, int y1, int x2, int y2 )
    {
        Graphics g;
        int newX1;
        int newY1;
        int newX2;
        int newY2;

        if ( scaled )
        {
            graphics.drawLine( x1 * 2, y1 * 2, x2 * 2, y2 * 2 );

            // A second line one device pixel off the first makes the stroke two pixels thick,
            // moved down for mostly horizontal lines and right for the rest; for (0, 0) to (10,
            // 3), 10 > 3, so the lines run (0, 0)-(20, 6) and (0, 1)-(20, 7).
            if ( Math.abs( x2 - x1 ) > Math.abs( y2 - y1 ) )
            {
                g = graphics;
                newX1 = x1 * 2;
                newY1 = y1 * 2 + 1;
                newX2 = x2 * 2;
                newY2 = y2 * 2 + 1;
            }
            else
            {
                g = graphics;
                newX1 = x1 * 2 + 1;
                newY1 = y1 * 2;
                newX2 = x2 * 2 + 1;
                newY2 = y2 * 2;
            }
        }
        else
        {
            g = graphics;
            newX1 = x1;
            newY1 = y1;
            newX2 = x2;
            newY2 = y2;
        }

        g.drawLine( newX1, newY1, newX2, newY2 );
    }

    /**
     * Only the anchor point is doubled; the font keeps its size, so text is not enlarged when
     * scaled.
     */
    public static void drawString( String str, int x, int y, int innit )
    {
        Graphics g;
        int newX;
        int newY;

        if ( scaled )
        {
            g = graphics;
            newX = x * 2;
            newY = y * 2;
        }
        else
        {
            g = graphics;
            newX = x;
            newY = y;
        }

        g.drawString( str, newX, newY, innit );
    }

    public static void drawRect( int x, int y, int width, int height )
    {
        Graphics g;
        int x1;
        int y1;
        int w;
        int h;

        if ( scaled )
        {
            // Scaled outlines are drawn twice, the second inset by one pixel on every side, for a
            // two-pixel border: rectangle (1, 1, 4, 4) draws at (2, 2, 8, 8) and (3, 3, 6, 6).
            graphics.drawRect( x * 2, y * 2, width * 2, height * 2 );
            g = graphics;
            x1 = x * 2 + 1;
            y1 = y * 2 + 1;
            w = width * 2 - 2;
            h = height * 2 - 2;
        }
        else
        {
            g = graphics;
            x1 = x;
            y1 = y;
            w = width;
            h = height;
        }

        g.drawRect( x1, y1, w, h );
    }

    public static void fillRect( int x, int y, int width, int height )
    {
        Graphics g;
        int newX;
        int newY;
        int newW;
        int newH;

        if ( scaled )
        {
            g = graphics;
            newX = x * 2;
            newY = y * 2;
            newW = width * 2;
            newH = height * 2;
        }
        else
        {
            g = graphics;
            newX = x;
            newY = y;
            newW = width;
            newH = height;
        }

        g.fillRect( newX, newY, newW, newH );
    }

    public static void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 )
    {
        Graphics g;
        int nx1;
        int ny1;
        int nx2;
        int ny2;
        int nx3;
        int ny3;

        if ( scaled )
        {
            g = graphics;
            nx1 = x1 * 2;
            ny1 = y1 * 2;
            nx2 = x2 * 2;
            ny2 = y2 * 2;
            nx3 = x3 * 2;
            ny3 = y3 * 2;
        }
        else
        {
            g = graphics;
            nx1 = x1;
            ny1 = y1;
            nx2 = x2;
            ny2 = y2;
            nx3 = x3;
            ny3 = y3;
        }

        g.fillTriangle( nx1, ny1, nx2, ny2, nx3, ny3 );
    }

    /**
     * Replaces the clip, where clipRect only narrows it; coordinates are doubled like all others.
     */
    public static void setClip( int x, int y, int width, int height )
    {
        Graphics g;
        int newX;
        int newY;
        int newWidth;
        int newHeight;

        if ( scaled )
        {
            g = graphics;
            newX = x * 2;
            newY = y * 2;
            newWidth = width * 2;
            newHeight = height * 2;
        }
        else
        {
            g = graphics;
            newX = x;
            newY = y;
            newWidth = width;
            newHeight = height;
        }

        g.setClip( newX, newY, newWidth, newHeight );
    }
}
