package com.obvizo.v2.core.loyalty.punch.fragments;

/**
 * Base of the punch card screens, which are not part of this core: the broadcast that refreshes
 * them with a new punch card.
 */
public abstract class LoyaltyListPunchBaseFragment {

    public static final String BROADCAST_LOYALTY_REFRESH_DATA_INTENT_ACTION = LoyaltyListPunchBaseFragment.class.getName() + ".BROADCAST_LOYALTY_REFRESH_DATA_INTENT_ACTION";

    /** the GBPunchCard **/
    public static final String BROADCAST_LOYALTY_REFRESH_DATA_EXTRA_PUNCH_OBJECT = LoyaltyListPunchBaseFragment.class.getName() + ".BROADCAST_LOYALTY_REFRESH_DATA_EXTRA_PUNCH_OBJECT";
}
