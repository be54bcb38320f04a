// Stand-in for the ProgressionAPI plug-in: holds the registered ItemIdentityService, if any.
package de.branotor.progressionapi.item;

import java.util.Optional;

public final class ItemIdentityServices {
  private static volatile ItemIdentityService service;

  private ItemIdentityServices() {}

  public static Optional<ItemIdentityService> get() { return Optional.ofNullable(service); }

  /** Stand-in: how the host registers the service, or withdraws it with null. */
  public static void register(ItemIdentityService registered) { service = registered; }
}
