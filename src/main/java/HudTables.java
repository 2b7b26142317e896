interface HudTables
{
    int[] ribbonIds = new int[] { 194, 195, 196 , 191, 192 };
    /**
     * Text ids of the five tally labels of the statistics screen (SelectionHandler.10.java). No
     * file names them: ribbonIds is the only table of five text ids, and its ids sit beside that
     * screen's own texts 187 and 190.
     */
    int[] statTextIds = ribbonIds;
    /**
     * Holds the same four values as GameTables.actionKeyCodes, kept as a separate array.
     */
    int[] badgeColors = new int[] { 222, 223, 225, 227 };
    // Each label starts with a space, so it can be appended straight after a number.
    String[] speedLabels = new String[] { " KM/H", " MPH", " HP", " S", " L" };
    /**
     * Labels of the four car stat rows of the tuning screens (SelectionHandler.10.java). No file
     * holds them: the rows show a speed in the units of text 18 or 19, then values in the units of
     * texts 20, 21 and 22, and speedLabels lists five unit words in that order, so each row is
     * labelled with its own unit (the speed row with the metric one).
     */
    String[] statLabels = new String[] { speedLabels[0], speedLabels[2], speedLabels[3], speedLabels[4] };
    /**
     * Colours of the nine lines of the slanted gauge bar, one row per segment
     * (SelectionHandler.6.java reads [0..2][0..8]): the 3x7 colour ramps that initialize() held,
     * each row carried on to nine lines with its last colour.
     */
    int[][] gradientColors = new int[][] {{16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 11053248, 11053248, 11053248},{16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680 },{51200, 51200, 51200, 51200, 51200, 57360, 57360, 57360, 57360}};
    /**
     * Rain drops and splashes drawn at weather intensity 0 to 4 (SelectionHandler.13.java); the
     * drop and splash arrays hold 150 and 15. No file holds these counts: they follow the rule
     * the snow of the same code uses, intensity * 15 / 4 of each block of 15, over 150 and 15.
     */
    int[] dropCounts = new int[] { 0, 37, 75, 112, 150 };
    int[] splashCounts = new int[] { 0, 3, 7, 11, 15 };
    boolean initialized = initialize();

    static boolean initialize()
    {
        int[] gaugeMaxValues = new int[] { 500, 1200, 100, 250 };
        int[] zeroArray = new int[]{5, 3, 2, 0, 0, 0, 0, 0};
        String[] hudLabels = new String[]{"RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS", "JUMPS", "BUSTED", "SPECIAL"};
        return true;
    }
}
