package jp.ac.ut.csis.pflow.pt.parser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.text.SimpleDateFormat;

import jp.ac.ut.csis.pflow.pt.parser.IPTMaster.RouteType;

import org.junit.jupiter.api.Test;

class PTMaster08tkyTest {

	@Test
	void subtripsAndRouteTypes() {
		PTMaster08tky m = new PTMaster08tky();
		m.reset("7,2.6,1.5,i9a,1,35,2,,i9a,i9b,1,2,1,1,2008-10-01 08:00:00,139.1,35.1,,2008-10-01 08:10:00,139.2,35.2,,"
				+ "12,2008-10-01 08:10:00,139.2,35.2,S1,2008-10-01 08:50:59,139.5,35.5,S2");
		assertEquals(2, m.countSubtrips());
		assertSame(m.listSubtrips().get(0).getDepNode(), m.getDepNode());
		assertSame(m.listSubtrips().get(1).getArrNode(), m.getArrNode());
		assertEquals(40, m.listSubtrips().get(1).getDurationInMinute());
		assertEquals("S1 139.5 35.5 i9b", m.listSubtrips().get(1).getDepNode().getCode() + " " + m.getArrNode().getLon() + " " + m.getArrNode().getLat() + " " + m.getArrZone());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2008-10-01 00:00:00 2008-10-01 08:00:00 2008-10-01 08:50:59", sdf.format(m.getPFlowDate()) + " " + sdf.format(m.getDepTime()) + " " + sdf.format(m.getArrTime()));
		int[] codes = { 0, 1, 10, 11, 12, 97, 100 };
		RouteType[] types = { RouteType.OTHER, RouteType.ROAD, RouteType.ROAD, RouteType.RAILWAY, RouteType.RAILWAY, RouteType.STAY, RouteType.TOLLROAD };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(types[i], m.getRouteType(codes[i]));
		}
	}
}
