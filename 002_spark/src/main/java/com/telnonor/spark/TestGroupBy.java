/*
 * Standalone demo of ordering reporting periods: annual periods come first, newest year first,
 * followed by all others in descending key order. Period splits a text such as 2020Q1 into a
 * four-character year and the remaining suffix. In the key it rewrites LTM to 0000, so LTM periods
 * sort after dated quarters.
 */
package com.telnonor.spark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TestGroupBy {

	public static void main(String[] args) {
		List<Period> periodList = new ArrayList<>();

		periodList.add(new Period("2019Annual"));
		periodList.add(new Period("2020Q1"));
		periodList.add(new Period("LTMQ2"));
		periodList.add(new Period("2020Annual"));
		periodList.add(new Period("2020Q4"));
		periodList.add(new Period("2019Q4"));

		List<Period> sortedList = new ArrayList<>();
		ArrayList<Period> annualPeriodList = new ArrayList<>();
		ArrayList<Period> quarterPeriodList = new ArrayList<>();
		periodList.forEach(e -> {
			// Classification looks only at the suffix, everything after the fourth character.
			// 2019Annual has suffix Annual, while LTMQ2 has suffix 2 and goes to the quarter list.
			if (e.getSuffix().endsWith("Annual")) {
				annualPeriodList.add(e);
			} else {
				quarterPeriodList.add(e);
			}
		});
		// Years compare as strings, which matches numeric order for four-digit years, so
		// 2020Annual precedes 2019Annual.
		Collections.sort(annualPeriodList, Comparator.comparing(Period::getYear).reversed());
		// Descending key order gives 2020Q4, 2020Q1, 2019Q4, 0000Q2, because '0' sorts below '2'
		// and the LTM period lands last.
		Collections.sort(quarterPeriodList, Comparator.comparing(Period::getKey).reversed());
		sortedList.addAll(annualPeriodList);
		sortedList.addAll(quarterPeriodList);
	}

	static class Period {
		private String key;
		private String year;
		private String suffix;

		public String getYear() {
			return year;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Texts shorter than four characters make substring throw StringIndexOutOfBoundsException.
		 * Year and suffix come from the unrewritten text, so LTMQ2 gets year LTMQ.
		 */
		public Period(String keyString) {
			key = keyString.replace("LTM", "0000");
			year = keyString.substring(0, 4);
			suffix = keyString.substring(4, keyString.length());
		}

		public final String getSuffix() {
			return suffix;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Period period = (Period) o;

			if (suffix != null ? !suffix.equals(period.suffix)
					: period.suffix != null)
				return false;
			if (key != null ? !key.equals(period.key) : period.key != null)
				return false;
			return year != null ? year.equals(period.year)
					: period.year == null;

		}

		@Override
		public int hashCode() {
			int result = key != null ? key.hashCode() : 0;
			result = 31 * result + (year != null ? year.hashCode() : 0);
			result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			// Rebuilds the original text from year and suffix, not from the rewritten key.
			return year + suffix;
		}
	}
}
