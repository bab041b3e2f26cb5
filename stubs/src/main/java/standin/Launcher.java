// Stand-in host launcher (no real counterpart): does the hosts' part and no more. bootMod() loads the mod as
// NeoForge, TLM and JEI would (constructs the @Mod class with a mod bus and a ModContainer, registers
// @EventBusSubscriber classes, posts the registration events, lets TLM and JEI load their annotated classes);
// start(Path) starts an integrated server on a world folder with one player and one maid the player owns;
// tick, runCommand and stop drive it; main() does all of that from standard input.
package standin;

import com.github.tartaricacid.touhoulittlemaid.TouhouLittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import mezz.jei.api.JeiHost;
import mezz.jei.api.JeiPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    /** The package whose compiled classes are scanned for the hosts' annotations. */
    private static final String MOD_PACKAGE = "com/daltedex/maid";
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes(
            ("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    /** Where the launcher keeps the level's time and the maid between runs, inside the world folder. */
    private static final String WORLD_FILE = "standin_world.dat";

    private static Booted booted;

    private final Path worldDir;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final EntityMaid maid;
    private boolean stopped;

    /** What bootMod() found and made; readable by tests. */
    public record Booted(ModContainer container, Object mod) {
    }

    private Launcher(Path worldDir, MinecraftServer server, ServerPlayer player, EntityMaid maid) {
        this.worldDir = worldDir;
        this.server = server;
        this.player = player;
        this.maid = maid;
    }

    /** Loads the mod once per JVM; later calls return what the first one made. */
    public static synchronized Booted bootMod() {
        if (booted != null) {
            return booted;
        }
        List<Class<?>> classes = scanModClasses();
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        List<Class<?>> maidExtensions = new ArrayList<>();
        List<Class<?>> jeiPlugins = new ArrayList<>();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                // FML accepts several @Mod classes with distinct ids in one mod file; this
                // launcher treats a second one as an error.
                if (modClass != null) {
                    throw new IllegalStateException("Two @Mod classes: " + modClass + " and " + type);
                }
                modClass = type;
            }
            if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                subscribers.add(type);
            }
            if (type.isAnnotationPresent(LittleMaidExtension.class)) {
                maidExtensions.add(type);
            }
            if (type.isAnnotationPresent(JeiPlugin.class)) {
                jeiPlugins.add(type);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod class under " + MOD_PACKAGE);
        }
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer container = new ModContainer();
        ModList.get().markLoaded(modId);
        Object mod = construct(modClass, modBus, container);

        // The stand-in host is an integrated client and server in one JVM, so both dists load.
        for (Class<?> subscriber : subscribers) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (!annotation.modid().isEmpty() && !annotation.modid().equals(modId)) {
                continue;
            }
            if (!Arrays.asList(annotation.value()).contains(Dist.CLIENT)
                    && !Arrays.asList(annotation.value()).contains(Dist.DEDICATED_SERVER)) {
                continue;
            }
            IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
            bus.register(subscriber);
        }

        // NeoForge posts RegisterEvent once per registry; this single post resolves every
        // DeferredRegister on the mod bus at once, whatever registry it targets.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        TouhouLittleMaid.loadExtensions(maidExtensions);
        RegisterMenuScreensEvent menuScreens = new RegisterMenuScreensEvent();
        modBus.post(menuScreens);
        // TLM's client binds its own maid screen on its own mod bus; here it gets the same event.
        MaidMainContainerGui.registerScreens(menuScreens);
        JeiHost.load(jeiPlugins);
        booted = new Booted(container, mod);
        return booted;
    }

    /** Boots the mod if needed and starts a server on the world folder with the player and the maid. */
    public static Launcher start(Path worldDir) {
        bootMod();
        Path world = worldDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MinecraftServer server = new MinecraftServer(world);
        // The server runs on the calling thread, so server ticks, client ticks and commands all
        // share one thread; the game runs an integrated server on its own thread, apart from the
        // client's.
        server.setServerThread(Thread.currentThread());
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setSingleplayerServer(server);
        if (world.getParent() != null) {
            minecraft.gameDirectory = world.getParent().toFile();
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, PLAYER_UUID, PLAYER_NAME);
        player.setPos(0.5D, 64.0D, 0.5D);
        Level clientLevel = new Level(true);
        Player clientPlayer = new Player(clientLevel, PLAYER_UUID, PLAYER_NAME);
        clientPlayer.setPos(player.getX(), player.getY(), player.getZ());
        minecraft.level = clientLevel;
        minecraft.player = clientPlayer;
        server.getPlayerList().placeNewPlayer(player);

        EntityMaid maid = loadWorld(world, level);
        level.addFreshEntity(maid);
        // The client sees the same maid object (its twin would only mirror it).
        clientLevel.addFreshEntity(maid);

        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Launcher(world, server, player, maid);
    }

    private static EntityMaid loadWorld(Path world, ServerLevel level) {
        EntityMaid maid = new EntityMaid(level);
        Path file = world.resolve(WORLD_FILE);
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.read(file);
                level.setGameTime(root.getLong("GameTime"));
                level.setDayTime(root.getLong("DayTime"));
                CompoundTag tag = root.getCompound("maid");
                maid.setUUID(tag.getUUID("UUID"));
                maid.setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
                maid.readAdditionalSaveData(tag);
                return maid;
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        maid.setPos(2.5D, 64.0D, 0.5D);
        maid.setOwnerUUID(PLAYER_UUID);
        return maid;
    }

    private void saveWorld() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("UUID", maid.getUUID());
        tag.putDouble("X", maid.getX());
        tag.putDouble("Y", maid.getY());
        tag.putDouble("Z", maid.getZ());
        maid.addAdditionalSaveData(tag);
        CompoundTag root = new CompoundTag();
        root.put("maid", tag);
        root.putLong("GameTime", server.overworld().getGameTime());
        root.putLong("DayTime", server.overworld().getDayTime());
        try {
            NbtIo.write(root, worldDir.resolve(WORLD_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs n server ticks, each followed by a client tick (screen tick and ClientTickEvent). */
    public void tick(int n) {
        checkRunning();
        for (int i = 0; i < n; i++) {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            Minecraft.getInstance().tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Runs a command line (with or without the leading slash) as the player; returns the command's result. */
    public int runCommand(String line) {
        checkRunning();
        CommandSourceStack source = new CommandSourceStack(server, player);
        int result = server.getCommands().performPrefixedCommand(source, line);
        // Tasks the command queued on the server run here, at once, instead of waiting for the
        // next server tick as they would in the game.
        server.runAllTasks();
        return result;
    }

    /**
     * Stops the server as the game does: ServerStoppingEvent, players leave, saved data is written, the
     * remaining entities unload (EntityLeaveLevelEvent), ServerStoppedEvent.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.runAllTasks();
        saveWorld();
        for (ServerPlayer online : new ArrayList<>(server.getPlayerList().getPlayers())) {
            server.getPlayerList().remove(online);
        }
        server.saveAllData();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.entitySnapshot()) {
                level.removeEntity(entity);
                entity.setRemovedQuietly();
            }
        }
        server.halt();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        minecraft.player = null;
        minecraft.level = null;
        minecraft.setSingleplayerServer(null);
        stopped = true;
    }

    private void checkRunning() {
        if (stopped) {
            throw new IllegalStateException("The server has stopped");
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ServerPlayer player() {
        return player;
    }

    public EntityMaid maid() {
        return maid;
    }

    public Path worldDir() {
        return worldDir;
    }

    /** Every system message the player was sent so far, as plain strings. */
    public List<String> messages() {
        List<String> out = new ArrayList<>();
        for (Component message : player.getMessages()) {
            out.add(message.getString());
        }
        return out;
    }

    /** Boots, starts on ./run/world, reads command lines from standard input and prints what the player is sent. */
    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        Launcher launcher = start(world);
        launcher.tick(20);
        System.out.println("Stand-in server started on " + launcher.worldDir() + " with player " + PLAYER_NAME
                + " and maid " + launcher.maid().getUUID() + ".");
        System.out.println("Type a command such as /tlm_afn reject <uuid>, 'tick <n>', or 'stop'.");
        int printed = printNewMessages(launcher, 0);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop") || line.equals("quit") || line.equals("exit")) {
                break;
            }
            try {
                if (line.startsWith("tick")) {
                    String count = line.substring(4).strip();
                    launcher.tick(count.isEmpty() ? 1 : Integer.parseInt(count));
                } else {
                    launcher.runCommand(line);
                    launcher.tick(1);
                }
            } catch (RuntimeException failure) {
                System.out.println("Error: " + failure);
            }
            printed = printNewMessages(launcher, printed);
        }
        launcher.stop();
        System.out.println("Stand-in server stopped; saved data is in " + launcher.worldDir() + ".");
    }

    private static int printNewMessages(Launcher launcher, int alreadyPrinted) {
        List<String> messages = launcher.messages();
        for (int i = alreadyPrinted; i < messages.size(); i++) {
            System.out.println(messages.get(i));
        }
        return messages.size();
    }

    private static Object construct(Class<?> modClass, IEventBus modBus, ModContainer container) {
        for (Constructor<?> constructor : modClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            boolean usable = true;
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] == IEventBus.class) {
                    arguments[i] = modBus;
                } else if (parameters[i] == ModContainer.class) {
                    arguments[i] = container;
                } else if (parameters[i] == Dist.class) {
                    // The mod always sees Dist.CLIENT here, as in an integrated client; FML passes
                    // whichever dist is actually running.
                    arguments[i] = Dist.CLIENT;
                } else {
                    usable = false;
                }
            }
            if (!usable) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(arguments);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("The mod's constructor failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No usable constructor in " + modClass);
    }

    /** Loads (without initialising) every class compiled under the mod's package, from the classes directory. */
    private static List<Class<?>> scanModClasses() {
        ClassLoader loader = Launcher.class.getClassLoader();
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(MOD_PACKAGE);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                // Only directory roots are walked, so a mod package packed in a jar yields no
                // classes here, while FML scans mod jars as well.
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    Path base = dir;
                    for (String ignored : MOD_PACKAGE.split("/")) {
                        base = base.getParent();
                    }
                    Path root = base;
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(file -> file.toString().endsWith(".class"))
                                .forEach(file -> names.add(className(root.relativize(file).toString())));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith("module-info") || name.endsWith("package-info")) {
                continue;
            }
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // A class whose optional host is absent cannot be inspected; the hosts skip it too.
            }
        }
        return classes;
    }

    private static String className(String path) {
        return path.replace('\\', '/').replace('/', '.').substring(0, path.length() - ".class".length());
    }
}
