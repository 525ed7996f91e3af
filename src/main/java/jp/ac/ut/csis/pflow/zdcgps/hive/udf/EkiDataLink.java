/*
 * A routing link between two station nodes that also carries an integer line code, which callers
 * read back through getLineCode.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import jp.ac.ut.csis.pflow.routing2.res.Link;

public class EkiDataLink extends Link {
    /**
     * SerialVersionUID
     */
    private static final long serialVersionUID = -4590157452230664642L;

    private int _lineCode;

    public EkiDataLink(String linkID, int lineCode, EkiDataNode source, EkiDataNode target, double length) {
        super(linkID, source, target, length, false);

        _lineCode = lineCode;
    }

    public int getLineCode() {
        return _lineCode;
    }
}
