package com.meldanor;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * True when both are null, or when a equals b.
	 */
	static boolean areEqual(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
