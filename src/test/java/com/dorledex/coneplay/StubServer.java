/*
 * Runs a server script from stubs/ as a separate java process on a local port for a test, and is
 * meant to be closed through try-with-resources or an After hook. The constructor returns only
 * once a socket can connect, so a test can send requests to base right away.
 */
package com.dorledex.coneplay;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts one of the stand-ins in stubs/ as `java stubs/NAME.java PORT DATA...` for a test. */
final class StubServer implements AutoCloseable {
    final int port;
    final String base;
    private final Process process;

    StubServer(String name, String... data) throws Exception {
        this(freePort(), name, data);
    }

    StubServer(int port, String name, String... data) throws Exception {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        String[] cmd = new String[3 + data.length];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "stubs/" + name + ".java";
        cmd[2] = String.valueOf(port);
        System.arraycopy(data, 0, cmd, 3, data.length);
        process = new ProcessBuilder(cmd).inheritIO().start();
        // The constructor tries to connect every 100 ms for up to 30 s; if the child process exits
        // or the time runs out, it destroys the process and throws.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    process.destroy();
                    throw new IllegalStateException(name + " did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override public void close() throws Exception {
        process.destroy();
        // Waiting for the process to exit frees its port, which a test needs when it restarts a
        // server on the same fixed port.
        process.waitFor();
    }
}
