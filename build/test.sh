#!/bin/bash
# The test command: resolves and builds with Maven outside, then runs the tests inside a network namespace of their own.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test
build/netns.sh mvn -B -o test "$@"
