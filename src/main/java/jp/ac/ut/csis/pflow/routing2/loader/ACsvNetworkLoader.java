package jp.ac.ut.csis.pflow.routing2.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;

import org.apache.commons.lang.math.NumberUtils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * base of the network file loaders. The file holds one link a line:
 * <pre>linkid, source, target, roadtype|highway, length (m), oneway, WKT LineString (lon lat)</pre>
 * oneway: 0 both ways, 1 source to target only, 2 target to source only.
 * The node coordinates are the first and last points of the WKT. A road type that is not an
 * integer (OSM highway) is kept as 0. The constructor flag says whether the first line is a header.
 */
public abstract class ACsvNetworkLoader {
	/**
	 * column delimiter
	 */
	public enum Delimiter {
		TSV("\t");

		/** delimiter string */
		private String _delimiter;

		private Delimiter(String delimiter) {
			_delimiter = delimiter;
		}
	}

	/** network file */
	protected File _file;
	/** the first line is a header */
	protected boolean _header;
	/** delimiter */
	protected Delimiter _delimiter;

	protected ACsvNetworkLoader(File file, boolean header, Delimiter delimiter) {
		_file = file;
		_header = header;
		_delimiter = delimiter;
	}

	/**
	 * read the whole file into a network (undirected, with geometry)
	 */
	protected Network read() throws IOException {
		Network network = new Network(false, true);
		try (BufferedReader br = Files.newBufferedReader(_file.toPath())) {
			String line = _header ? br.readLine() : null;
			while ((line = br.readLine()) != null) {
				String[] tokens = line.split(_delimiter._delimiter);
				Geometry geom = GeometryUtils.parseWKT(tokens[6]);
				List<LonLat> polyline = new ArrayList<>();
				for (Coordinate c : geom.getCoordinates()) {
					polyline.add(new LonLat(c.x, c.y));
				}
				String sourceID = tokens[1];
				String targetID = tokens[2];
				int oneway = Integer.parseInt(tokens[5]);
				if (oneway == 2) {
					// target to source only: turn the link round
					sourceID = tokens[2];
					targetID = tokens[1];
					Collections.reverse(polyline);
				}
				Node source = network.getNode(sourceID);
				if (source == null) {
					source = new Node(sourceID, polyline.get(0).getLon(), polyline.get(0).getLat());
				}
				Node target = network.getNode(targetID);
				if (target == null) {
					LonLat p = polyline.get(polyline.size() - 1);
					target = new Node(targetID, p.getLon(), p.getLat());
				}
				Link link = new Link(tokens[0], source, target, Double.parseDouble(tokens[4]), oneway != 0,
						NumberUtils.toInt(tokens[3], 0));
				link.setLineString(polyline);
				network.addLink(link);
			}
		}
		return network;
	}
}
