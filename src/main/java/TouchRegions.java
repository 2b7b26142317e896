/*
 * Keeps rectangular touch areas in a static Hashtable keyed by integer id and turns a pointer
 * position into the id of the area under it. selectAt reports each change of that id to
 * SelectionHandler.setDirectCommand, while forceSelectAt passes it to
 * GloftASP4.game.handleCommand. ensureInit or clearAll must run before addRegion or any lookup,
 * since the table starts as null.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class TouchRegions
{
    private static Hashtable regions;
    private static int currentIndex = -1;

    /**
     * Edges are inclusive, so a region at left 0 with width 10 accepts x from 0 to 10, eleven
     * pixels.
     */
    private static boolean containsPoint( int x, int y, int left, int top, int width, int height )
    {
        // Check if point is inside rectangle bounds
        if ( x >= left && x <= left + width && y >= top && y <= top + height )
        {
            return true;
        }

        return false;
    }

    private static boolean hitTest( int x, int y, int regionId )
    {
        if ( !regions.containsKey( new Integer( regionId ) ) )
        {
            return false;
        }

        Region region = (Region)regions.get( new Integer( regionId ) );
        if ( region != null && containsPoint( x, y, region.left, region.top, region.width, region.height ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the first id whose region holds the point in the Hashtable's enumeration order,
     * which is not the order of adding, so overlapping regions have no fixed winner; -1 when none
     * does.
     */
    private static int findRegionAt( int x, int y )
    {
        Enumeration keys = regions.keys();

        while ( keys.hasMoreElements() )
        {
            Integer key = (Integer)keys.nextElement();
            if ( hitTest( x, y, key.intValue() ) )
            {
                return key.intValue();
            }
        }

        return -1;
    }

    public static void ensureInit()
    {
        if ( regions == null )
        {
            regions = new Hashtable();
        }
    }

    public static void clearAll()
    {
        if ( regions != null )
        {
            regions.clear();
        }
        else
        {
            ensureInit();
        }

        currentIndex = -1;
    }

    public static void addRegion( int x, int y, int width, int height, int id )
    {
        Integer key = new Integer( id );

        // The same id with equal bounds keeps its entry; any other bounds replace it.
        if ( regions.containsKey( key ) )
        {
            // Check if dimensions match existing region
            Region region = (Region)regions.get( key );
            if ( region.matches( x, y, width, height ) )
            {
                return;
            }
        }

        Region region = new Region( x, y, width, height );
        regions.put( key, region );
    }

    public static int getCurrentIndex()
    {
        return currentIndex;
    }

    public static void updateSelection( int x, int y )
    {
        selectAt( x, y );
    }

    public static void selectAt( int x, int y )
    {
        int newIndex = findRegionAt( x, y );

        // -1 is reported too when the point leaves every region, yet currentIndex keeps the last
        // found id.
        if ( newIndex != currentIndex )
        {
            notifyDeselected( newIndex );
        }

        if ( newIndex != -1 )
        {
            currentIndex = newIndex;
        }
    }

    public static void forceSelectAt( int x, int y )
    {
        currentIndex = findRegionAt( x, y );

        // The found id is put back after the handler runs, so a handler that calls clearAll still
        // leaves it set; a miss leaves -1.
        int prevIndex = currentIndex;
        if ( prevIndex != -1 )
        {
            notifySelected( prevIndex );
            currentIndex = prevIndex;
        }
    }

    private static void notifyDeselected( int index )
    {
        SelectionHandler.setDirectCommand( index );
    }

    private static void notifySelected( int index )
    {
        GloftASP4.game.handleCommand( index );
    }

    private static final class Region
    {
        public int left;
        public int top;
        public int width;
        public int height;

        Region( int l, int t, int w, int h )
        {
            left = l;
            top = t;
            width = w;
            height = h;
        }

        boolean matches( int l, int t, int w, int h )
        {
            if ( left == l && top == t && width == w && height == h )
            {
                return true;
            }
            return false;
        }
    }
}
