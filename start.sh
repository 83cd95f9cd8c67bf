#!/bin/sh
# Starts ie here: the stand-ins (stubs/) and MainActivity under Robolectric, inside a network
# namespace that holds only loopback. Lets the app run for SECONDS (default 5), then writes a
# screenshot to target/screen.png and prints the texts on screen.
#   ./start.sh [SECONDS]
set -e
cd "$(dirname "$0")"
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
exec unshare -n sh -c "ip link set lo up && stubs/start.sh target/stubs >/dev/null && { mvn -B -o -q test -Dtest=AppRun -Die.run.seconds=${1:-5} -DtrimStackTrace=false; rc=\$?; kill \$(cat target/stubs/*.pid) 2>/dev/null; exit \$rc; }"
