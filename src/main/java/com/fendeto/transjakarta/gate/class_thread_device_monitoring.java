/*
 * Background client that reports device status to a monitoring server over TCP. MonitoringDevice
 * stores one semicolon-separated status line in message. run wakes every timer_active milliseconds
 * and, when message is not empty, opens a new connection to serverName:port, writes the line as a
 * serialized String, reads one String reply and clears message. A failed send leaves message set,
 * so the same line is retried each cycle until a reply arrives or MonitoringDevice replaces it.
 */
package com.fendeto.transjakarta.gate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public class class_thread_device_monitoring extends Thread {

    Socket requestSocket;           //socket connect to the server
    ObjectOutputStream out;         //stream write to the socket
    ObjectInputStream in;          //stream read from the socket

    /**
     * Pending status line; empty means nothing to send. It briefly holds the server's reply before
     * being cleared.
     */
    public String message = "";
    /**
     * Pause between send attempts, in milliseconds.
     */
    public int timer_active = 1000;
    public int port = 14045;

    public void printtext(String text) {
        System.out.println("[SCK] " + text);
    }

    /**
     * Sets the target host, port and pause; the no-argument constructor keeps localhost, 14045 and
     * 1000 ms.
     */
    public class_thread_device_monitoring(String address, int port, int timer) {
        this.timer_active = timer;
        this.port = port;
        this.serverName = address;
    }

    public class_thread_device_monitoring() {
    }

    public String serverName = "localhost";
    //send a message to the output stream

    void sendMessage(String msg) {
        try {
            out.writeObject(msg);
            out.flush();
            printtext("client > " + msg);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    // TRM=DEM;SHT=H001;SRI=0;SRO=0;SQI=0;SQO=0;S_Mandiri=0;S_BRI=0;S_DKI=0;S_BNI=0;S_BCA=0;S_MEGA=0
    public void MonitoringDevice(String terminal, String shelter, int stat_r_in, int stat_r_out, int stat_qr_in, int stat_qr_out, int SAM_Mandiri, int SAM_BRI, int SAM_DKI, int SAM_BNI, int SAM_BCA, int SAM_MEGA) {
        String sendto = "";
        sendto += "TRM=" + terminal + ";";
        sendto += "SHT=" + shelter + ";";

        sendto += "SRI=" + stat_r_in + ";";
        sendto += "SRO=" + stat_r_out + ";";
        sendto += "SQI=" + stat_qr_in + ";";
        sendto += "SQO=" + stat_qr_out + ";";

        sendto += "S_Mandiri=" + SAM_Mandiri + ";";
        sendto += "S_BRI=" + SAM_BRI + ";";
        sendto += "S_DKI=" + SAM_DKI + ";";
        sendto += "S_BNI=" + SAM_BNI + ";";
        sendto += "S_BCA=" + SAM_BCA + ";";
        sendto += "S_MEGA=" + SAM_MEGA;

        this.message = sendto;
    }

    private void SendDataMonitoring() {
        if (!this.message.equalsIgnoreCase("")) {
            try {
                //1. creating a socket to connect to the server
                requestSocket = new Socket(serverName, port);
                //2. get Input and Output streams
                out = new ObjectOutputStream(requestSocket.getOutputStream());
                in = new ObjectInputStream(requestSocket.getInputStream()) {
                    // Accepts only java.lang.String class descriptors. Any other class in the
                    // reply throws InvalidClassException, an IOException, which is handled below
                    // like a network error.
                    @Override
                    protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new java.io.InvalidClassException(desc.getName(), "Unexpected class in monitoring reply");
                        }
                        return super.resolveClass(desc);
                    }

                    // Proxy classes in the reply are refused the same way.
                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new java.io.InvalidClassException("Unexpected proxy class in monitoring reply");
                    }
                };
                printtext("Socket Connected to " + serverName + ":" + port);
                try {
                    //3: Communicating with the server
                    sendMessage(this.message);
                    // The reply replaces the sent line only for printing and is then cleared, so
                    // nothing more is sent until MonitoringDevice is called again.
                    this.message = (String) in.readObject();
                    printtext("server < " + this.message);
                    this.message = "";
                } catch (ClassNotFoundException classNot) {
                    printtext("data received in unknown format");
                }
            } catch (UnknownHostException unknownHost) {
                // Errors are printed at most once a minute. lastReportErr starts at construction,
                // so failures in the first minute are not printed.
                if (lastReportErr.getTime() + 60000 < new Date().getTime()) {
                    lastReportErr = new Date();
                    printtext("[EX] Unknown Host : " + unknownHost.getMessage());
                }
            } catch (IOException ioException) {
                if (lastReportErr.getTime() + 60000 < new Date().getTime()) {
                    lastReportErr = new Date();
                    printtext("[EX] Monitoring Device" + ioException.getMessage());
                }
            } finally {
                try {
                    if (requestSocket != null) {
                        requestSocket.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
    java.util.Date lastReportErr = new java.util.Date();

    @Override
    public void run() {
        // The loop never exits; an interrupt during sleep is printed and the loop continues.
        while (true) {
            SendDataMonitoring();
            try {
                Thread.sleep(timer_active);
            } catch (InterruptedException ex) {
                printtext("[SCK][EX] Thread Sleep Exception " + ex.getMessage());
            }
        }
    }

}
