// Stand-in for the maker's com.fendeto.transjakarta.prepaid.BitConverter (prepaid library not available).
package com.fendeto.transjakarta.prepaid;

public class BitConverter {
    // upper-case hex of each byte, joined by separator
    public static String ToString(byte[] data, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            text.append(i == 0 ? "" : separator).append(String.format("%02X", data[i]));
        }
        return text.toString();
    }
}
