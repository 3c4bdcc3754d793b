#!/usr/bin/env bash
# Starts or stops the local replacement servers (SoloServers.java) in the background.
#   stubs/server/run.sh start|stop [data dir]   (data dir: $SOLO_SERVERS_DIR, else /tmp/solo-servers)
#   stubs/server/run.sh with <command...>       starts them, runs the command, stops them; exits with the command's status
# start waits until the server says it is ready (ports 80, 8080, 443); the pid goes to <data dir>/server.pid, the log to server.log.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
if [ "${1:-}" = with ]; then
  shift
  "$0" start
  status=0
  "$@" || status=$?
  "$0" stop
  exit $status
fi
DIR=${2:-${SOLO_SERVERS_DIR:-/tmp/solo-servers}}
PID=$DIR/server.pid
case "${1:-}" in
  start)
    mkdir -p "$DIR"
    if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then echo "already running (pid $(cat "$PID"))"; exit 0; fi
    nohup java "$HERE/SoloServers.java" "$DIR" > "$DIR/server.log" 2>&1 &
    echo $! > "$PID"
    for _ in $(seq 1 240); do
      if ! kill -0 "$(cat "$PID")" 2>/dev/null; then echo "server failed, see $DIR/server.log"; tail -5 "$DIR/server.log"; rm -f "$PID"; exit 1; fi
      if grep -q "ready:" "$DIR/server.log"; then echo "servers up (pid $(cat "$PID")), data in $DIR"; exit 0; fi
      sleep 0.5
    done
    echo "servers did not come up, see $DIR/server.log"; exit 1 ;;
  stop)
    if [ -f "$PID" ]; then
      P=$(cat "$PID"); kill "$P" 2>/dev/null || true
      for _ in $(seq 1 40); do kill -0 "$P" 2>/dev/null || break; sleep 0.25; done
      rm -f "$PID"; echo "stopped"
    else echo "not running"; fi ;;
  *)
    echo "usage: $0 start|stop [data dir]"; exit 2 ;;
esac
