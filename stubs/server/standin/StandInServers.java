/*
 * Stand-in for the servers the app talks to and that can't be had here: the API and device hub
 * (HTTP, port 80, and HTTPS, port 443, with the key pair the build makes in
 * target/standin-tls.p12), the camera (HTTP, port 80, its own host name) and the dispatcher (TCP,
 * port 53700). It keeps its state in memory, seeded from stubs/server/seed.json: accounts, terms
 * acceptance, groups, devices and their history. Device commands change the device, add to its
 * history and push DeviceEventReceived to the controller's dispatcher connection. Every request
 * it receives is recorded. The *.example host names reach it through stubs/hosts
 * (-Djdk.net.hosts.file). The start command and the tests start it in their own JVM.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
  private static final int HTTP_PORT = 80;
  private static final int HTTPS_PORT = 443;
  private static final String TLS_KEYSTORE = "target/standin-tls.p12";
  private static final char[] TLS_PASSWORD = "standin".toCharArray();
  private static final int DISPATCHER_PORT = 53700;
  private static final int CAMERA_FRAMES = 100;
  private static final Gson GSON = new Gson();

  private static StandInServers running;

  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final Map<String, Socket> dispatcherByMac = new ConcurrentHashMap<>();
  private JsonObject state;
  private HttpServer http;
  private HttpsServer https;
  private ServerSocket dispatcher;

  /** Starts the servers once per JVM, or gives back the running ones with the seed state again. */
  public static synchronized StandInServers start() throws IOException {
    if (running == null) {
      running = new StandInServers();
      running.listen();
    }
    running.reset();
    return running;
  }

  private synchronized void reset() throws IOException {
    state = GSON.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
      StandardCharsets.UTF_8), JsonObject.class);
    requests.clear();
  }

  /** What was received, one line each: method, path, query and body; "TLS " before those over HTTPS. */
  public List<String> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  /** The device as the hub now holds it. */
  public synchronized JsonObject device(String address) {
    for (JsonElement d : state.getAsJsonArray("devices")) {
      if (d.getAsJsonObject().get("DeviceAddress").getAsString().equals(address)) {
        return d.getAsJsonObject();
      }
    }
    return null;
  }

  private void listen() throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", this::handle);
    http.start();
    https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
    https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
    https.setExecutor(Executors.newCachedThreadPool());
    https.createContext("/", this::handle);
    https.start();
    dispatcher = new ServerSocket(DISPATCHER_PORT, 50, loopback);
    Thread accept = new Thread(this::acceptDispatcherConnections, "stand-in dispatcher");
    accept.setDaemon(true);
    accept.start();
  }

  private static SSLContext tlsContext() throws IOException {
    try (InputStream in = Files.newInputStream(Paths.get(TLS_KEYSTORE))) {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(in, TLS_PASSWORD);
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, TLS_PASSWORD);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().toLowerCase();
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    requests.add((exchange instanceof HttpsExchange ? "TLS " : "") + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
      + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
    Map<String, String> params = form(query);
    params.putAll(form(body));
    if (path.equals("/videostream.cgi")) {
      streamCamera(exchange);
      return;
    }
    int status = 200;
    Object answer;
    synchronized (this) {
      JsonObject account = accountByHeader(exchange.getRequestHeaders().getFirst("Authorization"));
      switch (path) {
        case "/mobileapi/getlogins":
          account = accountByCredentials(params.get("email"), params.get("password"));
          answer = account == null ? null : logins(account);
          status = account == null ? 404 : 200;
          break;
        case "/user/gettermsofservice":
          answer = Collections.singletonMap("Text", state.get("terms").getAsString());
          break;
        case "/user/accepttermsofservice":
          JsonObject login = loginByUserId(params.get("userId"));
          if (login != null) {
            login.addProperty("AcceptedTermsOfServiceDate", java.time.LocalDateTime.now().toString());
          }
          answer = "";
          status = login == null ? 404 : 200;
          break;
        case "/decoder_control.cgi":
          answer = "ok";
          break;
        default:
          if (account == null) {
            answer = "Unauthorized";
            status = 401;
          } else {
            answer = deviceApi(account, path, params);
            status = answer == null ? 404 : 200;
          }
      }
    }
    byte[] bytes = (answer instanceof String ? (String) answer : GSON.toJson(answer))
      .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Object deviceApi(JsonObject account, String path, Map<String, String> params) {
    switch (path) {
      case "/mobileapi/login":
        return account.get("user");
      case "/common/getusergroups":
        JsonArray groups = new JsonArray();
        for (JsonElement g : account.getAsJsonArray("groups")) {
          JsonObject group = new JsonObject();
          group.add("GroupId", g.getAsJsonObject().get("GroupId"));
          group.add("Name", g.getAsJsonObject().get("Name"));
          groups.add(group);
        }
        return Collections.singletonMap("Groups", groups);
      case "/device/getdevices":
        JsonArray devices = new JsonArray();
        for (JsonElement g : account.getAsJsonArray("groups")) {
          if (g.getAsJsonObject().get("GroupId").getAsString().equals(params.get("groupId"))) {
            for (JsonElement address : g.getAsJsonObject().getAsJsonArray("devices")) {
              devices.add(device(address.getAsString()));
            }
          }
        }
        return Collections.singletonMap("Devices", devices);
      case "/device/getdevicehistory":
        JsonObject device = device(params.get("deviceAddress"));
        if (device == null) {
          return null;
        }
        JsonObject history = new JsonObject();
        history.add("Name", device.get("Name"));
        history.add("DeviceAddress", device.get("DeviceAddress"));
        history.add("History", history(device.get("DeviceAddress").getAsString()));
        return history;
      case "/device/getfoscam":
        JsonObject camera = device(params.get("deviceAddress"));
        if (camera == null) {
          return null;
        }
        Map<String, Object> urls = new HashMap<>();
        String base = "http://camera.example/";
        urls.put("Name", camera.get("Name").getAsString());
        urls.put("Address", params.get("deviceAddress"));
        urls.put("VideostreamUrl", base + "videostream.cgi?user=viewer");
        urls.put("SnapshotUrl", base + "snapshot.cgi?user=viewer");
        urls.put("ControlUrl", base + "decoder_control.cgi?user=viewer");
        urls.put("GetParamsUrl", base + "get_params.cgi?user=viewer");
        return urls;
      default:
        return command(account, path, params);
    }
  }

  /** Device commands: "" when done, an error text for an unknown device or value. */
  private Object command(JsonObject account, String path, Map<String, String> params) {
    JsonObject device = device(params.get("deviceAddress"));
    if (device == null) {
      return "Device not found";
    }
    String address = params.get("deviceAddress");
    String text;
    try {
      switch (path) {
        case "/device/lockmodify":
          boolean locked = Integer.parseInt(params.get("value")) == 1;
          device.addProperty("StateValue", locked ? 1 : 0);
          device.addProperty("ListIcon", locked ? "lock-locked" : "lock-unlocked");
          device.addProperty("ListFriendlyText", locked ? "Locked" : "Unlocked");
          text = locked ? "Locked" : "Unlocked";
          break;
        case "/device/dimmermodify":
          int level = Integer.parseInt(params.get("value"));
          String kind = device.get("ListIcon").getAsString().replaceAll("-(on|off)$", "");
          device.addProperty("StateValue", level);
          device.addProperty("Enabled", level > 0);
          device.addProperty("ListIcon", kind + (level > 0 ? "-on" : "-off"));
          device.addProperty("ListFriendlyText", level > 0 ? "On" : "Off");
          text = "Set to " + level + "%";
          break;
        case "/device/thermostatsetheatpoints":
          device.addProperty("HeatPoints", Integer.parseInt(params.get("value")));
          text = "Heat point " + params.get("value");
          break;
        case "/device/thermostatsetcoolpoints":
          device.addProperty("CoolPoints", Integer.parseInt(params.get("value")));
          text = "Cool point " + params.get("value");
          break;
        case "/device/thermostatsetmode":
          device.addProperty("ThermostatMode", Integer.parseInt(params.get("thermostatMode")));
          text = "Mode " + params.get("thermostatMode");
          break;
        default:
          return null;
      }
    } catch (NumberFormatException e) {
      return "Invalid value";
    }
    JsonObject record = new JsonObject();
    record.addProperty("ActionText", text);
    record.addProperty("ActionDate", java.time.LocalDateTime.now().toString());
    record.addProperty("CssClass", device.get("ListIcon").getAsString());
    record.addProperty("FormattedDate", "now");
    history(address).add(record);
    push(account.getAsJsonObject("user").get("ControllerMac").getAsString(), "DeviceEventReceived", "node", address);
    return "";
  }

  private JsonArray history(String address) {
    JsonObject all = state.getAsJsonObject("history");
    if (!all.has(address)) {
      all.add(address, new JsonArray());
    }
    return all.getAsJsonArray(address);
  }

  private JsonObject logins(JsonObject account) {
    JsonObject answer = new JsonObject();
    answer.add("Logins", account.get("logins"));
    return answer;
  }

  private JsonObject accountByCredentials(String email, String password) {
    for (JsonElement a : state.getAsJsonArray("accounts")) {
      JsonObject account = a.getAsJsonObject();
      if (account.get("email").getAsString().equalsIgnoreCase(String.valueOf(email))
        && account.get("password").getAsString().equals(password)) {
        return account;
      }
    }
    return null;
  }

  /** Basic authentication: "Basic " and base64 of email:password, nothing more. */
  private JsonObject accountByHeader(String header) {
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    try {
      String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
        StandardCharsets.UTF_8).split(":", 2);
      return credentials.length == 2 ? accountByCredentials(credentials[0], credentials[1]) : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private JsonObject loginByUserId(String userId) {
    for (JsonElement a : state.getAsJsonArray("accounts")) {
      for (JsonElement l : a.getAsJsonObject().getAsJsonArray("logins")) {
        if (l.getAsJsonObject().get("UserId").getAsString().equals(userId)) {
          return l.getAsJsonObject();
        }
      }
    }
    return null;
  }

  /** The camera's stream: multipart JPEG frames it draws itself, ten a second. */
  private void streamCamera(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      // Sends only CAMERA_FRAMES frames, 100 ms apart, so this stream closes after about ten
      // seconds, while a live camera stream keeps sending until the viewer disconnects.
      for (int i = 0; i < CAMERA_FRAMES; i++) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(i / 20f, 0.8f, 0.9f));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size()
          + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        jpeg.writeTo(out);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread.sleep(100);
      }
    } catch (IOException | InterruptedException e) {
      // the viewer went away
    }
  }

  // ---------------------------------------------------------------- dispatcher

  private void acceptDispatcherConnections() {
    while (!dispatcher.isClosed()) {
      try {
        final Socket socket = dispatcher.accept();
        Thread reader = new Thread(() -> greet(socket), "stand-in dispatcher connection");
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Reads the greeting "$" + {"type":"ControllerID","args":[{"Key":"mac",...}]} + "\n". */
  private void greet(Socket socket) {
    try {
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1 && b != '\n') {
        line.write(b);
      }
      String greeting = line.toString("UTF-8");
      requests.add("DISPATCHER " + greeting);
      JsonObject message = GSON.fromJson(greeting.substring(1), JsonObject.class);
      String mac = message.getAsJsonArray("args").get(0).getAsJsonObject().get("Value").getAsString();
      dispatcherByMac.put(mac, socket);
      push(mac, "ControllerConnected", "mac", mac);
      while (in.read() != -1) {
        // the app sends nothing more; wait for it to close
      }
    } catch (IOException | RuntimeException e) {
      // a broken greeting or a dropped connection ends this listener
    } finally {
      dispatcherByMac.values().remove(socket);
      try {
        socket.close();
      } catch (IOException ignored) {
        // already closed
      }
    }
  }

  /** One message: one character, then {"type":..,"args":[{"Key":..,"Value":..}]}, in one write. */
  private void push(String mac, String type, String key, String value) {
    JsonObject arg = new JsonObject();
    arg.addProperty("Key", key);
    arg.addProperty("Value", value);
    JsonObject message = new JsonObject();
    message.addProperty("type", type);
    message.add("args", new JsonArray());
    message.getAsJsonArray("args").add(arg);
    sendToController(mac, "$" + GSON.toJson(message));
  }

  /** Ends each dispatcher connection from this side, as a server that goes down does. */
  public void dropControllers() {
    for (Socket socket : dispatcherByMac.values()) {
      try {
        socket.shutdownOutput();
      } catch (IOException e) {
        // already gone
      }
    }
  }

  /** Sends the text as it is to the controller's dispatcher connection, in one write. */
  public void sendToController(String mac, String text) {
    Socket socket = dispatcherByMac.get(mac);
    if (socket == null) {
      return;
    }
    try {
      synchronized (socket) {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
        Thread.sleep(50);
      }
    } catch (IOException | InterruptedException e) {
      dispatcherByMac.values().remove(socket);
    }
  }

  // ---------------------------------------------------------------- helpers

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static Map<String, String> form(String text) {
    Map<String, String> values = new HashMap<>();
    if (text == null || text.isEmpty()) {
      return values;
    }
    for (String pair : text.split("&")) {
      String[] kv = pair.split("=", 2);
      try {
        values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
        values.put(kv[0], kv.length > 1 ? kv[1] : "");
      }
    }
    return values;
  }
}
