#!/usr/bin/env bash
# Starts the server stand-in on port 8765, then the MIDlet in MicroEmulator's phone window
# (--headless: without a window, record stores in memory). PIM_FILE names the phone's address book.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# the jar's manifest carries the MIDlet's properties; it reads as a JAD
(cd target && jar xf obtevio.jar META-INF/MANIFEST.MF && cp META-INF/MANIFEST.MF obtevio.jad)
java -cp target/test-classes standin.ServerStandIn 8765 &
server=$!
trap "kill $server" EXIT INT TERM
main=org.microemu.app.Main
if [ "${1:-}" = --headless ]; then main=org.microemu.app.Headless; fi
java -Dmicroedition.pim.version=1.0 -Dstandin.pim.file="${PIM_FILE:-contacts.txt}" \
  -cp "target/classes:$(cat target/classpath.txt)" $main \
  --appclassloader system --propertiesjad target/obtevio.jad com.obtevio.Obtevio
