-- Tables the jobs read (no data). Apply to each database: pflowdrm, pflowdataset, osmrouting.
--   psql -U postgres -d pflowdrm -f src/main/resources/sql/schema.sql
-- All geometry is SRID 4326 (lon/lat), lengths in metres.
CREATE EXTENSION IF NOT EXISTS postgis;
CREATE EXTENSION IF NOT EXISTS pgrouting;

CREATE SCHEMA IF NOT EXISTS data2503;
CREATE SCHEMA IF NOT EXISTS data2403;
CREATE SCHEMA IF NOT EXISTS osm;
CREATE SCHEMA IF NOT EXISTS india;
CREATE SCHEMA IF NOT EXISTS railway;
CREATE SCHEMA IF NOT EXISTS poi;
CREATE SCHEMA IF NOT EXISTS pt;
CREATE SCHEMA IF NOT EXISTS shikoku;
CREATE SCHEMA IF NOT EXISTS kanto;
CREATE SCHEMA IF NOT EXISTS nexco;
CREATE SCHEMA IF NOT EXISTS nexco2;

-- DRM road links: roadtype 1 (expressway) .. 9 (other); oneway 0 both ways, 1 source->target, 2 target->source
CREATE TABLE IF NOT EXISTS data2503.drmallroad (
  gid serial PRIMARY KEY, linkid text, source int, target int, roadtype int, length float8, oneway int,
  the_geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS data2403.drmallroad (LIKE data2503.drmallroad INCLUDING ALL);

-- OSM road links: highway = OSM road class
CREATE TABLE IF NOT EXISTS osm.japan_road (
  gid serial PRIMARY KEY, linkid text, source int, target int, highway text, length float8, oneway int,
  the_geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS india.osm_road_available (LIKE osm.japan_road INCLUDING ALL);

CREATE TABLE IF NOT EXISTS railway.rail_link (
  gid serial PRIMARY KEY, linkid text, source int, target int, linecode int, length float8,
  the_geom geometry(LineString,4326));

-- points that stays are reallocated to; area (m2) weights the choice
CREATE TABLE IF NOT EXISTS poi.poi (gid serial PRIMARY KEY, area float8, the_geom geometry(Point,4326));

-- person-trip zones and candidate points per zone and purpose (99 = home/departure)
CREATE TABLE IF NOT EXISTS pt.zone (zonecode text PRIMARY KEY, the_geom geometry(MultiPolygon,4326));
CREATE TABLE IF NOT EXISTS pt.zone_point (gid serial PRIMARY KEY, zonecode text, purpose int, the_geom geometry(Point,4326));

CREATE TABLE IF NOT EXISTS shikoku.shikoku_bounds (gid serial PRIMARY KEY, geom geometry(Geometry,4326));
CREATE TABLE IF NOT EXISTS kanto.kanto_bounds (gid serial PRIMARY KEY, geom geometry(Polygon,4326));

CREATE TABLE IF NOT EXISTS nexco2.drm_32_ramp3 (gid serial PRIMARY KEY, geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS nexco.highway_line_data (
  seq int PRIMARY KEY, linename text, geomfullline geometry(MultiLineString,4326),
  geomramp3 geometry(MultiLineString,4326), geompoint geometry(MultiPoint,4326));
