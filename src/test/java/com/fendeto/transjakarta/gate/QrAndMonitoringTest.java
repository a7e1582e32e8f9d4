/*
 * Exercises the QR gate-in and gate-out paths and the monitoring socket of transjakarta_gate in
 * this JVM. The API server starts first so startInProcess can log in. A test writes a ticket line
 * into a QR folder and waits for the scanner to pick it up. It then calls read_qr_in or
 * read_qr_out and checks the result, the turnstile openings and the reader screen. All tests share
 * one fixture, API server and gate state, so openings are counted relative to the number found
 * before each step.
 */
package com.fendeto.transjakarta.gate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.MonitoringReceiver;
import stubs.QrApiStandin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

// QR gate-in and gate-out against the QR API stand-in, and device monitoring to the receiver stand-in,
// through the gate's own methods and threads.
class QrAndMonitoringTest {
    static GateFixture fx;
    static QrApiStandin api;
    /**
     * Shared across tests, so each ticket call gives a new code; it is incremented first, so the
     * first code ends in 0000000000000001.
     */
    static int tickets = 0;

    @BeforeAll
    static void start() throws Exception {
        fx = new GateFixture();
        api = fx.startApi();
        fx.startInProcess();
    }

    @AfterAll
    static void stop() throws Exception {
        api.stop();
        fx.close();
    }

    static String ticket(long expiresInMs) {
        String code = String.format("TICKET-QR-TEST-%016d", ++tickets);
        // A ticket is TJ, the Base64 of the code and an expiry in epoch ms, joined by '|'; a
        // negative argument gives a ticket that has already expired.
        return "TJ|" + Base64.getEncoder().encodeToString(code.getBytes()) + "|" + (System.currentTimeMillis() + expiresInMs);
    }

    static boolean qrIn(String qr) throws Exception {
        fx.scan(fx.qrIn, qr);
        // read_qr_in is called only once the scanner thread has put the code into CodeInReceived.
        assertTrue(GateFixture.waitFor(() -> !transjakarta_gate.qr_in.CodeInReceived.isEmpty(), 5000));
        return transjakarta_gate.read_qr_in();
    }

    static boolean qrOut(String qr) throws Exception {
        // Lets the out screen return to standby before each scan.
        GateFixture.standby();
        fx.scan(fx.qrOut, qr);
        assertTrue(GateFixture.waitFor(() -> !transjakarta_gate.qr_out.CodeOutReceived.isEmpty(), 5000));
        return transjakarta_gate.read_qr_out();
    }

    static String lcdIn() throws Exception {
        return GateFixture.lcd(fx.readerIn);
    }

    @Test
    void qrGateIn() throws Exception {
        int opened = fx.openings().size();
        String qr = ticket(3600000);
        assertTrue(qrIn(qr));
        assertTrue(lcdIn().contains("TAP-IN SUKSES"), lcdIn());
        // The new opening, in direction 1, sits at the index counted before the scan.
        assertEquals("1", fx.openings().get(opened));
        // A second scan of the same ticket is refused and opens nothing.
        assertFalse(qrIn(qr));
        assertTrue(lcdIn().contains("Ticket already"), lcdIn());
        assertEquals(opened + 1, fx.openings().size());
    }

    @Test
    void qrRefusedBeforeTheApiWhenExpiredOrNotTransjakarta() throws Exception {
        // With the API stopped, these refusals can only come from checks the gate makes before any
        // request.
        api.stop();
        try {
            assertFalse(qrIn(ticket(-60000)));
            assertTrue(lcdIn().contains("KADALUARSA"), lcdIn());
            // The same ticket body with TJ swapped for XX.
            assertFalse(qrIn("XX|" + ticket(3600000).substring(3)));
            assertTrue(lcdIn().contains("TIDAK SESUAI"), lcdIn());
        } finally {
            // A new server on the same port and a new login, so later tests have a working API and
            // token.
            api = new QrApiStandin(fx.apiPort, "gate101");
            assertTrue(transjakarta_gate.login_api());
        }
    }

    @Test
    void qrGateInLogsInAgainWhenTheTokenIsRefused() throws Exception {
        // Another client first logs in as terminal 101 with the same password. The gate's next
        // scan must still succeed with exactly one opening.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + fx.apiPort + "/auth/terminal").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("{\"terminal_code\":\"101\",\"password\":\"gate101\"}".getBytes());
        }
        assertEquals(200, other.getResponseCode());
        int opened = fx.openings().size();
        assertTrue(qrIn(ticket(3600000)));
        assertEquals(opened + 1, fx.openings().size());
        assertFalse(fx.logs("log_api_").contains(class_access_api.token_ready));
    }

    // after a timed-out request (its ticket kept, the flag set) only that ticket passes on "already used"
    @Test
    void afterATimeoutOnlyTheTicketThatTimedOutPassesAgain() throws Exception {
        String used = ticket(3600000), timedOut = ticket(3600000);
        assertTrue(qrIn(used));
        assertTrue(qrIn(timedOut));
        // Sets the state a timed-out request would leave behind: the flag on and the code of the
        // ticket that timed out.
        transjakarta_gate.timeout_QR_in = true;
        transjakarta_gate.dataQR_IN_BEFORE = code(timedOut);
        int opened = fx.openings().size();
        // A used ticket other than the kept one is refused on both tries.
        assertFalse(qrIn(used));
        assertFalse(qrIn(used));
        assertEquals(opened, fx.openings().size());
        assertTrue(qrIn(timedOut));
        assertEquals(opened + 1, fx.openings().size());

        assertTrue(qrOut(used));
        assertTrue(qrOut(timedOut));
        transjakarta_gate.timeout_QR_out = true;
        transjakarta_gate.dataQR_OUT_BEFORE = code(timedOut);
        opened = fx.openings().size();
        assertFalse(qrOut(used));
        assertFalse(qrOut(used));
        assertEquals(opened, fx.openings().size());
        assertTrue(qrOut(timedOut));
        assertEquals(opened + 1, fx.openings().size());
        assertTrue(GateFixture.lcd(fx.readerOut).contains("TAP-OUT SUKSES"), GateFixture.lcd(fx.readerOut));
    }

    static String code(String qr) {
        // Decodes the middle field back to the plain code, the form set into dataQR_IN_BEFORE and
        // dataQR_OUT_BEFORE.
        return new String(Base64.getDecoder().decode(qr.split("\\|")[1]));
    }

    @Test
    void qrGateOut() throws Exception {
        String qr = ticket(3600000);
        assertTrue(qrIn(qr));
        int opened = fx.openings().size();
        assertTrue(qrOut(qr));
        // Direction 2 for the gate-out.
        assertEquals("2", fx.openings().get(opened));
        assertTrue(GateFixture.lcd(fx.readerOut).contains("TAP-OUT SUKSES"));
        assertFalse(qrOut(qr));
        assertTrue(GateFixture.lcd(fx.readerOut).contains("gate out"));
        // A fresh ticket that never went in is refused at gate-out.
        assertFalse(qrOut(ticket(3600000)));
        assertTrue(GateFixture.lcd(fx.readerOut).contains("yet gate in"));
        assertEquals(opened + 1, fx.openings().size());
    }

    @Test
    void deviceMonitoringReachesTheReceiver() throws Exception {
        Path log = fx.log.resolve("monitoring.log");
        Thread receiver = new Thread(() -> {
            try {
                MonitoringReceiver.main(new String[]{log.toString()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        // mon_socket is a Thread that an earlier test class in this JVM may have started; it is
        // started only while still NEW, since a second start throws.
        if (transjakarta_gate.mon_socket.getState() == Thread.State.NEW) {
            transjakarta_gate.mon_socket.setDaemon(true);
            transjakarta_gate.mon_socket.start();
        }
        report();
        // Every reader and scanner status is 0 at this point.
        assertTrue(GateFixture.waitFor(() -> read(log).contains("TRM=101;SHT=H0101;SRI=0;SRO=0;SQI=0;SQO=0;"), 5000), read(log));

        // Files.delete removes only an empty folder, so lcd.txt goes first. Without the out reader
        // folder, the status check marks that reader down and the next report carries SRO=1.
        Files.delete(fx.readerOut.resolve("lcd.txt"));
        Files.delete(fx.readerOut);
        transjakarta_gate.reader_ex.checkReaderStatus(transjakarta_gate.reader_in, transjakarta_gate.reader_out);
        report();
        assertTrue(GateFixture.waitFor(() -> read(log).contains("SRO=1;"), 5000), read(log));
    }

    // what transjakarta_gate.main reports after a reader status check
    static void report() {
        transjakarta_gate.mon_socket.MonitoringDevice(
                transjakarta_gate.ID_GATE, transjakarta_gate.ID_HALTE,
                transjakarta_gate.reader_ex.reader_in_status, transjakarta_gate.reader_ex.reader_out_status,
                transjakarta_gate.qr_in.IsConnect ? 0 : 1, transjakarta_gate.qr_out.IsConnect ? 0 : 1,
                transjakarta_gate.reader_ex.status_sam.MANDIRI, transjakarta_gate.reader_ex.status_sam.BRI,
                transjakarta_gate.reader_ex.status_sam.DKI, transjakarta_gate.reader_ex.status_sam.BNI,
                transjakarta_gate.reader_ex.status_sam.BCA, transjakarta_gate.reader_ex.status_sam.MEGA);
    }

    static String read(Path file) {
        try {
            // A missing or unreadable log counts as empty, so waitFor keeps polling.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
