/*
 * Hive functions that convert between a longitude/latitude position and a mesh code string, using
 * the Mesh class both ways. Two overloads encode a position at a given level; the list form only
 * checks its input and hands off to the scalar form. The third overload decodes a code and returns
 * its center in the same [lon, lat] order the list form reads.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.Mesh;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;

/**
 * Mesh UDF
 *
 *
 */
public class MeshUDF extends UDF {

	@Description(
			name="f_mesh",
			value="convert position to mesh string",
			extended="level=1-6, lon=x, lat=y")
	public Text evaluate(int level, double lon, double lat) {
		Mesh mesh = new Mesh(level, lon, lat);
		return new Text(mesh.getCode());
	}


	@Description(
			name="f_mesh",
			value="convert position to mesh string",
			extended="level=1-6, lon=x, lat=y")
	public Text evaluate(int level, List<Double> lonlat) {
		// A null list or one with fewer than two elements gives SQL NULL instead of an exception;
		// extra elements are ignored.
		if(lonlat == null || lonlat.size() < 2) {
			return null;
		}

		return evaluate(level, lonlat.get(0), lonlat.get(1));
	}



	/**
	 *  get centroid poistion of mesh
	 * @param meshcode
	 * @return
	 */
	@Description(
			name="f_mesh",
			value="get centroid position of mesh",
			extended="get centroid poistion of mesh")
	public List<Double> evaluate(Text meshcode) {
		Mesh mesh = new Mesh(meshcode.toString());
		LonLat centroid = mesh.getCenter();

		// The [lon, lat] order matches the list overload, so this output can be passed straight
		// back in.
		return Arrays.asList(centroid.getLon(), centroid.getLat());
	}
}
