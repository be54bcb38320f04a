// Stand-in for the LibsDisguises plug-in: any disguise.
package me.libraryaddict.disguise.disguisetypes;

public abstract class Disguise {}
