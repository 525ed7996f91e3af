package jp.ac.ut.csis.pflow.pt.parser2;

import jp.ac.ut.csis.pflow.pt.parser.PTNode;

/**
 * draws points for person-trip zones: the same tables and rules as pt.parser.PTLocations
 */
public class PTLocations {
	/** the allocator of pt.parser */
	private jp.ac.ut.csis.pflow.pt.parser.PTLocations _locations = new jp.ac.ut.csis.pflow.pt.parser.PTLocations();

	/**
	 * a random point of the zone for the purpose (99 = home or departure), new at each call
	 * @param zone zone code
	 * @param purpose purpose code
	 * @return node without time, null on failure
	 */
	public PTNode allocate(String zone, int purpose) {
		return _locations.allocate(zone, purpose);
	}

	/**
	 * a representative point of the zone
	 * @param zone zone code
	 * @return node without time, null on failure
	 */
	public PTNode resolveZone(String zone) {
		return _locations.resolveZone(zone);
	}

	public int[] getPurposeOfGoingHome() {
		return _locations.getPurposeOfGoingHome();
	}
}
