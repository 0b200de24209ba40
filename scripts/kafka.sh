#!/usr/bin/env bash
# Starts or stops the local Kafka broker (KRaft mode, localhost:9092) that StreamingJob reads:
# scripts/kafka.sh start|stop
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir="$root/.kafka"
pidfile="$dir/kafka.pid"

start() {
    mkdir -p "$dir"
    if [ ! -s "$dir/classpath" ]; then
        mvn -q -B -f "$root/scripts/kafka/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
    fi
    cp="$(cat "$dir/classpath")"
    sed "s#KAFKA_DIR#$dir#g" "$root/scripts/kafka/server.properties" > "$dir/server.properties"
    if [ ! -f "$dir/data/meta.properties" ]; then
        java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties"
    fi
    java -Xmx512M -cp "$cp" kafka.Kafka "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
    echo $! > "$pidfile"
    for _ in $(seq 1 60); do
        if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then echo "Kafka is up on localhost:9092"; return 0; fi
        sleep 1
    done
    echo "Kafka did not open port 9092; see $dir/kafka.log"; exit 1
}

stop() {
    if [ -f "$pidfile" ]; then
        kill "$(cat "$pidfile")" 2>/dev/null || true
        rm -f "$pidfile"
    fi
    echo "Kafka stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop"; exit 2 ;;
esac
