package jp.ac.ut.csis.pflow.geom;

/**
 * datum transformation between Tokyo Datum (Bessel 1841) and WGS84 by the standard Molodensky formulas
 * (3 parameters, height 0)
 *
 */
public class CrsUtils {

	/** Bessel 1841 semi-major axis and flattening */
	private static final double BESSEL_A = 6377397.155;
	private static final double BESSEL_F = 1.0 / 299.152813;
	/** WGS84 semi-major axis and flattening */
	private static final double WGS_A = 6378137.0;
	private static final double WGS_F = 1.0 / 298.257223563;
	/** geocentric shift Tokyo -> WGS84 (m) */
	private static final double DX = -146.414;
	private static final double DY = 507.337;
	private static final double DZ = 680.507;

	/**
	 * @param p position in Tokyo Datum
	 * @return position in WGS84, null for null
	 */
	public static LonLat transformTokyo2Wgs(LonLat p) {
		return p == null ? null : molodensky(p, BESSEL_A, BESSEL_F, WGS_A, WGS_F, DX, DY, DZ);
	}

	/**
	 * @param p position in WGS84
	 * @return position in Tokyo Datum, null for null
	 */
	public static LonLat transformWgs2Tokyo(LonLat p) {
		return p == null ? null : molodensky(p, WGS_A, WGS_F, BESSEL_A, BESSEL_F, -DX, -DY, -DZ);
	}

	/** Molodensky shift from one ellipsoid to another */
	private static LonLat molodensky(LonLat p, double a, double f, double a1, double f1, double dx, double dy, double dz) {
		double phi = Math.toRadians(p.getLat());
		double lam = Math.toRadians(p.getLon());
		double sinPhi = Math.sin(phi), cosPhi = Math.cos(phi);
		double sinLam = Math.sin(lam), cosLam = Math.cos(lam);
		double da = a1 - a;
		double df = f1 - f;
		double b = a * (1.0 - f);
		double e2 = 2.0 * f - f * f;
		double w = Math.sqrt(1.0 - e2 * sinPhi * sinPhi);
		double rn = a / w;
		double rm = a * (1.0 - e2) / (w * w * w);
		double dPhi = (-dx * sinPhi * cosLam - dy * sinPhi * sinLam + dz * cosPhi
				+ da * rn * e2 * sinPhi * cosPhi / a + df * (rm * a / b + rn * b / a) * sinPhi * cosPhi) / rm;
		double dLam = (-dx * sinLam + dy * cosLam) / (rn * cosPhi);
		return new LonLat(p.getLon() + Math.toDegrees(dLam), p.getLat() + Math.toDegrees(dPhi));
	}
}
