/*
 * Builds a chest menu where a player picks how many credits to redeem into one skill and then
 * confirms the redemption. `open` creates the GUI and fills its background, then
 * `renderDynamicItems` draws every button. The current selection lives in a one-element array that
 * each click handler captures, changes and then redraws from. Every redraw first clamps the
 * selection through `normalizeAmount` to between 0 and `getMaxRedeemable`. Each button handler
 * goes through `consume` before acting, and all settings are read under the `Menus.Transaction`
 * config path with in-code defaults.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.util.Arrays;
import java.util.List;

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

/**
 * Menu for choosing how many credits will be redeemed for a selected skill.
 */
public class RedeemTransactionGui {

    /**
     * Prefix for every config key this menu reads, including item, sound and slot paths.
     */
    private static final String BASE = "Menus.Transaction";

    private final BeastMcMMORedeemPlugin pl;
    private final GuiMenuConfig menu;
    private final ConfiguredGuiItemFactory items;
    private final MenuSoundPlayer sounds;

    /**
     * The item factory and sound player are built on the same `GuiMenuConfig` instance as this
     * class, so all three read one menu configuration.
     */
    public RedeemTransactionGui(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
        this.menu = new GuiMenuConfig(pl);
        this.items = new ConfiguredGuiItemFactory(pl, menu);
        this.sounds = new MenuSoundPlayer(pl, menu);
    }

    public void open(Player player, SkillDefinition skill) {
        // The starting amount is at least 1 but is still clamped on open, so a player with no
        // credits starts at 0.
        open(player, skill, getStartingAmount());
    }

    public void open(Player player, SkillDefinition skill, int requestedAmount) {

        // A missing player or skill opens nothing and reports nothing.
        if (player == null || skill == null) {
            return;
        }

        int rows = getRows();

        // Held in an array so the anonymous click handlers can update it. Captured locals must be
        // effectively final, so a plain int could not be reassigned from inside them.
        final int[] selectedAmount = {normalizeAmount(player, skill, requestedAmount)};

        // The title is resolved once with the opening amount and is not rebuilt when the selection
        // changes later.
        Gui gui = Gui.gui()
                .title(component(menu.string(BASE + ".Title",
                        "%SKILL%", replacements(player, skill, selectedAmount[0]))))
                .rows(rows)
                .disableAllInteractions()
                .create();

        // Clicks on slots without their own action are cancelled, so nothing can be taken from the
        // menu.
        gui.setDefaultClickAction(cancelAction());

        // Filler goes in first so that dynamic items placed afterwards overwrite it wherever slots
        // overlap.
        fill(gui, player);
        renderDynamicItems(gui, player, skill, selectedAmount);

        gui.open(player);
    }

    public boolean isEnabled() {
        return menu.bool(BASE + ".Enabled", true);
    }

    public boolean shouldOpenForDirectCommand() {
        return menu.bool(BASE + ".DirectCommandOpensMenu", true);
    }

    public int getStartingAmount() {
        return Math.max(1, menu.integer(BASE + ".StartingAmount", 1));
    }

    /**
     * Pairs adjustment values with slots by index, and any extra values or slots beyond the
     * shorter list are ignored. For example, values [1, 8, 16, 32] with three slots leave 32
     * without a button. Each value is floored at 1, so a 0 or negative entry acts as 1.
     */
    private void setAdjustmentButtons(Gui gui, Player player, SkillDefinition skill, int[] selectedAmount) {
        List<Integer> values = getAdjustmentValues();
        List<Integer> positiveSlots = menu.slots(BASE + ".Items.Positive", Arrays.asList(19, 20, 21));
        List<Integer> negativeSlots = menu.slots(BASE + ".Items.Negative", Arrays.asList(23, 24, 25));

        for (int i = 0, len = Math.min(values.size(), positiveSlots.size()); i < len; i++) {
            final int amount = Math.max(1, values.get(i));
            setIfUsable(gui, positiveSlots.get(i), new GuiItem(items.build(
                    BASE + ".Items.Positive", player, "LIGHT_BLUE_STAINED_GLASS_PANE", "<aqua><bold>+%amount%", null,
                    amountReplacements(player, skill, selectedAmount[0], amount)
            ), new GuiAction<InventoryClickEvent>() {
                @Override
                public void execute(InventoryClickEvent event) {
                    if (!consume(event, "transaction-positive-" + amount)) {
                        return;
                    }
                    // When clamping leaves the amount unchanged, the selection is already at the
                    // maximum. For example, with max 10 and selected 10, pressing +8 clamps back
                    // to 10, so the player gets the no-more-credits message and no click sound.
                    int nextAmount = normalizeAmount(player, skill, selectedAmount[0] + amount);
                    if (nextAmount == selectedAmount[0]) {
                        sendNoMoreCredits(player, skill, selectedAmount[0]);
                        return;
                    }
                    sounds.playItem(player, BASE + ".Items.Positive", BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                    selectedAmount[0] = nextAmount;
                    renderDynamicItems(gui, player, skill, selectedAmount);
                }
            }));
        }

        // Minus buttons have no limit message. Going below zero is clamped to 0 by
        // `normalizeAmount`, so selected 5 minus 8 gives -3, which becomes 0.
        for (int i = 0, len = Math.min(values.size(), negativeSlots.size()); i < len; i++) {
            final int amount = Math.max(1, values.get(i));
            setIfUsable(gui, negativeSlots.get(i), new GuiItem(items.build(
                    BASE + ".Items.Negative", player, "RED_STAINED_GLASS_PANE", "<red><bold>-%amount%", null,
                    amountReplacements(player, skill, selectedAmount[0], amount)
            ), new GuiAction<InventoryClickEvent>() {
                @Override
                public void execute(InventoryClickEvent event) {
                    if (!consume(event, "transaction-negative-" + amount)) {
                        return;
                    }
                    sounds.playItem(player, BASE + ".Items.Negative", BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                    selectedAmount[0] = normalizeAmount(player, skill, selectedAmount[0] - amount);
                    renderDynamicItems(gui, player, skill, selectedAmount);
                }
            }));
        }
    }

    /**
     * Re-clamps before drawing because the balance or skill level may have changed since the last
     * click. It then rebuilds every button so that its placeholders and captured state match the
     * new amount.
     */
    private void renderDynamicItems(Gui gui, Player player, SkillDefinition skill, int[] selectedAmount) {
        selectedAmount[0] = normalizeAmount(player, skill, selectedAmount[0]);
        setAdjustmentButtons(gui, player, skill, selectedAmount);

        // Skill and Amount are display-only items whose clicks are just cancelled.
        setConfiguredItem(gui, BASE + ".Items.Skill", player, cancelAction(),
                replacements(player, skill, selectedAmount[0]));
        setConfiguredItem(gui, BASE + ".Items.Amount", player, cancelAction(),
                replacements(player, skill, selectedAmount[0]));
        setConfiguredItem(gui, BASE + ".Items.Max", player, new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                if (!consume(event, "transaction-max")) {
                    return;
                }
                // Checks for a zero maximum so the player gets the limit message instead of the
                // selection being set to 0.
                if (getMaxRedeemable(player, skill) <= 0) {
                    sendNoMoreCredits(player, skill, selectedAmount[0]);
                    return;
                }
                sounds.playItem(player, BASE + ".Items.Max", BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                selectedAmount[0] = getMaxRedeemable(player, skill);
                renderDynamicItems(gui, player, skill, selectedAmount);
            }
        }, replacements(player, skill, selectedAmount[0]));
        setConfiguredItem(gui, BASE + ".Items.Reset", player, new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                if (!consume(event, "transaction-reset")) {
                    return;
                }
                sounds.playItem(player, BASE + ".Items.Reset", BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                // Reset goes to 0, not to the configured starting amount, so Confirm refuses until
                // the amount is raised.
                selectedAmount[0] = 0;
                renderDynamicItems(gui, player, skill, selectedAmount);
            }
        }, replacements(player, skill, selectedAmount[0]));
        setConfiguredItem(gui, BASE + ".Items.Back", player, new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                if (!consume(event, "transaction-back")) {
                    return;
                }
                sounds.playItem(player, BASE + ".Items.Back", BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                pl.getRedeemGui().open(player);
            }
        }, replacements(player, skill, selectedAmount[0]));
        setConfiguredItem(gui, BASE + ".Items.Cancel", player, new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                if (!consume(event, "transaction-cancel")) {
                    return;
                }
                sounds.playItem(player, BASE + ".Items.Cancel", BASE + ".Sounds.Click", "UI_BUTTON_CLICK");
                // Sends the skill name under both placeholder spellings.
                pl.getMessenger().send(player, "Redeem.Canceled",
                        "%skill%", skill.getMcMmoName(), "%SKILL%", skill.getMcMmoName());
                player.closeInventory();
            }
        }, replacements(player, skill, selectedAmount[0]));
        setConfiguredItem(gui, BASE + ".Items.Confirm", player, new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                if (!consume(event, "transaction-confirm")) {
                    return;
                }
                // Confirm never redeems a zero amount. That amount occurs after Reset, minus
                // buttons or an empty balance.
                if (selectedAmount[0] <= 0) {
                    sendNoMoreCredits(player, skill, selectedAmount[0]);
                    return;
                }
                sounds.playItem(player, BASE + ".Items.Confirm", BASE + ".Sounds.Confirm", "BLOCK_NOTE_BLOCK_PLING");
                boolean success = pl.getRedeemManager().redeem(player, skill, selectedAmount[0]);
                // Closes only on success with `CloseOnConfirm` set. Otherwise the menu stays open
                // and the amount is re-clamped against the new balance. For example, with balance
                // 20, a successful redeem of 15 leaves balance 5, so the selection drops to 5.
                if (success && menu.bool(BASE + ".CloseOnConfirm", true)) {
                    sounds.play(player, BASE + ".Sounds.Success", "ENTITY_PLAYER_LEVELUP");
                    player.closeInventory();
                    return;
                }
                if (success) {
                    sounds.play(player, BASE + ".Sounds.Success", "ENTITY_PLAYER_LEVELUP");
                } else {
                    sounds.play(player, BASE + ".Sounds.Failed", "ENTITY_VILLAGER_NO");
                }
                selectedAmount[0] = normalizeAmount(player, skill, selectedAmount[0]);
                renderDynamicItems(gui, player, skill, selectedAmount);
            }
        }, replacements(player, skill, selectedAmount[0]));
        gui.update();
    }

    /**
     * A missing or out-of-range `Slot` value (default -1) skips the item entirely. `BARRIER` is
     * only the fallback material when the config sets none.
     */
    private void setConfiguredItem(Gui gui, String path, Player player, GuiAction<InventoryClickEvent> action, String... replacements) {
        int slot = menu.slot(path + ".Slot", -1);
        if (!isUsableSlot(slot)) {
            return;
        }
        gui.setItem(slot, new GuiItem(items.build(path, player, "BARRIER", " ", null, replacements), action));
    }

    /**
     * Clamps to the range 0 to max. With max 10, an input of 12 gives 10 and -3 gives 0. With max
     * 0 or less, every input gives 0.
     */
    private int normalizeAmount(Player player, SkillDefinition skill, int amount) {
        int max = getMaxRedeemable(player, skill);
        if (max <= 0 || amount < 0) {
            return 0;
        }
        return Math.min(amount, max);
    }

    /**
     * Caps the credit balance to int range. In level mode with a positive, finite cap it also
     * limits the result to the levels left before the cap. For example, 50 credits, cap 100 and
     * level 95 give 5, and a level above the cap gives 0. Experience mode ignores the cap.
     */
    private int getMaxRedeemable(Player player, SkillDefinition skill) {
        long max = Math.min(pl.getCreditStorage().getCredits(player), Integer.MAX_VALUE);
        if (!pl.getMcMMOService().isExperienceMode()) {
            int cap = pl.getMcMMOService().getLevelCap(skill);
            if (cap > 0 && cap < Integer.MAX_VALUE) {
                int currentLevel = pl.getMcMMOService().getLevel(player, skill);
                max = Math.min(max, Math.max(0, cap - currentLevel));
            }
        }
        return (int) Math.max(0, max);
    }

    private void fill(Gui gui, Player player) {
        if (!menu.bool(BASE + ".EmptySlot.Enabled", true)) {
            return;
        }
        // Each key under `EmptySlot.Items` yields one item, and that same `GuiItem` instance is
        // placed in all of that key's usable slots.
        for (String key : menu.keys(BASE + ".EmptySlot.Items")) {
            String path = BASE + ".EmptySlot.Items." + key;
            GuiItem item = new GuiItem(items.build(path, player, "BLACK_STAINED_GLASS_PANE", " ", null),
                    cancelAction());
            for (Integer slot : menu.slots(path, null)) {
                setIfUsable(gui, slot, item);
            }
        }
    }

    private GuiAction<InventoryClickEvent> cancelAction() {
        // Returns a new action on each call, and its only effect is cancelling the click.
        return new GuiAction<InventoryClickEvent>() {
            @Override
            public void execute(InventoryClickEvent event) {
                event.setCancelled(true);
            }
        };
    }

    private boolean consume(InventoryClickEvent event, String actionKey) {
        // Cancels even when the guard rejects the click, so the item stays in place. The action
        // key passed to `GuiClickGuard` identifies which button was clicked.
        event.setCancelled(true);
        return GuiClickGuard.shouldHandle(event, actionKey);
    }

    private String[] replacements(Player player, SkillDefinition skill, int selectedAmount) {
        // Used for display items, where `%amount%` and `%selected_amount%` both show the current
        // selection.
        return amountReplacements(player, skill, selectedAmount, selectedAmount);
    }

    private void sendNoMoreCredits(Player player, SkillDefinition skill, int selectedAmount) {
        sounds.play(player, BASE + ".Sounds.NoCredits", "ENTITY_VILLAGER_NO");
        long balance = pl.getCreditStorage().getCredits(player);
        // A balance of zero or less means the player has no credits. Otherwise the limit came from
        // the balance or from the level cap.
        String messagePath = balance <= 0 ? "Redeem.Transaction.NoCreditsAvailable"
                : "Redeem.Transaction.AmountLimitReached";
        pl.getMessenger().send(player, messagePath, replacements(player, skill, selectedAmount));
    }

    /**
     * Builds placeholder/value pairs, each in lower and upper case, for item text and messages.
     * `clickedAmount` feeds `%amount%`, which is a button's step for adjustment buttons and the
     * selection for display items. `remaining` is floored at 0. The target level is always the
     * current level plus the selection, even in experience mode.
     */
    private String[] amountReplacements(Player player, SkillDefinition skill, int selectedAmount, int clickedAmount) {
        long balance = pl.getCreditStorage().getCredits(player);
        long remaining = Math.max(0, balance - selectedAmount);
        int level = pl.getMcMMOService().getLevel(player, skill);
        int targetLevel = level + selectedAmount;
        int maxRedeemable = getMaxRedeemable(player, skill);
        int cap = pl.getMcMMOService().getLevelCap(skill);
        // A cap of 0 or less, or one equal to `Integer.MAX_VALUE`, shows the `NoSkillCap` message
        // text instead of a number.
        String levelCap = cap > 0 && cap < Integer.MAX_VALUE ? String.valueOf(cap) : pl.getMessenger().getString("NoSkillCap");
        // The material comes from the skill's entry in the Redeem menu config, falling back to the
        // skill's default material.
        String skillMaterial = menu.rawString("Menus.Redeem.Skills." + skill.getConfigKey() + ".Material",
                skill.getDefaultMaterial());
        return new String[]{
                "%player%", player.getName(), "%PLAYER%", player.getName(),
                "%skill%", skill.getMcMmoName(), "%SKILL%", skill.getMcMmoName(),
                "%skill_material%", skillMaterial, "%SKILL_MATERIAL%", skillMaterial,
                "%amount%", String.valueOf(clickedAmount), "%AMOUNT%", String.valueOf(clickedAmount),
                "%selected_amount%", String.valueOf(selectedAmount), "%SELECTED_AMOUNT%", String.valueOf(selectedAmount),
                "%balance%", String.valueOf(balance), "%BALANCE%", String.valueOf(balance),
                "%remaining%", String.valueOf(remaining), "%REMAINING%", String.valueOf(remaining),
                "%max%", String.valueOf(maxRedeemable), "%MAX%", String.valueOf(maxRedeemable),
                "%skilllevel%", String.valueOf(level), "%SKILLLEVEL%", String.valueOf(level),
                "%targetlevel%", String.valueOf(targetLevel), "%TARGETLEVEL%", String.valueOf(targetLevel),
                "%levelcap%", levelCap, "%LEVELCAP%", levelCap,
                "%xp_per_credit%", String.valueOf(pl.getMcMMOService().getXpPerCredit()),
                "%XP_PER_CREDIT%", String.valueOf(pl.getMcMMOService().getXpPerCredit())
        };
    }

    private int getRows() {
        // Clamped to 3 to 6 rows, so a configured 2 becomes 3 and 8 becomes 6.
        int rows = menu.integer(BASE + ".Rows", 5);
        if (rows < 3) {
            return 3;
        }
        return Math.min(rows, 6);
    }

    private List<Integer> getAdjustmentValues() {
        // Defaults to steps of 1, 8 and 16, matching the three default slots on each side.
        return menu.intList(BASE + ".AdjustmentValues", Arrays.asList(1, 8, 16));
    }

    private boolean isUsableSlot(int slot) {
        // Valid slots run from 0 to rows × 9 − 1, for example 0 to 44 with five rows.
        return slot >= 0 && slot < getRows() * 9;
    }

    private void setIfUsable(Gui gui, int slot, GuiItem item) {
        if (isUsableSlot(slot)) {
            gui.setItem(slot, item);
        }
    }

    private Component component(String value) {
        // Applies `Messages.color` first, then parses the result as section-sign legacy
        // formatting.
        return LegacyComponentSerializer.legacySection().deserialize(Messages.color(value));
    }
}
