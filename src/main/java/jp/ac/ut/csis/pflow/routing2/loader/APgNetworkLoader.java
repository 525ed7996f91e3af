package jp.ac.ut.csis.pflow.routing2.loader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;

import org.apache.commons.lang.ArrayUtils;
import org.postgis.Geometry;
import org.postgis.PGgeometry;

/**
 * Base of the loaders that read links from a PostGIS table into a Network.
 * The query returns the columns linkid, source, target, roadtype, length (m), oneway and the_geom (LineString, SRID 4326);
 * oneway is 0 (both ways), 1 (source to target only) or 2 (target to source only: the link is turned round).
 * The nodes' coordinates are the ends of the_geom.
 */
abstract class APgNetworkLoader {
	/** margin (m) a box is widened by, so that a point or an O/D pair still finds the links nearby */
	protected static final double MARGIN = 1000d;

	/** table name */
	protected String _tableName;

	protected APgNetworkLoader(String tableName) {
		_tableName = tableName;
	}

	/**
	 * Runs sql and adds a link for each row to net. Its parameters, if bbox is not null, are the 4 values of
	 * the box widened by width, then the road types (if not null).
	 * @param withGeometry true = keep the links' polylines
	 */
	static Network load(Network net, Connection con, String sql, double[] bbox, double width, int[] roadTypes, boolean withGeometry) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			if (bbox != null) {
				double[] rect = Network.widen(bbox, width);
				for (int i = 0; i < rect.length; i++) {
					stmt.setDouble(i + 1, rect[i]);
				}
			}
			if (roadTypes != null) {
				stmt.setArray(5, con.createArrayOf("integer", ArrayUtils.toObject(roadTypes)));
			}
			try (ResultSet res = stmt.executeQuery()) {
				while (res.next()) {
					addLink(net, res.getString("linkid"), res.getString("source"), res.getString("target"), res.getInt("roadtype"),
							res.getDouble("length"), res.getInt("oneway"), res.getString("the_geom"), withGeometry);
				}
			}
		}
		return net;
	}

	/**
	 * Adds a link of the columns above (also the CSV loaders' line).
	 * @param geom the_geom (hex EWKB, EWKT or WKT)
	 * @param withGeometry true = keep the link's polyline
	 */
	static void addLink(Network net, String linkID, String source, String target, int roadType, double length, int oneway,
			String geom, boolean withGeometry) throws SQLException {
		List<LonLat> line = parseLine(geom);
		if (oneway == 2) {
			String id = source;
			source = target;
			target = id;
			Collections.reverse(line);
		}
		LonLat p0 = line.get(0);
		LonLat p1 = line.get(line.size() - 1);
		Link link = new Link(linkID, new Node(source, p0.getLon(), p0.getLat()), new Node(target, p1.getLon(), p1.getLat()),
				length, oneway != 0, roadType);
		if (withGeometry) {
			link.setLineString(line);
		}
		net.addLink(link);
	}

	/**
	 * @param geom hex EWKB, EWKT or WKT
	 */
	private static List<LonLat> parseLine(String geom) throws SQLException {
		Geometry g = new PGgeometry(geom).getGeometry();
		List<LonLat> line = new ArrayList<LonLat>(g.numPoints());
		for (int i = 0; i < g.numPoints(); i++) {
			line.add(new LonLat(g.getPoint(i).x, g.getPoint(i).y));
		}
		return line;
	}

	/**
	 * Turns a route's nodes into the polyline of the links between them, read from the table.
	 * @param nodes route nodes (routing2 Node) in order
	 * @return the polyline, null if two nodes in a row have no link between them
	 */
	public List<LonLat> fillGeometry(Connection con, List<? extends LonLat> nodes) throws SQLException {
		String sql = String.format("select source,the_geom from %s where (source=? and target=?) or (source=? and target=?) order by length limit 1", _tableName);
		List<LonLat> polyline = new ArrayList<LonLat>();
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 1; i < nodes.size(); i++) {
				int source = Integer.parseInt(((Node) nodes.get(i - 1)).getNodeID());
				int target = Integer.parseInt(((Node) nodes.get(i)).getNodeID());
				stmt.setInt(1, source);
				stmt.setInt(2, target);
				stmt.setInt(3, target);
				stmt.setInt(4, source);
				try (ResultSet res = stmt.executeQuery()) {
					if (!res.next()) {
						return null;
					}
					List<LonLat> line = parseLine(res.getString("the_geom"));
					if (res.getInt("source") != source) {
						Collections.reverse(line);
					}
					polyline.addAll(polyline.isEmpty() ? line : line.subList(1, line.size()));
				}
			}
		}
		return polyline;
	}
}
