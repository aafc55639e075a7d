#!/usr/bin/env bash
# Runs the Config GUI applet as a browser with the Java plug-in would (the stand-in stubs/appletviewer): opens the
# applet page of the server that bin/server.sh runs, signing in at its web login with a database account, and hosts
# the applet the page names. Usage: bin/applet.sh USER PASSWORD   (the seeded account: superuser superuser)
set -euo pipefail
cd "$(dirname "$0")/.."
CP=$(bin/classpath.sh)
exec java $(bin/classpath.sh --jvm-options) -cp "$CP" -Djava.rmi.server.hostname=127.0.0.1 \
  -Djavax.net.ssl.trustStore=target/ssl/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  appletviewer.AppletViewer https://127.0.0.1:8443/aldavio/configApplet "$@"
