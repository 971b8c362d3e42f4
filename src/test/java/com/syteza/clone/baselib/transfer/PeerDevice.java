package com.syteza.clone.baselib.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The second device of a two-device test: a JUnit class run under Robolectric in its own JVM. In a
 * private mount namespace an empty folder covers each of the first device's storage roots and the
 * shared storage, so the paths the first device sends land apart from its own files. The two exchange plain properties files under target/.
 */
public final class PeerDevice {
    private final Process process;
    private final File report;

    private PeerDevice(Process process, File report) {
        this.process = process;
        this.report = report;
    }

    public static PeerDevice start(Class<?> hostClass, Properties settings) throws IOException {
        File dir = Files.createDirectories(new File("target/peers").toPath()).toFile();
        File report = File.createTempFile("peer", ".report", dir);
        report.delete();
        // Two phones keep the app's cache at one path, so the peer's save folder is this device's.
        TransferManager.getTransferManager(RuntimeEnvironment.getApplication());
        settings.setProperty("cache", com.syteza.clone.baselib.transfer.utils.Cache.getCache().getSaveFilePath());
        File settingsFile = new File(report.getPath() + ".settings");
        try (java.io.OutputStream out = Files.newOutputStream(settingsFile.toPath())) {
            settings.store(out, null);
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // This JVM's storage roots (the transfer layer keeps the first test's) and the phone's shared
        // storage, each hidden from the peer under an empty one at the same path.
        File roots = RuntimeEnvironment.getApplication().getDataDir().getParentFile().getParentFile();
        List<String> command = new ArrayList<>(List.of("unshare", "--mount", "--map-root-user", "sh", "-c",
                "for root in '" + roots.getAbsolutePath() + "'/robolectric-*; do mount -t tmpfs tmpfs \"$root\" || exit 1; done;"
                        + " mkdir -p /storage/emulated && mount -t tmpfs tmpfs /storage/emulated || exit 1; exec \"$0\" \"$@\"",
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-D") || arg.startsWith("--add-opens")) {
                command.add(arg);
            }
        }
        command.addAll(List.of("-Dpeer.report=" + report.getAbsolutePath(), "-cp", classPath,
                "org.junit.runner.JUnitCore", hostClass.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(report.getPath() + ".log")).start();
        return new PeerDevice(process, report);
    }

    /** Idles this JVM's main looper until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** What the peer reported so far (it rewrites the whole file each time). */
    public Properties report() throws IOException {
        return read(report);
    }

    public boolean awaitReport(String key, long timeoutMs) throws Exception {
        return await(() -> {
            try {
                return report().containsKey(key);
            } catch (IOException e) {
                return false;
            }
        }, timeoutMs);
    }

    public boolean hasEnded() {
        return !process.isAlive();
    }

    public void finish() throws InterruptedException {
        if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** For the peer: its settings and a writer of its report. */
    public static Properties settings() throws IOException {
        return read(new File(System.getProperty("peer.report") + ".settings"));
    }

    public static synchronized void put(String key, String value) throws IOException {
        File file = new File(System.getProperty("peer.report"));
        Properties properties = read(file);
        properties.setProperty(key, value);
        File temp = new File(file.getPath() + ".tmp");
        try (java.io.OutputStream out = Files.newOutputStream(temp.toPath())) {
            properties.store(out, null);
        }
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }
}
