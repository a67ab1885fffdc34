#!/usr/bin/env bash
# Starts Debian's clamd (package clamav-daemon) for the virus scanner, on 127.0.0.1 with the
# configuration and one-line signature database beside this script.
#   start-clamd.sh WORKDIR [PORT]
# WORKDIR gets clamd.conf, clamd.pid and clamd.log; PORT defaults to a free one (another one when
# clamd cannot bind it). Waits until clamd answers PING, then prints the port. Stop it with:
# kill "$(cat WORKDIR/clamd.pid)"
set -euo pipefail
PATH="$PATH:/usr/sbin"
here="$(cd "$(dirname "$0")" && pwd)"
work="$(mkdir -p "$1" && cd "$1" && pwd)"
free() { ! (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for _ in 1 2 3 4 5; do
  port="${2:-}"
  if [ -z "$port" ]; then
    # Below the kernel's ephemeral ports (32768 and up), which connections hold without listening.
    port=$((20000 + RANDOM % 12000))
    while ! free "$port"; do port=$((port + 1)); done
  fi
  { cat "$here/clamd.conf"
    echo "TCPSocket $port"
    echo "DatabaseDirectory $here/db"
    echo "PidFile $work/clamd.pid"
    echo "LogFile $work/clamd.log"
  } > "$work/clamd.conf"
  rm -f "$work/clamd.pid"; : > "$work/clamd.log"
  # 130: the daemon's signal that it is up ended its parent before the parent had a handler for it.
  clamd -c "$work/clamd.conf" || [ $? -eq 130 ]
  unbound=""
  for _ in $(seq 1 600); do
    if { exec 3<>"/dev/tcp/127.0.0.1/$port"; } 2>/dev/null; then
      printf 'zPING\0' >&3
      reply=""; read -r -d '' reply <&3 || true; exec 3<&-
      if [ "$reply" = "PONG" ]; then echo "$port"; exit 0; fi
    fi
    # The daemon ends when it cannot bind the port.
    if grep -q "Not listening" "$work/clamd.log"; then unbound=1; break; fi
    sleep 0.1
  done
  [ -n "$unbound" ] || kill "$(cat "$work/clamd.pid" 2>/dev/null)" 2>/dev/null || true
  [ -n "$unbound" ] && [ -z "${2:-}" ] || break
done
echo "clamd did not answer on port $port; see $work/clamd.log" >&2
exit 1
