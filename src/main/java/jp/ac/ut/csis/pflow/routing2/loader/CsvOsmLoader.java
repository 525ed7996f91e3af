package jp.ac.ut.csis.pflow.routing2.loader;

import java.io.File;
import java.io.IOException;

import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OSM road network from a network file (format: see ACsvNetworkLoader). The file is read once;
 * later loads are taken from the network kept in memory.
 */
public class CsvOsmLoader extends ACsvNetworkLoader {
	private static final Log LOGGER = LogFactory.getLog(CsvOsmLoader.class);

	/** margin (m) added around a box */
	private static final double MARGIN = 1000d;

	/** metres per degree of latitude */
	private static final double METER_PER_DEGREE = 111320d;

	/** whole network */
	private Network _network;

	/**
	 * tab-separated file without header
	 */
	public CsvOsmLoader(File file) {
		this(file, false, Delimiter.TSV);
	}

	/**
	 * @param header the first line is a header
	 */
	public CsvOsmLoader(File file, boolean header, Delimiter delimiter) {
		super(file, header, delimiter);
		_network = null;
	}

	/**
	 * @return whole network, or null on failure
	 */
	public Network load() {
		if (_network == null) {
			try {
				_network = read();
			} catch (IOException | RuntimeException exp) {
				LOGGER.error("fail to load network:" + _file, exp);
			}
		}
		return _network;
	}

	/**
	 * @param bbox {x0, y0, x1, y1} (lon/lat, corners in any order), widened by 1000 m
	 * @param withGeometry the returned network keeps polylines
	 * @return links with a node in the box, or null on failure
	 */
	public Network load(double[] bbox, boolean withGeometry) {
		Network network = load();
		if (network == null) {
			return null;
		}
		double dy = MARGIN / METER_PER_DEGREE;
		double dx = dy / Math.cos(Math.toRadians(Math.max(Math.abs(bbox[1]), Math.abs(bbox[3]))));
		double x0 = Math.min(bbox[0], bbox[2]) - dx, x1 = Math.max(bbox[0], bbox[2]) + dx;
		double y0 = Math.min(bbox[1], bbox[3]) - dy, y1 = Math.max(bbox[1], bbox[3]) + dy;
		Network subnet = new Network(false, withGeometry);
		for (Link link : network.listLinks()) {
			for (Node node : new Node[] { link.getSourceNode(), link.getTargetNode() }) {
				if (x0 <= node.getLon() && node.getLon() <= x1 && y0 <= node.getLat() && node.getLat() <= y1) {
					subnet.addLink(link);
					break;
				}
			}
		}
		return subnet;
	}
}
