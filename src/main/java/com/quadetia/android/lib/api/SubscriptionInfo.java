/*
 * An immutable holder for a user's subscription details, whose toString prints all four fields.
 */
package com.quadetia.android.lib.api;

public class SubscriptionInfo {
    public final long userId;
    public final boolean isAnywhere;
    public final int subscriptionId;
    public final int subscriptionExpires;

    /**
     * userId arrives boxed and is unboxed into the long field, so passing null throws
     * NullPointerException.
     */
    public SubscriptionInfo(Long userId, boolean isAnywhere, int subscriptionId, int subscriptionExpires) {
        this.userId = userId;
        this.isAnywhere = isAnywhere;
        this.subscriptionId = subscriptionId;
        this.subscriptionExpires = subscriptionExpires;
    }

    @Override
    public String toString() {
        return "{ userID: " + userId + ", isAnywhere: " + isAnywhere + ", subscriptionId: " + subscriptionId
                + ", subscriptionExpires: " + subscriptionExpires + " }";
    }

}
