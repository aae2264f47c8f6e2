#!/usr/bin/env bash
# Starts the local services the engine uses: Redis (state) and MariaDB (DSL sql: variants).
set -eu
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save ""
