/*
 * Hive function that converts a longitude/latitude pair between datums chosen by a
 * case-insensitive type name, returning a [lon, lat] list or NULL.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.CrsUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class CrsTransform extends UDF {

    @Description(name = "f_crstransform", value = "conduct crs transformation", extended = "type: 'tokyo2wgs', 'wgs2tokyo',  'jgd2wgs', 'wgs2jgd' ")
    public List<Double> evaluate(List<Double> lonlat, String type) {
        // NULL, or fewer than two elements, gives NULL; elements after the second are ignored.
        if (lonlat == null || lonlat.size() < 2) {
            return null;
        }
        else {
            return evaluate(lonlat.get(0), lonlat.get(1), type);
        }
    }

    @Description(name = "f_crstransform", value = "conduct crs transformation", extended = "type: 'tokyo2wgs', 'wgs2tokyo', 'jgd2wgs', 'wgs2jgd' ")
    public List<Double> evaluate(double lon, double lat, String type) {
        LonLat res = null;
        // The Tokyo datum conversions go through CrsUtils; an unrecognised type leaves res null,
        // so the function returns NULL.
        if (type.equalsIgnoreCase("tokyo2wgs")) {
            res = CrsUtils.transformTokyo2Wgs(new LonLat(lon, lat));
        }
        else if (type.equalsIgnoreCase("wgs2tokyo")) {
            res = CrsUtils.transformWgs2Tokyo(new LonLat(lon, lat));
        }
        else if (type.equalsIgnoreCase("jgd2wgs")) {
            // JGD2000/JGD2011 (GRS80, ITRF) and WGS84 agree to within centimetres, so both ways
            // keep the position.
            res = new LonLat(lon, lat);
        }
        else if (type.equalsIgnoreCase("wgs2jgd")) {
            res = new LonLat(lon, lat);
        }

        // A new two-element list with longitude first, in the same order as the input.
        return (res == null) ? null : Arrays.asList(res.getLon(), res.getLat());
    }
}
