// Stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
  private String name;
  private File dataFolder;
  private Logger logger;
  private boolean enabled;

  /** Stand-in: called once by the PluginManager that loads the plug-in. */
  public final void init(String name, File dataFolder) {
    this.name = name;
    this.dataFolder = dataFolder;
    this.logger = Logger.getLogger(name);
  }

  public void onEnable() {}
  public void onDisable() {}

  @Override public final String getName() { return name; }
  @Override public final boolean isEnabled() { return enabled; }
  public final File getDataFolder() { return dataFolder; }
  public final Logger getLogger() { return logger; }

  public final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    if (enabled) onEnable(); else onDisable();
  }

  /**
   * Unlike Bukkit, this neither lower-cases the name nor falls back to the plug-in-prefixed
   * "plugin:command" form.
   */
  public PluginCommand getCommand(String name) {
    PluginCommand command = Bukkit.getPluginCommand(name);
    return command != null && command.getPlugin() == this ? command : null;
  }
}
