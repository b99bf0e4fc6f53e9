#!/bin/bash
# Brings up the local stand-ins for the outside servers, for the start and the tests:
# - stubs/web/server.py: one HTTPS server on 127.0.0.1:443 for the web APIs (hosts: server.py --hosts);
# - a real WebDAV server (rclone serve webdav) on 127.0.0.1:8443, https://nas.eldalia.test:8443/,
#   user eldalia, password brique-nas, data in DIR/dav (device sync, backups, photos).
# Usage: stubs/start.sh [DIR]   (DIR default: target/stubs). Needs root for port 443, openssl,
# keytool, python3, rclone. Leaves in DIR: cert.pem/key.pem and truststore.p12 (made here, not kept
# in git), hosts (the JVM's hosts file), jvm.args (the JVM system properties, also printed),
# stubs.env and the logs. One set of stand-ins per machine (port 443): when it already runs, it is
# kept, and a DIR other than its own gets a copy of its certificate, truststore and hosts file.
# Stop: stubs/stop.sh.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:-$here/../target/stubs}"
dir=$(cd "${1:-$here/../target/stubs}" && pwd)
run=/tmp/eldalia-stubs
mkdir -p "$run"
owner=$(cat "$run/dir" 2>/dev/null || true)

if [ -s "$run/stubs.pid" ] && kill -0 "$(cat "$run/stubs.pid")" 2>/dev/null && [ -s "$owner/truststore.p12" ]; then
  [ "$owner" = "$dir" ] || cp "$owner"/{hosts,truststore.p12,cert.pem,stubs.env} "$dir/"
  echo "stubs: already running for $owner" >&2
else
  "$here/stop.sh"
  names="$(cd "$here/web" && python3 -B server.py --hosts) nas.eldalia.test"
  san=$(printf 'DNS:%s,' $names)IP:127.0.0.1
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=Eldalia stubs" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" -addext "subjectAltName=$san" 2>/dev/null
  rm -f "$dir/truststore.p12"
  keytool -importcert -noprompt -alias eldalia-stubs -file "$dir/cert.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  printf '127.0.0.1 localhost %s %s\n::1 localhost\n' "$(hostname)" "$names" > "$dir/hosts"
  printf 'STUBS_DAV_URL=https://nas.eldalia.test:8443/\nSTUBS_DAV_USER=eldalia\nSTUBS_DAV_PASS=brique-nas\n' > "$dir/stubs.env"
  (cd "$here/web" && exec nohup python3 -B -u server.py --cert "$dir/cert.pem" --key "$dir/key.pem" \
    < /dev/null > "$dir/stubs.log" 2>&1) & echo $! > "$run/stubs.pid"
  mkdir -p "$dir/dav"
  nohup rclone serve webdav "$dir/dav" --addr 127.0.0.1:8443 --user eldalia --pass brique-nas \
    --cert "$dir/cert.pem" --key "$dir/key.pem" --dir-cache-time 1s --config /dev/null \
    < /dev/null > "$dir/dav.log" 2>&1 & echo $! > "$run/dav.pid"
  echo "$dir" > "$run/dir"
  ready() { grep -q '^stubs: https' "$dir/stubs.log" && grep -q 'Server started' "$dir/dav.log"; }
  for _ in $(seq 150); do ready || ! kill -0 "$(cat "$run/stubs.pid")" 2>/dev/null && break; sleep 0.1; done
  if ! ready; then
    echo "stubs: did not come up, see $dir/stubs.log and $dir/dav.log" >&2
    tail -n 5 "$dir/stubs.log" "$dir/dav.log" >&2
    "$here/stop.sh"
    exit 1
  fi
fi
echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12" \
  "-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12" | tee "$dir/jvm.args"
