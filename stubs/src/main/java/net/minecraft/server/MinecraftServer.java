package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft's MinecraftServer, as the integrated server of a single-player game: a server
 * thread that ticks 20 times a second (when autoTick is on) and runs queued tasks between ticks, the
 * player list, the command dispatcher, the world folder and three levels (which hold no chunks).
 * The public fields and the members marked "host" are for the launcher in host/, standing in for the
 * loaders' patches of the real class.
 */
public class MinecraftServer implements CommandSource, Executor {
  private static final long TICK_NANOS = 50_000_000L;

  /** Host: shows a chat message to a player (null: the server console). */
  @FunctionalInterface
  public interface ChatView {
    void show(ServerPlayer player, Component message, boolean overlay);
  }

  /** Host: run at the start and end of every tick (the loader's tick events). */
  public volatile Consumer<MinecraftServer> tickStartHook = server -> {};
  public volatile Consumer<MinecraftServer> tickEndHook = server -> {};
  /** Host: where chat goes. */
  public volatile ChatView chatView = (player, message, overlay) -> {};
  /** Host: when true the server ticks 20 times a second by itself. */
  public volatile boolean autoTick;

  private final Path worldFolder;
  private final Map<ResourceKey<Level>, ServerLevel> levels = Collections.synchronizedMap(new LinkedHashMap<>());
  private final PlayerList playerList = new PlayerList(this);
  private final Commands commands = new Commands();
  private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
  private volatile Thread serverThread;
  private volatile boolean running;
  private volatile boolean stopped;
  private volatile int tickCount;

  public MinecraftServer(Path serverDirectory, String worldName) {
    this.worldFolder = serverDirectory.resolve("saves").resolve(worldName);
  }

  /** Host: starts the server thread. */
  public void startServer() {
    running = true;
    serverThread = new Thread(this::runServer, "Server thread");
    serverThread.setDaemon(true);
    serverThread.start();
  }

  private void runServer() {
    long nextTick = System.nanoTime();
    try {
      while (running) {
        long now = System.nanoTime();
        if (!autoTick) {
          nextTick = now + TICK_NANOS;
        } else if (now >= nextTick) {
          tickServer(() -> true);
          nextTick += TICK_NANOS;
          if (now - nextTick > 40 * TICK_NANOS) {
            nextTick = now; // too far behind: skip the missed ticks
          }
          continue;
        }
        Runnable task = tasks.poll(Math.max(0, nextTick - now), TimeUnit.NANOSECONDS);
        if (task != null) {
          runTask(task);
          runAllTasks();
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Throwable crash) {
      System.err.println("The server crashed:");
      crash.printStackTrace();
    } finally {
      running = false;
      stopped = true;
    }
  }

  private static void runTask(Runnable task) {
    try {
      task.run();
    } catch (RuntimeException e) {
      System.err.println("Error executing task on Server");
      e.printStackTrace();
    }
  }

  public void runAllTasks() {
    Runnable task;
    while ((task = tasks.poll()) != null) {
      runTask(task);
    }
  }

  public void tickServer(BooleanSupplier hasTimeLeft) {
    tickStartHook.accept(this);
    tickCount++;
    tickEndHook.accept(this);
  }

  /** Host: runs count ticks now on the server thread, tasks in between. */
  public void runTicks(int count) {
    executeBlocking(() -> {
      for (int i = 0; i < count; i++) {
        tickServer(() -> true);
        runAllTasks();
      }
    });
  }

  public boolean isSameThread() {
    return Thread.currentThread() == serverThread;
  }

  @Override
  public void execute(Runnable task) {
    if (isSameThread() || stopped) {
      task.run();
    } else {
      tasks.add(task);
    }
  }

  public CompletableFuture<Void> submit(Runnable task) {
    return submit(() -> {
      task.run();
      return null;
    });
  }

  public <V> CompletableFuture<V> submit(Supplier<V> task) {
    CompletableFuture<V> future = new CompletableFuture<>();
    execute(() -> {
      try {
        future.complete(task.get());
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    });
    return future;
  }

  /** Runs the task on the server thread and waits for it; its exceptions are thrown here. */
  public void executeBlocking(Runnable task) {
    if (isSameThread()) {
      task.run();
      return;
    }
    if (!running) {
      throw new IllegalStateException("The server is not running");
    }
    CompletableFuture<Void> future = submit(task);
    while (true) {
      try {
        future.get(100, TimeUnit.MILLISECONDS);
        return;
      } catch (TimeoutException e) {
        if (!running) {
          throw new IllegalStateException("The server stopped");
        }
      } catch (ExecutionException e) {
        if (e.getCause() instanceof RuntimeException runtime) {
          throw runtime;
        }
        if (e.getCause() instanceof Error error) {
          throw error;
        }
        throw new RuntimeException(e.getCause());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }
    }
  }

  /** Stops the server thread; with waitForShutdown, waits until it has ended. */
  public void halt(boolean waitForShutdown) {
    running = false;
    Thread thread = serverThread;
    if (waitForShutdown && thread != null && !isSameThread()) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public PlayerList getPlayerList() {
    return playerList;
  }

  public Commands getCommands() {
    return commands;
  }

  public CommandSourceStack createCommandSourceStack() {
    return new CommandSourceStack(this, overworld(), 4, "Server", Component.literal("Server"), this, null);
  }

  public Path getWorldPath(LevelResource resource) {
    return worldFolder.resolve(resource.getId()).normalize();
  }

  // ---- levels ----

  /** Creates fresh levels for the three dimensions, replacing any listed (also after a restore closed them). */
  public void loadLevel() {
    synchronized (levels) {
      levels.clear();
      for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
        levels.put(key, new ServerLevel(this, key));
      }
    }
  }

  /** Stand-in only: closes every level and empties the level list (players keep their old level objects). */
  public void unloadLevels() {
    for (ServerLevel level : getAllLevels()) {
      try {
        level.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    levels.clear();
  }

  public Iterable<ServerLevel> getAllLevels() {
    synchronized (levels) {
      return new ArrayList<>(levels.values());
    }
  }

  public ServerLevel getLevel(ResourceKey<Level> dimension) {
    return levels.get(dimension);
  }

  public ServerLevel overworld() {
    return levels.get(Level.OVERWORLD);
  }

  public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
    for (ServerLevel level : getAllLevels()) {
      if (!level.isClosed()) {
        level.save(null, flush, false);
      }
    }
    try {
      Files.createDirectories(worldFolder);
      Files.writeString(getWorldPath(LevelResource.LEVEL_DATA_FILE),
          "level data (stand-in)\nticks=" + tickCount + "\n", StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return true;
  }

  public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
    return saveAllChunks(suppressLog, flush, force);
  }

  // ---- chat ----

  /** Host: delivers a chat message (called by ServerPlayer). */
  public void showChat(ServerPlayer player, Component message, boolean overlay) {
    chatView.show(player, message, overlay);
  }

  @Override
  public void sendSystemMessage(Component message) {
    chatView.show(null, message, false);
  }

  @Override
  public boolean acceptsSuccess() {
    return true;
  }

  @Override
  public boolean acceptsFailure() {
    return true;
  }
}
