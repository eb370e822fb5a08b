#!/usr/bin/env bash
# The README's start command: starts the backend stand-in (stubs/supabase), then runs MainActivity under Robolectric
# as a user opens the app and taps each tab, with the stand-in phone book (stubs/contacts); a PNG of each tab goes to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
bash stubs/supabase/start.sh
export LIFECOMPANION_SUPABASE_URL="http://127.0.0.1:${STANDIN_PORT:-54321}" LIFECOMPANION_SUPABASE_KEY="${STANDIN_ANON_KEY:-local-anon-key}"
mvn -B test -Dtest=StartTourTest -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens
