package jp.ac.ut.csis.pflow.routing2.loader;

import java.io.File;

import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * OSM road network from a network file (format: see ACsvNetworkLoader). The file is read once;
 * later loads are taken from the network kept in memory.
 */
public class CsvOsmLoader extends ACsvNetworkLoader {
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
			_network = super.load();
		}
		return _network;
	}

	/**
	 * @param bbox {x0, y0, x1, y1} (lon/lat, corners in any order), widened by 1000 m
	 * @param withGeometry not used: the links keep their polylines
	 * @return links with a node in the box, or null on failure
	 */
	public Network load(double[] bbox, boolean withGeometry) {
		Network network = load();
		return network == null ? null : network.subNetwork(bbox, APgNetworkLoader.MARGIN);
	}
}
