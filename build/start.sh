#!/bin/bash
# The start command: builds if needed, then launches the launcher activity under Robolectric inside a network
# namespace of its own for the given seconds (default 30), writes target/screenshot.png and prints the screen's texts.
# A second argument names another launcher entry, e.g. com.teltario.network.NetworkToolMainActivity.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test
build/netns.sh mvn -B -o -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlauncher.seconds="${1:-30}" -Dlauncher.activity="${2:-}" -DtrimStackTrace=false -Dsurefire.useFile=false
