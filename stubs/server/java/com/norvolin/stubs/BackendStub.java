package com.norvolin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in of the app's backend (the real servers can't be had here), for the tests and Launch:
 * channels XML, settings, authorization, sync packages, stream authorization, subscriptions and
 * their billing. It serves the plain data files of a content folder on http://localhost:8765/ and
 * decides its answers from them (backend.xml: packages and streams) and its own subscription
 * state. Billing answers unpaid unless a test calls setPurchasePaid(true).
 * Run alone from the repo root:
 *   javac -d /tmp/server $(find stubs/server/java -name '*.java')
 *   java -cp /tmp/server com.norvolin.stubs.BackendStub [content folder]
 */
public class BackendStub implements HttpHandler {

    public static final int PORT = 8765;

    public static final File DEFAULT_CONTENT = new File("stubs/server/content");

    private static final DateTimeFormatter RFC_3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /** A request served; header names are lower case. */
    public record Request(String method, String path, Map<String, String> query, Map<String, String> form,
            Map<String, String> headers, int status) {
    }

    private record Reply(int status, String type, byte[] body, String etag, String lastModified) {
    }

    private final File mContent;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, ZonedDateTime> mSubscriptions = new ConcurrentHashMap<>();
    private volatile boolean mPaid;
    private volatile boolean mVerbose;
    private volatile CountDownLatch mHold;

    private BackendStub(File content) throws IOException {
        mContent = content.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static BackendStub start(File content) throws IOException {
        return new BackendStub(content);
    }

    public static BackendStub start() throws IOException {
        return start(DEFAULT_CONTENT);
    }

    /** Copies the default content folder into target, for a test that changes its content. */
    public static File copyContent(File target) throws IOException {
        Path from = DEFAULT_CONTENT.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = target.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public File getContent() {
        return mContent;
    }

    /** The billing stand-in's answer to the next subscribe requests. */
    public void setPurchasePaid(boolean paid) {
        mPaid = paid;
    }

    public List<Request> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public List<Request> getRequests(String path) {
        return mRequests.stream().filter(r -> r.path().equals(path)).collect(Collectors.toList());
    }

    public void clearRequests() {
        mRequests.clear();
    }

    /** Keeps every answer back until release(), for a test that looks at the app while it waits. */
    public void hold() {
        mHold = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch hold = mHold;
        mHold = null;
        if (hold != null)
            hold.countDown();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        CountDownLatch hold = mHold;
        try {
            if (hold != null)
                hold.await();
        } catch (InterruptedException e) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseParams(ex.getRequestURI().getRawQuery());
        Map<String, String> form = parseParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        String base = "http://" + headers.getOrDefault("host", "localhost:" + PORT) + "/";
        Reply reply;
        try {
            reply = answer(path, query, headers, base);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null, null);
        }
        // Logged before the answer goes out, so whoever reacts to the answer finds it in the log.
        mRequests.add(new Request(ex.getRequestMethod(), path, query, form, headers, reply.status()));
        if (mVerbose)
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + form + " -> " + reply.status());
        if (reply.etag() != null)
            ex.getResponseHeaders().set("ETag", reply.etag());
        if (reply.lastModified() != null)
            ex.getResponseHeaders().set("Last-Modified", reply.lastModified());
        ex.getResponseHeaders().set("Content-Type", reply.type());
        byte[] body = reply.body();
        ex.sendResponseHeaders(reply.status(), body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private Reply answer(String path, Map<String, String> query, Map<String, String> headers, String base)
            throws Exception {
        switch (path) {
            case "/sync":
                return sync(headers.get("if-none-match"), base);
            case "/subscribe":
                return subscribe(query.get("package"));
            case "/subscriptions":
                return subscriptions(base);
            case "/unsubscribe":
                return unsubscribe(query.get("package"));
            case "/stats":
                return new Reply(200, "text/plain", null, null, null);
        }
        // The ad service's stand-in: the ads' beacons and mail requests are logged and answered with no content.
        if (path.startsWith("/adlog/"))
            return new Reply(204, "text/plain", null, null, null);
        Element stream = find("stream", "path", path);
        return stream != null ? stream(stream, base) : file(path, headers);
    }

    private Reply file(String path, Map<String, String> headers) throws Exception {
        File f = new File(mContent, path).getCanonicalFile();
        if (!f.isFile() || !f.toPath().startsWith(mContent.toPath()))
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null, null);
        byte[] body = Files.readAllBytes(f.toPath());
        String etag = '"' + hash(body) + '"';
        long modified = f.lastModified() / 1000 * 1000;
        String match = headers.get("if-none-match");
        String since = headers.get("if-modified-since");
        boolean same;
        if (match != null) {
            same = match.equals(etag);
        } else {
            try {
                same = since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli() >= modified;
            } catch (RuntimeException e) {
                same = false;
            }
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return new Reply(same ? 304 : 200, type == null ? "application/octet-stream" : type, same ? null : body, etag,
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
    }

    /**
     * A full package of the content's sync folder: each file is added under the absolute URL the
     * app looks it up under; the revision, also the ETag, is a hash of the folder's files.
     */
    private Reply sync(String ifNoneMatch, String base) throws Exception {
        Path dir = new File(mContent, "sync").toPath();
        List<Path> files;
        try (Stream<Path> paths = Files.walk(dir)) {
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (Path p : files) {
            digest.update(dir.relativize(p).toString().getBytes(StandardCharsets.UTF_8));
            digest.update(Files.readAllBytes(p));
        }
        String revision = HexFormat.of().formatHex(digest.digest()).substring(0, 12);
        String etag = '"' + revision + '"';
        if (etag.equals(ifNoneMatch))
            return new Reply(304, "application/zip", null, etag, null);
        StringBuilder index = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest revision=\"")
                .append(revision).append("\">\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path p : files) {
                String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
                index.append("<add id=\"").append(esc(base + name)).append("\" file=\"").append(esc(name)).append("\"/>\n");
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(p));
            }
            zip.putNextEntry(new ZipEntry("index.xml"));
            zip.write(index.append("</manifest>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "application/zip", bytes.toByteArray(), etag, null);
    }

    /**
     * The stream's message when it has one; else its address when it is free or one of its packages
     * subscribed, else its offers.
     */
    private Reply stream(Element stream, String base) throws Exception {
        if (stream.hasAttribute("message"))
            return message(stream.getAttribute("title"), stream.getAttribute("buttons"), stream.getAttribute("message"));
        String[] packages = stream.getAttribute("packages").trim().split("\\s+");
        boolean allowed = "1".equals(stream.getAttribute("free"));
        for (String id : packages)
            allowed |= isSubscribed(id);
        if (allowed)
            return xml("<url trial=\"" + "1".equals(stream.getAttribute("trial")) + "\">"
                    + esc(stream.getAttribute("rtsp")) + "</url>");
        StringBuilder sb = new StringBuilder("<subscriptions>");
        for (String id : packages) {
            Element p = find("package", "id", id);
            if (p == null)
                continue;
            sb.append(p.hasAttribute("redirect") ? "<item redirect=\"" + esc(p.getAttribute("redirect"))
                    : "<item href=\"" + esc(base + "subscribe?package=" + id))
                    .append("\"><name>").append(esc(p.getAttribute("name")))
                    .append("</name><description>").append(esc(p.getAttribute("description")))
                    .append("</description><price");
            for (String attr : new String[] { "formatted_price", "currency", "type" })
                if (p.hasAttribute(attr))
                    sb.append(' ').append(attr).append("=\"").append(esc(p.getAttribute(attr))).append('"');
            sb.append('>').append(esc(p.getAttribute("price"))).append("</price></item>");
        }
        return xml(sb.append("</subscriptions>").toString());
    }

    /** The billing stand-in. */
    private Reply subscribe(String id) throws Exception {
        Element p = find("package", "id", id);
        if (p == null)
            return new Reply(404, "text/plain", null, null, null);
        String name = p.getAttribute("name");
        if (!mPaid)
            return message(name, "retry", "The payment for " + name + " was not completed.");
        String type = p.getAttribute("type");
        ChronoUnit period = ChronoUnit.valueOf((type.isEmpty() ? "month" : type).toUpperCase(Locale.ROOT) + "S");
        mSubscriptions.put(id, ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).plus(1, period));
        return message(name, "play", "You are subscribed to " + name + ".");
    }

    private Reply subscriptions(String base) throws Exception {
        StringBuilder sb = new StringBuilder("<subscriptions>");
        NodeList packages = content().getElementsByTagName("package");
        for (int i = 0; i < packages.getLength(); i++) {
            Element p = (Element) packages.item(i);
            String id = p.getAttribute("id");
            if (isSubscribed(id))
                sb.append("<item href=\"").append(esc(base + "unsubscribe?package=" + id))
                        .append("\"><name>").append(esc(p.getAttribute("name")))
                        .append("</name><expires>").append(RFC_3339.format(mSubscriptions.get(id)))
                        .append("</expires></item>");
        }
        return xml(sb.append("</subscriptions>").toString());
    }

    private Reply unsubscribe(String id) throws Exception {
        Element p = find("package", "id", id);
        String name = p == null ? id : p.getAttribute("name");
        return mSubscriptions.remove(id) != null
                ? message(name, "ok", "Your subscription to " + name + " has been cancelled.")
                : message(name, "ok", "You have no subscription to " + name + ".");
    }

    private boolean isSubscribed(String id) {
        ZonedDateTime expires = mSubscriptions.get(id);
        return expires != null && expires.isAfter(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private Element content() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(mContent, "backend.xml")).getDocumentElement();
    }

    private Element find(String tag, String attr, String value) throws Exception {
        NodeList list = content().getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++)
            if (((Element) list.item(i)).getAttribute(attr).equals(value))
                return (Element) list.item(i);
        return null;
    }

    private static Reply message(String title, String buttons, String text) {
        return xml("<message title=\"" + esc(title) + "\" buttons=\"" + buttons + "\">" + esc(text) + "</message>");
    }

    private static Reply xml(String xml) {
        return new Reply(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8), null, null);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hash(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)).substring(0, 16);
    }

    private static Map<String, String> parseParams(String s) {
        Map<String, String> params = new LinkedHashMap<>();
        if (s != null && !s.isEmpty())
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? new File(args[0]) : DEFAULT_CONTENT);
        stub.mVerbose = true;
        System.out.println("Backend stand-in on http://localhost:" + PORT + "/ serving " + stub.getContent());
    }
}
