package jp.ac.ut.csis.pflow.pt.parser2;

/**
 * base of the person-trip record parsers of MapredPTParser2: pt.parser.APTMaster with this package's allocator.
 */
public abstract class APTMaster extends jp.ac.ut.csis.pflow.pt.parser.APTMaster {

	/** zone allocator */
	private static final PTLocations ALLOCATOR = new PTLocations();

	@Override
	public PTLocations getAllocator() {
		return ALLOCATOR;
	}

	@Override
	public APTMaster clone() {
		return (APTMaster) super.clone();
	}
}
