#!/usr/bin/env bash
# Key and trust store of the stand-in backend (stubs/de/velbetia/wiso/stubs/Backend.java), made with
# keytool when missing (no key is committed): target/stubs/server.p12 holds its key, with a
# certificate for every name in stubs/hosts; target/stubs/trust.p12 holds that certificate for the
# app's JVM (-Djavax.net.ssl.trustStore). Both have the password changeit; they are made anew when
# stubs/hosts is newer. Runs from any directory.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
[ -f "$out/trust.p12" ] && [ "$out/server.p12" -nt stubs/hosts ] && exit 0
mkdir -p "$out"
tmp=$(mktemp -d "$out/tmp.XXXXXX")
trap 'rm -rf "$tmp"' EXIT
san=$(sed 's/#.*//' stubs/hosts | awk '{ for (i = 2; i <= NF; i++) printf "dns:%s,", $i }')
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost, O=WiSo stand-in backend" \
    -ext "SAN=${san}ip:127.0.0.1" -keystore "$tmp/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$tmp/server.p12" -storepass changeit -file "$tmp/server.cer" >/dev/null
keytool -importcert -noprompt -alias server -file "$tmp/server.cer" -keystore "$tmp/trust.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null
mv -f "$tmp/server.p12" "$tmp/trust.p12" "$out/"
echo "stubs/keystore.sh: made $out/server.p12 and $out/trust.p12"
