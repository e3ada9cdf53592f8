/**
 * Paging state for a string list: initPages stores the position and lines and computes items per
 * page as 45 / font height, so font height 15 gives 3 per page, and 7 lines make 3 pages.
 */
final class TextPager
{
	int state;
	int x;
	int y;
	int column;
	int row;
	int page;
	int itemsPerPage;
	int pageCount;
	boolean ready = false;
	String items[];

	TextPager(GameState level)
	{
	}

	public final void initPages(int x, int y, int pageWidth, String lines[])
	{
		state = 5;
		this.x = x;
		this.y = y;
		row = column = page = 0;
		itemsPerPage = (45) / TankFightCanvas.getFontHeight();
		pageCount = lines.length / itemsPerPage + ((lines.length % itemsPerPage) == 0 ? 0 : 1);
		items = lines;
		ready = true;
	}

}
