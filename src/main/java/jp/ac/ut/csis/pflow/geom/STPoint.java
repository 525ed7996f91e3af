package jp.ac.ut.csis.pflow.geom;

import java.util.Date;
import java.util.Objects;

/**
 * a position with a time: a single timestamp, or a time span (a stay)
 *
 */
public class STPoint extends LonLat {

	private static final long serialVersionUID = 1L;

	/** start time (the time of a timestamp point) */
	private Date _dtStart;
	/** end time (the time of a timestamp point) */
	private Date _dtEnd;
	/** true for a single timestamp */
	private boolean _isTimeStamp;

	/**
	 * timestamp point
	 * @param timeStamp time
	 * @param lon longitude
	 * @param lat latitude
	 */
	public STPoint(Date timeStamp, double lon, double lat) {
		super(lon, lat);
		setTimeStamp(timeStamp);
	}

	/**
	 * span point
	 * @param dtStart start time
	 * @param dtEnd end time
	 * @param lon longitude
	 * @param lat latitude
	 */
	public STPoint(Date dtStart, Date dtEnd, double lon, double lat) {
		super(lon, lat);
		setTimeSpan(dtStart, dtEnd);
	}

	/**
	 * duration between two times
	 * @param from from
	 * @param to to
	 * @return to - from in milliseconds
	 */
	public static long getDuration(Date from, Date to) {
		return to.getTime() - from.getTime();
	}

	public boolean isTimeStamp() {
		return _isTimeStamp;
	}

	/**
	 * @return the time of a timestamp point, the start of a span point
	 */
	public Date getTimeStamp() {
		return _dtStart;
	}

	public Date getDtStart() {
		return _dtStart;
	}

	public Date getDtEnd() {
		return _dtEnd;
	}

	/**
	 * make this a timestamp point
	 * @param t time
	 */
	public void setTimeStamp(Date t) {
		_dtStart = t;
		_dtEnd = t;
		_isTimeStamp = true;
	}

	/**
	 * make this a span point
	 * @param start start time
	 * @param end end time
	 */
	public void setTimeSpan(Date start, Date end) {
		_dtStart = start;
		_dtEnd = end;
		_isTimeStamp = false;
	}

	/**
	 * @param t time
	 * @return true if start <= t <= end
	 */
	public boolean intersects(Date t) {
		return !t.before(_dtStart) && !t.after(_dtEnd);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof STPoint) || !super.equals(obj)) {
			return false;
		}
		STPoint p = (STPoint) obj;
		return _isTimeStamp == p._isTimeStamp && Objects.equals(_dtStart, p._dtStart) && Objects.equals(_dtEnd, p._dtEnd);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(_dtStart, _dtEnd);
	}

	@Override
	public String toString() {
		return _isTimeStamp ? _dtStart + "," + super.toString() : _dtStart + "," + _dtEnd + "," + super.toString();
	}
}
