package jp.ac.ut.csis.pflow.routing2.loader;

/**
 * Base of the conditions a PostGIS loader selects links with.
 */
public class QueryCondition {
}
