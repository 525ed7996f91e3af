package jp.ac.ut.csis.pflow.pt.parser;

import java.util.Date;
import java.util.List;

/**
 * one trip of one person in a person-trip survey
 */
public interface IPTMaster {

	/**
	 * category of routes of a link code
	 */
	public enum RouteType {
		/** stay (97) */
		STAY(0),
		/** walk, bicycle, motorbike, car, bus ... (1-10) */
		ROAD(1),
		/** railway (11, 12) */
		RAILWAY(2),
		/** toll road (100) */
		TOLLROAD(3),
		/** any other code */
		OTHER(9);

		/** flag written in the output */
		private int _flag;

		private RouteType(int flag) {
			_flag = flag;
		}

		public int getFlag() {
			return _flag;
		}
	}

	/** @return person id (numeric text) */
	public String getPid();

	/** @return expansion factor; (int) of it is the number of copies */
	public double getMagFac1();

	/** @return second expansion factor */
	public double getMagFac2();

	/** @return home zone */
	public String getHome();

	public int getGender();

	public int getAge();

	public int getWork();

	/** @return office zone, "" if none */
	public String getOffice();

	/** @return departure zone */
	public String getDepZone();

	/** @return arrival zone */
	public String getArrZone();

	/** @return facility type of the departure */
	public int getDepFacility();

	/** @return facility type of the arrival */
	public int getArrFacility();

	/** @return departure time of the first subtrip */
	public Date getDepTime();

	/** @return arrival time of the last subtrip */
	public Date getArrTime();

	/** @return purpose code, 99 for a stay */
	public int getPurpose();

	public List<PTLink> listSubtrips();

	public int countSubtrips();

	/**
	 * @param code link code 0-99, or 100 for every toll road
	 * @return route type, never null
	 */
	public RouteType getRouteType(int code);

	/** @return departure node of the first subtrip */
	public PTNode getDepNode();

	/** @return arrival node of the last subtrip */
	public PTNode getArrNode();

	/** @return survey day at 00:00:00.000 */
	public Date getPFlowDate();
}
