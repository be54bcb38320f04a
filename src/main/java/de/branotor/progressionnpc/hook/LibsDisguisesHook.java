/*
 * Detects LibsDisguises through reflection and, when it is found, disguises entities as players
 * wearing a given skin. detect() has to run first. It clears cached members, looks up the
 * DisguiseAPI and PlayerDisguise members, ranks the available skin setters into a SkinMode, and
 * sets available only when disguiseEntity, a String constructor and a skin setter all exist.
 * applyPlayerSkinDisguise then builds a PlayerDisguise, passes the skin through the chosen setter
 * (building authlib or ProtocolLib profiles when needed), adds an optional display name and
 * applies the disguise. Applying and undisguising do nothing while available is false.
 */
package de.branotor.progressionnpc.hook;

import de.branotor.progressionnpc.Main;
import de.branotor.progressionnpc.skin.SkinData;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * LibsDisguises adapter.
 *
 * Notes:
 * - Uses reflection
 * - Detection failures disable the hook instead of the plugin
 */
public final class LibsDisguisesHook {

    /**
     * Records which kind of setter mSetSkin holds, which decides how applyPlayerSkinDisguise hands
     * over the skin; NONE means no usable setter and makes detect fail.
     */
    private enum SkinMode {
        VALUE_SIGNATURE,        // setSkin(String value, String signature)
        AUTHLIB_PROFILE,        // setSkin(com.mojang.authlib.GameProfile)
        PROTOCOLLIB_PROFILE,    // setSkin(com.comphenix.protocol.wrappers.WrappedGameProfile)
        PLAYERNAME,             // setSkin(String)
        NONE
    }

    private final Main plugin;

    /**
     * Set to true only at the end of a successful detect; applyPlayerSkinDisguise and undisguise
     * return early while it is false.
     */
    private boolean available = false;
    private SkinMode skinMode = SkinMode.NONE;

    // LibsDisguises classes
    private Class<?> clazzDisguiseAPI;
    private Class<?> clazzPlayerDisguise;

    private java.lang.reflect.Method mDisguiseEntity;              // disguiseEntity(Entity, Object)
    private java.lang.reflect.Method mUndisguiseToAll;             // undisguiseToAll(Entity)
    private java.lang.reflect.Method mUndisguiseEntity;            // undisguiseEntity(Entity)

    private java.lang.reflect.Constructor<?> ctorPlayerDisguise;   // PlayerDisguise(String)

    // PlayerDisguise skin methods
    private java.lang.reflect.Method mSetSkin;
    /**
     * Holds the single-String setSkin/setGameProfile variant even when a higher-scoring setter
     * wins, so it can still serve as the fallback when authlib profiles cannot be filled.
     */
    private java.lang.reflect.Method mSetSkinPlayerName;

    // PlayerDisguise optional display-name methods (best-effort)
    private java.lang.reflect.Method mSetCustomDisguiseName;
    /**
     * Each of the three String setters is tried in turn by applyDisplayNameBestEffort, most
     * specific first.
     */
    private java.lang.reflect.Method mSetDisguiseName;
    private java.lang.reflect.Method mSetCustomName;

    // Optional visibility pins
    private java.lang.reflect.Method mSetNameVisible;
    /**
     * When present, these are invoked with true on every new disguise before it is applied.
     */
    private java.lang.reflect.Method mSetCustomNameVisible;

    // ProtocolLib wrapper (best effort)
    private Class<?> clazzWrappedGameProfile;
    /**
     * These are filled only when pickSkinMethod settles on PROTOCOLLIB_PROFILE, and only
     * buildWrappedGameProfile reads them.
     */
    private java.lang.reflect.Method mWrappedFromHandle;
    private java.lang.reflect.Method mWrappedGetHandle;
    private java.lang.reflect.Constructor<?> ctorWrappedProfile;

    public LibsDisguisesHook(Main plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns the enum constant name, for example "VALUE_SIGNATURE", or "NONE" before detect runs
     * or after it fails.
     */
    public String getSkinMode() {
        return skinMode.name();
    }

    /**
     * Can be called again: it drops availability and the cached skin and name setters first, so a
     * failed rerun leaves the hook disabled rather than pointing at stale methods.
     */
    public void detect() {
        available = false;
        skinMode = SkinMode.NONE;

        // reset caches
        mSetSkin = null;
        mSetSkinPlayerName = null;
        mSetCustomDisguiseName = null;
        mSetDisguiseName = null;
        mSetCustomName = null;
        mSetNameVisible = null;
        mSetCustomNameVisible = null;

        // If the plugin is missing or disabled, this only logs a warning and leaves the hook
        // unavailable, without throwing.
        Plugin ld = Bukkit.getPluginManager().getPlugin("LibsDisguises");
        if (ld == null || !ld.isEnabled()) {
            plugin.getLogger().warning("LibsDisguises not found/enabled -> skin disguises disabled");
            return;
        }

        try {
            clazzDisguiseAPI = Class.forName("me.libraryaddict.disguise.DisguiseAPI");
            clazzPlayerDisguise = Class.forName("me.libraryaddict.disguise.disguisetypes.PlayerDisguise");

            // disguiseEntity(Entity, Object) OR disguiseEntity(Entity, Disguise)
            mDisguiseEntity = findMethod(clazzDisguiseAPI, "disguiseEntity", Entity.class, Object.class);
            // Falls back to the Disguise-typed signature; if that class cannot be loaded,
            // Class.forName throws into the catch below and the hook stays disabled.
            if (mDisguiseEntity == null) {
                Class<?> disguiseClazz = Class.forName("me.libraryaddict.disguise.disguisetypes.Disguise");
                mDisguiseEntity = findMethod(clazzDisguiseAPI, "disguiseEntity", Entity.class, disguiseClazz);
            }

            // undisguiseToAll(Entity) preferred; undisguiseEntity(Entity) fallback
            mUndisguiseToAll = findMethod(clazzDisguiseAPI, "undisguiseToAll", Entity.class);
            // Some versions have undisguiseEntity(Entity)
            mUndisguiseEntity = findMethod(clazzDisguiseAPI, "undisguiseEntity", Entity.class);

            // PlayerDisguise(String)
            ctorPlayerDisguise = findCtor(clazzPlayerDisguise, String.class);
            // Fallback lookup: scans the public constructors and takes the first one whose only
            // parameter is a String.
            if (ctorPlayerDisguise == null) {
                // fallback: scan public ctors for a single String parameter
                for (java.lang.reflect.Constructor<?> c : clazzPlayerDisguise.getConstructors()) {
                    Class<?>[] p = c.getParameterTypes();
                    if (p.length == 1 && p[0] == String.class) {
                        ctorPlayerDisguise = c;
                        break;
                    }
                }
            }

            // Only disguiseEntity and the constructor are required; the two undisguise methods may
            // both be null, in which case undisguise does nothing.
            if (mDisguiseEntity == null) {
                throw new IllegalStateException("DisguiseAPI.disguiseEntity not found");
            }
            if (ctorPlayerDisguise == null) {
                throw new IllegalStateException("PlayerDisguise(String) ctor not found");
            }

            // Must run before the check below, because it sets both mSetSkin and skinMode.
            pickSkinMethod();
            // Best-effort: pick display-name methods if present
            pickOptionalNameMethods();
            if (mSetSkin == null || skinMode == SkinMode.NONE) {
                throw new IllegalStateException("No compatible PlayerDisguise skin method found");
            }

            available = true;
            plugin.getLogger().info("LibsDisguises hook enabled (skinMode=" + skinMode.name() + ")");

        } catch (Exception ex) {
            // Any lookup failure or missing required member ends up here, so the hook is disabled
            // and a severe line is logged instead of the exception propagating.
            available = false;
            plugin.getLogger().severe("LibsDisguises hook failed: " + ex.getMessage());
        }
    }

    /**
     * Matches public methods, including inherited ones, by name plus a single String or boolean
     * parameter; unknown names are ignored and a field stays null if nothing matches.
     */
    private void pickOptionalNameMethods() {
        for (java.lang.reflect.Method m : clazzPlayerDisguise.getMethods()) {
            Class<?>[] p = m.getParameterTypes();

            // (String)
            if (p.length == 1 && p[0] == String.class) {
                switch (m.getName()) {
                    case "setCustomDisguiseName" -> mSetCustomDisguiseName = m;
                    case "setDisguiseName" -> mSetDisguiseName = m;
                    case "setCustomName" -> mSetCustomName = m;
                    default -> {}
                }
            }

            // (boolean)
            if (p.length == 1 && p[0] == boolean.class) {
                switch (m.getName()) {
                    case "setNameVisible" -> mSetNameVisible = m;
                    case "setCustomNameVisible" -> mSetCustomNameVisible = m;
                    default -> {}
                }
            }
        }
    }

    /**
     * Scores the candidates: VALUE_SIGNATURE 100, AUTHLIB_PROFILE 90, PROTOCOLLIB_PROFILE 80,
     * PLAYERNAME 10. Only a strictly higher score replaces the current best. For example, if the
     * class has both setSkin(String, String) and setSkin(String), the result is VALUE_SIGNATURE
     * with score 100, while mSetSkinPlayerName still records the String variant.
     */
    private void pickSkinMethod() {
        java.lang.reflect.Method best = null;
        SkinMode bestMode = SkinMode.NONE;
        int bestScore = -1;

        boolean gameProfileHasGetProperties;
        // Probes authlib for GameProfile.getProperties(); catching Throwable turns a missing class
        // or a linkage error into false as well.
        try {
            Class<?> gp = Class.forName("com.mojang.authlib.GameProfile");
            gp.getMethod("getProperties");
            gameProfileHasGetProperties = true;
        } catch (Throwable t) {
            gameProfileHasGetProperties = false;
        }

        for (java.lang.reflect.Method m : clazzPlayerDisguise.getMethods()) {
            String name = m.getName();
            // Only methods named setSkin or setGameProfile are candidates; every other method is
            // skipped.
            if (!(name.equals("setSkin") || name.equals("setGameProfile"))) continue;

            Class<?>[] p = m.getParameterTypes();

            // preferred: (String, String)
            if (p.length == 2 && p[0] == String.class && p[1] == String.class) {
                int score = 100;
                if (score > bestScore) {
                    bestScore = score;
                    best = m;
                    bestMode = SkinMode.VALUE_SIGNATURE;
                }
                continue;
            }

            // single-parameter variants
            if (p.length == 1) {
                if (p[0] == String.class) {
                    mSetSkinPlayerName = m;
                    int score = 10;
                    if (score > bestScore) {
                        bestScore = score;
                        best = m;
                        bestMode = SkinMode.PLAYERNAME;
                    }
                    continue;
                }

                String pn = p[0].getName();

                if (pn.equals("com.mojang.authlib.GameProfile")) {
                    // Without getProperties, an authlib profile candidate is skipped entirely,
                    // because its textures could not be filled.
                    if (!gameProfileHasGetProperties) continue;
                    int score = 90;
                    if (score > bestScore) {
                        bestScore = score;
                        best = m;
                        bestMode = SkinMode.AUTHLIB_PROFILE;
                    }
                    continue;
                }

                if (pn.equals("com.comphenix.protocol.wrappers.WrappedGameProfile")) {
                    Plugin pl = Bukkit.getPluginManager().getPlugin("ProtocolLib");
                    // The ProtocolLib variant counts only while that plugin is enabled.
                    if (pl == null || !pl.isEnabled()) continue;
                    int score = 80;
                    if (score > bestScore) {
                        bestScore = score;
                        best = m;
                        bestMode = SkinMode.PROTOCOLLIB_PROFILE;
                    }
                }
            }
        }

        // init wrapper helpers if needed
        if (bestMode == SkinMode.PROTOCOLLIB_PROFILE) {
            // findMethod and findCtor return null instead of throwing, so only a failure to load
            // the class drops the mode to NONE, which makes detect throw afterwards.
            try {
                clazzWrappedGameProfile = Class.forName("com.comphenix.protocol.wrappers.WrappedGameProfile");
                mWrappedFromHandle = findMethod(clazzWrappedGameProfile, "fromHandle", Object.class);
                mWrappedGetHandle = findMethod(clazzWrappedGameProfile, "getHandle");
                ctorWrappedProfile = findCtor(clazzWrappedGameProfile, UUID.class, String.class);
            } catch (Exception e) {
                best = null;
                bestMode = SkinMode.NONE;
            }
        }

        mSetSkin = best;
        skinMode = bestMode;

        // When getProperties is missing, a String setter overrides whatever won the scoring, even
        // VALUE_SIGNATURE; for example, with setSkin(String, String) and setSkin(String) present,
        // the result is PLAYERNAME.
        if (!gameProfileHasGetProperties && mSetSkinPlayerName != null) {
            mSetSkin = mSetSkinPlayerName;
            skinMode = SkinMode.PLAYERNAME;
        }
    }

    /**
     * Looks up public methods only, inherited ones included, and returns null on any failure so
     * callers can probe several signatures.
     */
    private java.lang.reflect.Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            return clazz.getMethod(name, params);
        } catch (Exception ignored) {
            return null;
        }
    }

    private java.lang.reflect.Constructor<?> findCtor(Class<?> clazz, Class<?>... params) {
        try {
            return clazz.getConstructor(params);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Applies a skin disguise to an entity.
     *
     * @param entity target entity
     * @param disguiseName name passed to the PlayerDisguise ctor, also used as display-name
     * @param skin skin value/signature
     */
    public void applyPlayerSkinDisguise(Entity entity, String disguiseName, SkinData skin) {
        // Use disguiseName as both skin-source and display-name.
        applyPlayerSkinDisguise(entity, disguiseName, disguiseName, skin);
    }

    /**
     * Applies a skin disguise to an entity.
     *
     * - disguiseName: name passed to the PlayerDisguise ctor ("NPC" if blank)
     * - displayName:  NPC display-name (for TAB/custom-name). Can be empty/null.
     */
    public void applyPlayerSkinDisguise(Entity entity, String disguiseName, String displayName, SkinData skin) {
        // Returns silently unless detect succeeded and both entity and skin are non-null.
        if (!available) return;
        if (entity == null || skin == null) return;

        final String dn = displayName == null ? "" : displayName;
        // A null or blank disguise name such as "  " becomes "NPC"; a null display name becomes
        // "", which applyDisplayNameBestEffort later skips.
        final String un = (disguiseName == null || disguiseName.isBlank()) ? "NPC" : disguiseName;

        try {
            // Removes any disguise the entity already has before the new one is built.
            undisguise(entity);

            // PlayerDisguise gets the disguise name in its ctor (not the display-name)
            Object playerDisguise = ctorPlayerDisguise.newInstance(un);

            switch (skinMode) {
                case VALUE_SIGNATURE -> mSetSkin.invoke(playerDisguise, skin.value(), skin.signature());

                case AUTHLIB_PROFILE -> {
                    // The profile carries a random UUID and the disguise name, plus a textures
                    // property built from the skin value and signature.
                    Object gp = buildAuthlibGameProfile(un, skin);
                    mSetSkin.invoke(playerDisguise, gp);
                }

                case PROTOCOLLIB_PROFILE -> {
                    Object wrapped = buildWrappedGameProfile(un, skin);
                    mSetSkin.invoke(playerDisguise, wrapped);
                }

                case PLAYERNAME -> {
                    // If we have a sourceName, prefer it over disguiseName
                    String name = (skin.sourceName() != null && !skin.sourceName().isBlank())
                            ? skin.sourceName()
                            : un;
                    mSetSkin.invoke(playerDisguise, name);
                }

                default -> {
                    // Not reached while available is true, because detect only enables the hook
                    // with a mode other than NONE.
                    return;
                }
            }

            // Display-name best effort (TAB/custom-name), separate from skin-source
            applyDisplayNameBestEffort(playerDisguise, dn);

            // optional pins
            try { if (mSetNameVisible != null) mSetNameVisible.invoke(playerDisguise, true); } catch (Exception ignored) {}
            try { if (mSetCustomNameVisible != null) mSetCustomNameVisible.invoke(playerDisguise, true); } catch (Exception ignored) {}

            // The null receiver makes this a static call on DisguiseAPI.
            mDisguiseEntity.invoke(null, entity, playerDisguise);

        } catch (Throwable ex) {
            // Unwraps reflection's InvocationTargetException so the error raised inside
            // LibsDisguises is the one checked and logged.
            Throwable root = unwrapInvocation(ex);

            // Authlib mismatch: com.mojang.authlib.GameProfile.getProperties() not found
            if (root instanceof NoSuchMethodError
                    && root.getMessage() != null
                    && root.getMessage().contains("com.mojang.authlib.GameProfile.getProperties")
                    && mSetSkinPlayerName != null) {
                // Retries once with the player-name setter on a fresh disguise, without the
                // visibility pins. On success it switches skinMode and mSetSkin permanently, so
                // later calls use PLAYERNAME directly; any failure falls through to the warning.
                try {
                    Object playerDisguise = ctorPlayerDisguise.newInstance(un);
                    String name = (skin.sourceName() != null && !skin.sourceName().isBlank())
                            ? skin.sourceName()
                            : un;
                    mSetSkinPlayerName.invoke(playerDisguise, name);
                    applyDisplayNameBestEffort(playerDisguise, dn);
                    mDisguiseEntity.invoke(null, entity, playerDisguise);
                    skinMode = SkinMode.PLAYERNAME;
                    mSetSkin = mSetSkinPlayerName;
                    plugin.getLogger().warning("Apply disguise fallback succeeded for entity "
                            + entity.getUniqueId() + " (skinMode=PLAYERNAME)");
                    return;
                } catch (Throwable t2) {
                    // fall through
                }
            }

            // The warning names the root exception class and adds its message only when that
            // message is non-null.
            plugin.getLogger().warning("Apply disguise failed for entity " + entity.getUniqueId()
                    + ": " + root.getClass().getName()
                    + (root.getMessage() != null ? (": " + root.getMessage()) : ""));
        }
    }

    /**
     * Trims the name and skips null, empty or blank values, so "  Bob " becomes "Bob". The first
     * setter that runs without an exception ends the search; an exception moves on to the next
     * one.
     */
    private void applyDisplayNameBestEffort(Object playerDisguise, String displayName) {
        if (playerDisguise == null) return;
        if (displayName == null) return;
        String dn = displayName.trim();
        if (dn.isEmpty()) return;

        // Prefer the most specific method if available
        try {
            if (mSetCustomDisguiseName != null) {
                mSetCustomDisguiseName.invoke(playerDisguise, dn);
                return;
            }
        } catch (Exception ignored) {}

        try {
            if (mSetDisguiseName != null) {
                mSetDisguiseName.invoke(playerDisguise, dn);
                return;
            }
        } catch (Exception ignored) {}

        try {
            if (mSetCustomName != null) {
                mSetCustomName.invoke(playerDisguise, dn);
            }
        } catch (Exception ignored) {
            // best effort only
        }
    }

    /**
     * Unwraps a single level only, and only when a target exception is present.
     */
    private Throwable unwrapInvocation(Throwable ex) {
        if (ex instanceof java.lang.reflect.InvocationTargetException ite && ite.getTargetException() != null) {
            return ite.getTargetException();
        }
        return ex;
    }

    /**
     * Creates a GameProfile with a random UUID and the given name, then puts a "textures" Property
     * (value, signature) into its property map. If the map or a put method cannot be found, the
     * profile is returned without a skin. Reflection errors propagate to the caller's catch.
     */
    private Object buildAuthlibGameProfile(String fakeName, SkinData skin) throws Exception {
        Class<?> clazzGameProfile = Class.forName("com.mojang.authlib.GameProfile");
        java.lang.reflect.Constructor<?> ctor = clazzGameProfile.getConstructor(UUID.class, String.class);
        Object gp = ctor.newInstance(UUID.randomUUID(), fakeName);

        Object props = getGameProfileProperties(clazzGameProfile, gp);

        if (props != null) {
            Class<?> clazzProperty = Class.forName("com.mojang.authlib.properties.Property");
            java.lang.reflect.Constructor<?> ctorProp = clazzProperty.getConstructor(String.class, String.class, String.class);
            Object textures = ctorProp.newInstance("textures", skin.value(), skin.signature());

            // props.put(String, Property)
            java.lang.reflect.Method put = findPutMethod(props.getClass());
            if (put != null) put.invoke(props, "textures", textures);
        }

        return gp;
    }

    /**
     * Prefers wrapping the filled authlib profile through fromHandle. Otherwise it constructs a
     * WrappedGameProfile directly and writes the textures into the properties of its underlying
     * handle.
     */
    private Object buildWrappedGameProfile(String fakeName, SkinData skin) throws Exception {
        if (clazzWrappedGameProfile == null) {
            throw new IllegalStateException("ProtocolLib wrapper not initialised");
        }

        Object gp = buildAuthlibGameProfile(fakeName, skin);

        if (mWrappedFromHandle != null) {
            return mWrappedFromHandle.invoke(null, gp);
        }

        if (ctorWrappedProfile == null) {
            throw new IllegalStateException("WrappedGameProfile ctor missing");
        }

        Object wgp = ctorWrappedProfile.newInstance(UUID.randomUUID(), fakeName);

        if (mWrappedGetHandle != null) {
            Object handle = mWrappedGetHandle.invoke(wgp);
            if (handle != null) {
                Class<?> clazzGameProfile = Class.forName("com.mojang.authlib.GameProfile");
                Object props = getGameProfileProperties(clazzGameProfile, handle);
                if (props != null) {
                    Class<?> clazzProperty = Class.forName("com.mojang.authlib.properties.Property");
                    java.lang.reflect.Constructor<?> ctorProp = clazzProperty.getConstructor(String.class, String.class, String.class);
                    Object textures = ctorProp.newInstance("textures", skin.value(), skin.signature());

                    java.lang.reflect.Method put = findPutMethod(props.getClass());
                    if (put != null) put.invoke(props, "textures", textures);
                }
            }
        }

        return wgp;
    }

    /**
     * Returns the first public two-parameter method named put, without checking its parameter
     * types, or null if none exists.
     */
    private java.lang.reflect.Method findPutMethod(Class<?> propsClass) {
        // look for a two-parameter put(...) on the props implementation
        for (java.lang.reflect.Method m : propsClass.getMethods()) {
            if (!m.getName().equals("put")) continue;
            if (m.getParameterCount() != 2) continue;
            return m;
        }
        return null;
    }

    /**
     * Tries getProperties(), then a properties() accessor, then the declared field named
     * properties, and returns null if all of them fail. The later attempts run only when
     * getProperties is absent; any other failure returns null at once.
     */
    private Object getGameProfileProperties(Class<?> clazzGameProfile, Object gameProfileInstance) {
        try {
            java.lang.reflect.Method m = clazzGameProfile.getMethod("getProperties");
            return m.invoke(gameProfileInstance);
        } catch (NoSuchMethodException ignored) {
            try {
                java.lang.reflect.Method m = clazzGameProfile.getMethod("properties");
                return m.invoke(gameProfileInstance);
            } catch (Exception ignored2) {
                try {
                    java.lang.reflect.Field f = clazzGameProfile.getDeclaredField("properties");
                    f.setAccessible(true);
                    return f.get(gameProfileInstance);
                } catch (Exception ignored3) {
                    return null;
                }
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers undisguiseToAll and uses undisguiseEntity only when the first was not found; errors
     * are swallowed, so callers never see a failure.
     */
    public void undisguise(Entity entity) {
        if (!available || entity == null) return;

        try {
            if (mUndisguiseToAll != null) {
                mUndisguiseToAll.invoke(null, entity);
                return;
            }
            if (mUndisguiseEntity != null) {
                mUndisguiseEntity.invoke(null, entity);
            }
        } catch (Exception ignored) {
            // best effort
        }
    }
}
