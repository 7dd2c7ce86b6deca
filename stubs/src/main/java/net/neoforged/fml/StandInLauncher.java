// Stand-in for the start that NeoForge/FML do at launch (not the loader's code): finds the mod by META-INF/neoforge.mods.toml,
// constructs its @Mod classes for the side, subscribes its @EventBusSubscriber classes, fills the registries, registers
// payloads, posts the client registration events, loads the configs, and reports what was registered.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInLauncher {
    private static final String METADATA = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    /** What a start produced: the side, the mod, its bus and container, and the registrations (registry id -> entry ids, in order). */
    public record Loaded(Dist dist, String modId, IEventBus modBus, ModContainer container,
                         Map<ResourceLocation, List<ResourceLocation>> registered, List<ResourceLocation> payloads,
                         List<KeyMapping> keyMappings, Map<ResourceLocation, String> screens, List<ResourceLocation> renderers) {
        /** The targets registered on NeoForge.EVENT_BUS (handler objects, subscriber classes, lambdas), read from the served bus. */
        public List<Object> gameBusListeners() { return listenerTargets(NeoForge.EVENT_BUS); }
    }

    private static Loaded loaded;

    private StandInLauncher() {}

    /**
     * Loads the mod once per class loader for that physical side and returns what was registered; a second call for the same
     * side returns the same result. The mod's registries and handlers are static, so the other side needs a fresh class
     * loader (reportInFreshLoader) or JVM.
     */
    public static synchronized Loaded start(Dist dist) {
        if (loaded != null) {
            if (loaded.dist() == dist) return loaded;
            throw new IllegalStateException("The mod is already loaded as " + loaded.dist() + " in this class loader; use reportInFreshLoader or another JVM for " + dist);
        }
        try {
            loaded = load(dist);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load the mod: " + e, e);
        }
        return loaded;
    }

    private static Loaded load(Dist dist) throws ReflectiveOperationException, IOException {
        FMLEnvironment.dist = dist;
        // The served bus logs through log4j-api; with no log4j implementation present, use log4j's own simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        URL metadata = loader.getResource(METADATA);
        if (metadata == null) throw new IllegalStateException("No " + METADATA + " on the class path");
        String toml;
        try (InputStream in = metadata.openStream()) { toml = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        Matcher m = MOD_ID.matcher(toml);
        if (!m.find()) throw new IllegalStateException("No modId in " + metadata);
        String modId = m.group(1);

        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames(metadata)) classes.add(Class.forName(name, false, loader));
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus);

        // @Mod classes for this side; the ones for both sides first.
        List<Class<?>> mods = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId)
                        && Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(dist))
                .sorted(Comparator.comparingInt((Class<?> c) -> -c.getAnnotation(Mod.class).dist().length).thenComparing(Class::getName))
                .toList();
        if (mods.isEmpty()) throw new IllegalStateException("No @Mod(\"" + modId + "\") class for " + dist);
        for (Class<?> mod : mods) construct(mod, modBus, container, dist);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId)) && Arrays.asList(sub.value()).contains(dist)) {
                subscribe(c, sub.bus() == EventBusSubscriber.Bus.MOD, modBus);
            }
        }
        // No config files here: every registered config is loaded with its default values.
        for (ModConfig config : container.getConfigs()) config.getSpec().load();

        Map<ResourceLocation, List<ResourceLocation>> registered = new LinkedHashMap<>();
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(Registries.BLOCK, Registries.ITEM,
                Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB,
                NeoForgeRegistries.Keys.CONDITION_CODECS));
        NeoForgeRegistries.CONDITION_SERIALIZERS.size(); // makes the NeoForge registry known to BuiltInRegistries
        for (Registry<?> r : BuiltInRegistries.all()) if (!order.contains(r.key())) order.add(r.key());
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = BuiltInRegistries.byKey(key);
            if (registry == null) throw new IllegalStateException("No registry " + key.location());
            registered.put(key.location(), modBus.post(new RegisterEvent(key, registry)).getRegistered());
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        List<ResourceLocation> payloads = new ArrayList<>(PayloadRegistrar.registered().keySet());

        List<KeyMapping> keys = List.of();
        Map<ResourceLocation, String> screens = new LinkedHashMap<>();
        List<ResourceLocation> renderers = new ArrayList<>();
        if (dist == Dist.CLIENT) {
            keys = modBus.post(new RegisterKeyMappingsEvent()).getMappings();
            modBus.post(new RegisterMenuScreensEvent());
            MenuScreens.registered().forEach((type, factory) -> screens.put(BuiltInRegistries.MENU.getKey(type),
                    factory.getClass().getName().replaceAll("\\$\\$Lambda.*", "")));
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            EntityRenderers.registered().keySet().forEach(type -> renderers.add(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        }
        return new Loaded(dist, modId, modBus, container, Collections.unmodifiableMap(registered),
                List.copyOf(payloads), keys, Collections.unmodifiableMap(screens), List.copyOf(renderers));
    }

    /** Calls the @Mod class's constructor with the arguments it asks for (IEventBus, ModContainer, Dist). */
    private static void construct(Class<?> mod, IEventBus modBus, ModContainer container, Dist dist) throws ReflectiveOperationException {
        Constructor<?> ctor = mod.getDeclaredConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = ctor.getParameterTypes()[i];
            if (type == IEventBus.class) args[i] = modBus;
            else if (type == ModContainer.class) args[i] = container;
            else if (type == Dist.class) args[i] = dist;
            else throw new IllegalStateException(mod.getName() + " asks for an unknown constructor argument " + type.getName());
        }
        ctor.setAccessible(true);
        ctor.newInstance(args);
    }

    /** Adds each static @SubscribeEvent method: to the mod bus when bus = MOD or its event is a mod-bus event, else to NeoForge.EVENT_BUS. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> owner, boolean modBusOnly, IEventBus modBus) {
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = modBusOnly || IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(sub.priority(), sub.receiveCanceled(), (Class<Event>) type, event -> {
                try {
                    method.invoke(null, event);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error err) throw err;
                    throw new RuntimeException(method + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The class names in the directory or jar that holds the metadata file. */
    private static List<String> classNames(URL metadata) throws IOException {
        List<String> names = new ArrayList<>();
        if (metadata.getProtocol().equals("jar")) {
            ((JarURLConnection) metadata.openConnection()).getJarFile().stream()
                    .map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
        } else {
            Path root;
            try {
                root = Path.of(metadata.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(root.relativize(p).toString()));
            }
        }
        return names.stream().map(n -> n.replace('\\', '/').replaceAll("\\.class$", "").replace('/', '.'))
                .filter(n -> !n.endsWith("module-info") && !n.endsWith("package-info")).sorted().toList();
    }

    /** Reads the served bus's table of registered targets (net.neoforged:bus 8.0.5 keeps it in the private field "listeners"). */
    private static List<Object> listenerTargets(IEventBus bus) {
        try {
            Field field = bus.getClass().getDeclaredField("listeners");
            field.setAccessible(true);
            return List.copyOf(((Map<?, ?>) field.get(bus)).keySet());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the listeners of " + bus.getClass(), e);
        }
    }

    /** A readable report of a start. */
    public static String report(Loaded l) {
        StringBuilder out = new StringBuilder("== " + l.modId() + " loaded on " + l.dist() + " ==\n");
        l.registered().forEach((registry, ids) -> {
            out.append(registry).append(": ").append(ids.size()).append('\n');
            ids.forEach(id -> out.append("  ").append(id).append('\n'));
        });
        out.append("payloads: ").append(l.payloads().size()).append('\n');
        PayloadRegistrar.registered().values().forEach(r -> out.append("  ").append(r.type().id())
                .append(r.toServer() ? " (to server" : " (to client").append(", protocol ").append(r.version()).append(")\n"));
        out.append("configs: ");
        l.container().getConfigs().forEach(c -> out.append(c.getType()).append(' ').append(c.getFileName())
                .append(" (").append(c.getSpec().getValues().size()).append(" values, defaults) "));
        out.append("\ngame bus listeners: ").append(l.gameBusListeners().size()).append('\n');
        l.gameBusListeners().stream().map(t -> t instanceof Class<?> c ? c.getName() + " (static)"
                : t.getClass().getName().replaceAll("\\$\\$Lambda.*", " (lambda)")).sorted()
                .forEach(name -> out.append("  ").append(name).append('\n'));
        if (l.dist() == Dist.CLIENT) {
            out.append("key mappings: ").append(l.keyMappings().size()).append('\n');
            l.keyMappings().forEach(k -> out.append("  ").append(k.getName()).append(" = ")
                    .append(k.getKey().getDisplayName().getString()).append(" [").append(k.getCategory()).append("]\n"));
            out.append("screens: ").append(l.screens().size()).append('\n');
            l.screens().forEach((menu, by) -> out.append("  ").append(menu).append(" <- registered by ").append(by).append('\n'));
            out.append("entity renderers: ").append(l.renderers().size()).append(' ').append(l.renderers()).append('\n');
            out.append("config screen factory: ").append(l.container().getCustomExtension(IConfigScreenFactory.class).isPresent()).append('\n');
        }
        return out.toString();
    }

    /** Starts the side in this class loader and returns the report (called through a fresh class loader by reportInFreshLoader). */
    public static String startAndReport(String dist) { return report(start(Dist.valueOf(dist))); }

    /** Loads the mod for a side in a new class loader over the same class path, so each side starts clean; returns the report. */
    public static String reportInFreshLoader(Dist dist) throws Exception {
        ClassLoader own = StandInLauncher.class.getClassLoader();
        URL[] urls;
        if (own instanceof URLClassLoader u) urls = u.getURLs();
        else {
            String[] parts = System.getProperty("java.class.path").split(java.io.File.pathSeparator);
            urls = new URL[parts.length];
            for (int i = 0; i < parts.length; i++) urls[i] = Path.of(parts[i]).toUri().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(fresh);
            return (String) Class.forName(StandInLauncher.class.getName(), true, fresh)
                    .getMethod("startAndReport", String.class).invoke(null, dist.name());
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Starts the mod as server, then as client (each in a fresh class loader), and prints what was registered. Args: server|client to pick one. */
    public static void main(String[] args) throws Exception {
        List<Dist> sides = args.length == 0 ? List.of(Dist.DEDICATED_SERVER, Dist.CLIENT)
                : Arrays.stream(args).map(a -> a.toLowerCase().startsWith("c") ? Dist.CLIENT : Dist.DEDICATED_SERVER).toList();
        for (Dist side : sides) System.out.println(reportInFreshLoader(side));
    }
}
