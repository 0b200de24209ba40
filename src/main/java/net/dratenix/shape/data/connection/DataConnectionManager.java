package net.dratenix.shape.data.connection;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A database connection manager
 *
 * this class has 2 main responsibilities:
 * a) to generate database connections
 * and
 * b) to release used(closed) connections
 *
 */
public abstract class DataConnectionManager<T> {
  
	static Logger log = Logger.getLogger("DataConnectionManager");
	
	protected String connectionUrl;
	protected String driverClassName;
	protected String databaseUser;
	protected String databasePassword;
	protected String databaseSchema;
	
	protected List<T> connections;
	
	/**
	 * Connections are handed out round-robin over the first poolSize list entries.
	 */
	protected int poolSize = 3;
	protected int connectionCounter;

	public T getConnection(){
		  connectionCounter++;
		  // The counter rises before use, so the first call gets index 1, not 0 (3 entries: 1, 2,
		  // 0, 1...). The list must hold at least poolSize entries.
		  return connections.get(connectionCounter % poolSize);
	}
	
	public abstract void releaseConnection(T con);

	public abstract void closeConnection(T con);
	
}
