#!/usr/bin/env bash
# Starts the client, the Configuration Management login window, against the server that bin/server.sh runs.
set -euo pipefail
cd "$(dirname "$0")/.."
CP=$(bin/classpath.sh)
exec java $(bin/classpath.sh --jvm-options) -cp "$CP" -DServerHost=127.0.0.1 -DLoginHttpsPort=8443 -Djava.rmi.server.hostname=127.0.0.1 \
  -Djavax.net.ssl.trustStore=target/ssl/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  com.aldavio.configuration.ui.ConfigLoginGUI "$@"
