// Stand-in for the maker's com.fendeto.transjakarta.TransferData (device library not available):
// the bytes a reader command answers with.
package com.fendeto.transjakarta;

public class TransferData {
    public byte[] Data;

    public TransferData(int length) {
        Data = new byte[length];
    }
}
