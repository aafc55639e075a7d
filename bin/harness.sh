#!/usr/bin/env bash
# Runs one developer harness or demo main (J51-J55) on its own, over the database that bin/db.sh starts:
#   bin/harness.sh CLASS [ARGS...]      e.g. bin/harness.sh com.aldavio.configuration.test.TestConfigGUI aldavio
# The mains hard-code jdbc:oracle:thin:@localhost:1521:PTS and their own users; the Oracle stand-in's setting
# oracle.local.db sends every such URL to the local database, logged in as the seeded aldavio/aldavio. DB_URL,
# DB_User and DB_Password are given for the mains that read them and do not set them. JVM options may come before
# CLASS: with bin/server.sh running, -Djava.naming.provider.url=127.0.0.1 lets the screens hear config changes
# through its broker (without it they are logged as not sent, and a screen does not follow its own changes).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${ALDAVIO_PGPORT:-55432}
DB=${ALDAVIO_DB:-aldavio}
CP=$(bin/classpath.sh)
exec java $(bin/classpath.sh --jvm-options) -cp "$CP" -Doracle.local.db="aldavio/aldavio@127.0.0.1:$PORT:$DB" \
  -DDB_URL="jdbc:oracle:thin:@127.0.0.1:$PORT:$DB" -DDB_User=aldavio -DDB_Password=aldavio "$@"
