package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.sql.Connection;
import java.sql.SQLException;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.routing2.loader.PgRailLoader;
import jp.ac.ut.csis.pflow.routing2.loader.QueryCondition;
import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * Loads the whole rail network (railway.rail_link) over a connection of its own.
 */
public class PgRailwayLoader {
	/** database */
	private PgLoader _loader;

	public PgRailwayLoader(PgLoader loader) {
		_loader = loader;
	}

	public Network load() throws SQLException {
		try (Connection con = _loader.getConnection()) {
			return new PgRailLoader().load(con, new QueryCondition[0]);
		}
	}
}
