#!/bin/sh
# Builds ie and runs its tests on a clean checkout.
# Dependencies are fetched first, with the network; then Maven runs offline inside a network
# namespace that holds only loopback, so nothing the app or a test starts can reach another host.
set -e
cd "$(dirname "$0")"
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
# The stand-ins of stubs/ (stubs/README.md) start inside the same namespace, before the tests.
exec unshare -n sh -c 'ip link set lo up && stubs/start.sh target/stubs && { mvn -B -o test; rc=$?; kill $(cat target/stubs/*.pid) 2>/dev/null; exit $rc; }'
