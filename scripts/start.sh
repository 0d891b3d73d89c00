#!/bin/bash
# Starts the app as its host would (see README.md): bash scripts/start.sh [screenshot.png]
set -e
shot=$(realpath -m "${1:-$(dirname "$0")/../target/screenshot.png}")
cd "$(dirname "$0")/.."
. scripts/env.sh
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$shot"
