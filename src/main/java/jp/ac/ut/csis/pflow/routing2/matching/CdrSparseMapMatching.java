package jp.ac.ut.csis.pflow.routing2.matching;

import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

/**
 * sparse map matching of CDR points, with one radius per point (its Voronoi cell)
 */
public class CdrSparseMapMatching extends SparseMapMatching {

	public CdrSparseMapMatching(Dijkstra logic) {
		super(logic);
	}

	/**
	 * @param network network (not changed)
	 * @param cdrs CDR points
	 * @param radii radius (m) of each point
	 * @return route, or null on failure
	 */
	public Route runSparseMapMatching(Network network, List<STPoint> cdrs, List<Double> radii) {
		return runMatching(network, cdrs, radii);
	}
}
