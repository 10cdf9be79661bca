#!/usr/bin/env bash
# Starts the stand-in for the app's web service (WebService.java) in the background, runs the
# command given, then stops the server. Makes the server's own certificate when it is missing.
# Usage: stubs/server/run.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
cert="$here/cert"
if [ ! -f "$cert/trust.p12" ]; then
  mkdir -p "$cert"
  rm -f "$cert/server.p12" "$cert/server.cer"
  keytool -genkeypair -keystore "$cert/server.p12" -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=weatherco.example" \
    -ext "SAN=dns:rtime.weatherco.example,dns:static.weatherco.example,dns:static2.weatherco.example,dns:static.stormwatch.example" >/dev/null 2>&1
  keytool -exportcert -keystore "$cert/server.p12" -storepass changeit -alias server -file "$cert/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$cert/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$cert/server.cer" >/dev/null 2>&1
fi
mkdir -p "$here/state"
java -Ddata="$here/data" -Dstate="$here/state" "$here/WebService.java" "$cert/server.p12" changeit \
  >"$here/state/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null' EXIT
for i in $(seq 1 60); do
  grep -q "listening" "$here/state/server.log" 2>/dev/null && break
  kill -0 $server 2>/dev/null || { echo "web service stand-in did not start:"; tail "$here/state/server.log"; exit 1; }
  sleep 1
done
"$@"
