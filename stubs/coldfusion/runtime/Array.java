// Stand-in for the host runtime's Array, which can't be had here (see README).
package coldfusion.runtime;

import java.util.ArrayList;

/**
 * The runtime's array: a list that keeps its dimension
 */
public class Array extends ArrayList<Object>
{
	private final int dimension;

	public Array(int dimension, int initialCapacity)
	{
		super(initialCapacity);
		this.dimension = dimension;
	}
}
