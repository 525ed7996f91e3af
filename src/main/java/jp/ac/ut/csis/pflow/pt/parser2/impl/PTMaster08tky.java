package jp.ac.ut.csis.pflow.pt.parser2.impl;

import jp.ac.ut.csis.pflow.pt.parser2.APTMaster;

/**
 * one line of person-trip CSV: one trip of one person (layout: pt.parser.APTMaster#reset08tky)
 */
public class PTMaster08tky extends APTMaster {

	public PTMaster08tky() {
	}

	@Override
	public void reset(String line) {
		reset08tky(line);
	}
}
