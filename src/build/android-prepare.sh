#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (by extracting them into target/classes or target/test-classes), and runs aapt (v1) to
# generate R.java (app + every library package with resources) and the resource APK for Robolectric.
# Args: <target dir> <aapt> <android.jar (framework-res.apk)> <app package>
set -euo pipefail
target=$1; aapt=$2; fw=$3; pkg=$4; base=$(pwd)
ex() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi; }
resargs=(); extra=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target"/aar/$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; ex "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && ex "$j" "$out"; done
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand
      # and framework-res.apk (API 29) has no android:lStar (API 31)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar" */>##g' {} +
      resargs+=(-S "$d/res")
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# framework-res.apk is API 29: drop attribute values it does not know (e.g. foregroundServiceType="microphone",
# API 30+) from the copy aapt sees; Robolectric reads the original manifest (android_merged_manifest)
mkdir -p "$target/aapt"; sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
gen=$target/generated-sources/aapt; rm -rf "$gen"; mkdir -p "$gen"
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${resargs[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$gen" -F "$target/telmelio.ap_"
echo "aapt: R.java for $pkg + ${#extra[@]} library packages"
