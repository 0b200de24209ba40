package net.dratenix.nojs.telemetry;

import org.apache.log4j.Logger;

public class SessionAnalytics {
  private static Logger log = Logger.getLogger("SessionAnalytics");

  public static SessionAnalytics INSTANCE = new SessionAnalytics();

  private SessionAnalytics() {
  }

  // SHA-256 of the user agent concatenated with the ip
  public String sessionHash(String user_agent, String ip) {
    return DeviceAnalytics.INSTANCE.sha256(user_agent + ip);
  }

}
