/*
 * Loads the mod by imitating one loader, chosen by name in load. For Fabric it reads
 * fabric.mod.json from the class path and creates the main and client entrypoints. For Forge and
 * NeoForge it scans the com/galvavan/<port>/ classes for a @Mod("galvavan") class and adds a
 * container for it to ModList. It then calls that class's widest fitting constructor with the mod
 * bus, the container and the client Dist.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/** Loads the mod the way each loader would: Fabric entrypoints, or the @Mod class of Forge and NeoForge. */
final class ModLoader {
  static final String MOD_ID = "galvavan";

  private ModLoader() {}

  static void load(String loader) throws Exception {
    switch (loader) {
      case "fabric" -> loadFabric();
      case "forge" -> loadForge();
      case "neoforge" -> loadNeoForge();
      default -> throw new IllegalArgumentException("unknown loader: " + loader);
    }
  }

  private static ClassLoader classLoader() {
    return Launcher.class.getClassLoader();
  }

  // ---- Fabric: fabric.mod.json, then the "main" and "client" entrypoints ----

  @SuppressWarnings("unchecked")
  private static void loadFabric() throws Exception {
    String text = resource("fabric.mod.json");
    if (text == null) {
      Launcher.out("[host] fabric.mod.json not found on the class path: no Fabric mod loaded");
      return;
    }
    Map<String, Object> json = (Map<String, Object>) Json.parse(text);
    String id = String.valueOf(json.get("id"));
    String version = String.valueOf(json.get("version"));
    FabricLoaderImpl.INSTANCE.addMod(id, version);
    Object entrypoints = json.get("entrypoints");
    Map<String, Object> entries = entrypoints instanceof Map ? (Map<String, Object>) entrypoints : Map.of();
    for (String key : List.of("main", "client")) {
      Object list = entries.get(key);
      if (!(list instanceof List)) {
        continue;
      }
      for (Object entry : (List<Object>) list) {
        String name = entry instanceof Map ? String.valueOf(((Map<String, Object>) entry).get("value")) : String.valueOf(entry);
        Object instance = newEntrypoint(name);
        if (instance == null) {
          continue;
        }
        if (key.equals("main") && instance instanceof ModInitializer main) {
          main.onInitialize();
        } else if (key.equals("client") && instance instanceof ClientModInitializer client) {
          client.onInitializeClient();
        } else {
          Launcher.out("[host] " + key + " entrypoint " + name + " does not implement the entrypoint interface");
        }
      }
    }
    Launcher.out("[host] loaded Fabric mod " + id + " " + version);
  }

  private static Object newEntrypoint(String name) throws Exception {
    // Unlike Fabric Loader, entrypoints written as a method or field reference with :: are not
    // resolved here; they are reported and skipped.
    if (name.contains("::")) {
      Launcher.out("[host] entrypoint " + name + ": only class names are supported");
      return null;
    }
    Class<?> type;
    try {
      type = Class.forName(name, true, classLoader());
    } catch (ClassNotFoundException e) {
      Launcher.out("[host] entrypoint class not found: " + name);
      return null;
    }
    Constructor<?> constructor = type.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  // ---- Forge: the @Mod class under com/galvavan/forge/ ----

  private static void loadForge() throws Exception {
    List<Class<?>> classes = scan("forge");
    Class<?> modClass = null;
    for (Class<?> type : classes) {
      net.minecraftforge.fml.common.Mod mod = type.getAnnotation(net.minecraftforge.fml.common.Mod.class);
      if (mod != null && mod.value().equals(MOD_ID)) {
        modClass = type;
      }
    }
    if (modClass == null) {
      Launcher.out("[host] no @Mod(\"" + MOD_ID + "\") class found under com/galvavan/forge/: no Forge mod loaded");
      return;
    }
    String version = tomlVersion("META-INF/mods.toml");
    net.minecraftforge.fml.ModContainer container = new net.minecraftforge.fml.ModContainer(
        new net.minecraftforge.forgespi.language.IModInfo() {
          @Override
          public String getModId() {
            return MOD_ID;
          }

          @Override
          public ArtifactVersion getVersion() {
            return new ArtifactVersion() {
              @Override
              public String toString() {
                return version;
              }
            };
          }
        });
    net.minecraftforge.fml.ModList.get().add(container);
    net.minecraftforge.eventbus.api.IEventBus modBus = new net.minecraftforge.eventbus.EventBus();
    var context = new net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext(modBus, container);
    // The distribution is always CLIENT here, whatever side the real game would be running.
    construct(modClass, context, modBus, container, net.minecraftforge.api.distmarker.Dist.CLIENT);
    Launcher.out("[host] loaded Forge mod " + MOD_ID + " " + version + " (" + modClass.getName() + ")");
  }

  // ---- NeoForge: the @Mod class, then the @EventBusSubscriber classes on NeoForge.EVENT_BUS ----

  private static void loadNeoForge() throws Exception {
    List<Class<?>> classes = scan("neoforge");
    Class<?> modClass = null;
    for (Class<?> type : classes) {
      net.neoforged.fml.common.Mod mod = type.getAnnotation(net.neoforged.fml.common.Mod.class);
      if (mod != null && mod.value().equals(MOD_ID)) {
        modClass = type;
      }
    }
    if (modClass == null) {
      Launcher.out("[host] no @Mod(\"" + MOD_ID + "\") class found under com/galvavan/neoforge/: no NeoForge mod loaded");
      return;
    }
    String version = tomlVersion("META-INF/neoforge.mods.toml");
    net.neoforged.bus.api.IEventBus modBus = net.neoforged.bus.api.BusBuilder.builder().build();
    net.neoforged.fml.ModContainer container = new net.neoforged.fml.ModContainer(
        new net.neoforged.neoforgespi.language.IModInfo() {
          @Override
          public String getModId() {
            return MOD_ID;
          }

          @Override
          public ArtifactVersion getVersion() {
            return new ArtifactVersion() {
              @Override
              public String toString() {
                return version;
              }
            };
          }
        }, modBus);
    net.neoforged.fml.ModList.get().add(container);
    construct(modClass, modBus, container, net.neoforged.api.distmarker.Dist.CLIENT);
    for (Class<?> type : classes) {
      net.neoforged.fml.common.EventBusSubscriber subscriber =
          type.getAnnotation(net.neoforged.fml.common.EventBusSubscriber.class);
      if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(MOD_ID))
          || !List.of(subscriber.value()).contains(net.neoforged.api.distmarker.Dist.CLIENT)) {
        continue;
      }
      try {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(type);
      } catch (RuntimeException | LinkageError e) {
        Launcher.out("[host] could not register @EventBusSubscriber " + type.getName() + ": " + e);
      }
    }
    Launcher.out("[host] loaded NeoForge mod " + MOD_ID + " " + version + " (" + modClass.getName() + ")");
  }

  /** Calls the constructor that takes the most of the given objects (in any order). */
  private static Object construct(Class<?> type, Object... available) throws Exception {
    Constructor<?> best = null;
    Object[] bestArgs = null;
    for (Constructor<?> constructor : type.getDeclaredConstructors()) {
      Class<?>[] parameters = constructor.getParameterTypes();
      Object[] args = new Object[parameters.length];
      boolean fits = true;
      for (int i = 0; i < parameters.length && fits; i++) {
        fits = false;
        for (Object candidate : available) {
          if (parameters[i].isInstance(candidate)) {
            args[i] = candidate;
            fits = true;
            break;
          }
        }
      }
      if (fits && (best == null || parameters.length > bestArgs.length)) {
        best = constructor;
        bestArgs = args;
      }
    }
    if (best == null) {
      throw new IllegalStateException(type.getName() + " has no constructor the loader can call");
    }
    best.setAccessible(true);
    return best.newInstance(bestArgs);
  }

  // ---- class path helpers ----

  private static String resource(String name) throws IOException {
    try (InputStream in = classLoader().getResourceAsStream(name)) {
      return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String tomlVersion(String name) throws IOException {
    String text = resource(name);
    if (text == null) {
      Launcher.out("[host] " + name + " not found on the class path");
      return "unknown";
    }
    int mods = text.indexOf("[[mods]]");
    Matcher m = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]*)\"").matcher(text);
    // The first version = "..." line at or after [[mods]] is taken as written; unlike FML, a
    // ${file.jarVersion} placeholder is not replaced.
    return m.find(Math.max(mods, 0)) ? m.group(1) : "unknown";
  }

  /** The classes under com/galvavan/<port>/ on the class path (folders and jars), those that load. */
  private static List<Class<?>> scan(String port) throws Exception {
    String prefix = "com/galvavan/" + port + "/";
    List<String> names = new ArrayList<>();
    Enumeration<URL> urls = classLoader().getResources(prefix.substring(0, prefix.length() - 1));
    for (URL url : Collections.list(urls)) {
      if (url.getProtocol().equals("file")) {
        Path dir = Path.of(url.toURI());
        try (Stream<Path> files = Files.walk(dir)) {
          files.filter(f -> f.toString().endsWith(".class"))
              .forEach(f -> names.add(prefix + dir.relativize(f).toString().replace('\\', '/')));
        }
      } else if (url.getProtocol().equals("jar")) {
        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
        for (JarEntry entry : Collections.list(jar.entries())) {
          if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".class")) {
            names.add(entry.getName());
          }
        }
      }
    }
    Collections.sort(names);
    List<Class<?>> classes = new ArrayList<>();
    for (String name : names) {
      String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
      try {
        Class<?> type = Class.forName(className, false, classLoader());
        type.getAnnotations(); // fails here when an annotation type is missing
        classes.add(type);
      } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
        Launcher.out("[host] skipped " + className + ": " + e);
      }
    }
    return classes;
  }
}
