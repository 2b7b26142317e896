interface GameTables
{
    int[] softKeyCodes = new int[] { 185, 182, 181, 198 };
    int[] arrowKeyCodes = new int[] { 6, 14, 12, 4 };
    int[] actionKeyCodes = new int[] { 222, 223, 225, 227 };
    /**
     * Each row holds four values; the row count sets stageCount and through it
     * LayoutConstants.levelCount.
     */
    int[][] stageRewards = new int[][] {{256, 29, 300, 6}, {257, 31, 301, 14}, {258, 30, 302 , 20}};
    int stageCount = stageRewards.length;
    int[] scoreThresholds = new int[] { 0, 2000, 5000, 10000 };
    /**
     * The cards of state 33, of which the touch code reads only the count. No file holds the
     * table: state 33 is the wager screen, which draws one card per scoreThresholds entry, 64
     * pixels apart (SelectionHandler.11.java drawShop), so the cards are that table.
     */
    int[] selectableItems = scoreThresholds;
    boolean initialized = initialize();

    static boolean initialize()
    {
        int[][] tilePairs = new int[][] {{245, 9 }, { 246, 11 }, { 247, 12 }, { 248, 15 }, { 249, 8 }, { 250, 14 }, { 251, 7 }};
        return true;
    }
}
