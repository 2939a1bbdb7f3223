/*
 * Answers the app's HTTP calls on the loopback address from JSON files in dir, which are read
 * again on each request, and from in-memory records of what the app posted, which reset() clears.
 * Each request goes through serve(). It counts the path in hits and merges the query and form-body
 * parameters into one map; a body value replaces a query value of the same name, and within one
 * string the first occurrence wins. Backup and web-cache paths then go to serveStored, static
 * paths to sendFile, and EPUB and comic files to their byte builders. Everything else goes to the
 * synchronized answer() switch, where a null result becomes 404 and a thrown JSON or runtime error
 * becomes 500 carrying its text. start() also brings up the push server and a TLS listener on the
 * next port, and stop() shuts down all three.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend (its book, shelf, user and book-list servers), which can't be had
 * here. A plain JDK HTTP server on 127.0.0.1 that serves only the endpoints the app's jobs call.
 * It computes every answer from the JSON data files that a test or a run writes into its folder
 * (read afresh on each request) and from what the app posts to it; files under "files/" are
 * served as they are, and so are those under "diag/" and "group1/" (the network diagnosis's page
 * and file). Data files: shelf_rec.json, books.json, free_limit.json, users.json,
 * server_time (epoch ms of the server's clock, sent as X-Server-Time), campaign.json, price_remind.json,
 * read_reward.json, gift.json, booklists.json, notices.json; push.json (for PushServer, the
 * socket push's server that this one starts and whose HTTP part it answers).
 * Tools: themes.json (the theme list; previews and theme files under files/, the default theme's
 * previews under theme/, served as files), qr.json (what each app QR code /zybk/api/qr?id=ID
 * does: {ID: {"books": [book ids of books.json]} | {"link": path, "openType"} | {"error": text}}).
 * Chapters: chapter_counts.json, chap_gift.json, gift_backgrounds.json, epub_books.json (serialized EPUBs and online
 * EBK3 books: chapters, free chapters, resource version, bundle: the file under files/ of a book sold whole),
 * purchases.json (each user's bought chapters by book).
 * related_books.json: each book id's related books ({count, list}).
 * ads.json: the ad groups (an array; see ad.delivery.AdGroup for the fields). Paths in them that
 * start with "/" (creative, report and action URLs) are answered as this server's addresses.
 * Ideas: ideas.json (each book's ideas by chapter and paragraph; likes are kept per user while it runs).
 * Cloud notes and shelf (/zycloud/, bodies through app.cloud.CryptoUtil both ways; an unknown user
 * or session key gets status 401 with HTTP 401): cloud_notes.json (each user's notebooks: [{bookid,
 * bookname, booktype, marks, notes, scales}], then what backups post), cloud_books.json (each user's
 * cloud shelf: [{bookId, bookName, author, type, updateTime}], less what deletes remove).
 * Listen mode: files/tws/BID_CID.audio and BID_CID.audio.json (the timing: [{para_index, start_time, end_time}]).
 * tracker_settings.json: the event tracker's config per aid ({aid: config}), answered at /service/2/log_settings/.
 * Comic reading info: cartoon_info.json ({book id: {vip: {isVip, expireSoon, feePath}, fee: {bookId, bookName,
 * authorName}, chapter: {chapterId, expireTime}, ads: [{id, text, path, type, action}], circleCount}}); paths
 * are answered as this server's addresses.
 * tnc.json: the remote domain config that /get_domains/v4/ answers on the TLS listener (see startTls).
 * Comics: comics.json ({book id: {name, author, status, openType, readType, drmRefused: [chapter ids
 * whose DRM unlock is refused], chapters: [{id, name, price, pages: [file names under files/]}]}});
 * a user's balance is users.json's "balance"; danmus.json ({book id: [{id, content, chapterId,
 * bookPage, arc}]}); what the app buys, sends and sets here is kept while it runs.
 * Downloads: cut.json ({"file name": N}: the first GET answer of
 * that file under files/ stops after N bytes).
 * Backup, uploads, web cache: magazines.json ({magazine id: {zip_version, zip_url}}: adcmd=1004 at
 * /zybk/api/magazine/recommend); the web pages' cache config lists the .css/.js under files/webcache/
 * (with their zip); settings backups and book forms are kept per run (backups per user).
 * Account: messages.json (per user: the user's messages, each with id, title, content,
 * publishTime, url and ext {avatar, nick, source, isAuthor}); users.json gives each user name
 * {password, nick, avatar, userId, phone, vip, frame {deadline, avatarId, isFree, avatarIcon}, gift,
 * recharge, vip_url}.
 */
public class StandInServer {
    /** The port of the app's host setting (system property ireader.host, default 127.0.0.1:8180). */
    public static final int DEFAULT_PORT = Integer.parseInt(System.getProperty("ireader.host", "127.0.0.1:8180").replaceAll(".*:", ""));
    public static final int PAGE_SIZE = 10;
    /** Chapters per page of a serialized EPUB's pack list. */
    public static final int PACK_PAGE_SIZE = 3;
    public static final long PORT_WAIT_MILLIS = 20000;

    public final File dir;
    public HttpServer server;
    /** Requests served, by path. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Command tokens handed out (encStr), each naming a book id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Devices that already got the first-open campaign book. */
    public final Set<String> campaignDevices = new HashSet<>();
    /** Supplement books per book list, as users added them. */
    public final Map<String, List<JSONObject>> supplements = new HashMap<>();
    /** Comments per book list, as users posted them. */
    public final Map<String, List<JSONObject>> comments = new HashMap<>();
    /** Sessions handed out at login, each naming its user. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Reading records uploaded per user (the posted task JSON). */
    public final Map<String, List<JSONObject>> taskReports = new HashMap<>();
    /** Messages read and deleted, by message id. */
    public final Set<String> readMessages = new HashSet<>();
    public final Set<String> deletedMessages = new HashSet<>();
    /** The users who liked each book list. */
    public final Map<String, Set<String>> likes = new HashMap<>();
    /** The book lists each user collected. */
    public final Map<String, Set<String>> collected = new HashMap<>();
    /** The books that owners deleted from their book lists. */
    public final Map<String, Set<String>> deletedBooks = new HashMap<>();

    /** Cloud notebooks per user and book id (marks, notes, scales keyed by uniquecheck). */
    public final Map<String, Map<String, JSONObject>> cloudNotes = new HashMap<>();
    /** Cloud shelf books (and albums, reserves) that each user deleted. */
    public final Map<String, Set<String>> cloudDeleted = new HashMap<>();
    /** Read times reported per user ({readTime, device}). */
    public final Map<String, List<JSONObject>> cloudReadTimes = new HashMap<>();

    /** The socket push's server, started and stopped with this one. */
    public PushServer push;
    /** The push device ids (cid) bound to users: aid, cid, pf, pid and usr of each request. */
    public final List<JSONObject> cidBinds = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Share reports, as the app posted them. */
    public final List<Map<String, String>> shares = new ArrayList<>();
    /** Ad reports received (/zyad/report/...): each its path and query parameters. */
    public final List<Map<String, String>> adReports = new CopyOnWriteArrayList<>();

    /** The TLS listener (remote domain config) and the trust store that holds its key. */
    public com.sun.net.httpserver.HttpsServer tls;
    public static File trustStore;
    /** The remote domain config requests, each its host and query parameters. */
    public final List<Map<String, String>> tncQueries = new CopyOnWriteArrayList<>();
    /** The tracker's event packs and auto-active requests, as the app posted them. */
    public final List<JSONObject> trackerPacks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> trackerActivations = new CopyOnWriteArrayList<>();

    /** Ranges ("a-b", "a-" or "all") answered per file under files/, and HEAD requests per file. */
    public final Map<String, List<String>> ranges = new ConcurrentHashMap<>();
    public final Map<String, Integer> heads = new ConcurrentHashMap<>();
    /** Requests under files/ that found no file, per file name. */
    public final Map<String, Integer> missing = new ConcurrentHashMap<>();
    /** Files whose first answer cut.json has already cut short. */
    public final Set<String> cut = new HashSet<>();
    /** Settings backups (the zip's bytes) by user name. */
    public final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    /** The book forms posted to /zybk/api/book/upload. */
    public final List<Map<String, String>> bookUploads = new CopyOnWriteArrayList<>();
    /** The chapters fetched by auto order (ao=1), each "user/book/chapter". */
    public final List<String> autoOrders = new CopyOnWriteArrayList<>();

    /** The server this process shares (see startShared). */
    public static StandInServer shared;

    public StandInServer(File dir) {
        this.dir = dir;
    }

    /**
     * The server of this process: the one already started through here, else a new one with data
     * in the folder, on the default port when it is free (or becomes free within PORT_WAIT_MILLIS,
     * as a server just stopped lets go of it) and on a free one when not.
     */
    public static synchronized StandInServer startShared(File dir) throws IOException {
        if (shared == null) {
            StandInServer server = new StandInServer(dir);
            long end = System.currentTimeMillis() + PORT_WAIT_MILLIS;
            while (true) {
                try {
                    server.start(DEFAULT_PORT);
                    break;
                } catch (IOException portTaken) {
                    if (System.currentTimeMillis() > end) {
                        server.start(0);
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            shared = server;
        }
        return shared;
    }

    /** Starts the server with data from the folder in args[0] (default "server") on args[1]. */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "server");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StandInServer server = new StandInServer(dir);
        server.start(port);
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + " with data in " + dir.getAbsolutePath());
    }

    /** Listens on 127.0.0.1 at the port (0: a free one). */
    public void start(int port) throws IOException {
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        push = new PushServer(this);
        push.start();
        startTls(getPort() + 1);
    }

    /**
     * The TLS listener for the remote domain config (its address is fixed to https): on the port
     * (else a free one), with a key that the machine's keytool makes once per process; the trust
     * store that holds its certificate is trustStore.
     */
    public void startTls(int port) throws IOException {
        try {
            char[] password = "standin".toCharArray();
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream(tlsKeys())) {
                keys.load(in, password);
            }
            javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
            factory.init(keys, password);
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            try {
                tls = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException taken) {
                tls = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            }
            tls.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(context));
            tls.setExecutor(Executors.newCachedThreadPool());
            tls.createContext("/", this::serve);
            tls.start();
        } catch (java.security.GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The key store (PKCS12, also the trust store), made by keytool for 127.0.0.1 and localhost. */
    private static synchronized File tlsKeys() throws IOException, InterruptedException {
        if (trustStore == null) {
            File file = new File(Files.createTempDirectory("standin-tls").toFile(), "standin.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-ext", "san=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).start();
            read(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            trustStore = file;
        }
        return trustStore;
    }

    public int getTlsPort() {
        return tls.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        push.stop();
    }

    /** Forgets what the app posted and the requests counted. */
    public synchronized void reset() {
        hits.clear();
        cloudNotes.clear();
        cloudDeleted.clear();
        cloudReadTimes.clear();
        tokens.clear();
        campaignDevices.clear();
        supplements.clear();
        comments.clear();
        sessions.clear();
        taskReports.clear();
        readMessages.clear();
        deletedMessages.clear();
        likes.clear();
        collected.clear();
        deletedBooks.clear();
        cidBinds.clear();
        push.reset();
        shares.clear();
        adReports.clear();
        tncQueries.clear();
        trackerPacks.clear();
        trackerActivations.clear();
        autoOrders.clear();
        ranges.clear();
        heads.clear();
        cut.clear();
        backups.clear();
        bookUploads.clear();
        comicBought.clear();
        comicSpent.clear();
        danmusSent.clear();
        comicNotify.clear();
    }

    public synchronized List<String> ranges(String name) {
        List<String> list = ranges.get(name);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    public int heads(String name) {
        Integer count = heads.get(name);
        return count == null ? 0 : count;
    }

    /**
     * A file with byte ranges: HEAD gives the headers alone, "Range: bytes=a-b" (or "a-") gives 206
     * with Content-Range, a start past the end 416. ETag, Last-Modified and Content-Type come from
     * the file.
     */
    private void sendFile(HttpExchange exchange, File file) throws IOException, JSONException {
        String name = file.getName();
        long length = file.length();
        com.sun.net.httpserver.Headers headers = exchange.getResponseHeaders();
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        headers.set("Content-Type", type == null ? "application/octet-stream" : type);
        headers.set("Accept-Ranges", "bytes");
        headers.set("ETag", "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"");
        headers.set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()), java.time.ZoneOffset.UTC)));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            heads.merge(name, 1, Integer::sum);
            headers.set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = 0;
        long end = length - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=") && range.contains("-")) {
            String spec = range.substring(6);
            start = Long.parseLong(spec.substring(0, spec.indexOf('-')).trim());
            String last = spec.substring(spec.indexOf('-') + 1).trim();
            if (!last.isEmpty()) {
                end = Math.min(Long.parseLong(last), length - 1);
            }
            code = 206;
        }
        synchronized (this) {
            ranges.computeIfAbsent(name, k -> new ArrayList<>()).add(code == 206 ? range.substring(6) : "all");
        }
        if (start >= length) {
            headers.set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (code == 206) {
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        long cutAfter = -1;
        synchronized (this) {
            JSONObject cuts = object("cut.json");
            if (cuts.has(name) && cut.add(name)) {
                cutAfter = cuts.optLong(name);
            }
        }
        exchange.sendResponseHeaders(code, count);
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            long left = cutAfter >= 0 ? Math.min(count, cutAfter) : count;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
        } finally {
            exchange.close();
        }
    }

    /** Comics: chapters bought here ("user/book/chapter"), each user's spending, danmus sent, update notices on. */
    public final Set<String> comicBought = java.util.Collections.synchronizedSet(new HashSet<>());
    public final Map<String, Integer> comicSpent = new ConcurrentHashMap<>();
    public final List<JSONObject> danmusSent = new CopyOnWriteArrayList<>();
    public final Set<String> comicNotify = java.util.Collections.synchronizedSet(new HashSet<>());

    /** The users that like each idea, by its topic id. */
    private final Map<String, Set<String>> ideaLikes = new HashMap<>();

    public int hits(String path) {
        Integer count = hits.get(path);
        return count == null ? 0 : count;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        byte[] raw = read(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        params.putAll(parse(body));
        if (path.startsWith("/service/2/")) {
            params.put("json_body", body);
        }
        if (path.equals("/get_domains/v4/")) {
            params.put("host", exchange.getRequestHeaders().getFirst("Host"));
        }
        if (path.startsWith("/zycloud/")) {
            // The cloud's posted JSON (encoded) and its answers pass through the app's own codec.
            String posted = new String(app.cloud.CryptoUtil.decode(body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            params.put("json_body", posted.startsWith("{") ? posted : "{}");
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/zybk/api/backup") || path.startsWith("/zybk/api/webview/")) {
                serveStored(exchange, path, params, raw, base);
                return;
            }
            if (path.startsWith("/files/") || path.startsWith("/theme/") || path.startsWith("/diag/") || path.startsWith("/group1/")) {
                File file = new File(dir, path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(dir, path.substring(1, path.indexOf('/', 1))).getCanonicalPath())) {
                    missing.merge(file.getName(), 1, Integer::sum);
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(exchange, file);
                }
                return;
            }
            if (path.startsWith("/zybk/api/epub/") && !path.equals("/zybk/api/epub/key") && !path.equals("/zybk/api/epub/pack")) {
                byte[] file = epubFile(path, params);
                send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            if (path.equals("/zybk/api/cartoon/file")) {
                byte[] file = comicFile(params, base);
                send(exchange, file == null ? 403 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            JSONObject answer = answer(path, params, base);
            if (answer != null && path.startsWith("/zycloud/")) {
                send(exchange, "401".equals(answer.optString("status")) ? 401 : 200, "application/octet-stream",
                        app.cloud.CryptoUtil.encode(answer.toString().getBytes(StandardCharsets.UTF_8)));
            } else if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> p, String base) throws JSONException, IOException {
        if (path.startsWith("/zyad/report/")) {
            Map<String, String> report = new HashMap<>(p);
            report.put("path", path);
            adReports.add(report);
            return ok(new JSONObject());
        }
        if (path.equals("/get_domains/v4/")) {
            // tnc.json: {"data": the config, "failing": [host names that answer without success]}
            String host = p.get("host").replaceAll(":.*", "");
            Map<String, String> query = new HashMap<>(p);
            tncQueries.add(query);
            JSONObject tnc = object("tnc.json");
            JSONArray failing = tnc.optJSONArray("failing");
            for (int i = 0; failing != null && i < failing.length(); i++) {
                if (failing.getString(i).equals(host)) {
                    return new JSONObject().put("message", "failed");
                }
            }
            return new JSONObject().put("message", "success").put("data", tnc.optJSONObject("data"));
        }
        String user = p.containsKey("usr") ? p.get("usr") : p.getOrDefault("user_name", "");
        switch (path) {
            case "/zybk/api/idea/list": {
                // ideas.json: {book id: [{id, chapterId, paragraphId, content, userId, time, topicId, circleId, likeNum}]}
                JSONArray all = object("ideas.json").optJSONArray(p.getOrDefault("bookId", ""));
                if (all == null) {
                    return new JSONObject().put("code", 404).put("msg", "book " + p.get("bookId") + " has no ideas");
                }
                int start = Integer.parseInt(p.getOrDefault("startChapterId", "1"));
                int end = start + Integer.parseInt(p.getOrDefault("step", "0"));
                JSONArray chapters = new JSONArray();
                for (int c = start; c <= end; c++) {
                    chapters.put(new JSONObject().put("chapterId", c));
                }
                JSONArray ideas = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject idea = new JSONObject(all.getJSONObject(i).toString());
                    if (idea.optInt("chapterId") < start || idea.optInt("chapterId") > end) {
                        continue;
                    }
                    Set<String> likers = ideaLikes.getOrDefault(idea.optString("topicId"), new HashSet<String>());
                    idea.put("likeNum", idea.optInt("likeNum") + likers.size()).put("liked", likers.contains(user));
                    ideas.put(idea);
                }
                return ok(new JSONObject().put("chapters", chapters).put("ideas", ideas));
            }
            case "/zybk/api/idea/praise": {
                // A like of an idea of ideas.json (by its topicId and circleId); a second one by the same user takes it back.
                String topic = p.getOrDefault("topicId", "");
                boolean known = false;
                JSONObject books = object("ideas.json");
                for (java.util.Iterator<String> it = books.keys(); it.hasNext(); ) {
                    JSONArray ideas = books.getJSONArray(it.next());
                    for (int i = 0; i < ideas.length(); i++) {
                        known |= ideas.getJSONObject(i).optString("topicId").equals(topic)
                                && ideas.getJSONObject(i).optString("circleId").equals(p.getOrDefault("circleId", ""));
                    }
                }
                if (!known) {
                    return new JSONObject().put("code", 404).put("msg", "idea " + topic + " not found");
                }
                Set<String> likers = ideaLikes.computeIfAbsent(topic, k -> new HashSet<String>());
                boolean liked = likers.remove(user) || !likers.add(user);
                return ok(new JSONObject().put("liked", !liked).put("likeNum", likers.size()));
            }
            case "/zybk/api/cartoon/readinfo": {
                // A comic's reading info (VIP, fee, trial chapter, ad items) from cartoon_info.json.
                JSONObject info = object("cartoon_info.json").optJSONObject(p.getOrDefault("bid", ""));
                if (info == null) {
                    return new JSONObject().put("code", 404).put("msg", "no reading info");
                }
                JSONObject body = new JSONObject(info.toString());
                if (body.optJSONObject("vip") != null && body.getJSONObject("vip").has("feePath")) {
                    body.getJSONObject("vip").put("feeUrl", base + body.getJSONObject("vip").getString("feePath"));
                }
                JSONArray ads = body.optJSONArray("ads");
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    ads.getJSONObject(i).put("url", base + ads.getJSONObject(i).optString("path"));
                }
                return ok(body);
            }
            case "/zybk/api/circle/recentcount": {
                JSONObject info = object("cartoon_info.json").optJSONObject(p.getOrDefault("bid", ""));
                return new JSONObject().put("code", 0).put("recentCount", info == null ? 0 : info.optInt("circleCount"));
            }
            case "/service/2/log_settings/": {
                // The tracker's settings: tracker_settings.json holds a config per aid; the posted header names the aid.
                String aid = new JSONObject(p.get("json_body")).getJSONObject("header").optString("aid");
                JSONObject config = object("tracker_settings.json").optJSONObject(aid);
                return (config == null ? new JSONObject() : config).put("message", "success");
            }
            case "/service/2/app_log/": {
                // The tracker's event packs, each stored as posted.
                trackerPacks.add(new JSONObject(p.get("json_body")));
                return new JSONObject().put("magic_tag", "ss_app_log").put("message", "success");
            }
            case "/service/2/app_alert_check/": {
                // The tracker's auto-active request, recorded.
                trackerActivations.add(new JSONObject(p.get("json_body")));
                return new JSONObject().put("message", "success");
            }
            case "/zybk/api/bookshelf/rec": {
                JSONArray all = array("shelf_rec.json");
                JSONArray list = new JSONArray();
                int size = Integer.parseInt(p.getOrDefault("size", "10"));
                for (int i = 0; i < all.length() && list.length() < size; i++) {
                    JSONObject book = new JSONObject(all.getJSONObject(i).toString());
                    book.put("downloadUrl", base + "/files/" + book.optString("file"));
                    list.put(book);
                }
                return ok(new JSONObject().put("list", list));
            }
            case "/zybk/api/tws/link": {
                // Listen mode: a chapter's audio is files/tws/BID_CID.audio, its timing the same name with ".json".
                String name = "tws/" + p.get("bid") + "_" + p.get("cid") + ".audio";
                return new File(dir, "files/" + name).isFile() ? ok(new JSONArray().put(base + "/files/" + name))
                        : new JSONObject().put("code", 404).put("msg", "no audio for " + name);
            }
            case "/zybk/api/book/freetime": {
                JSONObject books = object("free_limit.json");
                boolean vip = object("users.json").optJSONObject(user) != null && object("users.json").getJSONObject(user).optBoolean("vip");
                JSONArray list = new JSONArray();
                for (String bid : p.getOrDefault("bids", "").split(",")) {
                    JSONObject book = books.optJSONObject(bid);
                    if (book != null) {
                        list.put(new JSONObject(book.toString()).put("bid", bid));
                    }
                }
                return ok(new JSONObject().put("userInfo", new JSONObject().put("is_vip_user", vip ? 1 : 0)).put("list", list));
            }
            case "/zybk/api/detail/chapter": {
                String bid = p.get("bid");
                JSONObject book = object("books.json").optJSONObject(bid);
                if (book == null) {
                    return new JSONObject().put("code", 404).put("msg", "book " + bid + " not found");
                }
                JSONArray chapters = book.optJSONArray("chapters");
                JSONArray list = new JSONArray();
                int size = Integer.parseInt(p.getOrDefault("size", "1"));
                for (int i = 0; chapters != null && i < chapters.length() && i < size; i++) {
                    list.put(new JSONObject().put("chapterId", i + 1).put("name", chapters.getString(i)).put("encStr", token(bid)));
                }
                return ok(new JSONObject().put("list", list));
            }
            case "/webintf/api/cmd": {
                String bid = tokens.get(p.getOrDefault("dk", ""));
                JSONObject command = bid == null ? null : downloadCommand(bid, base);
                return command == null ? new JSONObject().put("code", 1).put("msg", "unknown command") : ok(command);
            }
            case "/zybk/api/book/relateting": {
                JSONObject related = object("related_books.json").optJSONObject(p.getOrDefault("bookId", ""));
                if (related == null) {
                    return new JSONObject().put("code", 404).put("msg", "no related books of " + p.get("bookId"));
                }
                return ok(related);
            }
            case "/zybk/api/book/download": {
                JSONObject command = downloadCommand(p.get("bid"), base);
                return command == null ? new JSONObject().put("code", 404).put("msg", "book not found")
                        : ok(new JSONArray().put(new JSONObject().put("cmd", command.toString())));
            }
            case "/zybk/api/extension/toutiao": {
                JSONObject campaign = object("campaign.json");
                String device = p.getOrDefault("aId", "") + "/" + p.getOrDefault("mId", "");
                if (user.isEmpty() || !campaign.has("bookId") || !campaignDevices.add(device)) {
                    return ok(new JSONObject());
                }
                String bid = String.valueOf(campaign.getInt("bookId"));
                return ok(new JSONObject().put("bookId", campaign.getInt("bookId")).put("encStr", token(bid)));
            }
            case "/zybk/api/bookshelf/priceremind": {
                JSONArray mine = object("price_remind.json").optJSONArray(user);
                JSONArray list = new JSONArray();
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    JSONObject item = new JSONObject(mine.getJSONObject(i).toString());
                    String bid = item.optString("bookId");
                    item.put("isAsset", item.optBoolean("owned"));
                    JSONObject command = downloadCommand(bid, base);
                    item.put("readStr", command == null ? "" : command.toString());
                    item.put("buyStr", base + "/zybook3/app/app.php?ca=Pay.Book&bid=" + bid);
                    item.put("url", base + "/zybook3/app/app.php?ca=Detail.Index&bid=" + bid);
                    list.put(item);
                }
                return ok(new JSONObject().put("list", list));
            }
            case "/zybk/api/bookshelf/readreward": {
                JSONObject reward = object("read_reward.json");
                JSONObject progress = reward.optJSONObject("users") == null ? null : reward.getJSONObject("users").optJSONObject(user);
                int minutes = progress == null ? 0 : progress.optInt("minutes");
                JSONArray tasks = reward.optJSONArray("tasks");
                JSONArray list = new JSONArray();
                for (int i = 0; tasks != null && i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    list.put(new JSONObject(task.toString()).put("isReWarded", minutes >= task.optInt("progressTo")));
                }
                return ok(new JSONObject().put("list", list));
            }
            case "/zybk/api/user/gift": {
                JSONObject gift = object("gift.json");
                if (!gift.has("image")) {
                    return new JSONObject().put("code", 1).put("msg", "no gift");
                }
                return new JSONObject().put("code", 0)
                        .put("imgUrl", base + "/files/" + gift.getString("image"))
                        .put("goUrl", base + gift.optString("goPath", "/zybook3/app/app.php?ca=Gift.Index"))
                        .put("isPop", gift.optBoolean("isPop"))
                        .put("isLogin", true)
                        .put("time", gift.optLong("time"));
            }
            case "/zybooklist/detail/index": {
                String listId = p.getOrDefault("booklist_id", "");
                JSONObject list = object("booklists.json").optJSONObject(listId);
                if (list == null) {
                    return new JSONObject().put("code", 404).put("msg", "no such book list");
                }
                JSONArray all = list.optJSONArray("books");
                JSONArray books = new JSONArray();
                Set<String> deleted = deletedBooks.getOrDefault(listId, new HashSet<>());
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (!deleted.contains(all.getJSONObject(i).optString("id"))) {
                        books.put(all.get(i));
                    }
                }
                return ok(new JSONObject(list.toString()).put("id", listId).put("like", likes.getOrDefault(listId, new HashSet<>()).size())
                        .put("books", page(books, Integer.parseInt(p.getOrDefault("page", "1")), Integer.parseInt(p.getOrDefault("size", "10")))));
            }
            case "/zybooklist/detail/like":
            case "/zybooklist/collect/add":
            case "/zybooklist/detail/delete": {
                String listId = p.getOrDefault("booklist_id", "");
                JSONObject list = object("booklists.json").optJSONObject(listId);
                if (list == null || user.isEmpty()) {
                    return new JSONObject().put("code", 404).put("msg", "no such book list or no user");
                }
                if (path.endsWith("/like")) {
                    likes.computeIfAbsent(listId, k -> new HashSet<>()).add(user);
                    return ok(new JSONObject().put("count", likes.get(listId).size()));
                }
                if (path.endsWith("/add")) {
                    collected.computeIfAbsent(user, k -> new HashSet<>()).add(listId);
                    return ok(new JSONObject().put("count", collected.get(user).size()));
                }
                if (!user.equals(list.optString("owner"))) {
                    return new JSONObject().put("code", 403).put("msg", "not your book list");
                }
                deletedBooks.computeIfAbsent(listId, k -> new HashSet<>()).add(p.getOrDefault("book_id", ""));
                return ok(new JSONObject());
            }
            case "/zyus/booklist/book/operate": {
                String listId = p.getOrDefault("bookListId", "");
                if (!object("booklists.json").has(listId)) {
                    return new JSONObject().put("code", 404).put("msg", "no such book list");
                }
                List<JSONObject> added = supplements.computeIfAbsent(listId, k -> new ArrayList<>());
                String bookId = p.getOrDefault("bookId", "");
                added.removeIf(o -> bookId.equals(o.optString("id")));
                if ("add".equals(p.get("operate"))) {
                    added.add(new JSONObject().put("id", bookId).put("user_name", user).put("like", 0));
                }
                return ok(new JSONObject().put("count", added.size()));
            }
            case "/zybooklist/replenish2/more": {
                List<JSONObject> added = supplements.getOrDefault(p.getOrDefault("booklist_id", ""), new ArrayList<>());
                return ok(new JSONObject().put("list", page(new JSONArray(added), Integer.parseInt(p.getOrDefault("page", "1")), PAGE_SIZE)));
            }
            case "/zybooklist/comment/submit": {
                if (!p.containsKey("content") || user.isEmpty()) {
                    return new JSONObject().put("code", 2).put("msg", "empty comment or no user");
                }
                List<JSONObject> posted = comments.computeIfAbsent(p.getOrDefault("booklist_id", ""), k -> new ArrayList<>());
                String id = UUID.randomUUID().toString();
                posted.add(0, new JSONObject().put("cmnt_id", id).put("content", p.get("content"))
                        .put("user_name", user).put("parent", p.getOrDefault("parent", "")));
                return ok(new JSONObject().put("cmnt_id", id));
            }
            case "/zybooklist/comment/list": {
                List<JSONObject> posted = comments.getOrDefault(p.getOrDefault("booklist_id", ""), new ArrayList<>());
                return ok(new JSONObject().put("total", posted.size())
                        .put("list", page(new JSONArray(posted), Integer.parseInt(p.getOrDefault("p", "1")), PAGE_SIZE)));
            }
            case "/zycloud/api/version":
            case "/zycloud/api/backup":
            case "/zycloud/api/restore":
            case "/zycloud/api/notebooks":
            case "/zycloud/api/delnotes":
            case "/zycloud/api/delnotebook": {
                Map<String, JSONObject> books = cloudNotes(user, p);
                if (books == null) {
                    return new JSONObject().put("status", "401").put("msg", "unknown user or session");
                }
                JSONObject posted = new JSONObject(p.getOrDefault("json_body", "{}"));
                if (path.endsWith("/version")) {
                    JSONArray res = new JSONArray();
                    for (String id : p.getOrDefault("bookids", "").split(",")) {
                        JSONObject book = books.get(id);
                        JSONObject versions = new JSONObject().put("bookid", id);
                        String[][] lists = {{"marks", "bookmarksVerList"}, {"notes", "booknotesVerList"}, {"scales", "bookScaleNotesVerList"}};
                        for (String[] list : lists) {
                            JSONArray vers = new JSONArray();
                            JSONObject held = book == null ? new JSONObject() : book.getJSONObject(list[0]);
                            for (String key : held.keySet()) {
                                vers.put(new JSONObject().put("uniquecheck", key).put("marktime", held.getJSONObject(key).optLong("marktime")));
                            }
                            versions.put(list[1], vers);
                        }
                        res.put(versions);
                    }
                    return new JSONObject().put("status", "0").put("res", res);
                }
                if (path.endsWith("/backup")) {
                    JSONArray items = posted.optJSONArray("books");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject book = cloudBook(books, item.getString("bookid"));
                        book.put("bookname", item.optString("bookname", book.optString("bookname")))
                                .put("booktype", item.optInt("booktype", book.optInt("booktype"))).put("lastupdatetime", now());
                        for (String list : new String[]{"marks", "notes", "scales"}) {
                            JSONArray notes = item.optJSONArray(list);
                            for (int j = 0; notes != null && j < notes.length(); j++) {
                                book.getJSONObject(list).put(notes.getJSONObject(j).getString("uniquecheck"), notes.getJSONObject(j));
                            }
                        }
                    }
                    return new JSONObject().put("status", "0").put("msg", "");
                }
                if (path.endsWith("/restore")) {
                    JSONObject book = new JSONObject(cloudBook(books, p.getOrDefault("bookid", "")).toString());
                    for (String list : new String[]{"marks", "notes", "scales"}) {
                        JSONArray notes = new JSONArray();
                        for (String key : book.getJSONObject(list).keySet()) {
                            notes.put(book.getJSONObject(list).getJSONObject(key));
                        }
                        book.put(list, notes);
                    }
                    return new JSONObject().put("status", "0").put("res", book);
                }
                if (path.endsWith("/notebooks")) {
                    JSONArray res = new JSONArray();
                    for (JSONObject book : books.values()) {
                        int marks = book.getJSONObject("marks").length();
                        int notes = book.getJSONObject("notes").length() + book.getJSONObject("scales").length();
                        if (marks + notes > 0) {
                            res.put(new JSONObject().put("bookid", book.getString("bookid")).put("bookname", book.optString("bookname"))
                                    .put("booktype", book.optInt("booktype")).put("lastupdatetime", book.optLong("lastupdatetime"))
                                    .put("marknums", marks).put("notenums", notes));
                        }
                    }
                    return new JSONObject().put("status", "0").put("res", res);
                }
                if (path.endsWith("/delnotebook")) {
                    boolean held = books.remove(p.getOrDefault("notepadId", "")) != null;
                    return new JSONObject().put("status", held ? "0" : "1");
                }
                JSONObject book = books.get(posted.optString("bookid"));
                JSONArray ids = posted.optJSONArray("ids");
                int deleted = 0;
                for (int i = 0; book != null && ids != null && i < ids.length(); i++) {
                    for (String list : posted.optInt("type") == 1 ? new String[]{"marks"} : new String[]{"notes", "scales"}) {
                        deleted += book.getJSONObject(list).remove(ids.getString(i)) == null ? 0 : 1;
                    }
                }
                return new JSONObject().put("status", "0").put("res", new JSONObject().put("DelCount", deleted));
            }
            case "/zycloud/api/books":
            case "/zycloud/api/delbooks":
            case "/zycloud/api/delalbum":
            case "/zycloud/api/delreserve":
            case "/zycloud/api/readtime": {
                if (cloudNotes(user, p) == null || path.endsWith("/delalbum")
                        && !com.torbedor.iReader.app.URL.sign(signed(p, "usr", "timestamp")).equals(p.get("sign"))) {
                    return new JSONObject().put("status", "401").put("msg", "unknown user, session or signature");
                }
                Set<String> deleted = cloudDeleted.computeIfAbsent(user, k -> new HashSet<>());
                if (path.endsWith("/readtime")) {
                    cloudReadTimes.computeIfAbsent(user, k -> new ArrayList<>())
                            .add(new JSONObject().put("readTime", Long.parseLong(p.get("readTime"))).put("device", p.get("device")));
                    return new JSONObject().put("status", "0");
                }
                if (!path.endsWith("/books")) {
                    deleted.addAll(java.util.Arrays.asList(p.getOrDefault(path.endsWith("/delreserve") ? "bookId" : "bookIds", "").split(",")));
                    return new JSONObject().put("status", "0");
                }
                JSONArray all = new JSONArray();
                JSONArray held = object("cloud_books.json").optJSONArray(user);
                for (int i = 0; held != null && i < held.length(); i++) {
                    if (!deleted.contains(held.getJSONObject(i).optString("bookId"))) {
                        all.put(held.getJSONObject(i));
                    }
                }
                int size = p.containsKey("all") ? Math.max(1, all.length()) : PAGE_SIZE;
                int index = Integer.parseInt(p.getOrDefault("pageIndex", "1"));
                return new JSONObject().put("status", "0").put("res", new JSONObject().put("total", all.length())
                        .put("totalPages", (all.length() + size - 1) / size).put("bookList", page(all, index, size)));
            }
            case "/zyuc/api/login": {
                String name = p.getOrDefault("user_name", "");
                JSONObject account = object("users.json").optJSONObject(name);
                if (account == null || !account.optString("password").equals(p.get("password"))) {
                    return new JSONObject().put("code", 1).put("msg", "用户名或密码错误");
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, name);
                return ok(new JSONObject().put("userName", name).put("session", session)
                        .put("userId", account.optString("userId", name)).put("nick", account.optString("nick", name))
                        .put("avatar", account.optString("avatar")).put("phone", account.optString("phone")));
            }
            case "/zyuc/api/authcode": {
                if (!user.equals(sessions.get(p.getOrDefault("sk", "")))) {
                    return new JSONObject().put("code", 6).put("msg", "session expired");
                }
                return ok(new JSONObject().put("code", "ac_" + p.get("appId") + "_" + token(p.get("appId"))).put("userName", user));
            }
            case "/zyuc/api/userinfo":
            case "/zybk/api/mine/data": {
                JSONObject account = object("users.json").optJSONObject(user);
                if (account == null || !user.equals(sessions.get(p.getOrDefault("sk", "")))) {
                    return new JSONObject().put("code", 50000).put("msg", "session expired");
                }
                if (path.equals("/zyuc/api/userinfo")) {
                    return ok(new JSONObject().put("userId", account.optString("userId", user))
                            .put("nick", account.optString("nick", user)).put("avatar", account.optString("avatar"))
                            .put("phone", account.optString("phone")));
                }
                long today = 0;
                long total = 0;
                String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(now()));
                for (JSONObject report : taskReports.getOrDefault(user, new ArrayList<>())) {
                    for (java.util.Iterator<String> days = report.keys(); days.hasNext(); ) {
                        String date = days.next();
                        JSONArray rows = report.getJSONObject(date).optJSONArray("d1");
                        for (int i = 0; rows != null && i < rows.length(); i++) {
                            int time = rows.getJSONObject(i).optInt("time");
                            total += time;
                            today += date.equals(day) ? time : 0;
                        }
                    }
                }
                return ok(new JSONObject()
                        .put("gift", new JSONObject().put("url", base + account.optString("gift", "/zybook3/app/app.php?ca=Gift.Mine")))
                        .put("recharge", new JSONObject().put("url", base + account.optString("recharge", "/zybook3/app/app.php?ca=Pay.Recharge")))
                        .put("vip", new JSONObject().put("url", base + account.optString("vip_url", "/zybook3/app/app.php?ca=Vip.Mine")))
                        .put("readTime", new JSONObject().put("todayTime", today).put("totalTime", total)));
            }
            case "/zyuc/api/avatarframe": {
                JSONObject account = object("users.json").optJSONObject(user);
                JSONObject frame = account == null ? null : account.optJSONObject("frame");
                return frame == null ? new JSONObject().put("code", "1").put("msg", "no frame")
                        : new JSONObject().put("code", "0").put("data", frame);
            }
            case "/zybk/api/task/report": {
                if (user.isEmpty() || !p.containsKey("data")) {
                    return new JSONObject().put("code", 2).put("msg", "no user or data");
                }
                taskReports.computeIfAbsent(user, k -> new ArrayList<>()).add(new JSONObject(p.get("data")));
                return ok(new JSONObject());
            }
            case "/zymsg/api/list":
            case "/zymsg/api/read":
            case "/zymsg/api/delete": {
                if (!user.equals(sessions.get(p.getOrDefault("sk", "")))) {
                    return new JSONObject().put("code", 50000).put("msg", "session expired");
                }
                String id = p.getOrDefault("id", "");
                if (path.endsWith("/read")) {
                    readMessages.add(id);
                } else if (path.endsWith("/delete")) {
                    deletedMessages.add(id);
                }
                JSONArray mine = object("messages.json").optJSONArray(user);
                JSONArray list = new JSONArray();
                List<JSONObject> read = new ArrayList<>();
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    JSONObject message = new JSONObject(mine.getJSONObject(i).toString());
                    if (deletedMessages.contains(message.optString("id"))) {
                        continue;
                    }
                    if (readMessages.contains(message.optString("id"))) {
                        read.add(message.put("isRead", 1));
                    } else {
                        list.put(message.put("isRead", 0));
                    }
                }
                int unread = list.length();
                read.forEach(list::put);
                return ok(new JSONObject().put("unread", unread).put("list", list));
            }
            case "/api/id/device":
                return new JSONObject().put("device_id", push.newDevice());
            case "/api/route/hash": {
                String did = p.getOrDefault("did", "");
                if (!did.matches("[0-9]+") || !push.isKnown(Long.parseLong(did))) {
                    return new JSONObject().put("ok", false).put("reason", "unknown device '" + did + "'");
                }
                return new JSONObject().put("ok", true).put("addr", push.address());
            }
            case "/zybk/api/push/bind": {
                JSONObject bind = new JSONObject().put("usr", user);
                for (String key : new String[]{"aid", "cid", "pf", "pid"}) {
                    bind.put(key, p.getOrDefault(key, ""));
                }
                cidBinds.add(bind);
                return ok(new JSONObject());
            }
            case "/zybk/api/service/notice": {
                JSONObject notices = object("notices.json");
                JSONObject data = new JSONObject().put("NextLoginTime", notices.optInt("NextLoginTime"));
                for (String kind : new String[]{"SysAdvice", "Operating", "AppDown", "AppPage"}) {
                    data.put(kind, notices.optJSONArray(kind) == null ? new JSONArray() : notices.getJSONArray(kind));
                }
                JSONArray all = notices.optJSONArray("Person");
                JSONArray mine = new JSONArray();
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (!user.isEmpty() && user.equals(all.getJSONObject(i).optString("usr"))) {
                        mine.put(all.getJSONObject(i));
                    }
                }
                return new JSONObject().put("status", notices.optString("status", "ok")).put("data", data.put("Person", mine));
            }
            case "/zybk/api/qr": {
                JSONObject code = object("qr.json").optJSONObject(p.getOrDefault("id", ""));
                if (code == null) {
                    return new JSONObject().put("Action", "QRError").put("Data", new JSONObject().put("Msg", "This code is not known"));
                }
                if (code.has("books")) {
                    JSONArray books = new JSONArray();
                    for (int i = 0; i < code.getJSONArray("books").length(); i++) {
                        String bid = code.getJSONArray("books").getString(i);
                        JSONObject book = object("books.json").optJSONObject(bid);
                        if (book != null) {
                            books.put(new JSONObject().put("Name", book.optString("bookName")).put("FileName", book.optString("file"))
                                    .put("DownloadUrl", base + "/files/" + book.optString("file")).put("BookType", book.optInt("bookType"))
                                    .put("DownloadType", book.optInt("downloadType")).put("SourceType", book.optInt("sourceType"))
                                    .put("ResourceId", bid));
                        }
                    }
                    return new JSONObject().put("Action", "QRDownload").put("Data", new JSONObject().put("Books", books));
                }
                if (code.has("link")) {
                    return new JSONObject().put("Action", "QRLink").put("Data", new JSONObject()
                            .put("Url", base + code.getString("link")).put("OpenType", code.optString("openType", "inside")));
                }
                return new JSONObject().put("Action", "QRError").put("Data", new JSONObject().put("Msg", code.optString("error")));
            }
            case "/zybk/api/theme/list": {
                JSONArray themes = array("themes.json");
                JSONArray list = new JSONArray();
                for (int i = 0; i < themes.length(); i++) {
                    JSONObject theme = new JSONObject(themes.getJSONObject(i).toString());
                    theme.put("url", base + "/files/" + theme.getString("file"));
                    JSONArray previews = theme.optJSONArray("preview");
                    JSONArray urls = new JSONArray();
                    for (int j = 0; previews != null && j < previews.length(); j++) {
                        urls.put(base + "/files/" + previews.getString(j));
                    }
                    list.put(theme.put("previewImg", urls));
                }
                return ok(new JSONObject().put("list", list));
            }
            case "/zybk/api/bookshelf/chapterupdate": {
                if (text("chapter_counts.json") == null) {
                    return new JSONObject().put("code", 404).put("msg", "no chapter counts");
                }
                JSONObject counts = object("chapter_counts.json");
                return ok(new JSONObject().put("reader", chapterCounts(counts, p.get("bookIds"), "bookId", "chapterCnt"))
                        .put("ting", chapterCounts(counts, p.get("tingBookIds"), "bookId", "chapterCnt"))
                        .put("readingGroup", chapterCounts(counts, p.get("albumIds"), "albumId", "issueCount")));
            }
            case "/zybk/api/account/share": {
                if (!p.containsKey("platform")) {
                    return new JSONObject().put("code", 2).put("msg", "no platform");
                }
                shares.add(p);
                return ok(new JSONObject().put("count", shares.size()));
            }
            case "/zybk/api/chapter/gift": {
                String gifts = text("chap_gift.json");
                JSONObject gift = gifts == null ? null : new JSONObject(gifts.replace("files://", base + "/files/")).optJSONObject(p.getOrDefault("bookId", ""));
                if (gift == null) {
                    return new JSONObject().put("code", 404).put("msg", "no gift block");
                }
                // The text reader reads the block under data, the comic reader under body.
                return new JSONObject().put("code", 0).put("msg", "").put("data", gift).put("body", gift);
            }
            case "/zybk/api/chapter/giftbg": {
                JSONObject images = object("gift_backgrounds.json");
                JSONObject list = new JSONObject();
                for (java.util.Iterator<String> names = images.keys(); names.hasNext(); ) {
                    String name = names.next();
                    list.put(name, base + "/files/" + images.getString(name));
                }
                return ok(list);
            }
            case "/zybk/api/cartoon/chapters": {
                String bid = p.getOrDefault("bid", "");
                JSONObject comic = object("comics.json").optJSONObject(bid);
                if (comic == null) {
                    return new JSONObject().put("code", 404).put("msg", "no such comic");
                }
                JSONArray chapters = new JSONArray();
                JSONArray all = comic.getJSONArray("chapters");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject chapter = all.getJSONObject(i);
                    chapters.put(new JSONObject().put("id", chapter.getInt("id")).put("name", chapter.optString("name"))
                            .put("price", chapter.optInt("price")).put("feeType", ownsComic(user, bid, chapter.getInt("id")) ? -1 : 1));
                }
                return ok(new JSONObject().put("name", comic.optString("name")).put("author", comic.optString("author"))
                        .put("status", comic.optString("status", "N")).put("chapters", chapters));
            }
            case "/zybk/api/cartoon/order": {
                // A head or chapter file's order: free or bought gives FeeType -1 and its address; else the
                // chapter's fee page (OrderUrl) and the chapter to buy.
                String bid = p.getOrDefault("bid", "");
                int cid = Integer.parseInt(p.getOrDefault("cid", "0"));
                JSONObject chapter = comicChapter(bid, cid);
                if (chapter == null) {
                    return new JSONObject().put("code", 404).put("msg", "no such chapter");
                }
                String kind = p.getOrDefault("kind", "head");
                String download = base + "/zybk/api/cartoon/file?kind=" + kind + "&bid=" + bid + "&cid=" + cid;
                JSONObject data = new JSONObject().put("DownloadInfo", new JSONObject().put("FileId", cid).put("DownloadUrl", download));
                if (ownsComic(user, bid, cid)) {
                    data.put("Charging", new JSONObject().put("FeeType", -1).put("NextCacheMaxNum", 3));
                    return new JSONObject().put("code", 0).put("Data", data);
                }
                data.put("Charging", new JSONObject().put("FeeType", 1).put("Price", chapter.optInt("price"))
                        .put("OrderUrl", base + "/zybk/api/cartoon/fee?bid=" + bid + "&cid=" + cid));
                data.put("Chapter", new JSONObject().put("name", chapter.optString("name")).put("pageIndex", 1).put("comment", true)
                        .put("links", new JSONArray().put(new JSONObject().put("type", "api_command").put("text", "Buy")
                                .put("url", base + "/zybk/api/cartoon/buy?bid=" + bid + "&cid=" + cid))));
                return new JSONObject().put("code", 0).put("Data", data);
            }
            case "/zybk/api/cartoon/fee": {
                // The fee page's body (type 9): the price, the balance and the order link as an api_command.
                String bid = p.getOrDefault("bid", "");
                int cid = Integer.parseInt(p.getOrDefault("cid", "0"));
                JSONObject chapter = comicChapter(bid, cid);
                if (chapter == null) {
                    return new JSONObject().put("code", 404).put("msg", "no such chapter");
                }
                String link = base + "/zybk/api/cartoon/buy?bid=" + bid + "&cid=" + cid;
                return ok(new JSONObject().put("type", 9).put("bookId", bid).put("chapterId", cid).put("price", chapter.optInt("price"))
                        .put("balance", balance(user)).put("link", "api_command://order?url=" + java.net.URLEncoder.encode(link, "UTF-8")));
            }
            case "/zybk/api/cartoon/buy": {
                // Charges the user and records the chapter; 50000 when logged out or short.
                String bid = p.getOrDefault("bid", "");
                int cid = Integer.parseInt(p.getOrDefault("cid", "0"));
                JSONObject chapter = comicChapter(bid, cid);
                if (chapter == null) {
                    return new JSONObject().put("code", 404).put("msg", "no such chapter");
                }
                if (ownsComic(user, bid, cid)) {
                    return ok(new JSONObject().put("balance", balance(user)));
                }
                int price = chapter.optInt("price");
                if (user.isEmpty() || balance(user) < price) {
                    return new JSONObject().put("code", 50000).put("msg", "balance too low");
                }
                comicSpent.merge(user, price, Integer::sum);
                comicBought.add(user + "/" + bid + "/" + cid);
                return ok(new JSONObject().put("balance", balance(user)));
            }
            case "/zybk/api/cartoon/drm": {
                // A chapter's DRM token: refused (20708) for chapters not bought or listed in drmRefused.
                String bid = p.getOrDefault("bid", "");
                int cid = Integer.parseInt(p.getOrDefault("cid", "0"));
                JSONArray refused = object("comics.json").optJSONObject(bid) == null ? null
                        : object("comics.json").getJSONObject(bid).optJSONArray("drmRefused");
                boolean refuse = !ownsComic(user, bid, cid);
                for (int i = 0; refused != null && i < refused.length(); i++) {
                    refuse |= refused.getInt(i) == cid;
                }
                if (refuse) {
                    return new JSONObject().put("code", 20708).put("msg", "This chapter can't be unlocked").put("body", new JSONObject().put("status", 1));
                }
                return ok(new JSONObject().put("token", "tk-" + bid + "-" + cid + "-" + token(bid + "/" + cid)));
            }
            case "/zybk/api/cartoon/notify":
                return ok(new JSONObject().put("state", comicNotify.contains(user + "/" + p.getOrDefault("bookId", ""))));
            case "/zybk/api/cartoon/notify/change": {
                String key = user + "/" + p.getOrDefault("bookId", "");
                if ("1".equals(p.get("set"))) {
                    comicNotify.add(key);
                } else {
                    comicNotify.remove(key);
                }
                return ok(new JSONObject().put("state", comicNotify.contains(key)));
            }
            case "/zybk/api/danmu/counts": {
                String bid = p.getOrDefault("bid", "");
                String cid = p.getOrDefault("cid", "");
                JSONObject pages = new JSONObject();
                for (JSONObject danmu : danmus(bid)) {
                    if (cid.equals(danmu.optString("chapterId"))) {
                        String page = danmu.optString("bookPage");
                        pages.put(page, pages.optInt(page) + 1);
                    }
                }
                return ok(new JSONObject().put(cid, pages));
            }
            case "/zybk/api/danmu/list": {
                String bid = p.getOrDefault("bid", "");
                JSONArray list = new JSONArray();
                for (JSONObject danmu : danmus(bid)) {
                    if (p.getOrDefault("cid", "").equals(danmu.optString("chapterId")) && p.getOrDefault("page", "").equals(danmu.optString("bookPage"))) {
                        list.put(danmu);
                    }
                }
                return ok(list);
            }
            case "/zybk/api/danmu/post": {
                if (user.isEmpty()) {
                    return new JSONObject().put("code", 401).put("msg", "login first");
                }
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty()) {
                    return new JSONObject().put("code", 400).put("msg", "empty danmu");
                }
                String bid = p.getOrDefault("bid", "");
                JSONObject danmu = new JSONObject().put("id", UUID.randomUUID().toString()).put("content", content).put("bookId", bid)
                        .put("chapterId", p.getOrDefault("cid", "")).put("bookPage", p.getOrDefault("page", ""))
                        .put("arc", danmus(bid).size() % 6).put("usr", user);
                danmusSent.add(danmu);
                return ok(danmu);
            }
            case "/zybk/api/epub/key": {
                String bid = p.getOrDefault("bid", "");
                JSONObject book = object("epub_books.json").optJSONObject(bid);
                if (book == null) {
                    return new JSONObject().put("code", 404).put("msg", "no such book");
                }
                if (p.containsKey("cid")) {
                    // An online EBK3 chapter's order: FeeType -1 when free or bought, else 2; the
                    // file id is the book's. A bought chapter of a book sold whole names its bundle (Banch).
                    int cid = Integer.parseInt(p.get("cid"));
                    boolean owned = owns(user, bid, book, cid);
                    JSONObject data = new JSONObject()
                            .put("Charging", new JSONObject().put("FeeType", owned ? -1 : 2).put("NextCacheMaxNum", 3))
                            .put("DownloadInfo", new JSONObject().put("FileId", Integer.parseInt(bid))
                                    .put("DownloadUrl", base + "/zybk/api/epub/chapter?bid=" + bid + "&cid=" + cid));
                    if (owned && book.has("bundle")) {
                        data.put("Banch", new JSONObject().put("Url", base + "/files/" + book.getString("bundle")));
                    }
                    return new JSONObject().put("code", 0).put("Data", data);
                }
                if (p.containsKey("chapIds")) {
                    JSONObject keys = new JSONObject();
                    for (String id : p.get("chapIds").split(",")) {
                        if (!owns(user, bid, book, Integer.parseInt(id))) {
                            return new JSONObject().put("code", 403).put("msg", "chapter " + id + " not bought");
                        }
                        keys.put(id, "key-" + bid + "-" + id);
                    }
                    return ok(new JSONObject().put("keys", keys));
                }
                int start = Integer.parseInt(p.getOrDefault("startChapID", "1"));
                int end = p.containsKey("endChapID") ? Integer.parseInt(p.get("endChapID")) : book.getInt("chapters");
                for (int id = start; id <= end; id++) {
                    if (!owns(user, bid, book, id)) {
                        return ok(new JSONObject().put("feeURL", base + "/zybook3/app/app.php?ca=Pack.Fee&bid=" + bid + "&startChapID=" + start));
                    }
                }
                return ok(new JSONObject().put("downloadURL", base + "/zybk/api/epub/pack?bid=" + bid + "&startChapID=" + start
                        + (p.containsKey("endChapID") ? "&endChapID=" + end : "")));
            }
            case "/zybk/api/epub/pack": {
                String bid = p.getOrDefault("bid", "");
                JSONObject book = object("epub_books.json").optJSONObject(bid);
                int start = Integer.parseInt(p.getOrDefault("startChapID", "1"));
                int end = book == null ? 0 : Math.min(book.getInt("chapters"), Integer.parseInt(p.getOrDefault("endChapID", "" + Integer.MAX_VALUE)));
                JSONArray list = new JSONArray();
                for (int id = start; id <= end && id < start + PACK_PAGE_SIZE; id++) {
                    if (!owns(user, bid, book, id)) {
                        return new JSONObject().put("code", 403).put("msg", "chapter " + id + " not bought");
                    }
                    list.put(new JSONObject().put("chapterId", id).put("url", base + "/zybk/api/epub/chapter?bid=" + bid + "&cid=" + id
                            + "&usr=" + java.net.URLEncoder.encode(user, "UTF-8")));
                }
                if (list.length() == 0) {
                    return new JSONObject().put("code", 404).put("msg", "no chapters from " + start);
                }
                return new JSONObject().put("code", 0).put("downloadInfos", new JSONObject().put("bookId", Integer.parseInt(bid))
                        .put("end", start + PACK_PAGE_SIZE > end).put("chapDownInfoList", list));
            }
            case "/zybk/api/magazine/recommend": {
                JSONObject magazine = "1004".equals(p.get("adcmd")) ? object("magazines.json").optJSONObject(p.get("magazine_id")) : null;
                if (magazine == null || magazine.getInt("zip_version") <= Integer.parseInt(p.get("zip_version"))) {
                    return new JSONObject().put("code", 9005).put("msg", "no newer zip");
                }
                return ok(new JSONObject().put("zip_url", base + magazine.getString("zip_url")));
            }
            case "/zybk/api/book/upload": {
                bookUploads.add(new HashMap<>(p));
                return ok(new JSONObject());
            }
            case "/zyad/api/list": {
                String ads = text("ads.json");
                JSONArray groups = ads == null ? new JSONArray() : new JSONArray(ads.replaceAll("\"/(zyad|files)/", "\"" + base + "/$1/"));
                return ok(new JSONObject().put("data", groups));
            }
            default:
                return null;
        }
    }

    /**
     * A settings backup (POST keeps the body for the user, GET gives it back, 404 when none), and the
     * web pages' cache config (ETag from its content, 304 when the client has it) and its zip.
     */
    private void serveStored(HttpExchange exchange, String path, Map<String, String> p, byte[] raw, String base) throws IOException {
        String user = p.getOrDefault("usr", "");
        if (path.equals("/zybk/api/backup")) {
            if ("POST".equals(exchange.getRequestMethod())) {
                backups.put(user, raw);
                send(exchange, 200, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] backup = backups.get(user);
                send(exchange, backup == null ? 404 : 200, "application/zip", backup == null ? new byte[0] : backup);
            }
            return;
        }
        File[] files = new File(dir, "files/webcache").listFiles((d, name) -> name.endsWith(".css") || name.endsWith(".js"));
        files = files == null ? new File[0] : files;
        java.util.Arrays.sort(files);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        JSONObject config = new JSONObject();
        long newest = 0;
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            JSONArray sources = new JSONArray();
            for (File file : files) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("files_webcache_" + file.getName());
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                sources.put(new JSONObject().put("url", "/files/webcache/" + file.getName()).put("size", file.length())
                        .put("fileName", "files_webcache_" + file.getName()));
                newest = Math.max(newest, file.lastModified());
            }
            out.finish();
            config.put("domain", new JSONArray().put(base)).put("source", sources);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (path.equals("/zybk/api/webview/cache.zip")) {
            send(exchange, 200, "application/zip", zip.toByteArray());
            return;
        }
        try {
            config.put("zip", new JSONObject().put("url", "/zybk/api/webview/cache.zip").put("size", zip.size()).put("fileName", "webcache.zip"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] answer = config.toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(31 * java.util.Arrays.hashCode(zip.toByteArray()) + java.util.Arrays.hashCode(answer)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(newest), java.time.ZoneOffset.UTC)));
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer);
    }

    /** Whether the chapter of the serialized EPUB is free or bought by the user. */
    private boolean owns(String user, String bid, JSONObject book, int chapter) throws JSONException, IOException {
        if (book == null || chapter < 1 || chapter > book.getInt("chapters")) {
            return false;
        }
        JSONArray bought = object("purchases.json").optJSONObject(user) == null ? null
                : object("purchases.json").getJSONObject(user).optJSONArray(bid);
        for (int i = 0; bought != null && i < bought.length(); i++) {
            if (bought.getInt(i) == chapter) {
                return true;
            }
        }
        return chapter <= book.optInt("free");
    }

    /**
     * A serialized EPUB's file: its header, public resources ("version=N"), chapter list, the zip
     * of those three, or a chapter (free, bought or auto-ordered ones only).
     */
    private byte[] epubFile(String path, Map<String, String> p) throws JSONException, IOException {
        String bid = p.getOrDefault("bid", p.getOrDefault("bookId", ""));
        JSONObject book = object("epub_books.json").optJSONObject(bid);
        if (book == null) {
            return null;
        }
        String user = p.containsKey("usr") ? p.get("usr") : p.getOrDefault("user_id", "");
        byte[] header = ("serialized epub " + bid + " " + book.optString("name")).getBytes(StandardCharsets.UTF_8);
        byte[] pubRes = ("version=" + book.optInt("resVersion", 1) + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] chapList = ("<chapters><totalRecord>" + book.getInt("chapters") + "</totalRecord></chapters>").getBytes(StandardCharsets.UTF_8);
        switch (path) {
            case "/zybk/api/epub/header":
                return header;
            case "/zybk/api/epub/pubres":
                return pubRes;
            case "/zybk/api/epub/chaplist":
                return chapList;
            case "/zybk/api/epub/zip": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                    String[] names = {"header", "pubres", "chaplist"};
                    byte[][] files = {header, pubRes, chapList};
                    for (int i = 0; i < names.length; i++) {
                        zip.putNextEntry(new java.util.zip.ZipEntry(names[i]));
                        zip.write(files[i]);
                        zip.closeEntry();
                    }
                }
                return out.toByteArray();
            }
            case "/zybk/api/epub/chapter": {
                int chapter = Integer.parseInt(p.getOrDefault("cid", "0"));
                // An auto order (ao=1) of a signed-in user buys the chapter as it is fetched.
                if (!owns(user, bid, book, chapter) && "1".equals(p.get("ao")) && !user.isEmpty()) {
                    autoOrders.add(user + "/" + bid + "/" + chapter);
                    return ("chapter " + chapter + " of " + bid).getBytes(StandardCharsets.UTF_8);
                }
                return owns(user, bid, book, chapter) ? ("chapter " + chapter + " of " + bid).getBytes(StandardCharsets.UTF_8) : null;
            }
            default:
                return null;
        }
    }

    /**
     * The command that makes the app download the book (of its bookType) from files/; a limited-free book's command
     * carries the end of its free time.
     */
    private JSONObject downloadCommand(String bid, String base) throws JSONException, IOException {
        JSONObject book = object("books.json").optJSONObject(bid == null ? "" : bid);
        if (book == null) {
            return null;
        }
        JSONObject data = new JSONObject()
                .put("bookId", Integer.parseInt(bid)).put("bookName", book.optString("bookName")).put("bookType", book.optInt("bookType"))
                .put("fileName", book.optString("file")).put("downloadUrl", base + "/files/" + book.optString("file"));
        JSONObject free = object("free_limit.json").optJSONObject(bid);
        if (free != null && free.optInt("is_free") == 1) {
            data.put("discount_end_time", free.optLong("discount_end_time"));
        }
        return new JSONObject().put("Action", "download").put("Data", data);
    }

    /** The server's chapter count (and last chapter's name) of each of the posted ids it knows. */
    private static JSONArray chapterCounts(JSONObject counts, String ids, String idKey, String countKey) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JSONObject book = counts.optJSONObject(id);
            if (book != null) {
                list.put(new JSONObject().put(idKey, Integer.parseInt(id)).put(countKey, book.getInt("count"))
                        .put("chapterName", book.optString("name")));
            }
        }
        return list;
    }

    private String token(String bid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, bid);
        return token;
    }

    /**
     * A signed-in user's cloud notebooks (loaded from cloud_notes.json the first time), or null for
     * an unknown user or a session key that is not the user's; without a key the user must hold a
     * session.
     */
    private Map<String, JSONObject> cloudNotes(String user, Map<String, String> p) throws JSONException, IOException {
        boolean known = object("users.json").has(user)
                && (p.containsKey("sk") ? user.equals(sessions.get(p.get("sk"))) : sessions.containsValue(user));
        if (!known) {
            return null;
        }
        Map<String, JSONObject> books = cloudNotes.get(user);
        if (books == null) {
            books = new java.util.LinkedHashMap<>();
            cloudNotes.put(user, books);
            JSONArray held = object("cloud_notes.json").optJSONArray(user);
            for (int i = 0; held != null && i < held.length(); i++) {
                JSONObject item = held.getJSONObject(i);
                JSONObject book = cloudBook(books, item.getString("bookid"));
                book.put("bookname", item.optString("bookname")).put("booktype", item.optInt("booktype"))
                        .put("lastupdatetime", item.optLong("lastupdatetime"));
                for (String list : new String[]{"marks", "notes", "scales"}) {
                    JSONArray notes = item.optJSONArray(list);
                    for (int j = 0; notes != null && j < notes.length(); j++) {
                        book.getJSONObject(list).put(notes.getJSONObject(j).getString("uniquecheck"), notes.getJSONObject(j));
                    }
                }
            }
        }
        return books;
    }

    /** The user's notebook of the book, made empty when it has none. */
    private static JSONObject cloudBook(Map<String, JSONObject> books, String bookId) throws JSONException {
        JSONObject book = books.get(bookId);
        if (book == null) {
            book = new JSONObject().put("bookid", bookId).put("marks", new JSONObject())
                    .put("notes", new JSONObject()).put("scales", new JSONObject());
            books.put(bookId, book);
        }
        return book;
    }

    /** The named parameters, as a request signs them. */
    private static Map<String, String> signed(Map<String, String> p, String... names) {
        Map<String, String> map = new HashMap<>();
        for (String name : names) {
            map.put(name, p.getOrDefault(name, ""));
        }
        return map;
    }

    /** A comic's chapter in comics.json; null when there is none. */
    private JSONObject comicChapter(String bid, int cid) throws JSONException, IOException {
        JSONObject comic = object("comics.json").optJSONObject(bid);
        JSONArray chapters = comic == null ? null : comic.optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            if (chapters.getJSONObject(i).getInt("id") == cid) {
                return chapters.getJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the comic's chapter is free, bought here, or bought before (purchases.json). */
    private boolean ownsComic(String user, String bid, int cid) throws JSONException, IOException {
        JSONObject chapter = comicChapter(bid, cid);
        if (chapter == null) {
            return false;
        }
        if (chapter.optInt("price") == 0 || comicBought.contains(user + "/" + bid + "/" + cid)) {
            return true;
        }
        JSONArray bought = object("purchases.json").optJSONObject(user) == null ? null
                : object("purchases.json").getJSONObject(user).optJSONArray(bid);
        for (int i = 0; bought != null && i < bought.length(); i++) {
            if (bought.getInt(i) == cid) {
                return true;
            }
        }
        return false;
    }

    private int balance(String user) throws JSONException, IOException {
        JSONObject account = object("users.json").optJSONObject(user);
        return (account == null ? 0 : account.optInt("balance")) - comicSpent.getOrDefault(user, 0);
    }

    /** The book's danmus: danmus.json's and those sent here. */
    private List<JSONObject> danmus(String bid) throws JSONException, IOException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray kept = object("danmus.json").optJSONArray(bid);
        for (int i = 0; kept != null && i < kept.length(); i++) {
            list.add(kept.getJSONObject(i).put("bookId", bid));
        }
        for (JSONObject danmu : danmusSent) {
            if (bid.equals(danmu.optString("bookId"))) {
                list.add(danmu);
            }
        }
        return list;
    }

    /**
     * A comic chapter's head (kind=head: its text, JSON) or its file (kind=chapter: "CART", the page
     * count, then each page's length and bytes); null for a chapter not free or bought.
     */
    private byte[] comicFile(Map<String, String> p, String base) throws JSONException, IOException {
        String user = p.containsKey("usr") ? p.get("usr") : "";
        String bid = p.getOrDefault("bid", "");
        int cid = Integer.parseInt(p.getOrDefault("cid", "0"));
        JSONObject comic = object("comics.json").optJSONObject(bid);
        JSONObject chapter = comicChapter(bid, cid);
        if (chapter == null || !ownsComic(user, bid, cid)) {
            return null;
        }
        JSONArray names = chapter.getJSONArray("pages");
        if ("chapter".equals(p.get("kind"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            java.io.DataOutputStream data = new java.io.DataOutputStream(out);
            data.writeBytes("CART");
            data.writeInt(names.length());
            for (int i = 0; i < names.length(); i++) {
                byte[] image = Files.readAllBytes(new File(dir, "files/" + names.getString(i)).toPath());
                data.writeInt(image.length);
                data.write(image);
            }
            data.flush();
            return out.toByteArray();
        }
        JSONArray pages = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            File image = new File(dir, "files/" + names.getString(i));
            pages.put(new JSONObject().put("url", base + "/files/" + names.getString(i)).put("size", image.length()));
        }
        return new JSONObject().put("bookId", bid).put("chapId", cid).put("chapName", chapter.optString("name"))
                .put("bookName", comic.optString("name")).put("openType", comic.optInt("openType", 1))
                .put("readType", comic.optInt("readType", 3)).put("pages", pages).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject ok(Object body) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "").put("body", body);
    }

    private static JSONArray page(JSONArray all, int page, int size) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; all != null && i < all.length() && i < page * size; i++) {
            list.put(all.get(i));
        }
        return list;
    }

    private JSONObject object(String name) throws JSONException, IOException {
        String text = text(name);
        return text == null ? new JSONObject() : new JSONObject(text);
    }

    private JSONArray array(String name) throws JSONException, IOException {
        String text = text(name);
        return text == null ? new JSONArray() : new JSONArray(text);
    }

    private String text(String name) throws IOException {
        File file = new File(dir, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The server's clock: the time in server_time when a run set one, else this machine's. */
    private long now() throws IOException {
        String text = text("server_time");
        return text == null ? System.currentTimeMillis() : Long.parseLong(text.trim());
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("X-Server-Time", String.valueOf(now()));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    // a malformed pair is left out
                }
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
