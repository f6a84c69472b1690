#!/usr/bin/env bash
# The start command: builds, then starts the stand-ins and the app in its host (standin.host.Terminal),
# which acts on the lines typed or piped in. The build gets no stdin: its aapt step would eat the lines.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile < /dev/null
exec mvn -B -q exec:java@start
