/*
 * Builds and opens the redeem menu from the "Menus.Redeem" config section. open checks three
 * preconditions and creates a GUI with all interactions disabled. It then places the filler panes,
 * one item per enabled skill, and the info items, in that order. Every click is cancelled. A skill
 * click passes a click guard, plays a sound and starts an assignment through the redeem manager.
 * When animation is on, the real items are swapped for a placeholder pane before opening and are
 * handed, with the row count, to an animation task.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import me.meltalia.beastlib.lib.kyori.adventure.text.Component;
import me.meltalia.beastlib.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import me.meltalia.beastlib.lib.tgui.gui.components.GuiAction;
import me.meltalia.beastlib.lib.tgui.gui.guis.Gui;
import me.meltalia.beastlib.lib.tgui.gui.guis.GuiItem;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.skills.SkillDefinition;
import me.meltalia.beastmcmmoiredeem.utils.Messages;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class RedeemGui {

    private static final String BASE = "Menus.Redeem";

    private final BeastMcMMORedeemPlugin pl;
    private final GuiMenuConfig menu;
    private final ConfiguredGuiItemFactory items;
    private final MenuSoundPlayer sounds;

    public RedeemGui(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
        this.menu = new GuiMenuConfig(pl);
        this.items = new ConfiguredGuiItemFactory(pl, menu);
        this.sounds = new MenuSoundPlayer(pl, menu);
    }

    public void open(final Player player) {
        // The checks run in order, and the first one that fails sends its message key; no GUI is
        // built in that case.
        if (!pl.getRedeemManager().isRedeemEnabled()) {
            pl.getMessenger().send(player, "Redeem.Disabled");
            return;
        }

        if (!pl.getCreditStorage().isEnabled()) {
            pl.getMessenger().send(player, "Credits.Disabled");
            return;
        }

        if (!pl.getMcMMOService().isAvailable()) {
            pl.getMessenger().send(player, "Redeem.McMMONotFound");
            return;
        }

        Gui gui = Gui.gui()
                .title(component(menu.string(BASE + ".Title", "BeastMcMMORedeem")))
                .rows(getRows())
                .disableAllInteractions()
                .create();

        // Slots without an action of their own, including empty ones, fall back to cancelling the
        // click.
        gui.setDefaultClickAction(cancelAction());
        fill(gui, player);
        addSkillItems(gui, player);
        addInfoItems(gui, player);
        openGui(player, gui);
    }

    private void addSkillItems(final Gui gui, final Player player) {
        for (final SkillDefinition skill : pl.getRedeemManager().getEnabledSkills()) {
            final String skillPath = BASE + ".Skills." + skill.getConfigKey();
            // The config Slot overrides the skill's default slot; a slot outside the current row
            // count skips the skill without any message.
            int slot = menu.slot(skillPath + ".Slot", skill.getSlot());
            if (!isUsableSlot(slot)) {
                continue;
            }

            gui.setItem(slot, new GuiItem(skillItem(player, skill), new GuiAction<InventoryClickEvent>() {
                @Override
                public void execute(InventoryClickEvent event) {
                    // The guard key includes the skill's name, so each skill's button is guarded
                    // separately.
                    if (!consume(event, "redeem-skill-" + skill.name())) {
                        return;
                    }
                    // The sound order is the skill's own Sound key, then
                    // "Menus.Redeem.Sounds.Click", then UI_BUTTON_CLICK.
                    sounds.playItem(player, skillPath, BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                    pl.getRedeemManager().startAssignment(player, skill);
                }
            }));
        }
    }

    private void addInfoItems(final Gui gui, final Player player) {
        // Computed once when the menu opens. The info items and the PluginCredits click message
        // show credit values as of opening, not as of the click.
        String[] replacements = playerReplacements(player);

        setConfiguredItem(gui, BASE + ".Items.Guide", player, cancelAction(), replacements);
        setConfiguredItem(gui, BASE + ".Items.mcMMOCredits", player, cancelAction(), replacements);
        setConfiguredItem(gui, BASE + ".Items.CreditsSpent", player, cancelAction(), replacements);

        String pluginCreditsPath = BASE + ".Items.PluginCredits";
        // Only PluginCredits has an Enabled switch; the other three info items are left out only
        // when they have no usable Slot.
        if (!menu.bool(pluginCreditsPath + ".Enabled", true)) {
            return;
        }

        setConfiguredItem(gui, pluginCreditsPath, player, new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                if (!consume(event, "redeem-plugin-credits")) {
                    return;
                }

                // The sound and message go to the clicking player taken from the event, not to the
                // player captured when the menu was built.
                if (event.getWhoClicked() instanceof Player) {
                    Player clicker = (Player) event.getWhoClicked();
                    sounds.playItem(clicker, pluginCreditsPath, BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                    String message = menu.rawString(pluginCreditsPath + ".ClickMessage", "");
                    if (message != null && !message.trim().isEmpty()) {
                        clicker.sendMessage(pl.getMessenger().format(message, replacements));
                    }
                }
            }
        }, replacements);
    }

    private ItemStack skillItem(final Player player, final SkillDefinition skill) {
        String skillPath = BASE + ".Skills." + skill.getConfigKey();
        String itemPath = skillPath;
        // A disabled skill uses the DisabledSkillItem look only if that item is enabled, which
        // defaults to false; otherwise it keeps its normal item. Its click action is unchanged
        // either way.
        if (pl.getRedeemManager().isSkillDisabled(skill)
                && menu.bool(BASE + ".DisabledSkillItem.Enabled", false)) {
            itemPath = BASE + ".DisabledSkillItem";
        }

        // Every skill shares the SkillLore lines; the default name is the mcMMO skill name in aqua
        // bold.
        return items.build(itemPath, player, skill.getDefaultMaterial(),
                "<aqua><bold>" + skill.getMcMmoName(),
                menu.rawStringList(BASE + ".SkillLore"),
                skillReplacements(player, skill));
    }

    private void fill(Gui gui, Player player) {
        if (!menu.bool(BASE + ".EmptySlot.Enabled", true)) {
            return;
        }

        // Each key under EmptySlot.Items is its own filler item with its own slot list; slots
        // outside the rows are dropped.
        for (String key : menu.keys(BASE + ".EmptySlot.Items")) {
            String path = BASE + ".EmptySlot.Items." + key;
            GuiItem item = new GuiItem(items.build(path, player, "BLACK_STAINED_GLASS_PANE", " ", null), cancelAction());
            for (Integer slot : menu.slots(path, null)) {
                setIfUsable(gui, slot, item);
            }
        }
    }

    private void openGui(Player player, Gui gui) {
        RedeemGuiAnimationSettings animationSettings = RedeemGuiAnimationSettings.from(pl);
        // With animation off, or with no items placed, the menu opens directly.
        if (!animationSettings.isEnabled() || gui.getGuiItems().isEmpty()) {
            gui.open(player);
            return;
        }

        // The real items are copied before the placeholder overwrites them, so the task gets the
        // finished layout, in the source map's iteration order.
        Map<Integer, GuiItem> finalItems = new LinkedHashMap<Integer, GuiItem>(gui.getGuiItems());
        GuiItem placeholder = new GuiItem(items.build(BASE + ".Animation.PlaceholderItem",
                player, "BLACK_STAINED_GLASS_PANE", " ", null), cancelAction());

        for (Integer slot : finalItems.keySet()) {
            if (slot != null) {
                gui.setItem(slot, placeholder);
            }
        }

        // The menu opens showing only placeholders in the filled slots before the animation task
        // starts.
        gui.open(player);
        new RedeemGuiOpenAnimationTask(pl, player, gui, finalItems, animationSettings, getRows()).start();
    }

    private void setConfiguredItem(Gui gui, String path, Player player, GuiAction<InventoryClickEvent> action,
                                   String... replacements) {
        // Slot defaults to -1, so an item with no Slot configured is left out.
        int slot = menu.slot(path + ".Slot", -1);
        if (!isUsableSlot(slot)) {
            return;
        }

        // BARRIER is the material used when the item configures none.
        ItemStack itemStack = items.build(path, player, "BARRIER", " ", null, replacements);
        gui.setItem(slot, new GuiItem(itemStack, action));
    }

    private String[] playerReplacements(Player player) {
        long credits = pl.getCreditStorage().getCredits(player);
        long creditsSpent = pl.getCreditStorage().getCreditsSpent(player);
        // Entries alternate token then value; each token appears in lower and upper case with the
        // same value.
        return new String[]{
                "%player%", player.getName(),
                "%PLAYER%", player.getName(),
                "%mcmmocredits%", String.valueOf(credits),
                "%MCMMOCREDITS%", String.valueOf(credits),
                "%credits%", String.valueOf(credits),
                "%CREDITS%", String.valueOf(credits),
                "%creditsspent%", String.valueOf(creditsSpent),
                "%CREDITSSPENT%", String.valueOf(creditsSpent),
                "%version%", pl.getDescription().getVersion(),
                "%VERSION%", pl.getDescription().getVersion()
        };
    }

    private String[] skillReplacements(final Player player, final SkillDefinition skill) {
        int cap = pl.getMcMMOService().getLevelCap(skill);
        // A cap of zero or below, or Integer.MAX_VALUE, counts as no cap and shows the NoSkillCap
        // message. For example, a cap of 1000 shows "1000" and a cap of 0 shows the message.
        String levelCap = cap > 0 && cap < Integer.MAX_VALUE ? String.valueOf(cap) : pl.getMessenger().getString("NoSkillCap");
        // Reports the configured Material of the skill item, or the skill's default material, even
        // when the disabled item is shown.
        String skillMaterial = menu.rawString(BASE + ".Skills." + skill.getConfigKey() + ".Material",
                skill.getDefaultMaterial());
        return new String[]{
                "%player%", player.getName(),
                "%PLAYER%", player.getName(),
                "%skill%", skill.getMcMmoName(),
                "%SKILL%", skill.getMcMmoName(),
                "%skill_material%", skillMaterial,
                "%SKILL_MATERIAL%", skillMaterial,
                "%skilllevel%", String.valueOf(pl.getMcMMOService().getLevel(player, skill)),
                "%SKILLLEVEL%", String.valueOf(pl.getMcMMOService().getLevel(player, skill)),
                "%levelcap%", levelCap,
                "%LEVELCAP%", levelCap,
                "%skillxp%", String.valueOf(pl.getMcMMOService().getXp(player, skill)),
                "%SKILLXP%", String.valueOf(pl.getMcMMOService().getXp(player, skill)),
                "%skillxp_needed%", String.valueOf(pl.getMcMMOService().getXpToNextLevel(player, skill)),
                "%SKILLXP_NEEDED%", String.valueOf(pl.getMcMMOService().getXpToNextLevel(player, skill))
        };
    }

    private int getRows() {
        // Clamped to between 1 and 6 rows: a Rows of 8 gives 6, and 0 gives 1.
        int rows = menu.integer(BASE + ".Rows", 6);
        if (rows < 1) {
            return 1;
        }
        return Math.min(rows, 6);
    }

    private boolean isUsableSlot(int slot) {
        // Valid slots are 0 up to rows × 9 − 1, so a 6-row menu accepts 0 to 53.
        return slot >= 0 && slot < (getRows() * 9);
    }

    private void setIfUsable(Gui gui, int slot, GuiItem item) {
        if (isUsableSlot(slot)) {
            gui.setItem(slot, item);
        }
    }

    private GuiAction<InventoryClickEvent> cancelAction() {
        return new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                event.setCancelled(true);
            }
        };
    }

    /**
     * The click is cancelled before the guard is asked, so even a click the guard rejects cannot
     * move items.
     */
    private boolean consume(InventoryClickEvent event, String actionKey) {
        event.setCancelled(true);
        return GuiClickGuard.shouldHandle(event, actionKey);
    }

    private Component component(String value) {
        // Colour codes are translated by Messages.color and then parsed as section-sign legacy
        // text into an Adventure component for the title.
        return LegacyComponentSerializer.legacySection().deserialize(Messages.color(value));
    }
}
