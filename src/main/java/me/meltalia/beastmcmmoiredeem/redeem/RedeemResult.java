/*
 * Immutable outcome of one skill redemption: a status, the skill involved, and numbers that only
 * some statuses fill. The three static factories are the only way to build it, and each fixes
 * which fields are meaningful.
 */
package me.meltalia.beastmcmmoiredeem.redeem;

import me.meltalia.beastmcmmoiredeem.skills.SkillDefinition;

public class RedeemResult {

    public enum Status {
        SUCCESS,
        MCMMO_UNAVAILABLE,
        INVALID_SKILL,
        SKILL_CAP_REACHED,
        ERROR
    }

    private final Status status;
    private final SkillDefinition skill;
    private final int credits;
    private final int cap;
    private final int attemptedLevel;

    private RedeemResult(Status status, SkillDefinition skill, int credits, int cap, int attemptedLevel) {
        this.status = status;
        this.skill = skill;
        this.credits = credits;
        this.cap = cap;
        this.attemptedLevel = attemptedLevel;
    }

    /**
     * A success records the skill and its credit amount; cap and attemptedLevel stay 0 because
     * only a cap result reports them.
     */
    public static RedeemResult success(SkillDefinition skill, int credits) {
        return new RedeemResult(Status.SUCCESS, skill, credits, 0, 0);
    }

    /**
     * Credits, cap and attemptedLevel all read as 0 here, so callers should rely only on status
     * and skill.
     */
    public static RedeemResult failure(Status status, SkillDefinition skill) {
        return new RedeemResult(status, skill, 0, 0, 0);
    }

    /**
     * This is the only factory that fills cap and attemptedLevel, so getCap and getAttemptedLevel
     * carry information only when the status is SKILL_CAP_REACHED.
     */
    public static RedeemResult skillCapReached(SkillDefinition skill, int credits, int cap, int attemptedLevel) {
        return new RedeemResult(Status.SKILL_CAP_REACHED, skill, credits, cap, attemptedLevel);
    }

    public Status getStatus() {
        return status;
    }

    public SkillDefinition getSkill() {
        return skill;
    }

    public int getCredits() {
        return credits;
    }

    public int getCap() {
        return cap;
    }

    public int getAttemptedLevel() {
        return attemptedLevel;
    }
}
