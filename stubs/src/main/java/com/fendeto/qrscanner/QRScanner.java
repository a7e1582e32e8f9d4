// Stand-in for the maker's QR scanner library com.fendeto.qrscanner.QRScanner (the device can't be had).
// The scanner is a folder (PortName): a scan is a line appended to scan.txt in it. The direction the
// scanner is set to (1 in, 2 out) is kept in the folder's file "direction", as the real scanner keeps it.
package com.fendeto.qrscanner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class QRScanner {
    static final long REBOOT_MS = 1500;

    public String PortName = "";
    public volatile boolean IsConnect = false;
    public volatile String CodeInReceived = "";
    public volatile String CodeOutReceived = "";
    private volatile long rebootUntil = 0;
    private Thread watcher;
    private File watching;

    public String getVersion() {
        return "QRScanner stand-in 1.0";
    }

    public String getSerialNumber(String port) {
        return new File(port).isDirectory() ? String.format("QR%08X", new File(port).getAbsolutePath().hashCode()) : "";
    }

    public boolean setPrefixQR(String port, int direction) {
        try {
            Files.write(new File(port, "direction").toPath(), Integer.toString(direction).getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void setQRReboot(String port) {
        rebootUntil = System.currentTimeMillis() + REBOOT_MS;
        IsConnect = false;
    }

    // takes each line appended to scan.txt from now on
    public synchronized void InitPort() {
        File folder = new File(PortName);
        IsConnect = folder.isDirectory();
        if (!IsConnect || (watcher != null && watcher.isAlive() && folder.equals(watching))) {
            return;
        }
        if (watcher != null) {
            watcher.interrupt();
        }
        watching = folder;
        long start = new File(folder, "scan.txt").length();
        watcher = new Thread(() -> watch(folder, start), "qr-" + folder.getName());
        watcher.setDaemon(true);
        watcher.start();
    }

    private void watch(File folder, long offset) {
        File scans = new File(folder, "scan.txt");
        StringBuilder line = new StringBuilder();
        while (true) {
            try {
                Thread.sleep(100);
                boolean rebooting = System.currentTimeMillis() < rebootUntil;
                IsConnect = !rebooting && folder.isDirectory();
                if (scans.length() < offset) {
                    offset = 0;
                }
                if (scans.length() == offset) {
                    continue;
                }
                try (RandomAccessFile file = new RandomAccessFile(scans, "r")) {
                    file.seek(offset);
                    byte[] data = new byte[(int) (file.length() - offset)];
                    file.readFully(data);
                    offset += data.length;
                    if (rebooting) {
                        line.setLength(0);
                        continue;
                    }
                    for (char c : new String(data, StandardCharsets.UTF_8).toCharArray()) {
                        if (c != '\n' && c != '\r') {
                            line.append(c);
                        } else if (line.length() > 0) {
                            received(folder, line.toString());
                            line.setLength(0);
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                IsConnect = false;
            }
        }
    }

    private void received(File folder, String code) throws IOException {
        File direction = new File(folder, "direction");
        String set = direction.isFile() ? new String(Files.readAllBytes(direction.toPath()), StandardCharsets.US_ASCII).trim() : "";
        if (set.equals("1")) {
            CodeInReceived = code;
        } else if (set.equals("2")) {
            CodeOutReceived = code;
        }
    }
}
