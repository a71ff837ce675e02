#!/usr/bin/env bash
# Device stand-in: runs a command as on a rooted phone. In a private mount namespace a writable temporary
# copy of stubs/sys is mounted over /sys/devices/system/cpu and /sys/block, and stubs/system/bin (whose su
# is a plain shell) over /system/bin, which is made for the run and removed after it. Needs root.
# Usage: bash stubs/run.sh COMMAND [ARGS...]
set -eu
stubs="$(cd "$(dirname "$0")" && pwd)"
tmp="$(mktemp -d)"
made=""
[ -d /system ] || made=/system
[ -n "$made" ] || [ -d /system/bin ] || made=/system/bin
trap 'rm -rf "$tmp"; case "$made" in /system) rmdir /system/bin /system;; /system/bin) rmdir /system/bin;; esac' EXIT
cp -r "$stubs/sys" "$tmp/"
mkdir -p /system/bin
unshare --mount sh -c 'mount --bind "$1/sys/devices/system/cpu" /sys/devices/system/cpu &&
  mount --bind "$1/sys/block" /sys/block && mount --bind "$2" /system/bin && shift 2 && exec "$@"' \
  sh "$tmp" "$stubs/system/bin" "$@"
