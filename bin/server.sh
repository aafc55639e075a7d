#!/usr/bin/env bash
# Starts the server: the /aldavio web application over HTTPS on 127.0.0.1:8443 (self-signed key made here on
# first start), the RMI registry on 12950 and the JMS broker on 61616, over the database that bin/db.sh starts.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${ALDAVIO_PGPORT:-55432}
mkdir -p target/ssl
if [ ! -f target/ssl/server.p12 ]; then
  keytool -genkeypair -alias aldavio -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext SAN=ip:127.0.0.1,dns:localhost -keystore target/ssl/server.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias aldavio -keystore target/ssl/server.p12 -storepass changeit -file target/ssl/server.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias aldavio -file target/ssl/server.cer -keystore target/ssl/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# The install root of the admin services (Upload Jars, environment apply, export backups): the stand-in of
# stubs/install-root, laid out here on first start with its lib/*.war and data/backup folders and the jar signing
# key (alias and password as its launch_properties.xml and encrypted_passwords.properties say).
ROOT_DIR="$PWD/target/install-root"
if [ ! -f "$ROOT_DIR/bin/jboss/server/default/conf/jceKeystore" ]; then
  mkdir -p "$ROOT_DIR" && cp -R stubs/install-root/. "$ROOT_DIR"
  mkdir -p "$ROOT_DIR"/lib/{client,hotfix,plugin,external,internal}.war "$ROOT_DIR/data/backup" "$ROOT_DIR/bin/jboss/server/default/conf"
  keytool -genkeypair -alias aldavio -keyalg RSA -keysize 2048 -validity 3650 -dname CN=Aldavio \
    -keystore "$ROOT_DIR/bin/jboss/server/default/conf/jceKeystore" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# With --login-session the server gets no DB_Password: its start signs in as admin through the login session and
# publishes the database password that the session hands back.
DB_PASSWORD_OPTIONS=(-DDB_Password=aldavio)
if [ "${1:-}" = --login-session ]; then
  shift; DB_PASSWORD_OPTIONS=(-DDB_LoginUser=aldavio -DDB_LoginPassword=aldavio -DAS_User=admin -DAS_Password=admin)
fi
CP=$(bin/classpath.sh)
exec java $(bin/classpath.sh --jvm-options) -cp "$CP" -DServerHost=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1 \
  -DDB_URL="jdbc:oracle:thin:@127.0.0.1:$PORT:aldavio" -DDB_User=aldavio "${DB_PASSWORD_OPTIONS[@]}" \
  -Dclientjarlist="$PWD/target/classes" -DKeyStore=target/ssl/server.p12 -DKeyStorePassword=changeit -DHttpsPort=8443 \
  -DRoot="$ROOT_DIR" -Djboss.root.dir="$ROOT_DIR" \
  com.aldavio.configuration.web.ConfigWebServer "$@"
