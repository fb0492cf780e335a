package unnamed;

import java.util.Vector;

final class WrappedText
{
	int color;
	int lastLineWidth;
	int remainder;
	int[] lineNumbers;
	String[] lines;

	WrappedText(TextPopup popup, int color, String text, int remainder, int indentBonus, int maxWidth)
	{
		this.charWidth = GameDisplay.cjkCharWidth;
		this.color = color;
		Vector vector = new Vector();
		String firstLine = null;
		// When less than one charWidth is left on the current line, the whole text wraps at full
		// width minus charWidth; otherwise the first piece must fit into the leftover space.
		if (remainder < this.charWidth)
		{
			GameDisplay.wrapText(vector, text, maxWidth - this.charWidth);
		}
		else
		{
			GameDisplay.wrapText(vector, text, remainder);
			firstLine = (String)vector.elementAt(0);
		}
		if (remainder < this.charWidth)
		{
			this.lines = new String[vector.size()];
			vector.copyInto(this.lines);
		}
		else if (vector.size() > 1)
		{
			// The first piece fit into the leftover space, so the rest is re-wrapped at full
			// width.
			text = text.substring(firstLine.length(), text.length());
			vector.removeAllElements();
			vector.addElement(firstLine);
			GameDisplay.wrapText(vector, text, maxWidth - this.charWidth);
			this.lines = new String[vector.size()];
			vector.copyInto(this.lines);
		}
		else
		{
			this.lines = new String[] { firstLine };
		}
		// A trailing newline makes the last line count as full, which drives remainder below
		// charWidth so it resets to zero.
		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
		{
			this.lastLineWidth = maxWidth;
		}
		else if (this.lines.length == 1)
		{
			this.lastLineWidth = GameDisplay.getStringWidth(this.lines[this.lines.length - 1]) + indentBonus;
		}
		else
		{
			this.lastLineWidth = GameDisplay.getStringWidth(this.lines[this.lines.length - 1]);
		}
		// Example: maxWidth 200, charWidth 12, last line 150 wide gives remainder 38; had it been 180
		// wide, remainder -8 resets to 0.
		this.remainder = maxWidth - this.lastLineWidth - this.charWidth;
		if (this.remainder < this.charWidth)
		{
			this.remainder = 0;
			this.lastLineWidth = 0;
		}
	}

	public final String toString()
	{
		String result = this.lineNumbers[0] + ":" + this.lines[0];
		int lineCount = this.lines.length;
		for (int j = 1; j < lineCount; j++)
		{
			result = result + "\n" + this.lineNumbers[j] + ":" + this.lines[j];
		}
		result = result + " ";
		return result;
	}

	final int assignLineNumbers(int startNumber)
	{
		this.lineNumbers = new int[this.lines.length];
		int lineCount = this.lines.length;
		for (int n = 0; n < lineCount; n++)
		{
			this.lineNumbers[n] = (startNumber++);
		}
		// A nonzero remainder means the next segment continues on this last line, so its number is
		// handed out again.
		if (this.remainder == 0)
		{
			return startNumber;
		}
		return startNumber - 1;
	}

	private int charWidth;
}
