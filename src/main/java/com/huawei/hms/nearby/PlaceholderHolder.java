/*
 * Declares an empty package-private class with no members.
 */
package com.huawei.hms.nearby;

class PlaceholderHolder {
}
