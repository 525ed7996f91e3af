package jp.ac.ut.csis.pflow.pt.parser.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.pt.parser.APTMaster;
import jp.ac.ut.csis.pflow.pt.parser.PTLink;
import jp.ac.ut.csis.pflow.pt.parser.PTNode;

import org.apache.commons.lang.text.StrTokenizer;

/**
 * one line of person-trip CSV: one trip of one person.
 * <pre>
 *  0 pid (numeric)       5 age               10 departure facility type
 *  1 expansion factor 1  6 work              11 arrival facility type
 *  2 expansion factor 2  7 office zone ("")  12 purpose (3 = going home; 99 is kept for stays)
 *  3 home zone           8 departure zone
 *  4 gender              9 arrival zone
 * 13- the subtrips, 9 columns each:
 *     link code, dep time, dep lon, dep lat, dep code, arr time, arr lon, arr lat, arr code
 * </pre>
 * Times are yyyy-MM-dd HH:mm:ss. Link codes: 1-10 road, 11-12 railway, 100 + code toll road.
 * Codes are station or interchange codes ("" otherwise).
 * The trip's departure and arrival are those of its first and last subtrip.
 * e.g. 1,2.0,1.0,Z1,1,35,2,,Z1,Z2,1,2,1,1,2008-10-01 08:00:00,139.1,35.1,,2008-10-01 08:30:00,139.2,35.2,
 */
public class PTMaster08tky extends APTMaster {

	public PTMaster08tky() {
		super();
	}

	@Override
	public void reset(String line) {
		String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
		_pid = tokens[0];
		_magFac1 = Double.parseDouble(tokens[1]);
		_magFac2 = Double.parseDouble(tokens[2]);
		_home = tokens[3];
		_gender = Integer.parseInt(tokens[4]);
		_age = Integer.parseInt(tokens[5]);
		_work = Integer.parseInt(tokens[6]);
		_office = tokens[7];
		_depZone = tokens[8];
		_arrZone = tokens[9];
		_depFacility = Integer.parseInt(tokens[10]);
		_arrFacility = Integer.parseInt(tokens[11]);
		_purpose = Integer.parseInt(tokens[12]);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<PTLink> subtrips = new ArrayList<PTLink>();
		try {
			for (int i = 13; i + 8 < tokens.length; i += 9) {
				PTNode dep = new PTNode(sdf.parse(tokens[i + 1]), Double.parseDouble(tokens[i + 2]), Double.parseDouble(tokens[i + 3]), tokens[i + 4]);
				PTNode arr = new PTNode(sdf.parse(tokens[i + 5]), Double.parseDouble(tokens[i + 6]), Double.parseDouble(tokens[i + 7]), tokens[i + 8]);
				int minutes = (int) (PTNode.getDuration(dep.getTimeStamp(), arr.getTimeStamp()) / 60000);
				subtrips.add(new PTLink(dep, arr, Integer.parseInt(tokens[i]), minutes));
			}
		} catch (ParseException exp) {
			throw new IllegalArgumentException(line, exp);
		}
		setSubtrips(subtrips);
	}
}
