package jp.ac.ut.csis.pflow.pt.parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * draws points for person-trip zones from pt.zone_point and pt.zone (through DBCPLoader)
 */
public class PTLocations {
	/** logger */
	private static final Log LOGGER = LogFactory.getLog(PTLocations.class);
	/** purpose codes of going home */
	private static final int[] PURPOSE_OF_GOING_HOME = { 3 };

	/**
	 * a random point of the zone for the purpose (99 = home or departure), new at each call
	 * @param zone zone code
	 * @param purpose purpose code
	 * @return node without time, null on failure
	 */
	public PTNode allocate(String zone, int purpose) {
		return query("SELECT ST_X(the_geom), ST_Y(the_geom) FROM pt.zone_point WHERE zonecode = ? AND purpose = ? ORDER BY random() LIMIT 1", zone, purpose);
	}

	/**
	 * a representative point of the zone
	 * @param zone zone code
	 * @return node without time, null on failure
	 */
	public PTNode resolveZone(String zone) {
		return query("SELECT ST_X(p), ST_Y(p) FROM (SELECT ST_PointOnSurface(the_geom) AS p FROM pt.zone WHERE zonecode = ?) t", zone);
	}

	public int[] getPurposeOfGoingHome() {
		return PURPOSE_OF_GOING_HOME;
	}

	private PTNode query(String sql, Object... params) {
		try (Connection con = DBCPLoader.getPgSQLConnection()) {
			if (con == null) {
				return null;
			}
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? new PTNode(null, rs.getDouble(1), rs.getDouble(2), null) : null;
				}
			}
		} catch (SQLException exp) {
			LOGGER.error("fail to query zone points", exp);
			return null;
		}
	}
}
