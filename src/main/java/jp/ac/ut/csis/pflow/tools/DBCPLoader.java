/*
 * Holds one PostgreSQL connection pool in static fields. The synchronized init and close methods
 * replace or clear the pool. getPgSQLConnection borrows from whatever pool is current and returns
 * null when none is set or borrowing fails.
 */
package jp.ac.ut.csis.pflow.tools;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.PGgeometry;
import org.postgresql.PGConnection;

/**
 * JVMに一つだけのPostgreSQL接続プール(commons-dbcp2).
 * 同じ設定での再初期化は何もしない.別の設定で初期化すると,プールを作り直す.
 */
public class DBCPLoader {
	/** logger */
	private static final Log LOGGER = LogFactory.getLog(DBCPLoader.class);
	/** connection pool */
	private static BasicDataSource DATASOURCE = null;
	/** settings of the pool */
	private static String SETTINGS = null;

	public static synchronized void initPgSQLConnection(String host, int port, String user, String password, String dbName, String encoding) {
		// The tab-joined settings, password included, are the key compared with SETTINGS, so
		// changing any one of them rebuilds the pool.
		String settings = String.join("\t", host, String.valueOf(port), user, password, dbName, encoding);
		if( settings.equals(SETTINGS) ) { return; }
		closePgSQLConnection();
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("org.postgresql.Driver");
		ds.setUrl(String.format("jdbc:postgresql://%s:%d/%s", host, port, dbName));
		ds.setUsername(user);
		ds.setPassword(password);
		ds.addConnectionProperty("charSet", encoding);
		ds.setAccessToUnderlyingConnectionAllowed(true);
		DATASOURCE = ds;
		SETTINGS = settings;
	}

	public static synchronized void closePgSQLConnection() {
		if( DATASOURCE == null ) { return; }
		try { DATASOURCE.close(); }
		catch(SQLException exp) { LOGGER.error("fail to close the pool", exp); }
		// Cleared even when close failed, so the next init always builds a new pool.
		DATASOURCE = null;
		SETTINGS = null;
	}

	/**
	 * プールから接続を得る(閉じるのは呼び出し側).
	 * @return connection, null on failure
	 */
	public static Connection getPgSQLConnection() throws SQLException {
		// Read once into a local because this method is not synchronized, so a concurrent close
		// cannot null it between the check and use.
		BasicDataSource ds = DATASOURCE;
		if( ds == null ) { return null; }
		try {
			Connection con = ds.getConnection();
			// Registers the PostGIS geometry type on each borrowed connection so geometry columns
			// read back as PGgeometry.
			con.unwrap(PGConnection.class).addDataType("geometry", PGgeometry.class);
			return con;
		}
		catch(SQLException exp) {
			LOGGER.error("fail to get a connection", exp);
			return null;
		}
	}
}
