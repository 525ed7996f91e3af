package jp.ac.ut.csis.pflow.pt.parser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * base of the person-trip record parsers: subclasses fill the fields in reset.
 * Departure and arrival (time and node) are those of the first and the last subtrip.
 */
public abstract class APTMaster implements IPTMaster, Cloneable {

	/** zone allocator */
	private static final PTLocations ALLOCATOR = new PTLocations();

	protected String _pid;
	protected double _magFac1;
	protected double _magFac2;
	protected String _home;
	protected int _gender;
	protected int _age;
	protected int _work;
	protected String _office;
	protected String _depZone;
	protected String _arrZone;
	protected int _depFacility;
	protected int _arrFacility;
	protected int _purpose;
	protected List<PTLink> _subtrips;

	/**
	 * parse one line of trip data
	 * @param line a raw line
	 */
	public abstract void reset(String line);

	public PTLocations getAllocator() {
		return ALLOCATOR;
	}

	@Override
	public APTMaster clone() {
		try {
			return (APTMaster) super.clone();
		} catch (CloneNotSupportedException exp) {
			throw new InternalError(exp);
		}
	}

	public void setSubtrips(List<PTLink> subtrips) {
		_subtrips = subtrips;
	}

	public void setPurpose(int purpose) {
		_purpose = purpose;
	}

	@Override
	public String getPid() {
		return _pid;
	}

	@Override
	public double getMagFac1() {
		return _magFac1;
	}

	@Override
	public double getMagFac2() {
		return _magFac2;
	}

	@Override
	public String getHome() {
		return _home;
	}

	@Override
	public int getGender() {
		return _gender;
	}

	@Override
	public int getAge() {
		return _age;
	}

	@Override
	public int getWork() {
		return _work;
	}

	@Override
	public String getOffice() {
		return _office;
	}

	@Override
	public String getDepZone() {
		return _depZone;
	}

	@Override
	public String getArrZone() {
		return _arrZone;
	}

	@Override
	public int getDepFacility() {
		return _depFacility;
	}

	@Override
	public int getArrFacility() {
		return _arrFacility;
	}

	@Override
	public Date getDepTime() {
		return getDepNode().getTimeStamp();
	}

	@Override
	public Date getArrTime() {
		return getArrNode().getTimeStamp();
	}

	@Override
	public int getPurpose() {
		return _purpose;
	}

	@Override
	public List<PTLink> listSubtrips() {
		return _subtrips;
	}

	@Override
	public int countSubtrips() {
		return _subtrips.size();
	}

	/**
	 * 1-10 road, 11-12 railway, 97 stay, 100 toll road, others OTHER
	 */
	@Override
	public RouteType getRouteType(int code) {
		if (code == 97) {
			return RouteType.STAY;
		} else if (code == 100) {
			return RouteType.TOLLROAD;
		} else if (code == 11 || code == 12) {
			return RouteType.RAILWAY;
		}
		return 1 <= code && code <= 10 ? RouteType.ROAD : RouteType.OTHER;
	}

	@Override
	public PTNode getDepNode() {
		return _subtrips.get(0).getDepNode();
	}

	@Override
	public PTNode getArrNode() {
		return _subtrips.get(_subtrips.size() - 1).getArrNode();
	}

	@Override
	public Date getPFlowDate() {
		return DateUtils.truncate(getDepTime(), Calendar.DATE);
	}
}
