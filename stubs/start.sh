#!/usr/bin/env bash
# Starts the app as a user here would: the forecast stand-in with a weather file (the sample unless
# one is named), then MainActivity in Robolectric (StartApp), which prints the screen and writes
# target/screenshot.png. Stops the stand-in at the end.
set -eu
cd "$(dirname "$0")/.."
java stubs/ForecastServer.java "${1:-stubs/sample-weather.txt}" &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.5; done
mvn -q -B test -Dtest=StartApp
