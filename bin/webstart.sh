#!/usr/bin/env bash
# Starts the Web Start plug-in ConfigWebStartUpProcess from the launcher stand-in's login frame (WebStartLauncher),
# signing in through the ConfigUserAuthenticator of the server that bin/server.sh runs.
set -euo pipefail
cd "$(dirname "$0")/.."
CP=$(bin/classpath.sh)
exec java $(bin/classpath.sh --jvm-options) -cp "$CP" -DLoginHost=127.0.0.1 -DLoginHttpsPort=8443 -DremoteAuthenticationPort=12950 \
  -Djava.rmi.server.hostname=127.0.0.1 -Djavax.net.ssl.trustStore=target/ssl/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  com.aldavio.clientstartup.webstartup.WebStartLauncher "$@"
