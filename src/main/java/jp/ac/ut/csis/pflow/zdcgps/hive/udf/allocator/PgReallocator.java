package jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reallocates a location to a POI of the table poi.poi(area, the_geom Point 4326) within a radius (m).
 */
public class PgReallocator extends AReallocator {
	private static final Log LOGGER = LogFactory.getLog(PgReallocator.class);
	/** POIs within the given distance (m) of the point */
	private static final String QUERY = "SELECT ST_X(the_geom), ST_Y(the_geom), area FROM poi.poi "
			+ "WHERE ST_DWithin(the_geom::geography, ST_SetSRID(ST_MakePoint(?, ?), 4326)::geography, ?)";

	private PgLoader _loader;
	private Random _random;

	public PgReallocator(PgLoader loader) {
		_loader = loader;
		_random = new Random();
	}

	/**
	 * @return a POI within threshold (m) of point, or null when none is found or the query fails
	 */
	@Override
	public POI reallocate(LonLat point, double threshold) {
		List<POI> pois = new ArrayList<POI>();
		List<Double> areas = new ArrayList<Double>();
		double total = 0d;
		try (Connection con = _loader.getConnection()) {
			if ( con == null )
				return null;
			try (PreparedStatement ps = con.prepareStatement(QUERY)) {
				ps.setDouble(1, point.getLon());
				ps.setDouble(2, point.getLat());
				ps.setDouble(3, threshold);
				try (ResultSet rs = ps.executeQuery()) {
					while ( rs.next() ) {
						pois.add(new POI(rs.getDouble(1), rs.getDouble(2)));
						areas.add(rs.getDouble(3));
						total += rs.getDouble(3);
					}
				}
			}
		} catch ( SQLException exp ) {
			LOGGER.error("fail to query POI", exp);
			return null;
		}
		if ( pois.isEmpty() )
			return null;

		// AREA_PROB
		double r = _random.nextDouble() * total;
		for ( int i = 0; i < pois.size(); i++ ) {
			r -= areas.get(i);
			if ( r < 0 )
				return pois.get(i);
		}
		return pois.get(pois.size() - 1);
	}
}
