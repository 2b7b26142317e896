interface HudTables
{
    int[] ribbonIds = new int[] { 194, 195, 196 , 191, 192 };
    /**
     * Holds the same four values as GameTables.actionKeyCodes, kept as a separate array.
     */
    int[] badgeColors = new int[] { 222, 223, 225, 227 };
    boolean initialized = initialize();

    static boolean initialize()
    {
        // Each label starts with a space, so it can be appended straight after a number.
        String[] speedLabels = new String[] { " KM/H", " MPH", " HP", " S", " L" };
        int[] gaugeMaxValues = new int[] { 500, 1200, 100, 250 };
        int[][] colorRamps = new int[][] {{16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 11053248},{16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680 },{51200, 51200, 51200, 51200, 51200, 57360, 57360}};
        int[] zeroArray = new int[]{5, 3, 2, 0, 0, 0, 0, 0};
        String[] hudLabels = new String[]{"RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS", "JUMPS", "BUSTED", "SPECIAL"};
        return true;
    }
}
