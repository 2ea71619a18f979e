/*
 * Enumerates the five kinds of credit change: three admin actions, an exchange and a redeem.
 */
package me.meltalia.beastmcmmoiredeem.common;

public enum CreditChangeReason {
    ADMIN_GIVE,
    ADMIN_TAKE,
    ADMIN_SET,
    BEASTWITHDRAW_EXCHANGE,
    MCMMO_REDEEM
}
