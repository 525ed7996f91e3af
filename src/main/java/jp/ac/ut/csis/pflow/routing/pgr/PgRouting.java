package jp.ac.ut.csis.pflow.routing.pgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * route search with pgRouting (pgr_dijkstra) over the links of a query inside the box of the origin and the
 * destination widened by the query's range. The origin and the destination are snapped to the nearest node of a link
 * the query leaves open.
 */
public class PgRouting {
	/** railway links (railway.rail_link), both ways, cost = length (m) */
	public static final IPgrQuery RAILWAY_V2 = new IPgrQuery() {
		public String getTable() { return "railway.rail_link"; }
		public String getCost() { return "length"; }
		public String getReverseCost() { return "length"; }
		public double getRange() { return 3000d; }
	};

	/** links and costs */
	private IPgrQuery _query;

	/**
	 * @param query links and costs
	 */
	public PgRouting(IPgrQuery query) {
		_query = query;
	}

	/**
	 * search the route from (x0,y0) to (x1,y1).
	 * @param con connection to the database of the links
	 * @param x0 longitude of the origin
	 * @param y0 latitude of the origin
	 * @param x1 longitude of the destination
	 * @param y1 latitude of the destination
	 * @param withGeometry true: route points follow the links' geometry, false: route nodes only
	 * @return list of one route; null if there is none
	 */
	public List<Route> getRoutes(Connection con, double x0, double y0, double x1, double y1, boolean withGeometry) throws SQLException {
		double[] box = Network.widen(new double[] { x0, y0, x1, y1 }, _query.getRange());

		String table = _query.getTable();
		String cost = _query.getCost();
		String rcost = _query.getReverseCost();
		String links = table + " WHERE the_geom && ST_MakeEnvelope(%s, %s, %s, %s, 4326)";
		String edges = "SELECT gid AS id, source, target, " + cost + " AS cost, " + rcost + " AS reverse_cost FROM " + links;

		Object[] n0 = snap(con, links, cost, rcost, box, x0, y0);
		Object[] n1 = snap(con, links, cost, rcost, box, x1, y1);
		if (n0 == null || n1 == null) {
			return null;
		}
		List<LonLat> nodes = new ArrayList<LonLat>();
		if (n0[0].equals(n1[0])) {
			nodes.add((LonLat) n0[1]);
			nodes.add((LonLat) n1[1]);
		} else {
			String sql = "SELECT ST_X(p.geom), ST_Y(p.geom)"
					+ " FROM pgr_dijkstra(format(?, ?, ?, ?, ?), ?, ?, true) d JOIN " + table + " e ON e.gid = d.edge,"
					+ " LATERAL (SELECT CASE WHEN d.node = e.source THEN e.the_geom ELSE ST_Reverse(e.the_geom) END AS g) o,"
					+ " LATERAL ST_DumpPoints(CASE WHEN ? THEN o.g ELSE ST_MakeLine(ST_StartPoint(o.g), ST_EndPoint(o.g)) END) p"
					+ " ORDER BY d.seq, p.path[1]";
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, edges);
				for (int i = 0; i < 4; i++) {
					ps.setDouble(i + 2, box[i]);
				}
				ps.setLong(6, (Long) n0[0]);
				ps.setLong(7, (Long) n1[0]);
				ps.setBoolean(8, withGeometry);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						LonLat p = new LonLat(rs.getDouble(1), rs.getDouble(2));
						// consecutive links share their end points
						if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(p)) {
							nodes.add(p);
						}
					}
				}
			}
			if (nodes.isEmpty()) {
				return null;
			}
		}
		return Arrays.asList(new Route(nodes));
	}

	/**
	 * nearest node to (x,y) of the links in the box that are open in at least one direction.
	 * @return {node id (Long), node point (LonLat)}; null if there is no link
	 */
	private Object[] snap(Connection con, String links, String cost, String rcost, double[] box, double x, double y) throws SQLException {
		String sql = "SELECT n, ST_X(p), ST_Y(p) FROM ("
				+ "SELECT source::bigint AS n, ST_StartPoint(the_geom) AS p, " + cost + " AS c, " + rcost + " AS r FROM " + links
				+ " UNION ALL SELECT target::bigint, ST_EndPoint(the_geom), " + cost + ", " + rcost + " FROM " + links
				+ ") v WHERE c >= 0 OR r >= 0 ORDER BY p <-> ST_SetSRID(ST_MakePoint(?, ?), 4326) LIMIT 1";
		try (PreparedStatement ps = con.prepareStatement(sql.replace("%s", "?"))) {
			for (int i = 0; i < 8; i++) {
				ps.setDouble(i + 1, box[i % 4]);
			}
			ps.setDouble(9, x);
			ps.setDouble(10, y);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new Object[] { rs.getLong(1), new LonLat(rs.getDouble(2), rs.getDouble(3)) } : null;
			}
		}
	}
}
