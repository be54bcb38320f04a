// Stand-in for the ProgressionAPI plug-in: holds the registered CustomItemService, if any.
package de.branotor.progressionapi.item;

import java.util.Optional;

public final class CustomItemServices {
  private static volatile CustomItemService service;

  private CustomItemServices() {}

  public static Optional<CustomItemService> get() { return Optional.ofNullable(service); }

  /** Stand-in: how the host registers the service, or withdraws it with null. */
  public static void register(CustomItemService registered) { service = registered; }
}
