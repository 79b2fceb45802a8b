#!/usr/bin/env bash
# Stand-in host for local runs: starts the real single-node Apache Kafka broker (KRaft) on localhost:9092,
# formatting its data folder on first start. With arguments, runs that Kafka class instead, e.g.
#   stubs/kafka/run.sh kafka.tools.ConsoleProducer --bootstrap-server localhost:9092 --topic scraper-output
set -e
cd "$(dirname "$0")"
[ -s target/classpath ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath
CP=$(cat target/classpath)
if [ $# -gt 0 ]; then
  exec java -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "$CP" "$@"
fi
if [ ! -f data/meta.properties ]; then
  java -cp "$CP" kafka.tools.StorageTool format -c server.properties -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)"
fi
exec java -cp "$CP" kafka.Kafka server.properties
