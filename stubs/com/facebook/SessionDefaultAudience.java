/* Stand-in for the Facebook SDK's SessionDefaultAudience, which no registry serves. */
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * Only FRIENDS exists here. The SDK's enum also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
