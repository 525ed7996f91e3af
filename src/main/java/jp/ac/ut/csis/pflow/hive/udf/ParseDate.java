/*
 * Reformats a timestamp string from a caller-given SimpleDateFormat pattern into another pattern,
 * by default "yyyy-MM-dd HH:mm:ss". New formatters are built on each call from the given patterns.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;

/**
 * ParseDate UDF
 *
 *  (example)
 *  "2015-10-23 18:41"	 >>	"2015-10-23 18:41:00"
 *  "2014/11/10 14:10:10"	>> "2014-11-10 14:10:10"
 *
 *
 */
public class ParseDate extends UDF {

	@Description(
			name="f_parsedate",
			value="parse time-stamp string to Date string",
			extended="")
	public Text evaluate(Text datestring, Text from_format) {
		// Example: "2014/11/10 14:10:10" with "yyyy/MM/dd HH:mm:ss" gives "2014-11-10 14:10:10".
		return evaluate(new Text(datestring), new Text(from_format), new Text("yyyy-MM-dd HH:mm:ss"));
	}

	@Description(
			name="f_parsedate",
			value="parse time-stamp string to Date string",
			extended="")
	public Text evaluate(Text datestring, Text from_format, Text to_format) {
		Text output = null;
		SimpleDateFormat sdf_from = new SimpleDateFormat(from_format.toString());
		SimpleDateFormat sdf_to = new SimpleDateFormat(to_format.toString());
		try {
			// Fields missing from the pattern default to zero, so "2015-10-23 18:41" with
			// "yyyy-MM-dd HH:mm" becomes "2015-10-23 18:41:00".
			Date ts = sdf_from.parse(datestring.toString());
			output = (ts != null) ? new Text(sdf_to.format(ts)) : null;
		} catch (ParseException exp) {
			// Text the pattern cannot parse gives SQL NULL.
			exp.printStackTrace();
			output = null;
		}

		return output;
	}
}
