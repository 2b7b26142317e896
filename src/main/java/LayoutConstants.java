/**
 * Derives a chain of offsets, each adding a fixed width or a table length to the one before, up to
 * recordSize, so growing SelectionHandler.stageTable2 or GameTables.stageRewards shifts every
 * later value.
 */
interface LayoutConstants
{
	int baseSpacing = SelectionHandler.stageTable2.length * 9;
	int topMargin = 156 + baseSpacing;
	int leftMargin = topMargin + 36;
	int itemCount = SelectionHandler.stageTable2.length;
	int gridOffset = leftMargin + itemCount;
	int levelCount = GameTables.stageCount; // 3
	int rowOffset = gridOffset + levelCount;
	int rowPadding = rowOffset + 30;
	int moneyOffset = rowPadding + 4;
	int iconPadding = moneyOffset + 4;
	int labelPadding = iconPadding + 4;
	int nameOffset = labelPadding + 4;
	int configOffset = nameOffset + 9;
	int recordSize = configOffset + 6;
}
