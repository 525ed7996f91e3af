package jp.ac.ut.csis.pflow.routing.pgr.query;

/**
 * DRM road links (data2503.drmallroad) around the origin and the destination; the cost of a link is its travel time (s)
 * at the velocity of the routing mode on its road type. Modes that keep to one-way roads may not run a link against
 * its oneway flag (1: source to target only, 2: target to source only).
 */
public class PgrDrmLocalRoadVelQuery implements IPgrQuery {
	/** DRM link table */
	private static final String TABLE = "data2503.drmallroad";
	/** default margin (m) */
	private static final double DEFAULT_RANGE = 3000d;

	/** margin (m) */
	private double _range;
	/** routing mode */
	private IDrmVelocity.Mode _mode;

	public PgrDrmLocalRoadVelQuery() {
		this(DEFAULT_RANGE, IDrmVelocity.Mode.VEHICLE.getMode());
	}

	/**
	 * @param range margin (m) around the box of the origin and the destination
	 * @param mode id of IDrmVelocity.Mode
	 */
	public PgrDrmLocalRoadVelQuery(double range, int mode) {
		_range = range;
		setTransport(mode);
	}

	/**
	 * @param mode id of IDrmVelocity.Mode
	 */
	public void setTransport(int mode) {
		_mode = IDrmVelocity.Mode.values()[mode];
	}

	@Override
	public String getTable() {
		return TABLE;
	}

	@Override
	public String getCost() {
		return _mode.isOneway() ? "CASE WHEN oneway = 2 THEN -1 ELSE " + getTime() + " END" : getTime();
	}

	@Override
	public String getReverseCost() {
		return _mode.isOneway() ? "CASE WHEN oneway = 1 THEN -1 ELSE " + getTime() + " END" : getTime();
	}

	@Override
	public double getRange() {
		return _range;
	}

	/**
	 * @return SQL expression of the travel time (s) over a link by its road type, -1 where the mode may not go
	 */
	private String getTime() {
		StringBuilder buf = new StringBuilder("CASE roadtype");
		for (int type = 1; type <= 9; type++) {
			double v = _mode.getVelocity(type);
			buf.append(type < 9 ? " WHEN " + type + " THEN " : " ELSE ");
			buf.append(v > 0 ? "length * 3.6 / " + v : "-1");
		}
		return buf.append(" END").toString();
	}
}
