/*
 * PostgreSQL connection settings that implementing job classes inherit as constants for their
 * reducers.
 */
package jp.ac.ut.csis.pflow.mapred;

/**
 * 接続先DBのパラメータ
 *
 */
public interface IPgConfig {

	static final String PG_USER = "postgres";

	static final String PG_PASS = "<PG_PASSWORD>";

	static final String PG_HOST = "localhost";

	static final int PG_PORT = 5432;

	static final String PG_DB = "pflowdataset";

	static final String PG_ENC = "UTF-8";
}
