/*
 * Adds and removes collection elements by reference (==) instead of equals(), so two distinct
 * objects that are equal still count as different.
 */
package com.draradex.locationengine.lib.util;

import java.util.Collection;
import java.util.Iterator;

public final class IdentityCollections {
	/**
	 * Returns true only when no identical element was found and obj was added. The check is a
	 * linear scan.
	 */
	public static boolean addIfAbsent(Collection col, Object obj) {
		boolean found = false;

		for (Object o : col) {
			if (obj == o) {
				found = true;
				break;
			}
		}

		if (!found) {
			col.add(obj);
		}

		return !found;
	}

	/**
	 * Removes only the first identical element, through the iterator's remove(). Returns whether
	 * an element was removed.
	 */
	public static boolean removeByIdentity(Collection col, Object o) {
		boolean found = false;

		for(Iterator itr = col.iterator(); itr.hasNext();) {
			Object o1 = itr.next();

			if (o == o1) {
				itr.remove();
				found = true;
				break;
			}
		}

		return found;
	}
}
