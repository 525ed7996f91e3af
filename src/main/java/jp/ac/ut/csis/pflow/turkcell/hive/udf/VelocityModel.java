package jp.ac.ut.csis.pflow.turkcell.hive.udf;

/**
 * transport mode estimated from the route length
 */
public class VelocityModel {

	/**
	 * mode and its mean velocity (km/h)
	 */
	public enum VelocityMode {
		UNKNOWN(36), WALK(4), BICYCLE(12), VEHICLE(36);

		/** velocity (km/h) */
		private double _velocity;

		private VelocityMode(double velocity) {
			_velocity = velocity;
		}

		public double getVelocity() {
			return _velocity;
		}
	}

	public VelocityModel() {
	}

	/**
	 * @param routeLengthM route length (m)
	 * @return WALK under 1 km, BICYCLE under 5 km, else VEHICLE
	 */
	public VelocityMode estimateVelocity(double routeLengthM) {
		if (routeLengthM < 1000) {
			return VelocityMode.WALK;
		}
		return routeLengthM < 5000 ? VelocityMode.BICYCLE : VelocityMode.VEHICLE;
	}
}
