// Stand-in for the LibsDisguises plug-in: a player look with a skin given as signed textures.
package me.libraryaddict.disguise.disguisetypes;

public class PlayerDisguise extends Disguise {
  private final String name;
  private String skinValue;
  private String skinSignature;
  private String disguiseName;

  public PlayerDisguise(String name) { this.name = name; }

  public void setSkin(String value, String signature) {
    this.skinValue = value;
    this.skinSignature = signature;
  }

  public void setDisguiseName(String disguiseName) { this.disguiseName = disguiseName; }

  public String getName() { return name; }
  public String getSkinValue() { return skinValue; }
  public String getSkinSignature() { return skinSignature; }
  public String getDisguiseName() { return disguiseName; }
}
