// Stand-in for the maker's com.fendeto.transjakarta.prepaid.Util (prepaid library not available).
package com.fendeto.transjakarta.prepaid;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    public static String DateToString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }
}
