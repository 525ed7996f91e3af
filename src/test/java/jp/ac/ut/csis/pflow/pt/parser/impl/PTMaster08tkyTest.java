package jp.ac.ut.csis.pflow.pt.parser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jp.ac.ut.csis.pflow.pt.parser.IPTMaster.RouteType;

import org.junit.jupiter.api.Test;

class PTMaster08tkyTest {

	/** the transport code ranges at their edges (MapredPTParserTest sees 1, 12, 97, 105 in the output) */
	@Test
	void routeTypes() {
		PTMaster08tky m = new PTMaster08tky();
		int[] codes = { 0, 10, 11, 100 };
		RouteType[] types = { RouteType.OTHER, RouteType.ROAD, RouteType.RAILWAY, RouteType.TOLLROAD };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(types[i], m.getRouteType(codes[i]));
		}
	}
}
