/*
 * A singly linked node used by Queue, plus helpers that convert between signed bytes and 0–255
 * values.
 */
package unnamed;

public class Node
{
	Object value;
	Node next;

	public Node() {}

	public static byte toSignedByte(int value)
	{
		// For example, 200 becomes -56, and toUnsignedInt turns -56 back into 200.
		return (byte)(value > 127 ? -(256 - value) : value);
	}

	public static int toUnsignedInt(int value)
	{
		return value < 0 ? value + 256 : value;
	}

	Node(Queue queue) {}
}
