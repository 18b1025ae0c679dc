#!/usr/bin/env bash
# Starts, on 127.0.0.1, the servers the plugin tests talk to, each only when it is not up yet:
# Redis (6379), MariaDB (3306, database/user/password apmtest/apm/apm) and a Kafka broker in KRaft
# mode (9092). Installs nothing: Debian's redis-server and mariadb-server must be there; the Kafka
# broker's class path comes from Maven (org.apache.kafka:kafka_2.13:3.7.2).
set -euo pipefail

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() { # port name
    for _ in $(seq 1 120); do
        if up "$1"; then echo "$2 is up on 127.0.0.1:$1"; return 0; fi
        sleep 1
    done
    echo "$2 did not come up on 127.0.0.1:$1" >&2
    return 1
}

WORK="${TMPDIR:-/tmp}/apm-servers"
mkdir -p "$WORK"

if ! up 6379; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --dir "$WORK" --logfile "$WORK/redis.log"
fi
wait_for 6379 Redis

if ! up 3306; then
    service mariadb start || (mysqld_safe --bind-address=127.0.0.1 > "$WORK/mariadb.log" 2>&1 &)
fi
wait_for 3306 MariaDB
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS apmtest;
CREATE USER IF NOT EXISTS 'apm'@'localhost' IDENTIFIED BY 'apm';
CREATE USER IF NOT EXISTS 'apm'@'127.0.0.1' IDENTIFIED BY 'apm';
GRANT ALL ON apmtest.* TO 'apm'@'localhost';
GRANT ALL ON apmtest.* TO 'apm'@'127.0.0.1';
SQL

if ! up 9092; then
    cat > "$WORK/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0">
    <modelVersion>4.0.0</modelVersion>
    <groupId>local</groupId>
    <artifactId>kafka-broker</artifactId>
    <version>1</version>
    <dependencies>
        <dependency>
            <groupId>org.apache.kafka</groupId>
            <artifactId>kafka_2.13</artifactId>
            <version>3.7.2</version>
        </dependency>
    </dependencies>
</project>
POM
    mvn -B -q -f "$WORK/pom.xml" dependency:build-classpath -Dmdep.outputFile="$WORK/kafka.cp"
    CP="$(cat "$WORK/kafka.cp")"
    rm -rf "$WORK/kafka-data"
    cat > "$WORK/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$WORK/kafka-data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" \
        -c "$WORK/server.properties" > "$WORK/kafka-format.log" 2>&1
    nohup java -Xmx512m -cp "$CP" kafka.Kafka "$WORK/server.properties" > "$WORK/kafka.log" 2>&1 &
fi
wait_for 9092 Kafka
