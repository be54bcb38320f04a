// Stand-in for the Bukkit API: a position with rotation in a world.
package org.bukkit;

import org.bukkit.util.Vector;

/**
 * A position with rotation; add changes this location in place and returns it, so callers clone
 * first. Two locations that both lack a world get a distance here, where Bukkit throws.
 */
public class Location implements Cloneable {
  private World world;
  private double x, y, z;
  private float yaw, pitch;

  public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

  public Location(World world, double x, double y, double z, float yaw, float pitch) {
    this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
  }

  public World getWorld() { return world; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
  public int getBlockX() { return (int) Math.floor(x); }
  public int getBlockZ() { return (int) Math.floor(z); }
  public float getYaw() { return yaw; }
  public float getPitch() { return pitch; }
  public void setYaw(float yaw) { this.yaw = yaw; }
  public void setPitch(float pitch) { this.pitch = pitch; }

  public Location add(double dx, double dy, double dz) {
    x += dx; y += dy; z += dz;
    return this;
  }

  public double distanceSquared(Location o) {
    if (o == null || o.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
    return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
  }

  public Vector toVector() { return new Vector(x, y, z); }

  /** Turns yaw and pitch to face along the vector; yaw 0 faces +z, 90 faces -x. */
  public Location setDirection(Vector v) {
    double vx = v.getX(), vz = v.getZ();
    if (vx == 0 && vz == 0) {
      pitch = v.getY() > 0 ? -90 : 90;
      return this;
    }
    double theta = Math.atan2(-vx, vz);
    yaw = (float) Math.toDegrees((theta + 2 * Math.PI) % (2 * Math.PI));
    pitch = (float) Math.toDegrees(Math.atan(-v.getY() / Math.sqrt(vx * vx + vz * vz)));
    return this;
  }

  @Override
  public Location clone() {
    try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
  }
}
