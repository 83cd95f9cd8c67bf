#!/bin/sh
# Starts the ie stand-ins (not the real services): the cloud API, the sign-in service, the live
# broker and the shop host (servers/cloud.py, one process) and stand-in devices (servers/device.py), all on
# loopback. Run it as root inside a network namespace that holds only loopback, e.g.
#   unshare -n sh -c 'ip link set lo up; stubs/start.sh target/stubs; <the test run>'
#
#   stubs/start.sh [DIR] [DEVICE ...]     DIR defaults to target/stubs
#   DEVICE = ip:port[:kind[:name[:id]]]   default 127.0.0.10:8080:dimmer:Hall light:ie-sim-10
#   env PROV=<file>                       one more device, 127.0.0.20:8080, from the Espressif
#                                         stand-in's info JSON (StandInDevice.info); it stays off the
#                                         LAN until DIR/prov-joined exists (write it from
#                                         StandInDevice.onJoined; set StandInDevice.lanHost to
#                                         "127.0.0.20:8080")
#
# It makes, in DIR: cert.pem/key.pem (self-signed, for every stand-in TLS name), truststore.p12
# (password "changeit"), hosts (for -Djdk.net.hosts.file), jvm.options (the -D options a test run
# needs), *.pid and *.log of each server; sign-up / reset codes go to codes.log and last-code.txt.
set -e
export PYTHONDONTWRITEBYTECODE=1
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${1:-target/stubs}; [ $# -gt 0 ] && shift
mkdir -p "$DIR"; DIR=$(cd "$DIR" && pwd)

CLOUD_IP=127.0.0.2    # cloud-api.example
SIGNIN_IP=127.0.0.3   # api.app-backend.example (BuildConfig.IE_API)
BROKER_IP=127.0.0.4   # live-broker.iot.example (core/LiveLink.kt)
SHOP_IP=127.0.0.5     # shop.example (firmware list of core/Updates.kt, web pages)
NAMES="cloud-api.example api.app-backend.example live-broker.iot.example mqtt.app-backend.example api.cloud.example shop.example app.example"

SAN=$(for n in $NAMES; do printf 'DNS:%s,' "$n"; done)
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=ie stand-ins" \
  -addext "subjectAltName=${SAN%,}" -addext "basicConstraints=critical,CA:TRUE" \
  -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
rm -f "$DIR/truststore.p12"
keytool -importcert -noprompt -alias ie-stand-ins -file "$DIR/cert.pem" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1

cat > "$DIR/hosts" <<HOSTS
127.0.0.1 localhost
$CLOUD_IP cloud-api.example api.cloud.example
$SIGNIN_IP api.app-backend.example
$BROKER_IP live-broker.iot.example mqtt.app-backend.example
$SHOP_IP shop.example app.example
HOSTS
cat > "$DIR/jvm.options" <<OPTS
-Djdk.net.hosts.file=$DIR/hosts
-Djavax.net.ssl.trustStore=$DIR/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit
-Djavax.net.ssl.trustStoreType=PKCS12
OPTS
: > "$DIR/codes.log"; rm -f "$DIR/last-code.txt"

start() {  # name, command...
  name=$1; shift
  nohup "$@" > "$DIR/$name.log" 2>&1 &
  echo $! > "$DIR/$name.pid"
}
start cloud python3 -u "$HERE/servers/cloud.py" --dir "$DIR" --cert "$DIR/cert.pem" --key "$DIR/key.pem" \
  --cloud $CLOUD_IP --signin $SIGNIN_IP --broker $BROKER_IP --shop $SHOP_IP
WAIT="$CLOUD_IP:443 $SIGNIN_IP:443 $BROKER_IP:443 $SHOP_IP:443"

[ $# -eq 0 ] && set -- "127.0.0.10:8080:dimmer:Hall light:ie-sim-10"
for spec in "$@"; do
  ip=$(echo "$spec" | cut -d: -f1); port=$(echo "$spec" | cut -d: -f2)
  kind=$(echo "$spec" | cut -d: -f3); name=$(echo "$spec" | cut -d: -f4); id=$(echo "$spec" | cut -d: -f5)
  start "device-$ip" python3 -u "$HERE/servers/device.py" --ip "$ip" --port "$port" \
    --kind "${kind:-dimmer}" --name "${name:-ie simulator}" ${id:+--id "$id"} --broker $BROKER_IP:443
  WAIT="$WAIT $ip:$port"
done
if [ -n "$PROV" ]; then
  rm -f "$DIR/prov-joined"
  start device-prov python3 -u "$HERE/servers/device.py" --ip 127.0.0.20 --port 8080 --prov "$PROV" \
    --broker $BROKER_IP:443 --wait-file "$DIR/prov-joined"
fi

for hp in $WAIT; do   # wait until each one listens (10 s at most)
  python3 - "$hp" <<'PY' || { echo "stand-in at $hp did not start; see $DIR/*.log" >&2; exit 1; }
import socket, sys, time
h, p = sys.argv[1].rsplit(":", 1)
for _ in range(100):
    try:
        socket.create_connection((h, int(p)), 0.2).close(); sys.exit(0)
    except OSError:
        time.sleep(0.1)
sys.exit(1)
PY
done
echo "ie stand-ins up in $DIR (stop: kill \$(cat $DIR/*.pid)); JVM options in $DIR/jvm.options"
