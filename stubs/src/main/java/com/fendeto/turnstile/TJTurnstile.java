// Stand-in for the maker's turnstile controller library com.fendeto.turnstile.TJTurnstile
// (the device can't be had): the port is a file, and each opening appends a line with the time
// and the direction (1 in, 2 out) to it.
package com.fendeto.turnstile;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TJTurnstile {
    private String port;

    public void Init(String port, int type) {
        this.port = port;
    }

    public void IsOpen(int direction) throws InterruptedException {
        if (port == null) {
            return;
        }
        try (FileWriter out = new FileWriter(port, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + direction + "\n");
        } catch (IOException e) {
            System.out.println("[TJTurnstile] " + e);
        }
    }
}
