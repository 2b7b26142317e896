import javax.microedition.lcdui.Image;

/**
 * An image sprite read from a pack entry: palettes of ARGB colours, modules (rectangles of
 * run-length palette indices), frames (modules placed at offsets, each maybe flipped) and
 * animations (sequences of frames). Modules are drawn from Images cached per palette by
 * buildCache, or, where no Image is cached, decoded into sharedBuffer and drawn from there.
 *
 * A sprite whose frames are glyphs is also a bitmap font: charMap maps a character code to its
 * glyph frame (low byte of the entry), and glyphMetrics holds four shorts: [0] gap after each
 * glyph, [1] top offset of text in a row (read only by callers), [2] line height, [3] space width.
 */
public class Button
{
    /** Pixels a module is decoded into; the game sets it to its own 15000-int buffer. */
    static int[] sharedBuffer;
    /** Characters [rangeStart, rangeEnd) are the only ones the next text draw shows; -1 = all. */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /** Width of the text last measured or drawn (the widest line). */
    static int lastWidth;
    /** Left edge of the last line of text drawn. */
    static int baseX;

    /** Palette the next draw uses. */
    int palette;
    int[][] palettes;
    int paletteCount;
    int moduleCount;
    /**
     * Cached module Images, [palette][module]; a row exists once buildCache ran for that palette.
     * frameCache and image are the same array under the names other callers use: image is
     * non-null while the sprite is loaded.
     */
    Image[][] moduleImages;
    Image[][] frameCache;
    Image[][] image;
    /** Module sizes, 0..255 each (read them & 0xFF). */
    byte[] moduleWidths;
    byte[] moduleHeights;
    /** Per module its runs, 3 bytes each (u16 length, u8 colour index); null once freed. */
    byte[][] moduleData;
    byte[] frameModuleCount;
    /** Index of a frame's first part in frameModules, counted in parts of 4 bytes. */
    short[] frameModuleOffset;
    /** 4 bytes per part: module, x, y, flags (bit0 flip x, bit1 flip y). */
    byte[] frameModules;
    short[] charMap;
    short[] glyphMetrics;
    /** Extra gap after each glyph, on top of glyphMetrics[0]. */
    int scrollOffset;

    private short[] animLength;
    private short[] animOffset;
    private short[] animFrames;

    private static byte[] source;
    private static int position;
    private static final int[] bounds = new int[4];
    /** MIDP transforms for the flip bits: none, mirror, mirror+rot180 (= flip y), rot180. */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    private static int readU16()
    {
        int value = ( source[position] & 0xFF ) << 8 | source[position + 1] & 0xFF;
        position += 2;
        return value;
    }

    /**
     * Reads the sprite that starts at byte offset of data. Only modules firstModule..lastModule
     * (lastModule -1 = to the end) keep their pixels; the others have a size but draw nothing.
     */
    void load( byte[] data, int offset, int firstModule, int lastModule )
    {
        source = data;
        position = offset;

        paletteCount = readU16();
        palettes = new int[paletteCount][];
        for ( int p = 0; p < paletteCount; p++ )
        {
            palettes[p] = new int[readU16()];
            for ( int c = 0; c < palettes[p].length; c++ )
            {
                palettes[p][c] = readU16() << 16 | readU16();
            }
        }

        moduleCount = readU16();
        moduleWidths = new byte[moduleCount];
        moduleHeights = new byte[moduleCount];
        moduleData = new byte[moduleCount][];
        for ( int m = 0; m < moduleCount; m++ )
        {
            moduleWidths[m] = (byte)readU16();
            moduleHeights[m] = (byte)readU16();
            int length = readU16() * 3;
            if ( m >= firstModule && ( lastModule < 0 || m <= lastModule ) )
            {
                moduleData[m] = new byte[length];
                System.arraycopy( data, position, moduleData[m], 0, length );
            }
            position += length;
        }

        // Parts are counted first so frameModules can be sized; each part is 7 bytes in the entry.
        int frameCount = readU16();
        int start = position;
        int parts = 0;
        for ( int f = 0; f < frameCount; f++ )
        {
            int count = readU16();
            parts += count;
            position += count * 7;
        }
        position = start;
        frameModuleCount = new byte[frameCount];
        frameModuleOffset = new short[frameCount];
        frameModules = new byte[parts * 4];
        int k = 0;
        for ( int f = 0; f < frameCount; f++ )
        {
            int count = readU16();
            frameModuleCount[f] = (byte)count;
            frameModuleOffset[f] = (short)( k >> 2 );
            for ( int i = 0; i < count; i++ )
            {
                frameModules[k++] = (byte)readU16();
                frameModules[k++] = (byte)readU16();
                frameModules[k++] = (byte)readU16();
                frameModules[k++] = data[position++];
            }
        }

        int animCount = readU16();
        start = position;
        int steps = 0;
        for ( int a = 0; a < animCount; a++ )
        {
            int count = readU16();
            steps += count;
            position += count * 3;
        }
        position = start;
        animLength = new short[animCount];
        animOffset = new short[animCount];
        animFrames = new short[steps];
        k = 0;
        for ( int a = 0; a < animCount; a++ )
        {
            animLength[a] = (short)readU16();
            animOffset[a] = (short)k;
            for ( int i = 0; i < animLength[a]; i++ )
            {
                animFrames[k++] = (short)readU16();
                position++; // step duration: no caller times an animation
            }
        }

        source = null;
        moduleImages = new Image[paletteCount][];
        frameCache = moduleImages;
        image = moduleImages;
    }

    /**
     * Drops the scaled copies ScaledGraphics holds of the cached Images of palettes
     * firstPalette..lastPalette and modules firstModule..lastModule (-1 = to the last).
     */
    void resetBounds( int firstPalette, int firstModule, int lastPalette, int lastModule )
    {
        if ( lastPalette < 0 )
        {
            lastPalette = paletteCount - 1;
        }
        if ( lastModule < 0 )
        {
            lastModule = moduleCount - 1;
        }
        for ( int p = firstPalette; p <= lastPalette; p++ )
        {
            if ( moduleImages[p] != null )
            {
                for ( int m = firstModule; m <= lastModule; m++ )
                {
                    if ( moduleImages[p][m] != null )
                    {
                        ScaledGraphics.uncacheImage( moduleImages[p][m] );
                    }
                }
            }
        }
    }

    /** Keeps moduleImages: callers empty its rows first, and font 0 keeps palettes 0 and 1. */
    void release()
    {
        palettes = null;
        moduleData = null;
        frameCache = null;
        image = null;
    }

    /**
     * Caches an Image of each module first..last (-1 = to the last) in palette pal, coloured by
     * palette srcPalette (-1 = pal itself). Modules without pixels are skipped.
     */
    void buildCache( int pal, int first, int last, int srcPalette )
    {
        int[] colors = palettes[srcPalette < 0 ? pal : srcPalette];
        if ( moduleImages[pal] == null )
        {
            moduleImages[pal] = new Image[moduleCount];
        }
        if ( last < 0 )
        {
            last = moduleCount - 1;
        }
        for ( int m = first; m <= last; m++ )
        {
            if ( moduleData != null && moduleData[m] != null )
            {
                decode( m, colors, 0 );
                moduleImages[pal][m] = Image.createRGBImage( sharedBuffer, moduleWidths[m] & 0xFF, moduleHeights[m] & 0xFF, true );
            }
        }
    }

    /** Drops the module pixels; only cached Images can be drawn afterwards. */
    void freeSource()
    {
        moduleData = null;
    }

    /**
     * Decodes module in the current palette into sharedBuffer from index 0, one row of its width
     * after another, flipped by flags (bit0 x, bit1 y).
     */
    void decodePart( int module, int flags )
    {
        decode( module, palettes[palette], flags );
    }

    private void decode( int module, int[] colors, int flags )
    {
        int w = moduleWidths[module] & 0xFF;
        int h = moduleHeights[module] & 0xFF;
        byte[] runs = moduleData[module];
        int x = 0;
        int y = 0;
        for ( int i = 0; i < runs.length; i += 3 )
        {
            int color = colors[runs[i + 2] & 0xFF];
            for ( int n = ( runs[i] & 0xFF ) << 8 | runs[i + 1] & 0xFF; n > 0; n-- )
            {
                int dx = ( flags & 1 ) != 0 ? w - 1 - x : x;
                int dy = ( flags & 2 ) != 0 ? h - 1 - y : y;
                sharedBuffer[dy * w + dx] = color;
                if ( ++x == w )
                {
                    x = 0;
                    y++;
                }
            }
        }
    }

    /** Writes left, top, right, bottom of frame drawn at x, y with flags into out[0..3]. */
    void getFrameBounds( int[] out, int frame, int x, int y, int flags )
    {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int k = frameModuleOffset[frame] << 2;
        for ( int i = 0; i < frameModuleCount[frame]; i++, k += 4 )
        {
            int m = frameModules[k] & 0xFF;
            int l = frameModules[k + 1];
            int t = frameModules[k + 2];
            int r = l + ( moduleWidths[m] & 0xFF );
            int b = t + ( moduleHeights[m] & 0xFF );
            if ( i == 0 || l < left )
            {
                left = l;
            }
            if ( i == 0 || t < top )
            {
                top = t;
            }
            if ( i == 0 || r > right )
            {
                right = r;
            }
            if ( i == 0 || b > bottom )
            {
                bottom = b;
            }
        }
        if ( ( flags & 1 ) != 0 )
        {
            int l = left;
            left = -right;
            right = -l;
        }
        if ( ( flags & 2 ) != 0 )
        {
            int t = top;
            top = -bottom;
            bottom = -t;
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = x + right;
        out[3] = y + bottom;
    }

    /** Draws frame with its origin at x, y, flipped by flags (bit0 x, bit1 y). */
    void paintFrame( ScaledGraphics g, int frame, int x, int y, int flags )
    {
        paint( g, frame, x, y, flags, true );
    }

    /** Same as paintFrame, but always from the module pixels, never from the Image cache. */
    void paintFrameAlt( ScaledGraphics g, int frame, int x, int y, int flags )
    {
        paint( g, frame, x, y, flags, false );
    }

    private void paint( ScaledGraphics g, int frame, int x, int y, int flags, boolean cached )
    {
        int k = frameModuleOffset[frame] << 2;
        for ( int i = 0; i < frameModuleCount[frame]; i++, k += 4 )
        {
            int m = frameModules[k] & 0xFF;
            int px = frameModules[k + 1];
            int py = frameModules[k + 2];
            if ( ( flags & 1 ) != 0 )
            {
                px = -px - ( moduleWidths[m] & 0xFF );
            }
            if ( ( flags & 2 ) != 0 )
            {
                py = -py - ( moduleHeights[m] & 0xFF );
            }
            drawModule( g, m, x + px, y + py, ( frameModules[k + 3] ^ flags ) & 3, cached );
        }
    }

    /** Draws module with its top left corner at x, y, flipped by flags. */
    void paintModule( ScaledGraphics g, int module, int x, int y, int flags )
    {
        drawModule( g, module, x, y, flags & 3, true );
    }

    private void drawModule( ScaledGraphics g, int m, int x, int y, int flags, boolean cached )
    {
        int w = moduleWidths[m] & 0xFF;
        int h = moduleHeights[m] & 0xFF;
        Image img = null;
        if ( cached && moduleImages != null && moduleImages[palette] != null )
        {
            img = moduleImages[palette][m];
        }
        if ( img != null )
        {
            g.drawRegion2( img, 0, 0, w, h, TRANSFORMS[flags], x, y, 20 );
        }
        else if ( moduleData != null && moduleData[m] != null )
        {
            // Drawn as an Image, not with drawRGB: MicroEmulator's drawRGB on an Image's Graphics
            // copies alpha-0 pixels in (black) and ignores the clip and translation.
            decode( m, palettes[palette], flags );
            g.drawImage( Image.createRGBImage( sharedBuffer, w, h, true ), x, y, 20 );
        }
    }

    void paintAnimFrame( ScaledGraphics g, int anim, int frameIdx, int x, int y, int flags )
    {
        paintFrame( g, getAnimFrame( anim, frameIdx ), x, y, flags );
    }

    int getAnimLength( int anim )
    {
        return animLength[anim];
    }

    int getAnimFrame( int anim, int i )
    {
        return animFrames[animOffset[anim] + i];
    }

    int getFrameModuleCount( int frame )
    {
        return frameModuleCount[frame];
    }

    int getFrameModule( int frame, int i )
    {
        return frameModules[( frameModuleOffset[frame] + i ) << 2] & 0xFF;
    }

    int getFrameWidth( int frame )
    {
        getFrameBounds( bounds, frame, 0, 0, 0 );
        return bounds[2] - bounds[0];
    }

    int getFrameHeight( int frame )
    {
        getFrameBounds( bounds, frame, 0, 0, 0 );
        return bounds[3] - bounds[1];
    }

    int getModuleWidth( int module )
    {
        return moduleWidths[module] & 0xFF;
    }

    /** X offset of part i of frame. */
    int getOffsetX( int frame, int i )
    {
        return frameModules[( ( frameModuleOffset[frame] + i ) << 2 ) + 1];
    }

    int getOffsetY( int frame, int i )
    {
        return frameModules[( ( frameModuleOffset[frame] + i ) << 2 ) + 2];
    }

    /** A marker point of frame: the position of its part i. */
    int getPointX( int frame, int i )
    {
        return getOffsetX( frame, i );
    }

    int getPointY( int frame, int i )
    {
        return getOffsetY( frame, i );
    }

    void drawString( ScaledGraphics g, String s, int x, int y, int anchor )
    {
        drawWrapped( g, s, x, y, anchor );
    }

    /** Every caller passes false for flag, which changes nothing. */
    void drawString( ScaledGraphics g, String s, int x, int y, int anchor, boolean flag )
    {
        drawWrapped( g, s, x, y, anchor );
    }

    /**
     * Draws s, one line per '\n', each line placed by the horizontal bits of anchor (1 centre,
     * 8 right, else left) and the block by its vertical bits (2 centre, 32 bottom, else top).
     * Only characters in [rangeStart, rangeEnd) are drawn. Returns the block height, lines times
     * glyphMetrics[2].
     */
    int drawWrapped( ScaledGraphics g, String s, int x, int y, int anchor )
    {
        int from = rangeStart < 0 ? 0 : rangeStart;
        int to = rangeEnd < 0 ? s.length() : rangeEnd;
        int lines = 1;
        for ( int i = from; i < to; i++ )
        {
            if ( s.charAt( i ) == '\n' )
            {
                lines++;
            }
        }
        int height = lines * glyphMetrics[2];
        if ( ( anchor & 2 ) != 0 )
        {
            y -= height >> 1;
        }
        else if ( ( anchor & 32 ) != 0 )
        {
            y -= height;
        }

        int widest = 0;
        for ( int start = from; start <= to; y += glyphMetrics[2] )
        {
            int end = s.indexOf( '\n', start );
            if ( end < 0 || end > to )
            {
                end = to;
            }
            measure( s, start, end );
            int cx = x;
            if ( ( anchor & 1 ) != 0 )
            {
                cx -= lastWidth >> 1;
            }
            else if ( ( anchor & 8 ) != 0 )
            {
                cx -= lastWidth;
            }
            baseX = cx;
            widest = Math.max( widest, lastWidth );
            for ( int i = start; i < end; i++ )
            {
                char c = s.charAt( i );
                if ( c == ' ' )
                {
                    cx += glyphMetrics[3];
                }
                else
                {
                    int frame = charMap[c] & 0xFF;
                    paintFrame( g, frame, cx, y, 0 );
                    cx += getFrameWidth( frame ) + glyphMetrics[0] + scrollOffset;
                }
            }
            start = end + 1;
        }
        lastWidth = widest;
        return height;
    }

    /** Sets lastWidth to the width of s[from, to), the widest line where it holds a '\n'. */
    void measure( String s, int from, int to )
    {
        int widest = 0;
        int width = 0;
        for ( int i = from; i < to; i++ )
        {
            char c = s.charAt( i );
            if ( c == '\n' )
            {
                width = 0;
            }
            else if ( c == ' ' )
            {
                width += glyphMetrics[3];
            }
            else
            {
                width += getFrameWidth( charMap[c] & 0xFF ) + glyphMetrics[0] + scrollOffset;
            }
            widest = Math.max( widest, width );
        }
        lastWidth = widest;
    }
}
