package jp.ac.ut.csis.pflow.routing2.loader;

import java.io.File;
import java.io.IOException;

import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DRM (second stage) road network from a network file (format: see ACsvNetworkLoader; the road
 * type column is the DRM road class).
 */
public class CsvSeiDrmLoader extends ACsvNetworkLoader {
	private static final Log LOGGER = LogFactory.getLog(CsvSeiDrmLoader.class);

	/**
	 * @param header the first line is a header
	 */
	public CsvSeiDrmLoader(File file, boolean header, Delimiter delimiter) {
		super(file, header, delimiter);
	}

	/**
	 * @return whole network, or null on failure
	 */
	public Network load() {
		try {
			return read();
		} catch (IOException | RuntimeException exp) {
			LOGGER.error("fail to load network:" + _file, exp);
			return null;
		}
	}
}
