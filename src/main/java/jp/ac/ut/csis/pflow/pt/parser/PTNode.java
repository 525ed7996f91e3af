package jp.ac.ut.csis.pflow.pt.parser;

import java.util.Date;

import jp.ac.ut.csis.pflow.geom.STPoint;

/**
 * a node of a person trip: a timestamped point with the code of the station or interchange
 */
public class PTNode extends STPoint {

	private static final long serialVersionUID = 1L;

	/** station or interchange code */
	private String _code;

	/**
	 * @param t time
	 * @param lon longitude
	 * @param lat latitude
	 * @param code station or interchange code
	 */
	public PTNode(Date t, double lon, double lat, String code) {
		super(t, lon, lat);
		_code = code;
	}

	public String getCode() {
		return _code;
	}

	@Override
	public PTNode clone() {
		return new PTNode(getTimeStamp(), getLon(), getLat(), _code);
	}
}
