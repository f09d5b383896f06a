#!/usr/bin/env bash
# Starts the stand-ins of the outside servers the app calls (stubs/server.py, one HTTPS process on
# port 443 of 127.0.0.1), runs the command given as arguments, stops them and exits with the
# command's code. Without a command it serves until interrupted.
# Made once in .stubs/ at the repo root: a self-signed certificate for every host name
# (cert.pem, key.pem), the PKCS12 trust store truststore.p12 (password changeit) holding it, and
# the update package update.apk. Each run writes .stubs/hosts (for -Djdk.net.hosts.file) and
# exports STUBS_ADDR; when another run (from another checkout) holds 127.0.0.1:443, this run
# takes the next free 127.0.0.N. Reports arrive in .stubs/reports.log.
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
S="$ROOT/.stubs"
NAMES="gate.service.example api.vworld.kr updates.example stats.example crash-reports.example nowwaiting.co store.nowwaiting.co"
mkdir -p "$S"

if [ ! -s "$S/cert.pem" ] || [ ! -s "$S/key.pem" ]; then
  SAN=$(printf 'DNS:%s,' $NAMES); SAN=${SAN%,}
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=autoGPS stand-ins" \
    -keyout "$S/key.pem" -out "$S/cert.pem" -addext "subjectAltName=$SAN" \
    -addext "extendedKeyUsage=serverAuth" 2>/dev/null || { echo "run.sh: openssl failed" >&2; exit 1; }
  rm -f "$S/truststore.p12"
fi
if [ ! -s "$S/truststore.p12" ]; then
  keytool -importcert -noprompt -alias autogps-stubs -file "$S/cert.pem" -keystore "$S/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null || { echo "run.sh: keytool failed" >&2; exit 1; }
fi
# The update package: a zip of random bytes, larger than the app's 100 000-byte minimum.
if [ ! -s "$S/update.apk" ]; then
  python3 -c 'import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], "w", zipfile.ZIP_STORED) as z:
    z.writestr("classes.dex", os.urandom(160000))' "$S/update.apk" || exit 1
fi

# One run at a time per checkout: the hosts file and state dir are shared. (fd 9 is closed for
# the children, so a daemon the command leaves behind cannot keep the lock.)
exec 9>"$S/run.lock"
flock 9
rm -f "$S/addr"
UP=
python3 "$ROOT/stubs/server.py" "$S" 2>>"$S/server.log" 9>&- &
PID=$!
trap 'kill "$PID" 2>/dev/null; wait "$PID" 2>/dev/null' EXIT
trap 'exit 130' INT TERM
for _ in $(seq 1 100); do
  kill -0 "$PID" 2>/dev/null || { echo "run.sh: stand-ins failed to start, see $S/server.log" >&2; exit 1; }
  if [ -s "$S/addr" ]; then
    STUBS_ADDR=$(cat "$S/addr")
    python3 - "$S/cert.pem" "$STUBS_ADDR" <<'PY' 2>/dev/null && { UP=1; break; }
import socket, ssl, sys
ctx = ssl.create_default_context(cafile=sys.argv[1])
with socket.create_connection((sys.argv[2], 443), timeout=2) as s, ctx.wrap_socket(s, server_hostname="stats.example") as t:
    t.sendall(b"GET / HTTP/1.1\r\nHost: stats.example\r\nConnection: close\r\n\r\n")
    assert t.recv(12).startswith(b"HTTP/1.1")
PY
  fi
  sleep 0.1
done
[ -n "$UP" ] || { echo "run.sh: stand-ins did not answer" >&2; exit 1; }
export STUBS_ADDR
echo "run.sh: stand-ins on $STUBS_ADDR:443" >&2
if [ $# -eq 0 ]; then
  wait "$PID"
  exit $?
fi
"$@" 9>&-
exit $?
