// Stand-in for the device-monitoring receiver (it can't be had here). It listens on 127.0.0.1:14045,
// reads the one String a gate writes with ObjectOutputStream on each connection, appends it with the
// time as a line to the log file, and answers with a String.
// Run: java -cp target/transjakarta-gate.jar stubs.MonitoringReceiver <log file>
package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitoringReceiver {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(14045, 10, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Monitoring receiver stand-in on 127.0.0.1:14045, log " + args[0]);
            while (true) {
                try (Socket socket = server.accept()) {
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.flush();
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            if (!String.class.getName().equals(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "only String is accepted");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    String message = (String) in.readObject();
                    try (FileWriter log = new FileWriter(args[0], true)) {
                        log.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + "\n");
                    }
                    out.writeObject("OK");
                    out.flush();
                } catch (IOException | ClassNotFoundException e) {
                    System.out.println("[MON] " + e);
                }
            }
        }
    }
}
