#!/usr/bin/env bash
# Replaces: nothing; stops what start.sh started (stand-in server and its PostgreSQL cluster).
RUN="${STANDIN_RUN_DIR:-/tmp/lifecompanion-standin}"
[ -f "$RUN/standin.pid" ] && kill "$(cat "$RUN/standin.pid")" 2>/dev/null; rm -f "$RUN/standin.pid"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
if [ -f "$RUN/pg/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PGBIN/pg_ctl" -D "$RUN/pg" -m fast stop; else "$PGBIN/pg_ctl" -D "$RUN/pg" -m fast stop; fi
fi
