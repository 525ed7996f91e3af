package jp.ac.ut.csis.pflow.routing.pgr.query;

/**
 * velocities (km/h) of each routing mode on the DRM road types.
 */
public interface IDrmVelocity {
	/**
	 * routing modes. the mode id is the declaration order (WALK 0 ... BUS 8).
	 * the velocities are given for DRM road types 1 (expressway) to 9 (other); 0 = the mode may not use the road.
	 */
	public static enum Mode {
		//            road type: 1   2   3   4   5   6   7   8   9
		WALK(false,             0,  0,  4,  4,  4,  4,  4,  4,  4),
		BICYCLE(true,           0,  0, 12, 12, 12, 12, 12, 12, 12),
		MOTORBIKE(true,         0,  0, 30, 30, 30, 30, 25, 20, 20),
		BIKE(true,             80, 50, 40, 40, 35, 35, 25, 20, 20),
		TAXI(true,             80, 50, 40, 40, 35, 35, 25, 20, 20),
		VEHICLE(true,          80, 50, 40, 40, 35, 35, 25, 20, 20),
		LIGHT_VEHICLE(true,    80, 50, 40, 40, 35, 35, 25, 20, 20),
		SHIPPING_CAR(true,     70, 45, 35, 35, 30, 30, 20, 15, 15),
		BUS(true,              70, 45, 30, 30, 25, 25, 20, 15, 15);

		/** true if the mode keeps to one-way roads */
		private boolean _oneway;
		/** velocity (km/h) by road type 1..9 */
		private double[] _velocities;

		private Mode(boolean oneway, double... velocities) {
			_oneway = oneway;
			_velocities = velocities;
		}

		/** @return mode id */
		public int getMode() {
			return ordinal();
		}

		/** @return true if the mode keeps to one-way roads */
		public boolean isOneway() {
			return _oneway;
		}

		/**
		 * @param roadType DRM road type 1..9
		 * @return velocity (km/h), 0 if the mode may not use the road
		 */
		public double getVelocity(int roadType) {
			return _velocities[roadType - 1];
		}
	}
}
