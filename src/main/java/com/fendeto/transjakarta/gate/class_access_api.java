/*
 * Wraps a JSON-over-HTTP API for a QR ticket gate: one login call and three token-authenticated
 * calls that share static state. terminal_info posts the terminal code and password. On success it
 * stores the returned token in token_ready and the parsed reply in the class-wide
 * terminal.received. DecodeQR, Gate_in and Gate_out each send a Bearer header built from
 * token_ready, post one JSON body and log the request and response through printtext; when the
 * server's code is 0 they fill the caller's received object. Those three return an int status and
 * append any user-facing text to the caller's StringBuilder, so terminal_info must succeed before
 * they carry a real token.
 */
package com.fendeto.transjakarta.gate;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class class_access_api {
    /**
     * When true, printtext also echoes each log line to standard output; the file log is written
     * either way.
     */
    public static boolean status_dev                    = false;
    /**
     * Base address; each call appends its endpoint path, as in url + "auth/terminal", so it has to
     * end with a slash.
     */
    public static String  url                           = "https://203.0.113.10/tj-api-qrf/index.php/";
    public static String  USER_AGENT                    = "Mozilla/5.0";
    /**
     * Bearer token set by a successful terminal_info and read by the other three calls; it starts
     * empty, so before a login their header is just "Bearer ".
     */
    public static String  token_ready                   =  "";

    /**
     * Seconds, not milliseconds: Gate_in and Gate_out multiply by 1000 for 20000 ms, and DecodeQR
     * uses half of that, 10000 ms; terminal_info ignores it and uses a fixed 3000 ms.
     */
    public static int HTTP_REQUEST_TIMEOUT              = 20;

    /**
     * Generic reply envelope; data belongs to each instance, while code and message are static, so
     * one value of each is shared by every instance.
     */
    public static class responseAPI<T>{
        public T data;
        public static int code;
        public static String message;
    }

    /**
     * Prefixes every message with [API] and always hands it to class_access_file.Log_api; only the
     * console copy depends on status_dev.
     */
    public static void printtext(String s){
        if ( status_dev ){
            System.out.println( "[API] "+s );
        }
        class_access_file.Log_api( "[API] "+s );
    }

    /**
     * Pairs the login body with the login reply; received is static, so one parsed reply is held
     * for the whole class, and it is what the other calls check before running.
     */
    public static class terminal{
        public terminal_info_post    send        = new terminal_info_post();
        public static terminal_info_receive received    = new terminal_info_receive();
    }

    public static class terminal_info_post{
        public String terminal_code;
        public String      password;
    }

    public static class terminal_info_receive{
        public String token;
    }

    /**
     * Returns true only when the server answers HTTP 200 with a data object that is present and
     * not null; any other status, null data, malformed JSON or an I/O error returns false and
     * leaves token_ready unchanged.
     */
    public static boolean terminal_info(terminal terminal){
        String point = "auth/terminal";

        try {
            URL                  realUrl         = new URL(url+point);
            HttpURLConnection    con             = (HttpURLConnection) realUrl.openConnection();

            con.setDoInput( true );
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type" , "application/json" );
            con.setRequestProperty( "Accept"       , "application/json" );
            con.setRequestMethod("POST");
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);

            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            Gson        gson        = new Gson();
            PrintWriter wr          = new PrintWriter( con.getOutputStream() );

            // Serialises terminal.send, so both terminal_code and password go in the body; the
            // writer is closed before getResponseCode, so the body is complete when the request is
            // sent.
            wr.write(gson.toJson(terminal.send));
            wr.flush();
            wr.close();

            StringBuilder textSend = new StringBuilder();
            // getResponseCode sends the request and waits for the status, which is logged before
            // the body is read.
            int responsecode = con.getResponseCode();
            textSend.append("Link URL    : "+realUrl+"\n");
            // the password is left out of the log
            textSend.append("SEND        : "+terminal.send.terminal_code+"\n");
            textSend.append("Res.Code    : "+responsecode);

            printtext( textSend.toString() );

            // HttpURLConnection throws from getInputStream on a status of 400 or above, so such
            // replies end in the catch below and the method returns false.
            BufferedReader in           = new BufferedReader( new InputStreamReader(con.getInputStream()));
            StringBuffer    response    = new StringBuffer();
            String          inputLine;

            try (in) {
                while( ( inputLine = in.readLine() ) != null ) {response.append(inputLine);}
            }

            // the token is left out of the log
            printtext("Response    : "+response.toString().replaceAll("(\"token\"\\s*:\\s*\")[^\"]*\"", "$1***\"")+"\n");

            if ( responsecode == HttpURLConnection.HTTP_OK ){
                JsonObject resp = gson.fromJson( response.toString() , JsonObject.class );

                // A reply with no data key, or with data set to JSON null, counts as a failed
                // login.
                if ( resp.has( "data" ) && !resp.get( "data" ).isJsonNull() ){
                    terminal.received = gson.fromJson( resp.get("data").toString() , terminal_info_receive.class );
                    // Copies the token into the static field, so Gate_in, Gate_out and DecodeQR
                    // pick it up for their Authorization header.
                    token_ready       = terminal.received.token;

                    printtext( "Success Login API QR "+resp.get("message").getAsString() );

                    // Logs the code and message, with *** in place of the token when one was
                    // received.
                    printtext("[Parse] Response : " + resp.get("code").getAsInt() +" | " + resp.get("message").getAsString() + " | "+ (terminal.received != null && terminal.received.token != null ? "***" : "")  );
                    printtext(  "\n");

                    return true;
                }else{
                    printtext( "Failed Login API QR "+resp.get("code")+" | "+resp.get("message") );
                }
            }
        } catch ( JsonSyntaxException | IOException eIO ) {
            // JsonSyntaxException covers a 200 reply whose body is not valid JSON.
            printtext( "[EX] "+eIO.toString());
        }

        printtext(  "\n");
        return false;
    }

    /**
     * Request and reply holder for one gate validation; the caller fills send and reads received
     * after a 0 code.
     */
    public static class Gate{
        public  Gate_post    send    = new Gate_post();
        public Gate_receive  received  = new Gate_receive();
    }

    /**
     * Body for both gate calls, and also the type DecodeQR reads its decrypted data into.
     */
    public static class Gate_post{
        public String ticket_qr;
        public String terminal_code;
    }

    public static class Gate_receive{
        public String gate_in_on;
        public String status;
    }

    /**
     * Validates a QR at gate entry. It returns 2 when terminal.received is null or on an
     * unexpected exception, and 404 on any I/O failure, including an error status. On HTTP 200 it
     * returns the server's own code field; for any other status below 400 it returns that status.
     * Text for the user is appended to message and never cleared, so pass a fresh builder.
     */
    public static int Gate_in(Gate gate, StringBuilder message) {

        // terminal.received starts as an empty object rather than null, so this guard lets calls
        // through before any login unless the field has been set to null.
        if ( terminal.received == null ) {
            message.append("QR TIDAK DAPAT DIGUNAKAN");
            return 2;
        }

        String point = "validation/validate_qr_gate_in_online";
        try {
            URL realUrl = new URL(url + point);
            HttpURLConnection con = (HttpURLConnection) realUrl.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + token_ready);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");
            con.setConnectTimeout(HTTP_REQUEST_TIMEOUT*1000);
            con.setReadTimeout(HTTP_REQUEST_TIMEOUT*1000);

            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            Gson        gson = new Gson();
            // try-with-resources closes the writer, completing the body before getResponseCode
            // sends it.
            try (PrintWriter wr = new PrintWriter(con.getOutputStream())) {
                wr.write(gson.toJson(gate.send));
                wr.flush();
            }

            StringBuilder textSend = new StringBuilder();
            int responsecode = con.getResponseCode();
            textSend.append("[IN]Link URL    : " + realUrl + "\n");
            // Only *** is logged when a token exists, never the token itself; the body shown after
            // SEND is logged as it is.
            textSend.append("TOKEN       : " + (token_ready != null && !token_ready.isEmpty() ? "***" : "") + "\n");
            textSend.append("SEND        : " + gson.toJson(gate.send) + "\n");
            textSend.append("Res.Code    : " + responsecode);

            printtext(textSend.toString());

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;

            try (in) {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            printtext("Response    : " + response.toString() + "\n");

            if (responsecode == HttpURLConnection.HTTP_OK) {
                JsonObject resp = gson.fromJson(response.toString(), JsonObject.class);

                // Code 0 means accepted: data is parsed into gate.received and nothing is added to
                // message, while any other code copies the server's message. Example:
                // {"code":0,"data":{...}} returns 0, and {"code":3,"message":"..."} returns 3 with
                // that message appended.
                if (resp.get("code").getAsInt() == 0) {
                    gate.received = gson.fromJson(resp.get("data").toString(), Gate_receive.class);
                } else {
                    message.append(resp.get("message").getAsString());
                }
                return resp.get("code").getAsInt();
            }else{
                return responsecode;
            }
        } catch ( IOException eIO ){
            if("Read timed out".equals( eIO.getMessage() )){
                transjakarta_gate.timeout_QR_in    = true;
            }
            printtext("IOEXP : " + eIO.toString() );
            System.out.println(eIO.toString());
            message.append("TIDAK DAPAT DIGUNAKAN");
            return 404;
        } catch( Exception e) {
            if(e.toString().equals( "Read timed out" )){
                transjakarta_gate.timeout_QR_in    = true;
            }
            printtext("EXP : " + e.toString() );
            System.out.println(e.toString());
            message.append("TIDAK DAPAT DIGUNAKAN");
            return 2;
        }
    }

    /**
     * Same flow as Gate_in but against the exit endpoint, with the same return codes; a read
     * timeout sets transjakarta_gate.timeout_QR_out instead.
     */
    public static int Gate_out(Gate gateData, StringBuilder message) {

        if ( terminal.received == null ) {
            message.append("QR TIDAK DAPAT DIGUNAKAN");
            return 2;
        }

        String point = "validation/validate_qr_gate_out_online";
        try {
            URL realUrl = new URL(url + point);
            HttpURLConnection con = (HttpURLConnection) realUrl.openConnection();

            con.setDoInput( true );
            con.setDoOutput( true );
            con.setRequestProperty( "Authorization", "Bearer "+token_ready );
            con.setRequestProperty( "Content-Type" , "application/json" );
            con.setRequestProperty( "Accept"       , "application/json" );
            con.setRequestMethod("POST");
            con.setConnectTimeout(HTTP_REQUEST_TIMEOUT*1000);
            con.setReadTimeout(HTTP_REQUEST_TIMEOUT*1000);

            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            Gson        gson            = new Gson();
            // Closed explicitly below, before getResponseCode, so the body is sent complete.
            PrintWriter wr              = new PrintWriter( con.getOutputStream() );

            wr.write(gson.toJson(gateData.send));
            wr.flush();
            wr.close();

            StringBuilder textSend = new StringBuilder();
            int responsecode= con.getResponseCode();
            textSend.append("[OUT] Link URL    : "+realUrl+"\n");
            textSend.append("TOKEN       : "+(token_ready != null && !token_ready.isEmpty() ? "***" : "")+"\n");
            textSend.append("SEND        : "+gson.toJson(gateData.send)+"\n");
            textSend.append("Res.Code    : "+responsecode);

            printtext( textSend.toString() );

            BufferedReader in           = new BufferedReader( new InputStreamReader(con.getInputStream()));
            StringBuffer    response    = new StringBuffer();
            String          inputLine;

            try (in) {
                while( (inputLine = in.readLine()) != null) {response.append(inputLine);}
            }

            printtext("Response    : "+response.toString()+"\n");

            if ( responsecode == HttpURLConnection.HTTP_OK ){
                JsonObject resp = gson.fromJson( response.toString() , JsonObject.class );

                // Code 0 fills gateData.received; any other code appends the server's message and
                // is returned to the caller unchanged.
                if ( resp.get("code").getAsInt() == 0 ){
                    gateData.received = gson.fromJson( resp.get("data").toString() , Gate_receive.class );
                }  else {
                    message.append(resp.get("message").getAsString());
                }
                return resp.get("code").getAsInt();
            }else{
                return responsecode;
            }
        } catch ( IOException eIO ){
            if("Read timed out".equals( eIO.getMessage() )){
                transjakarta_gate.timeout_QR_out   = true;
            }
            printtext("IOEXP : "+ eIO.toString() );
            System.out.println( eIO.toString());
            message.append("TIDAK DAPAT DIGUNAKAN");
            return 404;
        } catch ( Exception e ){
            if(e.toString().equals( "Read timed out" )){
                transjakarta_gate.timeout_QR_out    = true;
            }
            printtext("EXP : "+ e.toString() );
            System.out.println( e.toString());
            message.append("TIDAK DAPAT DIGUNAKAN");
            return 2;
        }

    }

    /**
     * Holder for DecodeQR: send carries the encrypted QR text, and received gets the decrypted
     * ticket_qr and terminal_code.
     */
    public static class qr_encryption{
        public qr_encrypted    send    = new qr_encrypted();
        public Gate_post       received  = new Gate_post();
    }

    public static class qr_encrypted{
        public String encrypted_qr;
    }

    /**
     * Asks the server to decrypt a scanned QR. Return values follow Gate_in: 2 when
     * terminal.received is null or on an unexpected exception, 404 on an I/O failure, and
     * otherwise the server code on HTTP 200. No timeout flag is set here.
     */
    public static int DecodeQR(qr_encryption qr, StringBuilder message) {

        if ( terminal.received == null ) {
            message.append("QR TIDAK DAPAT DIGUNAKAN");
            return 2;
        }

        String point = "ticket/decrypt-ticket-qr";
        try {
            URL realUrl = new URL(url + point);
            HttpURLConnection con = (HttpURLConnection) realUrl.openConnection();

            con.setDoInput( true );
            con.setDoOutput( true );
            con.setRequestProperty( "Authorization", "Bearer "+token_ready );
            con.setRequestProperty( "Content-Type" , "application/json" );
            con.setRequestProperty( "Accept"       , "application/json" );
            con.setRequestMethod("POST");
            // Half of HTTP_REQUEST_TIMEOUT for both limits: 20 * 1000 / 2 = 10000 ms.
            con.setConnectTimeout(HTTP_REQUEST_TIMEOUT*1000/2);
            con.setReadTimeout(HTTP_REQUEST_TIMEOUT*1000/2);

            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            Gson        gson        = new Gson();
            try (PrintWriter wr = new PrintWriter(con.getOutputStream())) {
                wr.write( gson.toJson( qr.send ) );
                wr.flush();
            }

            StringBuilder textSend = new StringBuilder();
            int responsecode = con.getResponseCode();
            // Labelled [IN] like Gate_in, so in the log the decrypt call is told apart only by the
            // endpoint in the URL.
            textSend.append("[IN]Link URL    : "+realUrl+"\n");
            textSend.append("TOKEN       : "+(token_ready != null && !token_ready.isEmpty() ? "***" : "")+"\n");
            textSend.append("SEND        : "+gson.toJson(qr.send)+"\n");
            textSend.append("Res.Code    : "+responsecode);

            printtext( textSend.toString() );

            BufferedReader in           = new BufferedReader( new InputStreamReader(con.getInputStream()));
            StringBuffer    response    = new StringBuffer();
            String          inputLine;

            try (in) {
                while( ( inputLine = in.readLine() ) != null ) {response.append(inputLine);}
            }

            printtext("Response    : "+response.toString()+"\n");

            if ( responsecode == HttpURLConnection.HTTP_OK ){
                JsonObject resp = gson.fromJson( response.toString() , JsonObject.class );

                // On code 0 the decrypted fields land in qr.received as a Gate_post, the same type
                // a Gate request sends.
                if ( resp.get("code").getAsInt() == 0 ){
                    qr.received = gson.fromJson( resp.get("data").toString() , Gate_post.class );
                }  else {
                    message.append(resp.get("message").getAsString());
                }
                return resp.get("code").getAsInt();
            }else{
                return responsecode;
            }
        } catch ( IOException eIO ){
            printtext("IOEXP : "+ eIO.toString() );
            System.out.println( eIO.toString());
            message.append("TIDAK DAPAT DIGUNAKAN");
            return 404;
        } catch( Exception e ){
            printtext("EXP : "+ e.toString() );
            System.out.println( e.toString());
            message.append("TIDAK DAPAT DIGUNAKAN");
            return 2;
        }

    }
}
