package jp.ac.ut.csis.pflow.pt.parser;

/**
 * one subtrip of a person trip
 */
public class PTLink {

	/** departure node */
	private PTNode _depNode;
	/** arrival node */
	private PTNode _arrNode;
	/** transport code (0-99), toll road + code (over 100), 97 for a stay */
	private int _linkObject;
	/** duration in minutes */
	private int _durationInMinute;

	/**
	 * @param dep departure node
	 * @param arr arrival node
	 * @param linkObject transport code
	 * @param durationInMinute duration in minutes
	 */
	public PTLink(PTNode dep, PTNode arr, int linkObject, int durationInMinute) {
		_depNode = dep;
		_arrNode = arr;
		_linkObject = linkObject;
		_durationInMinute = durationInMinute;
	}

	public PTNode getDepNode() {
		return _depNode;
	}

	public PTNode getArrNode() {
		return _arrNode;
	}

	public int getLinkObject() {
		return _linkObject;
	}

	public int getDurationInMinute() {
		return _durationInMinute;
	}
}
