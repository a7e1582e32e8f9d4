/*
 * Gives a fare gate its database access over JDBC: it calls server-side functions to check and
 * record card taps at gate-in and gate-out, reads daily counters, and caches master tables
 * (shelters, terminals, card types, interop, issuers, shifts, custom fares, promos, operating
 * parameters) in public lists. getDataMaster(0) fills all nine caches and then derives the v_
 * settings, and getDataMaster(1) refreshes groups of them by hour or day, so a load must have run
 * before any local evaluation. sp_check_gate_in either forwards to the server function or decides
 * the tap from the caches, filling an sp_gatein_resp that is later handed to sp_trx_gatein for
 * recording. Each query method opens its own connection and closes it in finally, and gate
 * identity comes from static fields of transjakarta_gate, which terminal_info writes.
 */
package com.fendeto.transjakarta.gate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class class_access_db {
    
    public String DB_DRIVER = "org.postgresql.Driver";
    /**
     * Read by getDBConnection on each call, so changing this public field affects the next
     * connection opened, not connections already open.
     */
    public String DB_CONNECTION = "jdbc:postgresql://192.168.1.141:5434/DB_TJ_V7";
    //user and password come from the settings (DB_USER, DB_PASSWORD)
    public String DB_USER = "";
    public String DB_PASSWORD = "";
    /**
     * Shared yyyy-MM-dd HH:mm:ss formatter, used both to send the current local time to SQL
     * functions and to detect the 1970-01-01 00:00:00 placeholder date by formatting a Date and
     * comparing the text.
     */
    static SimpleDateFormat Datenow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Writes to standard output with an [SP] prefix; used for progress messages and for errors
     * that do not go to the class_access_file logs.
     */
    public static void printtext(String text){
        System.out.println("[SP] "+text);
    }
    
    public boolean show = false;
    
    /**
     * Opens a new connection on every call and returns null instead of throwing when the driver
     * refuses it; callers either test for null or let the resulting NullPointerException fall into
     * their catch(Exception) block.
     */
    public Connection getDBConnection() {
        Connection dbConnection = null;
        try {
            dbConnection = DriverManager.getConnection(DB_CONNECTION, DB_USER,DB_PASSWORD);
            return dbConnection;
        } catch (SQLException e) {
            printtext("[EX] "+e.getMessage());
        }
        return dbConnection;
    }
    
    /**
     * Looks up this gate's terminal by TID_Gate and, on the first row with status S, copies name,
     * shelter, corridor and direction into static fields of transjakarta_gate and returns true. It
     * returns false when no connection could be opened, when no row has status S, or when an
     * SQLException occurs; the connection is closed in finally on every path.
     */
    public boolean terminal_info (String TID_Gate){
        String point = "dms.sp_terminal_info";
        String sql ="";
        Connection dbConnection = null;
        PreparedStatement statement = null;
        try{
            dbConnection = getDBConnection();
            if (dbConnection != null){
                // The literal SQL text is only written to the log; the query actually run is the
                // parameterized call built by prepareFunctionCall with the same single argument.
                sql = "SELECT * from " + point + "('" + TID_Gate + "')";
                class_access_file.Log_sp(point + " " + sql);
                statement = prepareFunctionCall(dbConnection, point, String.valueOf(TID_Gate));
                try (ResultSet rs = statement.executeQuery()) {
                    // Rows whose status is not "S" are skipped
                    while (rs.next()) {
                        if (rs.getString("status_var").equalsIgnoreCase("S")) {
                            transjakarta_gate.TERMINAL_NAME = rs.getString("terminal_name_var");
                            transjakarta_gate.ID_HALTE = rs.getString("shelter_code_var");
                            transjakarta_gate.ID_KORIDOR = rs.getString("corridor_code_var");
                            transjakarta_gate.status_direction_SP = rs.getInt("direction_status_int");
                            // Only the first S row is used; rows after it are never read, so their
                            // values cannot replace the static fields already set.
                            return true;
                        }
                    }
                }
                statement.close();
            }
            return false;
        }catch(SQLException e){
            printtext("[EX] TERMINAL INFO : " + e.getMessage());
            return false;
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Server-side gate-in check: sends the gate ID, tap timestamp, the card fields read by the
     * reader and isReadableData to ctm.sp_check_gate_in and copies the returned columns into the
     * caller's data object. It returns true whenever the query runs, even with zero rows, in which
     * case data keeps whatever values it already held; with several rows the last one wins. Any
     * exception, including the NullPointerException from a missing connection, is logged with the
     * SQL text and yields false.
     */
    public boolean sp_check_gatein (class_access_reader.data_partner pdj,sp_gatein_resp data, boolean isReadableData){
        System.out.println("SP Based Check In");
        String point = "ctm.sp_check_gate_in";
        Connection dbConnection = null;
        PreparedStatement statement = null;
        String sql = "";
        printtext(point);
        try {
            // Built only for the log: stringDBNullChecker quotes text fields or writes null, while
            // the other fields are concatenated as they are. Keeping its argument order in step
            // with the prepareFunctionCall list makes the log show what was sent.
            sql = "SELECT * FROM "+point+"('"+transjakarta_gate.ID_GATE+
                    "','"+transjakarta_gate.timeStamp+
                    "',"+pdj.card_issuer+
                    ","+pdj.card_interop+
                    ","+pdj.getCardType+
                    ","+stringDBNullChecker(pdj.card_expired)+
                    ","+stringDBNullChecker(pdj.getGateInID)+
                    ","+stringDBNullChecker(pdj.getGateOutID)+
                    ","+stringDBNullChecker(pdj.getTransactionTime)+
                    ","+stringDBNullChecker(pdj.card_number)+
                    ","+pdj.card_balance+
                    ","+pdj.getCardType+
                    ","+pdj.getTransactionType+
                    ","+stringDBNullChecker(pdj.getDeviceID)+
                    ","+stringDBNullChecker(pdj.getFleetID)+
                    ","+stringDBNullChecker(pdj.getStartJaklingko)+
                    ","+pdj.getSubsidyAccumulation+
                    ","+stringDBNullChecker(pdj.getCustomerID)+
                    ","+pdj.getCounterSpecialEvent+
                    ","+stringDBNullChecker(pdj.getSpecialEventDateActive)+
                    ","+pdj.card_shift_id+
                    ","+stringDBNullChecker(pdj.card_shelter_code)+
                    ","+isReadableData+
                    ");";
            class_access_file.Log_sp(point + " " + sql);
            dbConnection = getDBConnection();
            // Arguments are bound by position, so this order is the function's parameter order;
            // getCardType is sent twice, in the 5th and 12th positions. Null card fields reach the
            // server as SQL NULL, and String values are bound with Types.OTHER.
            statement = prepareFunctionCall(dbConnection, point,
                    String.valueOf(transjakarta_gate.ID_GATE),
                    String.valueOf(transjakarta_gate.timeStamp),
                    pdj.card_issuer,
                    pdj.card_interop,
                    pdj.getCardType,
                    pdj.card_expired,
                    pdj.getGateInID,
                    pdj.getGateOutID,
                    pdj.getTransactionTime,
                    pdj.card_number,
                    pdj.card_balance,
                    pdj.getCardType,
                    pdj.getTransactionType,
                    pdj.getDeviceID,
                    pdj.getFleetID,
                    pdj.getStartJaklingko,
                    pdj.getSubsidyAccumulation,
                    pdj.getCustomerID,
                    pdj.getCounterSpecialEvent,
                    pdj.getSpecialEventDateActive,
                    pdj.card_shift_id,
                    pdj.card_shelter_code,
                    isReadableData);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // card_type_id_int and journey_counter_int are read as text despite their names,
                // matching the String fields of sp_gatein_resp that callers pass on to
                // sp_trx_gatein.
                data.card_type_id_int = rs.getString("card_type_id_int");
                data.deduct_gate_in_boo = rs.getBoolean("deduct_gate_in_boo");
                data.deduct_boo = rs.getBoolean("deduct_boo");
                data.write_boo = rs.getBoolean("write_boo");
                data.shelter_code_gate_in_var = rs.getString("shelter_code_gate_in_var");
                data.shelter_code_gate_in_before_var = rs.getString("shelter_code_gate_in_before_var");
                data.minimum_balance_int = rs.getInt("minimum_balance_int");
                data.normal_fare_int = rs.getInt("normal_fare_int");
                data.fare_int = rs.getInt("fare_int");
                data.promo_id_int = rs.getInt("promo_id_int");
                data.reset_first_gate_in_boo = rs.getBoolean("reset_first_gate_in_boo");
                data.journey_counter_int = rs.getString("journey_counter_int");
                data.status_var = rs.getString("status_var");
                data.desc_var = rs.getString("desc_var");
                data.desc_notifications_var = rs.getString("desc_notifications_var");
                data.jaklingko_fare_accumulation_int = rs.getInt("jaklingko_fare_accumulation_int");
                data.free_service_boo = rs.getBoolean("free_service_boo");
            }
            rs.close();
            statement.close();
            return true;
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] "+point+" "+sql+" -- "+e.getMessage());
            return false;
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Records a gate-in by calling ctm.sp_trx_gate_in with the gate's shelter, gate ID and
     * timestamp, the card's previous-trip and balance fields, the decisions from an earlier check
     * in resp_sp_check_gatein, and timeProc. It returns nothing: rows returned are read and
     * discarded, and any failure is passed to class_access_file.Log_failed_report with the
     * function name, the logged SQL text and the exception text instead of reaching the caller.
     */
    public void sp_trx_gatein(sp_gatein_resp resp_sp_check_gatein,class_access_reader.data_partner pdj,int timeProc){
        String point = "ctm.sp_trx_gate_in";
        Connection dbConnection = null;
        PreparedStatement statement = null;
        String sql = "";
        printtext(point);
        try {
            // Log-only text; unlike the bound call it writes the before-shelter, card number,
            // status and description inside quotes whether or not they are null.
            sql = "SELECT * FROM "+point+"('"+
                    transjakarta_gate.ID_HALTE+"'," +
                    "'"+transjakarta_gate.ID_GATE+"',"+
                    "'"+transjakarta_gate.timeStamp+"'," +
                    "'"+resp_sp_check_gatein.shelter_code_gate_in_before_var+"',"+
                    ""+stringDBNullChecker(pdj.getGateInID)+","+
                    ""+stringDBNullChecker(pdj.getTransactionTime)+","+
                    "'"+pdj.card_number+"',"+
                    ""+resp_sp_check_gatein.card_type_id_int+","+
                    ""+stringDBNullChecker(pdj.card_interop)+","+
                    ""+resp_sp_check_gatein.minimum_balance_int+","+
                    ""+pdj.card_balance_before+","+
                    ""+resp_sp_check_gatein.normal_fare_int+","+
                    ""+resp_sp_check_gatein.fare_int+","+
                    ""+pdj.card_balance+","+
                    ""+stringDBNullChecker(pdj.card_trx_MID)+","+
                    ""+stringDBNullChecker(pdj.card_trx_TID)+","+
                    ""+stringDBNullChecker(pdj.card_trx_transcode)+","+
                    ""+resp_sp_check_gatein.deduct_gate_in_boo+","+
                    stringDBNullChecker(pdj.getStartJaklingko)+","+
                    stringDBNullChecker(pdj.getSubsidyAccumulation)+","+
                    stringDBNullChecker(pdj.getCounterSpecialEvent)+","+
                    stringDBNullChecker(pdj.card_expired)+","+
                    "'"+resp_sp_check_gatein.status_var+"',"+
                    "'"+resp_sp_check_gatein.desc_var+"',"+
                    ""+resp_sp_check_gatein.promo_id_int+","+
                    ""+resp_sp_check_gatein.deduct_boo+","+
                    ""+resp_sp_check_gatein.reset_first_gate_in_boo+","+
                    ""+resp_sp_check_gatein.free_service_boo+","+
                    ""+timeProc+");";
            class_access_file.Log_sp(point+" "+sql);
            dbConnection = getDBConnection();
            // String.valueOf turns a null String into the four-letter text null, so the wrapped
            // positions (shelter, gate, timestamp, before-shelter, card number, status,
            // description) never arrive as SQL NULL, whereas the unwrapped pdj fields are bound as
            // NULL when null.
            statement = prepareFunctionCall(dbConnection, point,
                    String.valueOf(transjakarta_gate.ID_HALTE),
                    String.valueOf(transjakarta_gate.ID_GATE),
                    String.valueOf(transjakarta_gate.timeStamp),
                    String.valueOf(resp_sp_check_gatein.shelter_code_gate_in_before_var),
                    pdj.getGateInID,
                    pdj.getTransactionTime,
                    String.valueOf(pdj.card_number),
                    resp_sp_check_gatein.card_type_id_int,
                    pdj.card_interop,
                    resp_sp_check_gatein.minimum_balance_int,
                    pdj.card_balance_before,
                    resp_sp_check_gatein.normal_fare_int,
                    resp_sp_check_gatein.fare_int,
                    pdj.card_balance,
                    pdj.card_trx_MID,
                    pdj.card_trx_TID,
                    pdj.card_trx_transcode,
                    resp_sp_check_gatein.deduct_gate_in_boo,
                    pdj.getStartJaklingko,
                    pdj.getSubsidyAccumulation,
                    pdj.getCounterSpecialEvent,
                    pdj.card_expired,
                    String.valueOf(resp_sp_check_gatein.status_var),
                    String.valueOf(resp_sp_check_gatein.desc_var),
                    resp_sp_check_gatein.promo_id_int,
                    resp_sp_check_gatein.deduct_boo,
                    resp_sp_check_gatein.reset_first_gate_in_boo,
                    resp_sp_check_gatein.free_service_boo,
                    timeProc);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    
                }
            }
            statement.close();
        }catch(SQLException e){
            class_access_file.Log_failed_report(point, sql, e.toString());
        }catch(Exception e){
            class_access_file.Log_failed_report(point, sql, e.toString());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Server-side gate-out check, mirroring sp_check_gatein with the same 23 arguments but calling
     * ctm.sp_check_gate_out and also reading the gate-out shelter and previous gate-out shelter
     * into data. It returns true when the query runs, zero rows leaving data unchanged and several
     * rows leaving the last row's values; any exception is logged with the SQL text and returns
     * false.
     */
    public boolean sp_check_gateout (class_access_reader.data_partner pdj,sp_gateout_resp data, boolean isReadableData){
        String point = "ctm.sp_check_gate_out";
        String sql ="";
        Connection dbConnection = null;
        PreparedStatement statement = null;
        printtext(point);
        try{
            sql = "SELECT * FROM "+point+
                    "('"+transjakarta_gate.ID_GATE+
                    "','"+transjakarta_gate.timeStamp+
                    "',"+pdj.card_issuer+
                    ","+pdj.card_interop+
                    ","+pdj.getCardType+
                    ","+stringDBNullChecker(pdj.card_expired)+
                    ","+stringDBNullChecker(pdj.getGateInID)+
                    ","+stringDBNullChecker(pdj.getGateOutID)+
                    ","+stringDBNullChecker(pdj.getTransactionTime)+
                    ","+stringDBNullChecker(pdj.card_number)+
                    ","+pdj.card_balance+
                    ","+pdj.getCardType+
                    ","+pdj.getTransactionType+
                    ","+stringDBNullChecker(pdj.getDeviceID)+
                    ","+stringDBNullChecker(pdj.getFleetID)+
                    ","+stringDBNullChecker(pdj.getStartJaklingko)+
                    ","+pdj.getSubsidyAccumulation+
                    ","+stringDBNullChecker(pdj.getCustomerID)+
                    ","+pdj.getCounterSpecialEvent+
                    ","+stringDBNullChecker(pdj.getSpecialEventDateActive)+
                    ","+pdj.card_shift_id+
                    ","+stringDBNullChecker(pdj.card_shelter_code)+
                    ","+isReadableData+
                    ");";
            class_access_file.Log_sp(point+" "+sql);
            dbConnection = getDBConnection();
            // Same positional order as the gate-in check, including getCardType in both the 5th
            // and 12th positions; null card fields are bound as SQL NULL.
            statement = prepareFunctionCall(dbConnection, point,
                    String.valueOf(transjakarta_gate.ID_GATE),
                    String.valueOf(transjakarta_gate.timeStamp),
                    pdj.card_issuer,
                    pdj.card_interop,
                    pdj.getCardType,
                    pdj.card_expired,
                    pdj.getGateInID,
                    pdj.getGateOutID,
                    pdj.getTransactionTime,
                    pdj.card_number,
                    pdj.card_balance,
                    pdj.getCardType,
                    pdj.getTransactionType,
                    pdj.getDeviceID,
                    pdj.getFleetID,
                    pdj.getStartJaklingko,
                    pdj.getSubsidyAccumulation,
                    pdj.getCustomerID,
                    pdj.getCounterSpecialEvent,
                    pdj.getSpecialEventDateActive,
                    pdj.card_shift_id,
                    pdj.card_shelter_code,
                    isReadableData);
            // Try-with-resources closes the result set even when a column read throws; the
            // statement itself is closed afterwards only on the success path.
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    data.card_type_id_int = rs.getString("card_type_id_int");
                    data.deduct_gate_in_boo = rs.getBoolean("deduct_gate_in_boo");
                    data.deduct_boo = rs.getBoolean("deduct_boo");
                    data.write_boo = rs.getBoolean("write_boo");
                    data.shelter_code_gate_in_var = rs.getString("shelter_code_gate_in_var");
                    data.shelter_code_gate_out_var = rs.getString("shelter_code_gate_out_var");
                    data.shelter_code_gate_out_before_var = rs.getString("shelter_code_gate_out_before_var");
                    data.minimum_balance_int = rs.getInt("minimum_balance_int");
                    data.normal_fare_int = rs.getInt("normal_fare_int");
                    data.fare_int = rs.getInt("fare_int");
                    data.promo_id_int = rs.getInt("promo_id_int");
                    data.reset_first_gate_in_boo = rs.getBoolean("reset_first_gate_in_boo");
                    data.journey_counter_int = rs.getString("journey_counter_int");
                    data.status_var = rs.getString("status_var");
                    data.desc_var = rs.getString("desc_var");
                    data.desc_notifications_var = rs.getString("desc_notifications_var");
                    data.jaklingko_fare_accumulation_int = rs.getInt("jaklingko_fare_accumulation_int");
                    data.free_service_boo = rs.getBoolean("free_service_boo");
                }
            }
            statement.close();
            return true;
        }catch (Exception e) {
            class_access_file.Log_sp("[EX] "+point+" "+sql+" -- "+e.getMessage());
            return false;
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Records a gate-out through ctm.sp_trx_gate_out using the gate-in data stored on the card,
     * this gate's identity and timestamp, and the decisions from sp_check_gateout in checkResp.
     * Nothing is returned: rows are drained and discarded, a failure to close the statement is
     * logged on its own, and any other exception goes to Log_failed_report with the function name
     * and SQL text.
     */
    public void sp_trx_gateout (sp_gateout_resp checkResp, class_access_reader.data_partner pdj,int timeProc){
        String point = "ctm.sp_trx_gate_out";
        Connection dbConnection = null;
        PreparedStatement statement = null;
        String sql = "";
        printtext(point);
        try{
            dbConnection = getDBConnection();
            // Log-only text that quotes every text value unconditionally, so a null field shows as
            // 'null' here.
            sql = "SELECT * FROM "+point+"('"+
                    transjakarta_gate.ID_HALTE+"','"+
                    pdj.getGateInID+"','"+
                    pdj.getTransactionTime+"'," +
                    "'"+checkResp.shelter_code_gate_out_var+"'," +
                    "'"+transjakarta_gate.ID_GATE +"','"+
                    transjakarta_gate.timeStamp +"'," +
                    "'"+checkResp.shelter_code_gate_out_before_var+"',"+
                    "'"+pdj.getGateOutID+"',"+
                    "'"+pdj.getTransactionTime+"',"+
                    "'"+pdj.card_number+"',"+
                    checkResp.card_type_id_int+","+
                    pdj.card_interop+","+
                    checkResp.minimum_balance_int+","+
                    pdj.card_balance_before+","+
                    checkResp.normal_fare_int+","+
                    checkResp.fare_int+","+
                    pdj.card_balance+","+
                    "'"+pdj.card_trx_MID+"',"+
                    "'"+pdj.card_trx_TID+"',"+
                    "'"+pdj.card_trx_transcode+"',"+
                    checkResp.deduct_gate_in_boo+","+
                    "'"+pdj.getStartJaklingko+"',"+
                    pdj.getSubsidyAccumulation+","+
                    pdj.getCounterSpecialEvent+","+
                    "'"+pdj.card_expired+"',"+
                    "'"+checkResp.status_var+"',"+
                    "'"+checkResp.desc_var+"',"+
                    checkResp.promo_id_int+","+
                    checkResp.deduct_boo+","+
                    checkResp.reset_first_gate_in_boo+","+
                    checkResp.free_service_boo+","+
                    timeProc+
                    ");";
            class_access_file.Log_sp(point+" "+sql);
            // pdj.getTransactionTime is sent twice, in positions 3 and 9, once next to the
            // previous gate-in terminal and once next to the previous gate-out terminal. Fields
            // wrapped in String.valueOf arrive as the text null when null, while unwrapped ones
            // such as card_interop are bound as SQL NULL.
            statement = prepareFunctionCall(dbConnection, point,
                    String.valueOf(transjakarta_gate.ID_HALTE),
                    String.valueOf(pdj.getGateInID),
                    String.valueOf(pdj.getTransactionTime),
                    String.valueOf(checkResp.shelter_code_gate_out_var),
                    String.valueOf(transjakarta_gate.ID_GATE),
                    String.valueOf(transjakarta_gate.timeStamp),
                    String.valueOf(checkResp.shelter_code_gate_out_before_var),
                    String.valueOf(pdj.getGateOutID),
                    String.valueOf(pdj.getTransactionTime),
                    String.valueOf(pdj.card_number),
                    checkResp.card_type_id_int,
                    pdj.card_interop,
                    checkResp.minimum_balance_int,
                    pdj.card_balance_before,
                    checkResp.normal_fare_int,
                    checkResp.fare_int,
                    pdj.card_balance,
                    String.valueOf(pdj.card_trx_MID),
                    String.valueOf(pdj.card_trx_TID),
                    String.valueOf(pdj.card_trx_transcode),
                    checkResp.deduct_gate_in_boo,
                    String.valueOf(pdj.getStartJaklingko),
                    pdj.getSubsidyAccumulation,
                    pdj.getCounterSpecialEvent,
                    String.valueOf(pdj.card_expired),
                    String.valueOf(checkResp.status_var),
                    String.valueOf(checkResp.desc_var),
                    checkResp.promo_id_int,
                    checkResp.deduct_boo,
                    checkResp.reset_first_gate_in_boo,
                    checkResp.free_service_boo,
                    timeProc);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {}
            }
            // A close failure is caught here so it is logged as a plain SQL error and not passed
            // to Log_failed_report as a failed transaction.
            try{
                statement.close();
            }catch(SQLException ex){
                class_access_file.Log_sp("[EX] SQL "+ex.toString());
            }
        }catch(SQLException e){
            class_access_file.Log_failed_report(point, sql, e.toString());
        }catch(Exception e){
            class_access_file.Log_failed_report(point, sql, e.toString());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Reads the LCD totals from opr.sp_get_display_lcd into trx_counter: the three gate-in success
     * counts (reguler, ekonomi, free service) are stored separately, while the synchronized
     * gate-in, gate-out and synchronized gate-out counts are each summed over those three
     * categories. With several rows the last one's values remain; failures are only logged and
     * leave trx_counter as it was.
     */
    public int get_counter_trx_daily(counter_trx_daily trx_counter){
        Connection dbConnection = null;
        Statement statement = null;
        String sql ="";
        int counter = 0;
        try{
            dbConnection = getDBConnection();
            sql = "SELECT * FROM opr.sp_get_display_lcd()";
            statement = dbConnection.createStatement();
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()){
                    trx_counter.success_in = rs.getInt("success_in_reguler_int");
                    trx_counter.success_in_eko = rs.getInt("success_in_ekonomi_int");
                    trx_counter.success_in_fs = rs.getInt("success_in_free_service_int");
                    int in_syc_eko = rs.getInt("success_in_ekonomi_sync_int");
                    int in_syc_reg = rs.getInt("success_in_reguler_sync_int");
                    int in_syc_fs = rs.getInt("success_in_free_service_sync_int");
                    int out_eko = rs.getInt("success_out_ekonomi_int");
                    int out_reg = rs.getInt("success_out_reguler_int");
                    int out_fs = rs.getInt("success_out_free_service_int");
                    int out_syc_eko = rs.getInt("success_out_ekonomi_sync_int");
                    int out_syc_reg = rs.getInt("success_out_reguler_sync_int");
                    int out_syc_fs = rs.getInt("success_out_free_service_sync_int");
                    // Example: sync counts of 4 ekonomi, 10 reguler and 1 free service give
                    // success_in_sync 15.
                    trx_counter.success_in_sync = (in_syc_eko+in_syc_reg+in_syc_fs);
                    trx_counter.success_out = (out_eko+out_reg+out_fs);
                    trx_counter.success_out_sync = (out_syc_eko+out_syc_reg+out_syc_fs);
                }
            }try{
                statement.close();
            }catch(SQLException ex){
                class_access_file.Log_sp("[EX] "+sql+" -- "+ex.toString());
            }
        }catch(SQLException e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.toString());
        }catch(Exception e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.toString());
        } finally {
            closeDBConnection(dbConnection);
        }
        return counter;
    }

    /**
     * Counts today's successful gate-ins that have no gate-out yet, meaning gate_out_on_dtm is
     * NULL or the 1970-01-01 00:00:00 placeholder, into val by product. The first query counts
     * paid taps grouped by product_id_int; the second counts free-service taps as one total and
     * adds it to cShift.
     */
    public void get_counter_trx_in(counter_trx val){
        Connection dbConnection = null;
        Statement statement = null;
        String sql ="";
        try{
            dbConnection = getDBConnection();
            sql = "SELECT product_id_int, count(*) AS counter_trx FROM sot.t_mtr_card_type " +
                    "LEFT JOIN ctm.t_trx_gate ON sot.t_mtr_card_type.id_int = ctm.t_trx_gate.card_type_id_int " +
                    "WHERE gate_in_on_dtm ::DATE = CURRENT_DATE AND (gate_out_on_dtm IS NULL OR gate_out_on_dtm = '1970-01-01 00:00:00') " +
                    "AND status_var = 'S' " +
                    "AND free_service_boo = false " +
                    "GROUP BY product_id_int ;";
            statement = dbConnection.createStatement();
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()){
                    int prod_id = rs.getInt("product_id_int");
                    // Products 0, 1 and 2 go to cReguler, cJaklingko and cShift; any other product
                    // id is ignored, and a product with no rows leaves its field at whatever value
                    // the caller passed in.
                    if(prod_id==0){
                        val.cReguler = rs.getInt("counter_trx");
                    }else if(prod_id==1){
                        val.cJaklingko = rs.getInt("counter_trx");
                    }else if(prod_id==2){
                        val.cShift = rs.getInt("counter_trx");
                    }
                }
            }
            // Must run after the grouped query, because that one assigns cShift and this one adds
            // to it. Example: 4 paid product-2 taps and 3 free-service taps give cShift 7; in the
            // reverse order the product-2 row would overwrite the 3.
            sql = "SELECT count(*) AS counter_trx FROM sot.t_mtr_card_type " +
                    "LEFT JOIN ctm.t_trx_gate ON sot.t_mtr_card_type.id_int = ctm.t_trx_gate.card_type_id_int " +
                    "WHERE gate_in_on_dtm ::DATE = CURRENT_DATE " +
                    "AND (gate_out_on_dtm IS NULL OR gate_out_on_dtm = '1970-01-01 00:00:00') " +
                    "AND status_var = 'S' " +
                    "AND free_service_boo = true;";
            statement = dbConnection.createStatement();
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()){
                    val.cShift += rs.getInt("counter_trx");
                }
            }
            try{
                statement.close();
            }catch(SQLException ex){
                class_access_file.Log_sp("[EX] "+sql+" -- "+ex.toString());
            }
        }catch(SQLException e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.toString());
        }catch(Exception e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.toString());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Same two-step count as get_counter_trx_in but for today's successful gate-outs: rows are
     * selected by gate_out_on_dtm falling on the current date with no condition on the gate-in
     * date, and free-service gate-outs are again added onto cShift after the grouped assignment.
     */
    public void get_counter_trx_out(counter_trx val){
        Connection dbConnection = null;
        Statement statement = null;
        String sql ="";
        try{
            dbConnection = getDBConnection();
            sql = "SELECT product_id_int, count(*) AS counter_trx FROM sot.t_mtr_card_type LEFT JOIN ctm.t_trx_gate ON sot.t_mtr_card_type.id_int = ctm.t_trx_gate.card_type_id_int " +
                    "WHERE gate_out_on_dtm ::DATE = CURRENT_DATE " +
                    "AND status_var = 'S' " +
                    "AND free_service_boo = false " +
                    "GROUP BY product_id_int ;";
            statement = dbConnection.createStatement();
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()){
                    int prod_id = rs.getInt("product_id_int");
                    if(prod_id==0){
                        val.cReguler = rs.getInt("counter_trx");
                    }else if(prod_id==1){
                        val.cJaklingko = rs.getInt("counter_trx");
                    }else if(prod_id==2){
                        val.cShift = rs.getInt("counter_trx");
                    }
                }
            }
            sql = "SELECT count(*) AS counter_trx FROM sot.t_mtr_card_type LEFT JOIN ctm.t_trx_gate ON sot.t_mtr_card_type.id_int = ctm.t_trx_gate.card_type_id_int " +
                    "WHERE gate_out_on_dtm ::DATE = CURRENT_DATE " +
                    "AND status_var = 'S' " +
                    "AND free_service_boo = true";
            statement = dbConnection.createStatement();
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()){
                    val.cShift += rs.getInt("counter_trx");
                }
            }
            try{
                statement.close();
            }catch(SQLException ex){
                class_access_file.Log_sp("[EX] "+sql+" -- "+ex.toString());
            }
        }catch(SQLException e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.toString());
        }catch(Exception e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.toString());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Fills readCard from opr.sp_check_read_card with one check_read_resp per issuer id, holding
     * read_boo and validate_boo; intermoda_boo is not set here and stays false. The map is not
     * cleared first, so entries for issuers absent from this result remain, and a repeated issuer
     * id keeps the last row. Returns true on success, false after logging any exception.
     */
    public boolean check_read_card(HashMap<Integer,check_read_resp> readCard){
        String point = "opr.sp_check_read_card";
        Connection dbConnection = null;
        Statement statement = null;
        String sql ="";
        printtext(point);
        try{
            sql = "SELECT * FROM "+point+"();";
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()){
                check_read_resp data = new check_read_resp();
                data.issuer_id_int = rs.getInt("issuer_id_int");
                data.read_boo = rs.getBoolean("read_boo");
                data.validate_boo = rs.getBoolean("validate_boo");
                readCard.put(data.issuer_id_int, data);
            }
            rs.close();
            statement.close();
            return true;
        }catch(Exception e){
            class_access_file.Log_sp("[EX] "+point+" "+sql+" -- "+e.getMessage());
            return false;
        } finally {
            closeDBConnection(dbConnection);
        }
    }

    
    
    /**
     * Maps issuer id to card type id for every product 0 row of sot.t_mtr_card_type, with no
     * status filter. Existing map entries are kept and a repeated issuer keeps the last card type
     * read. The overload check_card_issuer(int) searches the cached issuer list instead of the
     * database.
     */
    public boolean check_card_issuer(HashMap<Integer,Integer> issuerCardType){
        Connection dbConnection = null;
        Statement statement = null;
        String sql ="";
        try{
            sql = "SELECT id_int as card_type_id_int, issuer_id_int FROM sot.t_mtr_card_type WHERE product_id_int = 0;";
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()){
                Integer issuer_id_int = rs.getInt("issuer_id_int");
                Integer card_type_id_int = rs.getInt("card_type_id_int");
                issuerCardType.put(issuer_id_int,card_type_id_int);
            }
            rs.close();
            statement.close();
            return true;
        }catch(Exception e){
            class_access_file.Log_sp("[EX] "+sql+" -- "+e.getMessage());
            return false;
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Replaces data with the normal-fare time bands that opr.sp_sp_get_fare_normal returns for the
     * current local time. The list is cleared only after the query has succeeded, so a failed
     * query leaves the previous bands in place and returns false.
     */
    public boolean check_normal_fare(ArrayList<normal_fare_time> data){
        String point = "opr.sp_sp_get_fare_normal";
        Connection dbConnection = null;
        Statement statement = null;
        String sql ="";
        printtext(point);
        try{
            // The current local time is passed as text in the shared Datenow format.
            sql = "SELECT * FROM "+point+"('"+Datenow.format(new Date())+"');";
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            data.clear();
            while (rs.next()){
                normal_fare_time data_arr = new normal_fare_time();
                data_arr.start_time_on_tim = rs.getString("start_time_on_tim");
                data_arr.end_time_on_tim = rs.getString("end_time_on_tim");
                data_arr.fare_int = rs.getInt("fare_int");
                data.add(data_arr);
            }
            rs.close();
            statement.close();
            return true;
        }catch(Exception e){
            class_access_file.Log_sp("[EX] "+point+" "+sql+" -- "+e.getMessage());
            return false;
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    
    
    /**
     * Returns the fare of the band that contains the current database time, or 0 when no band
     * matches or the query fails; if several bands match, the last row read wins.
     */
    public int check_normal_fare_active(){
        int fare = 0;
        Connection dbConnection = null;
        Statement statement = null;
        // The WHERE clause handles two kinds of band: a same-day band (start < end) matches when
        // start < now < end, and an overnight band (start > end) matches when now < end or now >
        // start. Example for 22:00 to 05:00: 23:30 and 03:00 match, 12:00 does not. All bounds are
        // strict, so the exact start or end instant matches no band.
        String sql ="SELECT fare_int as tariff " +
                "FROM (SELECT * FROM opr.sp_sp_get_fare_normal('" + Datenow.format(new Date()) + "') ) as X " +
                "WHERE (X.start_time_on_tim < X.end_time_on_tim AND X.start_time_on_tim < cast(Now() as time) AND X.end_time_on_tim > cast(Now() as time)) " +
                "OR (X.start_time_on_tim > X.end_time_on_tim AND X.end_time_on_tim > cast(Now() as time)) " +
                "OR (X.start_time_on_tim > X.end_time_on_tim AND x.start_time_on_tim < cast(Now() as time)) ;";
        try{
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()){
                fare = rs.getInt("tariff");
            }
            rs.close();
            statement.close();
            return fare;
        }catch(Exception e){
            class_access_file.Log_sp("[EX] check_normal_fare_active "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
        return 0;
    }
    
    /**
     * Loads or refreshes the cached master data. checkStatus 0 reloads all nine lists, then
     * derives the v_ settings and stamps lastGetMaster; 1 compares lastGetMaster with now and
     * reloads promos, operating parameters and settings when the hour-of-day differs, and the
     * remaining lists when the day-of-month differs. Any other value does nothing. An exception
     * from getDataVariableMaster propagates and skips the timestamp update and anything after it.
     */
    public void getDataMaster(int checkStatus) throws Exception{
        if(checkStatus==0){
            opr_t_mtr_fare_custom();
            sot_t_mtr_card_type();
            sot_t_mtr_interop();
            sot_t_mtr_issuer();
            opr_t_mtr_shelter();
            dms_t_mtr_terminal();
            opr_t_mtr_promo();
            opr_t_mtr_shift();
            // Operating parameters must be loaded before getDataVariableMaster, which derives the
            // v_ settings from listOperatingParameter.
            opr_t_mtr_operating_parameters();
            getDataVariableMaster();
            lastGetMaster = new Date();
        } else if (checkStatus==1) {
            Calendar CalNow   = Calendar.getInstance();
            Calendar cal  = Calendar.getInstance();
            cal.setTime(lastGetMaster);
            // Only the hour and day fields are compared, not elapsed time. Example: last load at
            // 10:15 on the 3rd and a call at 10:20 on the 4th: hours match so promos and
            // parameters are kept, but days differ so card types, shelters and the rest reload. A
            // load at 10:59 followed by a call at 11:00 refreshes the hourly group.
            if(cal.get(Calendar.HOUR_OF_DAY)!=CalNow.get(Calendar.HOUR_OF_DAY)){
                opr_t_mtr_promo();
                opr_t_mtr_operating_parameters();
                getDataVariableMaster();
            }if(cal.get(Calendar.DAY_OF_MONTH)!=CalNow.get(Calendar.DAY_OF_MONTH)){
                opr_t_mtr_shift();
                sot_t_mtr_card_type();
                sot_t_mtr_interop();
                sot_t_mtr_issuer();
                opr_t_mtr_shelter();
                dms_t_mtr_terminal();
                opr_t_mtr_fare_custom();
            }
            // Set after every completed checkStatus 1 call even when nothing reloaded, so the next
            // comparison is against this call rather than the last actual reload.
            lastGetMaster = new Date();
        }
    }
    /**
     * Initialised to construction time, so a checkStatus 1 call made before any checkStatus 0
     * compares against that instant.
     */
    Date lastGetMaster = new Date();
    
    /**
     * Gate-in decision used by callers: when the flags tested below say so it forwards to
     * sp_check_gatein, otherwise it evaluates the tap from the cached lists and v_ settings and
     * fills every field that sp_check_gatein copies from the server row. It returns true once data
     * is filled, and false if anything throws, for example a null or malformed date, a null card
     * shelter code on a product-2 card, or a non-numeric operating-parameter value.
     */
    public boolean sp_check_gate_in(class_access_reader.data_partner pdj,sp_gatein_resp data, boolean isReadableData) throws Exception {
        // Evaluated locally only with flat BRT fare, gate-in deduction and OMOT off; otherwise the stored procedure decides
        if(v_omot_status_boo||!v_deduct_gate_in_boo||!v_fare_flat_brt_status_boo){
            return sp_check_gatein(pdj, data, isReadableData);
        }else{
            System.out.println("App Based Check-In-2");
            try {
                
                String p_terminal_code_gate_in_var = transjakarta_gate.ID_GATE;
                // dtParseDB.parse throws on null or on text not in yyyy-MM-dd HH:mm:ss form, which
                // ends the check with false; the same holds for each date parsed below, including
                // the card's expiry, previous transaction time and first gate-in time.
                Date p_gate_in_on_dtm = dtParseDB.parse(transjakarta_gate.timeStamp);
                
                
                int p_issuer_id_int = class_utilization.parseToInt(pdj.card_issuer, 0);
                int p_interop_id_int = class_utilization.parseToInt(pdj.card_interop, 0);
                int p_product_id_int = class_utilization.parseToInt(pdj.getCardType, 0);
                Date p_expire_on_dtm = dtParseDB.parse(pdj.card_expired);
                String p_terminal_code_gate_in_before_var = pdj.getGateInID;
                String p_terminal_code_gate_out_before_var = pdj.getGateOutID;
                Date p_trx_before_on_dtm = dtParseDB.parse(pdj.getTransactionTime);
                String p_card_number_var = pdj.card_number;
                int p_balance_int = class_utilization.parseToInt(pdj.card_balance, 0);
                int p_transaction_type_id_int = class_utilization.parseToInt(pdj.getTransactionType, 0);
                Date p_jaklingko_first_gate_in_on_dtm = dtParseDB.parse(pdj.getStartJaklingko);
                int p_jaklingko_fare_accumulation_int = class_utilization.parseToInt(pdj.getSubsidyAccumulation, 0);
                int p_journey_counter_before_int = class_utilization.parseToInt(pdj.getCounterSpecialEvent, 0);
                int p_single_card_shift_id_int = class_utilization.parseToInt(pdj.card_shift_id, 0);
                String p_single_card_shelter_code_var = pdj.card_shelter_code;
                
                int v_card_type_id_int = 0;
                int v_jaklingko_fare_accumulation_int = 0;
                int v_journey_counter_int = 0;
                int v_product_id_int = 0;
                int v_normal_fare_int = 0;
                int v_fare_int = 0;
                int v_promo_id_int = 0;
                int v_fare_status_int = 0;
                t_mtr_card_type v_card_type_b_id = null;
                Date v_jaklingko_first_gate_in_on_dtm = new Date();
                boolean v_deduct_boo = false;
                boolean v_write_boo = false;
                boolean v_reset_first_gate_in_boo = false;
                boolean v_free_service_boo = false;
                String v_shelter_code_gate_in_var = "";
                String v_shelter_code_gate_in_before_var = "";
                String v_corridor_code_gate_in_var = "";
                String v_status_var = "F";
                String v_desc_var = "SP";
                String v_desc_notifications_var = "";
                
                // Each lookup scans a cached list and yields null when nothing matches; these
                // nulls select the branches below.
                t_mtr_issuer v_card_issuer = check_card_issuer(p_issuer_id_int);
                t_mtr_card_type v_card_type = check_card_type(p_issuer_id_int, p_product_id_int);
                t_mtr_interop v_interop = check_card_interopt(p_interop_id_int);
                
                System.out.println(" Terminal "+ p_terminal_code_gate_in_var);
                
                // Shelter codes resolve through the terminal list to the shelter list; an unknown
                // terminal leaves the code empty, so the same-shelter tests below then compare
                // empty text.
                t_mtr_shelter temp_shelter = check_shelter_from_terminal(p_terminal_code_gate_in_var);
                if (temp_shelter != null) {
                    v_shelter_code_gate_in_var = temp_shelter.shelter_code_var;
                    v_corridor_code_gate_in_var = temp_shelter.corridor_code_var;
                }
                
                temp_shelter = check_shelter_from_terminal(p_terminal_code_gate_in_before_var);
                if (temp_shelter != null) {
                    v_shelter_code_gate_in_before_var = temp_shelter.shelter_code_var;
                }
                
                
                printtext("Terminal Code GateIn =   " + p_terminal_code_gate_in_var);
                printtext("Terminal Code Before =   " + p_terminal_code_gate_in_before_var);
                printtext("Shelter Code GateIn =   " + v_shelter_code_gate_in_var);
                printtext("Shelter Code Before =   " + v_shelter_code_gate_in_before_var);
                
                // Intervals are in milliseconds: the parameter value times the unit factor from
                // db_param_text_to_milis. Example: value 5 with measure minutes gives 300,000. The
                // product is an int, so it wraps past 2,147,483,647 (597 hours, for example).
                // Before getDataVariableMaster succeeds these records hold an empty value, and
                // Integer.parseInt then throws, making the check return false.
                int v_interval_service_waiting_time_value = Integer.parseInt(v_interval_service_waiting_time_rec.operating_parameters_value_var) * db_param_text_to_milis(v_interval_service_waiting_time_rec.operating_parameters_measure_var);
                int v_interval_jaklingko_waiting_time_value = Integer.parseInt(v_interval_jaklingko_waiting_time_rec.operating_parameters_value_var) * db_param_text_to_milis(v_interval_jaklingko_waiting_time_rec.operating_parameters_measure_var);
                int v_interval_status_gate_in_after_gate_in_value = Integer.parseInt(v_interval_status_gate_in_after_gate_in_rec.operating_parameters_value_var) * db_param_text_to_milis(v_interval_status_gate_in_after_gate_in_rec.operating_parameters_measure_var);
                
                // Resolves the card type id. Any interop match forces id 1 and leaves product 0;
                // otherwise an issuer with no cached card type gets a fixed id (issuers 1, 2, 3,
                // 4, 5 and 7 map to 1, 4, 3, 2, 5 and 9), and a cached type supplies its own id
                // and product. Any other unmatched issuer keeps id 0, which the first test below
                // rejects as ID.
                if (v_interop != null) {
                    v_card_type_id_int = 1;
                } else if (v_card_type == null && p_issuer_id_int == 1) {
                    v_card_type_id_int = 1;
                    v_product_id_int = 0;
                } else if (v_card_type == null && p_issuer_id_int == 2) {
                    v_card_type_id_int = 4;
                    v_product_id_int = 0;
                } else if (v_card_type == null && p_issuer_id_int == 3) {
                    v_card_type_id_int = 3;
                    v_product_id_int = 0;
                } else if (v_card_type == null && p_issuer_id_int == 4) {
                    v_card_type_id_int = 2;
                    v_product_id_int = 0;
                } else if (v_card_type == null && p_issuer_id_int == 5) {
                    v_card_type_id_int = 5;
                    v_product_id_int = 0;
                } else if (v_card_type == null && p_issuer_id_int == 7) {
                    v_card_type_id_int = 9;
                    v_product_id_int = 0;
                } else if (v_card_type != null) {
                    v_card_type_id_int = v_card_type.id_int;
                    v_product_id_int = v_card_type.product_id_int;
                }
                
                // Lookup by the resolved id; a non-null result is needed for the paid branch below
                // unless the interop is a combo, so a fixed id missing from the cache cannot take
                // that branch on its own.
                v_card_type_b_id = check_card_type(v_card_type_id_int);
                
                // The order of these tests decides which code a tap gets: identity first (ID, then
                // unknown issuer NA), then interop expiry, then the product-specific rules.
                // Because a null issuer is caught here, v_card_issuer is non-null in every later
                // branch.
                if (v_card_type_id_int == 0) {
                    v_status_var = "F";
                    v_desc_var = "ID";
                } else if (p_card_number_var == null || p_card_number_var.equalsIgnoreCase("")) {
                    v_status_var = "F";
                    v_desc_var = "ID";
                } else if (v_card_issuer == null) {
                    v_status_var = "F";
                    v_desc_var = "NA";
                } else if (v_interop != null
                        && p_gate_in_on_dtm.getTime() > p_expire_on_dtm.getTime()
                        && !v_interop.status_combo_boo) {
                    v_free_service_boo = true;
                    v_status_var = "F";
                    v_desc_var = "EX";
                } else if (v_interop != null
                        && !dtParseDB.format(p_expire_on_dtm).equalsIgnoreCase("1970-01-01 00:00:00")
                        && p_gate_in_on_dtm.getTime() <= p_expire_on_dtm.getTime()) {
                    v_free_service_boo = true;
                    v_write_boo = true;
                    v_deduct_boo = false;
                    v_normal_fare_int = 0;
                    v_fare_int = 0;
                    if (!p_terminal_code_gate_in_before_var.equalsIgnoreCase("0")
                            && !p_terminal_code_gate_out_before_var.equalsIgnoreCase("0")
                            && v_shelter_code_gate_in_var.equalsIgnoreCase(v_shelter_code_gate_in_before_var)
                            && p_trx_before_on_dtm.getTime() > (p_gate_in_on_dtm.getTime() - v_interval_service_waiting_time_value)
                            && p_trx_before_on_dtm.getTime() < (p_gate_in_on_dtm.getTime() + v_interval_service_waiting_time_value)
                            ) {
                        v_status_var = "F";
                        v_desc_var = "LT";
                    } else if (!p_terminal_code_gate_in_before_var.equalsIgnoreCase("0")
                            && p_terminal_code_gate_out_before_var.equalsIgnoreCase("0")
                            && v_shelter_code_gate_in_var.equalsIgnoreCase(v_shelter_code_gate_in_before_var)) {
                        if ((p_trx_before_on_dtm.getTime() > p_gate_in_on_dtm.getTime() - v_interval_service_waiting_time_value)
                                && (p_trx_before_on_dtm.getTime() < (p_gate_in_on_dtm.getTime() + v_interval_service_waiting_time_value))) {
                            v_status_var = "F";
                            v_desc_var = "AI";
                        } else {
                            v_status_var = "S";
                            v_desc_var = "FS";
                        }
                    } else {
                        v_status_var = "S";
                        v_desc_var = "FS";
                    }
                } else if (v_card_type_b_id != null && (p_product_id_int == 0 || v_product_id_int == 0)
                        || (v_interop != null && v_interop.status_combo_boo)) {
                    v_write_boo = false;
                    tp_get_fare data_fare_rec = opr_sp_get_fare(1, p_jaklingko_first_gate_in_on_dtm, p_gate_in_on_dtm, v_shelter_code_gate_in_var, v_corridor_code_gate_in_var, Datenow.parse("1970-01-01 00:00:00"), "0", "0", v_card_type_id_int, p_card_number_var, p_journey_counter_before_int, p_jaklingko_fare_accumulation_int);
                    // deduct_zero_boo lets an issuer's cards be charged even when the computed
                    // fare is 0; for other issuers a zero fare means no deduction.
                    v_deduct_boo = data_fare_rec.v_fare_int != 0 || v_card_issuer.deduct_zero_boo;
                    v_normal_fare_int = data_fare_rec.v_normal_fare_int;
                    v_fare_int = data_fare_rec.v_fare_int;
                    v_promo_id_int = data_fare_rec.v_promo_id_int;
                    v_fare_status_int = data_fare_rec.v_status_int;
                    
                    // The balance must cover both the fare and the configured minimum balance.
                    // Example: fare 3500 and minimum 5000: balance 4000 fails with LB (ES for a
                    // combo interop), balance 6000 passes; a passing combo interop tap carries
                    // desc EX.
                    if (p_balance_int >= v_fare_int && p_balance_int >= v_minimum_balance_int) {
                        if (v_interop != null && v_interop.status_combo_boo) {
                            v_status_var = "S";
                            v_desc_var = "EX";
                        } else {
                            v_status_var = "S";
                            v_desc_var = "";
                        }
                    } else {
                        if (v_interop != null && v_interop.status_combo_boo) {
                            v_status_var = "F";
                            v_desc_var = "ES";
                        } else {
                            v_status_var = "F";
                            v_desc_var = "LB";
                        }
                    }
                } else if (p_product_id_int == 1) {
                    v_write_boo = true;
                    if (p_transaction_type_id_int != 1
                            && p_jaklingko_first_gate_in_on_dtm.getTime() <= p_gate_in_on_dtm.getTime()) {
                        v_jaklingko_first_gate_in_on_dtm = p_jaklingko_first_gate_in_on_dtm;
                    } else {
                        v_jaklingko_first_gate_in_on_dtm = dtParseDB.parse("1970-01-01 00:00:00");
                    }
                    tp_get_fare data_fare_rec = opr_sp_get_fare(1,v_jaklingko_first_gate_in_on_dtm, p_gate_in_on_dtm, v_shelter_code_gate_in_var, v_corridor_code_gate_in_var, Datenow.parse("1970-01-01 00:00:00"), "0", "0", v_card_type_id_int, p_card_number_var, p_journey_counter_before_int, p_jaklingko_fare_accumulation_int);
                    v_deduct_boo = data_fare_rec.v_fare_int != 0 || v_card_issuer.deduct_zero_boo;
                    v_normal_fare_int = data_fare_rec.v_normal_fare_int;
                    v_fare_int = data_fare_rec.v_fare_int;
                    v_promo_id_int = data_fare_rec.v_promo_id_int;
                    v_fare_status_int = data_fare_rec.v_status_int;
                    
                    // Repeat-tap rules after the balance test: previous transaction type 0 with
                    // both a previous gate-in and gate-out at this shelter within
                    // v_interval_jaklingko_waiting_time_rec gives LT; type 1 with a gate-in but no
                    // gate-out at this shelter within v_interval_status_gate_in_after_gate_in_rec
                    // gives AI. Here the upper time bound is inclusive (<=), unlike the strict
                    // bound in the interop branch.
                    if (p_balance_int >= v_fare_int && p_balance_int >= v_minimum_balance_int) {
                        if (p_transaction_type_id_int == 0
                                && !p_terminal_code_gate_in_before_var.equalsIgnoreCase("0")
                                && !p_terminal_code_gate_out_before_var.equalsIgnoreCase("0")
                                && v_shelter_code_gate_in_var.equalsIgnoreCase(v_shelter_code_gate_in_before_var)
                                && p_trx_before_on_dtm.getTime() > p_gate_in_on_dtm.getTime() - v_interval_jaklingko_waiting_time_value
                                && p_trx_before_on_dtm.getTime() <= p_gate_in_on_dtm.getTime() + v_interval_jaklingko_waiting_time_value) {
                            v_status_var = "F";
                            v_desc_var = "LT";
                        } else if (p_transaction_type_id_int == 1
                                && !p_terminal_code_gate_in_before_var.equalsIgnoreCase("0")
                                && p_terminal_code_gate_out_before_var.equalsIgnoreCase("0")
                                && v_shelter_code_gate_in_var.equalsIgnoreCase(v_shelter_code_gate_in_before_var)) {
                            if ((p_trx_before_on_dtm.getTime() > p_gate_in_on_dtm.getTime() - v_interval_status_gate_in_after_gate_in_value)
                                    && (p_trx_before_on_dtm.getTime() <= p_gate_in_on_dtm.getTime() + v_interval_status_gate_in_after_gate_in_value)) {
                                v_status_var = "F";
                                v_desc_var = "AI";
                            } else {
                                v_status_var = "S";
                                v_desc_var = "";
                            }
                        } else {
                            v_status_var = "S";
                            v_desc_var = "";
                        }
                    } else {
                        v_status_var = "F";
                        v_desc_var = "LB";
                    }
                    
                    // On success the fare accumulation continues or restarts. It continues only
                    // when the card's own first gate-in (p_jaklingko_first_gate_in_on_dtm, not the
                    // adjusted value) is inside the window and the previous transaction type is 0.
                    // Example: accumulation 3500 plus fare 1000 gives 4500; outside the window it
                    // restarts at 1000 with reset_first_gate_in_boo true. On failure only the
                    // journey counter is copied from the card; on success it stays 0.
                    if (v_status_var.equalsIgnoreCase("S")) {
                        if (opr_sp_get_jaklingko_window_time_status(p_jaklingko_first_gate_in_on_dtm, p_gate_in_on_dtm) && p_transaction_type_id_int == 0) {
                            v_reset_first_gate_in_boo = false;
                            v_jaklingko_fare_accumulation_int = p_jaklingko_fare_accumulation_int + v_fare_int;
                        } else {
                            v_reset_first_gate_in_boo = true;
                            v_jaklingko_fare_accumulation_int = v_fare_int;
                        }
                    } else {
                        v_reset_first_gate_in_boo = false;
                        v_journey_counter_int = p_journey_counter_before_int;
                    }
                } else if (v_card_type != null && p_product_id_int == 2) {
                    v_free_service_boo = true;
                    v_write_boo = true;
                    v_deduct_boo = false;
                    if (v_deduct_gate_in_boo) {
                        v_normal_fare_int = 0;
                        v_fare_int = 0;
                    } else {
                        v_normal_fare_int = 0;
                        v_fare_int = 0;
                    }
                    if (p_gate_in_on_dtm.getTime() > p_expire_on_dtm.getTime()) {
                        v_status_var = "F";
                        v_desc_var = "EX";
                    } else if (!p_single_card_shelter_code_var.equalsIgnoreCase(v_shelter_code_gate_in_var)) {
                        v_status_var = "F";
                        v_desc_var = "DS";
                    } else if (!opr_sp_get_shift_status(p_single_card_shift_id_int, p_gate_in_on_dtm)) {
                        v_status_var = "F";
                        v_desc_var = "IF";
                    } else {
                        v_status_var = "S";
                        v_desc_var = "FS";
                    }
                } else if (v_card_type != null && p_product_id_int == 3) {
                    v_write_boo = true;
                    v_deduct_boo = false;
                    if (v_deduct_gate_in_boo) {
                        v_normal_fare_int = 0;
                        v_fare_int = 0;
                    } else {
                        v_normal_fare_int = 0;
                        v_fare_int = 0;
                    }
                    
                    if (p_gate_in_on_dtm.getTime() > p_expire_on_dtm.getTime()) {
                        v_status_var = "F";
                        v_desc_var = "EX";
                    } else {
                        v_status_var = "S";
                        v_desc_var = "FS";
                    }
                } else {
                    v_status_var = "F";
                    v_desc_var = "ID";
                }
                
                // Clean-up for refused taps: whatever a branch set, status F (or a fare status of
                // 1) sends no write, no deduction and zero fares to data, while free_service_boo
                // and the promo id stay as set.
                if (v_status_var.equalsIgnoreCase("F") || v_fare_status_int == 1) {
                    v_write_boo = false;
                    v_deduct_boo = false;
                    v_normal_fare_int = 0;
                    v_fare_int = 0;
                }
                // Integer.toString produces the String types that sp_check_gatein reads from the
                // server row; minimum balance and deduct_gate_in_boo are copied from the cached
                // settings, not computed per tap.
                data.card_type_id_int = Integer.toString(v_card_type_id_int);
                data.deduct_gate_in_boo = v_deduct_gate_in_boo;
                data.deduct_boo = v_deduct_boo;
                data.write_boo = v_write_boo;
                data.shelter_code_gate_in_var = v_shelter_code_gate_in_var;
                data.shelter_code_gate_in_before_var = v_shelter_code_gate_in_before_var;
                data.minimum_balance_int = v_minimum_balance_int;
                data.normal_fare_int = v_normal_fare_int;
                data.fare_int = v_fare_int;
                data.promo_id_int = v_promo_id_int;
                data.reset_first_gate_in_boo = v_reset_first_gate_in_boo;
                data.journey_counter_int = Integer.toString(v_journey_counter_int);
                data.status_var = v_status_var;
                data.desc_var = v_desc_var;
                data.desc_notifications_var = v_desc_notifications_var;
                data.jaklingko_fare_accumulation_int = v_jaklingko_fare_accumulation_int;
                data.free_service_boo = v_free_service_boo;
                return true;
                
            } catch (Exception e) {
                System.out.println("[EX] " + e.getMessage());
                return false;
            }
        }
    }
    /**
     * Settings derived from operating parameters by getDataVariableMaster; they keep these
     * defaults until it succeeds. v_omot_status_boo, v_deduct_gate_in_boo and
     * v_fare_flat_brt_status_boo together choose between local and server evaluation in
     * sp_check_gate_in.
     */
    public int v_minimum_balance_int = 0;
    public boolean v_deduct_gate_in_boo = false;
    public boolean v_omot_status_boo = false;
    public int v_jaklingko_base_fare_int = 0;
    public boolean v_fare_flat_brt_status_boo = false;
    public int v_normal_fare_flat_brt_int = 0;
    public int v_maximum_jaklingko_fare_int = 0;
    public boolean v_black_list_status_boo = false;
    /**
     * Interval and window records keep value and unit as text; callers convert them to
     * milliseconds on each use with db_param_text_to_milis, so a changed parameter takes effect
     * only after the next getDataVariableMaster.
     */
    public t_mtr_operating_parameters v_interval_status_gate_in_after_gate_in_rec = new t_mtr_operating_parameters();
    public t_mtr_operating_parameters v_interval_jaklingko_waiting_time_rec = new t_mtr_operating_parameters();
    public t_mtr_operating_parameters v_interval_service_waiting_time_rec = new t_mtr_operating_parameters();
    public t_mtr_operating_parameters v_window_time_jaklingko_rec = new t_mtr_operating_parameters();
    
    /**
     * Converts a unit name to milliseconds per unit, ignoring case: hours gives 3,600,000, minutes
     * gives 60,000, and any other text, including seconds or an unknown word, gives 1,000. A null
     * unit throws NullPointerException.
     */
    int db_param_text_to_milis(String data){
        int returnVal=1000;
        if(data.equalsIgnoreCase("hours"))
            returnVal = 1000*60*60;
        else if (data.equalsIgnoreCase("minutes"))
            returnVal = 1000*60;
        return returnVal;
    }
    /**
     * Same pattern as Datenow; used to parse and format card and gate timestamps in the local
     * check.
     */
    static SimpleDateFormat dtParseDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Fills the v_ settings from listOperatingParameter through sp_get_operating_parameters_value,
     * throwing on the first code (A, J, Z, A1, A4, A5, E, B, C, Y, F in that order) with no
     * currently valid approved entry. Settings read before the failing code are already updated
     * and later ones keep their old values. Boolean settings are true only for the text TRUE in
     * any case; integer settings throw NumberFormatException for non-numeric text.
     */
    public void getDataVariableMaster() throws Exception{
        t_mtr_operating_parameters temp_var = null;
        temp_var = sp_get_operating_parameters_value("A");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_deduct_gate_in_boo[A]");
        v_deduct_gate_in_boo = temp_var.operating_parameters_value_var.equalsIgnoreCase("TRUE");
        
        temp_var = sp_get_operating_parameters_value("J");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_minimum_balance_int[J]");
        v_minimum_balance_int = Integer.parseInt(temp_var.operating_parameters_value_var);
        
        
        
        temp_var = sp_get_operating_parameters_value("Z");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_omot_status_boo[Z]");
        v_omot_status_boo = temp_var.operating_parameters_value_var.equalsIgnoreCase("TRUE");
        
        temp_var = sp_get_operating_parameters_value("A1");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_interval_status_gate_in_after_gate_in_rec[A1]");
        v_interval_status_gate_in_after_gate_in_rec = temp_var;
        
        temp_var = sp_get_operating_parameters_value("A4");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_interval_jaklingko_waiting_time_rec[A4]");
        v_interval_jaklingko_waiting_time_rec = temp_var;
        
        temp_var = sp_get_operating_parameters_value("A5");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_interval_jaklingko_waiting_time_rec[A5]");
        v_interval_service_waiting_time_rec = temp_var;
        
        temp_var = sp_get_operating_parameters_value("E");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_window_time_jaklingko_rec[E]");
        v_window_time_jaklingko_rec = temp_var;
        
        
        
        temp_var = sp_get_operating_parameters_value("B");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_fare_flat_brt_status_boo[B]");
        v_fare_flat_brt_status_boo = temp_var.operating_parameters_value_var.equalsIgnoreCase("TRUE");
        
        temp_var = sp_get_operating_parameters_value("C");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_normal_fare_flat_brt_int[C]");
        v_normal_fare_flat_brt_int = Integer.parseInt(temp_var.operating_parameters_value_var);
        
        temp_var = sp_get_operating_parameters_value("Y");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_jaklingko_base_fare_int[Y]");
        v_jaklingko_base_fare_int = Integer.parseInt(temp_var.operating_parameters_value_var);
        
        temp_var = sp_get_operating_parameters_value("F");
        if (temp_var == null)
            throw new Exception("Operating Parameter is Null, Key : v_jaklingko_base_fare_int[F]");
        v_maximum_jaklingko_fare_int = Integer.parseInt(temp_var.operating_parameters_value_var);
    }
    
    /**
     * Tells whether a gate-in falls within the accumulated-fare window that starts at the card's
     * first gate-in. The 1970 placeholder and a first gate-in later than this gate-in both give
     * false; otherwise the elapsed milliseconds must be at most the window from
     * v_window_time_jaklingko_rec. Example: window 3 hours (10,800,000 ms), first gate-in 08:00,
     * gate-in 10:30: 9,000,000 ms elapsed, so true; at 11:01 it is false.
     */
    boolean opr_sp_get_jaklingko_window_time_status(Date p_jaklingko_first_gate_in_on_dtm, Date p_gate_in_on_dtm) {
        // The placeholder is detected by formatting the date and comparing text, which matches any
        // date produced by parsing that same text with this pattern.
        if (Datenow.format(p_jaklingko_first_gate_in_on_dtm).equalsIgnoreCase("1970-01-01 00:00:00")) {
            return false;
        } else if (p_jaklingko_first_gate_in_on_dtm.getTime() > p_gate_in_on_dtm.getTime()) {
            return false;
        } else {
            long v_window_time_jaklingko_value_int = Integer.parseInt(v_window_time_jaklingko_rec.operating_parameters_value_var) * db_param_text_to_milis(v_window_time_jaklingko_rec.operating_parameters_measure_var);
            long diffTime = p_gate_in_on_dtm.getTime() - p_jaklingko_first_gate_in_on_dtm.getTime();
            return diffTime <= v_window_time_jaklingko_value_int;
        }
    }
    
    /**
     * Computes normal fare, charged fare and promo id for a tap without database access. The
     * normal fare starts from the flat fare setting and the product-1 base fare from its own
     * setting; an active custom fare adds to or subtracts from both. For product-1 card types the
     * normal fare is then replaced by the accumulated-fare result, and finally a matching promo
     * can replace the charged fare. v_status_int is returned as 0.
     */
    tp_get_fare opr_sp_get_fare(int p_transaction_type_id_int, Date p_jaklingko_first_gate_in_on_dtm, Date p_gate_in_on_dtm, String p_shelter_code_gate_in_var, String p_corridor_code_gate_in_var, Date p_gate_out_on_dtm, String p_shelter_code_gate_out_var, String p_corridor_code_gate_out_var, int p_card_type_id_int, String p_card_number_var, int p_journey_counter_before_int, int p_jaklingko_fare_accumulation_int) throws ParseException {
        tp_get_fare v_result = new tp_get_fare();
        String v_current_shelter_code_var = "";
        String v_current_corridor_code_var = "";
        boolean v_jaklingko_status_boo = false;
        boolean v_jaklingko_window_time_status_boo = false;
        int v_normal_fare_int = 0;
        int v_fare_int = 0;
        int v_promo_fare_int = 0;
        int v_promo_id_int = 0;
        int v_status_int = 0;
        int v_jaklingko_fare_int = 0;
        int v_jaklingko_base_fare_int_temp = 0;
        
        
        // Transaction type 1 prices at the gate-in shelter and corridor and type 2 at the gate-out
        // ones; any other type leaves both empty for the promo lookup.
        if (p_transaction_type_id_int == 1) {
            v_current_shelter_code_var = p_shelter_code_gate_in_var;
            v_current_corridor_code_var = p_corridor_code_gate_in_var;
        } else if (p_transaction_type_id_int == 2) {
            v_current_shelter_code_var = p_shelter_code_gate_out_var;
            v_current_corridor_code_var = p_corridor_code_gate_out_var;
        }
        // A card type counts as product 1 only when it is in the cached list with product_id_int
        // 1; an uncached type is priced as a flat fare.
        for (int i = 0; i < listCardType.size(); i++) {
            t_mtr_card_type index = listCardType.get(i);
            if (index.id_int == p_card_type_id_int && index.product_id_int == 1) {
                v_jaklingko_status_boo = true;
                break;
            }
        }
        // The local copy lets the custom fare adjust the base fare for this call without altering
        // the v_jaklingko_base_fare_int setting.
        v_jaklingko_base_fare_int_temp = v_jaklingko_base_fare_int;
        v_normal_fare_int = v_normal_fare_flat_brt_int;
        // Example: flat fare 3500 with an active type 1 custom fare of 500 gives normal 4000 and
        // raises the base fare by 500 too; type 2 lowers both by 500, and type 0 leaves them
        // unchanged.
        tp_get_fare_custom v_fare_custom_status_rec = opr_sp_get_fare_custom();
        if (v_fare_custom_status_rec.v_type_fare_custom_id_int == 1) {
            v_normal_fare_int = v_normal_fare_int + v_fare_custom_status_rec.v_value_int;
            v_jaklingko_base_fare_int_temp = v_jaklingko_base_fare_int_temp + v_fare_custom_status_rec.v_value_int;
        } else if (v_fare_custom_status_rec.v_type_fare_custom_id_int == 2) {
            v_normal_fare_int = v_normal_fare_int - v_fare_custom_status_rec.v_value_int;
            v_jaklingko_base_fare_int_temp = v_jaklingko_base_fare_int_temp - v_fare_custom_status_rec.v_value_int;
        }
        if (v_jaklingko_status_boo) {
            // Gate-in pricing for product 1: no first gate-in (placeholder) or one outside the
            // window charges the base fare; inside the window the fare is the normal fare capped
            // by what is left below v_maximum_jaklingko_fare_int. Example: normal 3500, maximum
            // 10000, accumulation 8000: 2000 is left, so 2000 is charged. If the accumulation
            // already exceeds the maximum inside the window, no branch applies and the fare stays
            // 0.
            if (p_transaction_type_id_int == 1) {
                if (!Datenow.format(p_jaklingko_first_gate_in_on_dtm).equalsIgnoreCase("1970-01-01 00:00:00")) {
                    v_jaklingko_window_time_status_boo = opr_sp_get_jaklingko_window_time_status(p_jaklingko_first_gate_in_on_dtm, p_gate_in_on_dtm);
                }
                if (Datenow.format(p_jaklingko_first_gate_in_on_dtm).equalsIgnoreCase("1970-01-01 00:00:00")) {
                    v_jaklingko_fare_int = v_jaklingko_base_fare_int_temp;
                } else if (v_jaklingko_window_time_status_boo && p_jaklingko_fare_accumulation_int <= v_maximum_jaklingko_fare_int) {
                    if ((v_maximum_jaklingko_fare_int - p_jaklingko_fare_accumulation_int) >= v_normal_fare_int) {
                        v_jaklingko_fare_int = v_normal_fare_int;
                    } else {
                        v_jaklingko_fare_int = v_maximum_jaklingko_fare_int - p_jaklingko_fare_accumulation_int;
                    }
                } else if (!v_jaklingko_window_time_status_boo) {
                    v_jaklingko_fare_int = v_jaklingko_base_fare_int_temp;
                }
                v_normal_fare_int = v_jaklingko_fare_int;
            } else if (p_transaction_type_id_int == 2) {
                if (Datenow.format(p_jaklingko_first_gate_in_on_dtm).equalsIgnoreCase("1970-01-01 00:00:00")) {
                    v_jaklingko_fare_int = v_jaklingko_base_fare_int_temp;
                } else if (!Datenow.format(p_jaklingko_first_gate_in_on_dtm).equalsIgnoreCase("1970-01-01 00:00:00")
                        && p_jaklingko_first_gate_in_on_dtm.getTime() < p_gate_in_on_dtm.getTime()) {
                    if ((v_maximum_jaklingko_fare_int - p_jaklingko_fare_accumulation_int) >= v_normal_fare_int) {
                        v_jaklingko_fare_int = v_normal_fare_int;
                    } else {
                        v_jaklingko_fare_int = v_maximum_jaklingko_fare_int - p_jaklingko_fare_accumulation_int;
                    }
                }
                v_normal_fare_int = v_jaklingko_fare_int;
            }
        }
        // Promo methods: 1 sets the fare to discount_value_int, 2 subtracts it from the normal
        // fare, 3 takes that many percent off with integer division. Example: normal 3500 and 15
        // percent gives 3500*15/100 = 525 off, fare 2975. The recorded promo id is the promo's
        // id_seq.
        t_mtr_promo v_data_promo_rec = check_promo_in(p_card_type_id_int, v_current_shelter_code_var, v_current_corridor_code_var, p_card_number_var);
        if (v_data_promo_rec != null) {
            System.out.println("Promo "+v_data_promo_rec.promo_name_var);
            if (v_data_promo_rec.discount_methods_id_int == 1) {
                v_promo_fare_int = v_data_promo_rec.discount_value_int;
            } else if (v_data_promo_rec.discount_methods_id_int == 2) {
                v_promo_fare_int = v_normal_fare_int - v_data_promo_rec.discount_value_int;
            } else if (v_data_promo_rec.discount_methods_id_int == 3) {
                v_promo_fare_int = v_normal_fare_int - ((v_normal_fare_int * v_data_promo_rec.discount_value_int) / 100);
            }
            v_promo_id_int = v_data_promo_rec.id_seq;
            v_fare_int = v_promo_fare_int;
        } else {
            v_promo_id_int = 0;
            v_fare_int = v_normal_fare_int;
        }
        v_result.v_normal_fare_int = v_normal_fare_int;
        v_result.v_fare_int = v_fare_int;
        v_result.v_promo_id_int = v_promo_id_int;
        v_result.v_status_int = v_status_int;
        return v_result;
    }
    
    /**
     * Finds the custom fare that applies right now: the first cached entry whose day_id_int equals
     * today's day number and whose start and end times, placed on today's date, strictly enclose
     * the current time. No match returns type 0 and value 0, which leaves fares unchanged. A
     * window whose end time is earlier than its start never matches. Times not in HH:mm:ss form
     * throw ParseException to the caller.
     */
    tp_get_fare_custom opr_sp_get_fare_custom() throws ParseException {
        SimpleDateFormat DateOnly = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat DateTime_O = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tp_get_fare_custom value = new tp_get_fare_custom();
        String sDateNow = DateOnly.format(new Date());
        Calendar CalNow = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6.
        int v_day_id_int = CalNow.get(Calendar.DAY_OF_WEEK)-1;
        t_mtr_fare_custom index;
        for (int i = 0; i < listFareCustom.size(); i++) {
            index = listFareCustom.get(i);
            Date date_now = new Date();
            Date start_on_dtm = DateTime_O.parse(sDateNow + " " + index.start_on_tme);
            Date end_on_dtm = DateTime_O.parse(sDateNow + " " + index.end_on_tme);
            if (index.day_id_int == v_day_id_int && date_now.getTime() > start_on_dtm.getTime() && date_now.getTime() < end_on_dtm.getTime()) {
                value.v_type_fare_custom_id_int = index.type_fare_custom_id_int;
                value.v_value_int = index.value_int;
                break;
            }
        }
        return value;
    }
    
    /**
     * Returns the first cached operating parameter with the requested code (case-insensitive) that
     * has approval time, approver and start time, started strictly before now and ends strictly
     * after now. An empty or null end time counts as ending 30 days from now, so such an entry
     * stays valid. An unparsable date is logged and that entry skipped; no match returns null,
     * which getDataVariableMaster turns into an exception.
     */
    t_mtr_operating_parameters sp_get_operating_parameters_value(String value_req) {
        SimpleDateFormat DateDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar CalNow = Calendar.getInstance();
        for (int i = 0; i < listOperatingParameter.size(); i++) {
            t_mtr_operating_parameters index = listOperatingParameter.get(i);
            if (index.operating_parameters_code_var.equalsIgnoreCase(value_req)
                    && !index.approved_on_dtm.equalsIgnoreCase("")
                    && !index.approved_by_var.equalsIgnoreCase("")
                    && !index.start_on_dtm.equalsIgnoreCase("")) {
                try {
                    Date start_on_dtm = DateDB.parse(index.start_on_dtm);
                    Date end_on_dtm = new Date();
                    Calendar CalStart = Calendar.getInstance();
                    Calendar CalEnd = Calendar.getInstance();
                    CalStart.setTime(start_on_dtm);
                    if (index.end_on_dtm != null && !index.end_on_dtm.equalsIgnoreCase("")) {
                        end_on_dtm = DateDB.parse(index.end_on_dtm);
                        CalEnd.setTime(end_on_dtm);
                    }else
                        CalEnd.add(Calendar.DAY_OF_MONTH, 30);
                    int diffStart = CalStart.compareTo(CalNow);
                    int diffEnd = CalEnd.compareTo(CalNow);
                    // Calendar.compareTo yields -1, 0 or 1 here, so an entry starting or ending at
                    // exactly the current millisecond is not chosen.
                    if (diffStart == -1 && diffEnd == 1)
                        return index;
                } catch (ParseException ex) {
                    System.out.println("[EX] sp_get_operating_parameters_value "+value_req+ex.getMessage());
                    class_access_file.Log_sp("[EX] sp_get_operating_parameters_value "+value_req);
                }
            }
        }
        return null;
    }
    
    /**
     * Tells whether the shift with the given id is active by the current clock, with start and end
     * times placed on today's date and compared strictly. Example for an overnight shift 22:00 to
     * 06:00: at 23:00 the end moves to tomorrow 06:00, active; at 02:00 the start moves to
     * yesterday 22:00, active; at 12:00 the start moves to yesterday and the end stays today
     * 06:00, not active. An unknown id gives false.
     */
    boolean opr_sp_get_shift_status(int p_single_card_shift_id_int, Date p_gate_in_on_dtm) throws ParseException {
        for (int i = 0; i < listShift.size(); i++) {
            t_mtr_shift index = listShift.get(i);
            if (index.id_int == p_single_card_shift_id_int) {
                SimpleDateFormat DateOnly = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat DateDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sDateNow = DateOnly.format(new Date());
                Date start_time_on_dtm = DateDB.parse(sDateNow + " " + index.start_time_on_tim);
                Date end_time_on_dtm = DateDB.parse(sDateNow + " " + index.end_time_on_tim);
                long start_time_tick = start_time_on_dtm.getTime();
                long end_time_tick = end_time_on_dtm.getTime();
                long now_time_tick = new Date().getTime();
                if (index.overnight_status_boo) {
                    //after today's start the shift ends tomorrow, before it the shift began yesterday
                    if (now_time_tick > start_time_tick) {
                        end_time_tick = end_time_tick + (60 * 60 * 24 * 1000);
                    } else {
                        start_time_tick = start_time_tick - (60 * 60 * 24 * 1000);
                    }
                }
                if (now_time_tick > start_time_tick && now_time_tick < end_time_tick) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Linear first-match lookups over the cached lists; each returns null when nothing matches, so
     * a list that has never loaded makes every lookup miss.
     */
    t_mtr_issuer check_card_issuer(int issuer_id_int) {
        for (int i = 0; i < listIssuer.size(); i++) {
            t_mtr_issuer index = listIssuer.get(i);
            if (index.id_int == issuer_id_int) {
                return index;
            }
        }
        return null;
    }
    
    /**
     * Matches on both issuer and product; when several cached types share that pair, the first one
     * in the list wins.
     */
    t_mtr_card_type check_card_type(int issuer_id_int, int product_id) {
        for (int i = 0; i < listCardType.size(); i++) {
            t_mtr_card_type index = listCardType.get(i);
            if (index.issuer_id_int == issuer_id_int && index.product_id_int == product_id) {
                return index;
            }
        }
        return null;
    }
    
    /**
     * Lookup by card type id alone, used to confirm that a resolved or fixed id exists in the
     * cache.
     */
    t_mtr_card_type check_card_type(int card_type_int) {
        for (int i = 0; i < listCardType.size(); i++) {
            t_mtr_card_type index = listCardType.get(i);
            if (index.id_int == card_type_int) {
                return index;
            }
        }
        return null;
    }
    
    t_mtr_interop check_card_interopt(int interop_id_int) {
        for (int i = 0; i < listInterop.size(); i++) {
            t_mtr_interop index = listInterop.get(i);
            if (index.interop_id_int == interop_id_int) {
                return index;
            }
        }
        return null;
    }
    
    t_mtr_shelter check_shelter(String shelter_code_var) {
        for (int i = 0; i < listShelter.size(); i++) {
            t_mtr_shelter index = listShelter.get(i);
            if (index.shelter_code_var.equalsIgnoreCase(shelter_code_var)) {
                return index;
            }
        }
        return null;
    }
    
    /**
     * Two-step lookup: the terminal gives a shelter code, which is then found in the shelter list,
     * ignoring case. A terminal whose shelter is not cached does not end the search; later
     * terminals with the same code are tried, then null is returned.
     */
    t_mtr_shelter check_shelter_from_terminal(String terminal_code_var) {
        for (int i = 0; i < listTerminal.size(); i++) {
            t_mtr_terminal index = listTerminal.get(i);
            if (index.terminal_code_var.equalsIgnoreCase(terminal_code_var)) {
                for (int j = 0; j < listShelter.size(); j++) {
                    t_mtr_shelter index_2 = listShelter.get(j);
                    if (index_2.shelter_code_var.equalsIgnoreCase(index.shelter_code_var)) {
                        return index_2;
                    }
                }
            }
        }
        return null;
    }
    
    t_mtr_terminal check_terminal(String terminal_code_var) {
        for (int i = 0; i < listTerminal.size(); i++) {
            t_mtr_terminal index = listTerminal.get(i);
            if (index.terminal_code_var.equalsIgnoreCase(terminal_code_var)) {
                return index;
            }
        }
        return null;
    }
    
    /**
     * Picks the promo for this card type that is running now (strictly between its start and end)
     * and passes check_promo_detail. Among several, a higher promo_scope_id_int wins, and at equal
     * scope a PAN-restricted promo replaces one without; other ties keep the one found first.
     * Example: a valid scope 1 promo and a valid scope 3 promo for the same card give the scope 3
     * one.
     */
    t_mtr_promo check_promo_in(int card_type_int, String shelter_var, String corridor_var, String card_number_var) throws ParseException {
        t_mtr_promo retVal = null;
        for (int i = 0; i < listPromo.size(); i++) {
            t_mtr_promo index = listPromo.get(i);
            if (index.card_type_id_int == card_type_int) {
                SimpleDateFormat DateDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now_on_dtm = new Date();
                Date start_on_dtm = DateDB.parse(index.start_on_dtm);
                Date end_on_dtm = DateDB.parse(index.end_on_dtm);
                boolean isPromoValid;
                // Dates are parsed only for promos of this card type, so a malformed date on
                // another type's promo does not affect this tap; a malformed one here throws
                // ParseException and the tap check returns false.
                if (now_on_dtm.getTime() > start_on_dtm.getTime()&& now_on_dtm.getTime() < end_on_dtm.getTime()) {
                    isPromoValid = check_promo_detail(index, shelter_var, corridor_var, card_number_var);
                    if(isPromoValid){
                        if(retVal==null){
                            retVal = index;
                        }else if(index.promo_scope_id_int==retVal.promo_scope_id_int &&
                                retVal.pan_boo==false && index.pan_boo==true){
                            retVal = index;
                        }else if(index.promo_scope_id_int>retVal.promo_scope_id_int){
                            retVal = index;
                        }
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * Decides whether a promo applies to this location and card number. Scope 1 has no location
     * test, while scope 2 needs the corridor code and scope 3 the shelter code to appear in double
     * quotes inside promo_scope_detail_jsn, found by plain substring search. If pan_boo is set,
     * the card number slice from start_position_int of length_int must equal result_var, ignoring
     * case. Example: start 0, length 6 and result 123456 match card 1234567890123456.
     */
    boolean check_promo_detail(t_mtr_promo promo_rec, String shelter_var, String corridor_var, String card_number_var) {
        boolean isPromoPanValid = false;
        if (promo_rec.pan_boo 
                && !"".equals(promo_rec.result_var) 
                && promo_rec.result_var != null ) {
            // substring throws StringIndexOutOfBoundsException when the card number is shorter
            // than start plus length, and the exception travels up to sp_check_gate_in, which
            // returns false.
            isPromoPanValid = promo_rec.result_var.equalsIgnoreCase(card_number_var.substring(promo_rec.start_position_int, (promo_rec.start_position_int+promo_rec.length_int)));
        }
        if (promo_rec.promo_scope_id_int == 1) {
            if(!promo_rec.pan_boo)
                return true;
            // A PAN promo with empty or null result_var is never valid, because isPromoPanValid
            // stays false.
            return isPromoPanValid;
        } else if ((promo_rec.promo_scope_id_int == 2 && promo_rec.promo_scope_detail_jsn.contains("\""+corridor_var+"\""))
                || (promo_rec.promo_scope_id_int == 3 && promo_rec.promo_scope_detail_jsn.contains("\""+shelter_var+"\""))) {
            if(!promo_rec.pan_boo)
                return true;
            return isPromoPanValid;
        } else {
            return false;
        }
    }
    
    /**
     * Caches filled by the master loaders below and read by the lookup helpers; getDataMaster
     * decides when each is reloaded.
     */
    public ArrayList<t_mtr_shelter> listShelter = new ArrayList<>();
    public ArrayList<t_mtr_terminal> listTerminal = new ArrayList<>();
    public ArrayList<t_mtr_card_type> listCardType = new ArrayList<>();
    public ArrayList<t_mtr_interop> listInterop = new ArrayList<>();
    public ArrayList<t_mtr_issuer> listIssuer = new ArrayList<>();
    public ArrayList<t_mtr_operating_parameters> listOperatingParameter = new ArrayList<>();
    public ArrayList<t_mtr_fare_custom> listFareCustom = new ArrayList<>();
    public ArrayList<t_mtr_promo> listPromo = new ArrayList<>();
    public ArrayList<t_mtr_shift> listShift = new ArrayList<>();
    
    /**
     * Loads active shelters (status_int 1) into listShelter; errors are logged, not thrown, so
     * getDataMaster continues with the next table.
     */
    public void opr_t_mtr_shelter() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM opr.t_mtr_shelter WHERE status_int = 1";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            // Cleared after executeQuery and before reading, as in every loader here, so a failed
            // query keeps the previous list, while a failure while reading rows leaves only the
            // rows read so far.
            listShelter.clear();
            while (rs.next()) {
                t_mtr_shelter data_arr = new t_mtr_shelter();
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.corridor_code_var = rs.getString("corridor_code_var");
                data_arr.shelter_type_var = rs.getString("shelter_type_var");
                data_arr.shelter_code_var = rs.getString("shelter_code_var");
                data_arr.shelter_name_var = rs.getString("shelter_name_var");
                data_arr.latitude_flo = rs.getFloat("latitude_flo");
                data_arr.longitude_flo = rs.getFloat("longitude_flo");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.ip_address_var = rs.getString("ip_address_var");
                data_arr.order_int = rs.getInt("order_int");
                data_arr.update_seq = rs.getInt("update_seq");
                listShelter.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] opr_t_mtr_shelter "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Loads active terminals, which link a terminal code to its shelter and corridor for
     * check_shelter_from_terminal.
     */
    public void dms_t_mtr_terminal() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM dms.t_mtr_terminal WHERE status_int = 1";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listTerminal.clear();
            while (rs.next()) {
                t_mtr_terminal data_arr = new t_mtr_terminal();
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.terminal_code_var = rs.getString("terminal_code_var");
                data_arr.terminal_name_var = rs.getString("terminal_name_var");
                data_arr.terminal_type_id_int = rs.getInt("terminal_type_id_int");
                data_arr.ip_address_var = rs.getString("ip_address_var");
                data_arr.mac_address_1_var = rs.getString("mac_address_1_var");
                data_arr.mac_address_2_var = rs.getString("mac_address_2_var");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.config_jsn = rs.getString("config_jsn");
                data_arr.port_reader_in_var = rs.getString("port_reader_in_var");
                data_arr.port_reader_out_var = rs.getString("port_reader_out_var");
                data_arr.direction_status_int = rs.getInt("direction_status_int");
                data_arr.sam_type_id_int = rs.getInt("sam_type_id_int");
                data_arr.shelter_code_var = rs.getString("shelter_code_var");
                data_arr.corridor_code_var = rs.getString("corridor_code_var");
                data_arr.key_var = rs.getString("key_var");
                data_arr.controller_port_var = rs.getString("controller_port_var");
                data_arr.controller_type_id_int = rs.getInt("controller_type_id_int");
                data_arr.update_seq = rs.getInt("update_seq");
                listTerminal.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] dms_t_mtr_terminal "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Loads active card types; listCardType drives card type resolution in the local check, the
     * product-1 test in opr_sp_get_fare and lookups by id.
     */
    public void sot_t_mtr_card_type() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM sot.t_mtr_card_type WHERE status_int = 1";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listCardType.clear();
            while (rs.next()) {
                t_mtr_card_type data_arr = new t_mtr_card_type();
                data_arr.id_int = rs.getInt("id_int");
                data_arr.issuer_id_int = rs.getInt("issuer_id_int");
                data_arr.card_type_var = rs.getString("card_type_var");
                data_arr.card_type_description_var = rs.getString("card_type_description_var");
                data_arr.jaklingko_boo = rs.getBoolean("jaklingko_boo");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.commercial_status_id_int = rs.getInt("commercial_status_id_int");
                data_arr.active_boo = rs.getBoolean("active_boo");
                data_arr.product_id_int = rs.getInt("product_id_int");
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.update_seq = rs.getInt("update_seq");
                listCardType.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] sot_t_mtr_card_type "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * Loads active interop entries; status_combo_boo decides whether an interop card takes the
     * expiry-based free-service path or the paid branch of sp_check_gate_in.
     */
    public void sot_t_mtr_interop() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM sot.t_mtr_interop WHERE status_int = 1";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listInterop.clear();
            while (rs.next()) {
                t_mtr_interop data_arr = new t_mtr_interop();
                data_arr.interop_id_int = rs.getInt("interop_id_int");
                data_arr.interop_code_var = rs.getString("interop_code_var");
                data_arr.interop_description_var = rs.getString("interop_description_var");
                data_arr.status_combo_boo = rs.getBoolean("status_combo_boo");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.update_seq = rs.getInt("update_seq");
                listInterop.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] sot_t_mtr_interop "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Loads active issuers; deduct_zero_boo from here lets a zero fare still be deducted.
     */
    public void sot_t_mtr_issuer() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM sot.t_mtr_issuer WHERE status_int = 1";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listIssuer.clear();
            while (rs.next()) {
                t_mtr_issuer data_arr = new t_mtr_issuer();
                data_arr.id_int = rs.getInt("id_int");
                data_arr.issuer_type_var = rs.getString("issuer_type_var");
                data_arr.issuer_name_var = rs.getString("issuer_name_var");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.sam_slot_int = rs.getInt("sam_slot_int");
                data_arr.deduct_zero_boo = rs.getBoolean("deduct_zero_boo");
                data_arr.priority_number_int = rs.getInt("priority_number_int");
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.update_seq = rs.getInt("update_seq");
                listIssuer.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] sot_t_mtr_issuer "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Loads active shifts whose start and end times opr_sp_get_shift_status places on today's
     * date.
     */
    public void opr_t_mtr_shift() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM opr.t_mtr_shift WHERE status_int = 1";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listShift.clear();
            while (rs.next()) {
                t_mtr_shift data_arr = new t_mtr_shift();
                data_arr.id_int = rs.getInt("id_int");
                data_arr.shift_name_var = rs.getString("shift_name_var");
                data_arr.shift_description_var = rs.getString("shift_description_var");
                data_arr.start_time_on_tim = rs.getString("start_time_on_tim");
                data_arr.end_time_on_tim = rs.getString("end_time_on_tim");
                data_arr.overnight_status_boo = rs.getBoolean("overnight_status_boo");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.status_int = rs.getInt("status_int");
                listShift.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] opr_t_mtr_shift "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Loads approved active custom fares; day and time window filtering happens later, in
     * opr_sp_get_fare_custom, each time a fare is computed.
     */
    public void opr_t_mtr_fare_custom() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM opr.t_mtr_fare_custom WHERE status_int = 1 AND approved_on_dtm IS NOT NULL";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listFareCustom.clear();
            while (rs.next()) {
                t_mtr_fare_custom data_arr = new t_mtr_fare_custom();
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.type_fare_custom_id_int = rs.getInt("type_fare_custom_id_int");
                data_arr.fare_custom_description_var = rs.getString("fare_custom_description_var");
                data_arr.day_id_int = rs.getInt("day_id_int");
                data_arr.start_on_tme = rs.getString("start_on_tme");
                data_arr.end_on_tme = rs.getString("end_on_tme");
                data_arr.value_int = rs.getInt("value_int");
                data_arr.start_on_dtm = rs.getString("start_on_dtm");
                data_arr.end_on_dtm = rs.getString("end_on_dtm");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.approved_by_var = rs.getString("approved_by_var");
                data_arr.approved_on_dtm = rs.getString("approved_on_dtm");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.update_seq = rs.getInt("update_seq");
                data_arr.approved_end_by_var = rs.getString("approved_end_by_var");
                data_arr.approved_end_on_dtm = rs.getString("approved_end_on_dtm");
                listFareCustom.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] opr_t_mtr_fare_custom "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    public void opr_t_mtr_promo() {
        Connection dbConnection = null;
        Statement statement = null;
        // Selects approved active promos whose end_on_dtm is after the start of the current date,
        // and pulls start_position_int, length_int and result out of pan_config_jsn with the ->>
        // text operator. getInt turns a missing key (SQL NULL) into 0 and getString leaves
        // result_var null.
        String sql = "SELECT *, pan_config_jsn ->> 'start_position_int' AS start_position_int, pan_config_jsn ->> 'length_int' AS length_int, pan_config_jsn ->> 'result' AS result_var FROM opr.t_mtr_promo WHERE status_int = 1 AND approved_on_dtm IS NOT NULL AND end_on_dtm > CURRENT_DATE";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listPromo.clear();
            while (rs.next()) {
                t_mtr_promo data_arr = new t_mtr_promo();
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.card_type_id_int = rs.getInt("card_type_id_int");
                data_arr.promo_name_var = rs.getString("promo_name_var");
                data_arr.promo_description_var = rs.getString("promo_description_var");
                data_arr.promo_scope_id_int = rs.getInt("promo_scope_id_int");
                data_arr.promo_scope_detail_id_int = rs.getInt("promo_scope_detail_id_int");
                data_arr.pan_boo = rs.getBoolean("pan_boo");
                data_arr.pan_config_jsn = rs.getString("pan_config_jsn");
                data_arr.counter_boo = rs.getBoolean("counter_boo");
                data_arr.counter_value_int = rs.getInt("counter_value_int");
                data_arr.promo_base_time_id_int = rs.getInt("promo_base_time_id_int");
                data_arr.discount_methods_id_int = rs.getInt("discount_methods_id_int");
                data_arr.discount_value_int = rs.getInt("discount_value_int");
                data_arr.start_on_dtm = rs.getString("start_on_dtm");
                data_arr.end_on_dtm = rs.getString("end_on_dtm");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.approved_by_var = rs.getString("approved_by_var");
                data_arr.approved_on_dtm = rs.getString("approved_on_dtm");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.ticket_type_id_int = rs.getInt("ticket_type_id_int");
                data_arr.promo_scope_detail_jsn = rs.getString("promo_scope_detail_jsn");
                data_arr.update_seq = rs.getInt("update_seq");
                data_arr.start_position_int = rs.getInt("start_position_int");
                data_arr.length_int = rs.getInt("length_int");
                data_arr.result_var = rs.getString("result_var");
                listPromo.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] sot_t_mtr_issuer "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
        
    }
    
    /**
     * Loads approved active operating parameters; validity by start and end time is applied later
     * in sp_get_operating_parameters_value, so several rows per code may be cached.
     */
    public void opr_t_mtr_operating_parameters() {
        Connection dbConnection = null;
        Statement statement = null;
        String sql = "SELECT * FROM opr.t_mtr_operating_parameters WHERE status_int = 1 AND approved_on_dtm IS NOT NULL";
        try {
            dbConnection = getDBConnection();
            statement = dbConnection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            listOperatingParameter.clear();
            while (rs.next()) {
                t_mtr_operating_parameters data_arr = new t_mtr_operating_parameters();
                data_arr.id_seq = rs.getInt("id_seq");
                data_arr.operating_parameters_code_var = rs.getString("operating_parameters_code_var");
                data_arr.operating_parameters_value_var = rs.getString("operating_parameters_value_var");
                data_arr.operating_parameters_measure_var = rs.getString("operating_parameters_measure_var");
                data_arr.operating_parameters_description_var = rs.getString("operating_parameters_description_var");
                data_arr.start_on_dtm = rs.getString("start_on_dtm");
                data_arr.end_on_dtm = rs.getString("end_on_dtm");
                data_arr.created_by_var = rs.getString("created_by_var");
                data_arr.created_on_dtm = rs.getString("created_on_dtm");
                data_arr.updated_by_var = rs.getString("updated_by_var");
                data_arr.updated_on_dtm = rs.getString("updated_on_dtm");
                data_arr.approved_by_var = rs.getString("approved_by_var");
                data_arr.approved_on_dtm = rs.getString("approved_on_dtm");
                data_arr.status_int = rs.getInt("status_int");
                data_arr.update_seq = rs.getInt("update_seq");
                listOperatingParameter.add(data_arr);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            class_access_file.Log_sp("[EX] t_mtr_operating_parameters "+sql+" -- "+e.getMessage());
        } finally {
            closeDBConnection(dbConnection);
        }
    }
    
    /**
     * One fare band from opr.sp_sp_get_fare_normal, with times as text. Like all nested classes
     * here it is an inner, non-static class, so creating one outside needs an enclosing
     * class_access_db instance.
     */
    public class normal_fare_time{
        public String start_time_on_tim;
        public String end_time_on_tim;
        public int fare_int;
    }
    
    /**
     * Per-issuer read and validate flags from opr.sp_check_read_card, stored in a map keyed by
     * issuer_id_int.
     */
    public class check_read_resp{
        public int issuer_id_int;
        public boolean read_boo;
        public boolean validate_boo;
        public boolean intermoda_boo ;
    }
    
    /**
     * Result of a gate-in check, filled either from the server row or by the local evaluation and
     * then passed to sp_trx_gatein. Defaults describe a refused tap (status F), so an unfilled
     * object does not read as success; the copy constructor copies each of the fields one by one.
     */
    public class sp_gatein_resp {
        public sp_gatein_resp(){}
        public sp_gatein_resp(sp_gatein_resp fromVal){
            card_type_id_int = fromVal.card_type_id_int;
            deduct_gate_in_boo = fromVal.deduct_gate_in_boo;
            deduct_boo = fromVal.deduct_boo;
            write_boo = fromVal.write_boo;
            shelter_code_gate_in_var = fromVal.shelter_code_gate_in_var;
            shelter_code_gate_in_before_var = fromVal.shelter_code_gate_in_before_var;
            minimum_balance_int = fromVal.minimum_balance_int;
            normal_fare_int = fromVal.normal_fare_int;
            fare_int = fromVal.fare_int;
            promo_id_int = fromVal.promo_id_int;
            reset_first_gate_in_boo = fromVal.reset_first_gate_in_boo;
            journey_counter_int = fromVal.journey_counter_int;
            jaklingko_fare_accumulation_int = fromVal.jaklingko_fare_accumulation_int;
            status_var = fromVal.status_var;
            desc_var = fromVal.desc_var;
            desc_notifications_var = fromVal.desc_notifications_var;
            free_service_boo = fromVal.free_service_boo;
        }
        public String card_type_id_int="0";
        public boolean deduct_gate_in_boo=false;
        public boolean deduct_boo=false;
        public boolean write_boo=false;
        public String shelter_code_gate_in_var="";
        public String shelter_code_gate_in_before_var="";
        public int minimum_balance_int=0;
        public int normal_fare_int=0;
        public int fare_int=0;
        public int promo_id_int=0;
        public boolean reset_first_gate_in_boo=false;
        public String journey_counter_int="";
        public int jaklingko_fare_accumulation_int=0;
        public String status_var="F";
        public String desc_var="";
        public String desc_notifications_var="";
        public boolean free_service_boo=false;
    }
    
    /**
     * Gate-out counterpart with the gate-out shelter fields added; unlike sp_gatein_resp its
     * status defaults to empty text, not F. The copy constructor copies each of its fields.
     */
    public class sp_gateout_resp {
        public sp_gateout_resp(){}
        public sp_gateout_resp(sp_gateout_resp fromVal){
            card_type_id_int = fromVal.card_type_id_int;
            deduct_gate_in_boo = fromVal.deduct_gate_in_boo;
            deduct_boo = fromVal.deduct_boo;
            write_boo = fromVal.write_boo;
            shelter_code_gate_in_var = fromVal.shelter_code_gate_in_var;
            shelter_code_gate_out_var = fromVal.shelter_code_gate_out_var;
            shelter_code_gate_out_before_var = fromVal.shelter_code_gate_out_before_var;
            minimum_balance_int = fromVal.minimum_balance_int;
            normal_fare_int = fromVal.normal_fare_int;
            fare_int = fromVal.fare_int;
            promo_id_int = fromVal.promo_id_int;
            reset_first_gate_in_boo = fromVal.reset_first_gate_in_boo;
            journey_counter_int = fromVal.journey_counter_int;
            jaklingko_fare_accumulation_int = fromVal.jaklingko_fare_accumulation_int;
            status_var = fromVal.status_var;
            desc_var = fromVal.desc_var;
            desc_notifications_var = fromVal.desc_notifications_var;
            free_service_boo = fromVal.free_service_boo;
        }
        public String card_type_id_int="0";
        public boolean deduct_gate_in_boo=false;
        public boolean deduct_boo=false;
        public boolean write_boo=false;
        public String shelter_code_gate_in_var="";
        public String shelter_code_gate_out_var="";
        public String shelter_code_gate_out_before_var="";
        public int minimum_balance_int=0;
        public int normal_fare_int=0;
        public int fare_int=0;
        public int promo_id_int=0;
        public boolean reset_first_gate_in_boo=false;
        public String journey_counter_int="";
        public int jaklingko_fare_accumulation_int=0;
        public String status_var="";
        public String desc_var="";
        public String desc_notifications_var="";
        public boolean free_service_boo=false;
    }
    
    /**
     * Per-product counts filled by get_counter_trx_in and get_counter_trx_out; cShift also
     * receives the free-service count on top of product 2.
     */
    public class counter_trx {
        public int cReguler = 0;
        public int cJaklingko = 0;
        public int cShift = 0;
    }
    
    /**
     * LCD totals from get_counter_trx_daily; the gate-in counts stay split by category while the
     * gate-out and sync totals are summed.
     */
    public class counter_trx_daily {
        public int success_in = 0;
        public int success_in_eko = 0;
        public int success_in_fs = 0;
        public int success_out = 0;
        public int success_in_sync = 0;
        public int success_out_sync = 0;
    }
    
    /**
     * Row of sot.t_mtr_card_type; id_int, issuer_id_int and product_id_int are the fields card
     * type resolution and pricing read.
     */
    public class t_mtr_card_type {
        public int id_int = 0;
        public int issuer_id_int = 0;
        public String card_type_var = "";
        public String card_type_description_var = "";
        public boolean jaklingko_boo = false;
        public String created_by_var = "";
        public String created_on_dtm  = null;
        public String updated_by_var = "";
        public String updated_on_dtm  = "";
        public int status_int = 0;
        public int commercial_status_id_int = 0;
        public boolean active_boo = false;
        public int product_id_int = 0;
        public int id_seq = 0;
        public int update_seq = 0;
    }
    
    public class t_mtr_interop {
        public int interop_id_int = 0;
        public String interop_code_var="";
        public String interop_description_var = "";
        public boolean status_combo_boo = false;
        public int status_int = 0;
        public String created_by_var = "";
        public String created_on_dtm = "";
        public String updated_by_var = "";
        public String updated_on_dtm = "";
        public int id_seq  = 0;
        public int update_seq  = 0;
    }
    
    public class t_mtr_issuer {
        public int id_int=0;
        public String issuer_type_var ="";
        public String issuer_name_var = "";
        public int status_int = 0;
        public String created_by_var = "";
        public String created_on_dtm = "";
        public String updated_by_var = "";
        public String updated_on_dtm= "";
        public int sam_slot_int = 0;
        public boolean deduct_zero_boo = false;
        public int priority_number_int = 0;
        public int id_seq =0;
        public int update_seq =0;
    }
    
    public class t_mtr_terminal {
        public int id_seq = 0;
        public String terminal_code_var = "";
        public String terminal_name_var = "";
        public int terminal_type_id_int = 0;
        public String ip_address_var = "";
        public String mac_address_1_var = "";
        public String mac_address_2_var = "";
        public String created_by_var = "";
        public String created_on_dtm = "";
        public String updated_by_var = "";
        public String updated_on_dtm = "";
        public int checkIn = 0;
        public int status_int = 0;
        public String config_jsn = "";
        public String port_reader_in_var = "";
        public String port_reader_out_var = "";
        public int direction_status_int = 0;
        public int sam_type_id_int = 0;
        public String shelter_code_var = "";
        public String corridor_code_var = "";
        public String key_var = "";
        public String controller_port_var = "";
        public int controller_type_id_int = 0;
        public int update_seq = 0;
    }
    
    public class t_mtr_shelter {
        public int id_seq  = 0;
        public String corridor_code_var = "";
        public String shelter_type_var = "";
        public String shelter_code_var = "";
        public String shelter_name_var = "";
        public float latitude_flo = 0;
        public float longitude_flo = 0;
        public int status_int = 0;
        public String created_by_var = "";
        public String created_on_dtm = "";
        public String updated_by_var = "";
        public String updated_on_dtm = "";
        public String ip_address_var = "";
        public int order_int  = 0;
        public int update_seq = 0;
    }
    
    /**
     * Row of opr.t_mtr_operating_parameters kept as text; value and measure are interpreted by the
     * caller, and empty approval or start fields exclude the row in
     * sp_get_operating_parameters_value.
     */
    public class t_mtr_operating_parameters {
        public t_mtr_operating_parameters (){}
        public int id_seq  = 0;
        public String operating_parameters_code_var = "";
        public String operating_parameters_value_var = "";
        public String operating_parameters_measure_var = "";
        public String operating_parameters_description_var = "";
        public String start_on_dtm = "";
        public String end_on_dtm = "";
        public String created_by_var = "";
        public String created_on_dtm = "";
        public String updated_by_var = "";
        public String updated_on_dtm = "";
        public String approved_by_var = "";
        public String approved_on_dtm = "";
        public int status_int = 0;
        public int update_seq = 0;
    }
    
    /**
     * Output of opr_sp_get_fare: normal fare before promo, charged fare after promo, promo id with
     * 0 meaning none, and a status that opr_sp_get_fare returns as 0.
     */
    public class tp_get_fare {
        public int v_normal_fare_int = 0;
        public int v_fare_int = 0;
        public int v_promo_id_int = 0;
        public int v_status_int = 0;
    }
    
    /**
     * Active custom fare: type 1 raises fares by v_value_int, type 2 lowers them, and the default
     * 0 means none applies.
     */
    public class tp_get_fare_custom {
        public int v_type_fare_custom_id_int = 0;
        public int v_value_int = 0;
    }
    
    /**
     * Row of opr.t_mtr_fare_custom; day_id_int is compared with Calendar.DAY_OF_WEEK minus 1, and
     * start_on_tme and end_on_tme are HH:mm:ss text placed on today's date.
     */
    public class t_mtr_fare_custom {
        public int id_seq = 0;
        public int type_fare_custom_id_int = 0;
        public String fare_custom_description_var = "";
        public int day_id_int = 0;
        public String start_on_tme  = "";
        public String end_on_tme = "";
        public int value_int  = 0;
        public String start_on_dtm = "";
        public String end_on_dtm = "";
        public String created_by_var  = "";
        public String created_on_dtm  = "";
        public String updated_by_var  = "";
        public String updated_on_dtm  = "";
        public String approved_by_var  = "";
        public String approved_on_dtm  = "";
        public int status_int = 0;
        public int update_seq  = 0;
        public String approved_end_by_var  = "";
        public String approved_end_on_dtm  = "";
    }
    
    /**
     * Row of opr.t_mtr_promo plus the three values extracted from pan_config_jsn; its dates are
     * text parsed as yyyy-MM-dd HH:mm:ss by check_promo_in.
     */
    public class t_mtr_promo {
        public t_mtr_promo(){}
        public int id_seq  = 0;
        public int card_type_id_int  = 0;
        public String promo_name_var = "";
        public String promo_description_var = "";
        public int promo_scope_id_int  = 0;
        public int promo_scope_detail_id_int  = 0;
        public boolean pan_boo = false;
        public String pan_config_jsn = "";
        public boolean counter_boo = false;
        public int counter_value_int  = 0;
        public int promo_base_time_id_int  = 0;
        public int discount_methods_id_int  = 0;
        public int discount_value_int  = 0;
        public String start_on_dtm  = "";
        public String end_on_dtm  = "";
        public String created_by_var  = "";
        public String created_on_dtm  = "";
        public String updated_by_var  = "";
        public String updated_on_dtm  = "";
        public String approved_by_var  = "";
        public String approved_on_dtm  = "";
        public int status_int  = 0;
        public int ticket_type_id_int = 0;
        public String promo_scope_detail_jsn = "";
        public int update_seq = 0;
        public int start_position_int = 0;
        public int length_int = 0;
        public String result_var = "";
    }
    
    /**
     * Row of opr.t_mtr_shift; overnight_status_boo makes opr_sp_get_shift_status move one end of
     * the window by a day.
     */
    public class t_mtr_shift {
        public t_mtr_shift (){}
        public int id_int = 0;
        public String shift_name_var  = "";
        public String shift_description_var  = "";
        public String start_time_on_tim = "";
        public String end_time_on_tim = "";
        public boolean overnight_status_boo = false;
        public String created_by_var = "";
        public String created_on_dtm = "";
        public String updated_by_var = "";
        public String updated_on_dtm  = "";
        public int status_int = 0;
    }
    
    /**
     * Formats a text value for the logged SQL only: null becomes the bare word null, anything else
     * is wrapped in single quotes, so A1 becomes 'A1'.
     */
    private static String stringDBNullChecker(String value){
        if (value == null)
            return "null";
        return "'"+value+"'";
    }
    
    //closing the connection releases its statements and result sets, also when a query failed
    private static void closeDBConnection(Connection dbConnection) {
        try {
            // A null connection, left by a failed getDBConnection, is skipped, and a close failure
            // is only printed, so the finally blocks that call this do not throw.
            if (dbConnection != null) {
                dbConnection.close();
            }
        } catch (SQLException e) {
            printtext("[EX] "+e.getMessage());
        }
    }
    
    /**
     * Builds SELECT * FROM point(?,?,...) with one placeholder per argument and binds them in
     * order; three arguments give point(?,?,?) and none give point(). Nulls are bound as SQL NULL
     * of Types.OTHER; Strings are bound with Types.OTHER, which with the PostgreSQL driver leaves
     * their type for the server to infer from the function's parameters, so text can fill numeric
     * or timestamp parameters; other objects such as Integer or Boolean are bound by their Java
     * type.
     */
    private static PreparedStatement prepareFunctionCall(Connection connection, String point, Object... params) throws SQLException {
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(point).append('(');
        for (int i = 0; i < params.length; i++) {
            query.append(i == 0 ? "?" : ",?");
        }
        query.append(')');
        PreparedStatement ps = connection.prepareStatement(query.toString());
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value == null) {
                ps.setNull(i + 1, Types.OTHER);
            } else if (value instanceof String) {
                ps.setObject(i + 1, value, Types.OTHER);
            } else {
                ps.setObject(i + 1, value);
            }
        }
        return ps;
    }
}
