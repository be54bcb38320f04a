/*
 * Resolves a player name to a SkinData through two chained async requests: a name-to-UUID lookup,
 * then that UUID's session profile, read for its textures value and signature. The second request
 * is sent only after the first returns status 200 with a non-empty body. A bad status, a missing
 * field or a JSON parse error completes the returned future exceptionally.
 */
package de.branotor.progressionnpc.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.branotor.progressionnpc.util.UuidUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Resolves a player name to its signed skin textures with two Mojang requests: name to UUID, then
 * UUID to session profile. The system properties progressionnpc.mojang.api and
 * progressionnpc.mojang.session replace the two base addresses.
 */
public final class MojangSkinFetcher {

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * skinId is only copied into the result. The name is trimmed and URL-encoded before it is
     * added to the path, so spaces or symbols still form a valid URI. A null playerName throws at
     * trim before any request is sent.
     */
    public CompletableFuture<SkinData> fetchByName(String skinId, String playerName) {
        String name = playerName.trim();

        HttpRequest nameReq = HttpRequest.newBuilder()
                .uri(URI.create(System.getProperty("progressionnpc.mojang.api", "https://api.mojang.com") + "/users/profiles/minecraft/" + URLEncoder.encode(name, StandardCharsets.UTF_8)))
                .GET()
                .build();

        return http.sendAsync(nameReq, HttpResponse.BodyHandlers.ofString())
                .thenCompose(resp -> {
                    // An empty reply or any status other than 200 becomes a failed future that
                    // carries the status code, and the session request is never made.
                    if (resp.statusCode() != 200 || resp.body() == null || resp.body().isEmpty()) {
                        return CompletableFuture.failedFuture(
                                new IllegalStateException("Name->UUID lookup failed (" + resp.statusCode() + ")")
                        );
                    }

                    // A body without an id makes get return null, so getAsString throws here, and
                    // that exception fails the returned future.
                    JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                    String id = o.get("id").getAsString();
                    // The spelling from the lookup is preferred; the trimmed input is used only
                    // when the reply has no name.
                    String resolvedName = o.has("name") ? o.get("name").getAsString() : name;

                    // The UUID object goes into the result, and its undashed string form goes into
                    // the session path.
                    UUID uuid = UuidUtil.fromUndashed(id);
                    String undashed = UuidUtil.toUndashed(uuid);

                    // unsigned=false asks for signed properties, which the signature check below
                    // depends on.
                    HttpRequest profReq = HttpRequest.newBuilder()
                            .uri(URI.create(System.getProperty("progressionnpc.mojang.session", "https://sessionserver.mojang.com")
                                    + "/session/minecraft/profile/" + undashed + "?unsigned=false"))
                            .GET()
                            .build();

                    return http.sendAsync(profReq, HttpResponse.BodyHandlers.ofString())
                            .thenApply(profResp -> {
                                if (profResp.statusCode() != 200 || profResp.body() == null || profResp.body().isEmpty()) {
                                    // Throwing inside thenApply fails the future that thenCompose
                                    // passes back to the caller.
                                    throw new IllegalStateException("Session profile failed (" + profResp.statusCode() + ")");
                                }

                                JsonObject p = JsonParser.parseString(profResp.body()).getAsJsonObject();
                                JsonArray props = p.getAsJsonArray("properties");
                                if (props == null) throw new IllegalStateException("No properties in session profile");

                                String value = null;
                                String sig = null;

                                // Only the first property named textures is read. The loop stops
                                // there even if that entry lacks a value or signature, so a later
                                // textures entry is never checked.
                                for (int i = 0; i < props.size(); i++) {
                                    JsonObject pr = props.get(i).getAsJsonObject();
                                    if (pr.has("name") && "textures".equals(pr.get("name").getAsString())) {
                                        if (pr.has("value")) value = pr.get("value").getAsString();
                                        if (pr.has("signature")) sig = pr.get("signature").getAsString();
                                        break;
                                    }
                                }

                                // SkinStore.load likewise drops entries whose value or signature
                                // is empty.
                                if (value == null || sig == null) {
                                    throw new IllegalStateException("Missing textures value/signature");
                                }

                                return new SkinData(skinId, value, sig, resolvedName, uuid, Instant.now().getEpochSecond());
                            });
                });
    }
}
