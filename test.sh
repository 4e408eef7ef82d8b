#!/usr/bin/env bash
# Builds the library and runs its tests against a Redis on 127.0.0.1:6379 and a memcached on
# 127.0.0.1:11211, installing and starting them first when nothing answers there.
set -eu
cd "$(dirname "$0")"

answers() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

if ! command -v redis-server >/dev/null || ! command -v memcached >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server memcached
fi
if ! answers 6379; then
	redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi
if ! answers 11211; then
	memcached -d -u root -l 127.0.0.1 -p 11211
fi
for port in 6379 11211; do
	for _ in $(seq 50); do
		answers "$port" && break
		sleep 0.2
	done
	answers "$port" || { echo "nothing answers on 127.0.0.1:$port" >&2; exit 1; }
done

mvn -B test
