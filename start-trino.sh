#!/usr/bin/env bash
# Starts Trino server 368 in the foreground, on port 8080 of localhost, with the plug-in built
# into target/query-logger installed. Run it after the build (mvn -B package).
set -euo pipefail
cd "$(dirname "$0")"
server=target/trino-server-368
if [ ! -d "$server" ]; then
    mvn -B -q dependency:copy -Dartifact=io.trino:trino-server:368:tar.gz -DoutputDirectory=target
    tar -xzf target/trino-server-368.tar.gz -C target
fi
rm -rf "$server/plugin/query-logger"
cp -r target/query-logger "$server/plugin/"
mkdir -p "$server/etc/catalog"
cat > "$server/etc/node.properties" <<EOF
node.environment=dev
node.id=query-logger
node.data-dir=$PWD/target/trino-data
EOF
cat > "$server/etc/config.properties" <<EOF
coordinator=true
node-scheduler.include-coordinator=true
http-server.http.port=8080
discovery.uri=http://localhost:8080
EOF
echo "-Xmx2G" > "$server/etc/jvm.config"
echo "event-listener.name=query-logger" > "$server/etc/event-listener.properties"
echo "connector.name=tpch" > "$server/etc/catalog/tpch.properties"
exec "$server/bin/launcher" run
