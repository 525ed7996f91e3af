/*
 * Loads each user's home and work coordinates from a CSV file when constructed, then labels a
 * position HOME, WORK or OTHER by whether it lies within HOME_OFFICE_RADIUS of that user's stored
 * places. The two maps are keyed by integer user id and stay fixed after loading.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HomeOfficeChecker {
    private static final Log LOGGER = LogFactory.getLog(HomeOfficeChecker.class);

    /**
     * getLabel compares with strict less-than, so a distance of exactly 200 is not a match.
     */
    public static final double HOME_OFFICE_RADIUS = 200d;

    private Map<Integer, LonLat> _homeMap;

    private Map<Integer, LonLat> _officeMap;

    public HomeOfficeChecker(File infile) {
        _homeMap = new Hashtable<Integer, LonLat>();
        _officeMap = new Hashtable<Integer, LonLat>();

        try (BufferedReader br = new BufferedReader(new FileReader(infile))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // columns: uid, home lat, home lon, work lat, work lon
                String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
                int uid = Integer.parseInt(tokens[0]);

                double hlat = Double.parseDouble(tokens[1]);
                double hlon = Double.parseDouble(tokens[2]);
                double wlat = Double.parseDouble(tokens[3]);
                double wlon = Double.parseDouble(tokens[4]);

                // A zero or negative coordinate means no place, so the row "7,0,0,35.6,139.7"
                // stores only an office. A repeated uid overwrites the earlier row.
                if (hlat > 0 && hlon > 0) {
                    _homeMap.put(uid, new LonLat(hlon, hlat));
                }
                if (wlat > 0 && wlon > 0) {
                    _officeMap.put(uid, new LonLat(wlon, wlat));
                }
            }
        } catch (IOException exp) {
            // An I/O error, like a number parse error, propagates.
            LOGGER.error("fail to load file", exp);
            throw new UncheckedIOException(exp);
        }
    }

    public String getLabel(int uid, LonLat pos) {
        LonLat home = _homeMap.get(uid);
        LonLat office = _officeMap.get(uid);
        // Home is tested first, so a position near both places returns "HOME". A user in neither
        // map always gets "OTHER".
        if (home != null && DistanceUtils.distance(home, pos) < HOME_OFFICE_RADIUS) {
            return "HOME";
        }

        if (office != null && DistanceUtils.distance(office, pos) < HOME_OFFICE_RADIUS) {
            return "WORK";
        }

        return "OTHER";
    }

    public LonLat getHome(int uid) {
        // Returns null when the file gave this user no positive home coordinates.
        return _homeMap.get(uid);
    }

    public LonLat getOffice(int uid) {
        return _officeMap.get(uid);
    }
}
