package jp.ac.ut.csis.pflow.routing2.loader;

import java.sql.Connection;
import java.sql.SQLException;

import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * Loads OSM road links (osm.japan_road, india.osm_road_available) from PostGIS.
 * A box is widened by a margin of 1000 m.
 */
public class PgOsmLoader extends APgNetworkLoader {
	/** links intersecting a box */
	private static final String SQL_BOX = "select linkid,source,target,0 as roadtype,length,oneway,the_geom from %s where ST_Intersects(the_geom,ST_MakeEnvelope(?,?,?,?,4326))";

	public PgOsmLoader(String tableName) {
		super(tableName);
	}

	/**
	 * Loads the links in the box widened by the margin.
	 * @param bbox {x0,y0,x1,y1}, corners in any order
	 * @param withGeometry true = keep each link's polyline
	 */
	public Network load(Connection con, double[] bbox, boolean withGeometry) throws SQLException {
		return load(new Network(false, withGeometry), con, String.format(SQL_BOX, _tableName), bbox, MARGIN, null, withGeometry);
	}
}
