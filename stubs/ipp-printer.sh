#!/usr/bin/env bash
# STAND-IN for a Wi-Fi IPP printer: Debian's ippeveprinter (cups-ipp-utils), a real IPP printer on
# loopback that keeps each job's document, byte for byte as sent, in SPOOL_DIR, and beside it
# (DOCUMENT.env) the job's attributes as the printer took them (IPP_COPIES, IPP_SIDES, IPP_MEDIA, ...).
# Usage: bash stubs/ipp-printer.sh [SPOOL_DIR] [PORT]   (defaults: target/ipp-spool 8631; Ctrl-C stops it)
# It answers at http://127.0.0.1:PORT/ipp/print. ippeveprinter needs a D-Bus bus, so a private one is started.
set -euo pipefail
spool=$(realpath -m "${1:-target/ipp-spool}")
port=${2:-8631}
mkdir -p "$spool"
bus=$(mktemp -d)
dbus_pid=$(dbus-daemon --session --address="unix:path=$bus/dbus.sock" --fork --print-pid)
ipp_pid=
printf '#!/bin/sh\nenv | grep ^IPP_ | sort > "$1.env"\n' > "$bus/job.sh" && chmod +x "$bus/job.sh"
cleanup() { [ -n "$ipp_pid" ] && kill "$ipp_pid" 2>/dev/null; kill "$dbus_pid" 2>/dev/null; rm -rf "$bus"; }
trap cleanup EXIT
trap 'exit 0' TERM INT
echo "IPP printer stand-in on http://127.0.0.1:$port/ipp/print, keeping jobs in $spool"
DBUS_SYSTEM_BUS_ADDRESS="unix:path=$bus/dbus.sock" ippeveprinter -p "$port" -n localhost -r off -2 \
    -f application/pdf,image/jpeg,image/pwg-raster -k -c "$bus/job.sh" -d "$spool" "Test Printer" &
ipp_pid=$!
wait "$ipp_pid"
