/*
 * Keeps one Cassandra CqlSession in a static field behind a lazily created singleton. withParams
 * saves the parameters and builds the instance only on its first call. The constructor copies the
 * URL and credentials into the inherited fields and calls init, which builds the session.
 * openConnection returns that shared session, and releaseConnection leaves it open.
 */
package net.dratenix.shape.data.connection;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;

import java.net.InetSocketAddress;
import java.net.URI;

import net.dratenix.shape.data.helper.DbConnectionParameters;

public class CassandraConnectionManager extends DataConnectionManager<CqlSession> {

	private static CassandraConnectionManager instance;
	private static DbConnectionParameters staticParams;
	private static CqlSession session;
	
	/************************
	 * Static methods
	 ***********************/

	public static CassandraConnectionManager withParams(DbConnectionParameters params) {
		// Parameters passed after the first call are stored but never reach the session that was
		// already built.
		CassandraConnectionManager.staticParams = params;
		if(null==instance)
			instance = new CassandraConnectionManager(staticParams);
		return instance;
	}

	protected void init(){
		// Host, port and keyspace come from the connection URL, jdbc:cassandra://host:port/keyspace;
		// the local data center is the contact point's.
		URI url = URI.create(connectionUrl.substring("jdbc:".length()));
		CqlSessionBuilder builder = CqlSession.builder()
				.withConfigLoader(DriverConfigLoader.programmaticBuilder()
						.withString(DefaultDriverOption.LOAD_BALANCING_POLICY_CLASS, "DcInferringLoadBalancingPolicy").build())
				.addContactPoint(new InetSocketAddress(url.getHost(), url.getPort()))
				.withKeyspace(CqlIdentifier.fromCql(url.getPath().substring(1)));
		if (null != databaseUser && !databaseUser.isEmpty())
			builder.withAuthCredentials(databaseUser, databasePassword);
		session = builder.build();
	}

	/**************************
	 * Instance methods
	 *************************/
	private CassandraConnectionManager(DbConnectionParameters parameters){
		// These fields are assigned before init because init reads the URL and credentials from
		// them.
		connectionUrl = parameters.jdbcUrl;
		driverClassName = parameters.driverClassName;
		databaseUser = parameters.user;
		databasePassword = parameters.password;
		init();
	}

	public CassandraConnectionManager(){}

	
	protected CqlSession openConnection(){
		return session;
	}

	@Override
	public void releaseConnection(CqlSession con) {
	}

	/**
	 * Closing the shared session ends it for every caller of openConnection.
	 */
	@Override
	public void closeConnection(CqlSession con) {
		con.close();
	}
}
