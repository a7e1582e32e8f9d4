// Stand-in for the maker's prepaid card library com.fendeto.transjakarta.prepaid.ClassPrepaid
// (it and the issuers' SAMs can't be had). The card is the reader folder's card.properties:
// uid (hex), number, issuer, balance, expiry (yyyy-MM-dd HH:mm:ss), interop, shift, shelter,
// partner (the 64-byte partner file as hex). Deduct and WritePartnerFile write that file back.
// A card whose number reads but whose other keys don't (a balance that is no number) is a partial read.
package com.fendeto.transjakarta.prepaid;

import com.fendeto.transjakarta.TJReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class ClassPrepaid {
    public static final int ERR_NO_CARD = 0x2000;
    public static final int ERR_CARD_INFO = 0x2001;
    public static final int ERR_CARD_PARTIAL = 0x2003;
    public static final int ERR_CARD_LOST = 0x8041;
    public static final int ERR_BALANCE = 1;

    public String FolderPath = "";

    public String getVersion() {
        return "1.0-standin";
    }

    public String getSubLibVersion() {
        return "none";
    }

    static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public int InitSAM(IssuerSAMInfo[] sams, StringBuilder message) {
        int failed = 0;
        for (IssuerSAMInfo sam : sams) {
            if (sam.ReaderSAM != null && sam.ReaderSAM.IsConnect) {
                String id = String.format("%08X", (sam.ReaderSAM.PortName + "/" + sam.SAM_SLOT + "/" + sam.ISSUER_ID).hashCode());
                sam.Status = 0;
                sam.MID = String.format("%03d", sam.ISSUER_ID) + id;
                sam.TID = id;
                sam.SAM_UID = "SAM" + id;
            } else {
                sam.Status = 1;
                failed++;
            }
        }
        message.append("InitSAM ").append(sams.length - failed).append("/").append(sams.length);
        return failed == 0 ? 0 : 1;
    }

    public int GetCardInfo(TJReader reader, int cardType, String UID, CardInfo info, StringBuilder message) {
        Properties card = reader.readCard();
        if (card == null) {
            return ERR_NO_CARD;
        }
        String number = card.getProperty("number", "").trim();
        try {
            info.CardUID = UID;
            info.CardNumber = card.getProperty("number").trim();
            info.CardBalance = Long.parseLong(card.getProperty("balance").trim());
            info.CardIssuer = Integer.parseInt(card.getProperty("issuer", "0").trim());
            info.CardInterop = card.getProperty("interop", "0").trim();
            info.ShiftID = Integer.parseInt(card.getProperty("shift", "0").trim());
            info.ShelterCode = card.getProperty("shelter", "").trim();
            Date expiry = parseDate(card.getProperty("expiry", "1970-01-01 00:00:00").trim());
            info.CardExpiredDate = expiry == null ? parseDate("1970-01-01 00:00:00") : expiry;
            info.Status = 0;
            return 0;
        } catch (RuntimeException e) {
            message.append("card info: ").append(e);
            return number.isEmpty() ? ERR_CARD_INFO : ERR_CARD_PARTIAL;
        }
    }

    public int Deduct(TJReader reader, int amount, CardInfo info, StringBuilder message) {
        Properties card = sameCard(reader, info);
        if (card == null) {
            return ERR_CARD_LOST;
        }
        long balance = Long.parseLong(card.getProperty("balance").trim());
        if (balance < amount) {
            message.append("balance ").append(balance).append(" < ").append(amount);
            return ERR_BALANCE;
        }
        card.setProperty("balance", Long.toString(balance - amount));
        if (!save(reader, card)) {
            return ERR_CARD_LOST;
        }
        info.CardBalance = balance - amount;
        info.LastTranscode = info.TID + new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        return 0;
    }

    public int WritePartnerFile(TJReader reader, CardInfo info, byte[] data, StringBuilder message) {
        Properties card = sameCard(reader, info);
        if (card == null) {
            return ERR_CARD_LOST;
        }
        card.setProperty("partner", BitConverter.ToString(data, ""));
        return save(reader, card) ? 0 : ERR_CARD_LOST;
    }

    public int ReadPartnerFile(TJReader reader, CardInfo info, byte[] data, StringBuilder message) {
        Properties card = sameCard(reader, info);
        if (card == null) {
            return ERR_CARD_LOST;
        }
        String hex = card.getProperty("partner", "").trim();
        java.util.Arrays.fill(data, (byte) 0);
        for (int i = 0; i + 1 < hex.length() && i / 2 < data.length; i += 2) {
            data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return 0;
    }

    // the card on the reader, when it is still the one that was read
    private Properties sameCard(TJReader reader, CardInfo info) {
        Properties card = reader.readCard();
        if (card == null || !info.CardNumber.equals(card.getProperty("number", "").trim())) {
            return null;
        }
        return card;
    }

    private boolean save(TJReader reader, Properties card) {
        File file = new File(reader.PortName, "card.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.store(out, "card on the reader");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
