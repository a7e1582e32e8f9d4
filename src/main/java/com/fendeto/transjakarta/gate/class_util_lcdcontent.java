/*
 * Maps notification codes to four lines of LCD text, each fitted to lenghtLCD characters.
 * readconfig_list loads config_text_qr.conf from the application folder into class_code, one entry
 * per line in the form code=field=field=line1;line2;line3;line4. call_func_list looks a code up
 * ignoring case. Unknown codes get the single shared code_unknow entry, refilled on each miss with
 * fixed text that includes the code.
 */
package com.fendeto.transjakarta.gate;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class class_util_lcdcontent {

    /**
     * Entries are kept in file order. readconfig_list appends without clearing, so loading twice
     * duplicates entries, and lookups return the first match.
     */
    public static List<class_util_lcdcontent_data>
            class_code = new ArrayList<class_util_lcdcontent_data>();

    /**
     * One shared instance, so a later miss overwrites what an earlier caller received.
     */
    public static class_util_lcdcontent_data
            code_unknow = new class_util_lcdcontent_data();

    public static class_util_lcdcontent_data call_func_list(String data) {
        for (class_util_lcdcontent_data temp : class_code) {
            if (data.equalsIgnoreCase(temp.code)) {
                return temp;
            }
        }

        String datas1 = "Tiket Invalid";
        String datas2 = "----------------";
        String datas3 = "Notif tidak Dikenal";
        String datas4 = "Err.[" + data + "]";

        // For a code such as A1, the last line is Err.[A1], 8 characters, centred as 4 spaces, the
        // text, then 4 more spaces to fill 16.
        code_unknow.set_data(
                data,
                "0",
                "Tidak Diketahui",
                center(datas1, lenghtLCD),
                center(datas2, lenghtLCD),
                center(datas3, lenghtLCD),
                center(datas4, lenghtLCD));

        return code_unknow;
    }

    /**
     * Width that center fits every line to; it is read when lines are formatted, so a change
     * applies only to entries built afterwards.
     */
    public static int lenghtLCD = 16;

    public static boolean readconfig_list() throws InterruptedException {
        String FileName = com.fendeto.transjakarta.gate.class_utilization.get_app_path() + "config_text_qr.conf";
        printtext("Load Config : " + FileName);

        try (RandomAccessFile file = new RandomAccessFile(FileName, "r")) {
            String str;
            int lineIndex = 0;

            while ((str = file.readLine()) != null) {
                // Text after a third '=' is dropped. A line with fewer than four parts throws,
                // ending the load with false while earlier lines stay in class_code.
                String[] parts = str.split("=");
                class_util_lcdcontent_data code = new class_util_lcdcontent_data();
                String[] data_desc = new String[4];
                // More than four ';' segments overflow data_desc and end the load the same way;
                // fewer segments leave the remaining lines null.
                String[] parts_desc = parts[3].split(";");

                int ss = 0;
                for (String dts : parts_desc) {
                    data_desc[ss] = center(dts, lenghtLCD);
                    ss++;
                }

                code.set_data(
                        parts[0],
                        parts[1],
                        parts[2],
                        data_desc[0],
                        data_desc[1],
                        data_desc[2],
                        data_desc[3]);
                printtext(lineIndex + " | " + code.code + " / " + code.code_note);
                lineIndex++;

                class_code.add(code);
            }
            return true;
        } catch (Exception ex) {
            printtext("[Exception] Read Config : " + ex.toString());
            // The caller waits 30 seconds before getting false.
            Thread.sleep(30000);
            return false;
        }
    }

    /**
     * Fits text into len characters. Empty text or a single space gives a lone space, and longer
     * text is cut to len. Shorter text gets (len - length) / 2 leading spaces, rounded down, and
     * is padded on the right to len; Tiket Invalid, 13 characters, with len 16 gets 1 leading
     * space and 2 trailing.
     */
    public static String center(String text, int len) {
        if (text.length() > 0 & !text.equals("") & !text.equals(" ")) {

        } else {
            return " ";
        }
        if (len <= text.length()) {
            return text.substring(0, len);
        }
        int before = (len - text.length()) / 2;
        // before is 0 only when the text is one character short, so it is left-aligned with one
        // trailing space.
        if (before == 0) {
            return String.format("%" + "-" + len + "s", text);
        }
        int rest = len - before;
        return String.format("%" + before + "s%-" + rest + "s", "", text);
    }

    static void printtext(String text) {
        System.out.println(text);
    }
}
