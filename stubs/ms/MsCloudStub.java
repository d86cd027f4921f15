// MsCloudStub: a local stand-in for login.microsoftonline.com, graph.microsoft.com and
// outlook.office365.com/EWS, used by this project's runs and tests. It is NOT the real service:
// it serves a small, file-based subset of those APIs from a data folder on this machine.
//
// Run (JDK 17+, no dependencies):  java stubs/ms/MsCloudStub.java <dataDir> [port]   (port 443 by default, binds 127.0.0.1)
// Clients: -Djdk.net.hosts.file=stubs/ms/hosts -Djavax.net.ssl.trustStore=stubs/ms/truststore.p12
//          -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
// Key store: -Dms.keystore=<path> (default: keystore.p12 beside this file, else stubs/ms/keystore.p12), password "changeit".
//
// Data folder: <dataDir>/<mail address>/{drive/..., mail/<folder>/<sub-folder>/<message files>, archive/<folder>/...,
// recoverable/{Deletions,Purges}/...}. A message file holds "From:", "To:", "Subject:" (optionally "Cc:") header lines,
// a blank line, then the body. The folder is read anew at each request; delta/sync tokens live in memory only.

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Answers a small part of the Microsoft identity platform, Microsoft Graph and Exchange Web
 * Services over HTTPS on 127.0.0.1. Data comes from a folder of per-address directories, and the
 * service is picked by Host header, or by path when the host is none of the three. Unlike the real
 * services, it keeps no accounts: users, drives, folders and messages are read from disk on each
 * request, and their ids are hashes of addresses and paths. Any non-blank client id, secret or
 * bearer token is accepted. Delta and sync tokens live only in this process's memory, so none of
 * them survive a restart.
 */
public class MsCloudStub {
  static final String GRAPH = "https://graph.microsoft.com/v1.0", LOGIN = "https://login.microsoftonline.com";
  static Path data;
  static final SecureRandom RND = new SecureRandom();

  public static void main(String[] args) throws Exception {
    if (args.length < 1) { System.err.println("usage: java MsCloudStub.java <dataDir> [port]"); System.exit(2); }
    data = Paths.get(args[0]).toAbsolutePath().normalize();
    if (!Files.isDirectory(data)) { System.err.println("no such data folder: " + data); System.exit(2); }
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
    char[] pw = System.getProperty("ms.keystore.password", "changeit").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystorePath())) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", MsCloudStub::handle);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("MsCloudStub (stand-in, not the real Microsoft service) on https://127.0.0.1:" + port + " serving " + data);
  }

  static Path keystorePath() {
    String p = System.getProperty("ms.keystore");
    if (p != null) return Paths.get(p);
    for (String a : System.getProperty("sun.java.command", "").split(" "))
      if (a.endsWith("MsCloudStub.java")) {
        Path k = Paths.get(a).toAbsolutePath().resolveSibling("keystore.p12");
        if (Files.exists(k)) return k;
      }
    return Paths.get("stubs/ms/keystore.p12");
  }

  // ---------------------------------------------------------------- plumbing

  /** An HTTP error answer, thrown from anywhere in a handler. */
  static class Fail extends RuntimeException {
    final int status; final String type; final byte[] body;
    Fail(int status, String type, String body) { super(body); this.status = status; this.type = type; this.body = body.getBytes(StandardCharsets.UTF_8); }
  }
  static Fail fail(int status, String code, String message) {
    return new Fail(status, "application/json", json(obj("error", obj("code", code, "message", message,
        "innerError", obj("date", now(), "request-id", UUID.randomUUID().toString())))));
  }

  static class Req {
    HttpExchange ex; String method, host, path; List<String> seg = new ArrayList<>(); Map<String, String> q = new HashMap<>();
    String fnToken; // token given as a function argument: delta(token='...')
    String header(String n) { return ex.getRequestHeaders().getFirst(n); }
    String body() throws IOException { return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }
  }

  static void handle(HttpExchange ex) {
    Req r = new Req();
    r.ex = ex;
    int status = 500;
    try {
      r.method = ex.getRequestMethod();
      String h = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").toLowerCase(Locale.ROOT);
      r.host = h.replaceFirst(":\\d+$", "");
      URI u = ex.getRequestURI();
      r.path = u.getRawPath();
      for (String s : r.path.split("/")) if (!s.isEmpty()) r.seg.add(pct(s));
      if (u.getRawQuery() != null)
        for (String kv : u.getRawQuery().split("&")) {
          int i = kv.indexOf('=');
          if (!kv.isEmpty()) r.q.put(pct(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : pct(kv.substring(i + 1)));
        }
      boolean login = r.host.equals("login.microsoftonline.com"), graph = r.host.equals("graph.microsoft.com"),
          ews = r.host.equals("outlook.office365.com");
      if (!login && !graph && !ews) { // direct calls (e.g. curl https://127.0.0.1/...): choose by path
        graph = r.path.startsWith("/v1.0/"); ews = r.path.toLowerCase(Locale.ROOT).startsWith("/ews/"); login = !graph && !ews;
      }
      if (login) status = login(r);
      else if (graph) status = graph(r);
      else status = ews(r);
    } catch (Fail f) {
      status = f.status;
      send(ex, f.status, f.type, f.body);
    } catch (Throwable t) {
      t.printStackTrace();
      send(ex, 500, "application/json", json(obj("error", obj("code", "generalException", "message", String.valueOf(t)))).getBytes(StandardCharsets.UTF_8));
    } finally {
      System.out.println(Instant.now().truncatedTo(ChronoUnit.MILLIS) + " " + r.method + " " + r.host + " " + ex.getRequestURI() + " -> " + status);
      ex.close();
    }
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) {
    try {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      if (body.length > 0) ex.getResponseBody().write(body);
    } catch (IOException e) { System.err.println("send failed: " + e); }
  }
  static int sendJson(Req r, int status, Object o) {
    send(r.ex, status, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
    return status;
  }

  static String pct(String s) { // percent-decoding only: '+' stays '+' (as OkHttp encodes query values)
    try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
  }
  static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
  static String hash(String... parts) {
    try { return hex(MessageDigest.getInstance("SHA-256").digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8))).substring(0, 32); }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }
  static String token() { byte[] b = new byte[18]; RND.nextBytes(b); return hex(b); }
  static String iso(long millis) { return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString(); }
  static String now() { return iso(System.currentTimeMillis()); }

  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
  static String json(Object o) { StringBuilder b = new StringBuilder(); json(b, o); return b.toString(); }
  static void json(StringBuilder b, Object o) {
    if (o == null) b.append("null");
    else if (o instanceof Map<?, ?> m) {
      b.append('{'); String sep = "";
      for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); json(b, String.valueOf(e.getKey())); b.append(':'); json(b, e.getValue()); sep = ","; }
      b.append('}');
    } else if (o instanceof Collection<?> c) {
      b.append('['); String sep = "";
      for (Object x : c) { b.append(sep); json(b, x); sep = ","; }
      b.append(']');
    } else if (o instanceof Number || o instanceof Boolean) b.append(o);
    else {
      b.append('"');
      for (char ch : o.toString().toCharArray()) {
        if (ch == '"' || ch == '\\') b.append('\\').append(ch);
        else if (ch == '\n') b.append("\\n"); else if (ch == '\r') b.append("\\r"); else if (ch == '\t') b.append("\\t");
        else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch);
      }
      b.append('"');
    }
  }
  static String xml(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---------------------------------------------------------------- login.microsoftonline.com

  static int login(Req r) throws IOException {
    List<String> s = r.seg;
    String tenant = s.isEmpty() ? "common" : s.get(0);
    if (r.method.equals("POST") && s.size() >= 3 && s.get(1).equals("oauth2") && s.get(s.size() - 1).equals("token")) {
      Map<String, String> f = new HashMap<>();
      for (String kv : r.body().split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
      }
      // Any non-blank client_id and client_secret pass, since nothing is checked against
      // registered apps. The access token is "stub." followed by random hex, not a signed JWT as
      // the identity platform issues. Only the client_credentials grant is served, whereas the
      // real endpoint also takes grants such as authorization_code.
      if (isBlank(f.get("client_id")) || isBlank(f.get("client_secret")))
        return sendJson(r, 400, obj("error", "invalid_request", "error_description", "AADSTS900144: The request body must contain client_id and client_secret (stand-in)."));
      if (!"client_credentials".equals(f.get("grant_type")))
        return sendJson(r, 400, obj("error", "unsupported_grant_type", "error_description", "Only client_credentials is served by this stand-in."));
      return sendJson(r, 200, obj("token_type", "Bearer", "expires_in", 3599, "ext_expires_in", 3599, "access_token", "stub." + token()));
    }
    if (r.method.equals("GET") && s.size() == 3 && s.get(1).equals("discovery") && s.get(2).equals("instance")) {
      String ae = r.q.getOrDefault("authorization_endpoint", LOGIN + "/" + tenant + "/oauth2/v2.0/authorize");
      Matcher m = Pattern.compile("^https://[^/]+/([^/?]+)").matcher(ae);
      String t = m.find() ? m.group(1) : tenant;
      // The tenant_discovery_endpoint returned here points at an openid-configuration document
      // that this stub does not serve. A GET for it falls through to the 404 below, while the real
      // service answers it.
      return sendJson(r, 200, obj("tenant_discovery_endpoint", LOGIN + "/" + t + "/v2.0/.well-known/openid-configuration",
          "api-version", "1.1", "metadata", List.of(obj("preferred_network", "login.microsoftonline.com",
              "preferred_cache", "login.windows.net", "aliases", List.of("login.microsoftonline.com", "login.windows.net", "login.microsoft.com", "sts.windows.net")))));
    }
    throw new Fail(404, "application/json", json(obj("error", "not_found", "error_description", "Not served by this stand-in: " + r.method + " " + r.path)));
  }

  static boolean isBlank(String s) { return s == null || s.isBlank(); }

  static void requireBearer(Req r, boolean soap) {
    String a = r.header("Authorization");
    // Only the presence of a non-blank Bearer value is checked. The real services validate the
    // token's signature, audience and expiry.
    if (a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) && !a.substring(7).isBlank()) return;
    r.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"\", error=\"invalid_token\"");
    if (soap) throw new Fail(401, "text/plain", "401 Unauthorized: a Bearer token is required");
    throw fail(401, "InvalidAuthenticationToken", "Access token is empty.");
  }

  // ---------------------------------------------------------------- the data model

  record User(String addr, Path dir) {
    /**
     * Derived from the lower-cased address, so renaming a user's directory yields a new id. In the
     * identity platform, an object id is assigned at creation and stays the same when the address
     * changes.
     */
    String id() { String h = hash("user", addr.toLowerCase(Locale.ROOT)); return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20); }
    String driveId() { return hash("drive", addr.toLowerCase(Locale.ROOT)); }
    String name() { String l = addr.substring(0, addr.indexOf('@')); return l.isEmpty() ? addr : Character.toUpperCase(l.charAt(0)) + l.substring(1); }
    Map<String, Object> json() { return obj("id", id(), "mail", addr, "userPrincipalName", addr, "givenName", name(), "surname", null, "displayName", name()); }
  }

  static List<User> users() throws IOException {
    try (Stream<Path> st = Files.list(data)) {
      return st.filter(p -> Files.isDirectory(p) && p.getFileName().toString().contains("@")).sorted()
          .map(p -> new User(p.getFileName().toString(), p)).collect(Collectors.toList());
    }
  }
  static User user(String idOrAddr) throws IOException {
    for (User u : users()) if (u.id().equalsIgnoreCase(idOrAddr) || u.addr().equalsIgnoreCase(idOrAddr)) return u;
    return null;
  }
  static List<Path> children(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> st = Files.list(dir)) { return st.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList()); }
  }

  /** A OneDrive item: a file or folder under drive/, rel "" being the root. */
  record DItem(User u, String rel, Path p, boolean folder, long size, long mtime, long ctime, int childCount) {
    String id() { return hash("item", u.addr().toLowerCase(Locale.ROOT), rel); }
    String name() { return rel.isEmpty() ? "root" : rel.substring(rel.lastIndexOf('/') + 1); }
    String parentRel() { return rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : ""; }
    String sig() { return rel + "|" + size + "|" + mtime + "|" + folder; }
    Map<String, Object> parentRef() {
      return obj("driveId", u.driveId(), "driveType", "business", "id", hash("item", u.addr().toLowerCase(Locale.ROOT), parentRel()),
          "path", parentRel().isEmpty() ? "/drive/root:" : "/drive/root:/" + parentRel());
    }
    Map<String, Object> json() {
      Map<String, Object> m = obj("id", id(), "name", name(), "size", size, "createdDateTime", iso(ctime), "lastModifiedDateTime", iso(mtime),
          "eTag", "\"{" + id() + "}," + hash(sig()).substring(0, 8) + "\"", "cTag", "\"c:{" + id() + "}," + hash(sig()).substring(0, 8) + "\"");
      if (rel.isEmpty()) {
        m.put("parentReference", obj("driveId", u.driveId(), "driveType", "business"));
        m.put("root", obj());
      } else m.put("parentReference", parentRef());
      m.put("fileSystemInfo", obj("createdDateTime", iso(ctime), "lastModifiedDateTime", iso(mtime)));
      if (folder) m.put("folder", obj("childCount", childCount));
      else m.put("file", obj("mimeType", mime(name())));
      return m;
    }
    Map<String, Object> gone() {
      return obj("id", id(), "name", name(), "deleted", obj("state", "deleted"), "parentReference", parentRef(), folder ? "folder" : "file", folder ? obj("childCount", 0) : obj());
    }
  }

  static String mime(String name) {
    String t = URLConnection.guessContentTypeFromName(name);
    if (t == null && name.toLowerCase(Locale.ROOT).endsWith(".txt")) t = "text/plain";
    return t == null ? "application/octet-stream" : t;
  }

  /** All items of a user's drive, the root first, parents before their children. */
  static List<DItem> driveItems(User u) throws IOException {
    List<DItem> out = new ArrayList<>();
    walk(u, u.dir().resolve("drive"), "", out);
    return out;
  }
  static long walk(User u, Path p, String rel, List<DItem> out) throws IOException {
    BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
    if (!a.isDirectory()) { out.add(new DItem(u, rel, p, false, a.size(), a.lastModifiedTime().toMillis(), created(a), 0)); return a.size(); }
    int at = out.size();
    out.add(null);
    List<Path> kids = children(p);
    long size = 0;
    for (Path k : kids) size += walk(u, k, rel.isEmpty() ? k.getFileName().toString() : rel + "/" + k.getFileName(), out);
    out.set(at, new DItem(u, rel, p, true, size, a.lastModifiedTime().toMillis(), created(a), kids.size()));
    return size;
  }

  static long created(BasicFileAttributes a) { return Math.min(a.creationTime().toMillis(), a.lastModifiedTime().toMillis()); }

  /** A mail folder. root is "mail", "archive" or "recoverable"; rel "" is that store's root folder. dir may not exist. */
  record MFolder(User u, String root, String rel, Path dir) {
    String id() { return folderId(u, root, rel); }
    String name() {
      if (!rel.isEmpty()) return rel.substring(rel.lastIndexOf('/') + 1);
      return switch (root) { case "mail" -> "Top of Information Store"; case "archive" -> "Top of Archive"; default -> "Recoverable Items"; };
    }
    String parentId() { return rel.isEmpty() ? hash("mailbox", u.addr().toLowerCase(Locale.ROOT), root) : folderId(u, root, rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : ""); }
    List<MFolder> subFolders() throws IOException {
      List<MFolder> l = new ArrayList<>();
      for (Path c : children(dir)) if (Files.isDirectory(c)) l.add(new MFolder(u, root, rel.isEmpty() ? c.getFileName().toString() : rel + "/" + c.getFileName(), c));
      if (root.equals("recoverable") && rel.isEmpty()) // these two always exist in a real mailbox
        for (String n : List.of("Deletions", "Purges")) if (l.stream().noneMatch(f -> f.rel.equals(n))) l.add(new MFolder(u, root, n, dir.resolve(n)));
      return l;
    }
    List<Path> messages() throws IOException { return children(dir).stream().filter(Files::isRegularFile).collect(Collectors.toList()); }
    String sig() throws IOException { return rel + "|" + subFolders().size() + "|" + messages().size(); }
    Map<String, Object> json() throws IOException {
      return obj("id", id(), "displayName", name(), "parentFolderId", parentId(), "childFolderCount", subFolders().size(),
          "unreadItemCount", 0, "totalItemCount", messages().size(), "isHidden", false);
    }
  }
  static String folderId(User u, String root, String rel) { return hash("folder", u.addr().toLowerCase(Locale.ROOT), root + "/" + rel); }
  static MFolder store(User u, String root) { return new MFolder(u, root, "", u.dir().resolve(root)); }
  static List<MFolder> descendants(MFolder f) throws IOException {
    List<MFolder> out = new ArrayList<>();
    for (MFolder c : f.subFolders()) { out.add(c); out.addAll(descendants(c)); }
    return out;
  }
  /** Finds a folder of the user by id in any of the stores (root folders included). */
  static MFolder folderById(User u, String id) throws IOException {
    for (String root : List.of("mail", "archive", "recoverable")) {
      MFolder s = store(u, root);
      if (!root.equals("recoverable") && !Files.isDirectory(s.dir())) continue;
      if (s.id().equals(id)) return s;
      for (MFolder f : descendants(s)) if (f.id().equals(id)) return f;
    }
    return null;
  }
  /**
   * A subset of the distinguished folder names. EWS also knows names such as calendar, contacts
   * and tasks. Here those fall through to an id lookup in folder() and give ErrorFolderNotFound in
   * ewsFolder.
   */
  static final Map<String, String[]> WELL_KNOWN = Map.ofEntries(
      Map.entry("msgfolderroot", new String[]{"mail", ""}), Map.entry("inbox", new String[]{"mail", "Inbox"}),
      Map.entry("sentitems", new String[]{"mail", "Sent Items"}), Map.entry("deleteditems", new String[]{"mail", "Deleted Items"}),
      Map.entry("drafts", new String[]{"mail", "Drafts"}), Map.entry("junkemail", new String[]{"mail", "Junk Email"}),
      Map.entry("outbox", new String[]{"mail", "Outbox"}), Map.entry("archive", new String[]{"mail", "Archive"}),
      Map.entry("archivemsgfolderroot", new String[]{"archive", ""}), Map.entry("archiveroot", new String[]{"archive", ""}),
      Map.entry("recoverableitemsroot", new String[]{"recoverable", ""}), Map.entry("recoverableitemsdeletions", new String[]{"recoverable", "Deletions"}),
      Map.entry("recoverableitemspurges", new String[]{"recoverable", "Purges"}));
  /** A folder by id or well-known name, or null. Folders that exist only virtually are Deletions/Purges and the store roots. */
  static MFolder folder(User u, String idOrName) throws IOException {
    String[] wk = WELL_KNOWN.get(idOrName.toLowerCase(Locale.ROOT));
    if (wk == null) return folderById(u, idOrName);
    MFolder f = new MFolder(u, wk[0], wk[1], u.dir().resolve(wk[0]).resolve(wk[1]));
    boolean virtual = wk[0].equals("recoverable");
    return virtual || Files.isDirectory(f.dir()) ? f : null;
  }

  /** A parsed message file. */
  record Msg(MFolder f, Path p, String from, List<String> to, List<String> cc, String subject, String body, long size, long mtime) {
    String id() { return hash("message", f.u().addr().toLowerCase(Locale.ROOT), f.root() + "/" + f.rel() + "/" + p.getFileName()); }
    String sig() { return f.root() + "/" + f.rel() + "/" + p.getFileName() + "|" + size + "|" + mtime; }
    String changeKey() { return "CQAAAB" + hash(sig()).substring(0, 16); }
  }
  static Msg msg(MFolder f, Path p) throws IOException {
    byte[] raw = Files.readAllBytes(p);
    String text = new String(raw, StandardCharsets.UTF_8).replace("\r\n", "\n");
    int cut = text.indexOf("\n\n");
    String head = cut < 0 ? text : text.substring(0, cut), body = cut < 0 ? "" : text.substring(cut + 2);
    Map<String, String> h = new HashMap<>();
    for (String line : head.split("\n")) { int i = line.indexOf(':'); if (i > 0) h.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim()); }
    return new Msg(f, p, h.getOrDefault("from", ""), addrs(h.get("to")), addrs(h.get("cc")), h.getOrDefault("subject", ""), body, raw.length,
        Files.getLastModifiedTime(p).toMillis());
  }
  static List<String> addrs(String s) { return s == null ? List.of() : Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList()); }
  static String addrOf(String a) { Matcher m = Pattern.compile("<([^>]*)>").matcher(a); return m.find() ? m.group(1).trim() : a.trim(); }
  static String nameOf(String a) { int i = a.indexOf('<'); return i > 0 ? a.substring(0, i).trim().replaceAll("^\"|\"$", "") : addrOf(a); }
  static Map<String, Object> email(String a) { return obj("emailAddress", obj("name", nameOf(a), "address", addrOf(a))); }
  /**
   * Every date comes from the file's modification time, and every message is reported unread,
   * without attachments and with a text body. Real messages carry their own received and sent
   * times, read state and attachments.
   */
  static Map<String, Object> msgJson(Msg m) {
    String t = iso(m.mtime());
    return obj("id", m.id(), "createdDateTime", t, "lastModifiedDateTime", t, "changeKey", m.changeKey(), "receivedDateTime", t, "sentDateTime", t,
        "hasAttachments", false, "subject", m.subject(), "bodyPreview", m.body().length() > 255 ? m.body().substring(0, 255) : m.body(),
        "importance", "normal", "parentFolderId", m.f().id(), "isRead", false, "isDraft", false,
        "body", obj("contentType", "text", "content", m.body()), "sender", email(m.from()), "from", email(m.from()),
        "toRecipients", m.to().stream().map(MsCloudStub::email).collect(Collectors.toList()),
        "ccRecipients", m.cc().stream().map(MsCloudStub::email).collect(Collectors.toList()));
  }

  // ---------------------------------------------------------------- delta tokens and paging

  /** One entry of a kept snapshot: its change signature and what to answer once it is gone. */
  record Ent(String sig, Object gone) {}
  record Snap(String scope, Map<String, Ent> entries) {}
  /** A change list being paged out; endLink is the deltaLink of the last page (null for plain lists). */
  record Pages(String scope, List<Object> items, int size, String base, String param, String endLink) {}
  record Pos(Pages pages, int offset) {}
  /** One token namespace for snapshots and page positions, bounded (oldest dropped first). */
  static final Map<String, Object> TOKENS = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry<String, Object> e) { return size() > 50000; }
  });
  static String keep(Object o) { String t = token(); TOKENS.put(t, o); return t; }
  /** Current state for a delta: id -> (signature, answer now, answer once gone). */
  record Cur(String sig, Map<String, Object> json, Object gone) {}

  static int pageSize(Req r, int dflt) {
    if (r.q.containsKey("$top")) try { return Math.max(1, Integer.parseInt(r.q.get("$top").trim())); } catch (NumberFormatException ignored) {}
    Matcher m = Pattern.compile("odata\\.maxpagesize\\s*=\\s*(\\d+)").matcher(String.valueOf(r.header("Prefer")));
    return m.find() ? Math.max(1, Integer.parseInt(m.group(1))) : dflt;
  }
  static Map<String, Object> select(Req r, Map<String, Object> m) {
    String sel = r.q.get("$select");
    if (isBlank(sel)) return m;
    Set<String> keep = Arrays.stream(sel.split(",")).map(s -> s.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    Map<String, Object> out = new LinkedHashMap<>();
    m.forEach((k, v) -> { if (k.equals("id") || k.startsWith("@") || keep.contains(k.toLowerCase(Locale.ROOT))) out.put(k, v); });
    return out;
  }
  static Map<String, Object> page(Pages p, int off) {
    int end = Math.min(off + p.size(), p.items().size());
    Map<String, Object> res = obj("value", new ArrayList<>(p.items().subList(off, end)));
    if (end < p.items().size()) res.put("@odata.nextLink", p.base() + (p.base().contains("?") ? "&" : "?") + p.param() + "=" + keep(new Pos(p, end)));
    else if (p.endLink() != null) res.put("@odata.deltaLink", p.endLink());
    return res;
  }
  /** A plain collection, paged with $skiptoken when it is longer than the page size. */
  static int list(Req r, String scope, List<?> items, int dflt) {
    String t = r.q.get("$skiptoken");
    if (t != null) {
      if (TOKENS.get(t) instanceof Pos p && p.pages().scope().equals(scope)) return sendJson(r, 200, page(p.pages(), p.offset()));
      throw fail(400, "invalidRequest", "Unknown or expired $skiptoken.");
    }
    return sendJson(r, 200, page(new Pages(scope, new ArrayList<>(items), pageSize(r, dflt), GRAPH + "/" + String.join("/", r.seg), "$skiptoken", null), 0));
  }
  /** The delta protocol: no token = everything; a snapshot token = what changed since; a page token = that page. */
  static int delta(Req r, String scope, String tok, LinkedHashMap<String, Cur> cur, int dflt, String base, String skipParam, String deltaParam, String goneCode) {
    Map<String, Ent> old = Map.of();
    if (!isBlank(tok)) {
      Object o = TOKENS.get(tok);
      if (o instanceof Pos p && p.pages().scope().equals(scope)) return sendJson(r, 200, page(p.pages(), p.offset()));
      if (!(o instanceof Snap s) || !s.scope().equals(scope)) throw fail(410, goneCode, "The delta or sync token is unknown or expired; start over without a token.");
      old = s.entries();
    }
    List<Object> items = new ArrayList<>();
    Map<String, Ent> snap = new LinkedHashMap<>();
    for (Map.Entry<String, Cur> e : cur.entrySet()) {
      Cur c = e.getValue();
      snap.put(e.getKey(), new Ent(c.sig(), c.gone()));
      Ent was = old.get(e.getKey());
      if (was == null || !was.sig().equals(c.sig())) items.add(select(r, c.json()));
    }
    for (Map.Entry<String, Ent> e : old.entrySet()) if (!cur.containsKey(e.getKey())) items.add(e.getValue().gone());
    String d = keep(new Snap(scope, snap));
    return sendJson(r, 200, page(new Pages(scope, items, pageSize(r, dflt), base, skipParam, base + "?" + deltaParam + "=" + d), 0));
  }
  static Map<String, Object> removed(String id) { return obj("id", id, "@removed", obj("reason", "deleted")); }

  // ---------------------------------------------------------------- graph.microsoft.com

  static int graph(Req r) throws IOException {
    requireBearer(r, false);
    List<String> s = new ArrayList<>();
    for (String x : r.seg) { // delta functions: delta, microsoft.graph.delta, delta(token='T')
      Matcher m = Pattern.compile("^(?:microsoft\\.graph\\.)?delta(?:\\((.*)\\))?$").matcher(x);
      if (m.matches()) {
        s.add("delta");
        if (m.group(1) != null) { Matcher t = Pattern.compile("token\\s*=\\s*'([^']*)'").matcher(m.group(1)); if (t.find()) r.fnToken = t.group(1); }
      } else s.add(x);
    }
    // Graph also serves /beta and write methods such as POST, PATCH and DELETE. This stub answers
    // 404 for any version other than v1.0 and 405 for every non-GET request.
    if (s.isEmpty() || !s.get(0).equals("v1.0")) throw fail(404, "BadRequest", "Only /v1.0 is served by this stand-in.");
    if (!r.method.equals("GET")) throw fail(405, "Request_BadRequest", "Only GET is served by this stand-in.");
    s = s.subList(1, s.size());
    int n = s.size();
    if (n >= 1 && s.get(0).equals("users")) {
      if (n == 1) return listUsers(r);
      User u = user(s.get(1));
      if (u == null) throw fail(404, "Request_ResourceNotFound", "Resource '" + s.get(1) + "' does not exist or one of its queried reference-property objects are not present.");
      if (s.get(2).equals("drive")) {
        if (!Files.isDirectory(u.dir().resolve("drive"))) throw fail(404, "itemNotFound", "The user's OneDrive could not be found.");
        return drive(r, u, s.subList(3, n));
      }
      if (!Files.isDirectory(u.dir().resolve("mail")))
        throw fail(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
      if (s.get(2).equals("mailFolders")) return mail(r, u, s.subList(3, n));
    }
    if (n >= 2 && s.get(0).equals("drives")) {
      for (User u : users())
        if (u.driveId().equals(s.get(1)) && Files.isDirectory(u.dir().resolve("drive"))) return drive(r, u, s.subList(2, n));
      throw fail(404, "itemNotFound", "The drive could not be found.");
    }
    throw fail(404, "BadRequest", "Resource not found for the segment '" + (n == 0 ? "" : s.get(n - 1)) + "' (stand-in).");
  }

  /**
   * Graph's $filter on users accepts other properties and operators, such as startswith. Only an
   * exact mail or userPrincipalName equality is accepted here, and it is compared without regard
   * to case.
   */
  static final Pattern FILTER = Pattern.compile("^\\s*(mail|userPrincipalName)\\s+eq\\s+'((?:[^']|'')*)'\\s*$", Pattern.CASE_INSENSITIVE);
  static int listUsers(Req r) throws IOException {
    List<Object> out = new ArrayList<>();
    String f = r.q.get("$filter");
    Matcher m = f == null ? null : FILTER.matcher(f);
    if (f != null && !m.matches()) throw fail(400, "Request_UnsupportedQuery", "Unsupported query: only \"mail eq '...'\" and \"userPrincipalName eq '...'\" are served.");
    String want = m == null ? null : m.group(2).replace("''", "'");
    for (User u : users()) if (want == null || u.addr().equalsIgnoreCase(want)) out.add(select(r, u.json()));
    return list(r, "users", out, 100);
  }

  static int drive(Req r, User u, List<String> s) throws IOException {
    int n = s.size();
    if (n == 0) return sendJson(r, 200, obj("id", u.driveId(), "driveType", "business", "name", "OneDrive", "owner", obj("user", obj("id", u.id(), "displayName", u.name()))));
    List<DItem> all = driveItems(u);
    DItem item;
    int rest;
    // Only root and items/{id} addressing is served. Path addressing such as root:/folder/file:,
    // which Graph supports, ends in 404 here.
    if (s.get(0).equals("root")) { item = all.get(0); rest = 1; }
    else if (s.get(0).equals("items") && n >= 2) { item = all.stream().filter(i -> i.id().equals(s.get(1)) || (s.get(1).equals("root") && i.rel().isEmpty())).findFirst().orElse(null); rest = 2; }
    else throw fail(404, "itemNotFound", "Unsupported drive path (stand-in).");
    if (item == null) throw fail(404, "itemNotFound", "The resource could not be found.");
    if (n == rest) return sendJson(r, 200, select(r, item.json()));
    String op = s.get(rest);
    if (op.equals("delta") && n == rest + 1 && item.rel().isEmpty()) {
      String tok = firstNonBlank(r.q.get("token"), r.fnToken, r.q.get("$deltatoken"), r.q.get("$skiptoken"));
      LinkedHashMap<String, Cur> cur = new LinkedHashMap<>();
      for (DItem i : all) cur.put(i.id(), new Cur(i.sig(), i.json(), i.gone()));
      return delta(r, "drive:" + u.driveId(), tok, cur, 200, GRAPH + "/drives/" + u.driveId() + "/root/delta", "token", "token", "resyncRequired");
    }
    if (op.equals("children") && n == rest + 1) {
      if (!item.folder()) throw fail(400, "invalidRequest", "The item is not a folder.");
      String prefix = item.rel().isEmpty() ? "" : item.rel() + "/";
      List<Object> kids = new ArrayList<>();
      String f = r.q.get("$filter");
      Matcher m = Pattern.compile("^\\s*(\\w+)\\s+(eq|ne)\\s+null\\s*$").matcher(f == null ? "" : f);
      if (f != null && !m.matches()) throw fail(400, "invalidRequest", "Unsupported $filter (stand-in serves '<facet> ne null' and '<facet> eq null').");
      for (DItem i : all) {
        if (i.rel().isEmpty() || !i.rel().startsWith(prefix) || i.rel().substring(prefix.length()).contains("/")) continue;
        Map<String, Object> j = i.json();
        if (f != null) {
          boolean has = j.keySet().stream().anyMatch(k -> k.equalsIgnoreCase(m.group(1)));
          if (has != m.group(2).equals("ne")) continue;
        }
        kids.add(select(r, j));
      }
      return list(r, "children:" + item.id(), kids, 200);
    }
    // File content, permissions and thumbnails, which Graph serves for drive items, all end here
    // with 404.
    throw fail(404, "itemNotFound", "Unsupported drive item path (stand-in).");
  }
  static String firstNonBlank(String... v) { for (String x : v) if (!isBlank(x)) return x; return null; }

  static int mail(Req r, User u, List<String> s) throws IOException {
    int n = s.size();
    String base = GRAPH + "/users/" + u.id() + "/mailFolders";
    if (s.get(0).equals("delta") && n == 1) {
      LinkedHashMap<String, Cur> cur = new LinkedHashMap<>();
      for (MFolder f : descendants(store(u, "mail"))) cur.put(f.id(), new Cur(f.sig(), f.json(), removed(f.id())));
      return delta(r, "folders:" + u.id(), firstNonBlank(r.q.get("$deltatoken"), r.q.get("$skiptoken")), cur, 100, base + "/delta", "$skiptoken", "$deltatoken", "SyncStateNotFound");
    }
    MFolder f = folder(u, s.get(0));
    if (f == null) throw fail(404, "ErrorItemNotFound", "The specified object was not found in the store.");
    if (n == 1) return sendJson(r, 200, select(r, f.json()));
    String op = s.get(1);
    if (op.equals("childFolders") && n == 2) return list(r, "childFolders:" + f.id(), jsonList(r, f.subFolders()), 100);
    if (op.equals("messages")) {
      if (n == 3 && s.get(2).equals("delta")) {
        LinkedHashMap<String, Cur> cur = new LinkedHashMap<>();
        for (Path p : f.messages()) { Msg m = msg(f, p); cur.put(m.id(), new Cur(m.sig(), msgJson(m), removed(m.id()))); }
        return delta(r, "messages:" + f.id(), firstNonBlank(r.q.get("$deltatoken"), r.q.get("$skiptoken")), cur, 10,
            base + "/" + f.id() + "/messages/delta", "$skiptoken", "$deltatoken", "SyncStateNotFound");
      }
    }
    // Graph also lists mail-folder messages directly and fetches single messages and their
    // attachments. Apart from childFolders and messages/delta, every mail-folder operation ends
    // here with 404.
    throw fail(404, "ErrorInvalidRequest", "Unsupported mail path (stand-in).");
  }
  static List<Object> jsonList(Req r, List<MFolder> fs) throws IOException { List<Object> l = new ArrayList<>(); for (MFolder f : fs) l.add(select(r, f.json())); return l; }

  // ---------------------------------------------------------------- outlook.office365.com/EWS/Exchange.asmx

  static final String NS_M = "http://schemas.microsoft.com/exchange/services/2006/messages", NS_T = "http://schemas.microsoft.com/exchange/services/2006/types";

  static int ews(Req r) throws Exception {
    if (!r.path.equalsIgnoreCase("/EWS/Exchange.asmx")) throw new Fail(404, "text/plain", "Not found (stand-in serves POST /EWS/Exchange.asmx)");
    requireBearer(r, true);
    if (!r.method.equals("POST")) throw new Fail(405, "text/plain", "POST a SOAP request");
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc;
    try { doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(r.ex.getRequestBody().readAllBytes())); }
    catch (Exception e) { return soapFault(r, "ErrorSchemaValidation", "The request could not be parsed: " + e.getMessage()); }
    // which mailbox: impersonation header, else X-AnchorMailbox; a Mailbox inside a DistinguishedFolderId wins
    String who = firstNonBlank(text(doc, NS_T, "PrincipalName"), text(doc, NS_T, "SmtpAddress"), text(doc, NS_T, "PrimarySmtpAddress"),
        Optional.ofNullable(r.header("X-AnchorMailbox")).map(a -> a.replaceFirst("(?i)^smtp:", "")).orElse(null));
    Element body = first(doc.getDocumentElement(), "http://schemas.xmlsoap.org/soap/envelope/", "Body");
    Element op = body == null ? null : kids(body).stream().findFirst().orElse(null);
    if (op == null) return soapFault(r, "ErrorInvalidRequest", "Empty SOAP body.");
    StringBuilder out = new StringBuilder();
    // EWS offers many more operations, such as GetItem and GetFolder. Any SOAP operation other
    // than FindFolder and SyncFolderItems gets an ErrorInvalidRequest fault here.
    String name = op.getLocalName();
    if (name.equals("FindFolder")) {
      boolean deep = "Deep".equalsIgnoreCase(op.getAttribute("Traversal"));
      Element view = first(op, NS_M, "IndexedPageFolderView");
      int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
      int off = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
      for (Element id : kids(first(op, NS_M, "ParentFolderIds"))) {
        Object f = ewsFolder(id, who);
        if (f instanceof String err) { out.append(ewsError("FindFolderResponseMessage", err)); continue; }
        MFolder parent = (MFolder) f;
        List<MFolder> all = deep ? descendants(parent) : parent.subFolders();
        int end = (int) Math.min((long) off + max, all.size());
        out.append("<m:FindFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>")
            .append("<m:RootFolder TotalItemsInView=\"").append(all.size()).append("\" IncludesLastItemInRange=\"").append(end >= all.size()).append('"')
            .append(end < all.size() ? " IndexedPagingOffset=\"" + end + "\"" : "").append("><t:Folders>");
        // Every folder is reported with class IPF.Note and an unread count of 0. Real folders
        // carry their own class, which differs for calendar or contacts folders, and their own
        // unread counts.
        for (MFolder c : all.subList(Math.min(off, end), end))
          out.append("<t:Folder><t:FolderId Id=\"").append(c.id()).append("\" ChangeKey=\"AQAAAB").append(hash(c.sig()).substring(0, 12))
              .append("\"/><t:ParentFolderId Id=\"").append(c.parentId()).append("\"/><t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>")
              .append(xml(c.name())).append("</t:DisplayName><t:TotalCount>").append(c.messages().size()).append("</t:TotalCount><t:ChildFolderCount>")
              .append(c.subFolders().size()).append("</t:ChildFolderCount><t:UnreadCount>0</t:UnreadCount></t:Folder>");
        out.append("</t:Folders></m:RootFolder></m:FindFolderResponseMessage>");
      }
    } else if (name.equals("SyncFolderItems")) {
      Element sf = first(op, NS_M, "SyncFolderId");
      // Only SyncFolderId, SyncState and MaxChangesReturned are read. Other request elements, such
      // as ItemShape and Ignore, have no effect here, unlike in EWS.
      Object f = sf == null || kids(sf).isEmpty() ? "ErrorInvalidRequest" : ewsFolder(kids(sf).get(0), who);
      String state = Optional.ofNullable(first(op, NS_M, "SyncState")).map(Node::getTextContent).orElse("").trim();
      String maxs = Optional.ofNullable(first(op, NS_M, "MaxChangesReturned")).map(Node::getTextContent).orElse("512").trim();
      if (f instanceof String err) out.append(ewsError("SyncFolderItemsResponseMessage", err));
      else out.append(syncFolderItems((MFolder) f, state, Math.max(1, Integer.parseInt(maxs))));
    } else return soapFault(r, "ErrorInvalidRequest", "The stand-in serves FindFolder and SyncFolderItems only, not " + name + ".");
    String xmlOut = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
        + "<h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"20\" MajorBuildNumber=\"1\" MinorBuildNumber=\"0\" Version=\"V2018_01_08\" "
        + "xmlns:h=\"" + NS_T + "\"/></s:Header><s:Body><m:" + name + "Response xmlns:m=\"" + NS_M + "\" xmlns:t=\"" + NS_T + "\"><m:ResponseMessages>"
        + out + "</m:ResponseMessages></m:" + name + "Response></s:Body></s:Envelope>";
    send(r.ex, 200, "text/xml; charset=utf-8", xmlOut.getBytes(StandardCharsets.UTF_8));
    return 200;
  }

  /** Resolves a t:FolderId or t:DistinguishedFolderId element to a folder, or to an EWS error code. */
  static Object ewsFolder(Element e, String who) throws IOException {
    Element mb = first(e, NS_T, "EmailAddress");
    String addr = mb != null && !mb.getTextContent().isBlank() ? mb.getTextContent().trim() : who;
    String id = e.getAttribute("Id");
    if (e.getLocalName().equals("DistinguishedFolderId")) {
      User u = addr == null ? null : user(addr);
      if (u == null) return "ErrorNonExistentMailbox";
      String[] wk = WELL_KNOWN.get(id.toLowerCase(Locale.ROOT));
      if (wk == null) return "ErrorFolderNotFound";
      if (!Files.isDirectory(u.dir().resolve(wk[0])) && !wk[0].equals("recoverable")) return wk[0].equals("archive") ? "ErrorMailboxStoreUnavailable" : "ErrorNonExistentMailbox";
      MFolder f = folder(u, id);
      return f == null ? "ErrorFolderNotFound" : f;
    }
    User only = addr == null ? null : user(addr);
    for (User u : only != null ? List.of(only) : users()) { MFolder f = folderById(u, id); if (f != null) return f; }
    return "ErrorFolderNotFound";
  }

  static String syncFolderItems(MFolder f, String state, int max) throws IOException {
    String scope = "ews:" + f.id();
    Map<String, Ent> old = Map.of();
    if (!state.isEmpty()) {
      if (!(TOKENS.get(state) instanceof Snap s) || !s.scope().equals(scope)) return ewsError("SyncFolderItemsResponseMessage", "ErrorInvalidSyncStateData");
      old = s.entries();
    }
    Map<String, Ent> next = new LinkedHashMap<>(old);
    List<String> changes = new ArrayList<>();
    Set<String> present = new HashSet<>();
    int total = 0;
    for (Path p : f.messages()) {
      Msg m = msg(f, p);
      present.add(m.id());
      Ent was = old.get(m.id());
      if (was != null && was.sig().equals(m.sig())) continue;
      total++;
      if (changes.size() >= max) continue;
      String kind = was == null ? "Create" : "Update";
      changes.add("<t:" + kind + ">" + ewsMessage(m) + "</t:" + kind + ">");
      next.put(m.id(), new Ent(m.sig(), null));
    }
    for (String id : old.keySet()) {
      if (present.contains(id)) continue;
      total++;
      if (changes.size() >= max) continue;
      changes.add("<t:Delete><t:ItemId Id=\"" + id + "\"/></t:Delete>");
      next.remove(id);
    }
    String newState = keep(new Snap(scope, next));
    return "<m:SyncFolderItemsResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:SyncState>" + newState
        + "</m:SyncState><m:IncludesLastItemInRange>" + (total <= max) + "</m:IncludesLastItemInRange><m:Changes>" + String.join("", changes)
        + "</m:Changes></m:SyncFolderItemsResponseMessage>";
  }

  /**
   * Always reports no attachments, unread, normal sensitivity and importance, and the file's
   * modification time as the sent, received and created time.
   */
  static String ewsMessage(Msg m) {
    String t = iso(m.mtime());
    StringBuilder b = new StringBuilder("<t:Message><t:ItemId Id=\"").append(m.id()).append("\" ChangeKey=\"").append(m.changeKey())
        .append("\"/><t:ParentFolderId Id=\"").append(m.f().id()).append("\"/><t:ItemClass>IPM.Note</t:ItemClass><t:Subject>").append(xml(m.subject()))
        .append("</t:Subject><t:Sensitivity>Normal</t:Sensitivity><t:DateTimeReceived>").append(t).append("</t:DateTimeReceived><t:Size>").append(m.size())
        .append("</t:Size><t:Importance>Normal</t:Importance><t:DateTimeSent>").append(t).append("</t:DateTimeSent><t:DateTimeCreated>").append(t)
        .append("</t:DateTimeCreated><t:DisplayCc>").append(xml(m.cc().stream().map(MsCloudStub::nameOf).collect(Collectors.joining("; "))))
        .append("</t:DisplayCc><t:DisplayTo>").append(xml(m.to().stream().map(MsCloudStub::nameOf).collect(Collectors.joining("; "))))
        .append("</t:DisplayTo><t:HasAttachments>false</t:HasAttachments>");
    if (!m.from().isEmpty())
      b.append("<t:From><t:Mailbox><t:Name>").append(xml(nameOf(m.from()))).append("</t:Name><t:EmailAddress>").append(xml(addrOf(m.from())))
          .append("</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox></t:From>");
    return b.append("<t:IsRead>false</t:IsRead></t:Message>").toString();
  }

  static String ewsError(String element, String code) {
    String text = switch (code) {
      case "ErrorMailboxStoreUnavailable" -> "The mailbox database is temporarily unavailable (this mailbox has no archive in the stand-in).";
      case "ErrorNonExistentMailbox" -> "The SMTP address has no mailbox associated with it.";
      case "ErrorInvalidSyncStateData" -> "Synchronization state data is corrupt or otherwise invalid.";
      case "ErrorFolderNotFound" -> "The specified folder could not be found in the store.";
      default -> "The request is invalid.";
    };
    return "<m:" + element + " ResponseClass=\"Error\"><m:MessageText>" + xml(text) + "</m:MessageText><m:ResponseCode>" + code
        + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + element + ">";
  }
  static int soapFault(Req r, String code, String msg) {
    String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
        + "<faultcode xmlns:a=\"" + NS_T + "\">a:" + code + "</faultcode><faultstring xml:lang=\"en-US\">" + xml(msg) + "</faultstring><detail>"
        + "<e:ResponseCode xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">" + code + "</e:ResponseCode>"
        + "<e:Message xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">" + xml(msg) + "</e:Message></detail></s:Fault></s:Body></s:Envelope>";
    send(r.ex, 500, "text/xml; charset=utf-8", x.getBytes(StandardCharsets.UTF_8));
    return 500;
  }

  static List<Element> kids(Element e) {
    List<Element> l = new ArrayList<>();
    if (e != null) for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element el) l.add(el);
    return l;
  }
  static Element first(Element e, String ns, String local) {
    NodeList l = e == null ? null : e.getElementsByTagNameNS(ns, local);
    return l == null || l.getLength() == 0 ? null : (Element) l.item(0);
  }
  static String text(Document d, String ns, String local) {
    Element e = first(d.getDocumentElement(), ns, local);
    return e == null ? null : e.getTextContent().trim();
  }
}
