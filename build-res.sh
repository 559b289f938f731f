#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar-files, puts their classes into <target>/classes
# and makes the R classes and <target>/resources.ap_ with Debian's aapt from src/main/res and the
# AARs' res. Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
T=${1:-target}
S=() P=""
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && S+=(-S "$d/res")
    P+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m -J "$T/generated-sources/r" -F "$T/resources.ap_" -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" --auto-add-overlay --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk
