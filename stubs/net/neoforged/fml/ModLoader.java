// Stand-in for NeoForge's net.neoforged.fml.ModLoader.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static Dist dist;
    private static final List<Class<?>> gameBusSubscribers = new ArrayList<>();

    private ModLoader() {
    }

    // The side this process runs as, set by load (null before).
    public static Dist getDist() {
        return dist;
    }

    public static List<ModContainer> load(Dist dist) {
        return load(dist, Path.of(""));
    }

    // Loads every mod whose mods.toml is on the classpath, as the given side, with config files
    // under gameDir/config. A second call first takes the previous mods' subscribers off the game bus.
    public static List<ModContainer> load(Dist dist, Path gameDir) {
        gameBusSubscribers.forEach(NeoForge.EVENT_BUS::unregister);
        gameBusSubscribers.clear();
        ModLoader.dist = dist;
        List<ModContainer> mods = new ArrayList<>();
        try {
            ClassLoader loader = ModLoader.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                List<Class<?>> annotated = scanAnnotatedClasses(url, loader);
                List<Config> modEntries = toml.get("mods");
                for (Config entry : modEntries) {
                    String modId = entry.get("modId");
                    ModContainer container = new ModContainer(modId, String.valueOf(entry.<Object>get("version")));
                    construct(container, annotated, dist);
                    for (Class<?> cls : annotated)
                        registerSubscriber(container, cls, modId, modEntries.indexOf(entry) == 0, dist);
                    mods.add(container);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.start();
        for (ModContainer mod : mods)
            for (ModConfig config : mod.getConfigs())
                config.load(gameDir.resolve("config"));
        // Each mod here gets all of its lifecycle events before the next mod gets any, while FML
        // posts one event to every mod before moving on to the next.
        for (ModContainer mod : mods) {
            IEventBus bus = mod.getEventBus();
            bus.post(new FMLCommonSetupEvent());
            if (dist == Dist.CLIENT)
                bus.post(new FMLClientSetupEvent());
            bus.post(new RegisterPayloadHandlersEvent());
            if (dist == Dist.CLIENT)
                bus.post(new EntityRenderersEvent.RegisterRenderers());
        }
        return mods;
    }

    // The @Mod class takes its constructor's parameters by type: the mod bus, the container, the side.
    private static void construct(ModContainer container, List<Class<?>> annotated, Dist dist) {
        for (Class<?> cls : annotated) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(container.getModId()))
                continue;
            // This takes the first public constructor and passes null for a parameter of any other
            // type, while FML requires exactly one public constructor and rejects unsupported
            // parameter types.
            Constructor<?> constructor = cls.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(type -> type == IEventBus.class ? container.getEventBus()
                            : type == ModContainer.class ? container
                            : type == Dist.class ? dist
                            : null)
                    .toArray();
            try {
                constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                // Loading stops at the first failing mod, while FML gathers the loading issues of
                // all mods and reports them together.
                throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e);
            }
            return;
        }
        throw new IllegalStateException("No @Mod class for mod id " + container.getModId());
    }

    // A subscriber without a modid belongs to the first mod of its mods.toml. Client-only ones
    // are skipped on a dedicated server. The bus refuses listeners of the wrong kind of event.
    private static void registerSubscriber(ModContainer container, Class<?> cls, String modId, boolean firstMod, Dist dist) {
        EventBusSubscriber subscriber = cls.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null || !(subscriber.modid().equals(modId) || subscriber.modid().isEmpty() && firstMod)
                || !Arrays.asList(subscriber.value()).contains(dist))
            return;
        boolean modBus = subscriber.bus() == EventBusSubscriber.Bus.MOD;
        try {
            (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(cls);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Mod " + modId + ": cannot register " + cls.getName() + " on the "
                    + subscriber.bus() + " bus: " + e.getMessage(), e);
        }
        if (!modBus)
            gameBusSubscribers.add(cls);
    }

    // Lists the classes in the folder or jar holding the mods.toml whose bytes name @Mod or
    // @EventBusSubscriber (as FML's scan of the mod file), and loads only those.
    private static List<Class<?>> scanAnnotatedClasses(URL modsToml, ClassLoader loader) throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries()))
                    if (entry.getName().endsWith(".class"))
                        try (InputStream in = jar.getInputStream(entry)) {
                            addIfAnnotated(classes, entry.getName(), in.readAllBytes(), loader);
                        }
            }
        } else {
            Path root;
            try {
                root = Path.of(modsToml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : files)
                addIfAnnotated(classes, root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file), loader);
        }
        return classes;
    }

    private static void addIfAnnotated(List<Class<?>> classes, String fileName, byte[] bytes, ClassLoader loader) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.contains("Lnet/neoforged/fml/common/Mod;") && !text.contains("Lnet/neoforged/fml/common/EventBusSubscriber;"))
            return;
        String name = fileName.substring(0, fileName.length() - ".class".length()).replace('/', '.');
        try {
            classes.add(Class.forName(name, false, loader));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        }
    }
}
