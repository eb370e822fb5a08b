#!/usr/bin/env bash
# The README's start command: runs MainActivity under Robolectric as a user opens the app and taps each tab;
# a PNG of each tab goes to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
mvn -B test -Dtest=StartTourTest -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens
