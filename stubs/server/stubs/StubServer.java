/*
 * Stand-in for the servers the library calls: the upgrade server (getVersion), the CMS (getAssembly,
 * getAssemblyV2, uploadApkUpdateInfo) and the file server their answers point to. One small HTTPS
 * server on this machine's loopback, on the port the library's stg addresses name; their host names
 * reach it through the JVM's hosts file, and its throwaway key is made by the build. It answers
 * from a data folder:
 *   versions.json  channel -> channelInfo (VersionAddress may name a file under files/)
 *   manifest.json  the plug-in manifest
 *   bundles.json   [{pkg, version, file}]: size and MD5 are computed from files/[file]
 *   files/         what it serves (the APK the build made is served too)
 * Every request it takes is kept in received, for the host side to read back.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  public static final int PORT = 61443;
  private static final List<String> VERSION_HEADERS =
      Arrays.asList("channel", "deviceType", "product", "version");
  private static final List<String> ASSEMBLY_FIELDS =
      Arrays.asList("apkVersion", "branchName", "signature");
  private static final List<String> REPORT_FIELDS = Arrays.asList("deviceId", "jobName",
      "version", "versionCode", "gitSha", "stimestamp", "nonce", "signature");
  private static StubServer instance;

  public final List<Received> received = new CopyOnWriteArrayList<>();
  private volatile File data;

  public static class Received {
    public final String path;
    public final Headers headers;
    public final Map<String, String> form;

    Received(String path, Headers headers, Map<String, String> form) {
      this.path = path;
      this.headers = headers;
      this.form = form;
    }
  }

  /**
   * Starts the server once for this process; every call makes it answer from the given data
   * folder, with nothing received yet.
   */
  public static synchronized StubServer start(File data) throws Exception {
    if (instance == null) {
      instance = new StubServer();
    }
    instance.data = data;
    instance.received.clear();
    return instance;
  }

  private StubServer() throws Exception {
    char[] password = System.getProperty("stub.password").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(keys.getKeyManagers(), null, null);
    // The JDK's TLS reads its named curves once, from the first provider that has them. Inside
    // Robolectric that is Conscrypt, which can't give them: let the JDK read them first.
    Provider conscrypt = Security.getProvider("Conscrypt");
    if (conscrypt != null) {
      Security.removeProvider(conscrypt.getName());
      ssl.createSSLEngine();
      Security.insertProviderAt(conscrypt, 1);
    }
    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** The last request taken on the path, or null. */
  public Received last(String path) {
    Received last = null;
    for (Received r : received) {
      if (r.path.equals(path)) {
        last = r;
      }
    }
    return last;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8));
      received.add(new Received(path, ex.getRequestHeaders(), form));
      if (path.equals("/pawf-core/rest/V2/getVersion")) {
        version(ex);
      } else if (path.equals("/cms/getAssembly") || path.equals("/cms/getAssemblyV2")) {
        assembly(ex, form, path.endsWith("V2"));
      } else if (path.equals("/cms/uploadApkUpdateInfo")) {
        String missing = missing(form, REPORT_FIELDS);
        json(ex, answer(missing == null ? "200" : "400", missing == null ? "ok" : missing));
      } else if (path.startsWith("/files/")) {
        file(ex, path.substring("/files/".length()));
      } else {
        send(ex, 404, new byte[0]);
      }
    } catch (Exception e) {
      e.printStackTrace();
      send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      ex.close();
    }
  }

  private void version(HttpExchange ex) throws IOException {
    for (String name : VERSION_HEADERS) {
      String value = ex.getRequestHeaders().getFirst(name);
      if (value == null || value.isEmpty()) {
        send(ex, 400, ("missing header " + name).getBytes(StandardCharsets.UTF_8));
        return;
      }
    }
    JsonElement info = read("versions.json").getAsJsonObject()
        .get(ex.getRequestHeaders().getFirst("channel"));
    JsonObject answer = answer("200", "ok");
    JsonObject body = new JsonObject();
    if (info != null) {
      JsonObject channelInfo = info.getAsJsonObject().deepCopy();
      String address = channelInfo.get("VersionAddress").getAsString();
      if (!address.startsWith("https://")) {
        channelInfo.addProperty("VersionAddress", url(ex, address));
      }
      body.add("channelInfo", channelInfo);
    }
    answer.add("data", body);
    json(ex, answer);
  }

  private void assembly(HttpExchange ex, Map<String, String> form, boolean v2)
      throws Exception {
    String missing = missing(form, ASSEMBLY_FIELDS);
    if (missing == null && v2 && form.get("hostVersion") == null) {
      missing = "hostVersion";
    }
    if (missing != null) {
      json(ex, answer("400", missing));
      return;
    }
    JsonArray bundles = new JsonArray();
    for (JsonElement e : read("bundles.json").getAsJsonArray()) {
      JsonObject in = e.getAsJsonObject();
      File file = new File(data, "files/" + in.get("file").getAsString());
      byte[] bytes = Files.readAllBytes(file.toPath());
      JsonObject bundle = new JsonObject();
      bundle.addProperty("pkg", in.get("pkg").getAsString());
      bundle.addProperty("version", in.get("version").getAsString());
      bundle.addProperty("url", url(ex, file.getName()));
      bundle.addProperty("filesize", String.valueOf(bytes.length));
      bundle.addProperty("md5", String.format("%032x",
          new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))));
      bundles.add(bundle);
    }
    JsonObject body = new JsonObject();
    body.addProperty("manifest", read("manifest.json").toString());
    body.add("bundles", bundles);
    JsonObject answer = answer("200", "ok");
    answer.add("data", body);
    json(ex, answer);
  }

  /** A file with Range support: "bytes=N-" gives 206 and the bytes from N. */
  private void file(HttpExchange ex, String name) throws IOException {
    File file = new File(data, "files/" + name);
    if (!file.isFile()) {
      file = new File(System.getProperty("stub.files"), name);
    }
    if (!file.isFile()) {
      send(ex, 404, new byte[0]);
      return;
    }
    long length = file.length();
    long from = 0;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
      from = Long.parseLong(range.substring(6, range.length() - 1));
      if (from >= length) {
        ex.getResponseHeaders().add("Content-Range", "bytes */" + length);
        send(ex, 416, new byte[0]);
        return;
      }
      ex.getResponseHeaders().add("Content-Range",
          "bytes " + from + "-" + (length - 1) + "/" + length);
    }
    byte[] bytes = new byte[(int) (length - from)];
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      in.seek(from);
      in.readFully(bytes);
    }
    send(ex, range == null ? 200 : 206, bytes);
  }

  private String url(HttpExchange ex, String file) {
    return "https://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + file;
  }

  private JsonElement read(String name) throws IOException {
    return JsonParser.parseString(
        new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
  }

  private static String missing(Map<String, String> form, List<String> fields) {
    for (String field : fields) {
      String value = form.get(field);
      if (value == null || value.isEmpty()) {
        return field;
      }
    }
    return null;
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static JsonObject answer(String code, String msg) {
    JsonObject answer = new JsonObject();
    answer.addProperty("code", code);
    answer.addProperty("msg", msg);
    return answer;
  }

  private static void json(HttpExchange ex, JsonObject json) throws IOException {
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
