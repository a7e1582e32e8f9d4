/*
 * Manages a gate's entry and exit card readers and the card transactions done through them,
 * handing every card and SAM operation to one shared ClassPrepaid instance. init_reader opens a
 * reader, and checkReaderStatus is polled to track each reader's state, mark the SAMs bound to a
 * failing reader and run initsam once both readers are up. A card transaction depends on state
 * left by earlier calls: read_card detects the card and builds tj_partner, read_partner loads the
 * card's partner file into TJData and tj_partner, and then write_card, clear_card, deductcard and
 * reinitSAM_afterdeduct act on that card through tj_partner. The SAM configuration lives in the
 * static configInitSAM array, shared by every instance.
 */
package com.fendeto.transjakarta.gate;

import com.fendeto.transjakarta.LCDParam;
import com.fendeto.transjakarta.TJReader;
import com.fendeto.transjakarta.TransferData;
import com.fendeto.transjakarta.model.TransjakartaData;
import com.fendeto.transjakarta.prepaid.BitConverter;
import com.fendeto.transjakarta.prepaid.CardInfo;
import com.fendeto.transjakarta.prepaid.ClassPrepaid;
import com.fendeto.transjakarta.prepaid.IssuerSAMInfo;
import com.fendeto.transjakarta.prepaid.StopWatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class class_access_reader {
    /**
     * Partner data last loaded by read_partner; write_card edits this same instance, so any field
     * it does not set keeps the value read from the card.
     */
    TransjakartaData TJData = new TransjakartaData();
    public data_partner tj_partner;

    /**
     * Per-issuer SAM status, one field per issuer ID 1 to 6 as mapped in the switch statements
     * below. Every field starts at 2, the same value checkReaderStatus sets when a reader's port
     * cannot be opened, while initsam copies in each SAM's own Status.
     */
    public class sSam {
        public int BRI = 2;
        public int MANDIRI = 2;
        public int BNI = 2;
        public int DKI = 2;
        public int BCA = 2;
        public int MEGA = 2;
    }
    public sSam status_sam = new sSam();
    /**
     * Reader state: -1 before the first check, 0 when the port is open and the backlight probe
     * answers, 1 when the port is open but the probe fails, 2 when InitPort fails.
     * reader_out_status uses the same values.
     */
    public int reader_in_status = -1;
    public int reader_out_status = -1;
    /**
     * 0 once initsam has run while both readers are up; checkReaderStatus resets it to -1 whenever
     * either reader is not at 0, so the next recovery triggers a fresh SAM init.
     */
    private int initSamStatus = -1;
    

    public static class ConfigDeviceInfo {

        public String ID_GATE;
        public String ID_HALTE;
        public String TIPE_GATE;
        public String PATH_TRANSACTION_LOG;
        public String READER_PORT_IN;
        public String READER_PORT_OUT;
        public String CONTROLLER_PORT;
        public String CONTROLLER_TYPE;
        public List<IssuerSAMInfo> ISSUER;
    }
    /**
     * Port names that read_card compares, ignoring case, with reader.PortName to choose between
     * the entry and exit card caches; a reader on any other port starts from a fresh CardInfo and
     * its result is cached nowhere.
     */
    public static String port_in = "";
    public static String port_out = "";
    /**
     * Shared SAM configuration with ten slots. Every loop here dereferences each slot, so all ten
     * must hold an IssuerSAMInfo before initsam, checkReaderStatus, read_card or data_partner
     * runs.
     */
    public static IssuerSAMInfo[] configInitSAM = new IssuerSAMInfo[10];
    
    /**
     * Single prepaid library instance shared by all objects of this class; every card read,
     * deduct, partner-file access and SAM init goes through it.
     */
    static ClassPrepaid classPrepaid = new ClassPrepaid();
    /**
     * The value 0 switches each reader set up by init_reader into debug mode; any other value
     * leaves debug mode off.
     */
    public static int LogReaderActive = 1;
    /**
     * Copied into each reader's LogPath and DateKeepLog by init_reader, so changing these later
     * does not affect readers already set up.
     */
    public static String LogPath = "";
    public static int LogDateKeep = 1;

    /**
     * Last successful CardInfo per reader. read_card compares a new card's UID with it to decide
     * whether to show the waiting message, reuses the object as the lookup target, and replaces it
     * with an empty CardInfo on errors.
     */
    private CardInfo lastReadIn = new CardInfo();
    private CardInfo lastReadOut = new CardInfo();
    
    
    
    /**
     * Writes to the card-access log with the prefix "[RD] ".
     */
    public static void printtext(String text) {
        class_access_file.Log_card_access("[RD] " + text);
    }
    
    /**
     * Date pattern padded with spaces between date and time, used for the second LCD row in
     * init_reader.
     */
    static SimpleDateFormat DateLCDKinetixFormat = new SimpleDateFormat("dd-MM-yyyy     HH:mm:ss");

    /**
     * Opens the reader on the given port and shows a start-up banner, returning "OK", "NOK" or
     * "Exception" followed by the exception text. An open connection is closed first, so InitPort
     * always starts from a closed port. With LCD type 1 or 2 the banner call's return code
     * replaces InitPort's as the result; with any other type InitPort's code decides. Type 1 gets
     * one padded text line, and type 2 gets two rows: a title with the reader name, then the
     * current date and time.
     */
    public String init_reader(TJReader reader, String port, String readerName) {
        try {
            reader.PortName = port;
            if (reader.IsConnect) {
                reader.ClosePort();
            }
            int retVal = -1;
            try {
                StringBuilder SerialNumber = new StringBuilder();
                retVal = reader.InitPort(SerialNumber);
                if(LogReaderActive == 0){
                    reader.IsDebugMode("<DEBUG_KEY>", true);
                }
                reader.LogPath = LogPath;
                reader.DateKeepLog = LogDateKeep;
                if(reader.LCDType == 1){
                    retVal = reader.DisplayMessage("                   READER " + readerName.toUpperCase() + "        TURN ON");
                }
                else if(reader.LCDType == 2){
                    LCDParam LCDParams[] = new LCDParam[2];
                    LCDParams[0] = new LCDParam(0, 0, false, "  TRANSJAKARTA-HALTE "+readerName.toUpperCase());
                    LCDParams[1] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
                    retVal = reader.DisplayMessage(LCDParams);
                }
            } catch (Exception e) {
                return "Exception"+ e.toString();
            }
            if(retVal != 0){
                return "NOK";
            }
            else{
                return "OK";
            }
        }
        catch(Exception ex){
            return "Exception" + ex.toString();
        }
    }
    
        
    /**
     * Polled health check for both readers that keeps reader_in_status, reader_out_status and
     * status_sam current and starts SAM initialisation once both readers are healthy. A closed
     * port is reopened with InitPort, and an open port is probed with Backlight(true). State
     * changes and SAM marks happen only on a transition, so repeated polls in the same failed
     * state neither log again nor overwrite status_sam.
     */
    public void checkReaderStatus(TJReader reader_in, TJReader reader_out){
        StringBuilder SerialNumber = new StringBuilder();
        int retVal = -1;
        if (!reader_in.IsConnect) {
            // Reopen attempt. On success the state goes straight to 0, and the SAM statuses are
            // refreshed by initsam later in this call or a later one, because initSamStatus was
            // reset while this reader was down.
            retVal = reader_in.InitPort(SerialNumber);
            if(retVal == 0){
                reader_in_status = 0;
            }
            else{
                // Only on the change into state 2: every SAM bound to the entry reader
                // (READER_AKTIF 1) is marked 2 in the field for its issuer ID.
                if(reader_in_status != 2){
                    reader_in_status = 2;
                    for(IssuerSAMInfo configInitSAM1 : configInitSAM){
                        if(configInitSAM1.READER_AKTIF == 1){
                            switch(configInitSAM1.ISSUER_ID){
                                case 1:
                                    status_sam.DKI = 2;
                                    break;
                                case 2:
                                    status_sam.MANDIRI = 2;
                                    break;
                                case 3:
                                    status_sam.BRI = 2;
                                    break;
                                case 4:
                                    status_sam.BNI = 2;
                                    break;
                                case 5:
                                    status_sam.BCA = 2;
                                    break;
                                case 6:
                                    status_sam.MEGA = 2;
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            // Backlight(true) serves as a liveness probe. Return code 4098 gets one retry after a
            // one-second pause; any other non-zero code, or 4098 twice, counts as a failure.
            retVal = reader_in.Backlight(true);
            if(retVal == 4098){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    printtext(ex.toString());
                }
                retVal = reader_in.Backlight(true);
            }
            if (retVal == 0) {
                if (reader_in_status != 0) {
                    printtext("SET READER IN STATUS [CONNECTED]");
                    reader_in_status = 0;
                }
            } else  {
                if(reader_in_status != 1){
                    // The code is logged as unsigned hex, e.g. 4098 prints as 1002 and -1 as
                    // ffffffff.
                    printtext("SET READER IN STATUS [DISCONNECTED][" + Integer.toUnsignedString(retVal,16) + "]");
                    reader_in_status = 1;
                    // Only on the change into state 1: SAMs bound to the entry reader are marked
                    // 1.
                    for(IssuerSAMInfo configInitSAM1 : configInitSAM){
                        if(configInitSAM1.READER_AKTIF == 1){
                            switch(configInitSAM1.ISSUER_ID){
                                case 1:
                                    status_sam.DKI = 1;
                                    break;
                                case 2:
                                    status_sam.MANDIRI = 1;
                                    break;
                                case 3:
                                    status_sam.BRI = 1;
                                    break;
                                case 4:
                                    status_sam.BNI = 1;
                                    break;
                                case 5:
                                    status_sam.BCA = 1;
                                    break;
                                case 6:
                                    status_sam.MEGA = 1;
                                    break;
                            }
                        }
                    }
                }
            } 
        }
        // Same sequence for the exit reader, whose SAMs are the entries with READER_AKTIF 2.
        if (!reader_out.IsConnect) {
            retVal = reader_out.InitPort(SerialNumber);
            if(retVal == 0){
                reader_out_status = 0;
            }
            else{
                if(reader_out_status != 2){
                    reader_out_status = 2;
                    for(IssuerSAMInfo configInitSAM1 : configInitSAM){
                        if(configInitSAM1.READER_AKTIF == 2){
                            switch(configInitSAM1.ISSUER_ID){
                                case 1:
                                    status_sam.DKI = 2;
                                    break;
                                case 2:
                                    status_sam.MANDIRI = 2;
                                    break;
                                case 3:
                                    status_sam.BRI = 2;
                                    break;
                                case 4:
                                    status_sam.BNI = 2;
                                    break;
                                case 5:
                                    status_sam.BCA = 2;
                                    break;
                                case 6:
                                    status_sam.MEGA = 2;
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            retVal = reader_out.Backlight(true);
            if(retVal == 4098){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    printtext(ex.toString());
                }
                retVal = reader_out.Backlight(true);
            }
            if (retVal == 0) {
                if (reader_out_status != 0) {
                    printtext("SET READER OUT STATUS [CONNECTED]");
                    reader_out_status = 0;
                }
            } else {
                if(reader_out_status != 1){
                    printtext("SET READER OUT STATUS [DISCONNECTED][" + Integer.toUnsignedString(retVal,16) + "]");
                    reader_out_status = 1;
                    for(IssuerSAMInfo configInitSAM1 : configInitSAM){
                        if(configInitSAM1.READER_AKTIF == 2){
                            switch(configInitSAM1.ISSUER_ID){
                                case 1:
                                    status_sam.DKI = 1;
                                    break;
                                case 2:
                                    status_sam.MANDIRI = 1;
                                    break;
                                case 3:
                                    status_sam.BRI = 1;
                                    break;
                                case 4:
                                    status_sam.BNI = 1;
                                    break;
                                case 5:
                                    status_sam.BCA = 1;
                                    break;
                                case 6:
                                    status_sam.MEGA = 1;
                                    break;
                            }
                        }
                    }
                }
            }            
        }
        // SAM init runs only when both readers report 0 and it has not run since they came up;
        // otherwise the flag is cleared so the next full recovery re-initialises every SAM.
        if(reader_out_status == 0 && reader_in_status==0){
            if (initSamStatus != 0) {
                initsam(reader_in, reader_out);
            }
        }
        else{
            initSamStatus = -1;
        }
    }

    /**
     * Soft-resets the selected readers, waits four seconds, then re-initialises the SAMs on both
     * readers whichever flags were set. An interrupt during the wait is logged and the init still
     * runs.
     */
    public void reset_comm_reader(boolean reset_in, boolean reset_out, TJReader reader_in, TJReader reader_out){
        if(reset_in)reader_in.SoftResetReader();
        if(reset_out)reader_out.SoftResetReader();
        
        try {
            Thread.sleep(4000);
        } catch (InterruptedException ex) {
            printtext(ex.toString());
        }
        initsam(reader_in,reader_out);
    }

    /**
     * Binds each SAM entry to a reader and initialises all of them in one ClassPrepaid.InitSAM
     * call. It then logs each entry's issuer, MID, TID, status and SAM_UID with the elapsed time,
     * and copies each Status into the status_sam field for its issuer ID. It always returns true
     * and sets initSamStatus to 0, whatever the individual statuses, so checkReaderStatus will not
     * call it again until a reader drops.
     */
    public boolean initsam(TJReader reader_in,TJReader reader_out) {
        
        StringBuilder Message = new StringBuilder();

        for (int i = 0; i < configInitSAM.length; i++) {
            // Only READER_AKTIF 1 selects the entry reader; every other value, not just 2, binds
            // the entry to the exit reader.
            if (configInitSAM[i].READER_AKTIF == 1) {
                configInitSAM[i].ReaderSAM = reader_in;
            } else {
                configInitSAM[i].ReaderSAM = reader_out;
            }
        }
        StopWatch sw = new StopWatch(true);
        classPrepaid.InitSAM(configInitSAM, Message);
        sw.stop();
        StringBuilder textShow = new StringBuilder();
        textShow.append("InitSAM [" + sw.getElapsedTime() + " ms]\n");
        for (int i = 0; i < configInitSAM.length; i++) {
            textShow.append("Issuer [" + configInitSAM[i].ISSUER_ID + "] " + configInitSAM[i].ISSUER_NAME + "\n");
            textShow.append("MID|TID [" + configInitSAM[i].MID + "][" + configInitSAM[i].TID + "]\n");
            textShow.append("Status  " + configInitSAM[i].Status + "\n");
            textShow.append("SerialNumber  " + configInitSAM[i].SAM_UID + "\n");
            textShow.append("\n");
            // IDs outside 1 to 6 are logged but update no status field; if two entries share an
            // ID, the later one's Status wins.
            switch(configInitSAM[i].ISSUER_ID){
                case 1:
                    status_sam.DKI = configInitSAM[i].Status;
                    break;
                case 2:
                    status_sam.MANDIRI = configInitSAM[i].Status;
                    break;
                case 3:
                    status_sam.BRI = configInitSAM[i].Status;
                    break;
                case 4:
                    status_sam.BNI = configInitSAM[i].Status;
                    break;
                case 5:
                    status_sam.BCA = configInitSAM[i].Status;
                    break;
                case 6:
                    status_sam.MEGA = configInitSAM[i].Status;
                    break;
            }
        }

        printtext(textShow.toString());
        initSamStatus = 0;
        return true;
    }
    
    /**
     * Drops the cached card for the entry reader, so the next read_card on it starts from an empty
     * CardInfo.
     */
    public void clearBufferCardIn(){
        lastReadIn = new CardInfo();
    }
    public void clearBufferCardOut(){
        lastReadOut = new CardInfo();
    }
    
    /*
     * Returns the result of GetCardInfo, or:
     * -1 = error
     * -10 = reader timeout
     */
    public int read_card(TJReader reader) throws InterruptedException {
        // Flow: take this reader's cached CardInfo, detect an ISO14443 card (up to two tries) or
        // else poll for a FeliCa card, derive the UID and card type, show a waiting message if the
        // UID changed, then ask ClassPrepaid.GetCardInfo to fill in the card data. The cached
        // object is reused as the target; it is stored back as the cache on success and replaced
        // by an empty one on error. tj_partner is rebuilt from it before every return except the
        // timeout and failed-RATS returns and exceptions.
        try {
            StringBuilder Message = new StringBuilder();
            CardInfo cardInfo = new CardInfo();
           if (reader.PortName.equalsIgnoreCase(port_in)) {
               cardInfo = lastReadIn;
           } else if (reader.PortName.equalsIgnoreCase(port_out)) {
               cardInfo = lastReadOut;
           }
            TransferData rATR = new TransferData(0);
            int cardType = 0;
            int ret = 0;

            String UID = cardInfo.CardUID;
            String UID_Before = UID;


            // The RF reset's return code is overwritten by DetectCard and never checked.
            ret = reader.ResetRF();
            ret = reader.DetectCard(rATR);
            // A failed first detection gets one retry, but a 0x8301 code, which the code treats as
            // a reader timeout, ends the read at once with -10.
            if (ret != 0) {
                if(ret == 0x8301){
                    printtext("Timeout Reader");
                    return -10;
                }
                ret = reader.DetectCard(rATR);

                
                if(ret == 0x8301){
                    printtext("Timeout Reader");
                    return -10;
                }
                
            }

            if (ret == 0) {
                byte[] CardUIDInfo = rATR.Data;
                // Detection data as used here: byte 2 is tested as the SAK, byte 3 holds the UID
                // length, and the UID starts at byte 4. For example, length 4 copies bytes 4 to 7
                // and gives an 8-character hex UID with no separators.
                int uidLen = CardUIDInfo[3];
                byte[] bUID = new byte[uidLen];
                System.arraycopy(CardUIDInfo, 4, bUID, 0, uidLen);
                UID = BitConverter.ToString(bUID, "");

                // Bit 0x20 selects the card type. For example, 0x28 & 0x20 = 0x20 takes the RATS
                // path as type 1, where a failed RATS returns -1, while 0x08 & 0x20 = 0 gives type
                // 3 without RATS.
                byte SAK = (byte) (CardUIDInfo[2] & 0x20);
                if (SAK == 0x20) {
                    ret = reader.TypeARATs(rATR);
                    cardType = 1;
                    if (ret != 0) {
                        return -1;
                    }
                    
                } else {
                    cardType = 3;
                }
                printtext("Card ATR " + BitConverter.ToString(bUID, ""));

            } else {
                // no ISO14443 card detected, try FeliCa
                byte[] IDm = new byte[8];
                // The poll's return code is overwritten by the following command, so only that
                // command decides whether a card was found. IDm is only logged; the UID comes from
                // the command's response.
                byte[] PMm = new byte[8];

                ret = reader.FeliCa_Poll(IDm, PMm);

                byte[] felSendCMD = new byte[]{0x06, 0x00, (byte) 0xff, (byte) 0xff, 0x01, 0x00};
                ret = reader.FeliCa_SendCommand(100, felSendCMD, rATR);

                // No card of either kind: this reader's cache is cleared, tj_partner is rebuilt
                // from the CardInfo held before the clear, and -1 is returned.
                if (ret != 0) 
                {
                   
                    if (reader.PortName.equalsIgnoreCase(port_in)) {
                        lastReadIn = new CardInfo();
                    } else if (reader.PortName.equalsIgnoreCase(port_out)) {
                        lastReadOut = new CardInfo();
                    }
                    tj_partner = new data_partner(cardInfo);
                   return -1;
                } else {
                    printtext("FeliCa Card " + BitConverter.ToString(IDm, ""));
                    cardType = 2;
                    UID = BitConverter.ToString(rATR.Data, "");
                }
            }
                     
            // Only a UID different from the cached card's shows the waiting message on row 3, so a
            // card read again does not redraw the LCD.
            if (!UID.equalsIgnoreCase(UID_Before)) {
                ArrayList<LCDParam> LCDParams = new ArrayList<>();
                LCDParams.add(new LCDParam(3, 0, false, "      MOHON TUNGGU      "));
                reader.DisplayMessage(LCDParams.toArray(new LCDParam[LCDParams.size()]));
            }
            
            int resp = classPrepaid.GetCardInfo(reader, cardType, UID, cardInfo, Message);                                          
            // GetCardInfo's code 0x2000 reaches callers as -1.
            if(resp == 0x2000){
                resp = -1;
                
            }

            // MID and TID come from the first SAM entry whose issuer ID matches the card's issuer;
            // with no match, cardInfo keeps its current MID and TID.
            for (int i = 0; i < configInitSAM.length; i++) {
                if (configInitSAM[i].ISSUER_ID == cardInfo.CardIssuer) {
                    cardInfo.MID = configInitSAM[i].MID;
                    cardInfo.TID = configInitSAM[i].TID;
                    System.out.println("MID "+cardInfo.MID+" | "+configInitSAM[i].MID);
                    System.out.println("MID "+cardInfo.TID+" | "+configInitSAM[i].TID);
                    break;
                }
            }

            tj_partner = new data_partner(cardInfo);

            // These error codes clear this reader's cache so the next tap starts over. Any other
            // code, including non-zero ones outside this list, caches the card. Either way resp is
            // returned unchanged.
            if(resp == -1 || resp == 0x2000 || resp == 0x2001 || resp==0x2002||resp==0x2003){
               if (reader.PortName.equalsIgnoreCase(port_in)) {
                   lastReadIn = new CardInfo();
                   return resp;
               } else if (reader.PortName.equalsIgnoreCase(port_out)) {
                   lastReadOut = new CardInfo();
               }
               return resp;
            }else {
                if (reader.PortName.equalsIgnoreCase(port_in)) {
                    lastReadIn = cardInfo;
                    return resp;
                } else if (reader.PortName.equalsIgnoreCase(port_out)) {
                    lastReadOut = cardInfo;
                }
                return resp;
            }
        } catch (Exception ex) {
            printtext("[EX] GetCardInfo " + ex.toString());
        }
        return -1;
    }

    /**
     * Both library version strings are joined by a semicolon after the label "LibPrepaid ".
     */
    public String getPrepaidVersion() {
        return "LibPrepaid "+ classPrepaid.getVersion() + ";" + classPrepaid.getSubLibVersion();
    }

    /**
     * Deducts nominal from the card held in tj_partner.first_CI, so read_card must have run for
     * this card first. On success the same CardInfo object passed to Deduct is recorded in
     * tj_partner and 0 is returned. On failure the code is stored in LastTranscode as unsigned hex
     * (0x2001 becomes "2001"), then recorded and returned. An exception returns -1.
     */
    public int deductcard(TJReader reader, int nominal) {
        try {

            StringBuilder Message = new StringBuilder();
            CardInfo cardDeduct = tj_partner.first_CI;
            StopWatch sw = new StopWatch(true);
            int resp = classPrepaid.Deduct(reader, nominal, cardDeduct, Message);
            sw.stop();
            if(resp == 0){
                tj_partner.updateCardInfoDeduct(cardDeduct);
                return 0;
            }
            else{
                cardDeduct.LastTranscode = Integer.toUnsignedString(resp, 16);
                tj_partner.updateCardInfoDeduct(cardDeduct);
                return resp;
            }
        } catch (Exception ex) {
            printtext("Exception | "+ex.toString());
        }
        return -1;
    }
    public static int dc_Deduct_resp = 0;
    /**
     * Rewrites the card's partner file with the gate, transaction, device, fleet and subsidy
     * fields cleared, and the transaction time and start date set to the fixed values parsed
     * below. It edits tj_partner.first_TJ_data, the object read_partner stored, so read_partner
     * must run first. Because the TJData field refers to that same object, these resets also carry
     * into a later write_card. Returns true only when WritePartnerFile returns 0; an exception
     * gives false.
     */
    public boolean clear_card(TJReader reader_active){
        try {
            TransjakartaData TJData = tj_partner.first_TJ_data;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TJData.setGateInID(0);
            TJData.setGateOutID(0);
            TJData.setTransactionTime(sdf.parse("1970-01-01 00:00:00"));
            TJData.setTransactionType(0);

            TJData.setDeviceTransactionType(0);
            TJData.setDeviceID("");
            TJData.setFleetID("");
            TJData.setStartJaklingko(sdf.parse("1995-01-01 00:00:00"));
            TJData.setSubsidyAccumulation(0);

            StringBuilder Message = new StringBuilder();
            byte[] newData = TJData.getDataPlain();
            StopWatch sw = new StopWatch(true);
            int resp = classPrepaid.WritePartnerFile(reader_active, tj_partner.first_CI, newData, Message);
            sw.stop();
            if (resp == 0) {
                return true;
            } else {
                return false;
                
            }
        } catch (Exception ex) {
            printtext("Exception | "+ex.toString());
        }
        return false;
    }

    
    /**
     * Writes an entry or exit record to the card's partner file by editing the TJData loaded by
     * read_partner and writing all of its bytes back. in_1_out_2 == 1 records an entry: gate-in ID
     * set, gate-out 0, transaction type 1. Any other value records an exit: gate-out ID set, type
     * 0, gate-in left as read. The gate ID must parse as an int and timeStamp must match
     * yyyy-MM-dd HH:mm:ss, or the exception is logged and false is returned.
     */
    public boolean write_card(TJReader reader_active, int in_1_out_2, boolean reset_jaklingko_boo, int subsidy_accumulation) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (in_1_out_2 == 1) {
                TJData.setGateInID(Integer.parseInt(transjakarta_gate.ID_GATE));
                TJData.setGateOutID(0);
                TJData.setTransactionType(1);
            } else {
                TJData.setGateOutID(Integer.parseInt(transjakarta_gate.ID_GATE));
                TJData.setTransactionType(0);
            }
            TJData.setTransactionTime(sdf.parse(transjakarta_gate.timeStamp));
            TJData.setFleetID(transjakarta_gate.ID_HALTE);
            TJData.setDeviceID(transjakarta_gate.ID_GATE);
            
            // Only card type 1 carries these fields. The start date is restamped only when
            // reset_jaklingko_boo is true, while the subsidy accumulation is always overwritten
            // with the given value.
            if (TJData.getCardType() == 1) {
                if(reset_jaklingko_boo){
                    TJData.setStartJaklingko(sdf.parse(transjakarta_gate.timeStamp));
                }
                TJData.setSubsidyAccumulation(subsidy_accumulation);
            }

            StringBuilder Message = new StringBuilder();

            byte[] newData = TJData.getDataPlain();
            
            StopWatch sw = new StopWatch(true);
            int resp = classPrepaid.WritePartnerFile(reader_active, tj_partner.first_CI, newData, Message);
            sw.stop();
            if (resp == 0) {
                return true;
            } else {
                return false;
                
            }
        } catch (Exception ex) {
            printtext("[EX] " + ex.toString());
        }
        return false;
    }

    /**
     * Reads the card's partner file into a 64-byte buffer and decodes it into a new TJData, which
     * is also passed to tj_partner. A failed read keeps the library's code, and a decode exception
     * gives -2. In both cases tj_partner still receives the freshly constructed TransjakartaData,
     * so its fields no longer show the previous card's values.
     */
    public int read_partner(TJReader reader_active) {
        StringBuilder Message = new StringBuilder();

       
        byte[] data = new byte[64];

        StopWatch sw = new StopWatch(true);
        int resp = classPrepaid.ReadPartnerFile(reader_active, tj_partner.first_CI, data, Message);
        sw.stop();
        TJData = new TransjakartaData();
        if (resp == 0) {
            try {
                TJData.setDataPlain(data);
            } catch (Exception es) {
                resp = -2;
            }
        }
        tj_partner.setTJData(TJData);
        return resp;
    }

    
    /**
     * After a deduct on a card with issuer ID 3, 4 or 5, re-initialises the issuer 2 SAM entry
     * that shares the deducting SAM's slot and reader; other issuers do nothing. The slot and
     * reader come from the first entry with the card's issuer ID. With no such entry both stay 0,
     * so only an issuer 2 entry with slot 0 and READER_AKTIF 0 would match. The result is logged
     * but not copied into status_sam.
     */
    public void reinitSAM_afterdeduct() {
        CardInfo cardDeduct = tj_partner.first_CI;
        if (cardDeduct.CardIssuer == 3 || cardDeduct.CardIssuer == 4 || cardDeduct.CardIssuer == 5) {
            byte slotSAMLastDeduct = 0;

            int reader_active = 0;
            for (int i = 0; i < configInitSAM.length; i++) {
                if (configInitSAM[i].ISSUER_ID == cardDeduct.CardIssuer) {
                    slotSAMLastDeduct = configInitSAM[i].SAM_SLOT;
                    reader_active = configInitSAM[i].READER_AKTIF;
                    break;
                }
            }

            // re-init the issuer 2 SAM sharing the same slot and reader
            for (int i = 0; i < configInitSAM.length; i++) {
                if (configInitSAM[i].ISSUER_ID == 2
                        && slotSAMLastDeduct == configInitSAM[i].SAM_SLOT
                        && reader_active == configInitSAM[i].READER_AKTIF) {
                    // Wrapping the single entry in a one-element array lets InitSAM re-initialise
                    // just this SAM and leave the others alone.
                    IssuerSAMInfo temp[] = new IssuerSAMInfo[]{configInitSAM[i]};
                    StringBuilder Message = new StringBuilder();
                    classPrepaid.InitSAM(temp, Message);
                    StringBuilder textShow = new StringBuilder();
                    for (int j = 0; j < temp.length; j++) {
                        textShow.append("ID-" + j + "\n");
                        textShow.append("Issuer " + temp[j].ISSUER_ID + "\n");
                        textShow.append("Issuer Name " + temp[j].ISSUER_NAME + "\n");
                        textShow.append("MID " + temp[j].MID + "\n");
                        textShow.append("TID " + temp[j].TID + "\n");
                        textShow.append("Status  " + temp[j].Status + "\n");
                        textShow.append("SerialNumber  " + temp[j].SAM_UID + "\n");
                        textShow.append("\n");
                    }
                    printtext(textShow.toString());

                    break;
                }
            }
        }

    }
    
    /**
     * Snapshot of one card for callers. It holds string copies of the CardInfo fields at read
     * time, the partner-file fields once setTJData runs, and the post-deduct values once
     * updateCardInfoDeduct runs. The underlying CardInfo and partner data objects are kept for
     * later writes and deducts.
     */
    public class data_partner
    {
        /**
         * Per-instance formatter used for every date field here, such as the card expiry.
         */
        final SimpleDateFormat TJ_Time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        /**
         * CardInfo as read by read_card; deductcard, the partner-file methods and
         * reinitSAM_afterdeduct all act on it.
         */
        CardInfo first_CI;
        /**
         * Null until a deduct attempt; getCardInfo prefers it over first_CI.
         */
        CardInfo after_deduct_CI;
        
        /**
         * Partner data stored by setTJData; clear_card edits and writes this object.
         */
        TransjakartaData first_TJ_data;
        
        public String card_number = "";
        public String card_balance;
        public String card_balance_before;
        public String card_expired;
        public String card_interop;
        public String card_issuer;
        
        public String card_issuer_name = "";
        public String card_trx_MID = "";
        public String card_trx_TID = "";
        public String card_trx_transcode = "";
        public String card_shift_id = "0";
        public String card_shelter_code = "";
        
        
        
        public String getGateInID = "0";
        public String getGateOutID = "0";
        public String getPAN = "";
        public String getTransactionTime = "1970-01-01 00:00:00";
        public String getCardType = "0";
        public String getStartJaklingko = "1995-01-01 00:00:00";
        public String getDeviceTransactionTypeInfo;
        public String getTransactionTypeInfo="0";
        public String getDeviceID = "";
        public String getFleetID="";
        public String getCustomerID="";
        public String getDeviceTransactionType="0";
        public String getTransactionType="0";
        public String getSpecialEventDateActive;
        public String getCounterSpecialEvent;
        public String getSubsidyAccumulation;
        /**
         * CardInfo.CardBalance is cast to int before formatting, and card_balance_before keeps the
         * read balance after a deduct changes card_balance. card_issuer_name takes the name of the
         * last matching SAM entry, because the loop does not stop at the first match, and stays
         * empty when no entry matches.
         */
        public data_partner(CardInfo value)
        {
            card_number = value.CardNumber;
            card_balance = Integer.toString((int) value.CardBalance);
            card_balance_before = Integer.toString((int) value.CardBalance);
            card_expired = TJ_Time_format.format(value.getCardExpiredDate());
            card_interop = value.CardInterop;
            card_issuer = Integer.toString(value.CardIssuer);
            card_shift_id = Integer.toString(value.ShiftID);
            card_shelter_code = value.ShelterCode;
            card_trx_MID = value.MID;
            card_trx_TID = value.TID;

            for(int i=0; i< configInitSAM.length; i++)
            {
                if(value.CardIssuer == configInitSAM[i].ISSUER_ID)
                {
                    card_issuer_name = configInitSAM[i].ISSUER_NAME;
                }
            }
            first_CI = value;

        }

        /**
         * PAN is formatted as unsigned, so a value with the top bit set still prints as a positive
         * number; the object itself is kept in first_TJ_data.
         */
        public void setTJData(TransjakartaData TJData)
        {
            getGateInID = Integer.toString(TJData.getGateInID());
            getGateOutID = Integer.toString(TJData.getGateOutID());
            getPAN = Long.toUnsignedString(TJData.getPAN());
            getTransactionTime = TJ_Time_format.format(TJData.getTransactionTime());
            getCardType = Integer.toString(TJData.getCardType());
            getStartJaklingko = TJ_Time_format.format(TJData.getStartJaklingko());
            getDeviceTransactionTypeInfo = TJData.getDeviceTransactionTypeInfo();
            getTransactionTypeInfo = TJData.getTransactionTypeInfo();
            getDeviceID = TJData.getDeviceID();
            getFleetID = TJData.getFleetID();
            getCustomerID = TJData.getCustomerID();
            getDeviceTransactionType = Integer.toString(TJData.getDeviceTransactionType());
            getTransactionType = Integer.toString(TJData.getTransactionType());
            getSpecialEventDateActive = TJ_Time_format.format(TJData.getSpecialEventDateActive());
            getCounterSpecialEvent = Integer.toString(TJData.getCounterSpecialEvent());
            getSubsidyAccumulation = Integer.toString(TJData.getSubsidyAccumulation());
            first_TJ_data = TJData;
        }
        
        /**
         * Records deduct results: card_balance, MID, TID and transcode change, while
         * card_balance_before keeps the pre-deduct value. It is also called on failed deducts,
         * where LastTranscode holds the error code.
         */
        public void updateCardInfoDeduct(CardInfo value)
        {
            card_balance = Integer.toString((int) value.CardBalance);
            card_trx_MID = value.MID;
            card_trx_TID = value.TID;
            card_trx_transcode = value.LastTranscode;
            after_deduct_CI = value;
        }
        /**
         * Latest known state of the card: the post-deduct CardInfo once any deduct attempt has
         * run, otherwise the one from the read.
         */
        public CardInfo getCardInfo()
        {
            if(after_deduct_CI == null) return first_CI;
            else return after_deduct_CI;
        }
    }
}
