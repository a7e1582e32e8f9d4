// Stand-in for the maker's card reader library com.fendeto.transjakarta.TJReader (the device can't be had).
// The reader is a folder (PortName): a card lies on it while card.properties is in the folder,
// and its 8-line LCD is written to lcd.txt in the folder, line 0 first, after each change.
package com.fendeto.transjakarta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class TJReader {
    public static final int ERR_NO_CARD = 0x6001;
    public static final int ERR_NO_PORT = 0x1002;

    public String PortName = "";
    public boolean IsConnect = false;
    public int LCDType = 2;
    public int ReaderId = 2;
    public String LogPath = "";
    public int DateKeepLog = 1;
    private boolean debug = false;
    private final String[] lcd = new String[8];

    public TJReader() {
        Arrays.fill(lcd, "");
    }

    File folder() {
        return new File(PortName);
    }

    private File cardFile() {
        return new File(PortName, "card.properties");
    }

    public int InitPort(StringBuilder serialNumber) {
        IsConnect = folder().isDirectory();
        if (!IsConnect) {
            return ERR_NO_PORT;
        }
        serialNumber.append(String.format("RD%08X", folder().getAbsolutePath().hashCode()));
        return 0;
    }

    public void ClosePort() {
        IsConnect = false;
    }

    public void IsDebugMode(String key, boolean active) {
        debug = active;
    }

    public String GetLibraryVersion() {
        return "TJReader stand-in 1.0";
    }

    public int Backlight(boolean on) {
        return folder().isDirectory() ? 0 : ERR_NO_PORT;
    }

    public int SoftResetReader() {
        return Backlight(true);
    }

    public int ResetRF() {
        return Backlight(true);
    }

    // Data: byte 2 SAK, byte 3 UID length, UID from byte 4
    public int DetectCard(TransferData data) {
        Properties card = readCard();
        if (card == null) {
            return ERR_NO_CARD;
        }
        byte[] uid = new BigInteger(card.getProperty("uid", "0"), 16).toByteArray();
        if (uid.length > 1 && uid[0] == 0) {
            uid = Arrays.copyOfRange(uid, 1, uid.length);
        }
        data.Data = new byte[4 + uid.length];
        data.Data[2] = 0x20;
        data.Data[3] = (byte) uid.length;
        System.arraycopy(uid, 0, data.Data, 4, uid.length);
        return 0;
    }

    public int TypeARATs(TransferData data) {
        return cardFile().isFile() ? 0 : ERR_NO_CARD;
    }

    public int FeliCa_Poll(byte[] IDm, byte[] PMm) {
        return ERR_NO_CARD;
    }

    public int FeliCa_SendCommand(int timeout, byte[] command, TransferData data) {
        return ERR_NO_CARD;
    }

    public Properties readCard() {
        File file = cardFile();
        if (!file.isFile()) {
            return null;
        }
        Properties card = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            card.load(in);
            return card;
        } catch (IOException e) {
            return null;
        }
    }

    public int DisplayMessage(LCDParam[] params) {
        for (LCDParam param : params) {
            if (param != null && param.Line >= 0 && param.Line < lcd.length) {
                lcd[param.Line] = " ".repeat(Math.max(0, param.Column)) + (param.Text == null ? "" : param.Text);
            }
        }
        return writeLcd();
    }

    // 16-character lines from line 0
    public int DisplayMessage(String message) {
        Arrays.fill(lcd, "");
        for (int i = 0; i < lcd.length && i * 16 < message.length(); i++) {
            lcd[i] = message.substring(i * 16, Math.min(message.length(), i * 16 + 16));
        }
        return writeLcd();
    }

    public int DisplayNotif(int notifId, String message) {
        return Backlight(true);
    }

    private int writeLcd() {
        try {
            Files.write(new File(PortName, "lcd.txt").toPath(), (String.join("\n", lcd) + "\n").getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            if (debug) {
                System.out.println("[TJReader] " + e);
            }
            return ERR_NO_PORT;
        }
    }
}
