package jp.ac.ut.csis.pflow.geom;

import java.awt.geom.Rectangle2D;

/**
 * Japanese standard grid square (level 1: 4 digits, 40' x 1 deg; 2: 6 digits, 5' x 7.5';
 * 3: 8 digits, 30" x 45"; 4, 5, 6: 9, 10, 11 digits, half, quarter and eighth of level 3)
 *
 */
public class Mesh {

	/** unit of latitude: 1/960 deg (an eighth cell) */
	private static final int LAT_UNITS = 960;
	/** unit of longitude: 1/640 deg (an eighth cell) */
	private static final int LON_UNITS = 640;

	/** mesh code */
	private String _code;
	/** cell bounds */
	private Rectangle2D _rect;

	/**
	 * mesh containing a position
	 * @param level level 1-6
	 * @param lon longitude
	 * @param lat latitude
	 */
	public Mesh(int level, double lon, double lat) {
		int iy = (int) Math.floor(lat * LAT_UNITS);
		int ix = (int) Math.floor(lon * LON_UNITS) - 100 * LON_UNITS;
		StringBuilder code = new StringBuilder(String.format("%02d%02d", iy / 640, ix / 640));
		if (level >= 2) {
			code.append(iy % 640 / 80).append(ix % 640 / 80);
		}
		if (level >= 3) {
			code.append(iy % 80 / 8).append(ix % 80 / 8);
		}
		for (int i = 4, half = 4; i <= level; i++, half /= 2) {
			code.append((iy % (2 * half) / half) * 2 + (ix % (2 * half) / half) + 1);
		}
		_code = code.toString();
		_rect = createRect(_code, level);
	}

	/**
	 * mesh of a code (level from its length)
	 * @param code mesh code
	 */
	public Mesh(String code) {
		_code = code;
		_rect = createRect(code, code.length() <= 8 ? code.length() / 2 - 1 : code.length() - 5);
	}

	/** cell bounds of a code of the level */
	private static Rectangle2D createRect(String code, int level) {
		int iy = Integer.parseInt(code.substring(0, 2)) * 640;
		int ix = Integer.parseInt(code.substring(2, 4)) * 640;
		int size = 640;
		if (level >= 2) {
			iy += (code.charAt(4) - '0') * 80;
			ix += (code.charAt(5) - '0') * 80;
			size = 80;
		}
		if (level >= 3) {
			iy += (code.charAt(6) - '0') * 8;
			ix += (code.charAt(7) - '0') * 8;
			size = 8;
		}
		for (int i = 4; i <= level; i++) {
			size /= 2;
			int d = code.charAt(i + 4) - '1';
			iy += d / 2 * size;
			ix += d % 2 * size;
		}
		return new Rectangle2D.Double(100.0 + (double) ix / LON_UNITS, (double) iy / LAT_UNITS,
				(double) size / LON_UNITS, (double) size / LAT_UNITS);
	}

	public String getCode() {
		return _code;
	}

	/**
	 * @return cell bounds (x = lon, y = lat)
	 */
	public Rectangle2D getRect() {
		return _rect;
	}

	/**
	 * @return cell centre
	 */
	public LonLat getCenter() {
		return new LonLat(_rect.getCenterX(), _rect.getCenterY());
	}
}
