#!/usr/bin/env bash
# Starts or stops the stand-in SMB server (smb.conf.in beside this script) under ROOT.
#   samba.sh start ROOT [OWNER]   start smbd unless it already runs there; OWNER (a pid) is counted as a user
#   samba.sh stop ROOT [OWNER]    drop OWNER once it has exited (a process may call this on its way out, without
#                                 waiting); stop smbd by its pid when no live user is left
# Shares: ROOT/share ("media", guest) and ROOT/secret ("secret", user smbtest, password pw1234).
set -euo pipefail
cmd=$1; ROOT=$2; OWNER=${3:-}
if [ "$cmd" = stop ] && [ -n "$OWNER" ]; then
    for i in $(seq 300); do kill -0 "$OWNER" 2>/dev/null || break; sleep 0.2; done
fi
mkdir -p "$ROOT"/{share,secret,private,state,lock,cache,owners}
exec 9>"$ROOT/.flock"; flock 9
pidfile=$ROOT/lock/smbd.pid
running() { [ -s "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
case $cmd in
start)
    [ -n "$OWNER" ] && touch "$ROOT/owners/$OWNER"
    running && exit 0
    sed "s|SAMBA_ROOT|$ROOT|g" "$(dirname "$0")/smb.conf.in" > "$ROOT/smb.conf"
    id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest
    (echo pw1234; echo pw1234) | smbpasswd -c "$ROOT/smb.conf" -s -a smbtest >/dev/null
    smbd -s "$ROOT/smb.conf" -D 9>&-    # the lock must not stay with smbd
    for i in $(seq 50); do
        running && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
        sleep 0.2
    done
    echo "smbd did not start on 127.0.0.1:445 (port taken? see $ROOT/log.*)" >&2; exit 1 ;;
stop)
    [ -n "$OWNER" ] && rm -f "$ROOT/owners/$OWNER"
    for f in "$ROOT"/owners/*; do
        [ -e "$f" ] || continue
        kill -0 "$(basename "$f")" 2>/dev/null && exit 0
        rm -f "$f"
    done
    running || exit 0
    kill "$(cat "$pidfile")"
    for i in $(seq 50); do [ -e "$pidfile" ] || exit 0; sleep 0.1; done ;;
esac
