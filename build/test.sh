#!/usr/bin/env bash
# The README's test command: installs what is missing, starts the backend stand-in (stubs/supabase: PostgreSQL and
# the server, left running; stubs/supabase/stop.sh stops them), builds, and runs every test against it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
bash stubs/supabase/start.sh
export LIFECOMPANION_SUPABASE_URL="http://127.0.0.1:${STANDIN_PORT:-54321}" LIFECOMPANION_SUPABASE_KEY="${STANDIN_ANON_KEY:-local-anon-key}"
mvn -B test "$@"
