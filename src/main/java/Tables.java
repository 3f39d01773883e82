/**
 * Holds two public static int arrays, codes and ids, shared by every class; nothing here fills
 * them.
 */
public final class Tables {
    public static int[] codes;
    public static int[] ids;
}
