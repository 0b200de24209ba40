package net.dratenix.shape.data.impl.jdbc.internal;

/**
 * Base of the insert handlers over the connection type T.
 */
public abstract class InsertHandlerInterface<T> {
}
