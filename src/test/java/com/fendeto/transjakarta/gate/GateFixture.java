/*
 * Builds, for one test class, a PostgreSQL database with a unique name, loaded from schema.sql and
 * master_data.sql. It also creates a temp folder with reader, QR and log folders, a turnstile file
 * path, and settings files rewritten to point at them. startInProcess then runs the gate's
 * start-up in this JVM. Helpers place cards, scan codes, read screens, openings and logs, and
 * query the database. The order is: construct, optionally startApi so apiPort is set before
 * settings are written, then startInProcess; close removes the settings and drops the database.
 */
package com.fendeto.transjakarta.gate;

import com.fendeto.crypto.TJCrypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

// A scratch database, device folders and the settings that stubs/start.sh lays out, for one test class.
class GateFixture implements AutoCloseable {
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * nanoTime keeps fixtures in one run apart, and unsigned printing keeps a minus sign out of
     * the name.
     */
    final String db = "tj_test_" + Long.toUnsignedString(System.nanoTime());
    final Path dir;
    final Path readerIn, readerOut, qrIn, qrOut, turnstile, log;
    /**
     * 0 until startApi picks a port; startInProcess logs in to the API only when it is non-zero.
     */
    int apiPort = 0;

    GateFixture() throws Exception {
        dir = Files.createTempDirectory("tjgate");
        readerIn = Files.createDirectory(dir.resolve("reader_in"));
        readerOut = Files.createDirectory(dir.resolve("reader_out"));
        qrIn = Files.createDirectory(dir.resolve("qr_in"));
        qrOut = Files.createDirectory(dir.resolve("qr_out"));
        log = Files.createDirectory(dir.resolve("log"));
        turnstile = dir.resolve("turnstile.txt");
        // CREATE DATABASE runs over a connection to the postgres database; the schema and master
        // data then run as one script each.
        sql("postgres", "CREATE DATABASE " + db);
        sql(db, Files.readString(Path.of("db/schema.sql")));
        sql(db, Files.readString(Path.of("stubs/master_data.sql")));
    }

    static void sql(String database, String text) throws Exception {
        // A new connection per call, as user postgres with an empty password; the whole text,
        // possibly several statements, goes to one execute.
        try (Connection c = DriverManager.getConnection(PG + database, "postgres", ""); Statement st = c.createStatement()) {
            st.execute(text);
        }
    }

    void sql(String text) throws Exception {
        sql(db, text);
    }

    List<String> query(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(PG + db, "postgres", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    // Columns are joined with '|', and SQL NULL becomes the text null. So
                    // "S||3500|46500" in CardTapTest means desc_var is an empty string.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.append(i == 1 ? "" : "|").append(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    // the QR API stand-in on a free port, with the terminal password of the sample settings
    stubs.QrApiStandin startApi() throws IOException {
        // Binding port 0 lets the OS choose a free port, which is released again before the server
        // opens it.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            apiPort = free.getLocalPort();
        }
        return new stubs.QrApiStandin(apiPort, "gate101");
    }

    String settings(String text) {
        // Swaps the sample paths, database name and API address for this fixture's own. With
        // apiPort still 0, the API address gets port 0.
        return text.replace("/tmp/tjgate", dir.toString()).replace("/tj_gate", "/" + db)
                .replace("127.0.0.1:18080", "127.0.0.1:" + apiPort);
    }

    // the settings beside a jar (jarPath + ".conf", config.conf, config_text_qr.conf), as start.sh puts them
    void writeSettings(String jarPath) throws Exception {
        Files.writeString(Path.of(jarPath + ".conf"), settings(Files.readString(Path.of("config/transjakarta-gate.jar.conf"))));
        Path beside = Path.of(jarPath + ".conf").getParent();
        Files.copy(Path.of("config/config_text_qr.conf"), beside.resolve("config_text_qr.conf"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The device settings are encrypted with this machine's MAC, the same value startInProcess
        // gives TJCrypto.
        writeDeviceConfig(settings(Files.readString(Path.of("config/config.json"))), transjakarta_gate.getMac(), beside);
    }

    static void writeDeviceConfig(String json, String mac, Path beside) throws Exception {
        // AES-256-CBC with PBKDF2 and single-line base64, keyed by the MAC. The JSON goes in on
        // stdin, which is closed so openssl can finish.
        Process p = new ProcessBuilder("openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-a", "-A", "-pass", "pass:" + mac,
                "-out", beside.resolve("config.conf").toString()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(json.getBytes());
        }
        if (p.waitFor() != 0) {
            throw new IOException("openssl failed");
        }
    }

    // the gate's start-up in this JVM, the steps of transjakarta_gate.main with its own methods
    void startInProcess() throws Exception {
        String appPath = class_access_file.get_app_path();
        writeSettings(appPath);
        // The crypto object is keyed before any settings are read.
        class_access_file.TJC = new TJCrypto(transjakarta_gate.getMac());
        class_access_file.loadConfigApp();
        // Clears codes left by an earlier fixture in this JVM before the QR text settings are read
        // again.
        class_util_lcdcontent.class_code.clear();
        transjakarta_gate.baca_config_qr = class_util_lcdcontent.readconfig_list();
        if (!class_access_file.readconfig()) {
            throw new IllegalStateException("config.conf not read");
        }
        // The loaded database and API settings go into the static objects that the gate methods
        // use.
        transjakarta_gate.sp_ex.DB_CONNECTION = class_access_file.config_gate_tj.dbConnection;
        transjakarta_gate.sp_ex.DB_USER = class_access_file.config_gate_tj.dbUser;
        transjakarta_gate.sp_ex.DB_PASSWORD = class_access_file.config_gate_tj.dbPassword;
        class_access_api.url = class_access_file.config_gate_tj.apiUrl;
        transjakarta_gate.qr_in.setPrefixQR(qrIn.toString(), 1);
        transjakarta_gate.qr_out.setPrefixQR(qrOut.toString(), 2);
        transjakarta_gate.init_perangkat();
        transjakarta_gate.reader_ex.initsam(transjakarta_gate.reader_in, transjakarta_gate.reader_out);
        transjakarta_gate.reader_ex.checkReaderStatus(transjakarta_gate.reader_in, transjakarta_gate.reader_out);
        transjakarta_gate.sp_ex.getDataMaster(0);
        // Stops the set-up if the gate ID from the settings has no terminal row.
        if (!transjakarta_gate.sp_ex.terminal_info(transjakarta_gate.ID_GATE)) {
            throw new IllegalStateException("terminal not found");
        }
        if (apiPort != 0 && !transjakarta_gate.login_api()) {
            throw new IllegalStateException("API login failed");
        }
        transjakarta_gate.sp_ex.check_read_card(transjakarta_gate.readCard);
        transjakarta_gate.sp_ex.check_card_issuer(transjakarta_gate.issuerCardType);
        transjakarta_gate.status_direction = transjakarta_gate.status_direction_SP; //main loop, each round
        // Waits up to 5 s for both QR folders to connect; a timeout is not treated as an error.
        waitFor(() -> transjakarta_gate.qr_in.IsConnect && transjakarta_gate.qr_out.IsConnect, 5000);
    }

    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Polls every 50 ms and returns true as soon as the condition holds, or false once ms have
        // passed; 5000 ms is about 100 polls.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    // the standby fare line: the sample normal fare periods are 05:00-07:00 Rp 2,000, else Rp 3,500
    static String standbyFare() {
        // Reads this machine's clock: 06:59 gives RP.2,000 and 07:00 gives RP.3,500.
        int hour = java.time.LocalTime.now().getHour();
        return "TARIF   RP." + (hour >= 5 && hour < 7 ? "2,000" : "3,500");
    }

    // the message time is over: the main loop's setLCDReader(0, "") brings the standby screen back
    static void standby() throws InterruptedException {
        // Sleeps 2600 ms before calling for the standby screen.
        Thread.sleep(2600);
        transjakarta_gate.setLCDReader(0, "");
    }

    void placeCard(Path reader, String number, int issuer, long balance) throws IOException {
        // The uid is 04 plus the number's last six characters, so 6032000000000001 gives 04000001;
        // a number shorter than six characters throws.
        Files.writeString(reader.resolve("card.properties"), "uid=04" + number.substring(number.length() - 6)
                + "\nnumber=" + number + "\nissuer=" + issuer + "\nbalance=" + balance + "\nexpiry=2030-12-31 23:59:59\n");
    }

    static Properties card(Path reader) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(reader.resolve("card.properties").toFile())) {
            p.load(in);
        }
        return p;
    }

    static String lcd(Path reader) throws IOException {
        return Files.readString(reader.resolve("lcd.txt"));
    }

    // the directions the turnstile opened for, in order
    List<String> openings() throws IOException {
        List<String> directions = new ArrayList<>();
        if (Files.exists(turnstile)) {
            for (String line : Files.readAllLines(turnstile)) {
                // Each line's last space-separated word is the direction; a line with no space is
                // taken whole.
                directions.add(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return directions;
    }

    // what the gate's log files whose names start with prefix hold, together
    String logs(String prefix) throws IOException {
        StringBuilder text = new StringBuilder();
        try (java.util.stream.Stream<Path> files = Files.list(log)) {
            // Files are joined in the order Files.list returns them, with no sorting.
            for (Path f : files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList()) {
                text.append(Files.readString(f));
            }
        }
        return text.toString();
    }

    void scan(Path scanner, String code) throws IOException {
        // Appends, creating the file if needed, so earlier scan lines stay in the file.
        Files.writeString(scanner.resolve("scan.txt"), code + "\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    @Override
    public void close() throws Exception {
        for (String name : new String[]{".conf", "config.conf", "config_text_qr.conf"}) {
            Files.deleteIfExists(Path.of(class_access_file.get_app_path(), name)); // kept out of the jar
        }
        // WITH (FORCE) ends sessions still open on the database, such as the gate's own
        // connections, before dropping it.
        sql("postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
    }
}
