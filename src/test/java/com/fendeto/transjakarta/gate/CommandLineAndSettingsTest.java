/*
 * Runs the gate's main class in a child JVM to check its command-line output and the QR scanner
 * folders. Then, with an in-process fixture, it rewrites the encrypted device settings beside the
 * app to see how readconfigMac, readconfig and init_perangkat react.
 */
package com.fendeto.transjakarta.gate;

import com.fendeto.qrscanner.QRScanner;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

// The command line (the gate run as a separate process) and the settings re-check.
class CommandLineAndSettingsTest {

    /**
     * Uses the same java binary and class path as this test JVM, with args after the class name.
     * Stdout and stderr are merged and read to the end before waitFor, so the child cannot block
     * on a full pipe.
     */
    static String gate(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = transjakarta_gate.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void scannerDirectionSerialNumberAndTime() throws Exception {
        Path in = Files.createTempDirectory("qrin");
        Path out = Files.createTempDirectory("qrout");
        // The expected time line is built from Date's own text for 1700000000000, so it follows
        // the test machine's time zone.
        String printed = gate("-qri", in.toString(), "-qro", out.toString(), "-qsn", in.toString(), "-x", "-tunix", "1700000000000");
        assertTrue(printed.contains(in + " IN OK"), printed);
        assertTrue(printed.contains(out + " OUT OK"), printed);
        // (?s) lets .* cross the lines before and after the serial number line.
        assertTrue(printed.matches("(?s).*" + in + " : QR\\w+.*"), printed);
        assertTrue(printed.contains("Time : " + new Date(1700000000000L)), printed);

        for (Path folder : new Path[]{in, out}) {
            QRScanner scanner = new QRScanner();
            scanner.PortName = folder.toString();
            // Each folder gets its own scanner. A line written in the in folder must fill only
            // CodeInReceived, and one in the out folder only CodeOutReceived.
            scanner.InitPort();
            Files.writeString(folder.resolve("scan.txt"), "TJ|code|1\n");
            assertTrue(GateFixture.waitFor(() -> !(folder == in ? scanner.CodeInReceived : scanner.CodeOutReceived).isEmpty(), 5000));
            assertEquals("", folder == in ? scanner.CodeOutReceived : scanner.CodeInReceived);
        }
    }

    @Test
    void changedConfigIsReadAgainAndOnlyForThisMachine() throws Exception {
        try (GateFixture fx = new GateFixture()) {
            fx.startInProcess();
            Path beside = Path.of(class_access_file.get_app_path());
            String json = fx.settings(Files.readString(Path.of("config/config.json")));
            // True while the file beside the app matches what was last loaded.
            assertTrue(class_access_file.readconfigMac());

            // Re-encrypted with the shelter changed: readconfigMac reports the difference until
            // readconfig loads the new value.
            GateFixture.writeDeviceConfig(json.replace("\"H0101\"", "\"H0202\""), transjakarta_gate.getMac(), beside);
            assertFalse(class_access_file.readconfigMac());
            assertTrue(class_access_file.readconfig());
            assertEquals("H0202", transjakarta_gate.ID_HALTE);
            assertTrue(class_access_file.readconfigMac());

            // A non-numeric controller type still loads, but device start-up then fails and logs
            // it.
            GateFixture.writeDeviceConfig(json.replace("\"CONTROLLER_TYPE\": \"1\"", "\"CONTROLLER_TYPE\": \"A\""), transjakarta_gate.getMac(), beside);
            assertTrue(class_access_file.readconfig());
            assertFalse(transjakarta_gate.init_perangkat());
            assertTrue(fx.logs("log_card_").contains("[EX] Init Controller"));

            // Encrypted with another machine's MAC, the file can't be read. The next line puts
            // back a file for this machine before close.
            GateFixture.writeDeviceConfig(json, "0242AC110099", beside);
            assertFalse(class_access_file.readconfig());
            GateFixture.writeDeviceConfig(json, transjakarta_gate.getMac(), beside);
        }
    }
}
