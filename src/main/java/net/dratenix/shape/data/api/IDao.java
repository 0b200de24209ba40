/*
 * Joins the admin, read and write DAO roles into one interface, all sharing connection type T.
 */
package net.dratenix.shape.data.api;

import net.dratenix.shape.data.api.roles.IDaoAdmin;
import net.dratenix.shape.data.api.roles.IDaoRead;
import net.dratenix.shape.data.api.roles.IDaoWrite;

public interface IDao<T> extends IDaoAdmin<T>, IDaoRead<T>, IDaoWrite<T> {
}
