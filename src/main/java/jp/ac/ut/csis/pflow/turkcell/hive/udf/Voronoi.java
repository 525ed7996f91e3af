/*
 * Holds one antenna's Voronoi cell: the antenna id and position, the cell polygon, and a radius in
 * metres that VoronoiLoader.listRadius returns for points inside the cell.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

public class Voronoi {
  private Antenna antenna;
  private double maxRadius; // [m]
  private Geometry polygon;

  private Voronoi() {
  }

  public Voronoi(int cellId, double lon, double lat) {
    this(cellId, lon, lat, null);
  }

  public Voronoi(int cellId, double lon, double lat, Geometry geom) {
    this();
    this.antenna = new Antenna(cellId, lon, lat);
    this.polygon = geom;
  }

  /**
   * This is the only constructor that sets maxRadius; the others leave it at 0.
   */
  public Voronoi(int cellId, double lon, double lat, double r50, Geometry geom) {
    this();
    this.antenna = new Antenna(cellId, lon, lat);
    this.maxRadius = r50;
    this.polygon = geom;
  }

  /**
   * @return the antenna
   */
  public Antenna getAntenna() {
    return antenna;
  }

  /**
   * @param antenna
   *          the antenna to set
   */
  public void setAntenna(Antenna antenna) {
    this.antenna = antenna;
  }

  /**
   * @return the maxRadius
   */
  public double getMaxRadius() {
    return maxRadius;
  }

  /**
   * @param maxRadius
   *          the maxRadius to set
   */
  public void setMaxRadius(double maxRadius) {
    this.maxRadius = maxRadius;
  }

  /**
   * @return the polygon
   */
  public Geometry getPolygon() {
    return polygon;
  }

  /**
   * @param polygon
   *          the polygon to set
   */
  public void setPolygon(Geometry polygon) {
    this.polygon = polygon;
  }

  /**
   * Builds a new JTS coordinate on each call, with x as longitude and y as latitude.
   */
  public Coordinate getCoordinate() {
    return new Coordinate(antenna.getLon(), antenna.getLat());
  }

}
