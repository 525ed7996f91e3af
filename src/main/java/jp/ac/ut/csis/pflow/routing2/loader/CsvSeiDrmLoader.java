package jp.ac.ut.csis.pflow.routing2.loader;

import java.io.File;

/**
 * DRM (second stage) road network from a network file (format: see ACsvNetworkLoader; the road
 * type column is the DRM road class).
 */
public class CsvSeiDrmLoader extends ACsvNetworkLoader {
	/**
	 * @param header the first line is a header
	 */
	public CsvSeiDrmLoader(File file, boolean header, Delimiter delimiter) {
		super(file, header, delimiter);
	}
}
