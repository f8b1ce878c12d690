package pl.evtara.belllp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.ConsoleServer;

/**
 * The stand-in host run in-process in a temporary folder, with BellLP loaded from its plugin.yml
 * as the server loads it; lines go in as they would at the console, and what the console and the
 * players received comes back.
 */
final class TestServer implements AutoCloseable {

    final Path dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ConsoleServer server;
    private int mark;

    private TestServer(Path dir, Set<String> without) throws InterruptedException {
        this.dir = dir;
        server = ConsoleServer.start(dir.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8), without,
                List.of(TestServer.class.getClassLoader()));
    }

    static TestServer start(Path dir, String... without) throws InterruptedException {
        return new TestServer(dir, Set.of(without));
    }

    /** Started, with the first full sync (40 ticks after enable) already done. */
    static TestServer started(Path dir, String... without) throws InterruptedException {
        TestServer s = start(dir, without);
        s.run("wait 41");
        s.output();
        return s;
    }

    /** Writes BellLP's shipped config.yml with one text replaced, before the server starts. */
    static void seedConfig(Path dir, String from, String to) throws IOException {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            write(dir, "plugins/BellLP/config.yml", text.replace(from, to));
        }
    }

    static void write(Path dir, String path, String text) throws IOException {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }

    /** Runs console lines; returns what was printed since the last call. */
    String run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.run(line);
        }
        return output();
    }

    String output() {
        String all = bytes.toString(StandardCharsets.UTF_8);
        String out = all.substring(mark);
        mark = all.length();
        return out;
    }

    /** Calls the API on the main thread, as another plug-in would, and waits for its work. */
    <T> T call(Supplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(BellLP.getInstance(), () -> {
            try {
                result.complete(action.get());
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        server.run("wait 0");
        return result.get();
    }

    ConsoleServer host() {
        return server;
    }

    String file(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(dir.resolve(path).toFile());
    }

    /** LuckPerms' stored nodes of a group. */
    List<String> lpNodes(String group) {
        return yaml("plugins/LuckPerms/state.yml").getStringList("groups." + group);
    }

    @Override
    public void close() throws InterruptedException {
        server.stop();
    }
}
