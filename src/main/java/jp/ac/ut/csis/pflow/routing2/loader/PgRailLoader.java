package jp.ac.ut.csis.pflow.routing2.loader;

import java.sql.Connection;
import java.sql.SQLException;

import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * Loads rail links (railway.rail_link) from PostGIS, with their polylines; every link runs both ways.
 */
public class PgRailLoader {
	/** all links */
	private static final String SQL_ALL = "select linkid,source,target,0 as roadtype,length,0 as oneway,the_geom from railway.rail_link";
	/** links intersecting a box */
	private static final String SQL_BOX = SQL_ALL + " where ST_Intersects(the_geom,ST_MakeEnvelope(?,?,?,?,4326))";

	/**
	 * @param conds boxes (DrmQueryCondition) to load; an empty array loads the whole network
	 */
	public Network load(Connection con, QueryCondition[] conds) throws SQLException {
		Network net = new Network(false, true);
		if (conds.length == 0) {
			return load(net, con);
		}
		for (QueryCondition cond : conds) {
			DrmQueryCondition c = (DrmQueryCondition) cond;
			APgNetworkLoader.load(net, con, SQL_BOX, c._rect, c._width, null, true);
		}
		return net;
	}

	/**
	 * Adds the whole rail network to net.
	 */
	public Network load(Network net, Connection con) throws SQLException {
		return APgNetworkLoader.load(net, con, SQL_ALL, null, 0, null, true);
	}
}
