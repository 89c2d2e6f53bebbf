#!/usr/bin/env bash
# Stand-in for the report servers (stubs/ReportServer.java) on 127.0.0.1:443.
# Usage: stubs/report-server.sh [command ...]: with a command, serves while it runs and exits with
# its status; with none, serves in the foreground.
set -u
dir=$(cd "$(dirname "$0")" && pwd)
keystore=$dir/report-server.p12
truststore=$dir/report-server.truststore
password=report-server

# The key pair is made on first start and never committed.
if [ ! -f "$keystore" ] || [ ! -f "$truststore" ]; then
  rm -f "$keystore" "$truststore"
  keytool -genkeypair -alias report-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=report.example -ext SAN=dns:track.report.example,dns:api.report.example \
    -storetype PKCS12 -keystore "$keystore" -storepass "$password" >/dev/null 2>&1 || exit 1
  keytool -exportcert -alias report-server -keystore "$keystore" -storepass "$password" -rfc -file "$dir/report-server.crt" >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias report-server -file "$dir/report-server.crt" \
      -storetype PKCS12 -keystore "$truststore" -storepass "$password" >/dev/null 2>&1 || exit 1
  rm -f "$dir/report-server.crt"
fi

server=(java "$dir/ReportServer.java" "$keystore" "$password" "$dir/eventc.json")
[ $# -eq 0 ] && exec "${server[@]}"

"${server[@]}" &
pid=$!
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 "$pid" 2>/dev/null || { echo "report server did not start" >&2; exit 1; }
  sleep 0.2
done
"$@"
status=$?
kill "$pid"
wait "$pid" 2>/dev/null
exit $status
