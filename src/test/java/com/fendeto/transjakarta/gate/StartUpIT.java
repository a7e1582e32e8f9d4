package com.fendeto.transjakarta.gate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.QrApiStandin;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

// target/transjakarta-gate.jar started as the README starts it: settings beside the jar, a scratch
// database, the QR API stand-in. Ordered: the USB test talks to the gate that the start-up test started.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartUpIT {
    /**
     * All four fields are static because JUnit makes a new instance for each test, and they must
     * outlive one test to carry the gate from one test to the next.
     */
    static GateFixture fx;
    static QrApiStandin api;
    static Path jar;
    /**
     * This is null until the first test starts the gate, and the third test replaces it.
     */
    static Process gate;

    @BeforeAll
    static void start() throws Exception {
        fx = new GateFixture();
        api = fx.startApi();
        // A fresh "gate" subfolder holds only the copied jar, so Files.copy cannot find an
        // existing target.
        jar = Files.createDirectory(fx.dir.resolve("gate")).resolve("transjakarta-gate.jar");
        // The path is relative to the working directory, so the jar must already be built.
        Files.copy(Path.of("target/transjakarta-gate.jar"), jar);
        fx.writeSettings(jar.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        if (gate != null) {
            // Waiting for the process to exit means the gate is gone before the API and fixture it
            // uses are stopped.
            gate.destroyForcibly().waitFor();
        }
        api.stop();
        fx.close();
    }

    static Process startGate(String output) throws Exception {
        // Using java.home makes the child run on the same JDK as the test. Stderr is merged into
        // the named output file so assertion messages show everything the gate printed.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString())
                .redirectErrorStream(true).redirectOutput(fx.dir.resolve(output).toFile()).start();
    }

    /**
     * The check succeeds only when every text appears in one read of the LCD. A read that throws,
     * such as one before lcd.txt exists, counts as not yet.
     */
    static boolean lcdShows(Path reader, String... texts) throws Exception {
        return GateFixture.waitFor(() -> {
            try {
                String lcd = GateFixture.lcd(reader);
                for (String text : texts) {
                    if (!lcd.contains(text)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    @Test
    @Order(1)
    void startsToStandbyAndRefusesASecondStart() throws Exception {
        // A log file with an old date in its name is planted here, and the gate is expected to
        // have deleted it by the time it shows standby.
        Path oldLog = Files.writeString(fx.log.resolve("log_card_2000-01-01.log"), "old\n");
        gate = startGate("gate.out");
        assertTrue(lcdShows(fx.readerIn, "TRANSJAKARTA-HALTE", GateFixture.standbyFare()), Files.readString(fx.dir.resolve("gate.out")));
        assertTrue(lcdShows(fx.readerOut, "TRANSJAKARTA-HALTE", "SILAKAN TEMPELKAN"));
        String out = Files.readString(fx.dir.resolve("gate.out"));
        assertTrue(out.contains("Terminal [101] GATE BLOK M 1"), out);
        assertTrue(out.contains("Logged In Terminal : true"), out);
        assertFalse(Files.exists(oldLog));

        // A second start must exit with 0 and report that the app is already running, while the
        // first gate stays alive.
        Process second = startGate("second.out");
        assertEquals(0, second.waitFor());
        assertTrue(Files.readString(fx.dir.resolve("second.out")).contains("App Already Running"));
        assertTrue(gate.isAlive());
    }

    @Test
    @Order(2)
    void usbStatusShownOnBothLcds() throws Exception {
        try (Socket usb = new Socket("127.0.0.1", 14046)) {
            OutputStream out = usb.getOutputStream();
            // The ObjectInputStream constructor blocks until the gate sends the serialization
            // header, so the gate must send it as soon as the connection is made.
            ObjectInputStream in = new ObjectInputStream(usb.getInputStream());
            // "1" switches both LCDs to the USB backup screen and "0" ends it. Each of these is
            // answered with the serialized string "1".
            out.write("1\n".getBytes());
            out.flush();
            assertEquals("1", in.readObject());
            assertTrue(lcdShows(fx.readerIn, "PROSES USB", "BACKUP"));
            assertTrue(lcdShows(fx.readerOut, "PROSES USB", "BACKUP"));
            out.write("0\n".getBytes());
            out.flush();
            assertEquals("1", in.readObject());
            assertTrue(lcdShows(fx.readerIn, "PROSES OFFLINE", "SELESAI"));
            assertTrue(lcdShows(fx.readerIn, GateFixture.standbyFare()));
            usb.shutdownOutput(); // the client is done: the gate closes its side
            // Without this timeout, a gate that never closes its side would hang the test. With
            // it, the read throws after 5000 ms. A return of -1 means the gate closed its end.
            usb.setSoTimeout(5000);
            assertEquals(-1, usb.getInputStream().read());
        }
    }

    @Test
    @Order(3)
    void unknownTerminalShownOnTheLcds() throws Exception {
        // The old gate must have exited first, or the new one would be refused as already running.
        gate.destroyForcibly().waitFor();
        fx.sql("DELETE FROM dms.t_mtr_terminal");
        // Removing the old screen means the check below can only pass on text the restarted gate
        // writes.
        new File(fx.readerIn.toFile(), "lcd.txt").delete();
        gate = startGate("unknown.out");
        assertTrue(lcdShows(fx.readerIn, "TERMINAL", "TIDAK TERDAFTAR"));
        assertTrue(lcdShows(fx.readerOut, "TERMINAL", "TIDAK TERDAFTAR"));
    }
}
