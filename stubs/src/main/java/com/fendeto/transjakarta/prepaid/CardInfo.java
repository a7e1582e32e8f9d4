// Stand-in for the maker's com.fendeto.transjakarta.prepaid.CardInfo (prepaid library not available):
// what ClassPrepaid.GetCardInfo reads off a card. A new CardInfo is "no card".
package com.fendeto.transjakarta.prepaid;

import java.util.Date;

public class CardInfo {
    public String CardUID = "";
    public String CardNumber = "";
    public long CardBalance = 0;
    public int CardIssuer = 0;
    public String CardInterop = "0";
    public int ShiftID = 0;
    public String ShelterCode = "";
    public String MID = "";
    public String TID = "";
    public String LastTranscode = "";
    public int Status = 0;
    Date CardExpiredDate = ClassPrepaid.parseDate("1970-01-01 00:00:00");

    public Date getCardExpiredDate() {
        return CardExpiredDate;
    }
}
