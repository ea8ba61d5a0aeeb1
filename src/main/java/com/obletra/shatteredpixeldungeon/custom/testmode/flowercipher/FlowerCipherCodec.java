/*
 * Encrypts a text under a password into a sequence of glyph numbers. The text becomes a bit
 * string, either by a variable-length character code or as raw UTF-8. That bit string is XORed
 * with an HMAC-SHA256 keystream selected by a random 4-bit nonce, then packed with the nonce under
 * a leading marker bit into one big integer. A range-ANS style loop breaks that integer into
 * glyphs using a 180-cell frequency table shuffled per password, so heavily weighted glyphs appear
 * more often. encryptSpaced renders the glyphs as space-separated characters.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher;

import text.IndexedKeys;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FlowerCipherCodec {

    /**
     * Fourteen glyph numbers are in use; 5 is absent, so every emitted glyph lies in 0..14 except
     * 5.
     */
    public static final int[] ACTIVE_GLYPHS = {12, 13, 14, 6, 7, 0, 1, 2, 3, 4, 8, 9, 10, 11};
    /**
     * Weights sum to 3*42 + 2*9 + 9*4 = 180, which is the divisor in encryptIndices and the size
     * of RansTable.lookup; glyph 5 keeps weight 0.
     */
    private static final int[] WEIGHT_BY_GLYPH = new int[15];
    static {
        WEIGHT_BY_GLYPH[12] = 42;
        WEIGHT_BY_GLYPH[13] = 42;
        WEIGHT_BY_GLYPH[14] = 42;
        WEIGHT_BY_GLYPH[6] = 9;
        WEIGHT_BY_GLYPH[7] = 9;
        for (int idx : new int[]{0, 1, 2, 3, 4, 8, 9, 10, 11}) {
            WEIGHT_BY_GLYPH[idx] = 4;
        }
    }

    /**
     * ENC_BITS maps a character to its code string and DEC_BITS holds the reverse mapping, filled
     * in step.
     */
    private static final Map<Character, String> ENC_BITS = new HashMap<>();
    private static final Map<String, Character> DEC_BITS = new HashMap<>();
    static {
        // The four most favoured characters get 3-bit codes 000 to 011.
        for (int i = 0; i < 4; i++) {
            String bits = toBin(i, 3);
            ENC_BITS.put("eai ".charAt(i), bits);
            DEC_BITS.put(bits, "eai ".charAt(i));
        }
        // The next six get 4-bit codes 1000 to 1101.
        for (int i = 0; i < 6; i++) {
            String bits = toBin(8 + i, 4);
            ENC_BITS.put("nlp_to".charAt(i), bits);
            DEC_BITS.put(bits, "nlp_to".charAt(i));
        }
        for (int i = 0; i < 16; i++) {
            String bits = IndexedKeys.prefixed("1110", toBin(i, 4));
            ENC_BITS.put("rsdcumfghbwyvxDF".charAt(i), bits);
            DEC_BITS.put(bits, "rsdcumfghbwyvxDF".charAt(i));
        }
        // Printable ASCII not coded above, then newline, carriage return and tab, receive running
        // indices; 95 printable minus 26 already coded plus 3 gives 72 entries, which fit the 7
        // index bits used below.
        List<Character> remaining = new ArrayList<>();
        for (int code = 0x20; code < 0x7F; code++) {
            char ch = (char) code;
            if (!ENC_BITS.containsKey(ch)) {
                remaining.add(ch);
            }
        }
        for (char ch : new char[]{'\n', '\r', '\t'}) {
            if (!ENC_BITS.containsKey(ch)) {
                remaining.add(ch);
            }
        }
        for (int i = 0; i < remaining.size(); i++) {
            String bits = IndexedKeys.prefixed("1111", toBin(i, 7));
            ENC_BITS.put(remaining.get(i), bits);
            DEC_BITS.put(bits, remaining.get(i));
        }
    }

    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Shuffles the active glyphs with a Fisher-Yates pass driven by the password, then lays each
     * glyph's weight out as a contiguous run of cells.
     */
    private static RansTable deriveTable(byte[] key) {
        RansTable table = new RansTable();
        System.arraycopy(ACTIVE_GLYPHS, 0, table.order, 0, ACTIVE_GLYPHS.length);
        for (int i = table.order.length - 1; i > 0; i--) {
            byte[] digest = hmacSha256(key, IndexedKeys.indexed(i, "rans:"));
            long value = 0;
            for (int b = 0; b < 8; b++) {
                value = (value << 8) | (digest[b] & 0xFFL);
            }
            // Masking the top bit keeps the value non-negative, so swapIdx falls in 0..i.
            int swapIdx = (int) ((value & 0x7fffffffffffffffL) % (i + 1));
            int tmp = table.order[i];
            table.order[i] = table.order[swapIdx];
            table.order[swapIdx] = tmp;
        }
        // Glyph 5 has no slot and keeps -1 in invOrder.
        for (int i = 0; i < 15; i++) {
            table.invOrder[i] = -1;
        }
        // If order began 6, 12, glyph 6 would fill cells 0..8 with cum 0 and glyph 12 cells 9..50
        // with cum 9.
        int cursor = 0;
        for (int slot = 0; slot < table.order.length; slot++) {
            int glyph = table.order[slot];
            table.invOrder[glyph] = slot;
            table.cum[glyph] = cursor;
            int weight = WEIGHT_BY_GLYPH[glyph];
            for (int offset = 0; offset < weight; offset++) {
                table.lookup[cursor + offset] = glyph;
            }
            cursor += weight;
        }
        return table;
    }

    /**
     * A leading 0 marks the character code and a leading 1 marks UTF-8 bytes; for example "ea"
     * gives 0, 000, 001, so "0000001".
     */
    private static String encodePayloadBits(String payload) {
        boolean ascii = true;
        for (int i = 0; i < payload.length(); i++) {
            if (!ENC_BITS.containsKey(payload.charAt(i))) {
                ascii = false;
                break;
            }
        }
        StringBuilder bitstream = new StringBuilder();
        if (ascii) {
            bitstream.append('0');
            for (int i = 0; i < payload.length(); i++) {
                bitstream.append(ENC_BITS.get(payload.charAt(i)));
            }
        } else {
            bitstream.append('1');
            for (byte item : payload.getBytes(StandardCharsets.UTF_8)) {
                bitstream.append(toBin(item & 0xFF, 8));
            }
        }
        return bitstream.toString();
    }

    public static int[] encryptIndices(String payload, String password) {
        byte[] key = password.getBytes(StandardCharsets.UTF_8);
        String bitstream = encodePayloadBits(payload);
        int bitLength = bitstream.length();
        // The nonce occupies 4 bits and selects which keystream masks the payload.
        int nonce = RNG.nextInt(16);
        BigInteger value = bitLength > 0 ? new BigInteger(bitstream, 2) : BigInteger.ZERO;
        value = value.xor(keystreamInt(key, nonce, bitLength));
        // The marker bit preserves the leading zeros and the exact bit length; with 7 payload bits
        // and nonce 3 the value reads 1, 0011, then the 7 masked bits.
        value = BigInteger.ONE.shiftLeft(bitLength + 4)
                .or(BigInteger.valueOf(nonce).shiftLeft(bitLength))
                .or(value);
        RansTable table = deriveTable(key);
        BigInteger scale = BigInteger.valueOf(180);
        List<Integer> digits = new ArrayList<>();
        // Each step takes value mod 180 as a cell, emits that cell's glyph, and keeps
        // value/180*weight + offset within the run; with a 42-weight glyph whose run starts at
        // 126, value 500 gives cell 140, offset 14 and new value 2*42+14 = 98.
        while (value.compareTo(scale) >= 0) {
            BigInteger[] divRem = value.divideAndRemainder(scale);
            int cell = divRem[1].intValue();
            int glyph = table.lookup[cell];
            int remainder = cell - table.cum[glyph];
            value = divRem[0].multiply(BigInteger.valueOf(WEIGHT_BY_GLYPH[glyph])).add(BigInteger.valueOf(remainder));
            digits.add(glyph);
        }
        // The final value is below 180 and is split into two base-14 digits; 179/14 is 12, so both
        // indices stay inside order.
        int normalized = value.intValue();
        digits.add(table.order[normalized % table.order.length]);
        digits.add(table.order[normalized / table.order.length]);
        // Glyphs were collected from least significant upward, so they are reversed to put the
        // last-produced ones first.
        int[] result = new int[digits.size()];
        for (int i = 0; i < digits.size(); i++) {
            result[i] = digits.get(digits.size() - 1 - i);
        }
        return result;
    }

    /** Glyph characters of the encrypted indices, separated by spaces. */
    public static String encryptSpaced(String payload, String password) {
        int[] indices = encryptIndices(payload, password);
        StringBuilder builder = new StringBuilder(indices.length * 2);
        for (int i = 0; i < indices.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append("0123456789ABCDE".charAt(indices[i]));
        }
        return builder.toString();
    }

    /**
     * Checked JCA exceptions are rethrown unchecked.
     */
    private static byte[] hmacSha256(byte[] key, String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Concatenates 32-byte HMAC blocks of "mask:nonce:counter" until enough bytes exist, then
     * keeps only the low bitLength bits.
     */
    private static BigInteger keystreamInt(byte[] key, int nonce, int bitLength) {
        if (bitLength == 0) {
            return BigInteger.ZERO;
        }
        int byteCount = (bitLength + 7) / 8;
        byte[] stream = new byte[byteCount];
        int produced = 0;
        int counter = 0;
        while (produced < byteCount) {
            byte[] block = hmacSha256(key, "mask:" + nonce + ":" + counter);
            int use = Math.min(block.length, byteCount - produced);
            System.arraycopy(block, 0, stream, produced, use);
            produced += use;
            counter++;
        }
        // Read as an unsigned big-endian number; with 7 bits one byte is produced and masked by
        // 0x7F.
        BigInteger mask = new BigInteger(1, stream);
        BigInteger limit = BigInteger.ONE.shiftLeft(bitLength).subtract(BigInteger.ONE);
        return mask.and(limit);
    }

    /**
     * Left-pads with zeros to the width; a longer binary form is returned unchanged.
     */
    private static String toBin(int value, int width) {
        String bits = Integer.toBinaryString(value);
        if (bits.length() >= width) {
            return bits;
        }
        StringBuilder padded = new StringBuilder(width);
        for (int i = bits.length(); i < width; i++) {
            padded.append('0');
        }
        padded.append(bits);
        return padded.toString();
    }

    /**
     * order lists glyphs by slot, invOrder gives each glyph's slot, cum gives the first cell of
     * its run, and lookup maps each of the 180 cells to a glyph.
     */
    public static final class RansTable {
        final int[] order = new int[14];
        final int[] invOrder = new int[15];
        final int[] cum = new int[15];
        final int[] lookup = new int[180];
    }
}
