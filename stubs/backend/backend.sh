#!/usr/bin/env bash
# Starts / stops the local backend of Bid Drivers: PostgreSQL 15 + PostGIS (port 55432), parse-server with the
# app's cloud code (http://127.0.0.1:1337/parse) and the Stripe API stand-in (http://127.0.0.1:12111).
#   backend.sh start   installs what is missing (apt: postgresql postgresql-15-postgis-3; npm ci), creates the
#                      cluster, database, role and PostGIS, starts the servers and waits until they answer;
#                      empties mails.jsonl / pushes.jsonl (the recorded mails and pushes) on every start.
#   backend.sh stop    stops the node server (PID file) and PostgreSQL; does nothing if nothing runs.
# Run dir (server.log, server.pid written by server.js, recordings, uploaded files): env BACKEND_RUN_DIR, default <repo>/target/backend.
# PostgreSQL data: /var/tmp/biddrivers-pg-<uid> (env BACKEND_PG_DIR), a place the postgres user can reach.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
RUN_DIR="${BACKEND_RUN_DIR:-$REPO/target/backend}"
case "$RUN_DIR" in /*) ;; *) RUN_DIR="$PWD/$RUN_DIR" ;; esac
PG_ROOT="${BACKEND_PG_DIR:-/var/tmp/biddrivers-pg-$(id -u)}"
PG_DATA="$PG_ROOT/data"
PG_SOCK="$PG_ROOT/sock"
PG_LOG="$PG_ROOT/postgres.log"
PG_BIN=/usr/lib/postgresql/15/bin
PG_PORT=55432
DB_NAME=biddrivers
DB_USER=biddrivers
DB_PASS=biddrivers
PID_FILE="$RUN_DIR/server.pid"
SERVER_LOG="$RUN_DIR/server.log"
APT_PACKAGES=(postgresql postgresql-15-postgis-3)

log() { echo "backend: $*" >&2; }

# run a command as the PostgreSQL owner (postgres when root, else the current user)
as_pg() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

pg_superuser() {
  if [ "$(id -u)" = 0 ]; then echo postgres; else id -un; fi
}

install_packages() {
  local missing=()
  for p in "${APT_PACKAGES[@]}"; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing+=("$p")
  done
  [ ${#missing[@]} -eq 0 ] && return 0
  log "installing ${missing[*]}"
  local sudo=()
  [ "$(id -u)" = 0 ] || sudo=(sudo)
  "${sudo[@]}" env DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 update -q
  "${sudo[@]}" env DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y -q "${missing[@]}"
}

install_node_modules() {
  if [ ! -d "$HERE/node_modules/parse-server" ]; then
    log "npm ci"
    (cd "$HERE" && npm ci --no-audit --no-fund >&2)
  fi
}

pg_running() {
  [ -f "$PG_DATA/PG_VERSION" ] && as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" status >/dev/null 2>&1
}

psql_su() {
  as_pg env PGOPTIONS='-c client_min_messages=warning' psql -X -q -v ON_ERROR_STOP=1 -h "$PG_SOCK" -p "$PG_PORT" -U "$(pg_superuser)" "$@"
}

start_postgres() {
  mkdir -p "$PG_ROOT"
  if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$PG_ROOT"; fi
  chmod 700 "$PG_ROOT"
  if [ ! -f "$PG_DATA/PG_VERSION" ]; then
    log "initdb $PG_DATA"
    as_pg mkdir -p "$PG_DATA" "$PG_SOCK"
    as_pg "$PG_BIN/initdb" -D "$PG_DATA" -U "$(pg_superuser)" -E UTF8 --locale=C.UTF-8 \
      --auth-local=peer --auth-host=scram-sha-256 >"$RUN_DIR/initdb.log" 2>&1 \
      || { tail -n 30 "$RUN_DIR/initdb.log" >&2; return 1; }
  fi
  as_pg mkdir -p "$PG_SOCK"
  if ! pg_running; then
    log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
    as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" -l "$PG_LOG" -w -t 60 start \
      -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PG_SOCK -c max_connections=200" >/dev/null \
      || { tail -n 30 "$PG_LOG" >&2; return 1; }
  fi
  psql_su -d postgres -v role="$DB_USER" -v pass="$DB_PASS" -v db="$DB_NAME" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'pass')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
  psql_su -d "$DB_NAME" -c 'CREATE EXTENSION IF NOT EXISTS postgis'
}

server_pid() {
  local pid
  [ -f "$PID_FILE" ] || return 1
  pid="$(cat "$PID_FILE")"
  [ -n "$pid" ] && grep -qa 'server.js' "/proc/$pid/cmdline" 2>/dev/null && echo "$pid"
}

# exit 0 when parse-server health says ok and the Stripe stand-in answers
servers_answer() {
  node -e '
    const http = require("http");
    const get = url => new Promise(ok => http.get(url, r => { let b = ""; r.on("data", d => b += d);
      r.on("end", () => ok([r.statusCode, b])); }).on("error", () => ok([0, ""])));
    Promise.all([get("http://127.0.0.1:1337/parse/health"), get("http://127.0.0.1:12111/v1/ping")])
      .then(([p, s]) => process.exit(p[0] === 200 && /"ok"/.test(p[1]) && s[0] === 404 ? 0 : 1));'
}

start_server() {
  : >"$RUN_DIR/mails.jsonl"
  : >"$RUN_DIR/pushes.jsonl"
  if server_pid >/dev/null && servers_answer; then
    log "parse-server already running (pid $(server_pid))"
    return 0
  fi
  stop_server
  log "starting parse-server and the Stripe stand-in"
  (cd "$HERE" && BACKEND_RUN_DIR="$RUN_DIR" setsid -f node server.js >"$SERVER_LOG" 2>&1 </dev/null)
  local started=$SECONDS
  until server_pid >/dev/null && servers_answer; do
    # give up after 60 s, or once node has had 3 s to write its PID file and is not running
    if [ $((SECONDS - started)) -ge 60 ] || { [ $((SECONDS - started)) -ge 3 ] && ! server_pid >/dev/null; }; then
      log "parse-server did not come up; last lines of $SERVER_LOG:"
      tail -n 40 "$SERVER_LOG" >&2
      stop_server
      return 1
    fi
    sleep 0.5
  done
  log "ready: http://127.0.0.1:1337/parse (app id biddrivers), Stripe stand-in http://127.0.0.1:12111"
}

stop_server() {
  local pid
  if pid="$(server_pid)"; then
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    kill -9 "$pid" 2>/dev/null || true
    log "parse-server stopped"
  fi
  rm -f "$PID_FILE"
}

stop_postgres() {
  if pg_running; then
    as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" -m fast -w stop >/dev/null && log "PostgreSQL stopped"
  fi
  return 0
}

case "${1:-}" in
  start)
    install_packages
    install_node_modules
    mkdir -p "$RUN_DIR"
    start_postgres
    start_server
    ;;
  stop)
    stop_server
    stop_postgres
    ;;
  *)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
