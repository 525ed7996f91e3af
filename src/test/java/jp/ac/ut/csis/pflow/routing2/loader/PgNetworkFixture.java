/*
 * Writes one test network into four road tables, the rail table and two bound tables of a
 * database, and deletes it again. Each road table gets the same five links from ROADS, with the
 * road class in a roadtype column for tables whose name contains drm and in highway otherwise.
 * Link lengths are computed in metres from the geometry. insert runs delete first; delete finds
 * road and rail rows by the 7135 linkid prefix and bound rows by envelope overlap with lon
 * 135-136, lat 34-35.
 */
package jp.ac.ut.csis.pflow.routing2.loader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A small road and rail network (and a bound polygon) in lon 135-136, lat 34-35, inserted into every table of a database.
 * Roads: 7135001 (135.5,34.5) -101-> 002 (135.505,34.5) -102-> 003 (135.51,34.5);
 * 103 joins 003 and 004 (135.51,34.505), one-way 004 to 003 (oneway 2); 104 joins 002 and 004, road type 7;
 * 105 lies 14 km away. Link 101 bends through (135.5025,34.501). Rail: 7135011 -201-> 012 -202-> 013 along lat 34.51.
 */
public class PgNetworkFixture {
	/**
	 * insert and delete both loop over this list, so a table added here needs linkid, source,
	 * target, length, oneway and the_geom, plus a roadtype or highway column.
	 */
	private static final String[] ROAD_TABLES = { "data2503.drmallroad", "data2403.drmallroad", "osm.japan_road", "india.osm_road_available" };
	private static final String[] BOUND_TABLES = { "kanto.kanto_bounds", "shikoku.shikoku_bounds" };
	/**
	 * Columns are linkid, source, target, road class, oneway and WKT; oneway is 2 only for 103,
	 * which is one-way from its target 004 back to its source 003.
	 */
	private static final String ROADS = "(values ('7135101',7135001,7135002,3,0,'LINESTRING(135.5 34.5,135.5025 34.501,135.505 34.5)'),"
			+ "('7135102',7135002,7135003,3,0,'LINESTRING(135.505 34.5,135.51 34.5)'),"
			+ "('7135103',7135003,7135004,3,2,'LINESTRING(135.51 34.5,135.51 34.505)'),"
			+ "('7135104',7135002,7135004,7,0,'LINESTRING(135.505 34.5,135.51 34.505)'),"
			+ "('7135105',7135005,7135006,3,0,'LINESTRING(135.6 34.6,135.601 34.6)')) v(i,s,t,r,o,w)";
	private static final String RAILS = "(values ('7135201',7135011,7135012,'LINESTRING(135.5 34.51,135.51 34.51)'),"
			+ "('7135202',7135012,7135013,'LINESTRING(135.51 34.51,135.52 34.51)')) v(i,s,t,w)";
	/** the bound polygon as hex WKB */
	public static final String BOUND_WKB = "0103000000010000000500000048e17a14aeef60401f85eb51b83e4140295c8fc2f5f060401f85eb51b83e4140295c8fc2f5f06040c3f5285c8f42414048e17a14aeef6040c3f5285c8f42414048e17a14aeef60401f85eb51b83e4140";

	public static void insert(String db) throws SQLException {
		delete(db);
		try (Connection con = connect(db); Statement stmt = con.createStatement()) {
			for (String table : ROAD_TABLES) {
				String type = table.contains("drm") ? "roadtype" : "highway";
				stmt.executeUpdate(String.format("insert into %s (linkid,source,target,%s,length,oneway,the_geom) select i,s,t,r,"
						+ "ST_Length(ST_GeomFromText(w,4326)::geography),o,ST_GeomFromText(w,4326) from %s", table, type, ROADS));
			}
			stmt.executeUpdate("insert into railway.rail_link (linkid,source,target,linecode,length,the_geom) select i,s,t,1,"
					+ "ST_Length(ST_GeomFromText(w,4326)::geography),ST_GeomFromText(w,4326) from " + RAILS);
			for (String table : BOUND_TABLES) {
				// decode turns the hex text into bytes, which ST_GeomFromWKB reads in SRID 4326.
				stmt.executeUpdate(String.format("insert into %s (geom) values (ST_GeomFromWKB(decode('%s','hex'),4326))", table, BOUND_WKB));
			}
		}
	}

	public static void delete(String db) throws SQLException {
		try (Connection con = connect(db); Statement stmt = con.createStatement()) {
			for (String table : ROAD_TABLES) {
				// %% in the format string yields one %, giving a LIKE match on the 7135 prefix.
				stmt.executeUpdate(String.format("delete from %s where linkid like '7135%%'", table));
			}
			stmt.executeUpdate("delete from railway.rail_link where linkid like '7135%'");
			for (String table : BOUND_TABLES) {
				stmt.executeUpdate(String.format("delete from %s where geom && ST_MakeEnvelope(135,34,136,35,4326)", table));
			}
		}
	}

	public static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "postgres", "postgres");
	}
}
