/*
 * Drives the card reader paths of transjakarta_gate in this JVM. A test writes card.properties
 * into a reader folder and calls in_read_card_restart or out_read_card_restart once, as one round
 * of the main loop. It then checks the rewritten card file, the turnstile openings, the
 * ctm.t_trx_gate rows and lcd.txt. The static fixture is shared by the three ordered tests, so
 * later tests see the rows, openings and counters that earlier ones left. After each case the card
 * file is deleted and one more round runs with no card before the next card is placed.
 */
package com.fendeto.transjakarta.gate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

// Card tap-in, tap-out and the standby screen, through the gate's own methods and the reader folders.
// Ordered: the standby screen counts the tap-in, the tap-out takes the card that tapped in.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardTapTest {
    /**
     * Created once in start and shared by every test; stop closes it, which deletes the settings
     * files and drops the scratch database.
     */
    static GateFixture fx;

    @BeforeAll
    static void start() throws Exception {
        fx = new GateFixture();
        fx.startInProcess();
        transjakarta_gate.ReaderLCDMainMenu(); // the main loop's first standby screen, before any card
    }

    @AfterAll
    static void stop() throws Exception {
        fx.close();
    }

    @Test
    @Order(1)
    void tapInDeductsOpensAndRecords() throws Exception {
        // With the flat-fare parameter on, the fare is 3500, so 50000 - 3500 = 46500 lands both in
        // the card file the gate rewrites and in balance_after_int.
        fx.placeCard(fx.readerIn, "6032000000000001", 1, 50000);
        assertTrue(transjakarta_gate.in_read_card_restart());
        assertEquals("46500", GateFixture.card(fx.readerIn).getProperty("balance"));
        assertEquals(List.of("1"), fx.openings());
        assertEquals(List.of("S||3500|46500"), fx.query("SELECT status_var, desc_var, fare_int, balance_after_int FROM ctm.t_trx_gate WHERE card_number_var = '6032000000000001'"));
        String lcd = GateFixture.lcd(fx.readerIn);
        assertTrue(lcd.contains("TAP-IN SUKSES") && lcd.contains("SALDO ANDA RP.   46,500"), lcd);
        Files.delete(fx.readerIn.resolve("card.properties"));
        transjakarta_gate.in_read_card_restart();

        fx.placeCard(fx.readerIn, "6032000000000002", 2, 1000);
        assertFalse(transjakarta_gate.in_read_card_restart());
        assertEquals("1000", GateFixture.card(fx.readerIn).getProperty("balance"));
        // Still one opening: the card with balance 1000 is refused, keeps its balance and leaves
        // the turnstile shut, though a failure row is written for it.
        assertEquals(List.of("1"), fx.openings());
        assertEquals(List.of("F|LB"), fx.query("SELECT status_var, desc_var FROM ctm.t_trx_gate WHERE card_number_var = '6032000000000002'"));
        assertTrue(GateFixture.lcd(fx.readerIn).contains("SALDO KURANG"));
        Files.delete(fx.readerIn.resolve("card.properties"));
        transjakarta_gate.in_read_card_restart();

        fx.placeCard(fx.readerIn, "6032000000000007", 8, 50000); // an issuer with no card type
        assertFalse(transjakarta_gate.in_read_card_restart());
        assertTrue(GateFixture.lcd(fx.readerIn).contains("TAP-IN GAGAL"), GateFixture.lcd(fx.readerIn));
        Files.delete(fx.readerIn.resolve("card.properties"));
        transjakarta_gate.in_read_card_restart();

        // A separate card number, so the query in the helper finds only the rows of this partial
        // read.
        partialReadRecordedOnce(fx.readerIn, "6032000000000009", transjakarta_gate::in_read_card_restart);
    }

    // a card whose number reads but whose balance doesn't, left on the reader for two rounds
    static void partialReadRecordedOnce(java.nio.file.Path reader, String number, java.util.concurrent.Callable<Boolean> round) throws Exception {
        // Only uid, number and issuer parse here; balance=x is not a number, and unlike
        // placeCard's files there is no expiry line.
        Files.writeString(reader.resolve("card.properties"), "uid=04000009\nnumber=" + number + "\nissuer=2\nbalance=x\n");
        assertFalse(round.call());
        // The second round on the same card still fails, but the query below expects exactly one
        // row for the number, so the repeat must not be recorded again.
        assertFalse(round.call());
        assertEquals(List.of("F|RB"), fx.query("SELECT status_var, desc_var FROM ctm.t_trx_gate WHERE card_number_var = ?", number));
        Files.delete(reader.resolve("card.properties"));
        // A round with no card file, as after every case above.
        round.call();
    }

    @Test
    @Order(2)
    void standbyShowsFareAndDailyCounters() throws Exception {
        // Waits out the message time so both reader screens return to standby before lcd.txt is
        // read.
        GateFixture.standby();
        String lcd = GateFixture.lcd(fx.readerIn);
        assertTrue(lcd.contains("TRANSJAKARTA-HALTE"), lcd);
        assertTrue(lcd.contains(GateFixture.standbyFare()), lcd);
        // Test 1 had one successful tap-in and four refused cards, and only the first field reads
        // 0001.
        assertTrue(lcd.contains("T:0001+0000+0000/0000"), lcd);
        assertTrue(GateFixture.lcd(fx.readerOut).contains("TRANSJAKARTA-HALTE"), GateFixture.lcd(fx.readerOut));
    }

    @Test
    @Order(3)
    void tapOutOpensAndRecordsAndRefusesUnknownIssuer() throws Exception {
        GateFixture.standby();
        // The same card number that tapped in, with the balance the tap-in left. The row with
        // gate_out_on_dtm set keeps balance_after_int at 46500, so nothing more is taken at
        // tap-out.
        fx.placeCard(fx.readerOut, "6032000000000001", 1, 46500);
        assertTrue(transjakarta_gate.out_read_card_restart());
        // Direction 2 is appended after the tap-in's 1.
        assertEquals(List.of("1", "2"), fx.openings());
        assertEquals(List.of("S|46500"), fx.query("SELECT status_var, balance_after_int FROM ctm.t_trx_gate WHERE card_number_var = '6032000000000001' AND gate_out_on_dtm IS NOT NULL"));
        assertTrue(GateFixture.lcd(fx.readerOut).contains("TAP-OUT SUKSES"));
        Files.delete(fx.readerOut.resolve("card.properties"));
        transjakarta_gate.out_read_card_restart();

        GateFixture.standby();
        // Issuer 6 is refused at the out reader: no opening is added and a failure row is written.
        fx.placeCard(fx.readerOut, "6032000000000006", 6, 50000);
        assertFalse(transjakarta_gate.out_read_card_restart());
        assertEquals(List.of("1", "2"), fx.openings());
        assertEquals(List.of("F|NA"), fx.query("SELECT status_var, desc_var FROM ctm.t_trx_gate WHERE card_number_var = '6032000000000006'"));
        assertTrue(GateFixture.lcd(fx.readerOut).contains("TIDAK TERSEDIA"));
        Files.delete(fx.readerOut.resolve("card.properties"));
        transjakarta_gate.out_read_card_restart();

        GateFixture.standby();
        // Points the shared sp_ex at a database name that was never created, so the tap-out cannot
        // reach it. The finally block puts the URL back even if the assertion fails, because later
        // steps use the same object.
        String url = transjakarta_gate.sp_ex.DB_CONNECTION;
        transjakarta_gate.sp_ex.DB_CONNECTION = "jdbc:postgresql://127.0.0.1:5432/" + fx.db + "_gone";
        try {
            fx.placeCard(fx.readerOut, "6032000000000005", 5, 50000);
            assertFalse(transjakarta_gate.out_read_card_restart());
        } finally {
            transjakarta_gate.sp_ex.DB_CONNECTION = url;
        }
        assertTrue(GateFixture.lcd(fx.readerOut).contains("MASALAH"), GateFixture.lcd(fx.readerOut));
        Files.delete(fx.readerOut.resolve("card.properties"));
        transjakarta_gate.out_read_card_restart();

        // The same two-round partial-read check on the out reader.
        partialReadRecordedOnce(fx.readerOut, "6032000000000010", transjakarta_gate::out_read_card_restart);
    }
}
