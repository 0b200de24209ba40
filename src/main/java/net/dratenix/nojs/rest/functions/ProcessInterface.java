/*
 * One callback: given a source string and string properties, it reports a boolean outcome.
 */
package net.dratenix.nojs.rest.functions;

import java.util.Map;

public interface ProcessInterface {
  public boolean process(String from, Map<String, String> properties);
}
