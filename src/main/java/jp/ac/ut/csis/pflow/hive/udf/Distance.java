/*
 * Hive function giving the distance between two longitude/latitude points, passed either as four
 * numbers or as two [lon, lat] lists; both forms end in DistanceUtils.distance.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * 2地点間の距離を返す関数 UDF
 *
 */
public class Distance extends UDF {

    @Description(name = "f_distance", value = "calculate distance in meter", extended = "calculate distance in meter")
    public double evaluate(List<Double> lonlat0, List<Double> lonlat1) {
        // Either list NULL or shorter than two elements returns -1.0, because the primitive double
        // return cannot be NULL.
        if ((lonlat0 == null) || (lonlat0.size() < 2) || (lonlat1 == null) || (lonlat1.size() < 2)) {
            return -1.0;
        }
        else {
            return evaluate(lonlat0.get(0), lonlat0.get(1), lonlat1.get(0), lonlat1.get(1));
        }
    }

    @Description(name = "f_distance", value = "calculate distance in meter", extended = "calculate distance in meter")
    public double evaluate(double lon0, double lat0, double lon1, double lat1) {
        return DistanceUtils.distance(lon0, lat0, lon1, lat1);
    }

}
