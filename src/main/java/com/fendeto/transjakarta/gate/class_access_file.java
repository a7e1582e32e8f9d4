/*
 * Loads the gate's settings from two files beside the running jar and writes dated text logs.
 * readconfig decrypts config.conf with TJC, parses the JSON with Gson and copies the issuer list
 * and gate values into static fields of other classes. readconfigMac later compares the file's raw
 * text with what readconfig stored in configRead. loadConfigApp reads the jar's .conf properties
 * into config_gate_tj, whose path_log sets the folder every dated log is written to.
 * Log_card_access counts its writes, and on the 501st since the last reset it prunes old daily
 * logs through validateFileAndRemoveSync.
 */
package com.fendeto.transjakarta.gate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Properties;

public class class_access_file {

    /**
     * Process-wide settings held as static fields; the values here are defaults until
     * loadConfigApp replaces several of them from the properties file.
     */
    public static class config_gate_tj {
        public static String key_terminal_var; 

        public static String terminal_code_var; 
        public static String version; 
        public static String url; 
        public static String database; 
        public static String dbDriver; 
        public static String dbConnection; 
        public static String dbUser; 
        public static String dbPassword; 
        public static String apiPassword; 
        public static String apiUrl; 
        public static String port_qr_in; 
        public static String port_qr_out; 
        public static int jedaTrx = 3; 
        public static int delayTrx = 2000;
        /**
         * Days of daily logs to keep. validateFileAndRemoveSync deletes files dated before today
         * minus this many days, and loadConfigApp falls back to 7 when date_keep_log is missing or
         * not a number.
         */
        public static int DateKeepLog = 7; 
        public static int DateRebootQR = 7; 
        /**
         * Folder all log files go into, chosen by OS when the class loads. It must end with a
         * separator because file names are appended to it directly, and loadConfigApp replaces it
         * with the path_log property.
         */
        public static String path_log = class_utilization.isWindows()? "D:\\LOG_LIB\\":"/app/log/"; 
        /**
         * loadConfigApp resets this to D:\LOG\ on Windows and /app/log/ elsewhere, so the trx
         * subfolder default lasts only until then.
         */
        public static String path_log_trx = class_utilization.isWindows()? "D:\\LOG\\":"/app/log/trx/"; 
        public static String status_dev; 
        public static String controler; 
    }

    public static void printtext(String text) {
        System.out.println(text);
    }

    /**
     * Raw config.conf text, lines joined without separators, as last read by readconfig. It stays
     * empty until then, so readconfigMac is false before the first read unless the file itself is
     * empty.
     */
    public static String configRead = "";
    /**
     * Decrypts config.conf in readconfig. If it is still null there, the call throws and
     * readconfig returns false, though configRead has already been updated.
     */
    public static com.fendeto.crypto.TJCrypto TJC;

    /**
     * Returns true only when config.conf, read the same way readconfig reads it, still matches
     * configRead ignoring case. This shows whether the file changed since the last readconfig; any
     * read error returns false.
     */
    public static boolean readconfigMac() {
        try {
            String FileName = get_app_path() + "config.conf";
            printtext("Load Config : " + FileName);

            java.io.RandomAccessFile file = new java.io.RandomAccessFile(FileName, "r");
            String str;
            StringBuilder txtConfig = new StringBuilder();
            // RandomAccessFile.readLine drops line endings and maps each byte to one char, so
            // lines are joined exactly as readconfig joins them.
            while ((str = file.readLine()) != null) {
                txtConfig.append(str);
            }
            file.close();

            return configRead.equalsIgnoreCase(txtConfig.toString());

        } catch (Exception ex) {
            printtext("[Exception] Read Config : "+ ex.toString());
            return false;
        }
    }

    /**
     * Reads and decrypts config.conf, parses the JSON into ConfigDeviceInfo and publishes its
     * values into class_access_reader and transjakarta_gate statics. Returns false on any
     * exception, and fields assigned before the failure keep their new values.
     */
    public static boolean readconfig() {
        try {

            com.fendeto.transjakarta.gate.class_access_reader.ConfigDeviceInfo CDI = new class_access_reader.ConfigDeviceInfo();

            String FileName = get_app_path() + "config.conf";
            printtext("Load Config : " + FileName);

            java.io.RandomAccessFile file = new java.io.RandomAccessFile(FileName, "r");
            String str;
            StringBuilder txtConfig = new StringBuilder();
            while ((str = file.readLine()) != null) {
                txtConfig.append(str);
            }
            file.close();

            // Stored before decryption so readconfigMac can compare raw file text without
            // decrypting again.
            configRead = txtConfig.toString(); 

            str = TJC.decrypt(txtConfig.toString()); 

            com.google.gson.Gson gson = new com.google.gson.Gson();
            CDI = gson.fromJson(str, com.fendeto.transjakarta.gate.class_access_reader.ConfigDeviceInfo.class);

            //full copy object json ke array issuer dan SAM
            com.fendeto.transjakarta.prepaid.IssuerSAMInfo[] config_issuer_SAM = new com.fendeto.transjakarta.prepaid.IssuerSAMInfo[CDI.ISSUER.size() + 1];
            // Copies the configured issuers in list order, and the bound length - 1 leaves the
            // last slot free; with 4 issuers, indexes 0 to 3 are filled and the TJ entry takes
            // index 4. A null ISSUER list throws above and the method returns false.
            for (int i = 0; i < config_issuer_SAM.length - 1; i++) {
                config_issuer_SAM[i] = CDI.ISSUER.get(i);
            }

            //menambahkan manual TJ Single Shift SAM di posisi terakhir
            com.fendeto.transjakarta.prepaid.IssuerSAMInfo TJSingleShift = new com.fendeto.transjakarta.prepaid.IssuerSAMInfo();
            // Fixed TJ entry appended after the configured issuers whatever the file holds; only
            // ID, name and priority are set, and other fields keep IssuerSAMInfo's defaults.
            TJSingleShift.ISSUER_ID = 7;
            TJSingleShift.ISSUER_NAME = "TJ";
            TJSingleShift.PRIORITY = 7;
            config_issuer_SAM[config_issuer_SAM.length - 1] = TJSingleShift;
            
            // Assigned after the array is fully built, including the TJ slot.
            class_access_reader.configInitSAM = config_issuer_SAM;
            class_access_reader.port_in = CDI.READER_PORT_IN;
            class_access_reader.port_out = CDI.READER_PORT_OUT;
            // parseInt throws on a missing or non-numeric TIPE_GATE, which ends the method with
            // false after configInitSAM and both reader ports are already set.
            transjakarta_gate.tipe_gate = Integer.parseInt(CDI.TIPE_GATE);
            transjakarta_gate.ID_GATE = CDI.ID_GATE;
            transjakarta_gate.ID_HALTE = CDI.ID_HALTE;
            transjakarta_gate.PATH_TRANSACTION_LOG = CDI.PATH_TRANSACTION_LOG;
            transjakarta_gate.CONTROLLER_PORT = CDI.CONTROLLER_PORT;
            transjakarta_gate.CONTROLLER_TYPE = CDI.CONTROLLER_TYPE;

            return true;

        } catch (Exception ex) {
            printtext("[Exception] Read Config : "+ ex.toString());
            return false;
        }
    }

    /**
     * Returns the uppercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters long, or an empty string if the JVM has no MD5.
     */
    private static String MD5(String value) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(value.getBytes());
            byte[] digest = md.digest();
            return javax.xml.bind.DatatypeConverter.printHexBinary(digest).toUpperCase();
        } catch (java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }

    //held while the gate runs: a lock left to the garbage collector is released with its file
    static java.nio.channels.FileLock lock;

    /**
     * Tries to take an exclusive lock on a file named after the jar plus .lock, e.g.
     * gate.jar.lock. Returns true when this call obtained it, and false when another process holds
     * it or any error occurs; a second call in the same JVM throws OverlappingFileLockException,
     * which also gives false. The RandomAccessFile stays open because closing it or its channel
     * would release the lock.
     */
    public static boolean isFileLocked() {

        String path = transjakarta_gate.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String decodedPath = "";
        try {
            // Code source locations are URL-encoded, so escapes such as %20 must become spaces
            // before the path is used as a file name.
            decodedPath = java.net.URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        String FileName = decodedPath+".lock";
        printtext("Lock Application: " + FileName);

        try {
            java.io.RandomAccessFile randomFile = new RandomAccessFile(FileName, "rw");
            FileChannel channel = randomFile.getChannel();
            lock = channel.tryLock();

            if (lock != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Returns the jar's folder with a trailing slash, e.g. /app/gate.jar gives /app/. On Windows
     * the location looks like /C:/app/gate.jar, and the leading slash is cut to give C:/app/.
     */
    static String get_app_path() {
        String path = transjakarta_gate.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String decodedPath = "";
        try {
            decodedPath = java.net.URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf("/") + 1);
        if (class_utilization.isWindows()) {
            decodedPath = decodedPath.substring(1);
        }
        return decodedPath;
    }

    /**
     * Deletes the file or empty folder at the path. The boolean result of delete is ignored, so a
     * missing file or a failure passes silently.
     */
    public static void deletefile(String path_and_file) {
        File dir = new File(path_and_file);
        dir.delete();
    }

    /**
     * Deletes files in path_log whose names contain LogName and whose date is older than the keep
     * window. The date is read as the pattern's length of characters right after the prefix, so
     * log_card_ with yyyy-MM-dd reads the ten characters after log_card_. Names that don't parse
     * are printed and kept.
     */
    public static void validateFileAndRemoveSync(String LogName, String dateTimeFormat) {
        File folder = new File(config_gate_tj.path_log);
        if (!folder.exists()) {
            System.out.println("creating directory: " + folder.getName());
            try {
                // mkdir creates only the last folder, so path_log's parent must already exist; the
                // same holds in each logging method below.
                folder.mkdir();
            } catch (SecurityException se) {
            }
        }
        java.util.Calendar CalNow = java.util.Calendar.getInstance();
        // The cutoff is today minus DateKeepLog days at 00:00:00; with DateKeepLog 7, a file dated
        // eight days back compares lower and is removed. Milliseconds are left as they are, so the
        // cutoff sits just after midnight, and a file dated exactly seven days back usually
        // compares lower too.
        CalNow.add(java.util.Calendar.DAY_OF_MONTH, 0 - config_gate_tj.DateKeepLog);
        CalNow.set(Calendar.HOUR_OF_DAY, 0);
        CalNow.set(Calendar.MINUTE, 0);
        CalNow.set(Calendar.SECOND, 0);

        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
            } else if (fileEntry.getName().contains(LogName)) { //hanya membaca file log
                try {
                    java.util.Date timeLog = new java.text.SimpleDateFormat(dateTimeFormat).parse(fileEntry.getName().substring(LogName.length(), LogName.length() + dateTimeFormat.length()));
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(timeLog);
                    // HOUR is the 12-hour field; a date parsed from yyyy-MM-dd is already at
                    // midnight AM, so these sets leave it there.
                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);

                    int diff = cal.compareTo(CalNow);
                    if (diff < 0) { //menghapus log lebih lama dari DateKeepLog hari
                        System.out.println("Removing : " + fileEntry.getName());
                        fileEntry.delete();
                    }
                } catch (java.text.ParseException e) {
                    System.out.println("[EXP] : " + e.getMessage());
                }
            }
        }
    }

    public static void Log_failed_report(String point, String sql, String error_message) {
        java.text.SimpleDateFormat format_file = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        java.util.Date now = new java.util.Date();
        String str_file = format_file.format(now);
        String nama_file = config_gate_tj.path_log+"INSERT_QUERY_" + point+"_" + str_file + ".log";

        System.out.println("Directory log failed: "+config_gate_tj.path_log_trx);
        File file_pa = new File(config_gate_tj.path_log);

        try {
            if (!file_pa.exists()) {
                System.out.println("creating directory: " + file_pa.getName());
                try {
                    file_pa.mkdir();
                } catch (SecurityException se) {
                }
            }
            BufferedWriter tulis = new BufferedWriter(new FileWriter(nama_file, true));
            tulis.write(sql + " /* "+error_message+" */");
            tulis.close();

        } catch (Exception e) {
            Log_sp("Error on creating File Log " + e.getMessage());
        }
    }

    /**
     * Appends a line of HH:mm:ss | text to log_sp_<yyyy-MM-dd>.log under path_log, one file per
     * day, matching the log_sp_ prefix that Log_card_access prunes. Any exception is swallowed so
     * a logging failure doesn't reach the caller.
     */
    public static void Log_sp(String textnya) {
        try {
            java.text.SimpleDateFormat format_file = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.text.SimpleDateFormat format_text = new java.text.SimpleDateFormat("HH:mm:ss");
            java.util.Date now = new java.util.Date();
            String str_file = format_file.format(now);
            String str_log_date = format_text.format(now);

            String nama_file = config_gate_tj.path_log+"log_sp_" + str_file + ".log";

            File file_pa = new File(config_gate_tj.path_log);
            if (!file_pa.exists()) {
                System.out.println("creating directory: " + file_pa.getName());
                try {
                    file_pa.mkdir();
                } catch (SecurityException se) {
                }
            }
            BufferedWriter tulis = new BufferedWriter(new FileWriter(nama_file, true));
            tulis.write(str_log_date + " | " + textnya + "\n");
            tulis.close();

        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the fixed file /app/config.txt with the text as given, with no newline added and
     * without regard to path_log; failures are swallowed.
     */
    public static void Log_config_usb(String textnya) {
        try {
            String nama_file = "/app/config.txt";

            BufferedWriter tulis = new BufferedWriter(new FileWriter(nama_file, false));
            tulis.write(textnya);
            tulis.close();

        } catch (Exception e) {
        }
    }

    /**
     * Same daily pattern as Log_sp, but writes into log_api_<yyyy-MM-dd>.log and stamps each line
     * with the full date as well as the time.
     */
    public static void Log_api(String textnya) {
        try {
            java.text.SimpleDateFormat format_file = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.text.SimpleDateFormat format_text = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            java.util.Date now = new java.util.Date();
            String str_file = format_file.format(now);
            String str_log_date = format_text.format(now);

            String nama_file = config_gate_tj.path_log +"log_api_" + str_file + ".log";

            File file_pa = new File(config_gate_tj.path_log);
            if (!file_pa.exists()) {
                System.out.println("creating directory: " + file_pa.getName());
                try {
                    file_pa.mkdir();
                } catch (SecurityException se) {
                }
            }
            BufferedWriter tulis = new BufferedWriter(new FileWriter(nama_file, true));
            tulis.write(str_log_date + " | " + textnya + "\n");
            tulis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Card-log writes since the last pruning pass; shared by all callers and reset to 0 once
     * pruning runs.
     */
    public static int counterLogging = 0;

    /**
     * Echoes text to the console, then appends it to the daily log_card_ file. Only successful
     * writes count: on the 501st since the last reset, old files for five prefixes are pruned on
     * the caller's thread, so that one call also pays for scanning the log folder five times.
     * Errors print the stack trace and the target file name.
     */
    public static void Log_card_access(String textnya) {
        System.out.println(textnya);
        java.text.SimpleDateFormat format_file = new java.text.SimpleDateFormat("yyyy-MM-dd");
        java.text.SimpleDateFormat format_text = new java.text.SimpleDateFormat("HH:mm:ss");
        java.util.Date now = new java.util.Date();
        String str_file = format_file.format(now);
        String str_log_date = format_text.format(now);

        String nama_file = config_gate_tj.path_log+"log_card_" + str_file + ".log";

        try {
            File file_pa = new File(config_gate_tj.path_log);
            if (!file_pa.exists()) {
                System.out.println("creating directory: " + file_pa.getName());
                try {
                    file_pa.mkdir();
                } catch (SecurityException se) {
                }
            }
            BufferedWriter tulis = new BufferedWriter(new FileWriter(nama_file, true));
            tulis.write(str_log_date + " | " + textnya + "\n");
            tulis.close();

            counterLogging++;
            if (counterLogging > 500) {
                validateFileAndRemoveSync("log_card_", "yyyy-MM-dd");
                validateFileAndRemoveSync("log_app_", "yyyy-MM-dd");
                validateFileAndRemoveSync("log_api_", "yyyy-MM-dd");
                validateFileAndRemoveSync("log_sp_", "yyyy-MM-dd");
                validateFileAndRemoveSync("log_qr_", "yyyy-MM-dd");
                counterLogging = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(nama_file);
        }
    }

    /**
     * Reads properties from the file named after the jar plus .conf, e.g. gate.jar.conf, into
     * config_gate_tj and into class_access_reader and class_access_api statics, then loads the
     * JDBC driver class named by JDBC_DRIVER. A missing file or read error is only printed. A
     * non-numeric jedaTrx, delayTrx, API_QR_TIMEOUT, date_reader_log or log_reader_show throws
     * NumberFormatException to the caller, and an unknown driver class throws
     * ClassNotFoundException.
     */
    public static void loadConfigApp() throws ClassNotFoundException {

        Properties prop = new Properties();
        InputStream input = null;

        try {
            String path = transjakarta_gate.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            String decodedPath = "";
            try {
                decodedPath = java.net.URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            String FileName = decodedPath+".conf";
            printtext("Load Config : " + FileName);

            input = new FileInputStream(FileName);

            // load a properties file
            prop.load(input);

            // get the property value
            config_gate_tj.path_log = prop.getProperty("path_log");
            // These keys have no defaults, as with path_log above, so a missing key sets the field
            // to null.
            config_gate_tj.dbConnection = prop.getProperty("DB_URL");
            config_gate_tj.dbUser = prop.getProperty("DB_USER");
            config_gate_tj.dbPassword = prop.getProperty("DB_PASSWORD");
            config_gate_tj.apiUrl = prop.getProperty("API_URL");
            config_gate_tj.apiPassword = prop.getProperty("API_PASSWORD");
            config_gate_tj.port_qr_in = prop.getProperty("port_qr_in", "");
            config_gate_tj.port_qr_out = prop.getProperty("port_qr_out", "");
            config_gate_tj.jedaTrx = Integer.parseInt(prop.getProperty("jedaTrx", "2000"));
            config_gate_tj.delayTrx = Integer.parseInt(prop.getProperty("delayTrx", "2000"));

            // Goes through Log_card_access, so it is written under the path_log just loaded and
            // counts toward the pruning counter.
            Log_card_access("Data Keep Log : " + prop.getProperty("date_keep_log"));
            
            try {
                // A missing key gives parseInt(null), which throws NumberFormatException and falls
                // back to 7 days.
                config_gate_tj.DateKeepLog = Integer.parseInt(prop.getProperty("date_keep_log"));
            } catch (Exception e) {
                printtext("[Failed] Load Config DateRebootQR : " + e.getMessage());
                config_gate_tj.DateKeepLog = 7;
            }

            try {
                config_gate_tj.DateRebootQR = Integer.parseInt(prop.getProperty("Date_Reboot_QR"));
            } catch (Exception e) {
                printtext("[Failed] Load Config DateRebootQR : " + e.getMessage());
                config_gate_tj.DateRebootQR = 7;
            }

            class_access_api.HTTP_REQUEST_TIMEOUT = Integer.parseInt(prop.getProperty("API_QR_TIMEOUT", "20"));

            int ReaderLogDate = Integer.parseInt(prop.getProperty("date_reader_log", "3"));
            String ReaderLogPath = prop.getProperty("path_reader_log", "/app/log/");
            String JDBC_DRIVER = prop.getProperty("JDBC_DRIVER");

            // The reader's prepaid log folder follows path_log, while LogPath comes from
            // path_reader_log (default /app/log/) and LogDateKeep from date_reader_log (default
            // 3).
            com.fendeto.transjakarta.gate.class_access_reader.classPrepaid.FolderPath = config_gate_tj.path_log;
            com.fendeto.transjakarta.gate.class_access_reader.LogPath = ReaderLogPath;
            com.fendeto.transjakarta.gate.class_access_reader.LogDateKeep = ReaderLogDate;
            com.fendeto.transjakarta.gate.class_access_reader.LogReaderActive = Integer.parseInt(prop.getProperty("log_reader_show", "1"));

            // Replaces the path_log_trx default set at class load; outside Windows this drops the
            // trx subfolder and points at /app/log/.
            config_gate_tj.path_log_trx = class_utilization.isWindows()? "D:\\LOG\\":"/app/log/";

            input.close();

            // Runs after the stream is closed; loading the class runs the driver's static
            // registration with DriverManager.
            Class.forName(JDBC_DRIVER);

        } catch (FileNotFoundException e) {
            printtext("[Exception] Load Config : " + e.toString());
        } catch (IOException e) {
            printtext("[Exception] Load Config : " + e.toString());
        } finally {
            // Closes the stream on error paths; after the close above, a second close has no
            // effect.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
