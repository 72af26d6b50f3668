#!/usr/bin/env bash
# ./run.sh test   builds the app and runs all its tests
# ./run.sh start  starts the app: the manifest's launcher activity under Robolectric, printing its screens
# Both install the Debian tools the build needs (aapt, the framework resources, unzip), start the backend
# and the billing stand-in (stubs/backend/backend.sh) and stop them again at the end.
set -u
cd "$(dirname "$0")"
need=""
for p in aapt android-framework-res unzip; do dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"; done
if [ -n "$need" ]; then
    apt-get update -qq && apt-get install -y -qq $need >/dev/null || exit 1
fi
trap 'bash stubs/backend/backend.sh stop' EXIT
bash stubs/backend/backend.sh start || exit 1
if [ "${1:-test}" = start ]; then
    mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
else
    mvn -B -ntp test
fi
