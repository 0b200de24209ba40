#!/usr/bin/env bash
# Starts or stops the local Cassandra 5.0 node of nojs: scripts/cassandra.sh start|stop
# start returns once port 9042 answers and the keyspace nojs exists (needs target/ from mvn package).
# Data, log and classpath cache go to $CASSANDRA_DIR, by default .cassandra/.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir="${CASSANDRA_DIR:-$root/.cassandra}"
pidfile="$dir/cassandra.pid"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; }

start() {
    if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
        echo "Cassandra is running (pid $(cat "$pidfile"))"
    else
        mkdir -p "$dir"
        if [ ! -s "$dir/classpath" ]; then
            mvn -q -B -f "$root/scripts/cassandra/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
        fi
        sed "s#CASSANDRA_DIR#$dir#g" "$root/scripts/cassandra/cassandra.yaml" > "$dir/cassandra.yaml"
        java -Xms1G -Xmx1G -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra-foreground=yes \
            -Dcassandra.storagedir="$dir" -Djdk.attach.allowAttachSelf=true \
            --add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
            --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
            --add-exports java.base/sun.nio.ch=ALL-UNNAMED \
            --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED \
            --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED \
            --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED \
            --add-exports java.sql/java.sql=ALL-UNNAMED \
            --add-exports java.base/java.lang.ref=ALL-UNNAMED \
            --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED \
            --add-opens java.base/java.lang.module=ALL-UNNAMED \
            --add-opens java.base/jdk.internal.loader=ALL-UNNAMED \
            --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
            --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED \
            --add-opens java.base/jdk.internal.math=ALL-UNNAMED \
            --add-opens java.base/jdk.internal.module=ALL-UNNAMED \
            --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED \
            --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED \
            --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
            --add-opens java.base/java.io=ALL-UNNAMED \
            --add-opens java.base/java.nio=ALL-UNNAMED \
            --add-opens java.base/java.util.concurrent=ALL-UNNAMED \
            --add-opens java.base/java.util=ALL-UNNAMED \
            --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED \
            --add-opens java.base/java.lang=ALL-UNNAMED \
            --add-opens java.base/java.math=ALL-UNNAMED \
            --add-opens java.base/java.lang.reflect=ALL-UNNAMED \
            --add-opens java.base/java.net=ALL-UNNAMED \
            -cp "$(cat "$dir/classpath")" org.apache.cassandra.service.CassandraDaemon > "$dir/cassandra.log" 2>&1 &
        echo $! > "$pidfile"
    fi
    for _ in $(seq 1 180); do
        if port_open; then
            java -cp "$root/target/nojs.jar:$root/target/lib/*" "$root/scripts/CreateKeyspace.java" nojs
            echo "Cassandra is up on 127.0.0.1:9042"
            return 0
        fi
        kill -0 "$(cat "$pidfile")" 2>/dev/null || { tail -n 30 "$dir/cassandra.log"; exit 1; }
        sleep 1
    done
    echo "Cassandra did not open port 9042; see $dir/cassandra.log"; exit 1
}

stop() {
    if [ -f "$pidfile" ]; then
        pid=$(cat "$pidfile")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
        kill -9 "$pid" 2>/dev/null || true
        rm -f "$pidfile"
    fi
    echo "Cassandra stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop"; exit 2 ;;
esac
