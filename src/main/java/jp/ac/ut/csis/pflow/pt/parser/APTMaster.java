package jp.ac.ut.csis.pflow.pt.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.text.StrTokenizer;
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

	/**
	 * read one line of the person-trip CSV of PTMaster08tky (parser and parser2): one trip of one person.
	 * <pre>
	 *  0 pid (numeric)       5 age               10 departure facility type
	 *  1 expansion factor 1  6 work              11 arrival facility type
	 *  2 expansion factor 2  7 office zone ("")  12 purpose (3 = going home; 99 is kept for stays)
	 *  3 home zone           8 departure zone
	 *  4 gender              9 arrival zone
	 * 13- the subtrips, 9 columns each:
	 *     link code, dep time, dep lon, dep lat, dep code, arr time, arr lon, arr lat, arr code
	 * </pre>
	 * Times are yyyy-MM-dd HH:mm:ss. Link codes: 1-10 road, 11-12 railway, 100 + code toll road.
	 * Codes are station or interchange codes ("" otherwise).
	 * The trip's departure and arrival are those of its first and last subtrip.
	 * e.g. 1,2.0,1.0,Z1,1,35,2,,Z1,Z2,1,2,1,1,2008-10-01 08:00:00,139.1,35.1,,2008-10-01 08:30:00,139.2,35.2,
	 * @param line a raw line
	 */
	protected void reset08tky(String line) {
		String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
		_pid = tokens[0];
		_magFac1 = Double.parseDouble(tokens[1]);
		_magFac2 = Double.parseDouble(tokens[2]);
		_home = tokens[3];
		_gender = Integer.parseInt(tokens[4]);
		_age = Integer.parseInt(tokens[5]);
		_work = Integer.parseInt(tokens[6]);
		_office = tokens[7];
		_depZone = tokens[8];
		_arrZone = tokens[9];
		_depFacility = Integer.parseInt(tokens[10]);
		_arrFacility = Integer.parseInt(tokens[11]);
		_purpose = Integer.parseInt(tokens[12]);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<PTLink> subtrips = new ArrayList<PTLink>();
		try {
			for (int i = 13; i + 8 < tokens.length; i += 9) {
				PTNode dep = new PTNode(sdf.parse(tokens[i + 1]), Double.parseDouble(tokens[i + 2]), Double.parseDouble(tokens[i + 3]), tokens[i + 4]);
				PTNode arr = new PTNode(sdf.parse(tokens[i + 5]), Double.parseDouble(tokens[i + 6]), Double.parseDouble(tokens[i + 7]), tokens[i + 8]);
				int minutes = (int) (PTNode.getDuration(dep.getTimeStamp(), arr.getTimeStamp()) / 60000);
				subtrips.add(new PTLink(dep, arr, Integer.parseInt(tokens[i]), minutes));
			}
		} catch (ParseException exp) {
			throw new IllegalArgumentException(line, exp);
		}
		setSubtrips(subtrips);
	}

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
