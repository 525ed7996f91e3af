/*
 * Hive aggregate that collects pairs of records, each a timestamp, position and three integer ids,
 * into one list of string columns sorted by timestamp. Hive calls init, then iterate for each
 * input row, terminatePartial and merge to combine partial lists, and terminate for the final
 * sorted list.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

public class TurkcellCdrArrayUDAF extends UDAF {

	public TurkcellCdrArrayUDAF() {
	}
	
	public static class TrajectoryArrayEvaluator implements UDAFEvaluator {
		private List<List<String>> _resultList;
		
		@Override
		public void init() {
			_resultList = new ArrayList<>();
		}
		
		/**
		 * Each call adds two records, one per endpoint, so n input rows yield 2n records.
		 */
		public boolean iterate(Text t0, Text lon0, Text lat0, IntWritable lac0, IntWritable cell0, IntWritable vid0,
				Text t1, Text lon1, Text lat1, IntWritable lac1, IntWritable cell1, IntWritable vid1) {
			if (_resultList == null) {
				_resultList = new ArrayList<>();
			}
			
			_resultList.add(makeColumns(t0, lon0, lat0, lac0, cell0, vid0));
			_resultList.add(makeColumns(t1, lon1, lat1, lac1, cell1, vid1));
			return true;
		}
		
		private List<String> makeColumns(Text t, Text x, Text y, IntWritable lac, IntWritable cell, IntWritable vid){
			List<String> cols = new ArrayList<>();
			cols.add(t.toString());
			// With either coordinate missing, the record keeps only its timestamp as a one-element
			// list.
			if(null != x && null != y) {
				cols.add(x.toString());
				cols.add(y.toString());
				cols.add(lac.toString());
				cols.add(cell.toString());
				cols.add(vid.toString());
			}
			return cols;
		}
		
		public List<List<String>> terminatePartial() {
			return _resultList;
		}
		
		public boolean merge(List<List<String>> other) {
			boolean isValid = false;
			if(isValid = (null != other)) {
				_resultList.addAll(other);
			}
			return isValid;
		}
		
		public List<List<String>> terminate() {
			// order records by their timestamp column
			Collections.sort(_resultList, new Comparator<List<String>>() {
				@Override
				public int compare(List<String> left, List<String> right) {
					String leftKey = left.get(0);
					String rightKey = right.get(0);
					// Plain string order, which equals time order only when all timestamps share
					// one fixed-width layout.
					return leftKey.compareTo(rightKey);
				}
			});
			return _resultList;
		}
	}
	
}
