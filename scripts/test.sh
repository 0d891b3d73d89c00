#!/bin/bash
# Builds the app and runs its tests: bash scripts/test.sh [more Maven arguments, e.g. -Dtest=ActivityLoginTest]
set -e
cd "$(dirname "$0")/.."
. scripts/env.sh
mvn -B test "$@"
