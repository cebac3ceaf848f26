/* Stand-in for simple-fb's Permissions, which no registry serves. */
package com.sromku.simple.fb;

public enum Permissions {
    /**
     * Only four of the library's permission values are defined here.
     */
    BASIC_INFO, EMAIL, USER_BIRTHDAY, PUBLISH_ACTION
}
