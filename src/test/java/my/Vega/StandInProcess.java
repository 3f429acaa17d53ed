package my.Vega;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in bank (stubs/) as its own JVM on a free loopback port with a temporary data folder. */
public final class StandInProcess implements AutoCloseable {
    public final int port;
    public final File dataDir;
    private final Process proc;

    private StandInProcess(int port, File dataDir, Process proc) {
        this.port = port;
        this.dataDir = dataDir;
        this.proc = proc;
    }

    public static StandInProcess start() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Process p = java("serve", String.valueOf(port), dir.getPath())
                .redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
        StandInProcess sp = new StandInProcess(port, dir, p);
        // Retries every 100 ms for up to 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return sp; // a bare probe, as ConnectAct makes
            } catch (IOException e) {
                // Gives up at once if the server process has exited, rather than waiting out the
                // time.
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    sp.stop();
                    throw new IllegalStateException("stand-in did not start: " + sp.log());
                }
            }
        }
    }

    /** writes the key file of keyId (keys.csv) into wdir; returns the file (its name may differ from keyId) */
    public File issue(String keyId, File wdir, String password) throws Exception {
        Process p = java("issue", dataDir.getPath(), keyId, wdir.getPath(), password).start();
        // All output is read before waitFor, and the last line printed is taken as the key file's
        // path.
        String[] out = new String(p.getInputStream().readAllBytes()).trim().split("\n");
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException("issue failed: " + String.join("\n", out));
        return new File(out[out.length - 1].trim());
    }

    /** what the stand-in printed (its log sits beside the data folder) */
    public String log() throws IOException {
        return Files.readString(new File(dataDir.getParentFile(), dataDir.getName() + ".log").toPath());
    }

    public void stop() throws InterruptedException {
        proc.destroy();
        proc.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }

    private static ProcessBuilder java(String... args) {
        List<String> c = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dstandin.data=" + StandInBank.source().getAbsolutePath(), "my.Vega.BankStandIn"));
        c.addAll(Arrays.asList(args));
        // Errors are merged into standard output, so they land in the log or in issue's output.
        return new ProcessBuilder(c).redirectErrorStream(true);
    }
}
