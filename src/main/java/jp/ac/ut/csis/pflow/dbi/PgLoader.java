/*
 * Builds a PostgreSQL JDBC URL and login properties once in the constructor, then opens a new
 * connection on every getConnection call through the PostgreSQL driver directly, registering the
 * PostGIS geometry type on it. Connection failures are logged and returned as null, so callers
 * must check the result.
 */
package jp.ac.ut.csis.pflow.dbi;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.PGgeometry;
import org.postgresql.Driver;
import org.postgresql.PGConnection;

/**
 * PostgreSQL(PostGIS)への接続を作るクラス.
 * getConnection()は呼ばれるたびに新しい接続を返す(閉じるのは呼び出し側).
 * 状態を変えないので,複数スレッドで共有してよい.
 * PostGISの型を登録するので,geometry列はgetObject()でorg.postgis.PGgeometryとして得られる.
 */
public class PgLoader {
	/** logger */
	private static final Log LOGGER = LogFactory.getLog(PgLoader.class);
	/** default port */
	private static final int DEFAULT_PORT = 5432;
	/** default encoding */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/** JDBC URL */
	private String _url;
	/** connection properties */
	private Properties _props;

	public PgLoader(String host, String user, String password, String dbName) {
		this(host, DEFAULT_PORT, user, password, dbName, DEFAULT_ENCODING);
	}

	public PgLoader(String host, int port, String user, String password, String dbName, String encoding) {
		_url = String.format("jdbc:postgresql://%s:%d/%s", host, port, dbName);
		_props = new Properties();
		_props.setProperty("user", user);
		_props.setProperty("password", password);
		_props.setProperty("charSet", encoding);
	}

	/**
	 * 新しい接続を返す.
	 * @return connection, null on failure
	 */
	public Connection getConnection() throws SQLException {
		try {
			Connection con = new Driver().connect(_url, _props); // not DriverManager: it misses a driver that Hive's ADD JAR brings
			// The type mapping is set per connection, so it must run on each new connection before
			// any geometry column is read.
			con.unwrap(PGConnection.class).addDataType("geometry", PGgeometry.class);
			return con;
		}
		catch(SQLException exp) {
			LOGGER.error("fail to connect " + _url, exp);
			// Despite the throws clause, a failure to connect reaches the caller as null.
			return null;
		}
	}

	/**
	 * 接続は呼び出し側が閉じるので,ここで保持しているものはない.
	 */
	public void close() {
	}
}
