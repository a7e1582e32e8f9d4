/*
 * Turns numeric codes into fixed text for a small character display. respon_api_s maps an API
 * response code to a two-line message, with a fallback line that embeds the unknown code.
 * read_err_notif_d picks a card-failure message by kind and joins four 16-character rows into one
 * string. Both methods are static and share no state, so they can be called in any order.
 */
package com.fendeto.transjakarta.gate;

public class tj_lcd_reader {
    /**
     * Response message based on API response
     *
     * @param response_code_s response code
     * @return              response message based on code
     */
    public static String[] respon_api_s(int response_code_s) {
        // Each case returns a new two-element array, first line then second line, and most texts
        // are indented with leading spaces to sit near the middle of the row. Codes with no case,
        // such as 106, 140 to 199, anything above 201 or a negative number, reach the default
        // branch.
        switch (response_code_s) {
            case 100:
                return new String[]{"    Invalid", "    username"};
            case 101:
                return new String[]{"    Invalid", "    password"};
            case 102:
                return new String[]{"    Invalid", "    username"};
            case 103:
                return new String[]{"  Email already", "     exists"};
            case 104:
                return new String[]{"  Email failed", "    to send"};
            case 105:
                return new String[]{"   User not", "     found"};
            case 107:
                return new String[]{"     Access", "   forbidden"};
            case 108:
                // The second line is an empty string here, so a caller showing both entries gets a
                // blank second row.
                return new String[]{"  Token expired", ""};
            case 109:
                return new String[]{"     Booking", "    not found"};
            case 110:
                return new String[]{"     Booking", "     expired"};
            case 111:
                return new String[]{"  Schedule not", "    available"};
            case 112:
                return new String[]{"    Seat not", "   available"};
            case 113:
                return new String[]{"Parameter [key]", "   not found"};
            case 114:
                return new String[]{"    Invalid", "   JSON format"};
            case 115:
                return new String[]{"     Token", "   not found"};
            case 116:
                return new String[]{"   IP address", " not registered"};
            case 117:
                return new String[]{"    RQID not", "   registered"};
            case 118:
                return new String[]{"    Failed to", "create directory"};
            case 119:
                return new String[]{" Data not found", ""};
            case 120:
                return new String[]{"    Data not", "    available"};
            case 121:
                return new String[]{"    Route not", "    available"};
            case 122:
                return new String[]{"  Terminal code", " not registered"};
            case 123:
                return new String[]{"    Promo not", "    available"};
            case 124:
                return new String[]{"     Too many", "  transactions"};
            case 125:
                return new String[]{"  Security hash", " does not match"};
            case 126:
                return new String[]{"Booking already", "     updated"};
            case 127:
                return new String[]{"Booking already", "      paid"};
            case 128:
                return new String[]{"Booking already","    cancelled"};
            case 129:
                return new String[]{"   Booking not", "   yet updated"};
            case 130:
                return new String[]{"   Origin code", "    not match"};
            case 131:
                return new String[]{"   Destination", " code not match"};
            case 132:
                return new String[]{" Ticket already", "     gate in"};
            case 133:
                return new String[]{" Ticket already", "    gate out"};
            case 134:
                return new String[]{"   Booking not", "    yet paid"};
            case 135:
                return new String[]{"   Ticket not", "   yet gate in"};
            case 136:
                // Unlike code 108, the second line is a run of spaces rather than an empty string.
                return new String[]{"  Token invalid", "    "};
            case 137:
                return new String[]{" Too early from", " departure time"};
            case 138:
                return new String[]{" Ticket invalid", "    "};
            case 139:
                return new String[]{"Departure time must be withing current time to tomorrow time", "    "};
            case 200:
                return new String[]{"  Failed insert", "  into database"};
            case 201:
                return new String[]{"  Failed update", "  into database"};
            default:
                // The code is appended so that unknown values can still be told apart on screen.
                // For example, 106 gives "  TIDAK DAPAT" and " DIGUNAKAN[106]".
                return new String[]{"  TIDAK DAPAT"," DIGUNAKAN[" + response_code_s + "]"};
        }
    }

    /**
     * Maps read_partner to a four-row failure text. Values 1, 7 and every unmatched value,
     * including 0 and negatives, give the same BACA KARTU GAGAL text. 2 and 6 give the same
     * REAKTIVASI GAGAL text, and 3 and 4 give the same DATA KARTU BERMASALAH text.
     */
    public static String read_err_notif_d (int read_partner,String status_wallet_s)
    {
        // Each branch of the if-else chain below assigns this variable, so the empty starting
        // value is never returned.
        String    disp_line_s       = "";

        // Every row literal in these branches is exactly 16 characters long, so %-16s adds no
        // padding and the result is always 64 characters long. Row n starts at offset 16*(n-1):
        // row 1 at 0, row 2 at 16, row 3 at 32 and row 4 at 48. Only kind 5 ends without a dashed
        // row; its fourth row holds text instead.
        if(read_partner == 1)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "BACA KARTU GAGAL",
                                        "   TAP KEMBALI  ",
                                        "----------------");
        else if(read_partner == 2)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "REAKTIVASI GAGAL",
                                        "  TAP  KEMBALI  ",
                                        "----------------");
        else if(read_partner == 3)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "   DATA KARTU   ",
                                        "   BERMASALAH   ",
                                        "----------------");
        else if(read_partner == 4)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "   DATA KARTU   ",
                                        "   BERMASALAH   ",
                                        "----------------");
        else if(read_partner == 5)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "LOGIN AREA GAGAL",
                                        "HUBUNGI PENERBIT",
                                        "      KARTU     ");
        else if(read_partner == 6)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "REAKTIVASI GAGAL",
                                        "  TAP  KEMBALI  ",
                                        "----------------");
        else if(read_partner == 7)
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "BACA KARTU GAGAL",
                                        "   TAP KEMBALI  ",
                                        "----------------");
        else
            disp_line_s = String.format("%-16s%-16s%-16s%-16s",
                                        "----------------",
                                        "BACA KARTU GAGAL",
                                        "   TAP KEMBALI  ",
                                        "----------------");

        // The four rows are returned as one unseparated string with no line breaks, so splitting
        // it back into rows depends on the fixed 16-character width.
        return disp_line_s;
    }
}
