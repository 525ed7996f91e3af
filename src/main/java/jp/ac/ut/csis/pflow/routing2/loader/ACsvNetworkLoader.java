package jp.ac.ut.csis.pflow.routing2.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * base of the network file loaders. The file holds one link a line:
 * <pre>linkid, source, target, roadtype|highway, length (m), oneway, WKT LineString (lon lat)</pre>
 * oneway: 0 both ways, 1 source to target only, 2 target to source only.
 * The node coordinates are the first and last points of the WKT. A road type that is not an
 * integer (OSM highway) is kept as 0. The constructor flag says whether the first line is a header.
 */
public abstract class ACsvNetworkLoader {
	private static final Log LOGGER = LogFactory.getLog(ACsvNetworkLoader.class);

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
	 * read the whole file into a network (with geometry)
	 * @return network, or null on failure
	 */
	public Network load() {
		Network network = new Network(false, true);
		try (BufferedReader br = Files.newBufferedReader(_file.toPath())) {
			String line = _header ? br.readLine() : null;
			while ((line = br.readLine()) != null) {
				String[] tokens = line.split(_delimiter._delimiter);
				APgNetworkLoader.addLink(network, tokens[0], tokens[1], tokens[2], NumberUtils.toInt(tokens[3], 0),
						Double.parseDouble(tokens[4]), Integer.parseInt(tokens[5]), tokens[6], true);
			}
			return network;
		} catch (IOException | SQLException | RuntimeException exp) {
			LOGGER.error("fail to load network:" + _file, exp);
			return null;
		}
	}
}
