/*
 * HMesh maps a longitude/latitude pair, or an existing "x_y" code, to a cell of a regular grid
 * whose cell size comes from its Level. Both constructors fill in the code, the cell rectangle and
 * a point; setPoint moves the point and recomputes the code and rectangle in place.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.math.fraction.Fraction;

/**
 * grid mesh whose code is "x_y", the cell indices at the level's lon/lat size
 */
public class HMesh implements Serializable {
	private static final long serialVersionUID = -2716044480562885356L;

	private LonLat _lonlat;
	private String _code;
	private Level  _level;
	private Rectangle2D _rect;

	public HMesh(Level level, double lon, double lat) {
		_level  = level;
		_lonlat = new LonLat(lon, lat);
		
		update(_level, _lonlat);
	}
	
	public HMesh(Level level, String code) {
		_level = level;
		_code  = code;
		
		update(_level, _code);
	}
	
	public Level getLevel() {
		return _level;
	}
	
	public String getCode() {
		return _code;
	}
	
	public Rectangle2D getRect() {
		return _rect;
	}
	
	public void setPoint(double lon, double lat) {
		_lonlat.setLocation(lon, lat);
		update(_level, _lonlat);
	}
	
	private void update(Level level, LonLat lonlat) {
		Fraction lonSize = level.getLonSize();
		Fraction latSize = level.getLatSize();
		
		// floor puts negative coordinates in the cell below zero. For example, at LEVEL2 (1/4 by
		// 1/6 degree), lon 139.7 and lat 35.6 give x = floor(558.8) = 558 and y = floor(213.6) =
		// 213, so the code is "558_213" and the rectangle starts at (139.5, 35.5) with size 0.25
		// by 1/6.
		int x = (int)Math.floor(lonlat.getLon()/lonSize.doubleValue());
		int y = (int)Math.floor(lonlat.getLat()/latSize.doubleValue());
		
		_rect = new Rectangle2D.Double(
			x*lonSize.doubleValue(),
			y*latSize.doubleValue(),
			lonSize.doubleValue(),
			latSize.doubleValue()
		);
		
		_code = String.format("%d_%d", x, y);
	}

	private void update(Level level, String code) {
		Fraction lonSize = level.getLonSize();
		Fraction latSize = level.getLatSize();
		
		String[] tokens = code.split("_");
		int x = Integer.parseInt(tokens[0]);
		int y = Integer.parseInt(tokens[1]);
		
		_rect = new Rectangle2D.Double(
			x*lonSize.doubleValue(),
			y*latSize.doubleValue(),
			lonSize.doubleValue(),
			latSize.doubleValue()
		);
		
		// Built from a code, the point is the cell center, so "558_213" at LEVEL2 gives (139.625,
		// about 35.583); the code string is kept exactly as given.
		_lonlat = new LonLat(_rect.getCenterX(), _rect.getCenterY());
	}
	
	/**
	 * Cell width and height in degrees, held as exact fractions and converted to double when used.
	 */
	public static enum Level {
		LEVEL1(1, new Fraction(1,1), new Fraction(2,3)),
		LEVEL2(2, new Fraction(1,4), new Fraction(1,6)),
		LEVEL3(3, new Fraction(1,8), new Fraction(1,12)),
		LEVEL4(4, new Fraction(1,80), new Fraction(1,120)),
		LEVEL5(5, new Fraction(1,160), new Fraction(1,240)),
		LEVEL6(6, new Fraction(1,800), new Fraction(1,1200));

		private int        _level;
		private Fraction   _lonSize;
		private Fraction   _latSize;
		
		private Level(int level, Fraction lonSize, Fraction latSize) {
			_level   = level;
			_lonSize = lonSize;
			_latSize = latSize;
		}
		
		public int getLevel() {
			return _level;
		}

		/** the level whose getLevel() is level, or null for any other number */
		public static Level valueOf(int level) {
			for (Level l : values()) {
				if (l._level == level) return l;
			}
			return null;
		}
		
		public Fraction getLonSize() {
			return _lonSize;
		}
		
		public Fraction getLatSize() {
			return _latSize;
		}
	}
}
