package jp.ac.ut.csis.pflow.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * 日付文字列から曜日を示す数値を返す関数.
 */
public class DowUDF extends UDF {

    /**
     * 日付文字列から曜日を示す数値を返す関数
     *
     * @return 1:日曜、2:月曜、・・・、7:土曜
     */
    @Description(name = "f_dow", value = "day of week value", extended = "returns sunday=1, monday=2,..., saturday=7")
    public int evaluate(String datetime) {
        // The full "yyyy-MM-dd HH:mm:ss" form is tried first. A date-only string fails it and is
        // parsed again as "yyyy-MM-dd". Text matching neither form, or NULL, gives -1.
        if (datetime == null) {
            return -1;
        }
        Date date = null;
        try {
            //日付と時刻の両方を含む場合
            SimpleDateFormat sdf_ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf_ymdhms.parse(datetime);
        }
        catch (ParseException exp) {
            //日付のみの場合
            try {
                SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyy-MM-dd");
                date = sdf_ymd.parse(datetime);
            }
            catch (ParseException exp2) {
                date = null;
            }
        }

        if (date == null) {
            return -1;
        }
        else {
            // Parsing and Calendar both use the default time zone, so the weekday belongs to the
            // written date. For example, "2020-01-01" gives 4, which is Wednesday.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.DAY_OF_WEEK);
        }
    }

}
