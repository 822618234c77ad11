package com.jaltatia.tpplc.util;

import java.util.Locale;

public class StringUtils {
	public static boolean isEmpty(String src) {
		return src == null || src.equals("");
	}

	/**
	 * Returns 1 if src1 sorts after src2, 2 if before, 0 if equal over the shorter length,
	 * and 3 if either is empty.
	 */
	public static int compareIgnoreCase(String src1, String src2) {
		if (isEmpty(src1) || isEmpty(src2)) {
			return 3;
		}
		// Only the shorter length is compared, so "ab" and "ABC" give 0.
		int lenshort = Math.min(src1.length(), src2.length());
		src1 = src1.toUpperCase(Locale.getDefault());
		src2 = src2.toUpperCase(Locale.getDefault());
		int i = 0;
		while (i < lenshort) {
			if (src1.charAt(i) == src2.charAt(i)) {
				i++;
			} else {
				if (src1.charAt(i) > src2.charAt(i)) {
					return 1;
				} else {
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Compares by rank first; equal ranks fall back to the reversed result of
	 * {@link #compareIgnoreCase(String, String)}.
	 */
	public static int compareWithRank(int rank1, String src1, int rank2,
			String src2) {
		// Empty names return 3 before the ranks are looked at.
		if (isEmpty(src1) || isEmpty(src2)) {
			return 3;
		}
		if (rank1 > rank2) {
			return 1;
		} else if (rank1 < rank2) {
			return 2;
		} else {
			// With equal ranks the name order is inverted: "a" against "b" gives 2 from
			// compareIgnoreCase, so this returns 1.
			int ret = compareIgnoreCase(src1, src2);
			if (ret == 1) {
				return 2;
			} else if (ret == 2) {
				return 1;
			} else {
				return ret;
			}
		}
	}
}
