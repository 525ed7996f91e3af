/*
 * Three Hive evaluate overloads, picked by argument types: a position gives its mesh code, a mesh
 * code gives the centre of its cell, and a trajectory string plus an index gives the mesh code of
 * that record. Each one returns null for an unknown level or a null text input.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;

public class HMeshUDF extends UDF {

    @Description(
        name = "f_hmesh",
        value = "convert position to hmesh string",   
        extended = "level=1-6, lon=x, lat=y")   
    public Text evaluate(int level, double lon, double lat) {
        // Level n selects the constant whose getLevel() is n (1 to 6); any other level gives null.
        HMesh.Level lvl = HMesh.Level.valueOf(level);
        if (lvl == null) return null;
        // The mesh is built from longitude then latitude, the same order as the arguments.
        HMesh mesh = new HMesh(lvl, lon, lat);
        return new Text(mesh.getCode());
    }
    
    @Description(
        name = "f_mesh",
        value = "get centroid position of mesh",   
        extended = "get centroid poistion of mesh")
    public List<Double> evaluate(int level, Text meshcode) {
        HMesh.Level lvl = HMesh.Level.valueOf(level);
        if (lvl == null) return null;
        if (meshcode == null) return null;
        HMesh mesh = new HMesh(lvl, meshcode.toString());
        Rectangle2D rect = mesh.getRect();
        // The list holds the rectangle's centre as [centerX, centerY].
        return Arrays.asList(rect.getCenterX(), rect.getCenterY()); 
    }

    /**
     * idx counts ';'-separated records from zero, and within a record field 3 is longitude and
     * field 2 latitude; an idx past the end throws.
     */
    public Text evaluate(int level, Text traj, int idx) {
        HMesh.Level lvl = HMesh.Level.valueOf(level);
        if (lvl == null) return null;
        if (traj == null) return null;
        
        String trajectory = traj.toString();
        String []tokens = trajectory.split(";");
        String []vals = tokens[idx].split("\\|");
        HMesh mesh = new HMesh(lvl, Double.parseDouble(vals[3]), Double.parseDouble(vals[2]));
        return new Text(mesh.getCode());
    }
}
