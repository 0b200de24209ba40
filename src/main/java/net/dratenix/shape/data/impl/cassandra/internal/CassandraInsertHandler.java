/*
 * Exposes one shared handler for CqlSession connections through INSTANCE. The private constructor
 * blocks other instances, and all of its behavior comes from InsertHandlerInterface.
 */
package net.dratenix.shape.data.impl.cassandra.internal;

import com.datastax.oss.driver.api.core.CqlSession;

import net.dratenix.shape.data.impl.jdbc.internal.InsertHandlerInterface;

import org.apache.log4j.Logger;

public class CassandraInsertHandler extends InsertHandlerInterface<CqlSession> {
	static  Logger log = Logger.getLogger("InsertHandler");
	public static final CassandraInsertHandler INSTANCE = new CassandraInsertHandler();
	
	private CassandraInsertHandler(){}

}
