#!/usr/bin/env bash
# Builds nojs and runs every test: starts Cassandra, the mail relay and the LocateIp stand-ins,
# runs the tests (which start the packaged program themselves), then stops what it started.
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
export CASSANDRA_DIR="$root/target/cassandra"   # not the Run section's .cassandra/
mvn -q -B package -DskipTests || exit 1
scripts/cassandra.sh start || exit 1
cp="target/nojs.jar:target/lib/*"
java -cp "$cp" stubs/MailRelay.java outbox > target/mail-relay.log 2>&1 &
relay=$!
java -cp "$cp" stubs/LocateIpServer.java > target/locate-ip.log 2>&1 &
locate=$!
mvn -B test
rc=$?
kill "$relay" "$locate" 2>/dev/null
scripts/cassandra.sh stop
exit $rc
