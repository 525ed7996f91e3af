package jp.ac.ut.csis.pflow.pt.interpolation.roadquery;

import jp.ac.ut.csis.pflow.routing.pgr.query.IDrmVelocity;

/**
 * routing mode of the person-trip transport codes.
 */
public class RoadQuery04gkn {
	public RoadQuery04gkn() {
	}

	/**
	 * @param transport person-trip transport code (1 walk, 2 bicycle, 3 motorbike, 4 bike, 5 taxi, 6 car,
	 *                  7 light vehicle, 8 lorry, 9-10 bus; others walk)
	 * @return id of IDrmVelocity.Mode
	 */
	public int getRoadQueryMode(int transport) {
		switch (transport) {
			case 2: return IDrmVelocity.Mode.BICYCLE.getMode();
			case 3: return IDrmVelocity.Mode.MOTORBIKE.getMode();
			case 4: return IDrmVelocity.Mode.BIKE.getMode();
			case 5: return IDrmVelocity.Mode.TAXI.getMode();
			case 6: return IDrmVelocity.Mode.VEHICLE.getMode();
			case 7: return IDrmVelocity.Mode.LIGHT_VEHICLE.getMode();
			case 8: return IDrmVelocity.Mode.SHIPPING_CAR.getMode();
			case 9:
			case 10: return IDrmVelocity.Mode.BUS.getMode();
		}
		return IDrmVelocity.Mode.WALK.getMode();
	}
}
