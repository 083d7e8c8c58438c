/*
 * Static factories that each return a new collection, empty or filled from another, which the
 * caller owns and may change.
 */
package ch.welrorel.javie.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Short factories for the collections, so callers need not repeat the type arguments.
 */
public class Util {

	public static <E> List<E> newList() {
		return new ArrayList<E>();
	}

	public static <E> List<E> newList(Collection<? extends E> c) {
		// Copies c in its iteration order, so later changes to c do not show in the list.
		return new ArrayList<E>(c);
	}

	public static <E> Set<E> newSet(Collection<? extends E> c) {
		// Elements equal by equals collapse to one and iteration order is not kept; the linked
		// variants below keep insertion order.
		return new HashSet<E>(c);
	}

	public static <E> LinkedHashSet<E> newLinkedHashSet() {
		return new LinkedHashSet<E>();
	}

	public static <K, V> Map<K, V> newMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	/**
	 * The private constructor stops instances from being made.
	 */
	private Util() {}

}
