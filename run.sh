#!/usr/bin/env bash
# Starts one program of the project on the stand-in hosts (README, "Run"):
#   ./run.sh fabric-server <port> [gameDir]           the Fabric dedicated server with the mod
#   ./run.sh paper-server <port> [serverDir]          the Paper server with the plugin
#   ./run.sh client <name> <host:port> [gameDir]      a game client
# Builds the reactor and its classpath when a source is newer than the last build (one build at a time),
# then runs java with the stand-ins, the module classes and their libraries. JAVA_OPTS passes JVM options
# (e.g. JAVA_OPTS=-Dvoxasvoice.forcedPtt=true).
set -euo pipefail
cd "$(dirname "$0")"

JDK=$(ls -d /usr/lib/jvm/temurin-2[1-9]-jdk* /usr/lib/jvm/java-2[1-9]-openjdk* 2>/dev/null | sort -V | tail -1 || true)
if [ -n "$JDK" ]; then export JAVA_HOME="$JDK"; fi
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"

case "${1:-}" in
    fabric-server) MAIN=standin.host.FabricServerMain; MODULES="stubs 002_voice" ;;
    paper-server)  MAIN=standin.host.PaperServerMain;  MODULES="stubs 002_voice 001_voice" ;;
    client)        MAIN=standin.host.ClientMain;       MODULES="stubs 002_voice" ;;
    *) sed -n '2,5p' "$0" | sed 's/^# \{0,1\}//'; exit 2 ;;
esac
shift

mkdir -p target
(
    flock 9
    if [ ! -f target/run.stamp ] || [ -n "$(find pom.xml */pom.xml */src run.sh -newer target/run.stamp -print -quit)" ]; then
        echo "Building..." >&2
        mvn -q -B -ntp -o -DskipTests package dependency:build-classpath \
            -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2 \
            || mvn -q -B -ntp -DskipTests package dependency:build-classpath \
            -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2
        touch target/run.stamp
    fi
) 9>target/run.lock

CP=""
for m in $MODULES; do CP="$CP:$m/target/classes:$(cat "$m/target/classpath.txt")"; done
exec "$JAVA" ${JAVA_OPTS:-} -cp "${CP#:}" "$MAIN" "$@"
