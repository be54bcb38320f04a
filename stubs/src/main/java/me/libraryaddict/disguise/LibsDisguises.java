// Stand-in for the LibsDisguises plug-in: present and enabled under that name; the disguising is in DisguiseAPI.
package me.libraryaddict.disguise;

import org.bukkit.plugin.java.JavaPlugin;

public final class LibsDisguises extends JavaPlugin {}
