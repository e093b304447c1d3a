// Replacement for the outside library class co.paralleluniverse.common.util.Bits: bit get/set on int and byte words.
package co.paralleluniverse.common.util;

public final class Bits {
    public static boolean getBit(int word, int bit) {
        return (word & (1 << bit)) != 0;
    }

    public static int setBit(int word, int bit, boolean value) {
        return value ? word | (1 << bit) : word & ~(1 << bit);
    }

    public static boolean getBit(byte word, int bit) {
        return getBit((int) word, bit);
    }

    public static byte setBit(byte word, int bit, boolean value) {
        return (byte) setBit((int) word, bit, value);
    }

    private Bits() {
    }
}
