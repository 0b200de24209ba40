/*
 * Records devices seen in request telemetry as device_recon rows. Each request's user agent is
 * hashed with SHA-256. fingerPrint then looks for an existing device id for that hash and
 * forwarded address, and a new UUID is used when none is found. The lookup tries three things in
 * order. First it tries an exact address-and-hash match. Next it tries the same hash in the same
 * subnet, meaning the first two octets match. When the hash is unknown, it falls back to any row
 * with the same address. matchUserAgent offers the same lookup from a raw user agent.
 */
package net.dratenix.nojs.telemetry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

import org.apache.log4j.Logger;

public class DeviceAnalytics {
  private static Logger log = Logger.getLogger("DeviceAnalytics");

  public static DeviceAnalytics INSTANCE = new DeviceAnalytics();

  private static BackendPersistenceManager pm = AppContext.persistenceManager();

  private DeviceAnalytics() {
  }

  // just calculates the daily devices, nothing more
  public void calculateDailyDevices(String day) {
    // Loads every request metric and filters by date in memory. The countdown printed per row
    // shows progress.
    List<IDto> rawList = pm.query(
        "select hostname, user_agent, forwardfor, created from telemetry where metric_name='%s'",
        "request");
    System.out.println("size:" + rawList.size());
    int countDown = rawList.size();
    for (IDto dto : rawList) {
      System.out.print(" -" + countDown);
      String bizDate = TimeUtils.bizDate(dto.get("created"));
      String ip = dto.get("forwardfor");
      String hostname = dto.get("hostname");
      String user_agent = dto.get("user_agent");
      String user_hash = sha256(user_agent);

      // DB way: use a fingerPrint id already written in db
      String id_device = fingerPrint(ip, user_hash);
      if (null == id_device) {
        id_device = UUID.randomUUID().toString();
      }

      // A day of "0" selects rows from every date.
      if (day.equals(bizDate) || day.equals("0")) {
        Dto device = Dto.of("device_recon");
        device.put("user_hash", user_hash);
        device.put("ip", ip);
        device.put("hostname", hostname);
        device.put("user_agent", user_agent);
        // Stores the business date, not the raw timestamp.
        device.put("created", bizDate);
        device.put("id", id_device);
        pm.insert(device);
      }
      countDown--;
    }
  }

  /**
   * Returns the digest as 64 lowercase hex characters.
   */
  public String sha256(final String message) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // a request without a user agent hashes as the empty one
      final byte[] encodedhash = digest.digest((null == message ? "" : message).getBytes(StandardCharsets.UTF_8));
      return bytesToHex(encodedhash);
    } catch (final NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException(e.getCause());
    }
  }

  /**
   * Masks each byte with 0xff to get 0..255 and pads it to two digits. For example, byte -1 gives
   * "ff" and byte 10 gives "0a".
   */
  private static String bytesToHex(byte[] hash) {
    StringBuilder hexString = new StringBuilder(2 * hash.length);
    for (int i = 0; i < hash.length; i++) {
      String hex = Integer.toHexString(0xff & hash[i]);
      if (hex.length() == 1) {
        hexString.append('0');
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * args[0] is the business day to process, or "0" for every day.
   */
  public static void main(String[] args) {
    System.out.println("day:" + args[0]);
    INSTANCE.calculateDailyDevices(args[0]);
  }

  // same subnet when the first two octets match; a missing address, or one without octets such
  // as AppContext.UNKNOWN_IP, is in no subnet
  private boolean isSubNet(String ip, String formerIp) {
    if (null == ip || null == formerIp) {
      return false;
    }
    String[] splitIp = ip.split("\\.");
    String[] splitFormer = formerIp.split("\\.");
    if (splitIp.length > 1 && splitFormer.length > 1 && splitIp[0].equals(splitFormer[0]) && splitIp[1].equals(splitFormer[1])) {
      return true;
    }
    return false;
  }

  /**
   * Hashes the user agent the same way calculateDailyDevices does, so ids written there can be
   * found.
   */
  public String matchUserAgent(String ip, String userAgent) {
    String userHash = sha256(userAgent);
    return fingerPrint(ip, userHash);
  }

  public String fingerPrint(String ip, String userHash) {
    // test on same ip address + on same user_hash
    List<IDto> unique =
        pm.query("select id from device_recon where ip=? and user_hash=?", Arrays.asList(ip, userHash));
    if (null == unique) {
      return null;
    }
    // Zero or several exact matches both fall through to the looser checks.
    if (unique.size() != 1) {
      // user_hash on different ips
      List<IDto> byUserAgent =
          pm.query("select id, ip from device_recon where user_hash='%s'", userHash);
      // When the hash has never been seen, the first row with the same address is reused, even
      // though its user agent differs.
      if (byUserAgent.size() == 0) {// test just on same same address
        List<IDto> byIp = pm.query("select id from device_recon where ip=?", Arrays.asList(ip));
        return byIp.size() > 0 ? byIp.get(0).get("id") : null;
      } else {
        // Rows are checked in query order, and the first one in the same subnet wins.
        for (IDto former : byUserAgent) {
          if (isSubNet(ip, former.get("ip"))) {
            return former.get("id");
          }
        }
        // same hash but network too different...
        return null;
      }
    } else {
      return unique.get(0).get("id");
    }
  }
}
