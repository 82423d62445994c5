#!/bin/sh
# Makes the local HTTPS server's key and the JVM trust store under target/stubs, once per build
# tree, with the JDK's keytool. The certificate names every host of stubs/hosts. Nothing is committed.
set -e
cd "$(dirname "$0")/.."
dir=target/stubs
[ -f $dir/trust.p12 ] && exit 0
mkdir -p $dir
san=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n\n' | grep -v -e '^127\.' -e '^localhost$' -e '^$' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 30 -dname CN=stubs.local -ext "SAN=$san" \
  -storetype PKCS12 -keystore $dir/server.p12 -storepass stubs-run -keypass stubs-run >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore $dir/server.p12 -storepass stubs-run -file $dir/server.cer >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file $dir/server.cer -storetype PKCS12 -keystore $dir/trust.p12 -storepass stubs-run >/dev/null 2>&1
