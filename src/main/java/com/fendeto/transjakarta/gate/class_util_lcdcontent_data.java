/*
 * Holds one LCD content record in public fields that set_data fills from string inputs, converting
 * only the relogin value to an int.
 */
package com.fendeto.transjakarta.gate;

// Class type data
public class class_util_lcdcontent_data {
    public String      code;
    public String      code_note;

    /**
     * Filled by set_data from decimal text, for example "1" becomes 1.
     */
    public int         relogin;

    public String      code_description_1;
    public String      code_description_2;
    public String      code_description_3;
    public String      code_description_4;

    public void set_data(String i_code_s, String i_relogin_s, String i_code_note_s,
                                           String i_code_description_1, String i_code_description_2,
                                           String i_code_description_3, String i_code_description_4)
    {
        code                = i_code_s;
        code_note           = i_code_note_s;
        // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text such as
        // "1 ", and code and code_note, assigned above, then keep their new values.
        relogin             = Integer.parseInt(i_relogin_s);
        code_description_1  = i_code_description_1;
        code_description_2  = i_code_description_2;
        code_description_3  = i_code_description_3;
        code_description_4  = i_code_description_4;
    }
}
