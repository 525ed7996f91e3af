/*
 * Looks up which boundary polygon contains a longitude/latitude point, and main prints the result
 * for one fixed coordinate. evaluate turns the coordinates into a point and picks a file name.
 * queryCityCode then fills a static STR-tree from a tab-separated boundary file on the first call
 * and searches it. Candidates whose bounding boxes overlap the query are tested exactly against
 * their prepared polygons, and the first one that intersects supplies the code. The index is
 * shared by every instance, so whichever file fills it first serves all later lookups.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * sample class
 *
 */
public class CityCodeSample {

    private static final Logger LOGGER = LogManager.getLogger(CityCodeUDF.class);  //[出力予定] ログ出力

    /**
     * Static and filled only while empty, so it keeps the rows of the first file read into it.
     * File names passed on later calls have no effect once it has entries.
     */
    private static final STRtree GEOM_INDEX = new STRtree();    //空間インデックス(STRtree)
    /**
     * Relative name, so File resolves it against the working directory; used when evaluate
     * receives null.
     */
    private static final String CITY_GEOM_TSV = "city_geom.tsv";

    
    
    public static void main(String[] args) {
        String file = args[0];
        CityCodeSample inst = new CityCodeSample();
        // The boundary file path must be the first command-line argument; the printed value is the
        // matching code, or "-" when nothing matches.
        System.out.println(inst.evaluate(130.7425961897, 31.774320471228, file));
        
    }
    
    /**
     * 経緯度から市区町村コードを返す
     *
     * @param lon   経度
     * @param lat   緯度
     * @param cityGeomFileName  パラメータテーブル(市区町村境界)のファイル名
     * @return  市区町村コード
     */
    public String evaluate(double lon, double lat, String cityGeomFileName) {
        //経緯度から緯度経度点を作成
        Point queryPoint = GeometryUtils.createPoint(lon, lat);

        //市区町村境界データファイル名をStringで取得。
        String fileName = (cityGeomFileName != null) ? cityGeomFileName : CITY_GEOM_TSV;

        return queryCityCode(queryPoint, fileName);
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
            // Loading runs only while the index is empty. If the file cannot be opened nothing is
            // inserted, so the next call tries to load again.
            init(new File(cityGeomFileName));
        }
        //[DONE]空間インデックスの構築

        //[START]空間インデックスを用いたクエリ
        List<CityGeom> cityGeoms = GEOM_INDEX.query(queryGeom.getEnvelopeInternal());
        // Returned unchanged when the point lies outside every loaded boundary.
        String citycode = "-";
        for (CityGeom cityGeom : cityGeoms) {
            PreparedGeometry geom = cityGeom.getGeom();
            // The index compared only bounding boxes, so a point can fall inside a polygon's box
            // yet outside its outline; this exact test removes such candidates. For example, a
            // point in the empty corner of the rectangle around an L-shaped area is a candidate
            // but fails here.
            if (geom.intersects(queryGeom)) {
                citycode = cityGeom.getCityCode();
                // Stops at the first match in the order the index returns candidates, so where
                // polygons touch or overlap at the point only one code is given.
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

        LOGGER.info("initialization of city polygon");

        //[START]市区町村ポリゴンデータ読み込み
        BufferedReader br = null;
        try {
            // Each line needs at least six tab-separated fields: prefecture name at 0, two name
            // parts at 2 and 3, code at 4 and a WKT boundary at 5; field 1 is not read. A shorter
            // line throws ArrayIndexOutOfBoundsException, which the IOException handler does not
            // catch.
            br = new BufferedReader(new FileReader(cityGeomTsv));
            String line = null;
            // One tokenizer serves every line, reset with each new line's text.
            StrTokenizer tsvTokenizer = StrTokenizer.getTSVInstance();
            while ((line = br.readLine()) != null) {
                String[] tokens = tsvTokenizer.reset(line).getTokenArray();
                //都道府県名
                String prefName = tokens[0];
                //市区町村
                String cityName1 = tokens[2];
                // The stored name joins the two parts with no separator, e.g. "A" and "B" become
                // "AB".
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
                // Keyed by the polygon's bounding box so that queries can prune by box before the
                // exact test; each line adds one entry.
                GEOM_INDEX.insert(bounds, cityGeom);
                LOGGER.info("\t\t[load]" + cityCode);
            }
        } catch (IOException exp) {
            // Logged and not rethrown; rows inserted before the failure stay in the index and keep
            // it non-empty.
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
     * One boundary row as held in the index: the names and code read from the file, plus the
     * prepared polygon used for the exact intersection test.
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
