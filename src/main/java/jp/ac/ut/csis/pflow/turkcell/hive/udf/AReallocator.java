/*
 * Base reallocator that records a chosen Method, RANDOM unless given, and lets reallocate(point)
 * delegate to the two-argument reallocate with a default radius of 1000.0.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import jp.ac.ut.csis.pflow.geom.LonLat;

public abstract class AReallocator implements IReallocatator {
	public static final double DEFAULT_RADIUS = 1000.0;
	
	private Method _method;
	
	protected AReallocator() {
		this(Method.RANDOM);
	}
	
	protected AReallocator(Method method) {
		_method = method;
	}
	
	public Method getMethod() {
		return _method;
	}
	
	@Override
	public POI reallocate(LonLat point) {
		return reallocate(point, DEFAULT_RADIUS);
	}
	
	public static enum Method {
		RANDOM, AREA_PROB
	}
}
