package jp.ac.ut.csis.pflow.routing2.logic;

import jp.ac.ut.csis.pflow.routing2.res.Link;

/**
 * DRM link cost: travel time (sec) at the speed of the mode.
 * Walkers and bicycles may not use expressways (DRM road class 1 and 2).
 */
public class DrmLinkCost implements ILinkCost {

	/**
	 * transport mode; ids as IDrmVelocity.Mode (WALK 0, BICYCLE 1, BIKE 3, VEHICLE 5, BUS 8)
	 */
	public enum Mode {
		WALK(0, 4, false), BICYCLE(1, 12, false), BIKE(3, 30, true), VEHICLE(5, 40, true), BUS(8, 30, true);

		/** mode ID */
		private int _id;
		/** velocity (km/h) */
		private double _velocity;
		/** may use expressways */
		private boolean _expressway;

		private Mode(int id, double velocity, boolean expressway) {
			_id = id;
			_velocity = velocity;
			_expressway = expressway;
		}

		/**
		 * @param id mode ID
		 * @return mode of the ID, or null
		 */
		public static Mode valueOf(int id) {
			for (Mode mode : values()) {
				if (mode._id == id) {
					return mode;
				}
			}
			return null;
		}
	}

	/** mode */
	private Mode _mode;

	public DrmLinkCost(Mode mode) {
		_mode = mode;
	}

	public void setMode(Mode mode) {
		_mode = mode;
	}

	@Override
	public double getCost(Link link) {
		int type = link.getRoadType();
		if (!_mode._expressway && (type == 1 || type == 2)) {
			return Double.POSITIVE_INFINITY;
		}
		return link.getLength() / (_mode._velocity / 3.6);
	}
}
