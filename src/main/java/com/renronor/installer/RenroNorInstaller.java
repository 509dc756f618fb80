/*
 * Runs a loopback-only HTTP/1.1 listener that lets allow-listed browser origins test SSH access to
 * an IBM i host and then push a bundled client payload to it. start accepts sockets and hands each
 * one to a pool of four workers. handle parses the request by hand, applies the Origin allow-list
 * and routes to health, preflight or install. Those handlers read flat JSON with JsonFlat and
 * drive the JSch library purely through reflection in JschSsh, with PromptCapture answering its
 * callbacks. Failures return as SshFailure and become JSON error bodies; start and stop coordinate
 * through the running flag and the server socket.
 */
package com.renronor.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local handoff endpoint for the RenroNor IBM i packaged client payload.
 *
 * Serves only installer handoff and SSH preflight.
 */
public final class RenroNorInstaller {
    public static final String VERSION = "0.12.0";
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 17841;
    /**
     * Request bodies are capped at 65,536 bytes; a larger or unparseable Content-Length makes
     * readBody return null, which becomes a 400 invalid_request_size.
     */
    private static final int MAX_BODY = 64 * 1024;
    /**
     * Used for the session connect, every channel connect, the preflight probe wait and the remote
     * mkdir wait.
     */
    private static final int SSH_TIMEOUT_MS = 10_000;
    /**
     * Applies only to waiting for the remote install command chain, which compiles and verifies
     * and so runs much longer than the other steps.
     */
    private static final int INSTALL_TIMEOUT_MS = 120_000;

    /**
     * apiFor picks one of these two bases; the result is only echoed in the install response and
     * is not sent to the remote host.
     */
    private static final String US_API = "https://us-api.vendor.example";
    private static final String CA_API = "https://ca-api.vendor.example";
    private static final Set<String> ALLOWED_ORIGINS = new HashSet<>(Arrays.asList(
        "https://app.vendor.example",
        "https://console.vendor.example",
        "http://localhost",
        "http://127.0.0.1"
    ));

    /**
     * At most four requests run at once; further accepted sockets wait in the fixed pool's queue
     * until a worker is free.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    /**
     * Volatile because stop runs on the shutdown-hook thread while start reads the flag in its
     * accept loop on the main thread.
     */
    private volatile boolean running = true;
    private ServerSocket server;

    /**
     * start blocks in its accept loop, so the shutdown hook is the path by which stop runs,
     * closing the socket to break that loop.
     */
    public static void main(String[] args) throws Exception {
        RenroNorInstaller app = new RenroNorInstaller();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() { app.stop(); }
        }, "renronor-installer-shutdown"));
        app.start();
    }

    private void start() throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
        System.out.println("RenroNor Installer " + VERSION + " listening on http://" + HOST + ':' + PORT);
        while (running) {
            try {
                // From here the worker owns the socket; handle closes it on every path.
                final Socket socket = server.accept();
                workers.submit(new Runnable() {
                    public void run() { RenroNorInstaller.this.handle(socket); }
                });
            } catch (SocketException e) {
                // Once stop has cleared running and closed the server, the blocked accept throws
                // SocketException; that case is swallowed and the loop ends, while the same
                // exception during normal running escapes start and ends main.
                if (running) throw e;
            }
        }
    }

    /**
     * running is cleared before the close so the resulting accept exception is read as shutdown.
     * shutdownNow interrupts busy workers, which ends their polling sleeps early.
     */
    private void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        workers.shutdownNow();
    }

    /**
     * The try-with-resources closes the socket whether or not a response was written; any
     * exception, including a read timeout, is only logged as one line through safe.
     */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            // A client that stops sending for 15 s makes the next read throw, which ends the
            // request with a log line and no response.
            s.setSoTimeout(15_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            // The request line is limited to 8192 bytes and each header line to 16,384; readLine
            // throws when a line reaches its limit without CRLF.
            String requestLine = readLine(in, 8192);
            // An empty first line or a connection closed before any bytes gets no response at all.
            if (requestLine == null || requestLine.trim().isEmpty()) return;
            // The limit of 3 keeps the protocol version in one piece, e.g. GET /health HTTP/1.1
            // splits into GET, /health, HTTP/1.1. The path is compared verbatim, so /health?x=1
            // ends up as 404.
            String[] first = requestLine.split(" ", 3);
            if (first.length < 2) {
                sendJson(out, 400, null, jsonError("bad_request"));
                return;
            }
            String method = first[0].toUpperCase(Locale.ROOT);
            String path = first[1];
            Map<String, String> headers = new LinkedHashMap<>();
            // Reads headers up to the blank line or EOF. Names are lower-cased so lookups like
            // origin and content-length work; a repeated name keeps its last value, and lines with
            // no colon or a leading colon are skipped.
            for (;;) {
                String line = readLine(in, 16_384);
                if (line == null || line.length() == 0) break;
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }

            String origin = headers.get("origin");
            boolean allowed = origin != null && ALLOWED_ORIGINS.contains(origin);
            // OPTIONS is answered for any path: 204 with CORS headers for an allowed origin,
            // otherwise 403.
            if ("OPTIONS".equals(method)) {
                if (!allowed) sendJson(out, 403, null, jsonError("origin_not_allowed"));
                else send(out, 204, "No Content", cors(origin), new byte[0]);
                return;
            }
            if ("GET".equals(method) && "/health".equals(path)) {
                // Health accepts requests with no Origin, such as from a command-line client, but
                // refuses one from a foreign origin. sshReady only reports whether the JSch class
                // can be loaded.
                if (origin != null && !allowed) {
                    sendJson(out, 403, null, jsonError("origin_not_allowed"));
                    return;
                }
                boolean sshReady = JschSsh.available();
                String body = "{"
                    + "\"ok\":true,"
                    + "\"service\":\"ProtectMyiInstaller\","
                    + "\"version\":\"" + VERSION + "\","
                    + "\"host\":\"" + HOST + "\","
                    + "\"port\":" + PORT + ","
                    + "\"sshBackend\":\"jsch\","
                    + "\"sshReady\":" + sshReady
                    + "}";
                // Access-Control-Allow-Origin is echoed only for an allow-listed origin; cors adds
                // nothing origin-specific for null.
                sendJson(out, 200, allowed ? origin : null, body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("POST".equals(method) && "/preflight".equals(path)) {
                // Unlike health, preflight and install reject a missing Origin as well as a
                // foreign one, and the body is read only after that check.
                if (!allowed) { sendJson(out, 403, null, jsonError("origin_not_allowed")); return; }
                // A missing Content-Length yields an empty body, which then fails field validation
                // as a 400 rather than invalid_request_size.
                byte[] raw = readBody(in, headers);
                if (raw == null) { sendJson(out, 400, origin, jsonError("invalid_request_size")); return; }
                String json = new String(raw, StandardCharsets.UTF_8);
                handlePreflight(out, origin, json);
                return;
            }
            if ("POST".equals(method) && "/install".equals(path)) {
                if (!allowed) { sendJson(out, 403, null, jsonError("origin_not_allowed")); return; }
                byte[] raw = readBody(in, headers);
                if (raw == null) { sendJson(out, 400, origin, jsonError("invalid_request_size")); return; }
                String json = new String(raw, StandardCharsets.UTF_8);
                handleInstall(out, origin, json);
                return;
            }
            // Every other method and path pair, including GET /preflight, gets 404.
            sendJson(out, 404, allowed ? origin : null, jsonError("not_found"));
        } catch (Exception e) {
            System.err.println("RenroNor Installer request error: " + safe(e));
        }
    }

    /**
     * Validates the connection fields, runs the SSH probe with a zeroable copy of the password and
     * maps the outcome to JSON. Port defaults to 22 and acceptNewHostKey to false; a port such as
     * -5 or "22" in quotes does not parse as digits, reads as absent and so becomes 22, while
     * 70000 parses and is rejected.
     */
    private void handlePreflight(OutputStream out, String origin, String json) throws IOException {
        String host = JsonFlat.string(json, "host");
        String user = JsonFlat.string(json, "user");
        String password = JsonFlat.string(json, "password");
        Integer portValue = JsonFlat.integer(json, "port");
        Boolean acceptValue = JsonFlat.bool(json, "acceptNewHostKey");
        int port = portValue == null ? 22 : portValue.intValue();
        boolean acceptNewHostKey = acceptValue != null && acceptValue.booleanValue();
        // An empty password string passes; only an absent or non-string password is rejected.
        if (!validHost(host) || empty(user) || password == null || port < 1 || port > 65_535) {
            sendJson(out, 400, origin, jsonError("invalid_preflight_request"));
            return;
        }
        // The char array is what JschSsh receives, and the finally block zeroes it after success
        // or failure.
        char[] secret = password.toCharArray();
        // keep no String reference beyond the parsed value
        password = null;
        try {
            SshResult result = JschSsh.preflight(host, port, user, secret, acceptNewHostKey);
            // Strings from the request or the server pass through esc; port is a validated int and
            // is written unquoted.
            String body = "{"
                + "\"ok\":true,"
                + "\"host\":\"" + esc(host) + "\","
                + "\"port\":" + port + ","
                + "\"serverVersion\":\"" + esc(result.serverVersion) + "\","
                + "\"hostKeyFingerprint\":\"" + esc(result.fingerprint) + "\","
                + "\"probe\":\"" + esc(result.probe) + "\""
                + "}";
            sendJson(out, 200, origin, body.getBytes(StandardCharsets.UTF_8));
        } catch (SshFailure e) {
            // The failure's code and optional detail form the body, and its httpStatus becomes the
            // response status.
            StringBuilder b = new StringBuilder();
            b.append("{\"error\":\"").append(esc(e.code)).append("\"");
            if (e.detail != null && e.detail.length() > 0) b.append(",\"detail\":\"").append(esc(e.detail)).append("\"");
            b.append('}');
            sendJson(out, e.httpStatus, origin, b.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    /**
     * Same flow as preflight, plus region normalization, claim-token validation and an optional
     * expected host-key fingerprint that is passed through without validation. Both the password
     * and the token travel onward only as char arrays that the finally block zeroes.
     */
    private void handleInstall(OutputStream out, String origin, String json) throws IOException {
        String host = JsonFlat.string(json, "host");
        String user = JsonFlat.string(json, "user");
        String password = JsonFlat.string(json, "password");
        String regionRaw = JsonFlat.string(json, "region");
        String claimToken = JsonFlat.string(json, "claimToken");
        String expectedHostKeyFingerprint = JsonFlat.string(json, "expectedHostKeyFingerprint");
        Integer portValue = JsonFlat.integer(json, "port");
        Boolean acceptValue = JsonFlat.bool(json, "acceptNewHostKey");
        int port = portValue == null ? 22 : portValue.intValue();
        boolean accept = acceptValue != null && acceptValue.booleanValue();
        // normalizeRegion returns null for an unsupported region, which fails validation below.
        String region = normalizeRegion(regionRaw);
        if (!validHost(host) || empty(user) || password == null || region == null
            || !validClaimToken(claimToken) || port < 1 || port > 65_535) {
            sendJson(out, 400, origin, jsonError("invalid_install_request"));
            return;
        }
        char[] secret = password.toCharArray();
        char[] token = claimToken.toCharArray();
        password = null;
        claimToken = null;
        try {
            InstallResult r = JschSsh.install(
                host, port, user, secret, token, region, accept, expectedHostKeyFingerprint);
            // region is inserted without esc because normalizeRegion can only produce US or CA.
            String body = "{"
                + "\"ok\":true,"
                + "\"host\":\"" + esc(host) + "\","
                + "\"port\":" + port + ","
                + "\"region\":\"" + region + "\","
                + "\"apiBase\":\"" + esc(apiFor(region)) + "\","
                + "\"exitStatus\":" + r.exitStatus + ","
                + "\"hostKeyFingerprint\":\"" + esc(r.fingerprint) + "\","
                + "\"message\":\"RenroNor installation command completed\""
                + "}";
            sendJson(out, 200, origin, body.getBytes(StandardCharsets.UTF_8));
        } catch (SshFailure e) {
            StringBuilder b = new StringBuilder();
            b.append("{\"error\":\"").append(esc(e.code)).append("\"");
            if (e.detail != null && e.detail.length() > 0) b.append(",\"detail\":\"").append(esc(e.detail)).append("\"");
            // phase and object come from diagnoseInstall; rolledBack is always written and is
            // false for failures built with the three-argument constructor.
            if (e.phase != null && e.phase.length() > 0) b.append(",\"phase\":\"").append(esc(e.phase)).append("\"");
            if (e.object != null && e.object.length() > 0) b.append(",\"object\":\"").append(esc(e.object)).append("\"");
            b.append(",\"rolledBack\":").append(e.rolledBack ? "true" : "false");
            b.append('}');
            sendJson(out, e.httpStatus, origin, b.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(secret, '\0');
            Arrays.fill(token, '\0');
        }
    }

    /**
     * Blank or missing means US; " ca " becomes CA; anything else, e.g. EU, returns null.
     */
    private static String normalizeRegion(String r) {
        if (r == null || r.trim().length() == 0) return "US";
        String n = r.trim().toUpperCase(Locale.ROOT);
        return ("US".equals(n) || "CA".equals(n)) ? n : null;
    }

    /**
     * Any value other than CA, including null, maps to the US base.
     */
    private static String apiFor(String r) {
        return "CA".equals(r) ? CA_API : US_API;
    }

    /**
     * Checks the trimmed token: 8 to 512 characters, each between 0x21 and 0x7e, i.e. printable
     * ASCII with no spaces. A 7-character token or one containing a space is refused.
     */
    private static boolean validClaimToken(String token) {
        if (token == null) return false;
        String t = token.trim();
        if (t.length() < 8 || t.length() > 512) return false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c < 0x21 || c > 0x7e) return false;
        }
        return true;
    }

    /**
     * Missing Content-Length means 0 and an empty body; -1, a non-number or 65,537 returns null.
     * Otherwise readExact blocks until that many bytes arrive, the stream ends or the socket
     * timeout fires.
     */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        int len = parseLength(headers.get("content-length"));
        if (len < 0 || len > MAX_BODY) return null;
        return len == 0 ? new byte[0] : readExact(in, len);
    }

    /**
     * Accepts names and IPv4 literals made of letters, digits, dot, underscore and hyphen, up to
     * 253 characters; user@host and IPv6 literals like fe80::1 are refused because of the @ and
     * colon.
     */
    private static boolean validHost(String host) {
        if (empty(host)) return false;
        if (host.length() > 253 || host.indexOf('/') >= 0 || host.indexOf('\\') >= 0 || host.indexOf('@') >= 0 || host.indexOf(':') >= 0) return false;
        return host.matches("[A-Za-z0-9._-]+");
    }

    private static boolean empty(String s) { return s == null || s.trim().length() == 0; }

    /**
     * The origin-specific pair is added only for an allow-listed origin; the method, header,
     * private-network and no-store headers go on every response. Vary: Origin tells caches the
     * reply depends on the requesting origin.
     */
    private static Map<String, String> cors(String origin) {
        Map<String, String> h = new LinkedHashMap<>();
        if (origin != null && ALLOWED_ORIGINS.contains(origin)) {
            h.put("Access-Control-Allow-Origin", origin);
            h.put("Vary", "Origin");
        }
        h.put("Access-Control-Allow-Headers", "Content-Type");
        h.put("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        h.put("Access-Control-Allow-Private-Network", "true");
        h.put("Cache-Control", "no-store");
        return h;
    }

    /**
     * code is inserted without escaping; every caller passes a fixed literal.
     */
    private static byte[] jsonError(String code) {
        return ("{\"error\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each call builds a fresh header map from cors, so headers never carry over between
     * responses.
     */
    private static void sendJson(OutputStream out, int status, String origin, byte[] body) throws IOException {
        Map<String, String> h = cors(origin);
        h.put("Content-Type", "application/json; charset=utf-8");
        send(out, status, reason(status), h, body);
    }

    /**
     * Writes the status line, Connection: close, the caller's headers in insertion order, then
     * Content-Length from the body, e.g. HTTP/1.1 403 Forbidden; the header block is ASCII-encoded
     * and the body written as given.
     */
    private static void send(OutputStream out, int status, String reason, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        b.append("Connection: close\r\n");
        for (Map.Entry<String,String> e : headers.entrySet()) b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        b.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        out.write(b.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Any status not listed, such as 500, gets the reason phrase Error.
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "Error";
        }
    }

    /**
     * Missing or empty gives 0; a non-numeric value gives -1, which readBody treats as invalid.
     */
    private static int parseLength(String s) {
        if (s == null || s.length() == 0) return 0;
        try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
    }

    /**
     * Reads one byte at a time so no bytes past the line are consumed, leaving the body in the
     * stream for readExact. Only CRLF ends a line, and it is stripped, e.g. "Host: x\r\n" returns
     * "Host: x". At EOF the partial line is returned, or null if nothing was read.
     */
    private static String readLine(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int prev = -1;
        while (b.size() < max) {
            int c = in.read();
            if (c < 0) return b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.US_ASCII);
            b.write(c);
            if (prev == '\r' && c == '\n') {
                byte[] raw = b.toByteArray();
                return new String(raw, 0, raw.length - 2, StandardCharsets.US_ASCII);
            }
            prev = c;
        }
        throw new IOException("HTTP header line too long");
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; EOF before len bytes
     * throws.
     */
    private static byte[] readExact(InputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, len - off);
            if (n < 0) throw new EOFException("Unexpected end of request");
            off += n;
        }
        return b;
    }

    /**
     * Makes a value safe to place inside a JSON string literal: backslash, quote, newline, CR and
     * tab get JSON escapes, other control characters become ?, and null becomes "". For example
     * a"b becomes a\"b.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append('?'); else b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Uses the message, or the simple class name when there is none, and collapses line breaks to
     * a space so log lines and error details stay single-line.
     */
    private static String safe(Throwable t) {
        String m = t.getMessage();
        return (m == null ? t.getClass().getSimpleName() : m).replaceAll("[\\r\\n]+", " ");
    }

    /** Minimal flat JSON reader. Values are strings, booleans, or integers only. */
    static final class JsonFlat {
        static String string(String json, String key) {
            int p = keyPos(json, key); if (p < 0) return null;
            p = colon(json, p); if (p < 0) return null;
            p = ws(json, p + 1);
            if (p >= json.length() || json.charAt(p) != '"') return null;
            p++;
            StringBuilder b = new StringBuilder();
            boolean esc = false;
            for (; p < json.length(); p++) {
                char c = json.charAt(p);
                if (esc) {
                    switch (c) {
                        case '"': b.append('"'); break;
                        case '\\': b.append('\\'); break;
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        default: b.append(c); break;
                    }
                    esc = false;
                } else if (c == '\\') esc = true;
                else if (c == '"') return b.toString();
                else b.append(c);
            }
            return null;
        }
        /**
         * Accepts only an unsigned run of digits after the colon; a sign, a quoted number or a
         * value too large for int returns null, which callers treat as absent.
         */
        static Integer integer(String json, String key) {
            int p = keyPos(json, key); if (p < 0) return null;
            p = colon(json, p); if (p < 0) return null;
            p = ws(json, p + 1);
            int s = p;
            while (p < json.length() && Character.isDigit(json.charAt(p))) p++;
            if (p == s) return null;
            try { return Integer.valueOf(json.substring(s, p)); } catch (Exception e) { return null; }
        }
        /**
         * Matches the literal prefix true or false; a quoted "true" returns null.
         */
        static Boolean bool(String json, String key) {
            int p = keyPos(json, key); if (p < 0) return null;
            p = colon(json, p); if (p < 0) return null;
            p = ws(json, p + 1);
            if (json.startsWith("true", p)) return Boolean.TRUE;
            if (json.startsWith("false", p)) return Boolean.FALSE;
            return null;
        }
        /**
         * The search includes the surrounding quotes, so "host" does not match inside "hostname",
         * but the first match wins even when it is a string value, e.g. {"user":"host"} is found
         * before a later host key.
         */
        private static int keyPos(String json, String key) { if (json == null) return -1; return json.indexOf("\"" + key + "\""); }
        private static int colon(String json, int p) { return json.indexOf(':', p); }
        private static int ws(String json, int p) { while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++; return p; }
    }

    /**
     * Carries the server version, host-key fingerprint and probe output from preflight to the JSON
     * response.
     */
    static final class SshResult {
        final String serverVersion; final String fingerprint; final String probe;
        SshResult(String s, String f, String p) { serverVersion = s; fingerprint = f; probe = p; }
    }

    /**
     * Returned only when the remote chain exited 0, so exitStatus is always 0 here; nonzero
     * statuses become SshFailure instead.
     */
    static final class InstallResult {
        final String fingerprint; final int exitStatus;
        InstallResult(String f, int e) { fingerprint = f; exitStatus = e; }
    }

    /**
     * The HTTP status and JSON error code are chosen where the failure is raised; the
     * three-argument form leaves phase and object null and rolledBack false, and the exception
     * message is the code.
     */
    static final class SshFailure extends Exception {
        final int httpStatus; final String code; final String detail; final String phase; final String object; final boolean rolledBack;
        SshFailure(int h, String c, String d) { this(h, c, d, null, null, false); }
        SshFailure(int h, String c, String d, String p, String o, boolean rb) { super(c); httpStatus = h; code = c; detail = d; phase = p; object = o; rolledBack = rb; }
    }

    /**
     * Every JSch call goes through reflection, so this class compiles and the server runs without
     * the library; a missing class surfaces as ClassNotFoundException and becomes 503
     * ssh_library_missing.
     */
    static final class JschSsh {
        static boolean available() {
            try { Class.forName("com.jcraft.jsch.JSch"); return true; } catch (Throwable e) { return false; }
        }

        /**
         * Connects with password or keyboard-interactive auth, records the host-key fingerprint
         * and server version, and runs a fixed command whose stdout must equal the expected
         * marker. Every error leaves as SshFailure, and the finally block always disconnects and
         * drops the prompt handler's password reference.
         */
        static SshResult preflight(String host, int port, String user, char[] password, boolean acceptNewHostKey) throws SshFailure {
            Object session = null;
            Object channel = null;
            // Created before the try so the catch can inspect hostKeyPrompt and the finally can
            // clear it.
            PromptCapture prompts = new PromptCapture(acceptNewHostKey, password);
            try {
                Class<?> jschClass = Class.forName("com.jcraft.jsch.JSch");
                // Loaded only so that a missing class fails here as ClassNotFoundException.
                Class.forName("com.jcraft.jsch.Session");
                Class<?> userInfoClass = Class.forName("com.jcraft.jsch.UserInfo");
                ClassLoader cl = jschClass.getClassLoader();
                List<Class<?>> ifaces = new ArrayList<>();
                ifaces.add(userInfoClass);
                // The keyboard-interactive interface is optional; without it the proxy implements
                // only UserInfo and that auth method gets no answers.
                try { ifaces.add(Class.forName("com.jcraft.jsch.UIKeyboardInteractive", true, cl)); } catch (Throwable ignored) {}
                // The proxy is defined in the library's class loader so the interface types it
                // implements resolve to the same classes the session expects.
                Object userInfo = Proxy.newProxyInstance(cl,
                    ifaces.toArray(new Class<?>[ifaces.size()]), prompts);

                Object jsch = jschClass.getConstructor().newInstance();
                // ensureParent creates the file empty when missing, so the known-hosts file is
                // normally present and loaded before the session is built.
                File kh = knownHostsFile();
                ensureParent(kh);
                if (kh.exists()) {
                    invoke(jsch, "setKnownHosts", new Class[]{String.class}, new Object[]{kh.getAbsolutePath()});
                }
                session = invoke(jsch, "getSession", new Class[]{String.class, String.class, int.class},
                    new Object[]{user, host, Integer.valueOf(port)});
                invoke(session, "setPassword", new Class[]{String.class}, new Object[]{new String(password)});
                invoke(session, "setUserInfo", new Class[]{userInfoClass}, new Object[]{userInfo});
                Properties cfg = new Properties();
                // With ask, an unknown host key triggers promptYesNo on PromptCapture, whose
                // answer depends on acceptNewHostKey.
                cfg.setProperty("StrictHostKeyChecking", "ask");
                // Both methods are answered from the same password: the library reads it via
                // setPassword and getPassword, and keyboard prompts via promptKeyboardInteractive.
                cfg.setProperty("PreferredAuthentications", "password,keyboard-interactive");
                invoke(session, "setConfig", new Class[]{Properties.class}, new Object[]{cfg});
                invoke(session, "connect", new Class[]{int.class}, new Object[]{Integer.valueOf(SSH_TIMEOUT_MS)});

                Object hk = invoke(session, "getHostKey", new Class[0], new Object[0]);
                String fp = fingerprint(hk, jsch);
                String sv = "";
                // The server version is optional; any failure leaves it empty.
                try { Object v = invoke(session, "getServerVersion", new Class[0], new Object[0]); if (v != null) sv = v.toString(); } catch (Throwable ignored) {}

                channel = invoke(session, "openChannel", new Class[]{String.class}, new Object[]{"exec"});
                invoke(channel, "setCommand", new Class[]{String.class}, new Object[]{"printf PMI_PREFLIGHT_OK"});
                ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                ByteArrayOutputStream stderr = new ByteArrayOutputStream();
                invoke(channel, "setOutputStream", new Class[]{OutputStream.class}, new Object[]{stdout});
                try { invoke(channel, "setErrStream", new Class[]{OutputStream.class}, new Object[]{stderr}); } catch (Throwable ignored) {}
                invoke(channel, "connect", new Class[]{int.class}, new Object[]{Integer.valueOf(SSH_TIMEOUT_MS)});
                // Polls isClosed every 25 ms for up to 10 s; if time runs out the loop just ends
                // and whatever stdout arrived is compared. An interrupt restores the flag and
                // stops waiting.
                long deadline = System.currentTimeMillis() + SSH_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    Boolean closed = (Boolean) invoke(channel, "isClosed", new Class[0], new Object[0]);
                    if (closed.booleanValue()) break;
                    try { Thread.sleep(25); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
                String probe = new String(stdout.toByteArray(), StandardCharsets.UTF_8).trim();
                if (!"PMI_PREFLIGHT_OK".equals(probe)) {
                    // stderr, flattened and cut to 500 characters, becomes the detail.
                    throw new SshFailure(502, "ssh_probe_failed", trimDetail(new String(stderr.toByteArray(), StandardCharsets.UTF_8)));
                }
                return new SshResult(sv, fp, probe);
            } catch (ClassNotFoundException e) {
                throw new SshFailure(503, "ssh_library_missing", "JSch is not on the installer classpath");
            } catch (SshFailure e) {
                throw e;
            } catch (Throwable e) {
                Throwable root = unwrap(e);
                String msg = RenroNorInstaller.safe(root);
                String low = msg.toLowerCase(Locale.ROOT);
                if (prompts.hostKeyPrompt != null && !acceptNewHostKey) {
                    throw new SshFailure(409, "host_key_untrusted", trimDetail(prompts.hostKeyPrompt));
                }
                if (low.contains("auth fail") || low.contains("authentication") || low.contains("password")) {
                    throw new SshFailure(401, "ssh_auth_failed", "IBM i rejected the supplied credentials");
                }
                if (low.contains("timeout") || low.contains("timed out")) {
                    throw new SshFailure(502, "ssh_timeout", "Could not establish SSH within " + SSH_TIMEOUT_MS + " ms");
                }
                throw new SshFailure(502, "ssh_connection_failed", trimDetail(msg));
            } finally {
                // The channel is closed before the session that owns it.
                disconnect(channel);
                disconnect(session);
                prompts.clear();
            }
        }

        /**
         * Connects as preflight does, checks the host key against the expected fingerprint,
         * creates a private remote directory, uploads the bundled tar and the claim token over
         * SFTP, runs the extract, preflight, install and verify scripts as one shell command, and
         * turns a nonzero exit into a diagnosed SshFailure. The finally block removes the remote
         * token file again whenever a session object exists.
         */
        static InstallResult install(String host, int port, String user, char[] password, char[] claimToken,
                String region, boolean acceptNewHostKey, String expectedHostKeyFingerprint) throws SshFailure {
            Object session = null;
            Object mkdir = null; Object sftp = null; Object install = null; Object cleanup = null;
            PromptCapture prompts = new PromptCapture(acceptNewHostKey, password);
            // The nanoTime suffix in hex gives each run its own directory name, for example
            // /tmp/renronor-install-1a2b3c. The directory is mode 700, so only the SSH user can
            // read the token written into it.
            String remoteRoot = "/tmp/renronor-install-" + Long.toHexString(System.nanoTime());
            String fp = "";
            try {
                Class<?> jschClass = Class.forName("com.jcraft.jsch.JSch");
                Class<?> userInfoClass = Class.forName("com.jcraft.jsch.UserInfo");
                ClassLoader cl = jschClass.getClassLoader();
                List<Class<?>> ifaces = new ArrayList<>();
                ifaces.add(userInfoClass);
                try { ifaces.add(Class.forName("com.jcraft.jsch.UIKeyboardInteractive", true, cl)); } catch (Throwable ignored) {}
                Object userInfo = Proxy.newProxyInstance(cl,
                    ifaces.toArray(new Class<?>[ifaces.size()]), prompts);
                Object jsch = jschClass.getConstructor().newInstance();
                File kh = knownHostsFile();
                ensureParent(kh);
                if (kh.exists()) invoke(jsch, "setKnownHosts", new Class[]{String.class}, new Object[]{kh.getAbsolutePath()});
                session = invoke(jsch, "getSession", new Class[]{String.class, String.class, int.class},
                    new Object[]{user, host, Integer.valueOf(port)});
                invoke(session, "setPassword", new Class[]{String.class}, new Object[]{new String(password)});
                invoke(session, "setUserInfo", new Class[]{userInfoClass}, new Object[]{userInfo});
                Properties cfg = new Properties();
                cfg.setProperty("StrictHostKeyChecking", "ask");
                cfg.setProperty("PreferredAuthentications", "password,keyboard-interactive");
                invoke(session, "setConfig", new Class[]{Properties.class}, new Object[]{cfg});
                invoke(session, "connect", new Class[]{int.class}, new Object[]{Integer.valueOf(SSH_TIMEOUT_MS)});
                Object hkObj = invoke(session, "getHostKey", new Class[0], new Object[0]);
                fp = fingerprint(hkObj, jsch);
                // The check runs only when a non-blank expected value is given; the trimmed value
                // must equal the fingerprint string exactly. A mismatch returns 409 before
                // anything is written on the host.
                if (expectedHostKeyFingerprint != null && expectedHostKeyFingerprint.trim().length() > 0
                        && !expectedHostKeyFingerprint.trim().equals(fp)) {
                    throw new SshFailure(409, "host_key_changed", "IBM i SSH host key changed between preflight and installation");
                }

                mkdir = openExec(session, "mkdir -p " + shq(remoteRoot) + " && chmod 700 " + shq(remoteRoot));
                // A nonzero exit status from mkdir or chmod stops the install with 502 before any
                // upload.
                int rc = waitExit(mkdir, SSH_TIMEOUT_MS);
                if (rc != 0) throw new SshFailure(502, "remote_prepare_failed", "IBM i could not create the temporary RenroNor install directory");

                // The payload is a tar bundled on the installer's classpath; null means it was not
                // packaged.
                InputStream payload = RenroNorInstaller.class.getResourceAsStream("/payload/renronor-ibmi-client.tar");
                if (payload == null) throw new SshFailure(503, "payload_missing", "RenroNor IBM i payload is missing from the installer");
                // The token is written with a trailing newline, and these bytes are zeroed in the
                // inner finally once the upload ends or fails.
                byte[] tokenBytes = (new String(claimToken) + "\n").getBytes(StandardCharsets.UTF_8);
                try {
                    sftp = invoke(session, "openChannel", new Class[]{String.class}, new Object[]{"sftp"});
                    invoke(sftp, "connect", new Class[]{int.class}, new Object[]{Integer.valueOf(SSH_TIMEOUT_MS)});
                    invoke(sftp, "put", new Class[]{InputStream.class, String.class},
                        new Object[]{payload, remoteRoot + "/client.tar"});
                    invoke(sftp, "put", new Class[]{InputStream.class, String.class},
                        new Object[]{new ByteArrayInputStream(tokenBytes), remoteRoot + "/claim.token"});
                } finally {
                    Arrays.fill(tokenBytes, (byte) 0);
                    try { payload.close(); } catch (Exception ignored) {}
                    // Setting sftp to null keeps the outer finally from disconnecting this channel
                    // a second time.
                    disconnect(sftp); sftp = null;
                }

                // The && chain runs each step only if the previous one succeeded; after the chain,
                // rc=$? captures the status of the last step that ran, the token is deleted and
                // that status is returned. For example, if tar exits 2 the scripts are skipped,
                // the token is removed and the command exits 2. region is unquoted because it can
                // only be US or CA.
                String cmd = "cd " + shq(remoteRoot)
                    + " && chmod 600 claim.token && tar -xf client.tar"
                    + " && /QOpenSys/usr/bin/sh renronor-ibmi-client/tools/preflight-source.sh"
                    + " && /QOpenSys/usr/bin/sh renronor-ibmi-client/install/install.sh --token-file "
                    + shq(remoteRoot + "/claim.token") + " --region " + region + " --source-install"
                    + " && /QOpenSys/usr/bin/sh renronor-ibmi-client/tools/verify-install.sh; "
                    + "rc=$?; rm -f claim.token; exit $rc";
                ByteArrayOutputStream installOut = new ByteArrayOutputStream();
                ByteArrayOutputStream installErr = new ByteArrayOutputStream();
                // Output is buffered so a failure can be diagnosed; the wait uses the longer
                // install timeout.
                install = openExec(session, cmd, installOut, installErr);
                rc = waitExit(install, INSTALL_TIMEOUT_MS);
                if (rc != 0) {
                    // stderr comes first and stdout second, so the last non-blank line used as
                    // fallback detail comes from stdout whenever stdout has any.
                    String transcript = new String(installErr.toByteArray(), StandardCharsets.UTF_8)
                        + "\n" + new String(installOut.toByteArray(), StandardCharsets.UTF_8);
                    InstallDiagnostic d = diagnoseInstall(transcript, rc);
                    throw new SshFailure(502, d.code, d.detail, d.phase, d.object, d.rolledBack);
                }
                return new InstallResult(fp, rc);
            } catch (ClassNotFoundException e) {
                throw new SshFailure(503, "ssh_library_missing", "JSch is not on the installer classpath");
            } catch (SshFailure e) {
                throw e;
            } catch (Throwable e) {
                Throwable root = unwrap(e);
                String msg = RenroNorInstaller.safe(root);
                String low = msg.toLowerCase(Locale.ROOT);
                // Same classification as preflight but with no timeout branch, so a waitExit
                // timeout reports 502 ssh_install_failed with the detail SSH command timed out.
                if (prompts.hostKeyPrompt != null && !acceptNewHostKey) {
                    throw new SshFailure(409, "host_key_untrusted", trimDetail(prompts.hostKeyPrompt));
                }
                if (low.contains("auth fail") || low.contains("authentication") || low.contains("password")) {
                    throw new SshFailure(401, "ssh_auth_failed", "IBM i rejected the supplied credentials");
                }
                throw new SshFailure(502, "ssh_install_failed", trimDetail(msg));
            } finally {
                // Channels close first; then, if a session object exists, a second token removal
                // runs with a 3 s wait, covering failures before the remote chain's own rm. Its
                // errors are ignored, including when the session never connected.
                disconnect(install); disconnect(mkdir); disconnect(sftp);
                if (session != null) {
                    try {
                        cleanup = openExec(session, "rm -f " + shq(remoteRoot + "/claim.token"));
                        waitExit(cleanup, 3_000);
                    } catch (Throwable ignored) {} finally { disconnect(cleanup); }
                }
                disconnect(session);
                prompts.clear();
            }
        }

        /**
         * Used where only the exit status matters; output goes to throwaway buffers.
         */
        private static Object openExec(Object session, String command) throws Exception {
            return openExec(session, command, new ByteArrayOutputStream(), new ByteArrayOutputStream());
        }

        /**
         * The command and streams are set before connect, since connecting the exec channel starts
         * the command. The error stream setter is optional.
         */
        private static Object openExec(Object session, String command, OutputStream out, OutputStream err) throws Exception {
            Object c = invoke(session, "openChannel", new Class[]{String.class}, new Object[]{"exec"});
            invoke(c, "setCommand", new Class[]{String.class}, new Object[]{command});
            invoke(c, "setOutputStream", new Class[]{OutputStream.class}, new Object[]{out});
            try { invoke(c, "setErrStream", new Class[]{OutputStream.class}, new Object[]{err}); } catch (Throwable ignored) {}
            invoke(c, "connect", new Class[]{int.class}, new Object[]{Integer.valueOf(SSH_TIMEOUT_MS)});
            return c;
        }

        static final class InstallDiagnostic {
            final String code; final String detail; final String phase; final String object; final boolean rolledBack;
            InstallDiagnostic(String c, String d, String p, String o, boolean rb) {
                code = c; detail = d; phase = p; object = o; rolledBack = rb;
            }
        }

        /**
         * Scans the transcript line by line for marker prefixes, a later marker of the same kind
         * replacing an earlier one. Priority is compile, then preflight, then verify, then the
         * last non-blank line. For example, lines carrying a fail-phase LINK marker and a
         * compile-fail OBJ1 marker give ibmi_compile_failed with phase LINK and object OBJ1;
         * without the phase marker, phase defaults to COMPILE.
         */
        private static InstallDiagnostic diagnoseInstall(String text, int rc) {
            String phase = null;
            String obj = null;
            String preflight = null;
            String verify = null;
            String lastLine = "";
            boolean rolledBack = false;
            if (text != null) {
                for (String raw : text.split("[\r\n]+")) {
                    String line = raw.trim();
                    if (line.length() == 0) continue;
                    lastLine = line;
                    if (line.startsWith("PMI_INSTALL_FAIL_PHASE:")) phase = line.substring("PMI_INSTALL_FAIL_PHASE:".length()).trim();
                    else if (line.startsWith("PMI_COMPILE_FAIL:")) obj = line.substring("PMI_COMPILE_FAIL:".length()).trim();
                    else if (line.startsWith("PMI_PREFLIGHT_FAIL:")) preflight = line.substring("PMI_PREFLIGHT_FAIL:".length()).trim();
                    else if (line.startsWith("PMI_VERIFY_FAIL:")) verify = line.substring("PMI_VERIFY_FAIL:".length()).trim();
                    else if (line.startsWith("PMI_ROLLBACK_END:NEW_INSTALL")) rolledBack = true;
                }
            }
            if (obj != null) {
                return new InstallDiagnostic("ibmi_compile_failed", "IBM i compile failed for " + obj,
                    phase == null ? "COMPILE" : phase, obj, rolledBack);
            }
            if (preflight != null) {
                return new InstallDiagnostic("ibmi_preflight_failed", preflight,
                    phase == null ? "PREFLIGHT" : phase, null, rolledBack);
            }
            if (verify != null) {
                return new InstallDiagnostic("ibmi_verify_failed", verify,
                    phase == null ? "VERIFY" : phase, null, rolledBack);
            }
            // The fallback detail is the last non-blank line cut to 500 characters; with an empty
            // transcript a message naming the exit status is used instead.
            String detail = trimDetail(lastLine);
            if (detail.length() == 0) detail = "RenroNor IBM i installer returned exit status " + rc;
            return new InstallDiagnostic("remote_install_failed", detail, phase, null, rolledBack);
        }

        /**
         * Polls isClosed every 25 ms until the deadline; once closed it returns the exit status,
         * or 0 if that call fails. Past the deadline it throws IOException, and an interrupt
         * during the sleep propagates as InterruptedException.
         */
        private static int waitExit(Object c, int timeout) throws Exception {
            long end = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < end) {
                Boolean closed = (Boolean) invoke(c, "isClosed", new Class[0], new Object[0]);
                if (closed.booleanValue()) {
                    try { return ((Integer) invoke(c, "getExitStatus", new Class[0], new Object[0])).intValue(); }
                    catch (Throwable ignored) { return 0; }
                }
                Thread.sleep(25);
            }
            throw new IOException("SSH command timed out");
        }

        /**
         * POSIX single-quote quoting: each ' becomes '"'"' and the whole value is wrapped in
         * quotes, so a'b becomes 'a'"'"'b'.
         */
        private static String shq(String v) {
            return "'" + v.replace("'", "'\"'\"'") + "'";
        }

        /**
         * Tries the fingerprint method that takes the JSch instance, then the no-argument form; a
         * null key, a null result or failure of both gives an empty string.
         */
        private static String fingerprint(Object hk, Object jsch) {
            if (hk == null) return "";
            try {
                Object r = invoke(hk, "getFingerPrint", new Class[]{jsch.getClass()}, new Object[]{jsch});
                return r == null ? "" : r.toString();
            } catch (Throwable ignored) {
                try { Object r = invoke(hk, "getFingerPrint", new Class[0], new Object[0]); return r == null ? "" : r.toString(); }
                catch (Throwable ignored2) { return ""; }
            }
        }

        /**
         * Lives under the user's home directory, so every run shares one host-key store.
         */
        private static File knownHostsFile() {
            return new File(new File(System.getProperty("user.home"), ".renronor"), "known_hosts");
        }

        /**
         * The repeated exists checks tolerate another worker creating the directory or file
         * between the check and the create call; only a genuine failure throws.
         */
        private static void ensureParent(File f) throws IOException {
            File p = f.getParentFile();
            if (!p.exists() && !p.mkdirs() && !p.exists()) throw new IOException("Could not create " + p);
            if (!f.exists() && !f.createNewFile() && !f.exists()) throw new IOException("Could not create " + f);
        }

        /**
         * Accepts null and swallows errors, so cleanup in finally blocks never throws or masks the
         * original failure.
         */
        private static void disconnect(Object o) {
            if (o == null) return;
            try { invoke(o, "disconnect", new Class[0], new Object[0]); } catch (Throwable ignored) {}
        }

        /**
         * Looks up a public method by exact parameter types on the runtime class. A library
         * exception wrapped in InvocationTargetException is rethrown as itself, so the catch
         * blocks see JSchException messages directly.
         */
        private static Object invoke(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
            try {
                return target.getClass().getMethod(name, types).invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                if (c instanceof Exception) throw (Exception) c;
                if (c instanceof Error) throw (Error) c;
                throw e;
            }
        }

        /**
         * Peels nested InvocationTargetException layers, which remain only when invoke rethrew the
         * wrapper itself.
         */
        private static Throwable unwrap(Throwable t) {
            while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getCause() != null) {
                t = ((InvocationTargetException) t).getCause();
            }
            return t;
        }

        /**
         * Collapses line breaks to spaces and keeps at most 500 characters, keeping remote text
         * bounded inside JSON error details.
         */
        private static String trimDetail(String s) {
            if (s == null) return "";
            s = s.replaceAll("[\\r\\n]+", " ").trim();
            return s.length() > 500 ? s.substring(0, 500) : s;
        }
    }

    /**
     * One instance serves one connection attempt as the handler behind the UserInfo proxy; the
     * library calls it during connect, and the caller reads hostKeyPrompt afterwards to classify
     * failures.
     */
    static final class PromptCapture implements InvocationHandler {
        private final boolean acceptNewHostKey;
        private char[] password;
        /**
         * Holds the last host-key question text; non-null means the library asked about the host
         * key during this attempt.
         */
        String hostKeyPrompt;

        PromptCapture(boolean accept, char[] pw) { acceptNewHostKey = accept; password = pw; }

        /**
         * Acts as the library's UserInfo and keyboard-interactive callbacks. It answers password
         * prompts with the stored password, declines passphrases, and answers host-key questions
         * from acceptNewHostKey, except that a changed-key warning is always refused. Any other
         * method returns false or null.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            String n = method.getName();
            // Returns a new String on every call, so the library never holds a reference to this
            // char array.
            if ("getPassword".equals(n)) return password == null ? null : new String(password);
            if ("promptPassword".equals(n)) return Boolean.TRUE;
            if ("getPassphrase".equals(n)) return null;
            if ("promptPassphrase".equals(n)) return Boolean.FALSE;
            if ("showMessage".equals(n)) return null;
            if ("promptYesNo".equals(n)) {
                // The question is recorded before answering so a later connect failure can be
                // reported as an untrusted host key with this text as detail.
                hostKeyPrompt = args != null && args.length > 0 ? String.valueOf(args[0]) : "Untrusted SSH host key";
                return Boolean.valueOf(acceptNewHostKey && !hostKeyPrompt.contains("HOST IDENTIFICATION HAS CHANGED"));
            }
            if ("promptKeyboardInteractive".equals(n)) {
                // The prompt array is read from argument index 3. Every prompt is answered with
                // the password; if no array is supplied, one answer is given for a default prompt.
                String[] prompts = args != null && args.length > 3 && args[3] instanceof String[]
                    ? (String[]) args[3] : new String[] {"Password:"};
                String[] out = new String[prompts.length];
                for (int i = 0; i < out.length; i++) out[i] = password == null ? "" : new String(password);
                return out;
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return Boolean.FALSE;
            return null;
        }

        /**
         * Drops only this reference; the char array itself is zeroed by the HTTP handler that owns
         * it.
         */
        void clear() { password = null; }
    }
}
