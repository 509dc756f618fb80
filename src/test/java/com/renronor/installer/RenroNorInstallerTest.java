/*
 * Drives the installer end to end over raw sockets. serve starts main() once on a daemon thread.
 * call writes a bare HTTP/1.1 request, raw reads the reply until the server closes the connection,
 * and expect checks the status line and substrings. All tests share one server and the user.home
 * property; freshHome swaps that folder mid-run so saved host keys start empty. The diagnosis test
 * reaches a private static method by reflection.
 */
package com.renronor.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the installer as its main() does and speaks raw HTTP to it on 127.0.0.1:17841. The SSH
 * tests need the IBM i stand-in, stubs/ibmi-host.sh, on 127.0.0.1:2222.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RenroNorInstallerTest {
    /**
     * Origin the tests treat as allowed; the health test expects it echoed back in
     * Access-Control-Allow-Origin.
     */
    private static final String ORIGIN = "http://localhost";
    /**
     * JSON members without braces, spliced into request bodies; host, port and credentials must
     * match the SSH host the tests reach.
     */
    private static final String SSH = "\"host\":\"127.0.0.1\",\"port\":2222,\"user\":\"ibmiuser\",\"password\":\"ibmi-stand-in\"";
    /**
     * Guarded by the synchronized serve and set only after a connection succeeds, so a failed
     * start is retried by the next caller.
     */
    private static boolean started;

    /** Starts main() once on a background thread, with user.home in a fresh folder. */
    private static synchronized void serve() throws Exception {
        if (started) return;
        // user.home is pointed at a new folder before main() runs, so the server begins with no
        // saved host keys.
        freshHome();
        Thread t = new Thread(() -> {
            try { RenroNorInstaller.main(new String[0]); } catch (Exception e) { e.printStackTrace(); }
        });
        // Daemon, because main() serves until the process ends and would otherwise keep the test
        // JVM alive.
        t.setDaemon(true);
        t.start();
        // Polls up to 100 times with 50 ms pauses, about five seconds; the probe socket is closed
        // at once.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(RenroNorInstaller.HOST, RenroNorInstaller.PORT)) { started = true; return; }
            catch (IOException e) { Thread.sleep(50); }
        }
        fail("installer did not start");
    }

    private static void freshHome() throws IOException {
        // Later reads of user.home, such as the known_hosts path, resolve under this new empty
        // temp folder.
        System.setProperty("user.home", Files.createTempDirectory("renronor-home").toString());
    }

    private static String call(String method, String path, String origin, String body) throws Exception {
        StringBuilder b = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
        if (origin != null) b.append("Origin: ").append(origin).append("\r\n");
        // Length is counted in UTF-8 bytes, not chars, so non-ASCII bodies are framed correctly.
        if (body != null) b.append("Content-Length: ").append(body.getBytes(UTF_8).length).append("\r\n");
        // The empty line ends the headers; GET and OPTIONS calls pass a null body and send nothing
        // after it.
        return raw(b + "\r\n" + (body == null ? "" : body));
    }

    private static String raw(String request) throws Exception {
        // Called here so whichever test runs first starts the server.
        serve();
        try (Socket s = new Socket(RenroNorInstaller.HOST, RenroNorInstaller.PORT)) {
            // 150 seconds leaves room for a full remote install; a stalled server raises
            // SocketTimeoutException instead of hanging the build.
            s.setSoTimeout(150_000);
            s.getOutputStream().write(request.getBytes(UTF_8));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until end of stream, so it returns only after the server closes the
            // connection; no Content-Length parsing is done.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), UTF_8);
        }
    }

    private static String post(String path, String json) throws Exception {
        return call("POST", path, ORIGIN, json);
    }

    private static void expect(int status, String response, String... parts) {
        // The whole response is the failure message, so a mismatch shows what the server actually
        // sent.
        assertTrue(response.startsWith("HTTP/1.1 " + status + " "), response);
        for (String p : parts) assertTrue(response.contains(p), response);
    }

    @Test
    @Order(1)
    void startsListeningAndEndsOnSigterm() throws Exception {
        // Launches main() in a child JVM with this JVM's launcher and class path; ordered first so
        // the in-process server, started lazily by later tests, has not yet bound the port.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            RenroNorInstaller.class.getName()).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8))) {
            // Standard error is merged into this stream, so any earlier error line would replace
            // the expected banner and fail the check.
            assertEquals("RenroNor Installer 0.12.0 listening on http://127.0.0.1:17841", r.readLine());
            // destroy sends a normal termination request (SIGTERM on Unix); the child must exit
            // within 10 seconds.
            p.destroy();
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so no child process outlives the test.
            p.destroyForcibly();
        }
    }

    @Test
    void healthReportsJschAndRefusesAForeignOrigin() throws Exception {
        expect(200, call("GET", "/health", ORIGIN, null), "Access-Control-Allow-Origin: http://localhost",
            "\"version\":\"0.12.0\"", "\"sshBackend\":\"jsch\"", "\"sshReady\":true");
        expect(403, call("GET", "/health", "https://other.example", null), "origin_not_allowed");
    }

    @Test
    void corsPreflightNeedsAnExactOrigin() throws Exception {
        expect(204, call("OPTIONS", "/install", "https://console.vendor.example", null),
            "Access-Control-Allow-Origin: https://console.vendor.example");
        // A trailing slash makes the origin differ from an allowed one, so an exact string match
        // is what the test expects.
        expect(403, call("OPTIONS", "/install", "http://localhost/", null), "origin_not_allowed");
    }

    @Test
    void refusesUnknownPathsBadRequestLinesMissingOriginAndBadSizes() throws Exception {
        expect(404, call("GET", "/nope", ORIGIN, null), "not_found");
        // A request line with no path or version is rejected as malformed.
        expect(400, raw("GARBAGE\r\n\r\n"), "bad_request");
        expect(403, call("POST", "/preflight", null, "{}"), "origin_not_allowed");
        String head = "POST /preflight HTTP/1.1\r\nOrigin: http://localhost\r\nContent-Length: ";
        // 65537 is one more than 64 KiB; a non-numeric length gets the same error.
        expect(400, raw(head + "65537\r\n\r\n"), "invalid_request_size");
        expect(400, raw(head + "ten\r\n\r\n"), "invalid_request_size");
    }

    @Test
    void preflightTrustsANewHostKeyOnlyOnceAccepted() throws Exception {
        // New home, so the host key is unknown: refused, then accepted with acceptNewHostKey, then
        // trusted without the flag, which shows the key was saved.
        freshHome();
        expect(409, post("/preflight", "{" + SSH + "}"), "host_key_untrusted");
        expect(200, post("/preflight", "{" + SSH + ",\"acceptNewHostKey\":true}"),
            "\"hostKeyFingerprint\":\"SHA256:", "\"probe\":\"PMI_PREFLIGHT_OK\"", "\"serverVersion\":\"SSH-2.0-");
        expect(200, post("/preflight", "{" + SSH + "}"), "\"probe\":\"PMI_PREFLIGHT_OK\"");
    }

    @Test
    void preflightReportsWrongPasswordClosedPortAndInvalidRequests() throws Exception {
        String login = "{\"host\":\"127.0.0.1\",\"user\":\"ibmiuser\",\"acceptNewHostKey\":true,";
        expect(401, post("/preflight", login + "\"port\":2222,\"password\":\"wrong\"}"), "ssh_auth_failed");
        int closed;
        // Binds an ephemeral port and closes it at once, leaving a port with nothing listening, so
        // the connect fails with 502.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        expect(502, post("/preflight", login + "\"port\":" + closed + ",\"password\":\"x\"}"), "ssh_connection_failed");
        // The three 400 cases are user@host in the host field, port 0 and a missing password.
        expect(400, post("/preflight", "{\"host\":\"ibmiuser@127.0.0.1\",\"user\":\"u\",\"password\":\"x\"}"), "invalid_preflight_request");
        expect(400, post("/preflight", "{\"host\":\"127.0.0.1\",\"port\":0,\"user\":\"u\",\"password\":\"x\"}"), "invalid_preflight_request");
        expect(400, post("/preflight", "{\"host\":\"127.0.0.1\",\"user\":\"u\"}"), "invalid_preflight_request");
    }

    private static Set<String> installDirs() {
        // Only names matching the prefix under /tmp; comparing sets before and after isolates the
        // folder this install created.
        return new HashSet<>(Arrays.asList(new File("/tmp").list((d, n) -> n.startsWith("renronor-install-"))));
    }

    @Test
    void installRunsThePayloadAndRemovesTheClaimToken() throws Exception {
        Set<String> before = installDirs();
        expect(200, post("/install", "{" + SSH + ",\"acceptNewHostKey\":true,\"region\":\"ca\",\"claimToken\":\"claim-0123456789\"}"),
            "\"region\":\"CA\"", "\"apiBase\":\"https://ca-api.vendor.example\"", "\"exitStatus\":0");
        Set<String> used = installDirs();
        // The set difference must hold exactly one new folder, which has the payload tar but no
        // token file left behind.
        used.removeAll(before);
        assertEquals(1, used.size(), used.toString());
        File dir = new File("/tmp", used.iterator().next());
        assertTrue(new File(dir, "client.tar").isFile());
        assertFalse(new File(dir, "claim.token").exists());
    }

    @Test
    void installRefusesAChangedHostKeyABadTokenAndAnUnknownRegion() throws Exception {
        String req = "{" + SSH + ",\"acceptNewHostKey\":true,";
        // A mismatched expected fingerprint gives 409 host_key_changed before any install.
        expect(409, post("/install", req + "\"claimToken\":\"claim-0123456789\",\"expectedHostKeyFingerprint\":\"SHA256:other\"}"),
            "host_key_changed");
        freshHome();
        File knownHosts = new File(System.getProperty("user.home"), ".renronor/known_hosts");
        assertTrue(knownHosts.getParentFile().mkdir());
        // Plants a known_hosts entry for this host and port with a key the test expects not to
        // match, so the SSH library's own check fails and its message is passed through in a 502.
        Files.write(knownHosts.toPath(), ("[127.0.0.1]:2222 ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABB"
            + "BPvXPVAnwXGL/lwZeiQ5CWcZiEVKrUNiw7ugOo+DjRSle7Ow94tscmujmH+HyzxrtRUS5mAZa0yiCMBp6zbTU7I=\n").getBytes(UTF_8));
        expect(502, post("/install", req + "\"claimToken\":\"claim-0123456789\"}"), "HostKey has been changed");
        // Another fresh home drops the planted entry so the next requests fail only on their token
        // or region.
        freshHome();
        expect(400, post("/install", req + "\"claimToken\":\"1234567\"}"), "invalid_install_request");
        expect(400, post("/install", req + "\"claimToken\":\"claim 0123456789\"}"), "invalid_install_request");
        expect(400, post("/install", req + "\"region\":\"EU\",\"claimToken\":\"claim-0123456789\"}"), "invalid_install_request");
    }

    private static RenroNorInstaller.JschSsh.InstallDiagnostic diagnose(String transcript, int rc) throws Exception {
        // diagnoseInstall is private and static, so it is opened with setAccessible and invoked
        // with a null receiver.
        Method m = RenroNorInstaller.JschSsh.class.getDeclaredMethod("diagnoseInstall", String.class, int.class);
        m.setAccessible(true);
        return (RenroNorInstaller.JschSsh.InstallDiagnostic) m.invoke(null, transcript, rc);
    }

    @Test
    void diagnoseInstallRanksMarkersAndFallsBackToTheLastLine() throws Exception {
        // Compile failure outranks the preflight and verify markers, and the last compile marker
        // wins, so OBJ2 is the object; no rollback marker means rolledBack is false.
        RenroNorInstaller.JschSsh.InstallDiagnostic d = diagnose(
            "PMI_VERIFY_FAIL:v\nPMI_PREFLIGHT_FAIL:p\nPMI_COMPILE_FAIL:OBJ1\nPMI_COMPILE_FAIL:OBJ2\n", 1);
        assertEquals("ibmi_compile_failed", d.code);
        assertEquals("IBM i compile failed for OBJ2", d.detail);
        assertEquals("COMPILE", d.phase);
        assertEquals("OBJ2", d.object);
        assertFalse(d.rolledBack);

        // An explicit phase marker overrides the phase implied by the code, a CRLF line still
        // parses, the last preflight marker gives the detail, and ROLLBACK_END sets rolledBack.
        d = diagnose("PMI_INSTALL_FAIL_PHASE:SOURCE\r\nPMI_VERIFY_FAIL:v\nPMI_PREFLIGHT_FAIL:first\n"
            + "PMI_PREFLIGHT_FAIL:second\nPMI_ROLLBACK_END:NEW_INSTALL\n", 1);
        assertEquals("ibmi_preflight_failed", d.code);
        assertEquals("second", d.detail);
        assertEquals("SOURCE", d.phase);
        assertTrue(d.rolledBack);

        d = diagnose("PMI_VERIFY_FAIL:no config\n", 1);
        assertEquals("ibmi_verify_failed", d.code);
        assertEquals("VERIFY", d.phase);

        // With no markers, the last non-blank line, trimmed, becomes the detail and phase stays
        // null.
        d = diagnose("tar: error\n  last words  \n\n", 2);
        assertEquals("remote_install_failed", d.code);
        assertEquals("last words", d.detail);
        assertNull(d.phase);

        // An empty transcript falls back to a message built from the exit status.
        assertEquals("RenroNor IBM i installer returned exit status 127", diagnose("", 127).detail);
    }
}
