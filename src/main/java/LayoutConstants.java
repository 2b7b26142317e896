interface LayoutConstants
{
	/**
	 * Each constant adds to the one before it, so changing or inserting one moves every later
	 * value.
	 */
	int baseSpacing = SelectionHandler.stageTable2.length * 9;
	int topMargin = 156 + baseSpacing;
	int leftMargin = topMargin + 36;
	int itemCount = SelectionHandler.stageTable2.length;
	int gridOffset = leftMargin + itemCount;
	int levelCount = GameTables.stageCount; // 3
	int rowOffset = gridOffset + levelCount;
	int rowPadding = rowOffset + 30;
	int columnPadding = rowPadding + 4;
	int iconPadding = columnPadding + 4;
	int labelPadding = iconPadding + 4;
	int bottomPadding = labelPadding + 4;
	int footerHeight = bottomPadding + 9;
	int totalHeight = footerHeight + 6;
}
