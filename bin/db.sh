#!/usr/bin/env bash
# Sets up and starts the local PostgreSQL database of the configuration store on 127.0.0.1:
# installs PostgreSQL if missing, creates a cluster, the role and database "aldavio", the schema and the seed rows.
# Idempotent: a running cluster is left as it is, the schema is re-applied.
# Usage: bin/db.sh [DATABASE...]   (default: aldavio; the tests use aldavio_test)
set -euo pipefail
cd "$(dirname "$0")/.."
PGDATA_DIR=${ALDAVIO_PGDATA:-/tmp/aldavio-pgdata}
PORT=${ALDAVIO_PGPORT:-55432}
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -f "$PGDATA_DIR/PG_VERSION" ]; then
  mkdir -p "$PGDATA_DIR"; [ "$(id -u)" = 0 ] && chown postgres "$PGDATA_DIR"
  as_pg "$BIN/initdb" -D "$PGDATA_DIR" -U postgres -E UTF8 --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
if ! as_pg "$BIN/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
  as_pg "$BIN/pg_ctl" -D "$PGDATA_DIR" -w -l "$PGDATA_DIR/pg.log" \
    -o "-p $PORT -k $PGDATA_DIR -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql_pg() { as_pg psql -h "$PGDATA_DIR" -p "$PORT" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
psql_pg -tc "SELECT 1 FROM pg_roles WHERE rolname='aldavio'" | grep -q 1 || psql_pg -c "CREATE ROLE aldavio LOGIN PASSWORD 'aldavio'"
# the database account the web login signs in with to run the Config GUI applet (bin/applet.sh) as its "superuser"
psql_pg -tc "SELECT 1 FROM pg_roles WHERE rolname='superuser'" | grep -q 1 || psql_pg -c "CREATE ROLE superuser LOGIN PASSWORD 'superuser' IN ROLE aldavio"
for DB in "${@:-aldavio}"; do
  psql_pg -tc "SELECT 1 FROM pg_database WHERE datname='$DB'" | grep -q 1 || psql_pg -c "CREATE DATABASE $DB OWNER aldavio"
  PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=aldavio psql -h 127.0.0.1 -p "$PORT" -U aldavio -d "$DB" -v ON_ERROR_STOP=1 -q \
    -f src/main/resources/db/schema.sql -f src/main/resources/db/seed.sql
  echo "PostgreSQL is up on 127.0.0.1:$PORT, database $DB (DB_URL=jdbc:oracle:thin:@127.0.0.1:$PORT:$DB)"
done
