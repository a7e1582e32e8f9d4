/*
 * Runs a two-sided fare gate. With command-line options it only does QR scanner maintenance and
 * exits. Otherwise it takes a lock, loads configuration, initialises the entry and exit card
 * readers, the QR scanners and the turnstile controller, and logs the terminal in. The main loop
 * polls scanners and readers for the configured direction; each tap or scan goes through a
 * database or API check, an optional deduction and card write, a recorded transaction, gate
 * opening and an LCD message. All state is static and shared with the QR worker runnables, and
 * processIsOnProgress keeps successes on different sides from overlapping.
 */
package com.fendeto.transjakarta.gate;

import com.fendeto.crypto.TJCrypto;
import com.fendeto.qrscanner.QRScanner;
import com.fendeto.transjakarta.LCDParam;
import com.fendeto.transjakarta.TJReader;
import com.fendeto.transjakarta.prepaid.StopWatch;
import com.fendeto.transjakarta.prepaid.Util;
import com.fendeto.turnstile.TJTurnstile;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class transjakarta_gate {
    /**
     * Version shown in the terminal info log and, together with the fixed name, in the startup
     * banner.
     */
    final static String versiID = "2.3.0";
    /**
     * Six-character version string printed after "V:" on the LCD sync counter row, where %6s keeps
     * its width fixed.
     */
    final static String versiIDNew = "020300";
    /**
     * Built once during class initialisation from name_moda(0). main logs it before handling any
     * option.
     */
    final static String version = name_moda(0)+" GATE "+versiID;
    //variable global
    public static String TERMINAL_NAME;
    /**
     * Sent as the terminal code in the API login and in QR gate-in and gate-out requests. It is
     * also passed to the terminal lookup and to device monitoring, and printed on LCD row 7.
     */
    public static String ID_GATE;
    public static String ID_KORIDOR;
    public static String ID_HALTE;
    public static String PATH_TRANSACTION_LOG;
    /**
     * Parsed with Integer.parseInt when the controller is initialised. A non-numeric value makes
     * init_perangkat return false, so device setup is retried.
     */
    public static String CONTROLLER_TYPE;
    public static String CONTROLLER_PORT;
    static SimpleDateFormat Datenowtest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    static SimpleDateFormat Datenow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static SimpleDateFormat DateLCDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Pattern for the clock row on type-2 displays; the run of spaces between date and time is
     * part of the pattern and is printed as is.
     */
    static SimpleDateFormat DateLCDKinetixFormat = new SimpleDateFormat("dd-MM-yyyy     HH:mm:ss");
    /**
     * Entry-side reader; its LCDType and ReaderId decide which display routine below draws on it.
     */
    static TJReader reader_in = new TJReader();
    static TJReader reader_out = new TJReader();
    /**
     * Turnstile controller. Both the card paths and the QR paths call IsOpen(1) to open for entry
     * and IsOpen(2) to open for exit.
     */
    static TJTurnstile controller = new TJTurnstile();
    static int retval = 0;
    static int status_Gate_SNMP = 1;
    static int tipe_gate = 1;
    /**
     * Direction taken from the terminal settings. The main loop's switch treats 1 as entry only, 2
     * as exit only and 3 as both; the default of 3 serves both sides until settings are read.
     */
    static int status_direction_SP = 3; //ini param gate dr sp
    /**
     * Working copy of the direction used by the loop and the LCD menus. It follows
     * status_direction_SP on each pass and after the minute refresh.
     */
    static int status_direction = 0;
    /**
     * Result of SAM initialisation, assigned once the devices come up.
     */
    static boolean init_sam = false;
    static boolean read_reader_in = false;
    static boolean read_reader_out = false;
    /**
     * Sleep in milliseconds after each polling pass and while a USB state message is shown.
     */
    static int timer_single = 50;
    /**
     * Multiplied by 200 for the wait between failed device initialisations: 25 × 200 = 5000 ms.
     */
    static int timer_dual = 25;
    /**
     * Card number last handled on the entry reader. A tap with the same number is skipped until a
     * pass with no card resets this to "", so a card left lying on the reader is processed once.
     */
    static String nomorkartu_in = "0";
    static String nomorkartu_out = "0";
    /**
     * Card number of the last successful tap on that side. Together with waktuSukses_* it blocks a
     * repeat tap of the same card inside the configured jedaTrx window.
     */
    static String nomerKartuSukses_in = "";
    static String nomerKartuSukses_out = "";
    /**
     * Starts at class-load time rather than empty. The 8193/8194 path compares against it without
     * checking the card number, so its wait message can appear within jedaTrx of startup.
     */
    static Date waktuSukses_in = new Date();
    static Date waktuSukses_out = new Date();
    static String QR_port_in;
    static String QR_port_out;
    /**
     * QR scanners. read_qr_in and read_qr_out take CodeInReceived and CodeOutReceived as the
     * pending scan and clear them once the scan is taken.
     */
    static QRScanner qr_in = new QRScanner();
    static QRScanner qr_out = new QRScanner();
 
    //class
    static class_access_reader reader_ex = new class_access_reader();
    /**
     * Database access object. Its connection fields are filled from config at the top of each
     * configLoop pass, before any call on it.
     */
    static class_access_db sp_ex = new class_access_db();
    static class_access_api api_ex = new class_access_api();
    /**
     * Inner-class instances need an enclosing sp_ex, hence sp_ex.new. ReaderLCDMainMenu replaces
     * them with fresh instances before each counter query.
     */
    static class_access_db.counter_trx trx_in = sp_ex.new counter_trx();
    static class_access_db.counter_trx trx_out = sp_ex.new counter_trx();  
    static class_access_db.counter_trx_daily trx_counter = sp_ex.new counter_trx_daily();
    
    //thread
    static class_thread_device_monitoring mon_socket = new class_thread_device_monitoring();
    /**
     * Thread whose static clientMessage the main loop reads to enter the USB states "1" to "6".
     */
    static Thread rdr_socket = new class_thread_server_socket();
    /**
     * USB state last drawn on the LCD. Each state's message is therefore written once instead of
     * on every 50 ms pass; 0 means normal operation.
     */
    static int prosesUSB = 0;
    /**
     * True when the lock file was acquired; false ends the program before anything else starts.
     */
    static boolean isNotRunning = false;
    /**
     * Start of the current one-minute settings window. The device-init loop, the login loop and
     * the main loop all use it.
     */
    static Date LastcheckSetting = new Date();
    /**
     * Keyed by card issuer; an entry's read_boo decides whether the partner data block is read
     * before the gate check. An issuer without an entry gets no partner read.
     */
    static HashMap<Integer, class_access_db.check_read_resp> readCard = new HashMap<>();
    /**
     * Card type per issuer, filled by check_card_issuer in the login loop.
     */
    static HashMap<Integer, Integer> issuerCardType = new HashMap<>();
    /**
     * Fare periods searched by getNormalFare.
     */
    static ArrayList<class_access_db.normal_fare_time> normalFare = new ArrayList<>();

    //schedule for terminal re-login and QR scanner reboot
    static SimpleDateFormat formatter_date = new SimpleDateFormat("dd/MM/yyyy");
    static SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm:ss");
    static SimpleDateFormat formatter_date_now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Time of day, HH:mm:ss, used for both the next relogin and the next QR scanner reboot.
     */
    static String timeRelogin = "02:00:00";
    /**
     * Next scheduled relogin time. Starting at "now" makes the first main-loop pass fall due at
     * once, and Login_startup turns that pass into rescheduling only.
     */
    static Date LastLogin_QR = new Date();
    /**
     * True until the first due check, which skips the login because the login loop has just logged
     * in.
     */
    static boolean Login_startup = true;
    /**
     * Same role as Login_startup for the QR reboot: the first due check only sets the next reboot
     * date, since init_perangkat has already rebooted the scanners.
     */
    static boolean Reboot_startup = true;
    static Date Last_Reboot_QR = new Date();
    /**
     * Days between QR scanner reboots; main replaces it with the value from the application
     * config.
     */
    static int Config_reboot_QR = 7;
    /**
     * Whether the LCD message list was loaded. While false, every QR scan is rejected with message
     * 6.
     */
    static boolean baca_config_qr = false;
    static int mode_moda = 0;
    /**
     * Builds a multi-line status report and logs it through printtext. The QR section appears only
     * for a side whose timeout flag is set and shows the ticket kept for that side. Terminal
     * identity, versions, the HTTP timeout, the next QR reboot and device states follow.
     */
    public static void show_infogate(){
        StringBuilder textShow = new StringBuilder();

        if(timeout_QR_in){
            textShow.append(" ===================    QR INFO    =======================\n");
            textShow.append("Terdapat Buff dengan QR IN : "+dataQR_IN_BEFORE+"\n");
        }

        if(timeout_QR_out){
            textShow.append(" ===================    QR INFO    =======================\n");
            textShow.append("Terdapat Buff dengan QR OUT : "+dataQR_OUT_BEFORE+"\n");
        }
        
        textShow.append(" =================== TERMINAL INFO =======================\n");
        textShow.append("Terminal ["+ID_GATE+"] "+TERMINAL_NAME+"\n");
        textShow.append("Halte    "+ID_KORIDOR+"-"+ID_HALTE+"\n");
        textShow.append("Gate   | (v"+versiID+"d)- Direction("+status_direction_SP+")\n");
        // The scanner version shown is read from qr_in only.
        textShow.append("QR     | ("+qr_in.getVersion()+") - TIMEOUT_API("+class_access_api.HTTP_REQUEST_TIMEOUT+")"+
                " - Next_Reboot/Config("+Last_Reboot_QR+"/"+Config_reboot_QR+")" +"\n");
        textShow.append("Reader | ("+reader_in.GetLibraryVersion()+") - ");
        textShow.append(";" + reader_ex.getPrepaidVersion() + "\n");
        // A reader status of 0 prints OK and any other value prints NOK; a QR scanner prints OK
        // while IsConnect is true.
        textShow.append("Device | "
                + "R_IN("+(reader_ex.reader_in_status == 0 ? "OK":"NOK")+")" 
                + "R_OUT("+(reader_ex.reader_out_status == 0 ? "OK":"NOK")+")" 
                + "Q_IN("+(qr_in.IsConnect? "OK":"NOK")+")" 
                + "Q_OUT("+(qr_out.IsConnect? "OK":"NOK")+")" 
        );
        printtext(textShow.toString());
    }
    /**
     * Returns the same fixed name for any id.
     */
    static String name_moda(int moda_id){
        return "TRANSJAKARTA";
    } 
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws InterruptedException, Exception {
        // Printed before option handling, so maintenance runs are logged too.
        printtext(version);
        
        // Any command-line argument switches to maintenance mode. The options are handled in order
        // and the program then exits without starting the gate.
        if(args.length != 0){
            for (int i = 0; i < args.length ; i++){
                // "-qsn" takes the following arguments as port names and prints each scanner's
                // serial number. An argument containing "-" steps the index back and ends the
                // inner loop, so the outer loop reads it as the next option. Running past the last
                // argument raises an index exception, which exits at once. Example: "-qsn
                // /dev/ttyS1 /dev/ttyS2 -tunix 0" prints two serial numbers and then handles
                // "-tunix".
                if(args[i].equalsIgnoreCase("-qsn")){
                   try{
                       String comPortQR = "";
                       do{
                            comPortQR = args[++i];
                            if(comPortQR == "" || comPortQR == null || comPortQR.contains("-")){
                                i--;
                            }else{
                               String SNQR = qr_in.getSerialNumber(comPortQR);
                               System.out.println(comPortQR + " : " + SNQR);
                            }
                       }while(!comPortQR.contains("-"));
                    }catch(Exception e){
                            System.exit(0);
                    }
                }else if(args[i].equalsIgnoreCase("-qri")){
                    try{
                        String comPortQR = args[++i];
                        if(comPortQR == "" || comPortQR == null || comPortQR.contains("-")){
                            i--;
                        }else{
                            boolean IsSuccess = qr_in.setPrefixQR(comPortQR, 1);
                            System.out.println(comPortQR + " IN " + (IsSuccess ? "OK" : "FAILED"));
                        }
                    }catch(Exception e){
                        System.exit(0);
                    }
                }else if(args[i].equalsIgnoreCase("-qro")){
                    try{
                        String comPortQR = args[++i];
                        if(comPortQR == "" || comPortQR == null || comPortQR.contains("-")){
                            i--;
                        }else{
                            boolean IsSuccess = qr_in.setPrefixQR(comPortQR, 2);
                            System.out.println(comPortQR + " OUT " + (IsSuccess ? "OK" : "FAILED"));
                        }
                    }catch(Exception e){
                        System.exit(0);
                    }
                }else if(args[i].equalsIgnoreCase("-tunix")){
                    // "-tunix" prints the epoch-millisecond argument as a Date, the same
                    // conversion the QR paths use for the expiry field. Unparseable text gives 0,
                    // the epoch start.
                    Date dt_qr_expire= new Date(class_utilization.parseToLong(args[++i],0l));  
                    System.out.println("Time : " + dt_qr_expire.toString());
                }
            }
            
            // Exits after all options, so the gate never starts in maintenance mode.
            System.exit(0);
        }
        //cek apakah aplikasi telah berjalan
        isNotRunning = class_access_file.isFileLocked();
        // A second running copy stops here.
        if(!isNotRunning){
            printtext("App Already Running");
            System.exit(0);
        }
        //load mac
        try {
            // The crypto object is built from the first hardware address getMac finds and stored
            // before any configuration is loaded. If it cannot be created, the program ends.
            class_access_file.TJC = new TJCrypto(getMac());
        } catch (InvalidKeySpecException | IOException e)  {
            printtext("Error on get Mac");
            System.exit(0);
        }
            
        // The application config is loaded once; the gate config read inside configLoop is
        // reloaded on every pass.
        class_access_file.loadConfigApp();
        Config_reboot_QR = class_access_file.config_gate_tj.DateRebootQR;
        // Decides whether QR scans are accepted at all.
        baca_config_qr = class_util_lcdcontent.readconfig_list();
        // Keeps the monitoring and socket threads from being started again when configLoop
        // repeats.
        boolean first_run = true;
        
        //validate log file
        class_access_file.validateFileAndRemoveSync("log_card_","yyyy-MM-dd");
        // Each log prefix is passed to validateFileAndRemoveSync with the yyyy-MM-dd pattern, once
        // per run, before the config loop starts.
        class_access_file.validateFileAndRemoveSync("log_app_","yyyy-MM-dd");
        class_access_file.validateFileAndRemoveSync("log_api_","yyyy-MM-dd");
        class_access_file.validateFileAndRemoveSync("log_sp_","yyyy-MM-dd");
        class_access_file.validateFileAndRemoveSync("log_qr_","yyyy-MM-dd");
        // Target of "continue configLoop" from the init and login loops, and reached again after
        // the break out of the main loop. Each restart rereads the config, re-initialises the
        // devices and logs in again.
        configLoop:
        while(true){
            //load config
            if (class_access_file.readconfig()){
                // The connection settings must be copied before the first sp_ex call below. They
                // are recopied on every restart so that config changes take effect.
                sp_ex.DB_DRIVER = class_access_file.config_gate_tj.dbDriver;
                sp_ex.DB_CONNECTION = class_access_file.config_gate_tj.dbConnection;
                sp_ex.DB_USER = class_access_file.config_gate_tj.dbUser;
                sp_ex.DB_PASSWORD = class_access_file.config_gate_tj.dbPassword;
                class_access_api.url = class_access_file.config_gate_tj.apiUrl;
                
                // A Thread object may be started only once; a second start throws
                // IllegalThreadStateException, hence this flag on restarts.
                if(first_run){
                    mon_socket.start();
                    rdr_socket.start();
                    first_run = false;
                }
                
                //cek kondisi perangkat ada yang gagal init
                boolean IsInitDeviceSuccess = false;
                // Retries device setup until init_perangkat reports success. The success branch
                // also breaks out directly after loading master data.
                while(!IsInitDeviceSuccess){
                    IsInitDeviceSuccess = init_perangkat();
                    //check status reader
                    if(IsInitDeviceSuccess){
                        //init sam
                        init_sam = reader_ex.initsam(reader_in,reader_out);
                        
                        //update status terbaru
                        reader_ex.checkReaderStatus(reader_in, reader_out);
                        // QR states are sent as 0 when connected and 1 otherwise, matching the
                        // reader convention where 0 means OK.
                        mon_socket.MonitoringDevice(
                            ID_GATE,ID_HALTE,
                            reader_ex.reader_in_status,
                            reader_ex.reader_out_status, 
                            (qr_in.IsConnect? 0 : 1),
                            (qr_out.IsConnect? 0 : 1),
                            reader_ex.status_sam.MANDIRI, 
                            reader_ex.status_sam.BRI, 
                            reader_ex.status_sam.DKI, 
                            reader_ex.status_sam.BNI, 
                            reader_ex.status_sam.BCA,
                            reader_ex.status_sam.MEGA);
                        // Restarts the 3-second timer used by intervalDeviceMon.
                        LastReportDeviceMon = new Date();
                        
                        //update status reader dan qr ke lcd
                        setLCDReader(3, String.format("R-I/O %3s / %3s BCA %3s |MDR %3s"
                                                + "BRI %3s |BNI %3s"
                                                + "DKI %3s "
                                                + "        "
                                                + "QS-I/O %3s / %3s"
                                ,(reader_ex.reader_in_status == 0 ? "OK":"NOK")
                                ,(reader_ex.reader_out_status == 0 ? "OK":"NOK")

                                ,(reader_ex.status_sam.BCA == 0 ? "OK":"NOK")
                                ,(reader_ex.status_sam.MANDIRI == 0 ? "OK":"NOK")

                                ,(reader_ex.status_sam.BRI == 0 ? "OK":"NOK")

                                ,(reader_ex.status_sam.BNI == 0 ? "OK":"NOK")

                                ,(reader_ex.status_sam.DKI == 0 ? "OK":"NOK")
                                ,(qr_in.IsConnect? "OK":"NOK")
                                ,(qr_out.IsConnect? "OK":"NOK")
                        ));
                        //get data master lokal
                        StopWatch sw = new StopWatch(true);
                        // Local master data is loaded with argument 0 after setup; the minute
                        // refresh in the main loop uses argument 1.
                        sp_ex.getDataMaster(0);
                        sw.stop();
                        printtext("[MAIN] GET LOCAL DATA MASTER ["+sw.getElapsedTime()+"ms]");
                        break;
                    }else{
                        // A failed setup still refreshes reader status, reports it and loads
                        // master data, so monitoring sees the fault while setup is retried.
                        reader_ex.checkReaderStatus(reader_in, reader_out);
                        mon_socket.MonitoringDevice(
                            ID_GATE,ID_HALTE,
                            reader_ex.reader_in_status,
                            reader_ex.reader_out_status, 
                            (qr_in.IsConnect? 0 : 1),
                            (qr_out.IsConnect? 0 : 1),
                            reader_ex.status_sam.MANDIRI, 
                            reader_ex.status_sam.BRI, 
                            reader_ex.status_sam.DKI, 
                            reader_ex.status_sam.BNI, 
                            reader_ex.status_sam.BCA,
                            reader_ex.status_sam.MEGA);
                        LastReportDeviceMon = new Date();
                        //get data master lokal
                        StopWatch sw = new StopWatch(true);
                        sp_ex.getDataMaster(0);
                        sw.stop();
                        printtext("[MAIN] GET LOCAL DATA MASTER ["+sw.getElapsedTime()+"ms]");
                        //delay untuk ke sleep 5 detik
                        Thread.sleep(timer_dual*200);
                        //re-check settings every minute, reload config if they changed
                        if (LastcheckSetting.getTime() + 60000 < new Date().getTime()){
                            if (class_access_file.readconfigMac()){
                                LastcheckSetting = new Date();
                            }else{
                                continue configLoop;
                            }
                        }
                    }
                }
                        
                //login terminal
                boolean TerminalIsFound = false;
                // Loops until the terminal is known locally and TERMINAL_NAME holds a value.
                while(!TerminalIsFound){
                    if (sp_ex.terminal_info(ID_GATE)){
                        try{
                            show_infogate();
                            // The API login runs under runWithTimeout with a limit of
                            // HTTP_REQUEST_TIMEOUT seconds. A timeout shows message 404 on the
                            // side held in status_dir, which is 0 before any QR scan, and clears
                            // decrypt_stat.
                            class_thread_timeout.runWithTimeout(new Runnable() {
                                    public void run() {login_api();}
                            },class_access_api.HTTP_REQUEST_TIMEOUT, TimeUnit.SECONDS);
                        }catch(TimeoutException e){
                            show_tolcd(404, status_dir);
                            decrypt_stat = false;
                        }
                        
                        // Only a non-null TERMINAL_NAME ends the loop; until then the terminal
                        // lookup and the login are repeated.
                        if(TERMINAL_NAME != null){
                            TerminalIsFound = true;
                            //read read_card
                            sp_ex.check_read_card(readCard);
                            //read issuer_card_type
                            sp_ex.check_card_issuer(issuerCardType);
                            // Writes this terminal id with terminal type 1 through Log_config_usb.
                            String textnya = "terminal_id="+ID_GATE+"\ntipe_terminal=1";
                            class_access_file.Log_config_usb(textnya);
                            
                        }
                    }else{
                        printtext("=================TERMINAL TIDAK TERDAFTAR========================");
                        // Shows the unregistered-terminal message on both readers for about 4.5 s
                        // (5 × 900 ms) before the settings check and the next attempt.
                        for (int i=0; i<5; i++){
                            setLCDReader(3, String.format("                    TERMINAL     TIDAK TERDAFTAR    GT-%5s    ", ID_GATE));
                            Thread.sleep(900);
                        }
                        
                        //re-check settings every minute, reload config if they changed
                        if (LastcheckSetting.getTime() + 60000 < new Date().getTime()){
                            if (class_access_file.readconfigMac()){
                                LastcheckSetting = new Date();
                            }else{
                                continue configLoop;
                            }
                        }
                    }
                }
                        
                // Main loop. Leaving it by break returns to configLoop.
                while(true){
                    
                    //Proses Thread USB
                    if (class_thread_server_socket.clientMessage.equals("1")){
                        if(prosesUSB != 1){
                            setLCDReader(3, "   PROSES USB        BACKUP      DATA  DAN LOG      TRANSAKSI   ");
                            prosesUSB=1;
                        }
                        Thread.sleep(timer_single);
                    }else if (class_thread_server_socket.clientMessage.equals("2")){
                        if(prosesUSB != 2){
                            setLCDReader(3, "                   PROSES USB   UPDATE DATABASE ");
                            prosesUSB=2;
                        }
                        Thread.sleep(timer_single);
                        
                    }else if (class_thread_server_socket.clientMessage.equals("3")){   
                        if(prosesUSB != 3){
                            setLCDReader(3, "                   PROSES USB   UPDATE APLIKASI ");
                            prosesUSB=3;
                        }
                        Thread.sleep(timer_single);
                        
                    }else if (class_thread_server_socket.clientMessage.equals("4")){
                        if(prosesUSB != 4){
                            setLCDReader(3, " PROSES OFFLINE     SELESAI      SILAHKAN AMBIL    FLASHDISK    ");
                            prosesUSB=4;
                        }
                        Thread.sleep(timer_single);
                        
                    }else if (class_thread_server_socket.clientMessage.equals("5")){
                        // States "5" and "6" keep their message up for 3 s before being marked as
                        // shown.
                        if(prosesUSB != 5){
                            setLCDReader(3, "MEMORY FLASHDISK TIDAK MENCUKUPI SILAHKAN AMBIL    FLASHDISK    ");
                            Thread.sleep(3000);
                            prosesUSB=5;
                        }
                        Thread.sleep(timer_single);
                        
                    }else if (class_thread_server_socket.clientMessage.equals("6")){
                        if(prosesUSB != 6){
                            setLCDReader(3, "                  BACKUP GAGAL    MOHON TUNGGU                  ");
                            Thread.sleep(3000);
                            prosesUSB=6;
                        }
                        Thread.sleep(timer_single);
                        
                    }else{
                        // On leaving a USB state, a failure message stays up for 3 s after state
                        // "6"; any other state draws a completion message. The same pass then goes
                        // on to polling.
                        if(prosesUSB != 0){
                            if(prosesUSB == 6){
                                setLCDReader(3, " PROSES OFFLINE       GAGAL      SILAHKAN ULANGI     KEMBALI    ");
                                Thread.sleep(3000);
                            }else{
                                setLCDReader(3, " PROSES OFFLINE     SELESAI      SILAHKAN AMBIL    FLASHDISK    ");
                                Thread.sleep(timer_single);
                            }
                            prosesUSB=0;
                        }
                    
                        //tap in tap out
                        if(status_direction != status_direction_SP){
                            // Takes up a direction change from the terminal settings for this
                            // pass.
                            status_direction = status_direction_SP;
                        }
                        // Each side polls its QR scanner before its card reader. In mode 3 the
                        // entry side is handled before the exit side on every pass.
                        switch (status_direction){
                            case 0: printtext("Tidak ada parameter gate aktif ");
                            case 1:                                
                                read_qr_in();
                                in_read_card_restart();
                                Thread.sleep(timer_single);
                                break;
                            case 2:    
                                read_qr_out();
                                out_read_card_restart();
                                Thread.sleep(timer_single);
                                break;
                            case 3:
                                read_qr_in();
                                in_read_card_restart();
                                read_qr_out();
                                out_read_card_restart();
                                Thread.sleep(timer_single);
                                break;
                        }
                        
                        //reset kondisi process lcd
                        setLCDReader(0,"");
                        intervalDeviceMon();
                        
                        // Adds 100 ms to each pass while a success still holds the lock.
                        if (processIsOnProgress != 0){
                            Thread.sleep(100);
                        }
                    }
                    
                    //daily re-login at timeRelogin
                    if (new Date().getTime() > LastLogin_QR.getTime()) {
                        try{
                            if(Login_startup){   
                                Login_startup = false;
                            }else{
                                //re-login
                                class_thread_timeout.runWithTimeout(new Runnable() {
                                    public void run() {login_api();}
                                },class_access_api.HTTP_REQUEST_TIMEOUT, TimeUnit.SECONDS);
                            }
                            // The start of tomorrow in the system zone is formatted as dd/MM/yyyy,
                            // joined with timeRelogin, and parsed back with formatter_date_now,
                            // whose pattern matches that "dd/MM/yyyy HH:mm:ss" string.
                            LocalDate date = LocalDate.now().plusDays(1);
                            ZoneId defaultZoneId = ZoneId.systemDefault();
                            Date dates = Date.from(date.atStartOfDay(defaultZoneId).toInstant());
                            String newDate = formatter_date.format(dates) + " " + timeRelogin;

                            // A ParseException here is not caught by this try, which only handles
                            // TimeoutException, so it leaves main.
                            LastLogin_QR = formatter_date_now.parse(newDate);
                            printtext("[RELOGIN] CLEAR | Next Login : " + formatter_date_now.format(LastLogin_QR));
                        }catch(TimeoutException e){
                            show_tolcd(404, status_dir);
                            decrypt_stat = false;
                        }
                   }
                    
                   // QR scanner reboot schedule. After the first pass, which only reschedules,
                   // each due time reboots both scanners and reopens their ports. The next reboot
                   // is set Config_reboot_QR days ahead at timeRelogin: with 7, a reboot schedules
                   // the next one for 02:00:00 seven days later.
                   if (new Date().getTime() > Last_Reboot_QR.getTime()) {
                        if(Reboot_startup){   
                            Reboot_startup = false;
                        }else{
                            //Reboot Barcode Scanner
                            try{
                                // Failures in reboot or reinit are logged, and the schedule still
                                // advances.
                                reboot_QR();
                                printtext("Init QR In " + class_access_file.config_gate_tj.port_qr_in);
                                init_qr_in();

                                printtext("Init QR Out " + class_access_file.config_gate_tj.port_qr_out);
                                init_qr_out();
                            }catch(Exception e){
                                printtext("[RELOGIN] Failed " + e.getMessage());
                            }
                            
                        }
                       
                        LocalDate date = LocalDate.now().plusDays(Config_reboot_QR);
                        ZoneId defaultZoneId = ZoneId.systemDefault();
                        Date dates = Date.from(date.atStartOfDay(defaultZoneId).toInstant());
                        String newDate = formatter_date.format(dates) + " " + timeRelogin;

                        Last_Reboot_QR = formatter_date_now.parse(newDate);
                        printtext("[REBOOT] CLEAR | Next Reboot QR : " + formatter_date_now.format(Last_Reboot_QR));
                        
                   }
                    
                    //re-check settings every minute, reload config if they changed
                    if (LastcheckSetting.getTime() + 60000 < new Date().getTime()){
                        if (sp_ex.terminal_info(ID_GATE)){
                            show_infogate();
                            status_direction = status_direction_SP;
                        }

                        sp_ex.check_read_card(readCard);
                        StopWatch sw = new StopWatch(true);
                        sp_ex.getDataMaster(1);
                        sw.stop();
                        printtext("[ML] GET LOCAL DATA MASTER ["+sw.getElapsedTime()+"ms]");
                        if (class_access_file.readconfigMac()){
                            LastcheckSetting = new Date();
                        }else{
                            break;
                        }
                    }
                }
            }else{
                // Without a config file, the loop waits 10 s and tries again.
                Thread.sleep(10000);
                printtext("Config Tidak Ditemukan");
            }
        }
    }
    
    /**
     * Every message goes to the card access log, including those from the QR and device paths.
     */
    static void printtext(String text){
       class_access_file.Log_card_access(text);
    }
    
    /**
     * Logs in with the gate id and the API password from the gate config. It returns false both
     * for a refused login and for any exception, which is logged. Called at startup, by the daily
     * relogin, and by QR decoding when a decode result asks for relogin.
     */
    static boolean login_api(){
        boolean isLogin = false;
            try{
                class_access_api.terminal terminal = new class_access_api.terminal();
                terminal.send.terminal_code = ID_GATE;
                terminal.send.password = class_access_file.config_gate_tj.apiPassword;
                isLogin = class_access_api.terminal_info(terminal);
                printtext("Logged In Terminal : " + isLogin);
            }catch(Exception ex){
                String send = "Failed Login : "+ ex.toString();
                printtext(send);
            }
        return isLogin;
    }
   
    /**
     * Reboots each scanner whose port passes banding_port, pausing 1 s after each. PortName is
     * kept in a local and written back after setQRReboot, so the object still names the same port.
     */
    static void reboot_QR() throws Exception{
        printtext("Reboot QR");

        if (banding_port(qr_in.PortName)){
            String port = qr_in.PortName;
            System.out.println("Reboot IN  : " + qr_in.PortName);
            qr_in.setQRReboot(qr_in.PortName);
            qr_in.PortName = port;
            Thread.sleep(1000);
        }

        if (banding_port(qr_out.PortName)) {
            String port = qr_out.PortName;
            System.out.println("Reboot OUT : " + qr_out.PortName);
            qr_out.setQRReboot(qr_out.PortName);
            qr_out.PortName = port;
            Thread.sleep(1000);
        }
    }
    
    /**
     * An empty configured port leaves that scanner untouched; otherwise the port name is set
     * before InitPort is called.
     */
    static void init_qr_in(){
        if(!class_access_file.config_gate_tj.port_qr_in.equals("")){
                    qr_in.PortName = class_access_file.config_gate_tj.port_qr_in;      
                    qr_in.InitPort();
        }
    }
    
    static void init_qr_out(){
        if(!class_access_file.config_gate_tj.port_qr_out.equals("")){
                    qr_out.PortName = class_access_file.config_gate_tj.port_qr_out;      
                    qr_out.InitPort();
        }
    }
    
    //true unless the port is /dev/ttyS with a number above 10
    public static boolean banding_port(String port){
        // Returns false only for "/dev/ttyS" followed by a number above 10. Examples:
        // "/dev/ttyUSB0" gives true (no match), "/dev/ttyS4" true and "/dev/ttyS12" false. For
        // "/dev/ttyS" alone or "/dev/ttySX", parseInt throws, the port is logged and true is
        // returned; a null port also ends in the catch with true.
        try{
            String banding = "/dev/ttyS";

            if (!port.contains(banding)){
                return true;
            }else{
                // replace removes every occurrence of the prefix; what remains must be a plain
                // integer.
                String jadi = port.replace(banding,"");

                int port_number = Integer.parseInt(jadi);
                if (port_number <= 10){
                    return true;
                }else{
                    return false;
                }
            }
        }catch(Exception e){
            System.out.println("[Failed_Banding] "+port);
            return true;
        }
    }
    
    /**
     * Initialises both readers, both scanners (then reboots them) and the controller, in that
     * order. Returns false if the controller fails or if neither reader reports "OK"; a single
     * working reader is enough.
     */
    static boolean init_perangkat() throws Exception{
        String reader_in_stat = reader_ex.init_reader(reader_in, reader_ex.port_in, "IN");
        printtext("Reader In : "+ reader_ex.port_in + " - "+reader_in_stat);
        
        String reader_out_stat = reader_ex.init_reader(reader_out, reader_ex.port_out, "OUT");
        printtext("Reader Out : "+ reader_ex.port_out+ " - "+reader_out_stat);

        printtext("Init QR In " + class_access_file.config_gate_tj.port_qr_in);
        init_qr_in();

        printtext("Init QR Out " + class_access_file.config_gate_tj.port_qr_out);
        init_qr_out();
        
        try{
            reboot_QR();
        }catch(Exception e){
            printtext("[RELOGIN] Failed " + e.getMessage());
        }
           
        //Init Controller
        try{
            // Controller init uses CONTROLLER_PORT and the numeric CONTROLLER_TYPE. Any exception,
            // including a bad number, is logged and ends setup with false.
            controller.Init(CONTROLLER_PORT, Integer.parseInt(CONTROLLER_TYPE));
        }catch (Exception e) {
            printtext("[EX] Init Controller " + CONTROLLER_PORT + " - " + e.toString());
            return false;
        }
        
        if (!reader_in_stat.equals("OK") && !reader_out_stat.equals("OK")){
            return false;
        }
        return true;
    }
    
    /**
     * Four 16-character rows, 64 characters in all, shown on the other reader when setLCDReader
     * targets one side.
     */
    static String stnby_digunakan = String.format("%-16s%-16s%-16s%-16s", "                ", " MOHON MENUNGGU ", "SEDANG DIGUNAKAN", "                ");
    static boolean read_in = false;
    static boolean read_out = false;
    static String timeStamp = "";
    /**
     * Lock between sides, set to 1, 2 or 3 after a successful entry, exit or QR pass. While it is
     * set, card reading runs only for the matching side and QR scans run only when it is 0 or 3.
     * Only the idle branch of setLCDReader clears it, once the message has been up for 2500 ms.
     */
    static int processIsOnProgress = 0; //0 : nothing, 1 : card in, 2 : card out, 3 : QR
    /**
     * Lost-contact buffers. When a card write fails after a successful check, the card data and a
     * copy of the check response are kept here, so the next tap of the same card reuses them
     * without another check or deduction.
     */
    static class_access_reader.data_partner in_lc = null;
    static class_access_reader.data_partner out_lc = null;
    static class_access_reader.data_partner penalty_lc = null;
    static class_access_db.sp_gatein_resp checkInLc = null;
    static class_access_db.sp_gateout_resp checkOutLc = null;

    /**
     * Handles one poll of the entry reader: reads the card, filters repeats and the jedaTrx
     * window, and gets the gate-in decision from the database check or the lost-contact buffer. It
     * deducts and writes when the decision asks for it, records the transaction, and opens the
     * gate or shows the refusal. Returns true only after a successful entry, having paused 500 ms.
     */
    static boolean in_read_card_restart() throws InterruptedException, Exception{  
        StringBuilder textShow = new StringBuilder();
        StopWatch proc = new StopWatch(true);
        StopWatch sw = new StopWatch(true);
        
        // Stays -1 when another side holds the lock, so the pass behaves as if no card were
        // present.
        int readcard_in_int = -1;

        if (processIsOnProgress == 0 || processIsOnProgress == 1){
            //Read Card        
            readcard_in_int = reader_ex.read_card(reader_in);
        }
        sw.stop();  
        
        // -10 resets communication for the entry reader only (flags true, false).
        if (readcard_in_int == -10){
            reader_ex.reset_comm_reader(true, false, reader_in, reader_out);
            return false;
        }else if(readcard_in_int == -1){
            if (!nomorkartu_in.equalsIgnoreCase("")) {
                nomorkartu_in = "";
               setLCDReader(0,"");
            }
        }else{
            int deductIsSuccess = -1;
            int deduct = 0;
            // Results 8193 and 8194 do not use a card number. Within jedaTrx of the last entry
            // success of any card, a wait message is shown; otherwise the code is logged in
            // hexadecimal and a card problem is shown. Neither case is recorded as a transaction.
            if (readcard_in_int == 8194 || readcard_in_int == 8193){
                Date waktu_in = new Date();
                // jedaTrx is in milliseconds. With 3000 and a success at time t, a tap at t+2000
                // is inside the window and one at t+3500 is not.
                if (waktuSukses_in.getTime() + class_access_file.config_gate_tj.jedaTrx > waktu_in.getTime()) {
                    textShow.append("[IN] Dalam Jeda Transaksi [" + proc.getElapsedTime() + " ms]\n");
                    class_access_file.Log_card_access(textShow.toString());
                    ReaderLCDUpdateInfo(true,"","MASALAH","TUNGGU BEBERAPA MENIT","ATAU NAIK BERIKUTNYA", "TERIMAKASIH", "ERR : 123456789");
                    return false;
                }else{
                    timeStamp =  Datenow.format(waktu_in);
                    textShow.append("[IN] Gagal Baca Info Kartu [" + Integer.toUnsignedString(readcard_in_int, 16) + "] " + sw.getElapsedTime() + " ms\n");
                    textShow.append("[IN] Proses Total " + proc.getElapsedTime() + " ms\n");
                    class_access_file.Log_card_access(textShow.toString());
                    ReaderLCDUpdateInfo(true,"","MASALAH","PADA KARTU","", "", "");
                    return false;
                }
            }else if(readcard_in_int == 8195){
                // Result 8195 is handled once per card number. The card is checked with partner
                // data marked unread, then recorded as failed with description "RB" and this
                // shelter code, and a card problem is shown.
                if(!nomorkartu_in.equalsIgnoreCase(reader_ex.tj_partner.card_number)) {
                    Date waktu_in = new Date();
                    if (waktuSukses_in.getTime() + class_access_file.config_gate_tj.jedaTrx > waktu_in.getTime() && nomerKartuSukses_in.equalsIgnoreCase(reader_ex.tj_partner.card_number)) {
                        textShow.append("[IN] Dalam Jeda Transaksi [" + proc.getElapsedTime() + " ms]\n");
                        class_access_file.Log_card_access(textShow.toString());

                        ReaderLCDUpdateInfo(true,"","MASALAH","TUNGGU BEBERAPA MENIT","ATAU NAIK BERIKUTNYA", "TERIMAKASIH", "ERR : 123456789");
                        return false;
                    }
                    //log
                    timeStamp =  Datenow.format(waktu_in);
                    nomorkartu_in = reader_ex.tj_partner.card_number;
                    
                    class_access_db.sp_gatein_resp checkIn = sp_ex.new sp_gatein_resp();
                    sp_ex.sp_check_gate_in(reader_ex.tj_partner, checkIn, false);
                    checkIn.shelter_code_gate_in_var = ID_HALTE;
                    checkIn.status_var = "F";
                    checkIn.desc_var = "R"+(readcard_in_int == 8194 ? "N" : "B");

                    sp_ex.sp_trx_gatein(checkIn, reader_ex.tj_partner, (int)proc.getElapsedTime());
                    textShow.append("[IN] " + timeStamp + " ================================================\n");
                    textShow.append("[IN] Card Number  : " + reader_ex.tj_partner.card_number + "\n");
                    textShow.append("[IN] Card Issuer  : " + reader_ex.tj_partner.card_issuer + "\n");
                    textShow.append("[IN] GAGAL BACA INFO KARTU [" + Integer.toUnsignedString(readcard_in_int, 16) + "] " + sw.getElapsedTime() + " ms\n");
                    textShow.append("[IN] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                    class_access_file.Log_card_access(textShow.toString());
                    ReaderLCDUpdateInfo(true,"","MASALAH","PADA KARTU","", "", "");
                    return false;
                }
            }else{
                // The same card is still on the reader after being handled, so there is nothing to
                // do.
                if (nomorkartu_in.equalsIgnoreCase(reader_ex.tj_partner.card_number)) { //skip, jika masih di kartu sama
                    return false;
                }else{
                    //cek if dalam jeda trx
                    deduct = 0;
                    Date waktu_in = new Date();
                    // Unlike the 8193/8194 path, the window applies only when this card is the one
                    // that last succeeded; another card may enter straight away.
                    if (waktuSukses_in.getTime() + class_access_file.config_gate_tj.jedaTrx > waktu_in.getTime() &&
                            nomerKartuSukses_in.equalsIgnoreCase(reader_ex.tj_partner.card_number)) {
                        textShow.append("[IN] DALAM JEDA TRX [" + proc.getElapsedTime() + " ms]\n");
                        class_access_file.Log_card_access(textShow.toString());
                        // %,9d pads the balance to nine characters with grouping; for example
                        // 15000 becomes "   15,000" in an English locale.
                        ReaderLCDUpdateInfo(true,"","DALAM JEDA TRANSAKSI","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                        return false;
                    }else{
                        // The number is stored before any check, so a failed or refused tap is not
                        // retried until the card leaves the reader.
                        timeStamp = Datenow.format(waktu_in);
                        nomorkartu_in = reader_ex.tj_partner.card_number;
                        textShow.append("[IN] " + timeStamp + " ================================================\n");
                        textShow.append("[IN] Get Card Info " + sw.getElapsedTime() + " ms\n");
                        textShow.append("[IN] Number        : " + reader_ex.tj_partner.card_number + "\n");
                        textShow.append("[IN] Issuer | Intrp: " + reader_ex.tj_partner.card_issuer + " | " + reader_ex.tj_partner.card_interop + "\n");
                        textShow.append("[IN] Balance       : " + reader_ex.tj_partner.card_balance + "\n");
                        if (!reader_ex.tj_partner.card_expired.equals("1970-01-01 00:00:00")) {
                            textShow.append("[IN] Expiration : " + reader_ex.tj_partner.card_expired + "\n");
                        }
                        if (!read_in) {

                            // In two-way mode the exit reader is notified before the slow part of
                            // the transaction starts.
                            if(status_direction_SP == 3){
                                reader_out.DisplayNotif(2, "");
                            }

                            // Stays 1 when partner data is not read, so the check is told the data
                            // is unavailable (read_partner == 0 is false).
                            int read_partner = 1;
                            
                            boolean read_data_boo = false;
                            if (readCard.get(reader_ex.tj_partner.first_CI.CardIssuer) != null) {
                                read_data_boo = readCard.get(reader_ex.tj_partner.first_CI.CardIssuer).read_boo;
                            }
                         
                            // Partner data is read only for issuers whose readCard entry has
                            // read_boo set; the result code and the decoded fields are logged.
                            if (read_data_boo) {
                                sw = new StopWatch(true);
                                read_partner = reader_ex.read_partner(reader_in);
                                sw.stop();
                                textShow.append("[IN] " + (read_partner == 0 ? "SUKSES" : "GAGAL") + " BACA DATA KARTU [" + Integer.toUnsignedString(read_partner, 16) + "] " + sw.getElapsedTime() + " ms\n");
                                textShow.append("[IN] Last Trx      : " + reader_ex.tj_partner.getTransactionTime + "\n");
                                textShow.append("[IN] ID IN | OUT   : " + reader_ex.tj_partner.getGateInID+ " | " + reader_ex.tj_partner.getGateOutID + "\n");
                                textShow.append("[IN] Trx Type      : "+ reader_ex.tj_partner.first_TJ_data.getTransactionTypeInfo() + "\n");
                                textShow.append("[IN] Product Type  : "+ reader_ex.tj_partner.first_TJ_data.getCardTypeInfo() + "\n");                                
                                textShow.append("[IN] First In JLKO : "+ reader_ex.tj_partner.getStartJaklingko + "\n");
                                textShow.append("[IN] Fare Accume   : "+ reader_ex.tj_partner.getSubsidyAccumulation + "\n");
                                textShow.append("[IN] TR_ID | FL_ID : "+ reader_ex.tj_partner.getDeviceID + " | " + reader_ex.tj_partner.getFleetID + "\n");
                            }
                            // proses cek status kartu
                            sw = new StopWatch(true);

                            boolean sp_check_gatein = false;
                            
                            class_access_db.sp_gatein_resp checkIn = null;

                            boolean validate_data_boo = true;

                            if (readCard.get(reader_ex.tj_partner.first_CI.CardIssuer) != null) {
                                validate_data_boo = true;
                            }

                            // Local decision without the database check. The fare is the current
                            // period fare from getNormalFare, and entry succeeds ("S", "OM") only
                            // when the balance is strictly greater. For example, fare 3500 with
                            // balance 3500 gives "F", "LB".
                            if (!validate_data_boo) {
                                sp_check_gatein = true;

                                int NormalFareManual = getNormalFare();

                                checkIn = sp_ex.new sp_gatein_resp();
                                checkIn.card_type_id_int = issuerCardType.get(reader_ex.tj_partner.first_CI.CardIssuer).toString();
                                checkIn.deduct_gate_in_boo = true;
                                checkIn.normal_fare_int = NormalFareManual;
                                checkIn.fare_int = NormalFareManual;
                                checkIn.write_boo = false;
                                checkIn.free_service_boo = false;
                                checkIn.jaklingko_fare_accumulation_int = 0;
                                checkIn.minimum_balance_int = 0;
                                if (reader_ex.tj_partner.first_CI.CardBalance > NormalFareManual) {
                                    checkIn.deduct_boo = true;
                                    checkIn.status_var = "S";
                                    checkIn.desc_var = "OM";
                                } else {
                                    checkIn.deduct_boo = false;
                                    checkIn.status_var = "F";
                                    checkIn.desc_var = "LB";
                                }
                            } else if (checkInLc == null) {
                                checkIn = sp_ex.new sp_gatein_resp();
                                sp_check_gatein = sp_ex.sp_check_gate_in(reader_ex.tj_partner, checkIn, read_partner == 0);
                            } else if (in_lc.card_number.equals(reader_ex.tj_partner.card_number)) {
                                textShow.append("[IN] SET BUFFER LOST CONTACT " + checkInLc + "\n");
                                checkIn = checkInLc;
                                sp_check_gatein = true;
                                reader_ex.tj_partner = in_lc;
                            } else {
                                checkIn = sp_ex.new sp_gatein_resp();
                                sp_check_gatein = sp_ex.sp_check_gate_in(reader_ex.tj_partner, checkIn, read_partner == 0);
                                checkInLc = null;
                                in_lc = null;
                            }
                            
                            sw.stop();

                            // A failed check is recorded as "F"/"SP" and shown as a problem, and
                            // the method returns without any deduction.
                            if (!sp_check_gatein) {
                                checkIn.status_var = "F";
                                checkIn.desc_var = "SP";
                                sp_ex.sp_trx_gatein(checkIn, reader_ex.tj_partner, (int) proc.getElapsedTime());
                                textShow.append("[IN] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                                class_access_file.Log_card_access(textShow.toString());
                                ReaderLCDUpdateInfo(true,"","MASALAH","TUNGGU BEBERAPA MENIT","ATAU NAIK BERIKUTNYA", "TERIMAKASIH", "ERR : 123456789");
                                return false;
                                
                            } else {
                                textShow.append("[IN] SP CHECK IN " + sw.getElapsedTime() + " ms\n");
                                textShow.append("[IN] STATUS | DESC : " + checkIn.status_var + " | " + checkIn.desc_var + "\n");
                                textShow.append("[IN] IsDD   | IsWR : " + checkIn.deduct_boo + " | " + checkIn.write_boo + "\n");
                            }
                            
                            // Only a successful check may deduct or write.
                            if (checkIn.status_var.equalsIgnoreCase("S")) {
                                if (checkIn.deduct_boo) {
                                    deduct = 0;
                                    // The deduct amount is the response fare; a fare of 0 leaves
                                    // it at 0.
                                    if (checkIn.fare_int != 0) {
                                        deduct = checkIn.fare_int;
                                    }
                                    //no deduct again when resuming a lost-contact transaction
                                    if (in_lc == null) {
                                        sw = new StopWatch(true);
                                        deductIsSuccess = reader_ex.deductcard(reader_in, deduct);
                                        sw.stop();

                                        textShow.append("[IN] DEDUCT Rp." + deduct + " " + ((deductIsSuccess == 0) ? "SUKSES " : "GAGAL [" + Integer.toUnsignedString(deductIsSuccess, 16) + "] ") + sw.getElapsedTime() + " ms\n");
                                        if (deductIsSuccess != 0) {
                                            // Result 32833 returns at once. Nothing is recorded
                                            // and the card number stays stored, so the card must
                                            // be lifted and tapped again.
                                            if (deductIsSuccess == 32833) {
                                                textShow.append("[IN] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                                                class_access_file.Log_card_access(textShow.toString());
                                                ReaderLCDUpdateInfo(true,"","MASALAH","TAP KEMBALI","","TERIMAKASIH", "ERR : 123456789");
                                                return false;
                                            } else {
                                                checkIn.status_var = "F";
                                                // Maps the deduct result to a description: 1 gives
                                                // "D", 2 to 9 give "D2" to "D9", and anything else
                                                // gives "D0". The display mapping below tests "D2",
                                                // "D3" and "D4" before the generic leading-"D" test.
                                                checkIn.desc_var = "D" + ((deductIsSuccess == 1) ? "" : (deductIsSuccess <= 9 && deductIsSuccess >= 1) ? Integer.toUnsignedString(deductIsSuccess) : "0");
                                                checkIn.desc_notifications_var = deductIsSuccess == 2 ? " DALAM JEDA TRX " : "  GAGAL POTONG        SALDO        TAP KEMBALI  ";
                                            }
                                        }
                                    }
                                }

                                // The write runs only if the deduction did not turn the status to
                                // "F".
                                if (checkIn.status_var.equalsIgnoreCase("S")&& checkIn.write_boo) {

                                    sw = new StopWatch(true);
                                    // Direction 1 marks an entry write; the reset flag and the
                                    // fare accumulation come from the check response.
                                    boolean writeIsSuccess = reader_ex.write_card(reader_in, 1, checkIn.reset_first_gate_in_boo, checkIn.jaklingko_fare_accumulation_int);
                                    sw.stop();
                                    textShow.append("[IN] " + (writeIsSuccess ? "SUKSES" : "GAGAL") + " TULIS KARTU " + sw.getElapsedTime() + " ms\n");
                                    // A failed write keeps a copy of the still-successful response
                                    // and the card data for a later retry, then marks this attempt
                                    // "F"/"WF".
                                    if (!writeIsSuccess) {
                                        //keep the response for a lost-contact retry
                                        checkInLc = sp_ex.new sp_gatein_resp(checkIn);
                                        in_lc = reader_ex.tj_partner;
                                        checkIn.status_var = "F";
                                        checkIn.desc_var = "WF";
                                    } 
                                }
                            }
                            
                            textShow.append("[IN] END BALANCE  : " + reader_ex.tj_partner.card_balance + "\n");
                            textShow.append("[IN] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                            
                            // On success the entry side takes the lock. A resumed transaction is
                            // marked "AC" and its buffer cleared. A success without deduction gets
                            // the transaction code "01_" + TID + "_" + MID + "_" + card number +
                            // "_" + tap time as yyyyMMddHHmmss.
                            if (checkIn.status_var.equalsIgnoreCase("S")) {
                                processIsOnProgress = 1;
                                if (in_lc != null) {
                                    checkIn.desc_var = "AC"; //indikator lost contact tapin
                                    checkInLc = null;
                                    in_lc = null;
                                } else if (!checkIn.deduct_boo) {
                                    reader_ex.tj_partner.card_trx_transcode = "01_"+reader_ex.tj_partner.card_trx_TID+"_"+reader_ex.tj_partner.card_trx_MID+"_"+reader_ex.tj_partner.card_number+"_"+Util.DateToString(waktu_in, "yyyyMMddHHmmss");
                                }
                            }
                            sw = new StopWatch(true);
                            // Every outcome that reaches this point is recorded, together with the
                            // elapsed processing time in ms.
                            sp_ex.sp_trx_gatein(checkIn, reader_ex.tj_partner, (int) proc.getElapsedTime());
                            sw.stop();
                            textShow.append("\n[IN] REPORT IN " + sw.getElapsedTime() + " ms");
                            sw = new StopWatch(true);
                            class_access_file.Log_card_access(textShow.toString());
                            sw.stop();
                            System.out.println("[IN] LOGGING " + sw.getElapsedTime() + " ms");
                            
                            // Success updates the jedaTrx state, opens the entry side and shows
                            // the success screen: notifId 1 for "FS", 2 for "EX", otherwise the
                            // fare screen.
                            if (checkIn.status_var.equalsIgnoreCase("S")) {
                                waktuSukses_in = new Date();
                                nomerKartuSukses_in = reader_ex.tj_partner.card_number;
                                
                                sw = new StopWatch(true);
                                controller.IsOpen(1);
                                sw.stop();
                                System.out.println("[IN] OPENGATE " + sw.getElapsedTime() + " ms");

                                sw = new StopWatch(true);
                                int notifId = 0;
                                if(checkIn.desc_var.equalsIgnoreCase("FS")) notifId = 1;
                                if(checkIn.desc_var.equalsIgnoreCase("EX")) notifId = 2;

                                ReaderLCDSuksesIn(checkIn.desc_var.equalsIgnoreCase("FS"),
                                    Integer.parseInt(reader_ex.tj_partner.getCardType),
                                    deduct,
                                    Integer.parseInt(reader_ex.tj_partner.card_balance),
                                    Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"),
                                    notifId);
                                sw.stop();
                                System.out.println("[IN] SHOW DISPLAY NOTIF " + sw.getElapsedTime() + " ms");
                            } else {
                                sw = new StopWatch(true);
                                // Maps refusal codes to screens. Order matters: "DS" and "D2" to
                                // "D4" are tested before the generic test on a leading "D", which
                                // would otherwise catch them. Unknown codes show
                                // desc_notifications_var and the code itself.
                                if(checkIn.desc_var.equalsIgnoreCase("NA")){
                                    ReaderLCDUpdateInfo(true,"","GAGAL PROSES KARTU","TIDAK TERSEDIA","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkIn.desc_var.equalsIgnoreCase("LB")){
                                    ReaderLCDUpdateInfo(true,"","SALDO KURANG","SILAKAN ISI SALDO","", "TERIMAKASIH", "");
                                }else if(checkIn.desc_var.equalsIgnoreCase("PN")){
                                    ReaderLCDUpdateInfo(true,"","MASALAH","PENALTI KARTU","", "ATURAN "+name_moda(0), "00003");
                                }else if(checkIn.desc_var.equalsIgnoreCase("AI")){
                                    ReaderLCDUpdateInfo(true,"","KARTU SUDAH DI","GUNAKAN","SILAKAN TUNGGU", "ATAU NAIK BERIKUTNYA", "");
                                } else if(checkIn.desc_var.equalsIgnoreCase("ES")){
                                    ReaderLCDUpdateInfo(true,"","KARTU HABIS MASA","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"),"KARTU COMBO MASALAH", "SALDO KURANG", "");
                                }else if(checkIn.desc_var.equalsIgnoreCase("LT")){
                                    ReaderLCDUpdateInfo(true,"","TAP-IN GAGAL","BARU TAP OUT","TUNGGU BEBERAPA MENIT", "ATURAN "+name_moda(0), "");
                                 }else if(checkIn.desc_var.equalsIgnoreCase("ID")){
                                    ReaderLCDUpdateInfo(true,"","TAP-IN GAGAL","TIDAK VALID MASUK","DATA KARTU TIDAK SESUAI", "", "");
                                }else if(checkIn.desc_var.equalsIgnoreCase("DS")){
                                    ReaderLCDUpdateInfo(true,"","MASALAH PADA KARTU","HALTE TIDAK SESUAI","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"), "", "");
                                }else if(checkIn.desc_var.equalsIgnoreCase("IF")){
                                    ReaderLCDUpdateInfo(true,"","MASALAH PADA KARTU","SHIFT TIDAK SESUAI","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"), "", "");
                                }else if(checkIn.desc_var.equalsIgnoreCase("EX")){
                                    ReaderLCDUpdateInfo(true,"","KARTU HABIS MASA ","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"),"", "LAKUKAN PERPANJANGAN", "");
                                }else if(checkIn.desc_var.equalsIgnoreCase("D2")){
                                    ReaderLCDUpdateInfo(true,"","DALAM JEDA TRANSAKSI","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkIn.desc_var.equalsIgnoreCase("D3")){
                                    ReaderLCDUpdateInfo(true,"","TAPCASH BNI","TIDAK AKTIF ["+reader_ex.tj_partner.first_CI.Status+"]","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkIn.desc_var.equalsIgnoreCase("D4")){
                                    ReaderLCDUpdateInfo(true,"","TAPCASH BNI","KARTU HABIS MASA","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"), "", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkIn.desc_var.substring(0, 1).equalsIgnoreCase("D")){
                                    ReaderLCDUpdateInfo(true,"","GAGAL POTONG SALDO","TEMPELKAN KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkIn.desc_var.equalsIgnoreCase("WF")){
                                    ReaderLCDUpdateInfo(true,"","GAGAL PROSES KARTU","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkIn.desc_var.equalsIgnoreCase("NO")){ 
                                    ReaderLCDUpdateInfo(true,"","","  SUDAH MASUK ","","", "");
                                } else { 
                                    ReaderLCDUpdateInfo(true,"","MASALAH","",checkIn.desc_notifications_var,"TERIMAKASIH", "ERR : " + checkIn.desc_var);
                                }
                                sw.stop();
                                System.out.println("[IN] SHOW DISPLAY NOTIF " + sw.getElapsedTime() + " ms");
                            }

                            // SAM re-initialisation follows whenever the response asked for a
                            // deduction, whatever the result, including resumed transactions.
                            if (checkIn.deduct_boo) {
                                reader_ex.reinitSAM_afterdeduct();
                            }
                            
                            System.out.println("[IN] TOTAL ALL PROSES " + proc.getElapsedTime() + " ms");
                            
                            // The pause after a success holds the success screen briefly before
                            // polling continues.
                            if (checkIn.status_var.equals("S")) {
                                Thread.sleep(500);
                                return true;

                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
        }       
        return false;
    }

    /**
     * Exit-side counterpart of in_read_card_restart on reader_out. It uses the gate-out check and
     * record calls, write direction 2, transaction codes starting "02_", exit-specific refusal
     * screens and lock value 2. Returns true only after a successful exit.
     */
    static boolean out_read_card_restart() throws InterruptedException{
        StringBuilder textShow = new StringBuilder();
        StopWatch proc = new StopWatch(true);
        StopWatch sw = new StopWatch(true);
        int readcard_out_int = -1;
        
        // Reads only when no other side holds the lock.
        if (processIsOnProgress == 0 || processIsOnProgress == 2){
            //Read Card
            readcard_out_int = reader_ex.read_card(reader_out);
            
        }
        sw.stop();  
        
        // -10 resets communication for the exit reader only.
        if (readcard_out_int == -10){
            reader_ex.reset_comm_reader(false, true, reader_in, reader_out);
            return false;
        }else if(readcard_out_int == -1){
            if (!nomorkartu_out.equals("")) {
                nomorkartu_out = "";
                setLCDReader(0,"");
            }
        }else{
            // Within jedaTrx of any successful exit, the wait message is shown with the balance
            // from the current card data; otherwise a card problem is shown. Nothing is recorded.
            if (readcard_out_int == 8194 || readcard_out_int == 8193){
                Date waktu_out = new Date();
                if (waktuSukses_out.getTime() + class_access_file.config_gate_tj.jedaTrx > waktu_out.getTime()){
                    textShow.append("[OUT] DALAM JEDA TRX [" + proc.getElapsedTime() + " ms]\n");
                    class_access_file.Log_card_access(textShow.toString());
                    ReaderLCDUpdateInfo(false,"","DALAM JEDA TRANSAKSI","TAP KEMBALI","", "TERIMAKASIH", "SISA SALDO RP."+String.format("%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                    return false;
                }else{
                    timeStamp = Datenow.format(new Date());
                    textShow.append("[OUT] GAGAL BACA INFO KARTU [" + Integer.toUnsignedString(readcard_out_int, 16) + "] " + sw.getElapsedTime() + " ms\n");
                    textShow.append("[OUT] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                    class_access_file.Log_card_access(textShow.toString());
                    ReaderLCDUpdateInfo(false,"","MASALAH","PADA KARTU","", "", "");
                    return false;
                }
            }else if(readcard_out_int == 8195){
                // Result 8195 is handled once per card number: checked with partner data unread,
                // recorded as "F"/"RB" and shown as a card problem.
                if(!nomorkartu_out.equalsIgnoreCase(reader_ex.tj_partner.card_number)) {
                    Date waktu_out = new Date();
                    if (waktuSukses_out.getTime() + class_access_file.config_gate_tj.jedaTrx > waktu_out.getTime() && nomerKartuSukses_out.equalsIgnoreCase(reader_ex.tj_partner.card_number)) {
                        textShow.append("[OUT] DALAM JEDA TRX [" + proc.getElapsedTime() + " ms]\n");
                        class_access_file.Log_card_access(textShow.toString());
                        ReaderLCDUpdateInfo(false,"","DALAM JEDA TRANSAKSI","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                        return false;
                    }
                    //log
                    timeStamp =  Datenow.format(new Date());
                    nomorkartu_out = reader_ex.tj_partner.card_number;

                    class_access_db.sp_gateout_resp checkOut = sp_ex.new sp_gateout_resp();
                    sp_ex.sp_check_gateout(reader_ex.tj_partner, checkOut, false);
                    checkOut.shelter_code_gate_in_var = ID_HALTE;
                    checkOut.status_var = "F";
                    checkOut.desc_var = "R"+(readcard_out_int == 8194 ? "N" : "B");

                    sp_ex.sp_trx_gateout(checkOut, reader_ex.tj_partner, (int)proc.getElapsedTime());
                    textShow.append("[OUT] " + timeStamp + " ================================================\n");
                    textShow.append("[OUT] CardNumber  : " + reader_ex.tj_partner.card_number + "\n");
                    textShow.append("[OUT] CardIssuer  : " + reader_ex.tj_partner.card_issuer + "\n");
                    textShow.append("[OUT] GAGAL BACA INFO KARTU [" + Integer.toUnsignedString(readcard_out_int, 16) + "] " + sw.getElapsedTime() + " ms\n");
                    textShow.append("[OUT] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                    class_access_file.Log_card_access(textShow.toString());
                    
                    ReaderLCDUpdateInfo(false,"","MASALAH","PADA KARTU","", "", "");
                    return false;
                }
            }else{
                if (nomorkartu_out.equalsIgnoreCase(reader_ex.tj_partner.card_number)) { //skip, jika masih di kartu sama
                    return false;
                }else{
                    Date waktu_out = new Date();
                    // The window applies only to the card that last exited successfully.
                    if (waktuSukses_out.getTime() + class_access_file.config_gate_tj.jedaTrx > waktu_out.getTime() &&
                            nomerKartuSukses_out.equalsIgnoreCase(reader_ex.tj_partner.card_number)) { //skip, jika dalam jeda trx
                        textShow.append("[OUT] DALAM JEDA TRX [" + proc.getElapsedTime() + " ms]\n");
                        class_access_file.Log_card_access(textShow.toString());
                        ReaderLCDUpdateInfo(false,"","DALAM JEDA TRANSAKSI","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                        return false;
                    }else{
                        timeStamp =  Datenow.format(waktu_out);
                        // Stored before checking, so the same card is not retried until it leaves
                        // the reader.
                        nomorkartu_out = reader_ex.tj_partner.card_number;
                        textShow.append("[OUT] " + timeStamp + " ================================================\n");
                        textShow.append("[OUT] BACA KARTU " + sw.getElapsedTime() + " ms\n");
                        textShow.append("[OUT] CardNumber  : " + reader_ex.tj_partner.card_number + "\n");
                        textShow.append("[OUT] CardIssuer  : " + reader_ex.tj_partner.card_issuer + "\n");
                        textShow.append("[OUT] Balance     : " + reader_ex.tj_partner.card_balance + "\n");
                        textShow.append("[OUT] CardInteropt: " + reader_ex.tj_partner.card_interop + "\n");
                        textShow.append("[OUT] CardExpired : " + reader_ex.tj_partner.card_expired + "\n");
                        
                        if (!read_out) {
                            // In two-way mode the entry reader is notified first.
                            if(status_direction_SP == 3){
                                reader_in.DisplayNotif(2, "");
                            }

                            int read_partner = 1;

                            boolean read_data_boo = false;
                            if (readCard.get(reader_ex.tj_partner.first_CI.CardIssuer) != null) {
                                read_data_boo = readCard.get(reader_ex.tj_partner.first_CI.CardIssuer).read_boo;
                            }
                            if (read_data_boo) {
                                sw = new StopWatch(true);
                                read_partner = reader_ex.read_partner(reader_out);
                                sw.stop();

                                textShow.append("[OUT] " + (read_partner == 0 ? "SUKSES" : "GAGAL") + " BACA DATA KARTU [" + Integer.toUnsignedString(read_partner, 16) + "] " + sw.getElapsedTime() + " ms\n");
                                textShow.append("[OUT] LAST TRX    : " + reader_ex.tj_partner.getTransactionTime + "\n");
                                textShow.append("[OUT] ID IN | OUT : " + reader_ex.tj_partner.getGateInID+ " | " + reader_ex.tj_partner.getGateOutID + "\n");
                                textShow.append("[OUT] TRX TYPE    : "+ reader_ex.tj_partner.first_TJ_data.getTransactionTypeInfo() + "\n");
                                textShow.append("[OUT] PRODUCT ID  : "+ reader_ex.tj_partner.first_TJ_data.getCardTypeInfo() + "\n");
                                textShow.append("[OUT] FIRST IN JLK: "+ reader_ex.tj_partner.getStartJaklingko + "\n");
                                textShow.append("[OUT] FARE ACCUM  : "+ reader_ex.tj_partner.getSubsidyAccumulation + "\n");
                                textShow.append("[OUT] TR_ID|FL_ID : "+ reader_ex.tj_partner.getDeviceID + " | " + reader_ex.tj_partner.getFleetID + "\n");
                                textShow.append("[OUT] CUSTOMER ID : "+ reader_ex.tj_partner.getCustomerID + "\n");

                            }

                            // proses cek status kartu
                            sw = new StopWatch(true);

                            boolean sp_check_gateout = false;
                            class_access_db.sp_gateout_resp checkOut = null;
                            boolean validate_data_boo = true;
                            if (readCard.get(reader_ex.tj_partner.first_CI.CardIssuer) != null) {
                                validate_data_boo = true;
                            }

                            // Local decision branch: exit is allowed without deduction or write,
                            // with status "S" and description "OM".
                            if (!validate_data_boo) {
                                sp_check_gateout = true;
                                checkOut = sp_ex.new sp_gateout_resp();
                                checkOut.card_type_id_int = issuerCardType.get(reader_ex.tj_partner.first_CI.CardIssuer).toString();
                                checkOut.deduct_boo = false;
                                checkOut.deduct_gate_in_boo = false;
                                checkOut.status_var = "S";
                                checkOut.desc_var = "OM";
                                checkOut.normal_fare_int = 0;
                                checkOut.fare_int = 0;
                                checkOut.write_boo = false;
                                checkOut.free_service_boo = false;
                                checkOut.jaklingko_fare_accumulation_int = 0;
                                checkOut.minimum_balance_int = 0;
                            } else if (checkOutLc == null) {
                                checkOut = sp_ex.new sp_gateout_resp();
                                sp_check_gateout = sp_ex.sp_check_gateout(reader_ex.tj_partner, checkOut, read_partner == 0);
                            } else if (out_lc.card_number.equals(reader_ex.tj_partner.card_number)) {
                                textShow.append("[OUT] SET BUFFER LOST CONTACT " + checkOutLc + "\n");
                                checkOut = checkOutLc;
                                sp_check_gateout = true;
                                reader_ex.tj_partner = out_lc;
                            } else {
                                checkOut = sp_ex.new sp_gateout_resp();
                                sp_check_gateout = sp_ex.sp_check_gateout(reader_ex.tj_partner, checkOut, read_partner == 0);
                                checkOutLc = null;
                                out_lc = null;
                            }
                            
                            sw.stop();

                            // A failed check is recorded with this shelter as the exit shelter,
                            // status "F" and description "SP".
                            if (sp_check_gateout == false) {
                                checkOut.shelter_code_gate_out_var = ID_HALTE;
                                checkOut.status_var = "F";
                                checkOut.desc_var = "SP";
                                sp_ex.sp_trx_gateout(checkOut, reader_ex.tj_partner, (int) proc.getElapsedTime());
                                textShow.append("[OUT] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                                class_access_file.Log_card_access(textShow.toString());
                                ReaderLCDUpdateInfo(false,"","MASALAH","TUNGGU BEBERAPA MENIT","ATAU NAIK BERIKUTNYA", "TERIMAKASIH", "ERR : 123456789");
                                return false;
                                
                            } else {
                                textShow.append("[OUT] SP CHECK OUT " + sw.getElapsedTime() + " ms\n");
                                textShow.append("[OUT] STATUS | DESC : " + checkOut.status_var + " | " + checkOut.desc_var + "\n");
                                textShow.append("[OUT] IsDD   | IsWR : " + checkOut.deduct_boo + " | " + checkOut.write_boo + "\n");
                            }

                            if (checkOut.status_var.equalsIgnoreCase("S")) {
                                if (checkOut.deduct_boo) {
                                    int deduct = 0;
                                    if (checkOut.fare_int != 0) {
                                        deduct = checkOut.fare_int;
                                    }
                                    //no deduct again when resuming a lost-contact transaction
                                    if (out_lc == null) {
                                        textShow.append("[OUT] DEDUCT KARTU " + deduct + "\n" );
                                        sw = new StopWatch(true);
                                        int deductIsSuccess = reader_ex.deductcard(reader_out, deduct);
                                        sw.stop();
                                        if (deductIsSuccess != 0) {
                                            // 32833 returns without recording and leaves the card
                                            // number stored.
                                            if (deductIsSuccess == 32833) {
                                                textShow.append("[OUT] GAGAL DEDUCT KARTU ["+ Integer.toUnsignedString(deductIsSuccess, 16) +"] " + sw.getElapsedTime() + " ms\n");
                                                textShow.append("[OUT] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                                                class_access_file.Log_card_access(textShow.toString()); 
                                                ReaderLCDUpdateInfo(false,"","MASALAH","TAP KEMBALI","","TERIMAKASIH", "ERR : 123456789");
                                                return false;
                                            } else {
                                                checkOut.status_var = "F";
                                                // Same mapping as on entry: 1 gives "D", 2 to 9 give
                                                // "D2" to "D9", anything else "D0". A result of 2
                                                // also sets the in-window notification text.
                                                checkOut.desc_var = "D" + ((deductIsSuccess == 1) ? "" : (deductIsSuccess <= 9 && deductIsSuccess >= 1) ? Integer.toUnsignedString(deductIsSuccess) : "0");
                                                checkOut.desc_notifications_var = deductIsSuccess == 2 ? " DALAM JEDA TRX " : "  GAGAL POTONG        SALDO     ";
                                                textShow.append("[OUT] GAGAL DEDUCT KARTU [" + Integer.toUnsignedString(deductIsSuccess, 16) + "] " + sw.getElapsedTime() + " ms\n");
                                            }
                                        } else {
                                            textShow.append("[OUT] SUKSES DEDUCT KARTU " + sw.getElapsedTime() + " ms\n");
                                        }
                                    }
                                } 
                                if (checkOut.status_var.equalsIgnoreCase("S") && checkOut.write_boo) {
                                    sw = new StopWatch(true);
                                    // Direction 2 marks an exit write.
                                    boolean writeIsSuccess = reader_ex.write_card(reader_out, 2, checkOut.reset_first_gate_in_boo, checkOut.jaklingko_fare_accumulation_int);
                                    sw.stop();
                                    // A failed write keeps a copy of the response and the card
                                    // data, and marks this attempt "F"/"WF".
                                    if (!writeIsSuccess) {                                        
                                        //keep the response for a lost-contact retry
                                        checkOutLc = sp_ex.new sp_gateout_resp(checkOut);
                                        out_lc = reader_ex.tj_partner;
                                        checkOut.status_var = "F";
                                        checkOut.desc_var = "WF";
                                        checkOut.desc_notifications_var = "KARTU BERMASALAH";
                                        textShow.append("[OUT] GAGAL TULIS KARTU "+sw.getElapsedTime() + " ms\n");
                                    } else {
                                        textShow.append("[OUT] SUKSES TULIS KARTU " + sw.getElapsedTime() + " ms\n");
                                    }
                                }
                            }
                            
                            textShow.append("[OUT] END BALANCE  : " + reader_ex.tj_partner.card_balance + "\n");
                            textShow.append("[OUT] PROSES TOTAL " + proc.getElapsedTime() + " ms\n");
                            // Success takes the exit lock. Resumed transactions become "AC" and
                            // clear the buffer; successes without deduction get a "02_"
                            // transaction code built like the entry one.
                            if (checkOut.status_var.equals("S")) {
                                processIsOnProgress = 2;
                                if (out_lc != null) {
                                    checkOut.desc_var = "AC"; //indikator lost contact
                                    checkOutLc = null;
                                    out_lc = null;
                                } else if (!checkOut.deduct_boo) {
                                    reader_ex.tj_partner.card_trx_transcode = "02_"+reader_ex.tj_partner.card_trx_TID+"_"+reader_ex.tj_partner.card_trx_MID+"_"+reader_ex.tj_partner.card_number+"_"+Util.DateToString(waktu_out, "yyyyMMddHHmmss");
                                }
                            }
                            // The outcome is recorded before the log entry is written and before
                            // the gate opens.
                            sp_ex.sp_trx_gateout(checkOut, reader_ex.tj_partner, (int) proc.getElapsedTime());
                            class_access_file.Log_card_access(textShow.toString());
                        
                            if (checkOut.status_var.equals("S")){
                                // The window starts at the tap time taken before processing,
                                // whereas the entry side uses the time after processing.
                                waktuSukses_out = waktu_out;
                                nomerKartuSukses_out = reader_ex.tj_partner.card_number;
                                controller.IsOpen(2);
                                ReaderLCDSuksesOut(checkOut.desc_var.equalsIgnoreCase("FS") , 
                                        Integer.parseInt(reader_ex.tj_partner.getCardType),
                                        Integer.parseInt(reader_ex.tj_partner.card_balance),
                                        Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"));
                            } else {
                                // Exit refusal screens. "DS" and "D2" are tested before the
                                // generic leading-"D" test, which would otherwise catch them.
                                if(checkOut.desc_var.equalsIgnoreCase("NA")){
                                    ReaderLCDUpdateInfo(false,"","GAGAL PROSES KARTU","TIDAK TERSEDIA","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkOut.desc_var.equalsIgnoreCase("LB")){
                                    ReaderLCDUpdateInfo(false,"","SALDO KURANG","SILAKAN ISI SALDO","", "TERIMAKASIH", "");
                                }else if(checkOut.desc_var.equalsIgnoreCase("PN")){
                                    ReaderLCDUpdateInfo(false,"","MASALAH","PENALTI KARTU","", "ATURAN "+name_moda(0), "00003");
                                }else if(checkOut.desc_var.equalsIgnoreCase("AO")){
                                    ReaderLCDUpdateInfo(false,"","KARTU SUDAH KELUAR","SILAKAN TUNGGU","", "ATURAN "+name_moda(0), "00001");
                                }else if(checkOut.desc_var.equalsIgnoreCase("NI")){
                                     ReaderLCDUpdateInfo(false,"","MASALAH","KARTU BELUM TAP-IN","", "ATURAN "+name_moda(0), "00002");
                                }else if(checkOut.desc_var.equalsIgnoreCase("EX")){
                                    ReaderLCDUpdateInfo(false,"","KARTU HABIS MASA","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"),"", "LAKUKAN PERPANJANGAN", "");
                                }else if(checkOut.desc_var.equalsIgnoreCase("ID")){
                                    ReaderLCDUpdateInfo(false,"","TAP-OUT GAGAL","TIDAK VALID KELUAR","DATA KARTU TIDAK SESUAI", "", "");
                                }else if(checkOut.desc_var.equalsIgnoreCase("DS")){
                                    ReaderLCDUpdateInfo(false,"","MASALAH PADA KARTU","HALTE TIDAK SESUAI","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"), "", "");
                                }else if(checkOut.desc_var.equalsIgnoreCase("IF")){
                                    ReaderLCDUpdateInfo(false,"","MASALAH PADA KARTU","SHIFT TIDAK SESUAI","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"), "", "");
                                }else if(checkOut.desc_var.equalsIgnoreCase("ES")){
                                    ReaderLCDUpdateInfo(false,"","KARTU HABIS MASA","BERLAKU s/d "+Util.DateToString(reader_ex.tj_partner.first_CI.getCardExpiredDate(), "dd-MM-yy"),"KARTU COMBO MASALAH", "SALDO KURANG", "");
                                }else if(checkOut.desc_var.equalsIgnoreCase("D2")){
                                    ReaderLCDUpdateInfo(false,"","DALAM JEDA TRANSAKSI","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkOut.desc_var.substring(0, 1).equalsIgnoreCase("D")){
                                    ReaderLCDUpdateInfo(false,"","GAGAL POTONG SALDO","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkOut.desc_var.equalsIgnoreCase("WF")){
                                    ReaderLCDUpdateInfo(false,"","GAGAL PROSES KARTU","TAP KEMBALI","", "TERIMAKASIH", String.format("SISA SALDO RP.%,9d",Integer.parseInt(reader_ex.tj_partner.card_balance)));
                                }else if(checkOut.desc_var.equalsIgnoreCase("AE")){
                                    ReaderLCDUpdateInfo(false,"","","  SUDAH KELUAR","","", "");
                                }else{ 
                                    ReaderLCDUpdateInfo(false,"","MASALAH","TUNGGU BEBERAPA MENIT",checkOut.desc_notifications_var,"TERIMAKASIH", "ERR : " + checkOut.desc_var);
                                }
                            }

                            //reinit SAM
                            if (checkOut.deduct_boo) {
                                reader_ex.reinitSAM_afterdeduct();
                            }
                            if (checkOut.status_var.equals("S")){
                                Thread.sleep(500);
                                return true;
                            }else{
                                return false;
                            }
                        }
                    }
                }
            }    
        }
        return false;
    }
    
    //fare of the normal-fare period that contains the current time, 0 if none
    static int getNormalFare(){
        // Returns the fare of the first period in normalFare whose times strictly enclose the
        // current time of day, or 0 when none does. The current time and the period bounds are all
        // parsed as HH:mm:ss only, so they compare on the same day.
        Date trans = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        try {
            trans = sdf.parse(sdf.format(trans));
        } catch (ParseException ex) {
            Logger.getLogger(transjakarta_gate.class.getName()).log(Level.SEVERE, null, ex);
        }
        for (int i=0 ; i<normalFare.size(); i++){
            Date start_tim = new Date();
            Date end_tim = new Date();
            try {
                start_tim = sdf.parse(normalFare.get(i).start_time_on_tim);
                end_tim = sdf.parse(normalFare.get(i).end_time_on_tim);
                // Boundaries are excluded: for a period 05:00:00–09:00:00, 07:30:00 returns its
                // fare while 05:00:00 or 09:00:00 does not. A period whose times fail to parse is
                // logged and skipped.
                if (trans.after(start_tim) && trans.before(end_tim)){
                    return normalFare.get(i).fare_int;
                }
            } catch (ParseException ex) {
                Logger.getLogger(transjakarta_gate.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return 0;
    }
    
    /**
     * Set when a QR gate request on that side timed out. The ticket kept in dataQR_*_BEFORE is
     * then used to recognise a repeated scan of the same ticket.
     */
    static Boolean timeout_QR_in = false;
    /**
     * Ticket of the last gate-in request not yet confirmed; it goes back to "" once a request
     * succeeds.
     */
    static String dataQR_IN_BEFORE = "";
    static Boolean timeout_QR_out = false;
    static String dataQR_OUT_BEFORE = "";
    
    /**
     * Looks up the LCD text for a result code and lays its four descriptions out as 16-character
     * rows. Direction 1 or 2 shows them on one side with the in-use text on the other, and 3 shows
     * them on both. The log entry is labelled IN only for direction 1.
     */
    static void show_tolcd(int number,int dir){
        class_util_lcdcontent_data data = class_util_lcdcontent.call_func_list(String.valueOf(number));
        String text = String.format("%-16s%-16s%-16s%-16s", data.code_description_1, data.code_description_2, data.code_description_3, data.code_description_4);
        setLCDReader(dir,text);
        if(dir == 1){
            printtext("[QR][IN] Dat ; " + data.code + " | "+ data.code_note +" | "+ data.relogin);
        }else{
            printtext("[QR][OUT] Dat ; " + data.code + " | "+ data.code_note +" | "+ data.relogin);
        }
    }
    //QR
    static boolean decrypt_stat = false;
    /**
     * Side of the QR scan being processed (1 entry, 2 exit). show_tolcd and the login timeout
     * message use it, so it keeps its value after the scan.
     */
    static int status_dir = 0;
    /**
     * Handles a pending entry scan. It is rejected when messages are not loaded, another side
     * holds the lock, the prefix is not "TJ", the text is under 60 characters, or the last "|"
     * field, read as epoch milliseconds, is past. Otherwise the code is decrypted and sent for
     * gate-in through the API under one time limit; success opens the entry side and takes lock 3.
     */
    static boolean read_qr_in() throws Exception{
        if(!qr_in.CodeInReceived.equals("")){
            status_dir = 1;
            printtext("Gate In : " + qr_in.CodeInReceived);
            if(!baca_config_qr){
                show_tolcd(6,status_dir);
                qr_in.CodeInReceived = "";
                return false;
            }
            
            // Lock 3 lets consecutive scans through, while a card success on either side blocks
            // scans until it is released.
            if (processIsOnProgress != 0 && processIsOnProgress != 3) {
                System.out.println("[QR][IN] LAST TRANSACTION IS ON ANOTHER BISPRO");
                qr_in.CodeInReceived = "";
                return false;
            }
            
            String qr_received = qr_in.CodeInReceived;
            // The scan is split on "|"; the first field must be "TJ" (ignoring case) and the last
            // is the expiry.
            String[] qr_split = qr_received.split("\\|");      
            
            // An expiry field that does not parse gives 0, the epoch start, so the scan counts as
            // expired if it passes the other checks.
            Date dt_qr_expire= new Date(class_utilization.parseToLong(qr_split[qr_split.length - 1],0l));
            Date dt_now = new Date();
            if (!qr_split[0].equalsIgnoreCase("TJ")){
                show_tolcd(7,status_dir);
                System.out.println("[QR][IN] Prefix tidak sesuai ["+ qr_in.CodeInReceived.length() +"] " + qr_in.CodeInReceived + " | "+ qr_split[0]);
                qr_in.CodeInReceived = "";
                
                return false;
            }else if (qr_in.CodeInReceived.length() < 60){
                show_tolcd(7,status_dir);
                System.out.println("[QR][IN] Format Data Error ["+ qr_in.CodeInReceived.length() +"] " + qr_in.CodeInReceived + " | "+ qr_split[0]);
                qr_in.CodeInReceived = "";
                return false;
            }else if (dt_now.getTime() > dt_qr_expire.getTime()) {
                show_tolcd(5,status_dir);
                printtext("[QR][IN] QR Expired ["+ qr_received.length() +"] "+ qr_received + " Now : "+ dt_now.getTime()+ " | QR :" + dt_qr_expire.getTime());
                qr_in.CodeInReceived = "";
                return false;
            }
            
            // Cleared before the API work so a scan is never processed twice.
            qr_in.CodeInReceived = "";
            
            reader_in.DisplayNotif(1, "");
            reader_out.DisplayNotif(2, "");
            // Cleared before the runnable, which sets it true as its first step; a timeout before
            // that step leaves it false.
            decrypt_stat = false;
            try{
                // The whole decode and gate-in exchange gets one and a half times the HTTP timeout
                // in whole seconds: 10 gives 15 s, and 5 gives 5 + 2 = 7 s.
                class_thread_timeout.runWithTimeout(new Runnable() {
                public void run() {
                    decrypt_stat = true;
                    StopWatch sw = new StopWatch(true);
                    class_access_api.qr_encryption enc_qr = new class_access_api.qr_encryption();
                    enc_qr.send.encrypted_qr = qr_received;
                    StringBuilder pesan = new StringBuilder();
                    // DecodeQR returns 0 on success. On any other result, a relogin runs first
                    // when that code's LCD entry asks for it, and the decode is always tried once
                    // more. A failed relogin clears decrypt_stat, so the gate call is skipped even
                    // if the second decode succeeds.
                    int gt = class_access_api.DecodeQR(enc_qr,pesan); 
                    printtext("[IN][DEC] : "+pesan.toString());
                    class_util_lcdcontent_data data_respon_decrypt = class_util_lcdcontent.call_func_list(String.valueOf(gt));
                            
                    if (gt != 0){
                        if (data_respon_decrypt.relogin == 1){
                            if (!login_api()){
                                show_tolcd(2,status_dir);
                                decrypt_stat = false;
                            }
                        }
                        gt =  class_access_api.DecodeQR(enc_qr,pesan);
                        if (gt != 0){
                            show_tolcd(gt,status_dir);
                            decrypt_stat = false;
                        }
                    }
                    sw.stop();
                    System.out.println("[IN][QR] Hit API Gatein : " + sw.getElapsedTime() + " ms");
                    if (decrypt_stat) {
                        class_access_api.Gate Gate = new class_access_api.Gate();
                        Gate.send.terminal_code = ID_GATE;
                        // The ticket sent for gate-in comes from the decode response, not from the
                        // scanned text.
                        Gate.send.ticket_qr = enc_qr.received.ticket_qr;
                        // The previous pending ticket is kept aside before this ticket becomes
                        // pending, so a repeat of a timed-out ticket can be recognised below.
                        String ticket_timeout = dataQR_IN_BEFORE; //the ticket whose request timed out before
                        dataQR_IN_BEFORE = Gate.send.ticket_qr;

                        pesan = new StringBuilder();
                        gt = class_access_api.Gate_in(Gate,pesan); 
                        printtext("[IN][VAL] : "+pesan.toString());
                
                        // On 0 the code shows message 3, opens the entry side, takes the lock, and
                        // clears the pending ticket and the timeout flag.
                        if (gt == 0){ 
                            show_tolcd(3,status_dir);
                    
                            try {
                                controller.IsOpen(1);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(transjakarta_gate.class.getName()).log(Level.SEVERE, null, ex);
                            }  

                            processIsOnProgress = 3;
                            decrypt_stat = true;

                            //if Success clear zone
                            dataQR_IN_BEFORE = "";
                            timeout_QR_in = false;
                        }else if(gt == 132){
                            //same ticket that timed out before: treat as already passed
                            if(timeout_QR_in && ticket_timeout.equals(Gate.send.ticket_qr)){
                                // Result 132 right after a timeout, for the very same ticket, is
                                // handled as a completed entry: the gate opens, state is cleared
                                // and the run ends here.
                                show_tolcd(3,status_dir);
                    
                                try {
                                    controller.IsOpen(1);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(transjakarta_gate.class.getName()).log(Level.SEVERE, null, ex);
                                }  

                                processIsOnProgress = 3;
                                decrypt_stat = true;

                                //if Success clear zone
                                dataQR_IN_BEFORE = "";
                                timeout_QR_in = false;

                                class_access_file.Log_card_access("[QR][IN] Handle Timeout Already GateIN Success");
                                return;
                            }
                            // Any other 132 restores the earlier pending ticket, so a later retry
                            // of the timed-out ticket can still match it.
                            dataQR_IN_BEFORE = ticket_timeout;
                            show_tolcd(gt,status_dir);
                            decrypt_stat = false;
                        }else{
                            // 404 sets the timeout flag and leaves this ticket pending; other
                            // codes show their message without touching the flag.
                            if (gt == 404){
                                printtext("[OUT][TMO_IN][API] " + class_access_api.HTTP_REQUEST_TIMEOUT);
                                timeout_QR_in = true;
                            }
                            show_tolcd(gt,status_dir);
                            decrypt_stat = false;
                        }
                        
                    }  
                }
                },class_access_api.HTTP_REQUEST_TIMEOUT + (class_access_api.HTTP_REQUEST_TIMEOUT/2), TimeUnit.SECONDS);
            }catch(TimeoutException e){
                // The whole exchange ran past its limit: message 404, failure and the timeout
                // flag. The ticket is pending only if the runnable had already stored it.
                printtext("[OUT][TMO_IN] : " + class_access_api.HTTP_REQUEST_TIMEOUT);
                show_tolcd(404,status_dir);
                decrypt_stat = false;
                timeout_QR_in = true;
            }

            // After a failure, clears any scan that arrived in the meantime.
            if(decrypt_stat== false){
                qr_in.CodeInReceived = "";
                return false;
            }
        }
        // With no pending scan this returns the decrypt_stat left by an earlier call; the main
        // loop does not use the result.
        return (decrypt_stat);
    }
    
   /**
    * Exit counterpart of read_qr_in. It runs the same checks and exchange with Gate_out, shows
    * message 4 on success, treats result 133 as the repeated timed-out ticket, opens the exit side
    * and takes lock 3.
    */
   static boolean read_qr_out() throws Exception{
        if(!qr_out.CodeOutReceived.equals("")){
            status_dir = 2;
            printtext("Gate Out : " + qr_out.CodeOutReceived);
            if(!baca_config_qr){
                show_tolcd(6,status_dir);
                qr_out.CodeOutReceived = "";
                return false;
            }
            
            if (processIsOnProgress != 0 && processIsOnProgress != 3) {
                System.out.println("[QR][OUT] LAST TRANSACTION IS ON ANOTHER BISPRO");
                qr_out.CodeOutReceived = "";
                return false;
            }
            String qr_received = qr_out.CodeOutReceived;
            String[] qr_split = qr_received.split("\\|");      
            // The last "|" field is read as epoch milliseconds; unparseable text gives 0 and an
            // expired result.
            String qr_expire = qr_split[qr_split.length - 1];
            Date dt_qr_expire= new Date(class_utilization.parseToLong(qr_expire,0l));
            if (!qr_split[0].equalsIgnoreCase("TJ")){
                show_tolcd(7,status_dir);
                System.out.println("[QR][OUT] Prefix tidak sesuai ["+ qr_out.CodeOutReceived.length()+"] " + qr_out.CodeOutReceived+ " | "+ qr_split[0]);
                qr_out.CodeOutReceived = "";
                return false;
            }else if (qr_out.CodeOutReceived.length() < 60){
                show_tolcd(7,status_dir);
                System.out.println("[QR][OUT] Format Data Error ["+ qr_out.CodeOutReceived.length() +"] " + qr_out.CodeOutReceived + " | "+ qr_split[0]);
                qr_out.CodeOutReceived = "";
                return false;
            }
            Date dt_now = new Date();
            // Expiry is tested only after the prefix and length checks pass.
            if (dt_now.getTime() > dt_qr_expire.getTime()){
                show_tolcd(5,status_dir);
                printtext("[QR][OUT] QR Expired ["+ qr_received.length()+"] " + qr_received+ " Now : "+ dt_now.getTime()+ " | QR :"+ dt_qr_expire.getTime());
                qr_out.CodeOutReceived = "";
                return false;
            }
            
            qr_out.CodeOutReceived = "";
            
            reader_in.DisplayNotif(1, "");
            reader_out.DisplayNotif(2, "");
            
            try{
                // Same limit as on entry: HTTP_REQUEST_TIMEOUT plus half of it, in whole seconds.
                class_thread_timeout.runWithTimeout(new Runnable() {
                public void run() {
                    decrypt_stat = true;
                    StopWatch sw = new StopWatch(true);
                    class_access_api.qr_encryption enc_qr = new class_access_api.qr_encryption();
                    enc_qr.send.encrypted_qr = qr_received;
                    StringBuilder pesan = new StringBuilder();
                    int gt = class_access_api.DecodeQR(enc_qr,pesan); 
                    printtext("[OUT][DEC] : "+pesan.toString());
                    class_util_lcdcontent_data data_respon_decrypt = class_util_lcdcontent.call_func_list(String.valueOf(gt));
                            
                    if (gt != 0){
                        if (data_respon_decrypt.relogin == 1){
                            if (!login_api()){
                                show_tolcd(2,status_dir);
                                decrypt_stat = false;
                            }
                        }
                        gt =  class_access_api.DecodeQR(enc_qr,pesan);
                        if (gt != 0){
                            show_tolcd(gt,status_dir);
                            decrypt_stat = false;
                        }
                    }
                    sw.stop();
                    System.out.println("[OUT][QR] Hit API Gatein : " + sw.getElapsedTime() + " ms");
                    if (decrypt_stat) {
                        class_access_api.Gate Gate = new class_access_api.Gate();
                        Gate.send.terminal_code = ID_GATE;
                        Gate.send.ticket_qr = enc_qr.received.ticket_qr;
                        // Clears CodeOutReceived again after decoding, so a code scanned during
                        // the decode is dropped.
                        qr_out.CodeOutReceived = "";
                        // Keeps the previous pending ticket to recognise a repeated timed-out
                        // ticket.
                        String ticket_timeout = dataQR_OUT_BEFORE; //the ticket whose request timed out before
                        dataQR_OUT_BEFORE = Gate.send.ticket_qr;

                        pesan = new StringBuilder();
                        gt = class_access_api.Gate_out(Gate,pesan);
                        printtext("[OUT][VAL] : "+pesan.toString());
                            
                        // On success the code shows message 4, opens the exit side, takes the QR
                        // lock, and clears the pending ticket and flag.
                        if (gt == 0){
                            show_tolcd(4,status_dir);
                            try {
                                controller.IsOpen(2);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(transjakarta_gate.class.getName()).log(Level.SEVERE, null, ex);
                            } 

                            processIsOnProgress = 3;
                            decrypt_stat = true;

                            //if Success clear zone
                            dataQR_OUT_BEFORE = "";
                            timeout_QR_out = false;
                        }else if(gt == 133){
                            //same ticket that timed out before: treat as already passed
                            if(timeout_QR_out && ticket_timeout.equals(Gate.send.ticket_qr)){
                                // Result 133 for the same ticket right after a timeout is handled
                                // as a completed exit.
                                show_tolcd(4,status_dir);

                                try {
                                    controller.IsOpen(2);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(transjakarta_gate.class.getName()).log(Level.SEVERE, null, ex);
                                }

                                processIsOnProgress = 3;
                                decrypt_stat = true;

                                //if Success clear zone
                                dataQR_OUT_BEFORE = "";
                                timeout_QR_out = false;

                                class_access_file.Log_card_access("[QR][OUT] Handle Timeout Already Gateout Success");
                                return;
                            }

                            // Otherwise the earlier pending ticket is restored.
                            dataQR_OUT_BEFORE = ticket_timeout;
                            show_tolcd(gt,status_dir);
                            decrypt_stat = false;
                        }else{
                            // 404 marks the timeout and leaves this ticket pending.
                            if (gt == 404){
                                printtext("[OUT][TMO_OUT][API] " + class_access_api.HTTP_REQUEST_TIMEOUT);
                                timeout_QR_out = true;
                            }
                            show_tolcd(gt,status_dir);
                            decrypt_stat = false;
                        }
                        
                    }
                }
            },class_access_api.HTTP_REQUEST_TIMEOUT + (class_access_api.HTTP_REQUEST_TIMEOUT/2), TimeUnit.SECONDS);
            }catch(TimeoutException e){
                // The exchange ran past its limit: message 404 on the exit side, failure and the
                // timeout flag.
                printtext("[OUT][TMO_OUT] " + class_access_api.HTTP_REQUEST_TIMEOUT);
                show_tolcd(404,status_dir);
                decrypt_stat = false;
                timeout_QR_out = true;
            }
            
            if(decrypt_stat== false){
                return false;
            }
        }
        // Returns the earlier decrypt_stat when no scan is pending.
        return (decrypt_stat);
    }
   
    /**
     * Time of the last reader status check; it is also reset when device setup sends a monitoring
     * report.
     */
    static Date LastReportDeviceMon = new Date();
    /**
     * Counts status checks. Every 20th check sends a monitoring report, which at one check per 3 s
     * or more is about once a minute or less often.
     */
    static int loopDeviceMon = 0;
    //reader status check every 3 s, device monitoring report every 20th check
    public static void intervalDeviceMon(){
        // Called on every main-loop pass; does nothing until more than 3000 ms have passed since
        // the last check.
        long time = new Date().getTime();
        if (LastReportDeviceMon.getTime() + 3000 < time){
            
            loopDeviceMon ++;
            
            //check status reader
            reader_ex.checkReaderStatus(reader_in, reader_out);
            if (loopDeviceMon >= 20){
                loopDeviceMon = 0;
                mon_socket.MonitoringDevice(
                ID_GATE,ID_HALTE,
                reader_ex.reader_in_status,
                reader_ex.reader_out_status, 
                (qr_in.IsConnect? 0 : 1),
                (qr_out.IsConnect? 0 : 1),
                reader_ex.status_sam.MANDIRI, 
                reader_ex.status_sam.BRI, 
                reader_ex.status_sam.DKI, 
                reader_ex.status_sam.BNI, 
                reader_ex.status_sam.BCA,
                reader_ex.status_sam.MEGA);
            }                                

            LastReportDeviceMon = new Date();  
        }
    }
    
    /**
     * Time of the last LCD message or menu draw; setLCDReader waits 2500 ms from it before
     * redrawing the menu.
     */
    static Date LastLCDChange = new Date();
    /**
     * Time of the last clock-row update.
     */
    static Date LastLCDTimeChange = new Date();
    
    /**
     * Fare shown on the menu and on the regular entry success screen; a change forces a full menu
     * redraw.
     */
    static int NormalFare = 0;

    //-1 : full redraw, 0 : main menu, 1 : in success, 2 : out success, 3 : message, 4 : info
    static int LCDView = -1;
    
    /**
     * Counters from the previous menu draw. Fresh counters are compared with them so only changed
     * counter rows are resent.
     */
    static class_access_db.counter_trx_daily last_trx_counter = sp_ex.new counter_trx_daily();
    
    /**
     * When true, LCD draw times are printed.
     */
    static boolean IsShowTimeLog = false;

    /**
     * Target 1 shows the message on the entry reader and the in-use text on the exit reader; 2
     * does the reverse, and 3 shows the same message on both. Any other value is the idle call:
     * after 2500 ms without a message the menu is redrawn and processIsOnProgress released, and
     * the clock row is refreshed every 800 ms.
     */
    static void setLCDReader(int readerSet,String LCDNotif){
        if (readerSet == 1){
            ReaderLCDDisplayMessage(LCDNotif, stnby_digunakan);
            LastLCDChange = new Date();           
        }else if (readerSet == 2){
            ReaderLCDDisplayMessage(stnby_digunakan, LCDNotif);
            LastLCDChange = new Date();
        }else if (readerSet == 3){
            ReaderLCDDisplayMessage(LCDNotif, LCDNotif);
            LastLCDChange = new Date();
        }else{
            if (LastLCDChange.getTime() + 2500 < new Date().getTime()){   
                ReaderLCDMainMenu();
                LastLCDChange = new Date();
                LastLCDTimeChange = new Date();
                // The only place the side lock is released, so a success keeps other sides waiting
                // until its screen has been up for 2500 ms.
                processIsOnProgress = 0;
            }
            if (LastLCDTimeChange.getTime() + 800 < new Date().getTime()){         
                ReaderLCDTimeOnly();
                LastLCDTimeChange = new Date();
            }
        }
    }
    
    /**
     * Updates only row 1 with the current time, and only on readers with LCDType 2.
     */
    static void ReaderLCDTimeOnly(){
        ArrayList<LCDParam> LCDParams = new ArrayList<>();
        LCDParam timeLine = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
        LCDParams.add(timeLine);
        if (reader_in.LCDType == 2){
            StopWatch sw = new StopWatch(true);
            reader_in.DisplayMessage(LCDParams.toArray(new LCDParam[LCDParams.size()]));
            sw.stop();
            if (IsShowTimeLog){
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }
        }

        if (reader_out.LCDType == 2){
            StopWatch sw = new StopWatch(true);
            reader_out.DisplayMessage(LCDParams.toArray(new LCDParam[LCDParams.size()]));
            sw.stop();
            if (IsShowTimeLog){
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }
        }
    } 
    
    /**
     * Draws the idle screen on each reader. Type-2 displays get partial updates: the title only
     * when LCDView is -1, counter rows only when their values changed or another screen was
     * showing, and the other rows when the last screen was not the menu. Type-1 displays get a
     * full 64-character text. Sets LCDView to 0.
     */
    static void ReaderLCDMainMenu(){  
        String text;
        int counter_in_daily_eko = 0;
        int counter_in_daily = 0;
        int counter_in_daily_fs = 0;
        int counter_in_send = 0;
        int counter_out_daily = 0;
        int counter_in_delta = 0;        
        
        ArrayList<LCDParam> LCDParams = new ArrayList<>();
        boolean UpdateTrxCounter = false;
        boolean UpdateTrxSyncCounter = false;
        
        LCDParam timeLine = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
        LCDParam trxCounterLine = new LCDParam(5, 0, true, "");
        LCDParam trxCounterSyncLine = new LCDParam(6, 0, false, "");
        
        // Counters and fare are fetched only when at least one reader has a type-2 display.
        if (reader_in.LCDType == 2 || reader_out.LCDType == 2){
            int NormalFare_Before = NormalFare;
            trx_counter = sp_ex.new counter_trx_daily();
            
            //update counter trx
            sp_ex.get_counter_trx_daily(trx_counter);
            
            // A change of the active fare sets LCDView to -1 below, which forces the full redraw
            // later in this same call.
            NormalFare = sp_ex.check_normal_fare_active();
            
            if(last_trx_counter.success_in != trx_counter.success_in 
                    || last_trx_counter.success_in_eko != trx_counter.success_in_eko
                    || last_trx_counter.success_in_fs != trx_counter.success_in_fs
                    || last_trx_counter.success_out != trx_counter.success_out
                    || LCDView != 0  
                ){
                counter_in_daily_eko = trx_counter.success_in_eko;
                counter_in_daily = trx_counter.success_in;
                counter_in_daily_fs = trx_counter.success_in_fs;
                counter_out_daily = trx_counter.success_out;
                // Example: success_in 12, success_in_eko 3, success_in_fs 0 and success_out 10
                // give "T:0012+0003+0000/0010".
                trxCounterLine = new LCDParam(5, 0, true, String.format("T:%04d+%04d+%04d/%04d",counter_in_daily,counter_in_daily_eko,counter_in_daily_fs,counter_out_daily));
                UpdateTrxCounter = true;
            }
            
            if(last_trx_counter.success_in_sync != trx_counter.success_in_sync
                    || last_trx_counter.success_out_sync != trx_counter.success_out_sync
                    ||  LCDView != 0
                ){
                counter_in_send = trx_counter.success_in_sync; 
                // Counts entry successes not yet synced: with 12 + 3 + 0 = 15 successes and
                // success_in_sync 12, the delta is 3.
                counter_in_delta = (trx_counter.success_in_eko + trx_counter.success_in + trx_counter.success_in_fs) - counter_in_send;
                // Continuing the example, the row reads "K:0012/0003    V:020300".
                trxCounterSyncLine = new LCDParam(6, 0, false, String.format("K:%04d/%04d    V:%6s",counter_in_send,counter_in_delta ,versiIDNew));
                UpdateTrxSyncCounter = true;
            }
            
            // The fresh counters become the baseline for the next comparison.
            last_trx_counter = trx_counter;
            
            if (NormalFare_Before != NormalFare){
                LCDView = -1;
            }
        }
        
        if (reader_in.LCDType == 1){
            trx_in = sp_ex.new counter_trx();
            sp_ex.get_counter_trx_in(trx_in); 

            if(status_direction == 1 || status_direction == 3) {
                // Type-1 entry text, in four 16-character rows: a heading, two counters of trx_in,
                // the regular count with the version, and the date and time. A gate not serving
                // entry shows a fixed exit-only text.
                text = String.format("%-16s%-16s%-16s%-16s", " TAP IN DIBAWAH ", String.format("S %-5s J %-5s",trx_in.cShift, trx_in.cJaklingko),String.format("R %-5s %-7s",trx_in.cReguler,versiID),DateLCDFormat.format(new Date()));
            }else{
                text = String.format("----------------GATE KHUSUS OUT                 ----------------");
            }
            reader_in.DisplayMessage(text);    
        }else if (reader_in.LCDType == 2){
            LCDParams.clear();
            LCDParams.add(timeLine);
            
            // The title row is sent only on a full redraw.
            if(LCDView == -1) LCDParams.add(new LCDParam(0, 0, false, MidText(name_moda(0)+"-HALTE")));
            if(UpdateTrxCounter) LCDParams.add(trxCounterLine);
            if(UpdateTrxSyncCounter) LCDParams.add(trxCounterSyncLine);
            if(LCDView != 0){
                LCDParams.add(new LCDParam(2, 0, false, ""));
                if(status_direction == 1 || status_direction == 3){
                    // %,5d groups thousands; for example a fare of 3500 becomes "    TARIF
                    // RP.3,500".
                    LCDParams.add(new LCDParam(3, 0, false, String.format("    TARIF   RP.%,5d",NormalFare)));
                }else{
                    LCDParams.add(new LCDParam(3, 0, false, MidText("KHUSUS OUT")));
                }
                LCDParams.add(new LCDParam(4, 0, false, ""));
                // Example: corridor "1", stop "12345" and gate "67" give " 1-12345       000
                // 67".
                LCDParams.add(new LCDParam(7, 0, false, String.format("%2s-%5s       000%5s",ID_KORIDOR,ID_HALTE,ID_GATE)));
            }

            StopWatch sw = new StopWatch(true);
            reader_in.DisplayMessage(LCDParams.toArray(new LCDParam[LCDParams.size()]));
            sw.stop();
            if(IsShowTimeLog) {
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }
        }

        if (reader_out.LCDType == 1){
            trx_out = sp_ex.new counter_trx();
            sp_ex.get_counter_trx_out(trx_out);
            if(status_direction == 2||status_direction == 3) {
                text = String.format("%-16s%-16s%-16s%-16s", "TAP OUT DIBAWAH ", String.format("S %-5s J %-5s",trx_out.cShift, trx_out.cJaklingko),String.format("R %-5s %-7s",trx_out.cReguler,versiID),DateLCDFormat.format(new Date()));
            }else{
                text = String.format("----------------GATE KHUSUS IN                  ----------------");
            }   
            reader_out.DisplayMessage(text);
        }else if (reader_out.LCDType == 2){
            LCDParams.clear();
            LCDParams.add(timeLine);
            if(LCDView == -1) LCDParams.add(new LCDParam(0, 0, false, MidText(name_moda(0)+"-HALTE")));
            
            // Exit-side body rows are resent only when the menu was not already showing.
            if(LCDView != 0){
                LCDParams.add(new LCDParam(2, 0, false, ""));

                if(status_direction == 1 || status_direction == 3){
                    LCDParams.add(new LCDParam(3, 0, false, MidText("SILAKAN TEMPELKAN")));
                    LCDParams.add(new LCDParam(4, 0, false, MidText("KARTU (TAP-OUT)")));
                }else{
                    LCDParams.add(new LCDParam(3, 0, false, MidText("GATE KHUSUS")));
                    LCDParams.add(new LCDParam(4, 0, false, MidText(" MASUK (IN)")));
                }

                LCDParams.add(new LCDParam(5, 0, false, MidText("")));
                LCDParams.add(new LCDParam(6, 0, false, MidText("TERIMAKASIH")));
                LCDParams.add(new LCDParam(7, 0, false, MidText("")));
            }
            
            StopWatch sw = new StopWatch(true);
            reader_out.DisplayMessage(LCDParams.toArray(new LCDParam[LCDParams.size()]));
            sw.stop();
            if(IsShowTimeLog) {
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }
        }
        // Marks the menu as showing, so the next call sends only changed counters and the clock.
        LCDView = 0;
        LastLCDChange = new Date(); 
        
    }
    
    /**
     * Entry success screen for a type-2 entry display; rows 3 to 7 are blanked first. NotifId 1
     * fills in free-service text with the expiry, and 2 fills in an expired card with the
     * deduction and balance. Any other value shows the regular fare, the deduction and the
     * balance. Other display types get nothing, but LCDView still becomes 1.
     */
    static void ReaderLCDSuksesIn(boolean isFreeService,int typeProdId,int tariffDeduct,int afterBalance,String DateExpire,int NotifId){
        if (reader_in.LCDType == 2){            
            LCDParam[] LCDParams = new LCDParam[6];
            LCDParams[0] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
            LCDParams[1] = new LCDParam(3, 0, false, "");
            LCDParams[2] = new LCDParam(4, 0, false, "");
            LCDParams[3] = new LCDParam(5, 0, false, "");
            LCDParams[4] = new LCDParam(6, 0, false, "");
            LCDParams[5] = new LCDParam(7, 0, false, "");
            
            if (NotifId == 1){
                LCDParams[1] = new LCDParam(3, 0, false, MidText("TAP-IN SUKSES"));
                LCDParams[3] = new LCDParam(5, 0, false, MidText("BERLAKU s/d "+DateExpire));
                LCDParams[4] = new LCDParam(6, 0, false, MidText("LAYANAN GRATIS"));
                LCDParams[5] = new LCDParam(7, 0, false, MidText("PEMPROV DKI JAKARTA"));
                
            }else if(NotifId == 2){//expired
                LCDParams[1] = new LCDParam(3, 0, false, MidText("KARTU HABIS MASA"));
                LCDParams[2] = new LCDParam(4, 0, false, MidText("BERLAKU s/d "+DateExpire));
                LCDParams[3] = new LCDParam(5, 0, false, MidText("POTONG SALDO (COMBO)"));
                LCDParams[4] = new LCDParam(6, 0, false, MidText(" TERPOTONG"+String.format(" RP.%,9d",tariffDeduct)));
                LCDParams[5] = new LCDParam(7, 0, false, MidText(String.format("SALDO ANDA RP.%,9d",afterBalance)));
            }else{                
                LCDParams[1] = new LCDParam(3, 0, false, String.format("TARIF REGULER RP.%,5d",NormalFare));
                // typeProdId 1 selects the alternative success heading.
                LCDParams[2] = new LCDParam(4, 0, false, MidText((typeProdId == 1 ? "TAPIN SUKSES JAKLINGKO":"TAP-IN SUKSES ")));
                LCDParams[4] = new LCDParam(6, 0, false, MidText(" TERPOTONG"+String.format(" RP.%,9d",tariffDeduct)));
                LCDParams[5] = new LCDParam(7, 0, false, MidText(String.format("SALDO ANDA RP.%,9d",afterBalance)));
            }

            StopWatch sw = new StopWatch(true);
            reader_in.DisplayMessage(LCDParams);
            sw.stop();
            if(IsShowTimeLog) {
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }
        }
        LCDView = 1;
        LastLCDChange = new Date();
    }
    
    /**
     * Exit success screen for a type-2 exit display: success heading, product text for typeProdId
     * 1, a not-deducted notice and the balance. For a free service, row 4 shows the expiry date
     * instead.
     */
    static void ReaderLCDSuksesOut(boolean isFreeService,int typeProdId,int afterBalance,String DateExpire){
        if (reader_out.LCDType == 2){
            LCDParam[] LCDParams = new LCDParam[6];
            LCDParams[0] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
            LCDParams[1] = new LCDParam(3, 0, false, MidText(String.format("TAP-OUT SUKSES")));
            LCDParams[2] = new LCDParam(4, 0, false, MidText(typeProdId == 1 ? "JAK LINGKO":""));
            LCDParams[3] = new LCDParam(5, 0, false, "");
            LCDParams[4] = new LCDParam(6, 0, false, MidText("TIDAK TERPOTONG"));
            LCDParams[5] = new LCDParam(7, 0, false, MidText(String.format("SISA SALDO RP.%,9d",afterBalance)));
           
            if (isFreeService)LCDParams[2] = new LCDParam(4, 0, false, MidText("BERLAKU s/d "+DateExpire));

            StopWatch sw = new StopWatch(true);
            reader_out.DisplayMessage(LCDParams);
            sw.stop();
            if(IsShowTimeLog) {
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }    
        }
        LCDView = 2;
        LastLCDChange = new Date();
    }
    
    /**
     * Type-2 displays show the 96-character padded message as six centred rows under the clock;
     * type-1 displays get the raw text. Sets LCDView to 3.
     */
    static void ReaderLCDDisplayMessage(String message_in, String message_out){
        if (reader_in.LCDType == 2){
            // A 64-character message such as stnby_digunakan becomes 96 characters with rows 6 and
            // 7 blank. %-96s does not cut a longer text, but only its first 96 characters are
            // shown.
            String Message = String.format("%1$-96s", message_in);
            
            LCDParam[] LCDParams = new LCDParam[7];
            LCDParams[0] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
            LCDParams[1] = new LCDParam(2, 0, false, MidText(Message.substring(0, 16)));
            LCDParams[2] = new LCDParam(3, 0, false, MidText(Message.substring(16, 32)));
            LCDParams[3] = new LCDParam(4, 0, false, MidText(Message.substring(32, 48)));
            LCDParams[4] = new LCDParam(5, 0, false, MidText(Message.substring(48, 64)));
            LCDParams[5] = new LCDParam(6, 0, false, MidText(Message.substring(64, 80)));
            LCDParams[6] = new LCDParam(7, 0, false, MidText(Message.substring(80, 96)));
            
            StopWatch sw = new StopWatch(true);
            reader_in.DisplayMessage(LCDParams);
            sw.stop();
            if(IsShowTimeLog) {
                System.out.println("Print LCD " + sw.getElapsedTime() + " ms");
            }
            
        }else if (reader_in.LCDType == 1){
            reader_in.DisplayMessage(message_in);
        }
        
        if (reader_out.LCDType == 2){
            String Message = String.format("%1$-96s", message_out);
            
            LCDParam[] LCDParams = new LCDParam[7];
            LCDParams[0] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
            LCDParams[1] = new LCDParam(2, 0, false, MidText(Message.substring(0, 16)));
            LCDParams[2] = new LCDParam(3, 0, false, MidText(Message.substring(16, 32)));
            LCDParams[3] = new LCDParam(4, 0, false, MidText(Message.substring(32, 48)));
            LCDParams[4] = new LCDParam(5, 0, false, MidText(Message.substring(48, 64)));
            LCDParams[5] = new LCDParam(6, 0, false, MidText(Message.substring(64, 80)));
            LCDParams[6] = new LCDParam(7, 0, false, MidText(Message.substring(80, 96)));

            StopWatch sw = new StopWatch(true);
            reader_out.DisplayMessage(LCDParams);
            sw.stop();
            if(IsShowTimeLog) {System.out.println("Print LCD " + sw.getElapsedTime() + " ms");}    
         
        }else if (reader_out.LCDType == 1){
            reader_out.DisplayMessage(message_out);
        }
        LCDView = 3;
        LastLCDChange = new Date();
    }
    
    /**
     * Chooses the seven-row layout by ReaderId, not by LCDType. Other readers get Line3 to Line6,
     * each right-aligned in 16 characters; Line7 and Line8 are not shown. Sets LCDView to 4.
     */
    static void ReaderLCDUpdateInfo(boolean IsReaderIn,String Line3, String Line4, String Line5, String Line6, String Line7, String Line8){
        if (IsReaderIn){
            if (reader_in.ReaderId == 2){                
                LCDParam[] LCDParams = new LCDParam[7];
                LCDParams[0] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
                LCDParams[1] = new LCDParam(2, 0, false, MidText(Line3));
                LCDParams[2] = new LCDParam(3, 0, false, MidText(Line4));
                LCDParams[3] = new LCDParam(4, 0, false, MidText(Line5)); 
                LCDParams[4] = new LCDParam(5, 0, false, MidText(Line6));
                LCDParams[5] = new LCDParam(6, 0, false, MidText(Line7));
                LCDParams[6] = new LCDParam(7, 0, false, MidText(Line8));
                
                StopWatch sw = new StopWatch(true);
                reader_in.DisplayMessage(LCDParams);
                sw.stop();
                if(IsShowTimeLog) {System.out.println("Print LCD " + sw.getElapsedTime() + " ms");}    
            }else{
                // Example: "MASALAH" becomes nine spaces followed by the word. A line over 16
                // characters is passed through unchanged and shifts the rows after it.
                reader_in.DisplayMessage(PadLeft(Line3,' ',16) + PadLeft(Line4,' ',16) + PadLeft(Line5,' ',16) + PadLeft(Line6,' ',16));
            }

        }else{
            if (reader_out.ReaderId == 2){
                LCDParam[] LCDParams = new LCDParam[7];
                LCDParams[0] = new LCDParam(1, 0, true, DateLCDKinetixFormat.format(new Date()));
                LCDParams[1] = new LCDParam(2, 0, false, MidText(Line3));
                LCDParams[2] = new LCDParam(3, 0, false, MidText(Line4));
                LCDParams[3] = new LCDParam(4, 0, false, MidText(Line5)); 
                LCDParams[4] = new LCDParam(5, 0, false, MidText(Line6));
                LCDParams[5] = new LCDParam(6, 0, false, MidText(Line7));
                LCDParams[6] = new LCDParam(7, 0, false, MidText(Line8));
                
                StopWatch sw = new StopWatch(true);
                reader_out.DisplayMessage(LCDParams);
                sw.stop();
                if(IsShowTimeLog) {System.out.println("Print LCD " + sw.getElapsedTime() + " ms");}    
            }else{
                reader_out.DisplayMessage(PadLeft(Line3,' ',16) + PadLeft(Line4,' ',16) + PadLeft(Line5,' ',16) + PadLeft(Line6,' ',16));      
            }
        }
        LCDView = 4;
        LastLCDChange = new Date();
    }
    //-------------------------------------------------------------------------------------
    public static String getMac() {
        try {
            // Returns the hardware address of the first interface, in enumeration order, that has
            // one, as upper-case hex with no separators: bytes 0x0A, 0x1B, 0x2C give "0A1B2C".
            // Returns "" when no interface has an address or the lookup throws SocketException.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while(networkInterfaces.hasMoreElements()) {
                NetworkInterface network = networkInterfaces.nextElement();
                byte[] mac = network.getHardwareAddress();
    
                if(mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for(int i = 0; i < mac.length; i++) {
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "" : ""));
                    }
                    
                    return sb.toString(); 
                }
            }
        }catch(SocketException e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * Indents the text by 11 minus half its length, using integer division. "TERIMAKASIH" (11
     * characters) gets 11 − 5 = 6 spaces; text of 22 or more characters gets none.
     */
    static String MidText(String text){
        int StartLenght = 11 - (text.length() / 2);
        StartLenght  = StartLenght<0?0:StartLenght;
        
        return PadLeft("",' ', StartLenght) + text;
    }
    
    /**
     * Right-aligns value in a field of the given length: PadLeft("AB", ' ', 5) gives "   AB". A
     * longer value is returned whole, not cut.
     */
    static String PadLeft(String value, char padChar, int length) {
        char[] buffer = new char[length];
        
        if (value.length() > length) return value;
        
        // The first length − value.length() slots get padChar, and the remaining slots copy value
        // in order through j.
        for (int i = 0, j = 0; i < length; i++) {
            if (i < length - value.length())
                buffer[i] = padChar;
            else {
                buffer[i] = value.charAt(j);
                j++;
            }
        }
        
        return new String(buffer);
    }
}
