-- hive/run.sh hive/example.hql
DROP TABLE IF EXISTS example;
CREATE TABLE example (uid string, ts string, lon double, lat double)
  ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH 'hive/example.tsv' OVERWRITE INTO TABLE example;

-- UDFs: metres to Tokyo Station, level-3 mesh code
SELECT uid, ts, f_distance(lon, lat, 139.7671, 35.6812), f_mesh(3, lon, lat) FROM example;

-- UDAF: one time-sorted [ts, lon, lat] array per user
SELECT uid, f_trajectoryarray(ts, CAST(lon AS string), CAST(lat AS string)) FROM example GROUP BY uid;
