/*
 * Plain holder of an entry's text fields, price and level.
 */
package unnamed;

public final class RecordInfo
{
	public String author;
	public String icon;
	public String title;
	public String sound;
	public String help;
	public int price;
	public int level;
}
