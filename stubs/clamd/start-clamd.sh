#!/usr/bin/env bash
# Starts Debian's clamd (package clamav-daemon) for the virus scanner, on 127.0.0.1 with the
# configuration and one-line signature database beside this script.
#   start-clamd.sh WORKDIR [PORT]
# WORKDIR gets clamd.conf, clamd.pid and clamd.log; PORT defaults to a free one. Waits until clamd
# answers PING, then prints the port. Stop it with: kill "$(cat WORKDIR/clamd.pid)"
set -euo pipefail
PATH="$PATH:/usr/sbin"
here="$(cd "$(dirname "$0")" && pwd)"
work="$(mkdir -p "$1" && cd "$1" && pwd)"
port="${2:-}"
free() { ! (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if [ -z "$port" ]; then
  port=$((20000 + RANDOM % 20000))
  while ! free "$port"; do port=$((port + 1)); done
fi
{ cat "$here/clamd.conf"
  echo "TCPSocket $port"
  echo "DatabaseDirectory $here/db"
  echo "PidFile $work/clamd.pid"
  echo "LogFile $work/clamd.log"
} > "$work/clamd.conf"
rm -f "$work/clamd.pid"
clamd -c "$work/clamd.conf"
for _ in $(seq 1 300); do
  if exec 3<>"/dev/tcp/127.0.0.1/$port" 2>/dev/null; then
    printf 'zPING\0' >&3
    reply=""; read -r -d '' reply <&3 || true; exec 3<&-
    if [ "$reply" = "PONG" ]; then echo "$port"; exit 0; fi
  fi
  sleep 0.1
done
echo "clamd did not answer on port $port; see $work/clamd.log" >&2
exit 1
