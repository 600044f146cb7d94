#!/bin/sh
# Builds the MIDlet suite (target/game.jar with the data files, and target/game.jad) and opens it
# in MicroEmulator on a 240x320 screen. Without a display it runs under xvfb-run. CHEATS=1 adds
# MIDlet-Cheats: Enabled to the .jad. Other arguments go to MicroEmulator (e.g. --rms file).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
{
    echo "MIDlet-Name: Ring Fighter"
    echo "MIDlet-Version: 1.0.0"
    echo "MIDlet-Vendor: Ring Fighter team"
    echo "MIDlet-1: Ring Fighter, , App"
    echo "MicroEdition-Profile: MIDP-2.0"
    echo "MicroEdition-Configuration: CLDC-1.1"
    echo "MIDlet-Jar-URL: game.jar"
    echo "MIDlet-Jar-Size: $(wc -c < target/game.jar)"
    if [ -n "$CHEATS" ]; then echo "MIDlet-Cheats: Enabled"; fi
} > target/game.jad
set -- java -cp target/microemulator-2.0.4.jar org.microemu.app.Main --resizableDevice 240 320 "$@" target/game.jad
if [ -z "$DISPLAY" ]; then set -- xvfb-run -a -s "-screen 0 800x700x24" "$@"; fi
exec "$@"
