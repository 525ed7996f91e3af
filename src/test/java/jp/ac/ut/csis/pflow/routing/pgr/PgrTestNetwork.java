/*
 * Inserts the road and rail links described below into one PostgreSQL database, deletes them, and
 * opens connections to it. insert calls delete first, so a rerun after an aborted test does not
 * duplicate links. delete removes every road and rail row whose bounding box overlaps lon 137-138,
 * lat 35-36, which also takes any other rows in that area.
 */
package jp.ac.ut.csis.pflow.routing.pgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * a small network in lon 137-138, lat 35-36. Roads: A(137.5 35.5)-B(137.51 35.5) national road, one-way A to B;
 * A-D(137.505 35.505)-B city roads; B-C(137.52 35.5) expressway bent through (137.515 35.508); B-E(137.515 35.495)-C
 * city roads. Rail: (137.5 35.52)-(137.51 35.525)-(137.52 35.52).
 */
public class PgrTestNetwork {
	/**
	 * The && operator compares bounding boxes only, so a row matches when its envelope overlaps
	 * the area, even if the line itself does not.
	 */
	private static final String AREA = " WHERE the_geom && ST_MakeEnvelope(137, 35, 138, 36, 4326)";

	public static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "postgres", "postgres");
	}

	public static void insert(String db) throws SQLException {
		delete(db);
		try (Connection con = connect(db); Statement st = con.createStatement()) {
			// Link length is computed in metres from the geometry through the geography cast.
			// Nodes 80001-80005 are A to E, and only link 1, the national road, has oneway 1.
			st.execute("INSERT INTO data2503.drmallroad (linkid, source, target, roadtype, length, oneway, the_geom)"
					+ " SELECT l, s, t, r, ST_Length(g::geography), o, g FROM (VALUES"
					+ " ('1', 80001, 80002, 3, 1, 'LINESTRING(137.5 35.5,137.51 35.5)'),"
					+ " ('2', 80001, 80004, 7, 0, 'LINESTRING(137.5 35.5,137.505 35.505)'),"
					+ " ('3', 80004, 80002, 7, 0, 'LINESTRING(137.505 35.505,137.51 35.5)'),"
					+ " ('4', 80002, 80003, 1, 0, 'LINESTRING(137.51 35.5,137.515 35.508,137.52 35.5)'),"
					+ " ('5', 80002, 80005, 7, 0, 'LINESTRING(137.51 35.5,137.515 35.495)'),"
					+ " ('6', 80005, 80003, 7, 0, 'LINESTRING(137.515 35.495,137.52 35.5)')"
					+ ") v(l, s, t, r, o, w), ST_GeomFromText(w, 4326) g");
			st.execute("INSERT INTO railway.rail_link (linkid, source, target, linecode, length, the_geom)"
					+ " SELECT '1', 80101, 80102, 1, ST_Length(g::geography), g"
					+ " FROM ST_GeomFromText('LINESTRING(137.5 35.52,137.51 35.525,137.52 35.52)', 4326) g");
		}
	}

	public static void delete(String db) throws SQLException {
		try (Connection con = connect(db); Statement st = con.createStatement()) {
			st.execute("DELETE FROM data2503.drmallroad" + AREA);
			st.execute("DELETE FROM railway.rail_link" + AREA);
		}
	}
}
