/*
 * Calls the gate's check and record methods on class_access_db directly, without readers. card
 * builds a data_partner from a CardInfo and stamps transjakarta_gate.timeStamp. sqlIn and sqlOut
 * run the SQL checks, javaIn runs the Java check, and result folds status and description into one
 * string. Tests change operating parameters, promos, custom fares and shifts with SQL, then call
 * getDataMaster(0) so the Java side reads them again; restore undoes those changes after each
 * test, and all tests share one fixture database.
 */
package com.fendeto.transjakarta.gate;

import com.fendeto.transjakarta.prepaid.CardInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

// The rules behind the card jobs: the SQL checks (ctm.sp_check_gate_in/out) and the Java check
// class_access_db.sp_check_gate_in that the gate uses with the sample parameters (A TRUE, B TRUE, Z FALSE).
class CheckRulesTest {
    static GateFixture fx;
    /**
     * The text form used for timeStamp and the card date fields.
     */
    static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The gate's own static database object, so calls use the connection settings that
     * startInProcess copied into it.
     */
    final class_access_db db = transjakarta_gate.sp_ex;

    @BeforeAll
    static void start() throws Exception {
        fx = new GateFixture();
        fx.startInProcess();
    }

    @AfterAll
    static void stop() throws Exception {
        fx.close();
    }

    @AfterEach
    void restore() throws Exception {
        // Puts parameters A and B back to TRUE and empties the tables tests fill; shift 1 from the
        // master data is kept.
        fx.sql("UPDATE opr.t_mtr_operating_parameters SET operating_parameters_value_var = 'TRUE' WHERE operating_parameters_code_var IN ('A', 'B');"
                + "DELETE FROM opr.t_mtr_promo; DELETE FROM opr.t_mtr_fare_custom; DELETE FROM opr.t_mtr_shift WHERE id_int > 1;");
        // Reloads master data so values cached by one test don't carry over to the next.
        db.getDataMaster(0);
    }

    static String at(int minutesFromNow) {
        // Minutes are widened to long before multiplying, e.g. -240 gives -14,400,000 ms.
        return FMT.format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }

    class_access_reader.data_partner card(int issuer, String number, int balance) {
        CardInfo info = new CardInfo();
        info.CardIssuer = issuer;
        info.CardNumber = number;
        info.CardBalance = balance;
        // data_partner is an inner class of the reader object, so it is created through
        // transjakarta_gate.reader_ex.
        class_access_reader.data_partner card = transjakarta_gate.reader_ex.new data_partner(info);
        card.card_expired = "2030-12-31 23:59:59";
        // Each card is checked as at the moment it is built, unless a test sets timeStamp
        // afterwards.
        transjakarta_gate.timeStamp = at(0);
        return card;
    }

    class_access_db.sp_gatein_resp sqlIn(class_access_reader.data_partner card, boolean readable) {
        class_access_db.sp_gatein_resp resp = db.new sp_gatein_resp();
        assertTrue(db.sp_check_gatein(card, resp, readable));
        return resp;
    }

    class_access_db.sp_gateout_resp sqlOut(class_access_reader.data_partner card, boolean readable) {
        class_access_db.sp_gateout_resp resp = db.new sp_gateout_resp();
        assertTrue(db.sp_check_gateout(card, resp, readable));
        return resp;
    }

    class_access_db.sp_gatein_resp javaIn(class_access_reader.data_partner card) throws Exception {
        class_access_db.sp_gatein_resp resp = db.new sp_gatein_resp();
        assertTrue(db.sp_check_gate_in(card, resp, true));
        return resp;
    }

    @Test
    void sqlRefusesUnknownIssuerBadCardAndLowBalance() {
        assertEquals("F/NA", result(sqlIn(card(6, "6032000000000006", 50000), false)));
        // An empty card number.
        assertEquals("F/ID", result(sqlIn(card(2, "", 50000), false)));
        class_access_db.sp_gatein_resp low = sqlIn(card(2, "6032000000000002", 1000), false);
        assertEquals("F/LB", result(low));
        // A refused card is not charged.
        assertFalse(low.deduct_boo);
    }

    @Test
    void sqlGateOutNeedsAGateInOnTheCardData() {
        class_access_reader.data_partner card = card(1, "6032000000000001", 50000);
        // With card type 1, transaction type 0 is refused and 1 passes. With card type 0 the pair
        // 0/0 passes too, so only type 1 depends on the transaction type.
        card.getCardType = "1";
        card.getTransactionType = "0";
        assertEquals("F/NI", result(sqlOut(card, true)));
        card.getTransactionType = "1";
        class_access_db.sp_gateout_resp out = sqlOut(card, true);
        assertEquals("S/", result(out));
        // With parameter A on, no fare is taken at gate-out.
        assertFalse(out.deduct_boo);
        assertEquals("S/", result(sqlOut(card, false)));
        card.getCardType = "0";
        card.getTransactionType = "0";
        assertEquals("S/", result(sqlOut(card, true)));
    }

    @Test
    void sqlFareByPeriodWhenNoFlatFare() throws Exception {
        // With B off the fare comes from the period table: 06:00 falls in the 05:00-07:00 period
        // at 2000, and 23:30 gets 3500.
        fx.sql("UPDATE opr.t_mtr_operating_parameters SET operating_parameters_value_var = 'FALSE' WHERE operating_parameters_code_var = 'B'");
        class_access_reader.data_partner card = card(2, "6032000000000003", 50000);
        transjakarta_gate.timeStamp = "2026-12-10 06:00:00";
        assertEquals(2000, sqlIn(card, false).fare_int);
        transjakarta_gate.timeStamp = "2026-12-10 23:30:00";
        assertEquals(3500, sqlIn(card, false).fare_int);
    }

    @Test
    void sqlDeductsAtGateOutWhenNotAtGateIn() throws Exception {
        // With A off, gate-in passes without a deduction and gate-out charges the 3500 fare
        // instead. A card balance of 1000 is then refused at gate-out.
        fx.sql("UPDATE opr.t_mtr_operating_parameters SET operating_parameters_value_var = 'FALSE' WHERE operating_parameters_code_var = 'A'");
        class_access_reader.data_partner card = card(2, "6032000000000004", 50000);
        class_access_db.sp_gatein_resp in = sqlIn(card, false);
        assertEquals("S/", result(in));
        assertFalse(in.deduct_boo);
        class_access_db.sp_gateout_resp out = sqlOut(card, false);
        assertTrue(out.deduct_boo);
        assertEquals(3500, out.fare_int);
        card.card_balance = "1000";
        assertEquals("F/LB", result(sqlOut(card, false)));
    }

    @Test
    void javaSingleShiftCardFreeAtItsShelterOnly() throws Exception {
        // Issuer 7, card type 2 and balance 0, bound to shift 1 and shelter H0101, the sample
        // shelter code that settings also use.
        class_access_reader.data_partner card = card(7, "7000000000000001", 0);
        card.getCardType = "2";
        card.card_shift_id = "1";
        card.card_shelter_code = "H0101";
        class_access_db.sp_gatein_resp free = javaIn(card);
        assertEquals("S/FS", result(free));
        assertTrue(free.free_service_boo);
        assertFalse(free.deduct_boo);
        // Any other shelter code is refused for this card.
        card.card_shelter_code = "H0999";
        assertEquals("F/DS", result(javaIn(card)));

        // overnight shifts: one that began ten seconds ago (it ends tomorrow), one that starts in ten seconds
        java.time.LocalTime now = java.time.LocalTime.now().withNano(0);
        // Shift 2 runs from now-10s to now-20s across midnight, so the current time is inside it.
        // Shift 3 runs from now+10s to now-10s, so the current time is outside it. Nanos are
        // dropped so the literals carry no fraction.
        fx.sql("INSERT INTO opr.t_mtr_shift (id_int, shift_name_var, start_time_on_tim, end_time_on_tim, overnight_status_boo) VALUES"
                + " (2, 'NIGHT', '" + now.minusSeconds(10) + "', '" + now.minusSeconds(20) + "', true),"
                + " (3, 'LATER', '" + now.plusSeconds(10) + "', '" + now.minusSeconds(10) + "', true)");
        // Reload so the Java check sees the new shifts.
        db.getDataMaster(0);
        card.card_shelter_code = "H0101";
        card.card_shift_id = "2";
        assertEquals("S/FS", result(javaIn(card)));
        card.card_shift_id = "3";
        assertEquals("F/IF", result(javaIn(card)));
    }

    @Test
    void javaJakLingkoFareWithinItsWindow() throws Exception {
        // Last gate-in and gate-out both at gate 101, transacted 20 minutes ago, in a window
        // started 30 minutes ago, with 8000 already accumulated.
        class_access_reader.data_partner card = card(1, "6032000000000101", 50000);
        card.getCardType = "1";
        card.getTransactionType = "0";
        card.getGateInID = "101";
        card.getGateOutID = "101";
        card.getTransactionTime = at(-20);
        card.getStartJaklingko = at(-30);
        card.getSubsidyAccumulation = "8000";
        class_access_db.sp_gatein_resp within = javaIn(card);
        // Inside the window the fare is 2000, and the accumulation goes from 8000 to 10000, which
        // the check asks to write back to the card.
        assertEquals(2000, within.fare_int);
        assertFalse(within.reset_first_gate_in_boo);
        assertEquals(10000, within.jaklingko_fare_accumulation_int);
        assertTrue(within.write_boo);

        // A start four hours back is outside the window: the full 3500 fare, and the first gate-in
        // is reset.
        card.getStartJaklingko = at(-240);
        class_access_db.sp_gatein_resp outside = javaIn(card);
        assertEquals(3500, outside.fare_int);
        assertTrue(outside.reset_first_gate_in_boo);
    }

    @Test
    void javaPromoAndCustomFare() throws Exception {
        // A promo for card type 4, running one day either side of now, with discount method 1 and
        // value 1000. After reload, an issuer-2 card pays 1000 and carries the promo id.
        fx.sql("INSERT INTO opr.t_mtr_promo (card_type_id_int, promo_name_var, discount_methods_id_int, discount_value_int, start_on_dtm, end_on_dtm, approved_by_var, approved_on_dtm)"
                + " VALUES (4, 'PROMO', 1, 1000, now() - interval '1 day', now() + interval '1 day', 'admin', now())");
        db.getDataMaster(0);
        class_access_db.sp_gatein_resp promo = javaIn(card(2, "6032000000000201", 50000));
        assertEquals(1000, promo.fare_int);
        assertNotEquals(0, promo.promo_id_int);

        // Calendar's DAY_OF_WEEK 1-7 is shifted to 0-6 for day_id_int. A type-1 custom fare of 500
        // covering all of today takes the 3500 fare to 4000.
        fx.sql("DELETE FROM opr.t_mtr_promo; INSERT INTO opr.t_mtr_fare_custom (type_fare_custom_id_int, day_id_int, start_on_tme, end_on_tme, value_int, approved_by_var, approved_on_dtm)"
                + " VALUES (1, " + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) + ", '00:00:00', '23:59:59', 500, 'admin', now())");
        db.getDataMaster(0);
        assertEquals(4000, javaIn(card(2, "6032000000000202", 50000)).fare_int);
    }

    @Test
    void recordThatCannotBeStoredIsLogged() throws Exception {
        String url = db.DB_CONNECTION;
        // With an unreachable database the insert fails, and a log file named after the procedure
        // must appear in the fixture's log folder.
        db.DB_CONNECTION = "jdbc:postgresql://127.0.0.1:5432/" + fx.db + "_gone";
        try {
            db.sp_trx_gatein(db.new sp_gatein_resp(), card(2, "6032000000000301", 50000), 1);
        } finally {
            db.DB_CONNECTION = url;
        }
        try (java.util.stream.Stream<java.nio.file.Path> logs = java.nio.file.Files.list(fx.log)) {
            assertTrue(logs.anyMatch(f -> f.getFileName().toString().startsWith("INSERT_QUERY_ctm.sp_trx_gate_in_")));
        }
    }

    @Test
    void queriesCloseTheirConnectionOnSuccessAndOnError() throws Exception {
        String count = "SELECT count(*) FROM pg_stat_activity WHERE datname = ?";
        // The count of sessions on the scratch database must be the same after three successful
        // and three failing calls.
        List<String> before = fx.query(count, fx.db);
        class_access_reader.data_partner bad = card(2, "6032000000000401", 50000);
        bad.card_balance = "x"; // not a number: the stored procedure throws
        for (int i = 0; i < 3; i++) {
            assertTrue(db.terminal_info(transjakarta_gate.ID_GATE));
            assertFalse(db.sp_check_gatein(bad, db.new sp_gatein_resp(), false));
        }
        assertEquals(before, fx.query(count, fx.db));
    }

    static String result(class_access_db.sp_gatein_resp r) {
        // Joined with '/', so an empty description reads as "S/".
        return r.status_var + "/" + r.desc_var;
    }

    static String result(class_access_db.sp_gateout_resp r) {
        return r.status_var + "/" + r.desc_var;
    }
}
