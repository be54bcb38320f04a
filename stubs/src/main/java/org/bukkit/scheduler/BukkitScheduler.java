// Stand-in for the Bukkit API: runs tasks on the server's main thread, counted in ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
  private final List<BukkitTask> tasks = new ArrayList<>();
  private long currentTick;

  /** The first run comes after delay ticks (at least one), then one every period ticks. */
  public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
    tasks.add(t);
    return t;
  }

  /** May be called from any thread; the task runs once, on the next tick. */
  public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, -1); }

  public synchronized void cancelTasks(Plugin plugin) {
    tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
  }

  /** Stand-in: runs one server tick on the calling thread, which acts as the main thread. */
  public void tick() {
    List<BukkitTask> due = new ArrayList<>();
    synchronized (this) {
      currentTick++;
      tasks.removeIf(BukkitTask::isCancelled);
      for (BukkitTask t : tasks) if (t.nextTick <= currentTick) due.add(t);
    }
    for (BukkitTask t : due) {
      if (t.isCancelled()) continue;
      t.task.run();
      if (t.period > 0) t.nextTick = currentTick + t.period; else t.cancel();
    }
  }
}
