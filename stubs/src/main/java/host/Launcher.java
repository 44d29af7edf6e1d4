package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The host example: does the game's part for one loader and no more. It loads the mod as that loader
 * would, starts an integrated server on {@code <game>/saves/<world>}, fires the loader's start,
 * command-registration, tick and stop events, and runs lines as the single-player operator types them.
 *
 * <pre>java -cp "target/classes:$(cat target/classpath.txt)" host.Launcher fabric|forge|neoforge GAME_DIR [WORLD]</pre>
 *
 * From a test: {@code Launcher host = Launcher.start("fabric", dir, "world", false); host.run("/backup list"); host.stop();}
 */
public final class Launcher {
  private static final List<String> LOADERS = List.of("fabric", "forge", "neoforge");
  private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
  private static final CommandBuildContext BUILD_CONTEXT = new CommandBuildContext() {};
  private static volatile Launcher current;

  private final String loader;
  private final Path gameDir;
  private final Path worldFolder;
  private final Consumer<String> echo;
  private final List<String> output = Collections.synchronizedList(new ArrayList<>());
  private MinecraftServer server;
  private ServerPlayer player;
  private volatile boolean stopped;

  private Launcher(String loader, Path gameDir, String world, Consumer<String> echo) {
    this.loader = loader;
    this.gameDir = gameDir.toAbsolutePath().normalize();
    this.worldFolder = this.gameDir.resolve("saves").resolve(world);
    this.echo = echo;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2 || !LOADERS.contains(args[0])) {
      System.err.println("usage: host.Launcher fabric|forge|neoforge GAME_DIR [WORLD]");
      System.exit(2);
    }
    Launcher host;
    try {
      host = start(args[0], Path.of(args[1]), args.length > 2 ? args[2] : "world", true, System.out::println);
    } catch (Exception | LinkageError e) {
      e.printStackTrace();
      System.out.println("[host] the game crashed while starting: " + e);
      System.exit(1);
      return;
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while (!host.stopped && (line = in.readLine()) != null) {
      host.run(line);
    }
    host.stop();
    System.exit(0);
  }

  /** Starts the game as the command line does (the server ticks 20 times a second by itself). */
  public static Launcher start(String loader, Path gameDir, String world) throws Exception {
    return start(loader, gameDir, world, true);
  }

  /** With autoTick false the server ticks only on "tick N" lines (steady tests). Output is collected, not printed. */
  public static Launcher start(String loader, Path gameDir, String world, boolean autoTick) throws Exception {
    return start(loader, gameDir, world, autoTick, null);
  }

  private static synchronized Launcher start(String loader, Path gameDir, String world, boolean autoTick,
      Consumer<String> echo) throws Exception {
    if (!LOADERS.contains(loader)) {
      throw new IllegalArgumentException("loader must be one of " + LOADERS + ": " + loader);
    }
    Launcher previous = current;
    if (previous != null && !previous.stopped) {
      previous.stop();
    }
    Launcher host = new Launcher(loader, gameDir, world, echo);
    current = host;
    host.prepareFolders();
    // The mod is loaded once per process, as in the game; each start is a new world session.
    if (LOADED.add(loader)) {
      ModLoader.load(loader);
    }
    host.startServer(autoTick);
    host.callClientHost("start", new Class<?>[] {String.class}, loader);
    return host;
  }

  /** The running launcher (for host.ClientHost and other host helpers), or null. */
  public static Launcher current() {
    return current;
  }

  /** Prints one output line and collects it (for host helpers; goes to the current launcher). */
  public static void out(String line) {
    Launcher host = current;
    if (host == null) {
      System.out.println(line);
    } else {
      host.emit(line);
    }
  }

  private void emit(String line) {
    output.add(line);
    if (echo != null) {
      echo.accept(line);
    }
  }

  // ---- world and server ----

  private void prepareFolders() throws IOException {
    Files.createDirectories(gameDir.resolve("config"));
    FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
    net.minecraftforge.fml.loading.FMLPaths.loadAbsolutePaths(gameDir);
    net.neoforged.fml.loading.FMLPaths.loadAbsolutePaths(gameDir);
    if (Files.exists(worldFolder.resolve("level.dat"))) {
      return;
    }
    // A new world: the plain files a fresh save has, so a backup has something to copy.
    Files.createDirectories(worldFolder.resolve("data"));
    Files.createDirectories(worldFolder.resolve("playerdata"));
    Files.writeString(worldFolder.resolve("level.dat"), "level data (stand-in)\nticks=0\n");
    Files.writeString(worldFolder.resolve("session.lock"), "\u2603");
    Files.writeString(worldFolder.resolve("data/raids.dat"), "raids (stand-in)\n");
    Files.writeString(worldFolder.resolve("playerdata/player.dat"), "player data (stand-in)\n");
    writeRegion(worldFolder.resolve("region/r.0.0.mca"), 1);
    writeRegion(worldFolder.resolve("region/r.-1.0.mca"), 2);
    writeRegion(worldFolder.resolve("DIM-1/region/r.0.0.mca"), 3);
    writeRegion(worldFolder.resolve("DIM1/region/r.0.0.mca"), 4);
  }

  // Half repeated bytes, half noise, so compression has work of both kinds.
  private static void writeRegion(Path file, long seed) throws IOException {
    byte[] bytes = new byte[64 * 1024];
    new Random(seed).nextBytes(bytes);
    for (int i = 0; i < bytes.length / 2; i++) {
      bytes[i] = (byte) (i % 16);
    }
    Files.createDirectories(file.getParent());
    Files.write(file, bytes);
  }

  private void startServer(boolean autoTick) {
    server = new MinecraftServer(gameDir, worldFolder.getFileName().toString());
    server.chatView = this::showChat;
    switch (loader) {
      case "fabric" -> {
        server.tickStartHook = s -> ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(s);
        server.tickEndHook = s -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(s);
      }
      case "forge" -> {
        server.tickStartHook = s -> MinecraftForge.EVENT_BUS.post(
            new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, s));
        server.tickEndHook = s -> MinecraftForge.EVENT_BUS.post(
            new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, s));
      }
      default -> {
        server.tickStartHook = s -> NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(() -> true, s));
        server.tickEndHook = s -> NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(() -> true, s));
      }
    }
    server.startServer();
    server.executeBlocking(this::serverStarting);
    player = new ServerPlayer(server, server.overworld(), "Player", 4);
    server.autoTick = autoTick;
    out("[host] " + loader + " server started: world " + worldFolder);
  }

  // On the server thread: commands are built, then the start events in the loader's order.
  private void serverStarting() {
    var dispatcher = server.getCommands().getDispatcher();
    Commands.CommandSelection selection = Commands.CommandSelection.INTEGRATED;
    switch (loader) {
      case "fabric" -> {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, BUILD_CONTEXT, selection);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.loadLevel();
        for (ServerLevel level : server.getAllLevels()) {
          ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
      }
      case "forge" -> {
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(
            dispatcher, selection, BUILD_CONTEXT));
        server.loadLevel();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(server));
      }
      default -> {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(
            dispatcher, selection, BUILD_CONTEXT));
        server.loadLevel();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));
      }
    }
  }

  // On the server thread: the stopping event, the last save, the levels closed.
  private void serverStopping() {
    switch (loader) {
      case "fabric" -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
      case "forge" -> MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
      default -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(server));
    }
    server.getPlayerList().remove(player);
    server.saveEverything(false, true, false);
    if (loader.equals("fabric")) {
      for (ServerLevel level : server.getAllLevels()) {
        ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
      }
    }
    server.unloadLevels();
    if (loader.equals("fabric")) {
      ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
  }

  // ---- chat ----

  // One line per message: "[chat] text", "[chat red] text" when it has one colour, and
  // "[chat] a <red>b</red> c" when the parts differ. The console is "[server]", the action bar "[overlay]".
  private void showChat(ServerPlayer to, Component message, boolean overlay) {
    String kind = to == null ? "server" : overlay ? "overlay" : "chat";
    List<String[]> parts = new ArrayList<>();
    message.visit((style, text) -> {
      TextColor color = style.getColor();
      parts.add(new String[] {color == null ? null : color.serialize(), text});
      return Optional.empty();
    }, net.minecraft.network.chat.Style.EMPTY);
    String first = parts.isEmpty() ? null : parts.get(0)[0];
    boolean oneColor = parts.stream().allMatch(p -> Objects.equals(p[0], first));
    StringBuilder line = new StringBuilder("[").append(kind);
    if (oneColor && first != null) {
      line.append(' ').append(first);
    }
    line.append("] ");
    for (String[] part : parts) {
      if (oneColor || part[0] == null) {
        line.append(part[1]);
      } else {
        line.append('<').append(part[0]).append('>').append(part[1]).append("</").append(part[0]).append('>');
      }
    }
    emit(line.toString());
  }

  // ---- lines ----

  /** Runs one input line as the launcher does and returns the output lines it printed meanwhile. */
  public List<String> run(String line) {
    int before = output.size();
    String text = line.strip();
    try {
      if (text.isEmpty()) {
        return List.of();
      }
      if (stopped) {
        emit("[host] the game has stopped");
      } else if (text.startsWith("/")) {
        server.executeBlocking(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text));
      } else if (text.equals("join")) {
        server.executeBlocking(() -> {
          if (server.getPlayerList().getPlayers().contains(player)) {
            emit("[host] the player is already in the game");
          } else {
            server.getPlayerList().placeNewPlayer(player);
          }
        });
      } else if (text.equals("leave")) {
        server.executeBlocking(() -> {
          if (server.getPlayerList().getPlayers().contains(player)) {
            server.getPlayerList().remove(player);
          } else {
            emit("[host] the player is not in the game");
          }
        });
      } else if (text.startsWith("tab ")) {
        complete(line.stripLeading().substring(4)).forEach(s -> emit("[tab] " + s));
      } else if (text.equals("stop")) {
        stop();
      } else if (text.startsWith("tick ") || text.equals("tick")) {
        int count;
        try {
          count = Integer.parseInt(text.substring(4).strip());
        } catch (NumberFormatException e) {
          emit("[host] usage: tick N");
          return lines(before);
        }
        server.runTicks(count);
      } else if (!Boolean.TRUE.equals(callClientHost("handle", new Class<?>[] {String.class, String.class}, loader, line))) {
        emit("unknown line: " + line);
      }
    } catch (IllegalStateException e) {
      emit("[host] " + e.getMessage());
    }
    return lines(before);
  }

  private List<String> lines(int from) {
    synchronized (output) {
      return new ArrayList<>(output.subList(Math.min(from, output.size()), output.size()));
    }
  }

  /** Tab completion as the chat box asks for it: the suggested texts for a command line ("/backup cr"). */
  public List<String> complete(String line) {
    String command = line.startsWith("/") ? line.substring(1) : line;
    List<String> texts = new ArrayList<>();
    server.executeBlocking(() -> {
      var dispatcher = server.getCommands().getDispatcher();
      var parse = dispatcher.parse(command, player.createCommandSourceStack());
      dispatcher.getCompletionSuggestions(parse).join().getList().forEach(s -> texts.add(s.getText()));
    });
    return texts;
  }

  /** Stops the game: the stopping events on the server thread, then the server thread ends. */
  public synchronized void stop() {
    if (stopped) {
      return;
    }
    stopped = true;
    try {
      server.autoTick = false;
      server.executeBlocking(this::serverStopping);
    } catch (IllegalStateException e) {
      emit("[host] " + e.getMessage());
    } finally {
      server.halt(true);
    }
    emit("[host] server stopped");
  }

  private Object callClientHost(String name, Class<?>[] types, Object... args) {
    Method method;
    try {
      method = Class.forName("host.ClientHost").getMethod(name, types);
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      return null;
    }
    try {
      return method.invoke(null, args);
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
      emit("[host] ClientHost." + name + " failed: " + e.getCause());
    } catch (IllegalAccessException e) {
      emit("[host] ClientHost." + name + " failed: " + e);
    }
    return null;
  }

  // ---- for tests and host helpers ----

  /** Every output line so far. */
  public List<String> output() {
    synchronized (output) {
      return new ArrayList<>(output);
    }
  }

  public String loader() {
    return loader;
  }

  public Path gameDir() {
    return gameDir;
  }

  public Path worldFolder() {
    return worldFolder;
  }

  public MinecraftServer server() {
    return server;
  }

  public ServerPlayer player() {
    return player;
  }

  public boolean isStopped() {
    return stopped;
  }
}
