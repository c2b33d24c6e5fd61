/*
 * Holds one layout resource id as a compile-time int constant.
 */
package app.resources;

public final class ResourceLayouts {
    public static final int delicious_icon = 2131361792;
}
