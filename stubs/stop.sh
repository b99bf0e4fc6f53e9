#!/bin/bash
# Stops the stand-ins that stubs/start.sh started on this machine, by the pid files it keeps in
# /tmp/eldalia-stubs.
for f in /tmp/eldalia-stubs/stubs.pid /tmp/eldalia-stubs/dav.pid; do
  [ -s "$f" ] && kill "$(cat "$f")" 2>/dev/null
  rm -f "$f"
done
exit 0
