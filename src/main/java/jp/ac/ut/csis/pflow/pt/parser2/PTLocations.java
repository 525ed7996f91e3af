package jp.ac.ut.csis.pflow.pt.parser2;

/**
 * draws points for person-trip zones: the same tables and rules as pt.parser.PTLocations
 */
public class PTLocations extends jp.ac.ut.csis.pflow.pt.parser.PTLocations {
}
