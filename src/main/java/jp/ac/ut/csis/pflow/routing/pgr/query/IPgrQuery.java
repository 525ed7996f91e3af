package jp.ac.ut.csis.pflow.routing.pgr.query;

/**
 * the links PgRouting routes over: a table of links (gid, source, target, the_geom, ...) and the cost of each link
 * as SQL expressions over its columns. A negative cost closes the link in that direction.
 */
public interface IPgrQuery {
	/** @return link table (schema.table) */
	String getTable();

	/** @return SQL expression of the cost from source to target */
	String getCost();

	/** @return SQL expression of the cost from target to source */
	String getReverseCost();

	/** @return margin (m) added around the box of the origin and the destination */
	double getRange();
}
