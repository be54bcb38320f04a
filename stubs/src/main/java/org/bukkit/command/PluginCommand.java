// Stand-in for the Bukkit API: a command declared in a plugin.yml, run by its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
  private final Plugin owner;
  private CommandExecutor executor;

  public PluginCommand(Plugin owner) { this.owner = owner; }

  public Plugin getPlugin() { return owner; }
  public void setExecutor(CommandExecutor executor) { this.executor = executor; }

  @Override
  public boolean execute(CommandSender sender, String label, String[] args) {
    if (!owner.isEnabled() || executor == null) return false;
    return executor.onCommand(sender, this, label, args);
  }
}
