#!/usr/bin/env bash
# The start command: builds, then boots MainActivity under Robolectric (stubs/host/Launcher.java),
# reading the page's calls from standard input. INBOARD_JVM adds JVM options (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
flock target/.start.lock mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED ${INBOARD_JVM:-} \
  -cp "target/classes:$(cat target/classpath.txt)" host.Launcher
