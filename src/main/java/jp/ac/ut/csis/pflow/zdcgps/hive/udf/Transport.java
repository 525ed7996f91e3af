package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

/**
 * Means of transport of a GPS trip, with a typical speed.
 */
public enum Transport {
	STAY(0d), WALK(4d), BIKE(12d), CAR(36d), TRAIN(60d), UNKNOWN(36d);

	/** typical speed [km/h] */
	private double _velocity;

	private Transport(double velocity) {
		_velocity = velocity;
	}

	/**
	 * @return typical speed [km/h]
	 */
	public double getVelocity() {
		return _velocity;
	}
}
