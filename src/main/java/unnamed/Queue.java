/*
 * A FIFO list of Node objects: enqueue appends at the tail, and dequeue takes from the head and
 * returns null when the queue is empty.
 */
package unnamed;

public final class Queue
{
	private Node head;
	private Node tail;
	private int size;

	public Queue()
	{
		this.head = null;
		this.tail = null;
		this.size = 0;
	}

	public final boolean isEmpty()
	{
		if (this.size == 0)
		{
			return true;
		}

		return false;
	}

	public final void enqueue(Object obj)
	{
		Node node = new Node(this);
		node.value = obj;
		node.next = null;

		if (this.size == 0)
		{
			this.head = node;
		}
		else if (this.size == 1)
		{
			this.tail = node;
			this.head.next = this.tail;
		}
		else
		{
			this.tail.next = node;
			this.tail = node;
		}
		this.size += 1;
	}

	public final Object dequeue()
	{
		Object value = null;

		if (this.size == 0)
		{
			return null;
		}
		value = this.head.value;
		this.head = this.head.next;
		this.size -= 1;

		return value;
	}
}
