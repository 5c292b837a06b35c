// Stand-in for the ad engine server: a loopback HTTP server that serves selectAds from an inventory, keeps reported events and validates rewards.
package com.meldelix.standin.adengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the SDK's ad engine calls (one JSON POST each: {"method", "params", "context", "debug",
 * "clientId"} with a bearer token) on 127.0.0.1:
 * <ul>
 * <li>selectAds: each requested slot gets a copy of its inventory line items, each with a fresh
 * impressionId; a slot without any gets no line items and unfulfilled bitmask "1" (cause 0).</li>
 * <li>report: keeps the events.</li>
 * <li>completeActivity: the reward of an impression it served, once; error 40964 when already
 * claimed, 404 when it served no such rewarded impression.</li>
 * </ul>
 * A request without a token gets a CoreAuthException error.
 */
public class StandInAdEngine {
  private static final int E_NOT_FOUND = 404;
  private static final int E_W2E_REWARD_CLAIMED = 40964;

  private final JSONObject mInventory;
  private final List<JSONObject> mEvents = new CopyOnWriteArrayList<>();
  private final List<JSONObject> mSelectAdsRequests = new CopyOnWriteArrayList<>();
  private final Map<String, JSONObject> mServedLineItems = new ConcurrentHashMap<>();
  private final Set<String> mClaimedImpressions = ConcurrentHashMap.newKeySet();
  private boolean mPrintEvents;
  private HttpServer mServer;

  /**
   * @param inventoryJson {"slotName": [line item, ...], ...}
   */
  public StandInAdEngine(String inventoryJson) {
    try {
      mInventory = new JSONObject(inventoryJson);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid inventory: " + e.getMessage(), e);
    }
  }

  /**
   * Starts on a free loopback port.
   *
   * @return the ad engine URL.
   */
  public String start() {
    return start(0);
  }

  private String start(int port) {
    try {
      mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    mServer.createContext("/", this::handle);
    mServer.start();
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
  }

  public void stop() {
    mServer.stop(0);
  }

  /**
   * @return every event received, in order: {"name", "time", "args"}.
   */
  public List<JSONObject> getEvents() {
    return new ArrayList<>(mEvents);
  }

  /**
   * @return each selectAds request body received, in order.
   */
  public List<JSONObject> getSelectAdsRequests() {
    return new ArrayList<>(mSelectAdsRequests);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String answer;
    try {
      JSONObject request = new JSONObject(readAll(exchange.getRequestBody()));
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == "Bearer ".length()) {
        answer = error(401, "CoreAuthException", "No session token");
      } else {
        answer = answer(request);
      }
    } catch (JSONException e) {
      status = 400;
      answer = "Malformed request: " + e.getMessage();
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String answer(JSONObject request) throws JSONException {
    JSONObject params = request.getJSONObject("params");
    switch (request.getString("method")) {
      case "selectAds":
        mSelectAdsRequests.add(request);
        return selectAds(params);
      case "report":
        return report(params);
      case "completeActivity":
        return completeActivity(params);
      default:
        return error(400, "UnknownMethod", "Unknown method " + request.getString("method"));
    }
  }

  private String selectAds(JSONObject params) throws JSONException {
    JSONArray slotNames = params.getJSONArray("slotNames");
    JSONObject slots = new JSONObject();
    for (int i = 0; i < slotNames.length(); i++) {
      String slotName = slotNames.getString(i);
      JSONArray inventory = mInventory.optJSONArray(slotName);
      JSONArray lineItems = new JSONArray();
      JSONObject slot = new JSONObject().put("lineItems", lineItems);
      if (inventory == null || inventory.length() == 0) {
        slot.put("unfulfilledBitmask", "1");
        slot.put("errorMessage", "No line items for slot " + slotName);
      }
      for (int j = 0; inventory != null && j < inventory.length(); j++) {
        JSONObject lineItem = new JSONObject(inventory.getJSONObject(j).toString());
        String impressionId = UUID.randomUUID().toString();
        lineItem.put("impressionId", impressionId);
        mServedLineItems.put(impressionId, lineItem);
        lineItems.put(lineItem);
      }
      slots.put(slotName, slot);
    }
    JSONObject data = new JSONObject().put("requestId", params.getString("requestId")).put("slots", slots);
    return new JSONObject().put("data", data).toString();
  }

  private String report(JSONObject params) throws JSONException {
    JSONArray events = params.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      mEvents.add(event);
      if (mPrintEvents) {
        System.out.println("event " + event);
      }
    }
    return new JSONObject().put("data", new JSONObject().put("received", events.length())).toString();
  }

  private String completeActivity(JSONObject params) throws JSONException {
    String impressionId = params.optString("impressionId");
    JSONObject lineItem = mServedLineItems.get(impressionId);
    JSONObject reward = lineItem == null ? null : lineItem.optJSONObject("incentivizedReward");
    if (reward == null) {
      return error(E_NOT_FOUND, "NotFound", "No rewarded impression " + impressionId);
    }
    if (!mClaimedImpressions.add(impressionId)) {
      return error(E_W2E_REWARD_CLAIMED, "RewardClaimed", "Reward already claimed for impression " + impressionId);
    }
    return new JSONObject().put("data", new JSONObject().put("reward", reward)).toString();
  }

  private static String error(int code, String type, String description) throws JSONException {
    JSONObject error = new JSONObject().put("code", code).put("type", type).put("description", description);
    return new JSONObject().put("errors", new JSONArray().put(error)).toString();
  }

  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    return out.toString("UTF-8");
  }

  /**
   * Runs the stand-in until killed and prints each event to stdout.
   *
   * @param args inventory file, then an optional port (default: a free one).
   */
  public static void main(String[] args) throws IOException {
    StandInAdEngine engine = new StandInAdEngine(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    engine.mPrintEvents = true;
    System.out.println("Stand-in ad engine at " + engine.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
  }
}
