/*
 * Listens on port_active (default 14046, backlog 10) and serves one client at a time. Each
 * newline-terminated text line from the client is stored in the static clientMessage, where other
 * code can read the latest value, and is answered with a serialized String "1". A session ends at
 * end of stream or after the line bye, which is itself stored and acknowledged. The connection is
 * then closed and the next accept begins.
 */
package com.fendeto.transjakarta.gate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class class_thread_server_socket extends Thread {

    ServerSocket providerSocket;
    Socket connection = null;
    ObjectOutputStream out;         //stream write to the socket
    ObjectInputStream in;          //stream read from the socket

    public int port_active = 14046;
    public String serverName = "localhost";

    /**
     * Latest line received from any client, starting as 0. Each line overwrites it without
     * queuing, so only the newest survives.
     */
    public static String clientMessage = "0";

    public void printtext(String text) {
        System.out.println("[MSK] " + text);
    }
    //send a message to the output stream
    void sendMessage(String msg) {
        try {
            out.writeObject(msg);
            out.flush();
            printtext("Server > " + msg);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                //1. creating a server socket
                providerSocket = new ServerSocket(this.port_active, 10);

            } catch (IOException ex) {
                printtext("[EX] Init Socket Exception " + ex.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    printtext("[EX] Init Socket Exception " + e.getMessage());
                }
            }
            // Once bound, this loop runs for the life of the thread, so the server socket is
            // created only once.
            while (providerSocket != null) {
                try {
                    //2. Wait for connection
                    printtext("Waiting for connection");
                    connection = providerSocket.accept();
                    printtext("Connection received from " + connection.getInetAddress().getHostName());
                    //3. get Input and Output streams
                    out = new ObjectOutputStream(connection.getOutputStream());
                    // Flushing right after construction sends the serialization header before any
                    // reply, so the client's ObjectInputStream constructor can return.
                    out.flush();

                    // Client input is read as plain text lines in the platform charset, while
                    // replies go out as Java serialized objects.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));

                    String message = "";

                    //4. The two parts communicate via the input and output streams
                    do {
                        message = in.readLine();
                        if (message != null) {
                            printtext("Client < " + message);
                            clientMessage = message;
                            sendMessage("1");
                            printtext("");
                        }
                    } while (message != null && !message.equals("bye"));
                } catch (Exception ioException) {
                    printtext("[EX] Exception " + ioException.getMessage());
                } finally {
                    //5. the session is over: closing the socket closes its streams
                    try {
                        connection.close();
                    } catch (Exception e) {
                        printtext("[EX] Close Exception " + e.getMessage());
                    }
                }
            }
        }
    }
}
