package jp.ac.ut.csis.pflow.routing2.res;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * network link from the source node to the target node.
 * A one-way link may be passed from source to target only.
 */
public class Link implements Serializable {
	/** serial version UID */
	private static final long serialVersionUID = -2414318738617335541L;

	/** link ID */
	private String _linkID;
	/** source node */
	private Node _source;
	/** target node */
	private Node _target;
	/** length in metres */
	private double _length;
	/** one-way (source to target only) */
	private boolean _oneway;
	/** road type (DRM road class 1 = expressway ... 9; 0 = none) */
	private int _roadType;
	/** polyline from source to target; null = straight line */
	private List<LonLat> _lineString;

	/**
	 * create a link without road type
	 * @param linkID link ID
	 * @param source source node
	 * @param target target node
	 * @param length length (m)
	 * @param oneway true = passable from source to target only
	 */
	public Link(String linkID, Node source, Node target, double length, boolean oneway) {
		this(linkID, source, target, length, oneway, 0);
	}

	/**
	 * create a link
	 * @param linkID link ID
	 * @param source source node
	 * @param target target node
	 * @param length length (m)
	 * @param oneway true = passable from source to target only
	 * @param roadType road type (DRM road class)
	 */
	public Link(String linkID, Node source, Node target, double length, boolean oneway, int roadType) {
		_linkID = linkID;
		_source = source;
		_target = target;
		_length = length;
		_oneway = oneway;
		_roadType = roadType;
		_lineString = null;
	}

	public String getLinkID() {
		return _linkID;
	}

	public Node getSourceNode() {
		return _source;
	}

	public Node getTargetNode() {
		return _target;
	}

	public double getLength() {
		return _length;
	}

	public boolean isOneWay() {
		return _oneway;
	}

	public int getRoadType() {
		return _roadType;
	}

	/**
	 * @return polyline from source to target; the two nodes when no geometry was set
	 */
	public List<LonLat> getLineString() {
		return _lineString != null ? _lineString : Arrays.<LonLat>asList(_source, _target);
	}

	/**
	 * @param lineString polyline from source to target
	 */
	public void setLineString(List<LonLat> lineString) {
		_lineString = lineString;
	}
}
