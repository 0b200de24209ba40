/*
 * Writes single telemetry rows. Each call inserts a new row with a random UUID id, the given name
 * as metric_name, and a creation time from TimeUtils.epochString.
 */
package net.dratenix.nojs.telemetry;

import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.dto.Dto;

public class Telemetry {
  public static final Telemetry INSTANCE = new Telemetry();

  private BackendPersistenceManager persistenceManager = AppContext.persistenceManager();

  private Telemetry() {
  }

  /**
   * Only metrics set metric_value. Events leave it unset.
   */
  public void metric(String name, String value) {
    Dto dto = Dto.of("telemetry");
    dto.put("id", UUID.randomUUID().toString());
    dto.put("metric_name", name);
    dto.put("metric_value", value);
    dto.put("created", TimeUtils.epochString());
    persistenceManager.insert(dto);
  }

  /**
   * Ties the event to an account through id_account.
   */
  public void event(String event, String idAccount) {
    Dto dto = Dto.of("telemetry");
    dto.put("id", UUID.randomUUID().toString());
    dto.put("metric_name", event);
    dto.put("id_account", idAccount);
    dto.put("created", TimeUtils.epochString());
    persistenceManager.insert(dto);
  }

  /**
   * Records just the event name and time, with no value or account.
   */
  public void event(String event) {
    Dto dto = Dto.of("telemetry");
    dto.put("id", UUID.randomUUID().toString());
    dto.put("metric_name", event);
    dto.put("created", TimeUtils.epochString());
    persistenceManager.insert(dto);
  }

}
