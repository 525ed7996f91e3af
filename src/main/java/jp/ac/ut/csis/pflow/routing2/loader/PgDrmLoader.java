package jp.ac.ut.csis.pflow.routing2.loader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * Loads DRM road links (data2503.drmallroad, data2403.drmallroad) from PostGIS.
 * A box is widened by a margin of 1000 m (a DrmQueryCondition by its own width);
 * a DrmQueryCondition may keep some road types (column roadtype) only.
 */
public class PgDrmLoader extends APgNetworkLoader {
	/** links intersecting a box */
	private static final String SQL_BOX = "select linkid,source,target,roadtype,length,oneway,the_geom from %s where ST_Intersects(the_geom,ST_MakeEnvelope(?,?,?,?,4326))";
	/** road type filter */
	private static final String SQL_ROADTYPES = " and roadtype = any(?)";

	public PgDrmLoader(String tableName) {
		super(tableName);
	}

	public String getTableName() {
		return _tableName;
	}

	/**
	 * @return {minLon,minLat,maxLon,maxLat} of the points
	 */
	public static double[] createRect(List<? extends LonLat> points) {
		double[] rect = createRect(points.get(0));
		for (LonLat p : points) {
			rect[0] = Math.min(rect[0], p.getLon());
			rect[1] = Math.min(rect[1], p.getLat());
			rect[2] = Math.max(rect[2], p.getLon());
			rect[3] = Math.max(rect[3], p.getLat());
		}
		return rect;
	}

	/**
	 * @return {lon,lat,lon,lat}
	 */
	public static double[] createRect(LonLat p) {
		return new double[] { p.getLon(), p.getLat(), p.getLon(), p.getLat() };
	}

	/**
	 * Loads the whole table with the links' polylines.
	 */
	public Network load(Connection con) throws SQLException {
		return load(new Network(false, true), con, String.format("select * from %s", _tableName), true);
	}

	/**
	 * Loads the links in the box widened by the margin.
	 * @param bbox {x0,y0,x1,y1}, corners in any order
	 * @param withGeometry true = keep each link's polyline
	 */
	public Network load(Connection con, double[] bbox, boolean withGeometry) throws SQLException {
		return load(new Network(false, withGeometry), con, String.format(SQL_BOX, _tableName), bbox, MARGIN, null, withGeometry);
	}

	/**
	 * Adds the links the condition selects to net.
	 */
	public Network load(Network net, Connection con, DrmQueryCondition cond) throws SQLException {
		String sql = String.format(SQL_BOX, _tableName) + (cond._roadTypes == null ? "" : SQL_ROADTYPES);
		return load(net, con, sql, cond._rect, cond._width, cond._roadTypes, cond._withGeometry);
	}

	/**
	 * Adds the links the caller's SQL returns (columns of the table, maybe joined) to net.
	 */
	public Network load(Network net, Connection con, String sql, boolean withGeometry) throws SQLException {
		return load(net, con, sql, null, 0, null, withGeometry);
	}
}
