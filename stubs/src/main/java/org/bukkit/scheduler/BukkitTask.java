// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitTask is an interface, not a class.
 */
public final class BukkitTask {
  final Plugin owner;
  final Runnable task;
  final long period;
  long nextTick;
  private volatile boolean cancelled;

  BukkitTask(Plugin owner, Runnable task, long nextTick, long period) {
    this.owner = owner; this.task = task; this.nextTick = nextTick; this.period = period;
  }

  public boolean isCancelled() { return cancelled; }
  public void cancel() { cancelled = true; }
}
