package jp.ac.ut.csis.pflow.pt.interpolation;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import jp.ac.ut.csis.pflow.geom.STPoint;

/**
 * one subtrip line written by MapredPTParser(2): the key, a tab, then 33 tab-separated fields
 * (home, gender, age, work, office, dep zone, dep facility, dep time, arr zone, arr facility, arr time, purpose,
 * magfac1, magfac2, new pid, trip, #subtrips, subtrip, transport, route flag, subtrip dep time, subtrip arr time,
 * minutes, dep code, arr code, then lat and lon of the trip's dep and arr and of the subtrip's dep and arr).
 */
public class MidtermData {
	/** fields of the line; [0] is the key */
	private String[] _fields;
	/** departure of the subtrip */
	private STPoint _dep;
	/** arrival of the subtrip */
	private STPoint _arr;

	private MidtermData(String[] fields, STPoint dep, STPoint arr) {
		_fields = fields;
		_dep = dep;
		_arr = arr;
	}

	/**
	 * @param line output line of MapredPTParser(2)
	 * @return parsed data
	 * @throws IllegalArgumentException if a subtrip time does not parse
	 */
	public static MidtermData parse(String line) {
		String[] f = line.split("\t", -1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			STPoint dep = new STPoint(sdf.parse(f[21]), Double.parseDouble(f[31]), Double.parseDouble(f[30]));
			STPoint arr = new STPoint(sdf.parse(f[22]), Double.parseDouble(f[33]), Double.parseDouble(f[32]));
			return new MidtermData(f, dep, arr);
		} catch (ParseException exp) {
			throw new IllegalArgumentException(line, exp);
		}
	}

	/** @return person id (the new pid of the line) */
	public String getPID() {
		return _fields[15];
	}

	public String getTripNo() {
		return _fields[16];
	}

	public String getSubTripNo() {
		return _fields[18];
	}

	/** @return subtrip departure (lon/lat, time) */
	public STPoint getDepPoint() {
		return _dep;
	}

	/** @return subtrip arrival (lon/lat, time) */
	public STPoint getArrPoint() {
		return _arr;
	}

	/** @return transport code of the subtrip */
	public int getTransport() {
		return Integer.parseInt(_fields[19]);
	}

	public int getSex() {
		return Integer.parseInt(_fields[2]);
	}

	public int getAge() {
		return Integer.parseInt(_fields[3]);
	}

	public int getWork() {
		return Integer.parseInt(_fields[4]);
	}

	public int getPurpose() {
		return Integer.parseInt(_fields[12]);
	}

	public double getExfactor1() {
		return Double.parseDouble(_fields[13]);
	}

	public double getExfactor2() {
		return Double.parseDouble(_fields[14]);
	}

	/** @return home zone */
	public String getAddress() {
		return _fields[1];
	}
}
