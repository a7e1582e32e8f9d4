#!/usr/bin/env bash
# Starts the gate the way it runs at a shelter, on this machine, with the stand-ins: run after `mvn -B package`.
# (Re)creates database tj_gate, starts the QR API and monitoring stand-ins (stopped when the gate ends),
# makes the device folders under /tmp/tjgate, puts the settings beside target/transjakarta-gate.jar
# (config.conf encrypted for this machine's MAC), sets the QR scanners' directions, then runs the gate.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=/tmp/tjgate
JAR=target/transjakarta-gate.jar
PG="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q"

$PG -d postgres -c "DROP DATABASE IF EXISTS tj_gate" -c "CREATE DATABASE tj_gate"
$PG -d tj_gate -f db/schema.sql -f stubs/master_data.sql

mkdir -p $RUN/reader_in $RUN/reader_out $RUN/qr_in $RUN/qr_out $RUN/log
touch $RUN/qr_in/scan.txt $RUN/qr_out/scan.txt
cp config/transjakarta-gate.jar.conf config/config_text_qr.conf target/
cat > $RUN/Mac.java <<'JAVA'
public class Mac { public static void main(String[] a) { System.out.print(com.fendeto.transjakarta.gate.transjakarta_gate.getMac()); } }
JAVA
MAC=$(java -cp $JAR $RUN/Mac.java)
openssl enc -aes-256-cbc -pbkdf2 -a -A -pass "pass:$MAC" -in config/config.json -out target/config.conf

java -cp $JAR stubs.QrApiStandin 18080 gate101 > $RUN/log/qr_api.out 2>&1 &
API=$!
java -cp $JAR stubs.MonitoringReceiver $RUN/log/monitoring.log > $RUN/log/monitoring.out 2>&1 &
MON=$!
trap 'kill $API $MON 2>/dev/null' EXIT

java -jar $JAR -qri $RUN/qr_in -qro $RUN/qr_out -x
java -jar $JAR
