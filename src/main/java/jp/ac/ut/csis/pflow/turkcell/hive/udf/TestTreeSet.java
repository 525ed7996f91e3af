/*
 * Shows a TreeSet ordering and deduplicating two-element lists with a comparator on their first,
 * then second, elements.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class TestTreeSet {

	public static void main(String[] args) {
		TreeSet<List<String>> set = new TreeSet<>(Comparator.comparing((List<String> l) -> l.get(0)).thenComparing(l -> l.get(1)));
		set.add(Arrays.asList("1", "hoge"));
		set.add(Arrays.asList("3", "hoge"));
		set.add(Arrays.asList("2", "hoge"));
		// Compares equal to the first entry, so the set keeps three lists and prints them with
		// keys 1, 2, 3.
		set.add(Arrays.asList("1", "hoge"));
		for(List<String> list : set) {
			System.out.println(list);
		}

	}

}
