/*
 * Hive aggregate that gathers rows of mode, start time, end time and trajectory into a list of
 * four-string lists and returns them sorted by the start-time column. merge concatenates the
 * partial lists from terminatePartial, and terminate sorts the combined list.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;
import org.apache.hadoop.io.Text;

public class ZdcGpsTripArrayUDAF extends UDAF
{
	public static class TrajectoryArrayEvaluator implements UDAFEvaluator
	{
		private List<List<String>> _resultList;

		public void init()
		{
			_resultList = new ArrayList<>();
			return;
		}

		public boolean iterate(Text mode, Text startTime, Text endTime, Text traj)
		{
			List<String> cols = new ArrayList<>();
			cols.add(mode.toString());
			cols.add(startTime.toString());
			cols.add(endTime.toString());
			cols.add(traj.toString());

			if (_resultList == null) {
				_resultList = new ArrayList<>();
			}
			_resultList.add(cols);
			return true;
		}

		public List<List<String>> terminatePartial()
		{
			return _resultList;
		}

		public boolean merge(List<List<String>> resultList)
		{
			boolean isValid = false;
			// A null partial is ignored and reported by returning false.
			if (isValid = (resultList != null)) {
				_resultList.addAll(resultList);
			}
			return isValid;
		}

		public List<List<String>> terminate()
		{
			// The sort compares column 1 as plain strings, which is chronological only when every
			// start time uses the same fixed-width, zero-padded format.
			Collections.sort(_resultList, new Comparator<List<String>>()
			{
				@Override
				public int compare(List<String> a, List<String> b)
				{
					String ta = a.get(1);
					String tb = b.get(1);
					return ta.compareTo(tb);
				}
			});

			return _resultList;
		}
	}
}
