-- Registers every UDF/UDAF of the project. hive/run.sh runs it before a script.
ADD JAR target/pflow-1.0-hive.jar;

-- jp.ac.ut.csis.pflow.hive.udf
CREATE TEMPORARY FUNCTION f_distance AS 'jp.ac.ut.csis.pflow.hive.udf.Distance';
CREATE TEMPORARY FUNCTION f_dow AS 'jp.ac.ut.csis.pflow.hive.udf.DowUDF';
CREATE TEMPORARY FUNCTION f_parsedate AS 'jp.ac.ut.csis.pflow.hive.udf.ParseDate';
CREATE TEMPORARY FUNCTION f_crstransform AS 'jp.ac.ut.csis.pflow.hive.udf.CrsTransform';
CREATE TEMPORARY FUNCTION f_mesh AS 'jp.ac.ut.csis.pflow.hive.udf.MeshUDF';
CREATE TEMPORARY FUNCTION f_findCityCode AS 'jp.ac.ut.csis.pflow.hive.udf.CityCodeUDF';
CREATE TEMPORARY FUNCTION f_utmmesh AS 'jp.ac.ut.csis.pflow.hive.udf.UtmMesh';
CREATE TEMPORARY FUNCTION f_intersets AS 'jp.ac.ut.csis.pflow.hive.udf.IntersectsUDF';
CREATE TEMPORARY FUNCTION f_trajectoryarray AS 'jp.ac.ut.csis.pflow.hive.udf.TrajectoryArray';
CREATE TEMPORARY FUNCTION f_staymove AS 'jp.ac.ut.csis.pflow.hive.udf.StayMoveUDF';
CREATE TEMPORARY FUNCTION f_mapmatching_drm AS 'jp.ac.ut.csis.pflow.hive.udf.DrmMapMatching';
CREATE TEMPORARY FUNCTION f_mapmatching_osm AS 'jp.ac.ut.csis.pflow.hive.udf.OsmMapMatching';
CREATE TEMPORARY FUNCTION f_mapmatchingcsv AS 'jp.ac.ut.csis.pflow.hive.udf.SeiDrmMapMatchingCsv';
CREATE TEMPORARY FUNCTION f_drmrouting AS 'jp.ac.ut.csis.pflow.hive.udf.PgDrmRouting';
CREATE TEMPORARY FUNCTION f_Osmrouting_pg AS 'jp.ac.ut.csis.pflow.hive.udf.OsmRouting';
CREATE TEMPORARY FUNCTION f_Osmrouting_csv AS 'jp.ac.ut.csis.pflow.hive.udf.OsmRoutingCsv';

-- jp.ac.ut.csis.pflow.infotrack.hive.udf
CREATE TEMPORARY FUNCTION f_infotrackarray AS 'jp.ac.ut.csis.pflow.infotrack.hive.udf.InfotrackArrayUDAF';
CREATE TEMPORARY FUNCTION f_mapmatching_infotrack AS 'jp.ac.ut.csis.pflow.infotrack.hive.udf.InfotrackMapMatchingUDF';

-- jp.ac.ut.csis.pflow.turkcell.hive.udf
CREATE TEMPORARY FUNCTION f_cdrarray AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.TurkcellCdrArrayUDAF';
CREATE TEMPORARY FUNCTION f_organizearray AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.TurkcellOrganizeTripUDF';
CREATE TEMPORARY FUNCTION f_reallocation AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.TurkcellReallocationUDF';
CREATE TEMPORARY FUNCTION f_reallocation_voronoi AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.TurkcellReallocationVoronoiUDF';
CREATE TEMPORARY FUNCTION f_routingarray AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.TurkcellRoutingUDF';
CREATE TEMPORARY FUNCTION f_routingarray2 AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.TurkcellRoutingUDF2';
CREATE TEMPORARY FUNCTION f_hmesh AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.HMeshUDF';
CREATE TEMPORARY FUNCTION f_hmesharray AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.HMeshArrayUDF';
CREATE TEMPORARY FUNCTION f_dumptrip AS 'jp.ac.ut.csis.pflow.turkcell.hive.udf.DumpTripUDF';

-- jp.ac.ut.csis.pflow.zdcgps.hive.udf
CREATE TEMPORARY FUNCTION f_zdctriparray AS 'jp.ac.ut.csis.pflow.zdcgps.hive.udf.ZdcGpsTripArrayUDAF';
CREATE TEMPORARY FUNCTION f_ZdcTripCheck AS 'jp.ac.ut.csis.pflow.zdcgps.hive.udf.ZdcGpsTripCheckUDF';
CREATE TEMPORARY FUNCTION f_ZdcTripOrganize AS 'jp.ac.ut.csis.pflow.zdcgps.hive.udf.ZdcGpsTripOrganizeUDF';
CREATE TEMPORARY FUNCTION f_ZdcReallocate AS 'jp.ac.ut.csis.pflow.zdcgps.hive.udf.ZdcGpsReallocationUDF';
CREATE TEMPORARY FUNCTION f_ZdcTripOrganize_nexco AS 'jp.ac.ut.csis.pflow.zdcgps.hive.udf.ZdcGpsTripOrganize4NexcoUDF';
