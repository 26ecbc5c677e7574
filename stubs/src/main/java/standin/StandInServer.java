/*
 * The stand-in game server: does the host's part for the plugin and no more. It lays out a server
 * folder, loads plugins by their plugin.yml (each in its own class loader, data folder
 * plugins/<name>/), enables the chosen stand-in plugins and then the plugin, and runs one main
 * thread that ticks 20 times a second and takes a typed line every 5 ticks. Events go to the
 * @EventHandler methods by priority. What players see and what plugins log is printed.
 * Tests drive the same server in-process through start, load, type, tick and stop.
 *
 * Typed lines: join NAME, quit NAME, chat NAME TEXT, click NAME SLOT, console COMMAND,
 * tab NAME LINE, papi NAME TEXT, stop.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server, PluginManager {

    private record Listening(Plugin plugin, Listener listener, Method method, EventHandler how) {
    }

    private final File folder;
    private final Tasks tasks = new Tasks();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listening> listeners = new ArrayList<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    private final Map<StandInPlayer, String> shown = new HashMap<>();
    private final List<String> output = new ArrayList<>();
    private volatile boolean running = true;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    private StandInServer(File folder) {
        this.folder = folder;
        new File(folder, "plugins").mkdirs();
    }

    /** The stand-in plugins, in the order they are enabled: PlaceholderAPI before those that use it. */
    private static final List<String> STAND_INS = List.of("PlaceholderAPI", "LuckPerms", "SKTpa");

    /** A server in that folder, with the named stand-in plugins enabled. */
    public static StandInServer start(File folder, String... standIns) {
        List<String> chosen = Arrays.asList(standIns);
        if (!STAND_INS.containsAll(chosen)) throw new IllegalArgumentException("The stand-in plugins are " + STAND_INS + ".");
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        for (String name : STAND_INS) {
            if (chosen.contains(name)) server.load(StandInServer.class.getResourceAsStream("/standin/" + name + ".yml"), StandInServer.class.getClassLoader());
        }
        return server;
    }

    /** Loads the plugin whose plugin.yml this is, from that class loader, and enables it. */
    public JavaPlugin load(InputStream pluginYml, ClassLoader loader) {
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + description.getName(), e);
        }
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, aliases) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            List<String> labels = new ArrayList<>(aliases);
            labels.add(name);
            for (String label : labels) {
                commands.put(label.toLowerCase(Locale.ROOT), command);
                commands.put((description.getName() + ":" + label).toLowerCase(Locale.ROOT), command);
            }
        });
        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        try {
            // Each plugin is enabled as soon as it loads, with no onLoad step; Bukkit loads every
            // plugin first and enables them afterwards.
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + description.getName(), e);
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** Loads a plugin jar by the plugin.yml inside it. */
    public JavaPlugin loadJar(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        try (JarFile file = new JarFile(jar)) {
            return load(file.getInputStream(file.getEntry("plugin.yml")), loader);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    /** Everything printed so far: log lines, what players saw, answers to typed lines. */
    public List<String> output() {
        return output;
    }

    static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    Tasks tasks() {
        return tasks;
    }

    /** A player's permission table: node to value; the permission stand-in writes it. */
    public Map<String, Boolean> permissions(UUID player) {
        return permissions.computeIfAbsent(player, id -> new HashMap<>());
    }

    Map<UUID, Map<String, Boolean>> allPermissions() {
        return permissions;
    }

    /** An online player, or null. */
    public StandInPlayer player(String name) {
        return online.get(name);
    }

    // ------------------------------------------------------------------
    //  the main thread
    // ------------------------------------------------------------------

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tasks.tick();
            showInventories();
        }
    }

    /** Runs one typed line. */
    public void type(String line) {
        print("> " + line);
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] named = rest.split(" ", 2);
        String text = named.length > 1 ? named[1] : "";
        StandInPlayer player = online.get(named[0]);
        switch (words[0]) {
            case "join" -> join(named[0]);
            case "stop" -> stop();
            case "console" -> {
                if (!dispatchCommand(console, rest)) print("[console] Unknown command: " + rest);
            }
            case "papi" -> papi(named[0], text);
            case "quit", "chat", "click", "tab" -> {
                if (player == null) print(named[0] + " is not online.");
                else if (words[0].equals("quit")) quit(player);
                else if (words[0].equals("chat")) chat(player, text);
                else if (words[0].equals("click")) click(player, text);
                else tab(player, text);
            }
            default -> print("Typed lines: join NAME, quit NAME, chat NAME TEXT, click NAME SLOT,"
                    + " console COMMAND, tab NAME LINE, papi NAME TEXT, stop");
        }
        showInventories();
    }

    private void join(String name) {
        if (online.containsKey(name)) {
            print(name + " is online already.");
            return;
        }
        // No PlayerJoinEvent is called, so listeners never see a join, unlike on a Bukkit server.
        StandInPlayer player = new StandInPlayer(this, name);
        online.put(name, player);
        print(name + " joined the game (" + player.getUniqueId() + ").");
    }

    private void quit(StandInPlayer player) {
        // No InventoryCloseEvent or PlayerQuitEvent is called here, though a Bukkit server calls
        // both.
        player.closeInventory();
        player.online = false;
        online.remove(player.getName());
        print(player.getName() + " left the game.");
    }

    private void chat(StandInPlayer player, String text) {
        if (!text.startsWith("/")) {
            // Plain chat goes straight to every online player with no chat event, where Bukkit
            // calls AsyncPlayerChatEvent first.
            online.values().forEach(p -> p.see("chat: <" + player.getName() + "> " + text));
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        callEvent(event);
        if (!event.isCancelled() && !dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void click(StandInPlayer player, String slot) {
        InventoryView view = player.getOpenInventory();
        int raw;
        try {
            raw = Integer.parseInt(slot.trim());
        } catch (NumberFormatException e) {
            print("click NAME SLOT: the slot is a number.");
            return;
        }
        if (view.getTopInventory() == view.getBottomInventory()) print(player.getName() + " has no inventory open.");
        else if (raw < 0 || raw >= view.getTopInventory().getSize() + 36) print("There is no slot " + raw + ".");
        else {
            InventoryClickEvent event = new InventoryClickEvent(view, raw);
            callEvent(event);
            // Not cancelled, the click picks the item up.
            if (!event.isCancelled() && event.getClickedInventory().getItem(event.getSlot()) != null) {
                event.getClickedInventory().setItem(event.getSlot(), null);
                print(player.getName() + " took the item out of slot " + raw + ".");
            }
        }
    }

    private void tab(StandInPlayer player, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        List<String> offered = command == null ? null
                : command.getPlugin().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        // A null from onTabComplete shows nothing here; Bukkit's PluginCommand then offers
        // matching online player names.
        player.see("tab: " + (offered == null || offered.isEmpty() ? "(nothing)" : String.join(", ", offered)));
    }

    private void papi(String name, String text) {
        Plugin papi = plugins.get("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) {
            print("PlaceholderAPI is not running.");
            return;
        }
        OfflinePlayer target = online.containsKey(name) ? online.get(name) : new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return StandInPlayer.offlineId(name);
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
        print("[papi] " + plain(PlaceholderAPI.setPlaceholders(target, text)));
    }

    /** Prints each inventory a player has open that is new or changed since it was last shown. */
    private void showInventories() {
        for (StandInPlayer player : online.values()) {
            InventoryView view = player.getOpenInventory();
            Inventory top = view.getTopInventory();
            if (top == view.getBottomInventory()) {
                if (shown.remove(player) != null) player.see("inventory closed");
                continue;
            }
            String state = System.identityHashCode(top) + ":" + top.changes();
            if (state.equals(shown.put(player, state))) continue;
            player.see("inventory: " + top.getTitle() + " (" + top.getSize() + " slots)");
            // Runs of slots that hold the same item are shown as one line.
            for (int slot = 0, end; slot < top.getSize(); slot = end) {
                String item = describe(top.getItem(slot));
                for (end = slot + 1; end < top.getSize() && item.equals(describe(top.getItem(end))); end++) ;
                if (!item.isEmpty()) player.see("  " + slot + (end - 1 > slot ? "-" + (end - 1) : "") + " " + item);
            }
        }
    }

    /** Material, name, glint and lore of an item; empty for none. */
    private static String describe(ItemStack item) {
        if (item == null) return "";
        ItemMeta meta = item.getItemMeta();
        StringBuilder line = new StringBuilder(item.getType().toString());
        if (meta != null && meta.hasDisplayName()) line.append(" \"").append(meta.getDisplayName()).append("§r\"");
        if (meta != null && Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) line.append(" (glint)");
        if (meta != null && meta.getLore() != null) meta.getLore().forEach(lore -> line.append(" | ").append(lore));
        return line.toString();
    }

    /** Disables every plugin, the last enabled first. */
    public void stop() {
        if (!running) return;
        running = false;
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        for (int i = order.size() - 1; i >= 0; i--) disablePlugin(order.get(i));
        print("Server stopped.");
    }

    public static void main(String[] args) throws Exception {
        String dir = "run";
        List<String> with = new ArrayList<>();
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = args[++i];
                case "--with" -> with.addAll(Arrays.asList(args[++i].split(",")));
                default -> jars.add(new File(args[i]));
            }
        }
        StandInServer server = start(new File(dir), with.toArray(new String[0]));
        for (File jar : jars) server.loadJar(jar);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // end of input either way
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        // A typed line at most every 5 ticks, so that piped lines see what the last one started.
        for (long tick = 0; server.running; tick++) {
            long start = System.nanoTime();
            server.tick(1);
            String line = tick % 5 == 0 ? lines.poll() : null;
            if (line != null && !line.isBlank()) server.type(line);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    // ------------------------------------------------------------------
    //  Server and PluginManager
    // ------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return tasks;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return tasks;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy; Bukkit's getOnlinePlayers gives a live, read-only view.
        return List.copyOf(online.values());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return false;
        try {
            // No permission from plugin.yml is tested and a false return is ignored; Bukkit's
            // PluginCommand tests the permission first and, on false, sends the command's usage
            // text.
            command.getPlugin().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing /" + commandLine, e);
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted; Bukkit's createInventory demands a multiple of 9 from 9 to 54.
        return new Inventory(owner, size, title);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only the listener class's own declared methods are scanned, so inherited public handlers
        // are missed, and a disabled plugin may register; Bukkit also scans getMethods and throws
        // IllegalPluginAccessException for a disabled plugin.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler how = method.getAnnotation(EventHandler.class);
            if (how == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            listeners.add(new Listening(plugin, listener, method, how));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Listening> called = listeners.stream()
                .filter(l -> l.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(l -> l.how().priority()))
                .toList();
        for (Listening l : called) {
            if (l.how().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                l.method().invoke(l.listener(), event);
            } catch (InvocationTargetException e) {
                l.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin loaded) || !loaded.isEnabled()) return;
        print("[INFO] Disabling " + plugin.getName());
        try {
            loaded.setEnabled(false);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        tasks.cancelAll(plugin);
        listeners.removeIf(l -> l.plugin() == plugin);
        // The commands are removed, so a disabled plugin's commands become unknown; Bukkit keeps
        // them and refuses them with a CommandException saying the plugin is disabled.
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }
}
