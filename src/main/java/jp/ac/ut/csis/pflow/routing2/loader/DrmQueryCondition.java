package jp.ac.ut.csis.pflow.routing2.loader;

/**
 * Selects the DRM links inside a box widened by a width (m), optionally of some road types only.
 */
public class DrmQueryCondition extends QueryCondition {
	/** box {x0,y0,x1,y1}, corners in any order */
	final double[] _rect;
	/** width (m) the box is widened by */
	final double _width;
	/** road types to load, null = all */
	final int[] _roadTypes;
	/** true = keep each link's polyline */
	final boolean _withGeometry;

	public DrmQueryCondition(double[] rect, double width, boolean withGeometry) {
		this(rect, width, null, withGeometry);
	}

	public DrmQueryCondition(double[] rect, double width, int[] roadTypes, boolean withGeometry) {
		_rect = rect;
		_width = width;
		_roadTypes = roadTypes;
		_withGeometry = withGeometry;
	}
}
