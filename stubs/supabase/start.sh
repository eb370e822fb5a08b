#!/usr/bin/env bash
# Replaces: the hosted Supabase project; starts PostgreSQL (installing it where missing), loads schema.sql, builds and starts the stand-in.
# Usage: stubs/supabase/start.sh [--reset]   (--reset drops the database and stored objects first). Idempotent.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${STANDIN_PORT:-54321}"; PGPORT="${STANDIN_PG_PORT:-54322}"; DB=lifecompanion
RUN="${STANDIN_RUN_DIR:-/tmp/lifecompanion-standin}"; PGDIR="$RUN/pg"
export STANDIN_PORT="$PORT" STANDIN_DB_URL="${STANDIN_DB_URL:-jdbc:postgresql://127.0.0.1:$PGPORT/$DB?user=postgres}"
export STANDIN_STORAGE_DIR="${STANDIN_STORAGE_DIR:-$RUN/storage}"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1 || ! command -v curl >/dev/null; then
  echo "installing postgresql..."; apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql curl >/dev/null
fi
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
mkdir -p "$RUN"; [ "$(id -u)" = 0 ] && chown postgres "$RUN"
if [ ! -f "$PGDIR/PG_VERSION" ]; then
  as_pg mkdir -p "$PGDIR"
  as_pg "$PGBIN/initdb" -D "$PGDIR" -U postgres --auth=trust -E UTF8 --no-locale >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDIR" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDIR" -l "$PGDIR/server.log" -w \
    -o "-p $PGPORT -k $PGDIR -c listen_addresses=127.0.0.1 -c timezone=UTC" start >/dev/null
fi
PSQL=(psql -X -q -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1)
# A changed schema or server (or none loaded yet) starts over as --reset does, so no stale tables or server stay in use
SUM="$(cat schema.sql pom.xml $(find src -type f | sort) | sha256sum | cut -d' ' -f1)"
if [ "${1:-}" = "--reset" ] || [ "$(cat "$RUN/schema.sum" 2>/dev/null)" != "$SUM" ]; then
  [ -f "$RUN/standin.pid" ] && kill "$(cat "$RUN/standin.pid")" 2>/dev/null && sleep 1 || true
  "${PSQL[@]}" -d postgres -c "drop database if exists $DB" ; rm -rf "$STANDIN_STORAGE_DIR"
fi
if [ -z "$("${PSQL[@]}" -d postgres -tAc "select 1 from pg_database where datname = '$DB'")" ]; then
  "${PSQL[@]}" -d postgres -c "create database $DB"
  "${PSQL[@]}" -d "$DB" -f schema.sql >/dev/null; echo "$SUM" >"$RUN/schema.sum"
  echo "schema loaded into $DB on 127.0.0.1:$PGPORT"
fi

if curl -sf "http://127.0.0.1:$PORT/auth/v1/health" >/dev/null 2>&1; then echo "stand-in already running at http://127.0.0.1:$PORT"; exit 0; fi
if [ ! -f target/cp.txt ] || [ -n "$(find src pom.xml -newer target/cp.txt -type f)" ]; then
  mvn -B -q -Dstyle.color=never -o compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null 2>&1 \
    || mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
nohup java -cp "target/classes:$(cat target/cp.txt)" standin.StandInKt >"$RUN/standin.log" 2>&1 &
echo $! >"$RUN/standin.pid"
for _ in $(seq 1 60); do
  if curl -sf "http://127.0.0.1:$PORT/auth/v1/health" >/dev/null 2>&1; then
    echo "stand-in ready at http://127.0.0.1:$PORT"; grep -m1 "anon key" "$RUN/standin.log"; exit 0
  fi
  sleep 0.5
done
echo "stand-in failed to start; see $RUN/standin.log" >&2; tail -20 "$RUN/standin.log" >&2; exit 1
