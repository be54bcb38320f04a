// Stand-in for the Bukkit API: loads plug-ins from their plugin.yml, enables them and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
  private record Handler(Plugin plugin, Listener listener, Method method) {}

  private final File pluginsFolder;
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private final List<Handler> handlers = new CopyOnWriteArrayList<>();

  public PluginManager(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

  /**
   * Reads plugin.yml from the jar or class folder itself and creates its main class. The folder's
   * parent class loader is the server's, so classes already on the class path are shared.
   */
  @SuppressWarnings("unchecked")
  public Plugin loadPlugin(File file) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
    URL descriptor = loader.findResource("plugin.yml");
    if (descriptor == null) throw new IllegalArgumentException(file + " holds no plugin.yml");
    Map<String, Object> description;
    try (InputStream in = descriptor.openStream()) {
      description = new Yaml().load(in);
    }
    Object main = Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
    return addPlugin((String) description.get("name"), (JavaPlugin) main, (Map<String, ?>) description.get("commands"));
  }

  /** Stand-in: registers a plug-in already built on the class path, with the commands it declares. */
  public Plugin addPlugin(String name, JavaPlugin plugin, Map<String, ?> declaredCommands) {
    plugin.init(name, new File(pluginsFolder, name));
    plugins.put(name, plugin);
    if (declaredCommands != null) {
      declaredCommands.keySet().forEach(c -> commands.put(c.toLowerCase(), new PluginCommand(plugin)));
    }
    return plugin;
  }

  public Plugin getPlugin(String name) { return plugins.get(name); }

  /** Stand-in: the command of that name, or null. */
  public PluginCommand getCommand(String name) { return commands.get(name); }

  public void enablePlugin(Plugin plugin) {
    Bukkit.getLogger().info("Enabling " + plugin.getName());
    ((JavaPlugin) plugin).setEnabled(true);
  }

  /** Also drops the plug-in's listeners and tasks, as a server does. */
  public void disablePlugin(Plugin plugin) {
    Bukkit.getLogger().info("Disabling " + plugin.getName());
    ((JavaPlugin) plugin).setEnabled(false);
    handlers.removeIf(h -> h.plugin() == plugin);
    Bukkit.getScheduler().cancelTasks(plugin);
  }

  public void registerEvents(Listener listener, Plugin plugin) {
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
        handlers.add(new Handler(plugin, listener, method));
      }
    }
  }

  /** Each handler whose parameter type fits gets the event; an exception is logged, as a server does. */
  public void callEvent(Event event) {
    for (Handler h : handlers) {
      if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
      try {
        h.method().invoke(h.listener(), event);
      } catch (InvocationTargetException | IllegalAccessException e) {
        Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
            + " to " + h.plugin().getName(), e instanceof InvocationTargetException t ? t.getCause() : e);
      }
    }
  }
}
