// Stand-in for a Bukkit/Paper server: loads plug-ins from jars or class folders and runs their commands, events,
// permissions, scheduler and players, driven by tests or by StandInMain's console. No world, network or rendering.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager {
    private final File root;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = logger("Server");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandInConsole console = new StandInConsole();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private boolean stopped;

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings, Class<?> type) {
    }

    private record Permission(boolean op, boolean notOp, Map<String, Boolean> children) {
    }

    private record Offline(StandInServer server, String name, UUID id) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Player getPlayer() {
            return server.getPlayer(id);
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }
    }

    // Plug-in data folders go to <root>/plugins/<name>/; the constructing thread is the main thread.
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    // Reads plugin.yml from the jar or class folder and creates the main class in its own class loader; does not enable.
    public Plugin loadPlugin(File jarOrClassFolder) {
        try {
            PluginLoader loader = new PluginLoader(jarOrClassFolder.toURI().toURL(), this);
            URL url = loader.findResource("plugin.yml");
            if (url == null) {
                throw new IllegalArgumentException("No plugin.yml in " + jarOrClassFolder);
            }
            URLConnection yml = url.openConnection();
            yml.setUseCaches(false);
            PluginDescriptionFile description;
            try (InputStream in = yml.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
            loaders.add(loader);
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader, logger(description.getName()));
            plugins.add(plugin);
            description.section("permissions").forEach((name, settings) -> permissions.put(name.toLowerCase(Locale.ROOT), permission(settings)));
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-in in " + jarOrClassFolder, e);
        }
    }

    // default: true | false | op | not op (op when missing); children: node: true|false (false inverts the parent's value).
    private static Permission permission(Map<String, Object> settings) {
        String value = String.valueOf(settings.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
        Map<String, Boolean> children = new HashMap<>();
        if (settings.get("children") instanceof Map<?, ?> map) {
            map.forEach((child, same) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(same)));
        }
        // Only the values true, op and not op grant anything. Other spellings Bukkit accepts, such
        // as notop, !op or isop, act like false here, and an unknown value is not rejected.
        return new Permission(value.equals("true") || value.equals("op"), value.equals("true") || value.equals("not op"), children);
    }

    // Enables in depend/softdepend order; a plug-in whose onEnable throws is logged and disabled.
    public void enablePlugins() {
        List<JavaPlugin> ordered = new ArrayList<>();
        plugins.forEach(plugin -> order(plugin, ordered, new HashSet<>()));
        ordered.forEach(this::enable);
    }

    private void order(JavaPlugin plugin, List<JavaPlugin> ordered, Set<JavaPlugin> visiting) {
        if (ordered.contains(plugin) || !visiting.add(plugin)) {
            return;
        }
        List<String> dependencies = plugin.getDescription().getDepend();
        dependencies.addAll(plugin.getDescription().getSoftDepend());
        for (String dependency : dependencies) {
            if (getPlugin(dependency) instanceof JavaPlugin other) {
                order(other, ordered, visiting);
            }
        }
        ordered.add(plugin);
    }

    private void enable(JavaPlugin plugin) {
        for (String dependency : plugin.getDescription().getDepend()) {
            if (!isPluginEnabled(dependency)) {
                plugin.getLogger().severe("Could not enable " + plugin + ": dependency " + dependency + " is not enabled");
                return;
            }
        }
        plugin.getDescription().section("commands").forEach((name, settings) -> commandMap.register(plugin.getName(), new PluginCommand(name,
                String.valueOf(settings.getOrDefault("usage", "")), PluginDescriptionFile.list(settings.get("aliases")), plugin)));
        plugin.getLogger().info("Enabling " + plugin);
        enabled.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin, e);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        plugin.getLogger().info("Disabling " + plugin);
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, e);
        }
        enabled.remove(plugin);
        scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    // Disables every plug-in in reverse enable order, then ends async tasks. Safe to call twice.
    public void stop() {
        if (!stopped) {
            stopped = true;
            List<JavaPlugin> reversed = new ArrayList<>(enabled);
            Collections.reverse(reversed);
            reversed.forEach(this::disable);
            scheduler.shutdown();
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings, method.getParameterTypes()[0]));
            }
        }
    }

    // Runs the handlers for the event's class and its superclasses by priority; a failing handler is logged.
    @Override
    public void callEvent(Event event) {
        // Handlers match by isInstance, so a handler for a superclass also gets subclass events,
        // while Bukkit runs only the HandlerList of the event's own class. There is also no thread
        // check, whereas Bukkit throws IllegalStateException for an asynchronous event fired on
        // the main thread or a synchronous one fired elsewhere.
        List<Handler> matching = handlers.stream().filter(handler -> handler.type.isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings.priority())).toList();
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled() || handler.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin, cause);
            }
        }
    }

    // plugin.yml defaults with their children, then attachments; a node declared nowhere defaults to op.
    boolean hasPermission(String node, boolean op, Collection<PermissionAttachment> attachments) {
        Map<String, Boolean> granted = new HashMap<>();
        permissions.forEach((name, permission) -> {
            if (op ? permission.op : permission.notOp) {
                grant(granted, name, true);
            }
        });
        attachments.forEach(attachment -> attachment.getPermissions().forEach((name, value) -> grant(granted, name, value)));
        String key = node.toLowerCase(Locale.ROOT);
        return granted.containsKey(key) ? granted.get(key) : !permissions.containsKey(key) && op;
    }

    private void grant(Map<String, Boolean> granted, String name, boolean value) {
        Permission permission = permissions.get(name);
        if (!Boolean.valueOf(value).equals(granted.put(name, value)) && permission != null) {
            permission.children.forEach((child, same) -> grant(granted, child, same == value));
        }
    }

    // Offline-mode UUID, as Bukkit makes them from the name.
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // An online player (the one already online under that name, if any); fires PlayerJoinEvent.
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            player = new StandInPlayer(this, name, offlineId(name), op);
            online.put(name.toLowerCase(Locale.ROOT), player);
            knownNames.put(player.getUniqueId(), name);
            // No join message is sent to anyone, unlike a real server, which broadcasts the
            // event's join message.
            callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    // Closes the player's menu, fires PlayerQuitEvent, then the player is offline.
    public void quit(String name) {
        StandInPlayer player = player(name);
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        online.remove(name.toLowerCase(Locale.ROOT));
    }

    StandInPlayer player(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    // Fires AsyncPlayerChatEvent on another thread and waits; if not cancelled every online player gets "<name> text".
    public void chat(String name, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(name), text);
        Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread - " + name);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            // The line is always built from the name as given and the original text, and it goes
            // to every online player. A real server uses the event's format, message and
            // recipients, so changes handlers make to those have no effect here.
            getOnlinePlayers().forEach(player -> player.sendMessage("<" + name + "> " + text));
        }
    }

    // A left click (PICKUP_ALL) on a raw slot of the player's open menu.
    public void click(String name, int rawSlot) {
        InventoryView view = player(name).openMenu();
        if (view == null) {
            throw new IllegalStateException(name + " has no menu open");
        }
        // Nothing happens after the event, even if it is not cancelled: no item is picked up or
        // moved, unlike a real click.
        callEvent(new InventoryClickEvent(view, rawSlot, InventoryAction.PICKUP_ALL));
    }

    // One line per filled slot of the open menu: "<slot> <MATERIAL> <name> | <lore> | ...", colour codes stripped.
    public List<String> view(String name) {
        List<String> lines = new ArrayList<>();
        InventoryView view = player(name).openMenu();
        Inventory top = view == null ? null : view.getTopInventory();
        for (int slot = 0; top != null && slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null) {
                List<String> parts = new ArrayList<>(List.of(slot + " " + item.getType() + " " + (meta.hasDisplayName() ? meta.getDisplayName() : "")));
                parts.addAll(meta.hasLore() ? meta.getLore() : List.of());
                lines.add(ChatColor.stripColor(String.join(" | ", parts)));
            }
        }
        return lines;
    }

    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public StandInPlayer getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    // The exact name, else the shortest online name that starts with it.
    public Player getPlayer(String name) {
        String start = name.toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(start))
                .min(Comparator.comparingInt(player -> player.getName().length())).orElse(null);
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new Offline(this, name, offlineId(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(this, knownNames.get(id), id);
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    // The command line without '/'; an unknown label answers "Unknown command".
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // No main-thread check, whereas Spigot and Paper throw IllegalStateException when a
        // command is dispatched off the main thread.
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    // A line ending with a space completes an empty last argument.
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        try {
            return commandMap.tabComplete(sender, commandLine);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception tab-completing '" + commandLine + "'", e);
            return List.of();
        }
    }

    // Runs that many main-thread ticks on the calling thread.
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // The title is ignored and the size is not checked, whereas Bukkit throws
        // IllegalArgumentException unless the size is a multiple of 9 from 9 to 54.
        return new StandInInventory(holder, InventoryType.CHEST, size);
    }

    public Inventory createInventory(InventoryHolder holder, InventoryType type, String title) {
        // The title is ignored here as well.
        return new StandInInventory(holder, type, type.getDefaultSize());
    }

    public String getBukkitVersion() {
        // A fixed string, whatever API the plug-ins were built against.
        return "1.21.4-R0.1-SNAPSHOT";
    }

    // Prints "[<name>] message", with the level unless INFO.
    private static Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                if (isLoggable(record.getLevel())) {
                    System.out.println("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + " ") + record.getMessage());
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }
            }
        };
    }

    // A plug-in's own class loader: classes it cannot find come from the other plug-ins' jars, as in Bukkit.
    private static final class PluginLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final StandInServer server;

        PluginLoader(URL url, StandInServer server) {
            super(new URL[] {url}, StandInServer.class.getClassLoader());
            this.server = server;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : server.loaders) {
                    try {
                        return other.own(name);
                    } catch (ClassNotFoundException ignored) {
                        // not in that plug-in either
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
