/*
 * Publishes one constant int array of twelve fixed integer ids, named for the RecyclerView
 * element.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968976, 2130968977, 2130968978,
            2130968979, 2130968980, 2130969111, 2130969387, 2130969436, 2130969447};
}
