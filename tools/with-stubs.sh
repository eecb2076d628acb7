#!/usr/bin/env bash
# Runs a command with the server stand-ins (stubs/) up on this machine: starts them unless they already
# answer, waits for them, runs the command, and stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
up() { curl -s -o /dev/null http://127.0.0.1:18080/; }
if ! up; then
  mvn -B -q -f stubs/pom.xml compile exec:java > target-stubs.log 2>&1 &
  stubs=$!
  trap 'kill $stubs 2>/dev/null || true' EXIT
  for _ in $(seq 1 300); do
    up && break
    kill -0 $stubs 2>/dev/null || { cat target-stubs.log; exit 1; }
    sleep 1
  done
fi
"$@"
