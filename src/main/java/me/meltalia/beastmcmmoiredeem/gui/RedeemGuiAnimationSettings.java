/*
 * Holds an immutable snapshot of the two open-animation options, read through GuiMenuConfig when
 * from is called; a later config change takes effect only on the next from call.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

/**
 * The redeem menu's open animation settings from Menus.Redeem.Animation.
 */
public final class RedeemGuiAnimationSettings {

    private static final String BASE = "Menus.Redeem.Animation";

    private final boolean enabled;
    private final long ticksPerStep;

    private RedeemGuiAnimationSettings(boolean enabled, long ticksPerStep) {
        this.enabled = enabled;
        this.ticksPerStep = ticksPerStep;
    }

    public static RedeemGuiAnimationSettings from(BeastMcMMORedeemPlugin pl) {
        GuiMenuConfig menu = new GuiMenuConfig(pl);
        // Enabled defaults to true and TicksPerStep defaults to 2. A configured 0 or negative step
        // is raised to 1 so the scheduler delay stays positive.
        return new RedeemGuiAnimationSettings(menu.bool(BASE + ".Enabled", true),
                Math.max(1, menu.integer(BASE + ".TicksPerStep", 2)));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTicksPerStep() {
        return ticksPerStep;
    }
}
