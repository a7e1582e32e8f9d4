// Stand-in for the maker's com.fendeto.transjakarta.LCDParam (device library not available):
// one line of text for the reader's 8-line LCD.
package com.fendeto.transjakarta;

public class LCDParam {
    public int Line;
    public int Column;
    public boolean Bold;
    public String Text;

    public LCDParam(int line, int column, boolean bold, String text) {
        Line = line;
        Column = column;
        Bold = bold;
        Text = text;
    }
}
