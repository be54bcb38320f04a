// Stand-in for Mojang's profile API and session server: answers the skin fetcher's two requests on 127.0.0.1,
// computed from the asked name.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProfileServer {
  private ProfileServer() {}

  /** Starts on a free port and points the plug-in's two base-address settings at it. */
  public static HttpServer start() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    Map<String, String> handedOut = new ConcurrentHashMap<>(); // undashed uuid -> name

    server.createContext("/users/profiles/minecraft/", exchange -> {
      String name = lastSegment(exchange);
      if (!name.matches("[A-Za-z0-9_]{3,16}")) {
        reply(exchange, null);
        return;
      }
      // Any well-formed name gets the offline-mode UUID derived from "OfflinePlayer:" plus the
      // name; Mojang answers only for existing accounts, with their real ids.
      String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString().replace("-", "");
      handedOut.put(id, name);
      JsonObject profile = new JsonObject();
      profile.addProperty("id", id);
      profile.addProperty("name", name);
      reply(exchange, profile);
    });

    server.createContext("/session/minecraft/profile/", exchange -> {
      String id = lastSegment(exchange);
      String name = handedOut.get(id);
      if (name == null) {
        reply(exchange, null);
        return;
      }
      // Mojang's decoded value also holds a "textures" object with skin URLs; this one has none.
      JsonObject textures = new JsonObject();
      textures.addProperty("timestamp", System.currentTimeMillis());
      textures.addProperty("profileId", id);
      textures.addProperty("profileName", name);
      String value = Base64.getEncoder().encodeToString(textures.toString().getBytes(UTF_8));

      JsonObject property = new JsonObject();
      property.addProperty("name", "textures");
      property.addProperty("value", value);
      if ("unsigned=false".equals(exchange.getRequestURI().getQuery())) property.addProperty("signature", sign(value));
      JsonArray properties = new JsonArray();
      properties.add(property);

      JsonObject profile = new JsonObject();
      profile.addProperty("id", id);
      profile.addProperty("name", name);
      profile.add("properties", properties);
      reply(exchange, profile);
    });

    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("progressionnpc.mojang.api", base);
    System.setProperty("progressionnpc.mojang.session", base);
    return server;
  }

  private static String lastSegment(HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** A null body answers 204 No Content, as for an unknown name. */
  private static void reply(HttpExchange exchange, JsonElement body) throws IOException {
    if (body == null) {
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
      return;
    }
    byte[] bytes = body.toString().getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * A Base64 SHA-256 digest, not Mojang's RSA signature, so it fails any check against Mojang's
   * key.
   */
  private static String sign(String value) {
    try {
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
