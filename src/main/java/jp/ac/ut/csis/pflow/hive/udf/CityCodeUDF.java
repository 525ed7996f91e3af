/*
 * Hive function that returns the code of the boundary polygon intersecting either a
 * longitude/latitude point or the rectangle of a mesh code. Both evaluate overloads build a JTS
 * geometry and pass it, with a file name, to queryCityCode. On first use queryCityCode fills a
 * static STR-tree from a tab-separated boundary file, then narrows candidates by bounding box
 * before an exact prepared-geometry test. Because the index is static, the first file loaded in a
 * JVM answers every later call, whatever file name later rows pass. An empty string means no
 * polygon matched.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.Mesh;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 緯度経度と市区町村ポリゴンデータを入力として、市区町村コードを取得するUDF
 *
 */
public class CityCodeUDF extends UDF {

    private static final Logger LOGGER = LogManager.getLogger(CityCodeUDF.class);  //[出力予定] ログ出力

    /**
     * Shared by all instances of the function in the JVM and filled only while empty.
     */
    private static final STRtree GEOM_INDEX = new STRtree();    //空間インデックス(STRtree)
    /**
     * Default used only by the point overload, when its file argument is NULL.
     */
    private static final String CITY_GEOM_TSV = "city_geom.tsv";

    /**
     * Point form: the point's envelope is a zero-area box, so the index returns the polygons whose
     * boxes contain the point. A NULL file argument falls back to the default name.
     */
    @Description(name="f_findCityCode", value="find city code", extended="find city code from the indicated position")
    public String evaluate(double lon, double lat, Text cityGeomFileName) {
        //経緯度から緯度経度点を作成
        Point queryPoint = GeometryUtils.createPoint(lon, lat);

        //市区町村境界データファイル名をStringで取得。
        String fileName = (cityGeomFileName != null) ? cityGeomFileName.toString() : CITY_GEOM_TSV;

        return queryCityCode(queryPoint, fileName);
    }

    /**
     * Mesh form: the whole mesh area is the query, so a mesh that straddles a boundary gets the
     * code of whichever intersecting polygon the index lists first. No default file name is
     * applied here.
     */
    @Description(name="f_findCityCode", value="find city code", extended="find city code from the indicated mesh area")
    public String evaluate(Text meshcode, Text cityGeomFileName) {
        //メッシュコードからメッシュのインデックスを取得
        Mesh mesh = new Mesh(meshcode.toString());

        //メッシュの地理範囲をポリゴンとして出力
        Rectangle2D rect = mesh.getRect();
        // Closed ring around the mesh rectangle with x as longitude and y as latitude. The corners
        // go min/min, min/max, max/max, max/min and back to min/min, and the repeated first point
        // closes the ring.
        Polygon queryPolygon = GeometryUtils.createPolygon(new LonLat[] {
                new LonLat(rect.getMinX(), rect.getMinY())
                ,new LonLat(rect.getMinX(), rect.getMaxY())
                ,new LonLat(rect.getMaxX(), rect.getMaxY())
                ,new LonLat(rect.getMaxX(), rect.getMinY())
                ,new LonLat(rect.getMinX(), rect.getMinY()) });

        return queryCityCode(queryPolygon, cityGeomFileName.toString());
    }

    /**
     * 空間検索を実行して市区町村コードを求める
     *
     * @param queryGeom 入力ジオメトリ
     * @param cityGeomFileName 市区町村ポリゴンデータ
     * @return 市区町村コード
     */
    public String queryCityCode(Geometry queryGeom, String cityGeomFileName) {
        //[START]空間インデックスの構築（空の時のみ）
        if (GEOM_INDEX.isEmpty()) {
            // Runs only while the index is empty; a file that cannot be opened leaves it empty, so
            // the next call retries.
            init(new File(cityGeomFileName));
        }
        //[DONE]空間インデックスの構築

        //[START]空間インデックスを用いたクエリ
        List<CityGeom> cityGeoms = GEOM_INDEX.query(queryGeom.getEnvelopeInternal());
        // Returned unchanged when no candidate intersects the query.
        String citycode = "";
        for (CityGeom cityGeom : cityGeoms) {
            PreparedGeometry geom = cityGeom.getGeom();
            // Bounding boxes only narrow the candidates; a query inside a polygon's box but
            // outside its outline fails this test.
            if (geom.intersects(queryGeom)) {
                citycode = cityGeom.getCityCode();
                // The first intersecting candidate wins; when a mesh overlaps two areas, the other
                // area's code is never reported.
                break;
            }
        }
        //[DONE]空間インデックスを用いたクエリ

        return citycode;
    }

    /**
     * 市区町村ポリゴンの初期化を行う
     *
     * @param cityGeomTsv
     */
    private void init(File cityGeomTsv) {

        LOGGER.info("[START]initialization of city polygon");

        //[START]市区町村ポリゴンデータ読み込み
        BufferedReader br = null;
        try {
            // Each line needs at least six tab-separated fields: prefecture at 0, name parts at 2
            // and 3, code at 4 and WKT at 5; field 1 is skipped. A shorter line throws
            // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
            br = new BufferedReader(new FileReader(cityGeomTsv));
            String line = null;
            StrTokenizer tsvTokenizer = StrTokenizer.getTSVInstance();
            while ((line = br.readLine()) != null) {
                String[] tokens = tsvTokenizer.reset(line).getTokenArray();
                //都道府県名
                String prefName = tokens[0];
                //市区町村
                String cityName1 = tokens[2];
                // The two name parts are joined with no separator to form the stored name.
                String cityName2 = tokens[3];
                //市区町村コード
                String cityCode = tokens[4];
                //WKT形式の市区町村境界
                String wkt = tokens[5];
                //JTS形式に変換
                Geometry cityPolygon = GeometryUtils.parseWKT(wkt);
                //ポリゴンの準備
                PreparedGeometry prepGeom = PreparedGeometryFactory.prepare(cityPolygon);
                //バウンディングボックス
                Envelope bounds = prepGeom.getGeometry().getEnvelopeInternal();
                //市区町村ポリゴンを追加
                CityGeom cityGeom = new CityGeom(prefName, cityName1 + cityName2, cityCode, prepGeom);
                // One index entry per line, keyed by bounding box, so a code that appears on two
                // lines is stored twice.
                GEOM_INDEX.insert(bounds, cityGeom);
            }
        } catch (IOException exp) {
            // Logged and not rethrown; rows already inserted stay, and the index then counts as
            // loaded.
            LOGGER.error("error on load city geometry::" + cityGeomTsv.getAbsolutePath(), exp);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException exp) {
                LOGGER.error("error on load city geometry::" + cityGeomTsv.getAbsolutePath(), exp);
            }
        }
        //[DONE]市区町村ポリゴンデータ読み込み

        LOGGER.info("[DONE]initialization of city polygon");
    }

    /**
     * One boundary row in the index: the names and code from the file, plus the prepared polygon
     * used for the exact test.
     */
    private class CityGeom {

        private String _prefName = null;
        private String _cityName = null;
        private String _cityCode = null;
        //PreparedGeometryを用いて位置判定を高速化する
        private PreparedGeometry _geom = null;

        private CityGeom(String prefName, String cityName, String cityCode, PreparedGeometry geom) {
            _prefName = prefName;
            _cityName = cityName;
            _cityCode = cityCode;
            _geom = geom;
        }

        private String getPrefName() {
            return _prefName;
        }

        private String getCityName() {
            return _cityName;
        }

        private String getCityCode() {
            return _cityCode;
        }

        private PreparedGeometry getGeom() {
            return _geom;
        }
    }

}
