#!/usr/bin/env bash
# Run by Maven (antrun, phase generate-sources) after maven-dependency-plugin copied the AARs to
# target/aar/main (compile+runtime scope) and target/aar/test (test scope).
#  1. explodes every AAR and unzips its classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test), the directories Maven already puts on the kotlinc/javac/surefire class path;
#  2. compiles the app's res/ plus the main AARs' res/ with aapt 1 into target/android/resources.ap_
#     and writes the library R classes to target/generated-sources/aapt.
set -euo pipefail
basedir=$(cd "$1" && pwd)
target=$basedir/target
aar=$target/aar
out=$target/android
gen=$target/generated-sources/aapt
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

explode() { # $1 = main|test, $2 = class output dir
  mkdir -p "$2"
  local f d j
  for f in "$aar/$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ ! -f "$j" ] || unzip -q -o "$j" -d "$2"
    done
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"  # keep the class dirs plain class-path roots
}
explode main "$target/classes"
explode test "$target/test-classes"

# Resource dirs: the app's first (wins), then each library. Library R packages: AARs with a non-empty R.txt.
res=(-S "$basedir/src/main/res")
pkgs=()
for d in "$aar"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then
    # aapt 1 vs. resources written for aapt 2 / newer platforms:
    #  - the <id name="x"/> shorthand is aapt2-only: rewrite to <item type="id" name="x"/>
    #  - android:lStar (API 31) is unknown to the API 29 framework-res.apk: drop it from the styleables
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Manifest for the resource APK / Robolectric: the app's manifest plus the <application> children of
# ui-test-manifest (declares androidx.activity.ComponentActivity for createComposeRule()).
mkdir -p "$out"
: > "$out/extra-components.xml"
for m in "$aar"/test/*ui-test-manifest*/AndroidManifest.xml; do
  if [ -f "$m" ]; then sed -n '/<application>/,/<\/application>/p' "$m" | sed '1d;$d' >> "$out/extra-components.xml"; fi
done
awk 'FNR==NR { extra = extra $0 "\n"; next } /<\/application>/ { printf "%s", extra } { print }' \
  "$out/extra-components.xml" "$basedir/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

# The app keeps a hand-written R.java (ids pinned by res/values/public.xml), so the "main" R package
# is set to a library package (androidx.core) instead of the manifest package: aapt then writes no
# app R.java at all. -m makes package directories under -J.
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'androidx.core' | sort -u | paste -sd: -)
assets=()
[ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" -I "$framework" "${res[@]}" "${assets[@]}" \
  --custom-package androidx.core --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$out"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar; alias it
# to the library's own lStar attribute in the same styleable (what it falls back to below API 31 anyway).
find "$gen" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
echo "android-prepare: $(ls "$aar"/main/*.aar | wc -l) main AARs, $(ls "$aar"/test/*.aar 2>/dev/null | wc -l) test AARs, R packages: androidx.core:$extra"
