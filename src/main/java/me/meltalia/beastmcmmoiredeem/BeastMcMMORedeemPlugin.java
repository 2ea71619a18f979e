/*
 * Starts a Bukkit plugin that turns mcMMO-related credits into redemptions through commands, menus
 * and chat. On enable it first checks BeastLib compatibility. If BeastLib is incompatible, it
 * loads only config.yml, points the three commands at a fallback executor and stops. Otherwise it
 * loads the config, menu and language YAML documents and builds the runtime services in a fixed
 * order. It then registers commands, listeners and, when PlaceholderAPI is installed, a
 * placeholder expansion. Services reach one another through this object's getters or the static
 * instance. reloadPlugin rebuilds configs, services and commands, but it leaves listeners and the
 * expansion as they were registered at enable.
 */
package me.meltalia.beastmcmmoiredeem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import me.meltalia.beastlib.api.BeastLibAPI;
import me.meltalia.beastlib.api.yaml.YamlFileOptions;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.nbtapi.utils.MinecraftVersion;
import me.meltalia.beastlib.lib.tgui.gui.TriumphGui;
import me.meltalia.beastmcmmoiredeem.commands.AdminCommand;
import me.meltalia.beastmcmmoiredeem.commands.CommandAliasRegistrar;
import me.meltalia.beastmcmmoiredeem.commands.CreditsCommand;
import me.meltalia.beastmcmmoiredeem.commands.RedeemCommand;
import me.meltalia.beastmcmmoiredeem.compatibility.BeastLibCompatibilityGuard;
import me.meltalia.beastmcmmoiredeem.compatibility.BeastLibUpdateRequiredExecutor;
import me.meltalia.beastmcmmoiredeem.filemanager.FileYml;
import me.meltalia.beastmcmmoiredeem.gui.RedeemGui;
import me.meltalia.beastmcmmoiredeem.gui.RedeemTransactionGui;
import me.meltalia.beastmcmmoiredeem.listeners.CreditDataListener;
import me.meltalia.beastmcmmoiredeem.listeners.RedeemChatListener;
import me.meltalia.beastmcmmoiredeem.placeholders.BeastMcMMORedeemExpansion;
import me.meltalia.beastmcmmoiredeem.redeem.McMMOService;
import me.meltalia.beastmcmmoiredeem.redeem.RedeemManager;
import me.meltalia.beastmcmmoiredeem.storage.CreditStorage;
import me.meltalia.beastmcmmoiredeem.utils.CreditAuditLogger;
import me.meltalia.beastmcmmoiredeem.utils.CreditChangeConfirmation;
import me.meltalia.beastmcmmoiredeem.utils.Messages;
import me.meltalia.beastmcmmoiredeem.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each service and command receives this plugin in its constructor, and this class is the shared
 * holder for configs and services.
 */
public class BeastMcMMORedeemPlugin extends JavaPlugin implements BeastLibAPI {

    /**
     * Used when the language setting is absent, and as the fallback when the chosen file is
     * neither bundled nor on disk.
     */
    private static final String DEFAULT_LANGUAGE_FILE = "en-US.yml";
    /**
     * The old and new prefixes differ only by the bold tags, and migration swaps them on an exact
     * string match. Any prefix a user has edited, even by whitespace, no longer matches and is
     * kept.
     */
    private static final String OLD_DEFAULT_PREFIX = "<dark_gray>[<dark_red>Beast<aqua>McMMORedeem<dark_gray>] <gray>";
    private static final String OLD_DEFAULT_ERROR_PREFIX = "<dark_gray>[<dark_red>Beast<aqua>McMMORedeem<dark_gray>] <red>";
    private static final String NEW_DEFAULT_PREFIX = "<dark_gray>[<bold><dark_red>Beast<aqua>McMMORedeem</bold><dark_gray>] <gray>";
    private static final String NEW_DEFAULT_ERROR_PREFIX = "<dark_gray>[<bold><dark_red>Beast<aqua>McMMORedeem</bold><dark_gray>] <red>";
    /**
     * The comparison is exact list equality, so order, every empty line and each tag must match
     * for the lore to be replaced.
     */
    private static final List<String> OLD_DEFAULT_SKILL_LORE = Arrays.asList(
            "",
            "<gray>Click to open the transaction menu.",
            "",
            "<aqua>Level Cap:</aqua> <white>%LEVELCAP%",
            "<aqua>Current Level:</aqua> <white>%SKILLLEVEL%",
            "<aqua>Current XP:</aqua> <white>%SKILLXP%<dark_gray>/<white>%SKILLXP_NEEDED%"
    );
    private static final List<String> OLD_DEFAULT_GUIDE_LORE = Arrays.asList(
            "<dark_gray>Credit redemption",
            "",
            "<gray>Select a skill to open",
            "<gray>the redeem transaction menu.",
            "",
            "<aqua>Blue controls:</aqua> <white>increase amount",
            "<red>Red controls:</red> <white>decrease amount"
    );

    /**
     * Null before onEnable runs. It is set before the compatibility check, so it is also available
     * in fallback mode.
     */
    private static BeastMcMMORedeemPlugin instance;

    /**
     * fileYml is set on both enable paths. menuYml and messagesConfig are set only by
     * registerConfigs, which the fallback path skips.
     */
    private FileYml fileYml;
    private FileYml menuYml;
    private YamlDocument messagesConfig;

    /**
     * All of these stay null in fallback mode. reloadPlugin replaces every one with a new
     * instance, so a reference fetched earlier still points at the previous object.
     */
    private Messages messenger;
    private Utils utils;
    private CreditAuditLogger creditAuditLogger;
    private CreditChangeConfirmation creditChangeConfirmation;
    private CreditStorage creditStorage;
    private McMMOService mcMMOService;
    private RedeemManager redeemManager;
    private RedeemGui redeemGui;
    private RedeemTransactionGui redeemTransactionGui;
    private BeastLibCompatibilityGuard beastLibCompatibilityGuard;

    @Override
    public void onEnable() {
        // This is assigned first so that objects created during enable can already reach the
        // plugin statically.
        instance = this;

        // With an incompatible BeastLib only the fallback commands are registered
        beastLibCompatibilityGuard = new BeastLibCompatibilityGuard(this);
        if (!beastLibCompatibilityGuard.isCompatible()) {
            registerFallbackCommands();
            beastLibCompatibilityGuard.enableFallback();
            return;
        }

        // These NBT library switches and the GUI init run only on the compatible path, before any
        // menu or config work.
        MinecraftVersion.disableUpdateCheck();
        MinecraftVersion.disableBStats();
        MinecraftVersion.disablePackageWarning();
        TriumphGui.init(this);

        // Configs load before the services, and the services are built before the commands,
        // listeners and expansion, all of which are handed this plugin.
        registerConfigs();
        initializeRuntimeServices();
        registerCommands();
        registerListeners();
        registerPlaceholderExpansions();

        // The console line uses legacy & colour codes passed through Messages.color, not the
        // MiniMessage tags used in the YAML defaults.
        Bukkit.getConsoleSender().sendMessage(Messages.color("&7[&4Beast&bMcMMORedeem&7] &2Version " + this.getDescription().getVersion() + " has been enabled!"));
    }

    @Override
    public void onDisable() {
        // The null check covers fallback mode, where credit storage is never created.
        if (creditStorage != null) {
            creditStorage.shutdown();
        }
    }

    public void reloadPlugin() {
        // The old storage is shut down before a new CreditStorage replaces it. Without this, two
        // instances would exist at once.
        if (creditStorage != null) {
            creditStorage.shutdown();
        }

        registerConfigs();
        initializeRuntimeServices();
        // Listeners and the placeholder expansion are not registered again here, so a reload does
        // not duplicate event handlers.
        registerCommands();
    }

    private void registerConfigs() {
        fileYml = new FileYml(this, "config.yml", true);
        menuYml = new FileYml(this, "Menus/redeem-menu.yml", true);
        // Migration runs right after the menu file loads, so later readers already see the
        // migrated lore.
        migrateMenuDefaults(menuYml.getConfig());

        messagesConfig = loadLanguageConfig();
    }

    // Replaces menu lore that still equals an older bundled default with the current default
    private void migrateMenuDefaults(YamlDocument document) {
        if (document == null) return;

        boolean changed = false;
        if (OLD_DEFAULT_SKILL_LORE.equals(document.getStringList("Menus.Redeem.SkillLore"))) {
            // The old skill lore becomes an empty list instead of new text.
            document.set("Menus.Redeem.SkillLore", Arrays.asList());
            changed = true;
        }
        if (OLD_DEFAULT_GUIDE_LORE.equals(document.getStringList("Menus.Redeem.Items.Guide.DisplayLores"))) {
            document.set("Menus.Redeem.Items.Guide.DisplayLores", Arrays.asList(
                    "<dark_gray>Credit redemption",
                    "",
                    "<gray>Select a skill to continue."
            ));
            changed = true;
        }

        // The file is saved only when a value was replaced. If saving fails, a warning is logged
        // and the changes still apply in memory for this session.
        if (!changed) return;

        try {
            document.save();
        } catch (IOException e) {
            getLogger().warning("Could not save migrated redeem menu defaults: " + e.getMessage());
        }
    }

    private void registerCommands() {
        // Each name must match a command in plugin.yml, otherwise registerCommand only logs a
        // warning.
        registerCommand("beastmcmmoredeem", new AdminCommand(this));
        registerCommand("mcmmocredits", new CreditsCommand(this));
        registerCommand("mcmmoredeem", new RedeemCommand(this));
        // Aliases are applied after every executor is set.
        registerConfiguredAliases();
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new CreditDataListener(this), this);
        Bukkit.getPluginManager().registerEvents(new RedeemChatListener(this), this);
    }

    private void registerPlaceholderExpansions() {
        // PlaceholderAPI is optional. Without it, the expansion is never created.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return;
        new BeastMcMMORedeemExpansion(this).register();
    }

    private void initializeRuntimeServices() {
        this.messenger = new Messages(this);
        this.utils = new Utils(this);
        this.creditAuditLogger = new CreditAuditLogger(this);
        this.creditChangeConfirmation = new CreditChangeConfirmation(this);
        this.creditStorage = new CreditStorage(this);
        // Storage is loaded right after it is built, before the mcMMO service, redeem manager and
        // GUIs are constructed.
        creditStorage.load();
        this.mcMMOService = new McMMOService(this);
        this.redeemManager = new RedeemManager(this);
        this.redeemGui = new RedeemGui(this);
        this.redeemTransactionGui = new RedeemTransactionGui(this);
    }

    private void registerFallbackCommands() {
        // One executor object, holding the guard, answers all three commands.
        BeastLibUpdateRequiredExecutor fallbackExecutor = new BeastLibUpdateRequiredExecutor(beastLibCompatibilityGuard);
        registerCommand("beastmcmmoredeem", fallbackExecutor);
        registerCommand("mcmmocredits", fallbackExecutor);
        registerCommand("mcmmoredeem", fallbackExecutor);
        // Only config.yml is loaded here, because registerConfiguredAliases reads the alias lists
        // from the settings.
        fileYml = new FileYml(this, "config.yml", true);
        registerConfiguredAliases();
    }

    private void registerConfiguredAliases() {
        CommandAliasRegistrar registrar = new CommandAliasRegistrar(this);
        // Each command's aliases come from its own list under Settings.Commands, keyed by the same
        // command name used in plugin.yml.
        registrar.applyLater("beastmcmmoredeem", getSettings().getStringList("Settings.Commands.Admin.Aliases"));
        registrar.applyLater("mcmmocredits", getSettings().getStringList("Settings.Commands.Credits.Aliases"));
        registrar.applyLater("mcmmoredeem", getSettings().getStringList("Settings.Commands.Redeem.Aliases"));
    }

    /**
     * The intersection bound requires one object that is both executor and tab completer, so it
     * can be set in both roles.
     */
    private <T extends CommandExecutor & TabCompleter> void registerCommand(String commandName, T executor) {
        PluginCommand command = getCommand(commandName);
        if (command == null) {
            getLogger().warning("Command '" + commandName + "' is missing from plugin.yml.");
            return;
        }

        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    // Prefers a bundled language resource, then a custom file on disk, then the default language
    private YamlDocument loadLanguageConfig() {
        // For example, a setting of "de-DE.yml" resolves to "Lang/de-DE.yml" under the data folder
        // and in the jar.
        String languageFile = getSettings().getString("Settings.Language.Settings.File", DEFAULT_LANGUAGE_FILE);
        String relativePath = "Lang/" + languageFile;
        File languageDiskFile = new File(getDataFolder(), relativePath);
        boolean bundledResourceExists = hasBundledResource(relativePath);

        try {
            if (bundledResourceExists) {
                // A bundled file is created from the jar resource if it is missing and
                // auto-updated against that resource.
                YamlDocument document = getYamlFiles().load(this, YamlFileOptions.builder(relativePath)
                        .setResourcePath(relativePath)
                        .setAutoUpdate(true)
                        .setCreateFileIfMissing(true)
                        .setRequireDefaultResource(true)
                        .build());
                migrateLanguageDefaults(document);
                return document;
            }

            if (languageDiskFile.exists()) {
                // A custom file found only on disk loads without a resource path, so it is not
                // auto-updated.
                YamlDocument document = getYamlFiles().load(this, YamlFileOptions.builder(relativePath)
                        .setCreateFileIfMissing(true)
                        .build());
                migrateLanguageDefaults(document);
                return document;
            }

            getLogger().warning("Language file '" + languageFile + "' was not found. Falling back to " + DEFAULT_LANGUAGE_FILE + ".");
            // The default language file loads with the same bundled-resource options as the first
            // branch.
            YamlDocument document = getYamlFiles().load(this, YamlFileOptions.builder("Lang/" + DEFAULT_LANGUAGE_FILE)
                    .setResourcePath("Lang/" + DEFAULT_LANGUAGE_FILE)
                    .setAutoUpdate(true)
                    .setCreateFileIfMissing(true)
                    .setRequireDefaultResource(true)
                    .build());
            migrateLanguageDefaults(document);
            return document;
        } catch (IOException e) {
            // Any load failure becomes an IllegalStateException that propagates out of onEnable or
            // reloadPlugin.
            throw new IllegalStateException("Failed to load language file " + languageFile, e);
        }
    }

    // Replaces prefixes that still equal the older bundled defaults
    private void migrateLanguageDefaults(YamlDocument document) {
        if (document == null) return;

        boolean changed = false;
        // The default of "" makes a missing key compare unequal, so nothing is written for it.
        if (OLD_DEFAULT_PREFIX.equals(document.getString("Prefix", ""))) {
            document.set("Prefix", NEW_DEFAULT_PREFIX);
            changed = true;
        }
        if (OLD_DEFAULT_ERROR_PREFIX.equals(document.getString("ErrorPrefix", ""))) {
            document.set("ErrorPrefix", NEW_DEFAULT_ERROR_PREFIX);
            changed = true;
        }
        if (!changed) return;

        try {
            document.save();
        } catch (IOException e) {
            getLogger().warning("Could not save migrated language prefixes: " + e.getMessage());
        }
    }

    private boolean hasBundledResource(String relativePath) {
        // try-with-resources closes the stream. If closing throws, the resource is treated as
        // absent.
        try (InputStream stream = getResource(relativePath)) {
            return stream != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * This works in both modes, because fileYml is loaded on the fallback path too.
     */
    public YamlDocument getSettings() {
        return fileYml.getConfig();
    }

    public YamlDocument getMenuConfig() {
        return menuYml.getConfig();
    }

    public YamlDocument getMessages() {
        return messagesConfig;
    }

    public Messages getMessenger() {
        return messenger;
    }

    @Override
    public Utils getUtils() {
        return utils;
    }

    public CreditAuditLogger getCreditAuditLogger() {
        return creditAuditLogger;
    }

    public CreditChangeConfirmation getCreditChangeConfirmation() {
        return creditChangeConfirmation;
    }

    public CreditStorage getCreditStorage() {
        return creditStorage;
    }

    public McMMOService getMcMMOService() {
        return mcMMOService;
    }

    public RedeemManager getRedeemManager() {
        return redeemManager;
    }

    public RedeemGui getRedeemGui() {
        return redeemGui;
    }

    public RedeemTransactionGui getRedeemTransactionGui() {
        return redeemTransactionGui;
    }

    /**
     * Returns null until onEnable has run.
     */
    public static BeastMcMMORedeemPlugin getInstance() {
        return instance;
    }

}
