// Stand-in for the maker's com.fendeto.transjakarta.model.TransjakartaData (prepaid library not available):
// the Transjakarta data kept in a card's 64-byte partner file. Layout (big-endian; times are seconds
// since 1970-01-01 00:00:00 local time, so all-zero bytes read as 1970-01-01 00:00:00 local):
//   0  gate-in terminal id (4)      4  gate-out terminal id (4)    8  transaction time (4)
//  12  transaction type (1)        13  device transaction type (1) 14  card type (1)
//  15  counter special event (1)   16  start JakLingko (4)        20  subsidy accumulation (4)
//  24  special event date (4)      28  PAN (8)                    36  device id (8, ASCII)
//  44  fleet id (8, ASCII)         52  customer id (8, ASCII)     60  unused (4)
package com.fendeto.transjakarta.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;

public class TransjakartaData {
    private int gateInID;
    private int gateOutID;
    private Date transactionTime = toDate(0);
    private int transactionType;
    private int deviceTransactionType;
    private int cardType;
    private int counterSpecialEvent;
    private Date startJaklingko = toDate(0);
    private int subsidyAccumulation;
    private Date specialEventDateActive = toDate(0);
    private long pan;
    private String deviceID = "";
    private String fleetID = "";
    private String customerID = "";

    private static Date toDate(long localSeconds) {
        return Date.from(LocalDateTime.ofEpochSecond(localSeconds, 0, ZoneOffset.UTC).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static int toSeconds(Date date) {
        return (int) LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toEpochSecond(ZoneOffset.UTC);
    }

    private static void putText(ByteBuffer buffer, String text) {
        byte[] field = Arrays.copyOf((text == null ? "" : text).getBytes(StandardCharsets.US_ASCII), 8);
        buffer.put(field);
    }

    private static String getText(ByteBuffer buffer) {
        byte[] field = new byte[8];
        buffer.get(field);
        return new String(field, StandardCharsets.US_ASCII).replace("\0", "");
    }

    public byte[] getDataPlain() {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.putInt(gateInID).putInt(gateOutID).putInt(toSeconds(transactionTime));
        buffer.put((byte) transactionType).put((byte) deviceTransactionType).put((byte) cardType).put((byte) counterSpecialEvent);
        buffer.putInt(toSeconds(startJaklingko)).putInt(subsidyAccumulation).putInt(toSeconds(specialEventDateActive));
        buffer.putLong(pan);
        putText(buffer, deviceID);
        putText(buffer, fleetID);
        putText(buffer, customerID);
        return buffer.array();
    }

    public void setDataPlain(byte[] data) throws Exception {
        if (data == null || data.length < 64) {
            throw new Exception("partner data must be 64 bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        gateInID = buffer.getInt();
        gateOutID = buffer.getInt();
        transactionTime = toDate(buffer.getInt());
        transactionType = buffer.get() & 0xFF;
        deviceTransactionType = buffer.get() & 0xFF;
        cardType = buffer.get() & 0xFF;
        counterSpecialEvent = buffer.get() & 0xFF;
        startJaklingko = toDate(buffer.getInt());
        subsidyAccumulation = buffer.getInt();
        specialEventDateActive = toDate(buffer.getInt());
        pan = buffer.getLong();
        deviceID = getText(buffer);
        fleetID = getText(buffer);
        customerID = getText(buffer);
    }

    public int getGateInID() { return gateInID; }
    public void setGateInID(int value) { gateInID = value; }
    public int getGateOutID() { return gateOutID; }
    public void setGateOutID(int value) { gateOutID = value; }
    public Date getTransactionTime() { return transactionTime; }
    public void setTransactionTime(Date value) { transactionTime = value; }
    public int getTransactionType() { return transactionType; }
    public void setTransactionType(int value) { transactionType = value; }
    public int getDeviceTransactionType() { return deviceTransactionType; }
    public void setDeviceTransactionType(int value) { deviceTransactionType = value; }
    public int getCardType() { return cardType; }
    public int getCounterSpecialEvent() { return counterSpecialEvent; }
    public Date getStartJaklingko() { return startJaklingko; }
    public void setStartJaklingko(Date value) { startJaklingko = value; }
    public int getSubsidyAccumulation() { return subsidyAccumulation; }
    public void setSubsidyAccumulation(int value) { subsidyAccumulation = value; }
    public Date getSpecialEventDateActive() { return specialEventDateActive; }
    public long getPAN() { return pan; }
    public String getDeviceID() { return deviceID; }
    public void setDeviceID(String value) { deviceID = value; }
    public String getFleetID() { return fleetID; }
    public void setFleetID(String value) { fleetID = value; }
    public String getCustomerID() { return customerID; }

    public String getTransactionTypeInfo() {
        return transactionType + (transactionType == 1 ? " GATE IN" : " GATE OUT");
    }

    public String getDeviceTransactionTypeInfo() {
        return Integer.toString(deviceTransactionType);
    }

    public String getCardTypeInfo() {
        String[] names = {"REGULER", "JAKLINGKO", "SINGLE SHIFT", "FREE SERVICE"};
        return cardType + " " + (cardType < names.length ? names[cardType] : "");
    }
}
